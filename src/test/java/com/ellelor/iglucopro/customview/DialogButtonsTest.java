/*
 * Shows MessageDialog and BluetoothErrorDialog on a bare Activity and clicks their buttons, then
 * checks which listeners ran and whether each dialog is still showing. The plain Application in
 * the config means the app's own application class is not created.
 */
package com.ellelor.iglucopro.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.ellelor.iglucopro.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The notice dialogs as the screens use them: the buttons call the screen's listeners, the dialog
 * stays open until the screen dismisses it, and the Bluetooth notice closes through its button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogButtonsTest {

	@Test
	public void buttonsCallTheScreensListeners() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> clicks = new ArrayList<>();
		// Set up the way MainActivity asks before exiting: "no" dismisses, "yes" acts.
		final MessageDialog dialog = new MessageDialog(activity);
		dialog.setTitleText("Exit");
		dialog.setMessage("Exit the app?");
		dialog.setPositiveButton("Yes", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicks.add("yes");
			}
		});
		dialog.setNegativeButton("No", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicks.add("no");
				dialog.dismissDialog();
			}
		});
		dialog.showDialog();

		// The positive click is recorded, but the dialog stays open because its listener does not
		// dismiss it.
		dialog.findViewById(R.id.message_positive_btn).performClick();
		assertEquals("[yes]", clicks.toString());
		assertTrue(dialog.isShowing());
		// The negative listener records its click and dismisses, so the dialog closes.
		dialog.findViewById(R.id.message_negative_btn).performClick();
		assertEquals("[yes, no]", clicks.toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void bluetoothErrorClosesThroughItsButton() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BluetoothErrorDialog dialog = new BluetoothErrorDialog(activity);
		dialog.show();
		TextView title = (TextView) dialog.findViewById(R.id.message_title_txt);
		// The title shows the turn-on-Bluetooth text and is visible.
		assertEquals(activity.getString(R.string.turn_on_bluetooth), title.getText().toString());
		assertEquals(View.VISIBLE, title.getVisibility());
		// The positive button closes this dialog even though the test set no listener on it.
		dialog.findViewById(R.id.message_positive_btn).performClick();
		assertFalse(dialog.isShowing());
	}
}
