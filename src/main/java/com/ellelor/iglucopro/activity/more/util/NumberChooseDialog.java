/*
 * Shows a full-width dialog at the bottom of the screen with one NumberPicker over a list of
 * strings, plus save, cancel and a unit label. onCreate inflates the layout and wires the picker.
 * A change listener records the scrolled-to index and text. getSelectedIndex and getSelectedValue
 * return those, or read the picker directly while nothing has been scrolled. As with the other
 * choose dialogs, each view getter returns null until show() has run onCreate.
 */
package com.ellelor.iglucopro.activity.more.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ellelor.iglucopro.R;

import java.util.ArrayList;

/**
 * @description This class is a common dialog for choosing a single value.
 * 
 */
public class NumberChooseDialog extends Dialog {

	private TextView saveButton, cancelButton;
	public TextView unitView;
	private NumberPicker picker = null;
	private ArrayList<String> values = new ArrayList<String>();
	/**
	 * This starts at -1 and changes only when the user scrolls; until then the getters report the
	 * value the picker shows.
	 */
	private int selectedIndex = -1;
	/**
	 * Holds the list text at selectedIndex and is written in the same listener. It stays "" until
	 * the first scroll.
	 */
	public String selectedValue = "";

	private Context context;

	public NumberChooseDialog(Context context, int theme) {
		super(context, theme);
	}

	public NumberChooseDialog(Context context, ArrayList<String> values) {
		this(context, R.style.DialogChooseStyle);
		this.context = context;
		this.values = values;
	}

	/**
	 * @description set data values for picker view<br>
	 * @param list
	 *            - values
	 */
	private void setupPicker(final ArrayList<String> list) {
		// The picker's values are positions 0 to size-1 into the list, with the strings only shown
		// as labels. An empty list makes the maximum -1, which NumberPicker rejects.
		String[] strings = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			strings[i] = "" + list.get(i);
		}
		picker.setDisplayedValues(strings);
		picker.setMinValue(0);
		picker.setMaxValue(strings.length - 1);
		picker.setWrapSelectorWheel(false);
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker newPicker,
					int oldValue, int newValue) {
				// Only user scrolling reaches this listener, because NumberPicker.setValue does
				// not call it. For ["5","10","15"], scrolling to the last entry stores 2 and "15".
				selectedIndex = newValue;
				selectedValue = list.get(newValue);
			}
		});
	}

	private void initViews() {
		saveButton = (TextView) findViewById(R.id.save);
		cancelButton = (TextView) findViewById(R.id.cancle);
		picker = (NumberPicker) findViewById(R.id.numberpicker);
		unitView = (TextView) findViewById(R.id.unit);
		setupPicker(this.values);
	}

	public TextView getSaveButton() {
		return saveButton;
	}

	public TextView getCancelButton() {
		return cancelButton;
	}

	public NumberPicker getPicker() {
		return picker;
	}

	public int getSelectedIndex() {
		// While selectedIndex is still -1, the picker's current position is returned. This is the
		// value the caller set on it, or 0.
		return selectedIndex == -1 ? picker.getValue() : selectedIndex;
	}

	public String getSelectedValue() {
		// Looks the picker's position up in the same list the listener reads, so both branches
		// give the text shown on screen.
		return selectedIndex == -1 ? values.get(picker.getValue()) : selectedValue;
	}

	public TextView getUnitView() {
		return unitView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_numbetchoose);
		initViews();

		android.view.WindowManager.LayoutParams ll;
		Window dialowWindow = this.getWindow();
		WindowManager m = dialowWindow.getWindowManager();
		ll = dialowWindow.getAttributes();
		dialowWindow.setGravity(Gravity.BOTTOM);
		int width = m.getDefaultDisplay().getWidth();
		ll.width = width;
		// The dialog is pinned to the bottom and made as wide as the display.
		dialowWindow.setAttributes(ll);
		this.setCancelable(true);
		// The back key cancels the dialog, but touches outside it are ignored.
		this.setCanceledOnTouchOutside(false);

	}
}
