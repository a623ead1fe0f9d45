/*
 * Shows a full-width dialog pinned to the bottom of the screen, holding two NumberPickers side by
 * side, each filled from its own list of strings. The caller passes both lists to the constructor
 * and calls show(). onCreate then inflates the layout and looks up every view, so each getter
 * returns null until the dialog has been shown. The pickers report indexes, so the caller maps
 * getValue() back into its own list and attaches its own listeners to the save and cancel views.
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
 * @description This class is a dialog for showing double number values.
 *
 */
public class DoubleNumberChooseDialog extends Dialog {

    private TextView saveButton, cancelButton, unitView1, unitView2;
    private NumberPicker firstPicker = null, secondPicker = null;

    /**
     * Both start empty, and the list constructor replaces them with the caller's lists. They are
     * read once, in initViews.
     */
    private ArrayList<String> firstValues = new ArrayList<String>(), secondValues = new ArrayList<String>();
    private Context context;

    public DoubleNumberChooseDialog(Context context, int theme) {
        super(context, theme);
    }

    public DoubleNumberChooseDialog(Context context, ArrayList<String> values1, ArrayList<String> values2) {
        this(context, R.style.DialogChooseStyle);
        this.context = context;
        this.firstValues = values1;
        this.secondValues = values2;
    }

    private void initViews() {
        saveButton = (TextView) findViewById(R.id.save);
        cancelButton = (TextView) findViewById(R.id.cancle);
        firstPicker = (NumberPicker) findViewById(R.id.numberpicker1);
        secondPicker = (NumberPicker) findViewById(R.id.numberpicker2);
        // With wrapping off, scrolling stops at the first and last entries instead of cycling
        // round.
        firstPicker.setWrapSelectorWheel(false);
        secondPicker.setWrapSelectorWheel(false);
        unitView1 = (TextView) findViewById(R.id.unit1);
        unitView2 = (TextView) findViewById(R.id.unit2);
        setupPicker(firstValues, firstPicker);
        setupPicker(secondValues, secondPicker);
    }

    public TextView getSaveButton() {
        return saveButton;
    }

    /**
     * @description set data values for picker view<br>
     * @param values
     *            - values
     * @param picker
     *            - picker
     */
    public void setupPicker(ArrayList<String> values, NumberPicker picker) {
        // Maps a list onto a picker by index. For ["1","2","3"] the picker shows those texts with
        // values 0 to 2, so getValue() gives a list position, not the text. An empty list gives a
        // maximum of -1, which NumberPicker rejects with an IllegalArgumentException.
        String[] strings = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            strings[i] = "" + values.get(i);
        }
        picker.setDisplayedValues(strings);
        picker.setMinValue(0);
        picker.setMaxValue(strings.length - 1);
        // Blocking focus to descendants keeps the picker's inner text field from taking focus, so
        // the user can only scroll the entries, not type.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    public TextView getCancelButton() {
        return cancelButton;
    }

    public NumberPicker getFirstPicker() {
        return firstPicker;
    }

    public NumberPicker getSecondPicker() {
        return secondPicker;
    }

    public TextView getUnitView1() {
        return unitView1;
    }

    public TextView getUnitView2() {
        return unitView2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because its findViewById calls search this
        // content.
        setContentView(R.layout.dialog_doublenumberchoose);
        initViews();

        android.view.WindowManager.LayoutParams ll;
        Window dialowWindow = this.getWindow();
        WindowManager m = dialowWindow.getWindowManager();
        ll = dialowWindow.getAttributes();
        // Bottom gravity plus a width equal to the display width makes the dialog span the bottom
        // edge of the screen.
        dialowWindow.setGravity(Gravity.BOTTOM);
        int width = m.getDefaultDisplay().getWidth();
        ll.width = width;
        dialowWindow.setAttributes(ll);
        this.setCancelable(true);
        // The back key still cancels the dialog, but a tap outside it does not.
        this.setCanceledOnTouchOutside(false);
    }
}
