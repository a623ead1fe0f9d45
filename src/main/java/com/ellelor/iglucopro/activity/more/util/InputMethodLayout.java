/*
 * Detects whether the soft keyboard is shown by watching this layout's bottom edge on each layout
 * pass. The largest bottom seen so far is kept as the base height. A shorter bottom is taken as
 * the keyboard being shown, and a return to the base height is taken as the keyboard being hidden.
 * Each change is passed as an int state to the listener set through setOnkeyboarddStateListener.
 */
package com.ellelor.iglucopro.activity.more.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class InputMethodLayout extends RelativeLayout {

	public InputMethodLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public InputMethodLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InputMethodLayout(Context context) {
		super(context);
	}

	private boolean keyboardVisible;
	private int baseHeight;
	private boolean initialized;
	private OnKeyboardStateListener listener;

public void notifyKeyboardState(int state) {
		if (null != listener) {
			listener.onKeyboardStateChanged(state);
		}
	}

	// States passed to the listener: -1 first layout, -3 keyboard shown, -2 keyboard hidden
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (initialized) {
			// The base only grows, so it tracks the tallest layout seen, for example the bottom
			// before any keyboard has appeared.
			baseHeight = baseHeight < b ? b : baseHeight;

		} else {
			initialized = true;
			baseHeight = b;
			// The first pass also leaves initialized true, so the checks below run at once but
			// fire nothing because baseHeight equals b.
			notifyKeyboardState(-1);
		}
		if (initialized) {
			// With a base of 1920 and a keyboard that pushes b to 1100, -3 is sent, and it is sent
			// again on every later pass while b stays below the base.
			if (baseHeight > b) {
				keyboardVisible = true;
				notifyKeyboardState(-3);
			}
		}
		if (initialized) {
			// Hidden is reported only after a shown state, so a layout at the base height with no
			// keyboard sends nothing.
			if (keyboardVisible && baseHeight == b) {
				keyboardVisible = false;
				notifyKeyboardState(-2);
			}
		}
	}

	public void setOnkeyboarddStateListener(OnKeyboardStateListener listener) {
		this.listener = listener;
	}

	public interface OnKeyboardStateListener {
		public void onKeyboardStateChanged(int state);
	}
}
