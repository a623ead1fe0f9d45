/*
 * Builds a LoopView on a bare Activity, set up as the meal-type wheel, and drags it by a given
 * number of row heights with synthetic touch events. It then runs the main looper long enough for
 * the wheel to settle and checks the indices its listener reported, collected in order in chosen.
 */
package com.ellelor.iglucopro.customview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ellelor.iglucopro.customview.LoopView.LoopItemListener;
import com.ellelor.iglucopro.customview.LoopView.LoopView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The meal-type wheel set up as the result pages set it up (items, position, setNotLoop, seven rows):
 * a drag settles on an item and the listener is told its index.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoopViewTest {
	/**
	 * The indices the listener reported, in order; JUnit creates a new list for each test.
	 */
	private final List<Integer> chosen = new ArrayList<>();

	private LoopView mealTypeWheel(int position) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LoopView loopView = new LoopView(activity, null);
		activity.setContentView(loopView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		loopView.setItems(new ArrayList<>(Arrays.asList("Before breakfast", "After breakfast", "Before lunch",
				"After lunch", "Before dinner", "After dinner", "Bedtime")));
		loopView.setCurrentPosition(position);
		loopView.setNotLoop();
		loopView.setItemsVisibleCount(7);
		loopView.setListener(new LoopItemListener() {
			@Override
			public void onItemSelected(int index) {
				chosen.add(index);
			}
		});
		// Runs the pending layout work, so the view's width and height are known before any drag.
		shadowOf(Looper.getMainLooper()).idle();
		return loopView;
	}

	// A slow drag up by `rows` rows, held still before release so it is not a fling.
	private void drag(LoopView loopView, float rows) {
		// The touch starts at the view's center, and with seven visible rows one row is height /
		// 7.
		float x = loopView.getWidth() / 2f, y = loopView.getHeight() / 2f;
		float distance = rows * loopView.getHeight() / 7f;
		long t = SystemClock.uptimeMillis();
		loopView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Two moves to the same point 800 ms apart leave almost no velocity at release.
		loopView.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x, y - distance, 0));
		loopView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, y - distance, 0));
		loopView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, y - distance, 0));
		// One second of looper time lets the settle animation finish and the listener fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void dragSettlesOnTheNearestItemAndReportsIt() {
		LoopView loopView = mealTypeWheel(1);
		// Starting at index 1, a drag of 2.3 rows settles on the nearest item, 1 + 2 = 3.
		drag(loopView, 2.3f);
		assertEquals("[3]", chosen.toString());
	}

	@Test
	public void withoutLoopTheWheelStopsAtTheEnds() {
		// -1 is what a screen passes while its meal type is unset.
		LoopView loopView = mealTypeWheel(-1);
		// A drag of 20 rows on seven items stops at the last index, 6, and a drag of 30 rows back
		// stops at 0.
		drag(loopView, 20);
		drag(loopView, -30);
		assertEquals("[6, 0]", chosen.toString());
	}
}
