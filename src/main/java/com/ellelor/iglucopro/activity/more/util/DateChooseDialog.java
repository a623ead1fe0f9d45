/*
 * Builds a date-picking dialog that is pinned to the bottom of the screen and spans its full
 * width, with save and cancel text views. Callers take the picker and buttons through the getters
 * and attach their own listeners. The views are looked up only in onCreate, which runs when the
 * dialog is first created or shown, so the getters return null before that.
 */
package com.ellelor.iglucopro.activity.more.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TextView;

import com.ellelor.iglucopro.R;

public class DateChooseDialog extends Dialog {

	private Context context;
	private TextView saveButton;
	private TextView cancelButton;
	private DatePicker datePicker = null;

	/**
	 * Applies R.style.DialogChooseStyle and keeps the context; the two-argument constructor leaves
	 * the context field null.
	 */
	public DateChooseDialog(Context context) {
		this(context, R.style.DialogChooseStyle);
		this.context = context;

	}

	public DateChooseDialog(Context context, int theme) {
		super(context, theme);
	}
	private void bindViews() {
		saveButton = (TextView) findViewById(R.id.save);
		cancelButton = (TextView) findViewById(R.id.cancle);
		datePicker = (DatePicker) findViewById(R.id.datepicker);
	}

	public TextView getSaveButton() {
		return saveButton;
	}

	public TextView getCancelButton() {
		return cancelButton;
	}

	public DatePicker getDatePicker() {
		return datePicker;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_datechoose);
		bindViews();

		Window win = this.getWindow();
		WindowManager m = win.getWindowManager();
		WindowManager.LayoutParams p = win.getAttributes();

		win.setGravity(Gravity.BOTTOM);
		// Setting the width to the display width makes the dialog fill the screen horizontally,
		// while the gravity above keeps it at the bottom.
		p.width = m.getDefaultDisplay().getWidth();
		win.setAttributes(p);

		setCancelable(true);
		// The back key can still cancel the dialog, but touches outside it are ignored.
		setCanceledOnTouchOutside(false);
	}

}
