/*
 * Shows a time-picking dialog anchored to the bottom of the screen at full width, with save and
 * cancel views. Its views are looked up in onCreate, so the getters return null until the dialog
 * has been shown, and the caller attaches its own listeners and reads the TimePicker.
 */
package com.ellelor.iglucopro.activity.more.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ellelor.iglucopro.R;

/**
 * @description This class is a dialog for time choosing.
 * 
 */
public class TimeChooseDialog extends Dialog{

	private TextView saveButton, cancelButton;
	private TimePicker timePicker = null;

	private Context context;
	
	public TimeChooseDialog(Context context) {
		// Applies the shared choose-dialog style. The two-argument constructor leaves the context
		// field unset.
		this(context, R.style.DialogChooseStyle);
		this.context = context;
	}
	public TimeChooseDialog(Context context, int theme) {
		super(context, theme);
	}
	
	/**
	 * Must run after setContentView, because it looks the views up in the inflated layout.
	 */
	private void initViews() {
		saveButton = (TextView) findViewById(R.id.save);
		cancelButton = (TextView)findViewById(R.id.cancle);
		timePicker = (TimePicker)findViewById(R.id.timePicker);
	}
	public TextView getSaveButton() {
		return saveButton;
	}
	public TextView getCancelButton() {
		return cancelButton;
	}
	public TimePicker getTimePicker() {
		return timePicker;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_timechoose);
		initViews();
		
		android.view.WindowManager.LayoutParams ll ;
        Window dialowWindow = this.getWindow();  
        WindowManager m = dialowWindow.getWindowManager();  
        ll = dialowWindow.getAttributes(); 
        dialowWindow.setGravity(Gravity.BOTTOM); 
        int width = m.getDefaultDisplay().getWidth();  
        ll.width = width;  
        // Full display width and bottom gravity stretch the dialog along the bottom edge of the
        // screen.
        dialowWindow.setAttributes(ll);  
		this.setCancelable(true);
		// The back key cancels the dialog, but a tap outside does not.
		this.setCanceledOnTouchOutside(false);
	}
}
