/*
 * Keeps an Activity's content visible above the soft keyboard. attach() switches the window to
 * resize mode and, on KitKat and later, listens for every global layout of the decor view. On each
 * pass the listener pads the bottom of contentView by the gap between the screen height and the
 * bottom of the visible frame. detach() goes back to pan mode and removes the same listener
 * instance, so calls are meant to be paired on one object.
 */
package com.ellelor.iglucopro.activity.more.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

/**
 * @role 软键盘自适应
 */
public class SoftInputAdjuster {

	private Activity activity;
	private View decorView;
	private View contentView;

	public SoftInputAdjuster(Activity activity, View contentView) {
		this.activity = activity;
		this.decorView = activity.getWindow().getDecorView();
		this.contentView = contentView;
	}

	public void attach() {
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			decorView.getViewTreeObserver().addOnGlobalLayoutListener(
					layoutListener);
		}
	}

	public void detach() {
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			decorView.getViewTreeObserver().removeOnGlobalLayoutListener(
					layoutListener);
		}
	}

	/**
	 * Kept in a field so that detach removes the exact instance attach added.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {

			Rect r = new Rect();
			decorView.getWindowVisibleDisplayFrame(r);
			// 获取当前窗口实际的bottom
			int boterr = r.bottom;
			// 获取屏幕的高度
			int screenHeight = decorView.getContext().getResources()
					.getDisplayMetrics().heightPixels;
			// For example, with a 1920 px screen and the keyboard raising the visible bottom to
			// 1100, the gap is 820 px. With the keyboard closed, the gap is 0.
			int heightDifference = screenHeight - boterr;
			if (heightDifference != 0) {
				if (contentView.getPaddingBottom() != heightDifference) {
					// Only the bottom padding is set, and any left, top or right padding on
					// contentView is overwritten with 0. The comparison skips setPadding when the
					// value has not changed.
					contentView.setPadding(0, 0, 0, heightDifference);
				}
			} else {
				if (contentView.getPaddingBottom() != 0) {
					contentView.setPadding(0, 0, 0, 0);
				}
			}
		}
	};

}
