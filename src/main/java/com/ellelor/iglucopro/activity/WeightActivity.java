/*
 * Lets the user enter one body-weight reading in pounds or kilograms, choose when it was measured,
 * and upload it. initLayout binds the views, logic loads the stored units and sets the measurement
 * time to now, and onResume prefills the field from the first stored weight record or the profile
 * weight and selects the unit tab that matches the stored unit. Typing, the plus and minus buttons
 * and unit switching all act on whichever of the two EditTexts is visible, and weightUnitIndex
 * tells which one that is. Saving sends the value in pounds on a background thread; handleMessage
 * then syncs a changed unit choice, stores it and closes the screen, or shows a network error.
 */
package com.ellelor.iglucopro.activity;

import android.graphics.Color;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.settingsandprivacy.unit.CommCloudUnit;
import com.ellelor.iglucopro.activity.more.settingsandprivacy.unit.UnitBean;
import com.ellelor.iglucopro.activity.more.userinfo.UserInfoHelper;
import com.ellelor.iglucopro.activity.trends.TrendsDataManager;
import com.ellelor.iglucopro.activity.trends.TrendsDataSync;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.activity.trends.data.Weight;
import com.ellelor.iglucopro.activity.trends.data.WeightAdd;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.datebase.Data_TB_UserInfo;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class WeightActivity extends BasicActivity {
    private RelativeLayout lbsLayout = null;
    private RelativeLayout kgLayout = null;
    private TextView unitText = null;
    private TextView saveText = null;
    private TextView lbsText = null;
    private TextView kgText = null;
    private TextView doneText = null;
    private TextView ha1cText = null;
    private EditText lbsEdit = null;
    private EditText kgEdit = null;
    private ImageView addButton = null;
    private ImageView delButton = null;
    private RelativeLayout saveLayout = null;

    /**
     * Shows the measurement date and time. Save parses this text back with toEpochSeconds, so the
     * format written here decides the uploaded time.
     */
    private TextView measureTimeText = null;
    private RelativeLayout measureTimeLayout = null;

    private DatePicker datePicker = null;
    private TimePicker timePicker = null;
    private LinearLayout pickerLayout = null;
    private RelativeLayout overlay = null;

    private ImageView closeButton = null;

    /**
     * Initial label parts from logic: dateString uses the "MM/dd/yyyy" pattern and timeString uses
     * "hh:mm aa".
     */
    private String dateString;
    private String timeString;
    /**
     * Last committed picker choice, as month/day/year and hour:minute strings. Every place that
     * opens or closes the picker re-inits the widgets from these two, so picker changes not
     * confirmed with Done are dropped.
     */
    private String pickerDate;
    private String pickerTime;
    /**
     * 12-hour form of pickerTime, shown after pickerDate in measureTimeText.
     */
    private String displayTime;
    private Date measureDate;

    /**
     * Holds the most recent dialog from showMessage, so its OK handler dismisses that same dialog.
     */
    private MessageDialog messageDialog;

    /**
     * Defaults used when no unit settings are stored. logic replaces them from SPManager, and
     * handleMessage writes the blood sugar and height values back unchanged when it saves the unit
     * choice.
     */
    private String weightUnit = "lbs";
    private String bloodSugarUnit = "mg/dL";
    private String heightUnit = "feet";

    // 0-lbs
    // 1-kg
    private int weightUnitIndex = 0;

    /**
     * True while the date/time picker and overlay are open; the measurement-time row toggles on
     * it.
     */
    private boolean pickerShown = false;

    /**
     * Weight records reloaded on each resume. Their values are treated as pounds, and only the
     * first one is used to prefill the field.
     */
    private ArrayList<Weight> weights;
    private Data_TB_UserInfo userInfo;

    /**
     * Every exit goes through here, so each close plays the same slide animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_down_to_up, R.anim.activity_up_to_down);
    }

    /**
     * Turns the label text into Unix seconds in the device time zone. The pattern expects
     * month/day/year, 12-hour time and an AM/PM marker, and it also accepts the unpadded month and
     * day written by the picker. DateFormat.parse(String) ignores text after what the pattern
     * consumes, so the appended suffix does not affect the result. On any parse failure the stack
     * trace is printed and 0 is returned.
     */
    public static long toEpochSeconds(String date) {
        SimpleDateFormat DATEFORMAT = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
        DATEFORMAT.setTimeZone(TimeZone.getDefault());
        Date d = new Date();
        long l = 0;
        try {
            d = DATEFORMAT.parse(date + " 00:00:00");
            l = d.getTime() / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return l;
    }

    /**
     * Attaches a watcher that keeps the field to one decimal place, blocks extra leading zeros,
     * caps the value at maxWeightValue, and updates the plus/minus icons and the save button.
     * Passing -1 for either bound turns off the cap and the button updates, but the formatting
     * rules still apply. Each setText inside the watcher fires it again with the corrected text.
     */
    private void limitWeightInput(final EditText editText, final double maxWeightValue, final double minWeightValue) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //keep at most one decimal place
                if (s.toString().contains(".")) {
                    // Example: "12.34" has its point at index 2, so 5 - 1 - 2 = 2 digits follow
                    // it. The text is cut to "12.3" and the cursor is moved to the end.
                    if (s.length() - 1 - s.toString().indexOf(".") > 1) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 2);
                        editText.setText(s);
                        editText.setSelection(s.length());
                    }
                }
                //a leading "." becomes "0."
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    editText.setText(s);
                    editText.setSelection(2);
                }
                //no digits after a leading zero
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    // Example: "05" is cut back to "0", while "0.5" passes because its second
                    // character is the point. The return skips the cap check on the stale text.
                    if (!s.toString().substring(1, 2).equals(".")) {
                        editText.setText(s.subSequence(0, 1));
                        editText.setSelection(1);
                        return;
                    }
                }
                // The cap is checked here only when the edit starts past index 1, so one- and
                // two-character entries are not clamped at this point. A trailing point is dropped
                // before parsing. For example, typing "600" in the pounds field is replaced by
                // "562.6".
                if (start > 1 && minWeightValue != -1 && maxWeightValue != -1) {
                    double inputWeight = 0;
                    inputWeight = Double.parseDouble(s.toString().endsWith(".") ? s.toString().substring(0, s.toString().length() - 1) : s.toString());
                    if (inputWeight > maxWeightValue) {
                        String inputText = String.valueOf(maxWeightValue);
                        editText.setText(inputText);
                        editText.setSelection(editText.getText().toString().length());
                    } else if (inputWeight < 0)
                        String.valueOf(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change. Text that cannot be parsed, such as a lone point, goes
                // to the catch and counts as 0.
                if (s != null && !s.equals("") && minWeightValue != -1 && maxWeightValue != -1) {
                    Double weight = 0.0;
                    try {
                        if (s.toString().endsWith(".")) {
                            weight = Double.parseDouble(s.toString().substring(0, s.toString().length() - 1));
                        } else if (s.toString().equals("")) {
                            weight = 0.0;
                        } else {
                            weight = Double.parseDouble(s.toString());
                        }
                        // Both step buttons are hidden at 0 and shown for any other value.
                        if (weight != 0) {
                            addButton.setVisibility(View.VISIBLE);
                        } else {
                            addButton.setVisibility(View.GONE);
                        }
                        delButton.setVisibility(weight != 0 ? View.VISIBLE : View.GONE);

                        // At 0, minus and save take their disabled look. Between 0 and 25 all
                        // three look enabled, and at exactly 25 the plus icon switches to its
                        // disabled drawable. Values above 25 match none of the branches, so the
                        // previous look stays.
                        if (weight == 0.0) {
                            addButton.setImageDrawable(getDrawable(R.drawable.ha1c_add_1));
                            delButton.setImageDrawable(getDrawable(R.drawable.ha1c_del_0));
                            saveLayout.setBackground(getDrawable(R.drawable.shape_button_gray));
                            saveText.setTextColor(Color.parseColor("#969aa2"));
                            saveLayout.setElevation(Method.dip2px(WeightActivity.this, 0));
                        } else if (weight > 0 && weight < 25) {
                            addButton.setImageDrawable(getDrawable(R.drawable.ha1c_add_1));
                            delButton.setImageDrawable(getDrawable(R.drawable.ha1c_del_1));
                            saveLayout.setBackground(getDrawable(R.drawable.shape_button_blue));
                            saveText.setTextColor(Color.parseColor("#ffffff"));
                            saveLayout.setElevation(Method.dip2px(WeightActivity.this, 2));
                        } else if (weight == 25) {
                            addButton.setImageDrawable(getDrawable(R.drawable.ha1c_add_0));
                            delButton.setImageDrawable(getDrawable(R.drawable.ha1c_del_1));
                            saveLayout.setBackground(getDrawable(R.drawable.shape_button_blue));
                            saveText.setTextColor(Color.parseColor("#ffffff"));
                            saveLayout.setElevation(Method.dip2px(WeightActivity.this, 2));
                        }
                    } catch (NumberFormatException e) {
                        weight = 0.0;
                    }
                    //set Max Limit

                    if (weight > maxWeightValue) {
                        editText.setText(String.valueOf(maxWeightValue));
                        editText.setSelection(editText.getText().toString().length());
                    }
                }
            }
        });
    }

    /**
     * Builds a fresh dialog on each call with a single OK button that only dismisses it.
     */
    private void showMessage(String message) {
        messageDialog = new MessageDialog(this);
        messageDialog.setMessage(message);
        messageDialog.setButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageDialog.dismiss();
            }
        });
        messageDialog.show();
    }

    @Override
    protected void handleMessage(int what, int msg1, int msg2, Object obj, Message msg) {
        switch (what) {
            case 0:
                LoadingDialog.dismiss();
                // Stores the full unit set as JSON under "unit" for the current user ID. Weight
                // comes from the unit label on screen, and the other two units stay as logic
                // loaded them.
                UnitBean unitbean = new UnitBean();
                unitbean.setBloodSugar(bloodSugarUnit);
                unitbean.setHeight(heightUnit);
                unitbean.setWeight(unitText.getText().toString());

                Type type = new TypeToken<UnitBean>() {}.getType();
                Gson gson = new Gson();
                String val = gson.toJson(unitbean, type);
                SPManager.setValue("unit", UserSPUtil.getUserID(this), val);

                finish();
                break;

            case 1101:
                LoadingDialog.dismiss();
                showMessage(getString(R.string.Network_error));
                break;

            case 1122:
                // If the unit on screen differs from the stored one, CommCloudUnit sends the
                // change on a new thread and replies through handler, while the loading dialog
                // stays up. Otherwise the dialog closes and the screen finishes without storing
                // anything.
                if (!SPManager.getUnit().getWeight().equals(unitText.getText().toString())) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CommCloudUnit commCloudUnit = new CommCloudUnit(context);
                            commCloudUnit.updateUnit(unitText.getText().toString(), bloodSugarUnit, heightUnit, handler);

                        }
                    }).start();
                } else {
                    LoadingDialog.dismiss();
                    finish();
                }

                break;

            case 1124:
                LoadingDialog.dismiss();
                showMessage(getString(R.string.Network_error));
                break;

            default:
                break;
        }
    }

    /**
     * Binds every view, sets fonts and click routing, and starts with the pounds field visible and
     * focused and the picker hidden. onResume sets the unit tab that is actually shown.
     */
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_weight);
        lbsLayout = (RelativeLayout) findViewById(R.id.lbs_rel);
        kgLayout = (RelativeLayout) findViewById(R.id.kg_rel);
        unitText = (TextView) findViewById(R.id.unit);
        lbsText = (TextView) findViewById(R.id.lbs_txt);
        kgText = (TextView) findViewById(R.id.kg_txt);
        lbsEdit = (EditText) findViewById(R.id.weight_lbs_edit);
        kgEdit = (EditText) findViewById(R.id.weight_kg_edit);
        addButton = (ImageView) findViewById(R.id.ha1c_add);
        delButton = (ImageView) findViewById(R.id.ha1c_del);
        saveLayout = (RelativeLayout) findViewById(R.id.save);
        saveText = (TextView) findViewById(R.id.save_txt);
        ha1cText = (TextView) findViewById(R.id.ha1c_txt);
        measureTimeText = (TextView) findViewById(R.id.measure_time_txt);
        measureTimeLayout = (RelativeLayout) findViewById(R.id.measure_time_rel);
        pickerLayout = (LinearLayout) findViewById(R.id.datetime_picker);
        doneText = (TextView) findViewById(R.id.done);
        datePicker = (DatePicker) findViewById(R.id.datepicker);
        timePicker = (TimePicker) findViewById(R.id.timepicker);
        overlay = (RelativeLayout) findViewById(R.id.overlay);
        closeButton = (ImageView) findViewById(R.id.close);

        unitText.setTypeface(MyApplication.typefaceLight);
        lbsText.setTypeface(MyApplication.typefaceMedium);
        kgText.setTypeface(MyApplication.typefaceMedium);
        kgEdit.setTypeface(MyApplication.typefaceMedium);
        lbsEdit.setTypeface(MyApplication.typefaceMedium);
        saveText.setTypeface(MyApplication.typefaceMedium);
        ha1cText.setTypeface(MyApplication.typefaceLight);
        measureTimeText.setTypeface(MyApplication.typefaceMedium);
        doneText.setTypeface(MyApplication.typefaceLight);

        lbsLayout.setOnClickListener(this);
        kgLayout.setOnClickListener(this);
        addButton.setOnClickListener(this);
        delButton.setOnClickListener(this);
        measureTimeLayout.setOnClickListener(this);
        measureTimeLayout.setOnClickListener(this);
        doneText.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);

        lbsEdit.setVisibility(View.VISIBLE);
        kgEdit.setVisibility(View.GONE);
        pickerLayout.setVisibility(View.GONE);
        overlay.setVisibility(View.GONE);
        // The picker displays 12-hour time, but Done still reads the hour and minute in 24-hour
        // form.
        timePicker.setIs24HourView(false);

        lbsEdit.requestFocus();

        // Tapping either weight field closes the picker and resets both picker widgets to the
        // committed pickerDate and pickerTime, which discards unconfirmed picker changes.
        kgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickerShown = false;
                overlay.setVisibility(View.GONE);
                pickerLayout.setVisibility(View.GONE);

                String dateStrings[] = pickerDate.split("/");
                // pickerDate is "M/d/yyyy", so split index 2 is the year, 0 is the month and 1 is
                // the day; DatePicker months start at 0.
                datePicker.init(Integer.parseInt(dateStrings[2]), Integer.parseInt(dateStrings[0]) - 1, Integer.parseInt(dateStrings[1]), null);
                // Dates after the current moment cannot be picked.
                datePicker.setMaxDate(Calendar.getInstance().getTime().getTime());

                String timeStrings[] = pickerTime.split(":");
                // The first two colon-separated fields of pickerTime are used as the hour and
                // minute. setCurrentHour takes the 24-hour value.
                timePicker.setCurrentHour(Integer.parseInt(timeStrings[0]));
                timePicker.setCurrentMinute(Integer.parseInt(timeStrings[1]));
            }
        });

        // Same reset as the kilogram field's listener.
        lbsEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickerShown = false;
                overlay.setVisibility(View.GONE);
                pickerLayout.setVisibility(View.GONE);

                String dateStrings[] = pickerDate.split("/");
                datePicker.init(Integer.parseInt(dateStrings[2]), Integer.parseInt(dateStrings[0]) - 1, Integer.parseInt(dateStrings[1]), null);
                datePicker.setMaxDate(Calendar.getInstance().getTime().getTime());

                String timeStrings[] = pickerTime.split(":");
                timePicker.setCurrentHour(Integer.parseInt(timeStrings[0]));
                timePicker.setCurrentMinute(Integer.parseInt(timeStrings[1]));
            }
        });
    }

    /**
     * Replaces the default units with the stored ones only when a unit record exists and its blood
     * sugar value is non-empty.
     */
    @Override
    protected void logic() {
        if (SPManager.getUnit() != null && !SPManager.getUnit().getBloodSugar().equals("")) {
            weightUnit = SPManager.getUnit().getWeight();
            bloodSugarUnit = SPManager.getUnit().getBloodSugar();
            heightUnit = SPManager.getUnit().getHeight();
        }

        // Caps are 562.6 for pounds and 255 for kilograms. Both fields get watchers, so the limit
        // holds whichever field is visible.
        limitWeightInput(lbsEdit, 562.6, 0);
        limitWeightInput(kgEdit, 255.0, 0);

        // The measurement time starts as now. dateString and timeString build the label, and
        // pickerDate and pickerTime seed the picker.
        measureDate = new Date();
        dateString = Method.getDateString(measureDate, "MM/dd/yyyy");
        timeString = Method.getDateString(measureDate, "hh:mm aa");
        pickerTime = Method.getDateStr_HHmmss(measureDate);
        pickerDate = dateString;
        displayTime = timeString;
        measureTimeText.setText(dateString + " " + timeString);
        Method.showSoftInputFromWindow(this, lbsEdit);
    }

    /**
     * Requires API 23 because the Done branch reads TimePicker.getHour and getMinute.
     */
    @RequiresApi(api = 23)
    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {

            // Finishes first, then hides the soft keyboard from the window's decor view when that
            // view exists.
            case R.id.close:
                finish();
                View view_close = getWindow().peekDecorView();
                if (view_close != null) {
                    InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(view_close.getWindowToken(), 0);
                }
                break;

            case R.id.done:
                pickerShown = false;
                overlay.setVisibility(View.GONE);
                pickerLayout.setVisibility(View.GONE);

                // Commits the picker: the date becomes unpadded month/day/year and the time
                // becomes 24-hour hour:minute. For example, 14 and 5 give "14:5", which is parsed
                // as HH:mm and reformatted to "02:05 PM". On a parse failure, displayTime keeps
                // its earlier value.
                pickerDate = datePicker.getMonth() + 1 + "/" + datePicker.getDayOfMonth() + "/" + datePicker.getYear();
                pickerTime = timePicker.getHour() + ":" + timePicker.getMinute();

                SimpleDateFormat sdfs = new SimpleDateFormat("HH:mm");
                SimpleDateFormat sdfs_picker = new SimpleDateFormat("hh:mm aa");

                try {
                    displayTime = sdfs_picker.format(sdfs.parse(pickerTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                measureTimeText.setText(pickerDate + " " + displayTime);
                break;

            // Switches to pounds. The kilogram text is converted only when kilograms were active,
            // so tapping the active tab keeps the typed value.
            case R.id.lbs_rel:
                lbsEdit.setVisibility(View.VISIBLE);
                kgEdit.setVisibility(View.GONE);
                limitWeightInput(lbsEdit, 562.6, 0);
                //kg -> lbs
                if (weightUnitIndex != 0) {
                    String lbs = kgEdit.getText().toString().equals("") ? "" : "" + Method.getWeight_formKgtoLb(Float.parseFloat(kgEdit.getText().toString()));
                    lbsEdit.setText(lbs);
                }

                lbsEdit.setSelection(lbsEdit.getText().length());
                weightUnitIndex = 0;
                lbsLayout.setBackground(getDrawable(R.drawable.shape_botton_green));
                kgLayout.setBackground(null);
                lbsText.setTextColor(Color.parseColor("#ffffff"));
                kgText.setTextColor(Color.parseColor("#6b6b6b"));

                unitText.setText("lbs");
                //add button black or blue
                Float lbsWeight = 0f;

                // Sets the button look for the current pounds value against the 562.6 cap. Values
                // above the cap match no branch and keep their current look.
                lbsWeight = lbsEdit.getText().toString().equals("") ? 0 : Float.parseFloat(lbsEdit.getText().toString());
                if (lbsWeight == 0) {
                    addButton.setImageDrawable(getDrawable(R.drawable.ha1c_add_1));
                    delButton.setImageDrawable(getDrawable(R.drawable.ha1c_del_0));
                    saveLayout.setBackground(getDrawable(R.drawable.shape_button_gray));
                    saveText.setTextColor(Color.parseColor("#969aa2"));

                } else if (lbsWeight > 0 && lbsWeight < 562.6) {
                    addButton.setImageDrawable(getDrawable(R.drawable.ha1c_add_1));
                    delButton.setImageDrawable(getDrawable(R.drawable.ha1c_del_1));
                    saveLayout.setBackground(getDrawable(R.drawable.shape_button_blue));
                    saveText.setTextColor(Color.parseColor("#ffffff"));

                } else if (lbsWeight == 562.6) {
                    //at the maximum the add button is disabled
                    addButton.setImageDrawable(getDrawable(R.drawable.ha1c_add_0));
                    delButton.setImageDrawable(getDrawable(R.drawable.ha1c_del_1));
                    saveLayout.setBackground(getDrawable(R.drawable.shape_button_blue));
                    saveText.setTextColor(Color.parseColor("#ffffff"));
                }

                break;

            // Switches to kilograms. This mirrors the pounds case, with the 255 cap.
            case R.id.kg_rel:

                lbsEdit.setVisibility(View.GONE);
                kgEdit.setVisibility(View.VISIBLE);
                limitWeightInput(kgEdit, 255, 0);
                //lbs -> kg
                if (weightUnitIndex != 1) {
                    String kg = lbsEdit.getText().toString().equals("") ? "" : "" + Method.getWeight_formLbtoKg(Float.parseFloat(lbsEdit.getText().toString()));
                    kgEdit.setText(kg);
                }

                kgEdit.setSelection(kgEdit.getText().length());
                weightUnitIndex = 1;

                lbsLayout.setBackground(null);
                kgLayout.setBackground(getDrawable(R.drawable.shape_botton_green));
                lbsText.setTextColor(Color.parseColor("#6b6b6b"));
                kgText.setTextColor(Color.parseColor("#ffffff"));

                unitText.setText("kg");

                //add button black or blue
                Float kgWeight = 0.0f;

                kgWeight = kgEdit.getText().toString().equals("") ? 0 : Float.parseFloat(kgEdit.getText().toString());
                if (kgWeight == 0) {
                    addButton.setImageDrawable(getDrawable(R.drawable.ha1c_add_1));
                    delButton.setImageDrawable(getDrawable(R.drawable.ha1c_del_0));
                    saveLayout.setBackground(getDrawable(R.drawable.shape_button_gray));
                    saveText.setTextColor(Color.parseColor("#969aa2"));

                } else if (kgWeight > 0 && kgWeight < 255) {
                    addButton.setImageDrawable(getDrawable(R.drawable.ha1c_add_1));
                    delButton.setImageDrawable(getDrawable(R.drawable.ha1c_del_1));
                    saveLayout.setBackground(getDrawable(R.drawable.shape_button_blue));
                    saveText.setTextColor(Color.parseColor("#ffffff"));
                } else if (kgWeight == 255) {
                    //at the maximum the add button is disabled
                    addButton.setImageDrawable(getDrawable(R.drawable.ha1c_add_0));
                    delButton.setImageDrawable(getDrawable(R.drawable.ha1c_del_1));
                    saveLayout.setBackground(getDrawable(R.drawable.shape_button_blue));
                    saveText.setTextColor(Color.parseColor("#ffffff"));
                }
                break;

            // Plus steps the visible field up by 0.1. The float sum is rounded back to one decimal
            // with BigDecimal so binary error never shows; for example, 150.2f + 0.1f is written
            // as "150.3". An empty field becomes "0.1", and at or above the cap only the cursor
            // moves.
            case R.id.ha1c_add:

                //lbs
                if (weightUnitIndex == 0) {
                    if (!lbsEdit.getText().toString().equals("")) {
                        if (Float.parseFloat(lbsEdit.getText().toString()) < 562.6) {
                            Float number = Float.parseFloat(lbsEdit.getText().toString());
                            number = number + (float) 0.1;
                            BigDecimal b = new BigDecimal(number);
                            number = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                            lbsEdit.setText(number + "");
                            lbsEdit.setSelection(lbsEdit.getText().toString().length());
                        } else if (Double.parseDouble(lbsEdit.getText().toString()) == 562.6) {
                            lbsEdit.setSelection(lbsEdit.getText().toString().length());
                        } else if (Double.parseDouble(lbsEdit.getText().toString()) > 562.6) {
                            lbsEdit.setSelection(lbsEdit.getText().toString().length());
                        }
                    } else {
                        lbsEdit.setText("0.1");
                        lbsEdit.setSelection(lbsEdit.getText().toString().length());
                    }
                }
                //kg
                else {

                    if (!kgEdit.getText().toString().equals("")) {
                        if (Float.parseFloat(kgEdit.getText().toString()) < 255) {
                            Float number = Float.parseFloat(kgEdit.getText().toString());
                            number = number + (float) 0.1;
                            BigDecimal b = new BigDecimal(number);
                            number = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                            kgEdit.setText(number + "");
                            kgEdit.setSelection(kgEdit.getText().toString().length());
                        } else if (Float.parseFloat(kgEdit.getText().toString()) == 255) {
                            kgEdit.setSelection(kgEdit.getText().toString().length());
                        } else if (Float.parseFloat(kgEdit.getText().toString()) > 255) {
                            kgEdit.setSelection(kgEdit.getText().toString().length());
                        }
                    } else {
                        kgEdit.setText("0.1");
                        kgEdit.setSelection(kgEdit.getText().toString().length());
                    }
                }

                break;
            // Minus mirrors plus, stepping down by 0.1 only while the value is above 0, so 0.1
            // steps to "0.0". An empty or zero field only moves the cursor.
            case R.id.ha1c_del:

                //lbs
                if (weightUnitIndex == 0) {
                    if (!lbsEdit.getText().toString().equals("")) {
                        if (Float.parseFloat(lbsEdit.getText().toString()) > 0) {
                            Float number = Float.parseFloat(lbsEdit.getText().toString());
                            number = number - (float) 0.1;
                            BigDecimal b = new BigDecimal(number);
                            number = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                            lbsEdit.setText(number + "");
                            lbsEdit.setSelection(lbsEdit.getText().toString().length());
                        } else if (Float.parseFloat(lbsEdit.getText().toString()) == 0) {
                            lbsEdit.setSelection(lbsEdit.getText().toString().length());
                        } else if (Float.parseFloat(lbsEdit.getText().toString()) < 0) {
                            lbsEdit.setSelection(lbsEdit.getText().toString().length());

                        }
                    } else {
                        lbsEdit.setSelection(lbsEdit.getText().toString().length());
                    }
                }
                //kg
                else {

                    if (!kgEdit.getText().toString().equals("")) {
                        if (Float.parseFloat(kgEdit.getText().toString()) > 0) {
                            Float number = Float.parseFloat(kgEdit.getText().toString());
                            number = number - (float) 0.1;
                            BigDecimal b = new BigDecimal(number);
                            number = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                            kgEdit.setText(number + "");
                            kgEdit.setSelection(kgEdit.getText().toString().length());
                        } else if (Float.parseFloat(kgEdit.getText().toString()) == 0) {
                            kgEdit.setSelection(kgEdit.getText().toString().length());
                        } else if (Float.parseFloat(kgEdit.getText().toString()) < 0) {
                            kgEdit.setSelection(kgEdit.getText().toString().length());
                        }
                    } else {
                        kgEdit.setSelection(kgEdit.getText().toString().length());
                    }
                }
                break;

            // Toggles the picker. Both branches reload the widgets from pickerDate and pickerTime,
            // so closing here without Done leaves the label unchanged and drops picker edits.
            // Opening also hides the soft keyboard so the picker is not covered.
            case R.id.measure_time_rel:
                if (pickerShown) {
                    pickerShown = false;
                    overlay.setVisibility(View.GONE);
                    pickerLayout.setVisibility(View.GONE);

                    String dateStrings[] = pickerDate.split("/");
                    datePicker.init(Integer.parseInt(dateStrings[2]), Integer.parseInt(dateStrings[0]) - 1, Integer.parseInt(dateStrings[1]), null);
                    datePicker.setMaxDate(Calendar.getInstance().getTime().getTime());

                    String timeStrings[] = pickerTime.split(":");
                    timePicker.setCurrentHour(Integer.parseInt(timeStrings[0]));
                    timePicker.setCurrentMinute(Integer.parseInt(timeStrings[1]));
                } else {
                    pickerShown = true;
                    View view_pick = getWindow().peekDecorView();
                    if (view_pick != null) {
                        InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        inputmanger.hideSoftInputFromWindow(view_pick.getWindowToken(), 0);
                    }
                    overlay.setVisibility(View.VISIBLE);
                    pickerLayout.setVisibility(View.VISIBLE);

                    String dateStrings[] = pickerDate.split("/");
                    datePicker.init(Integer.parseInt(dateStrings[2]), Integer.parseInt(dateStrings[0]) - 1, Integer.parseInt(dateStrings[1]), null);
                    datePicker.setMaxDate(Calendar.getInstance().getTime().getTime());

                    String timeStrings[] = pickerTime.split(":");
                    timePicker.setCurrentHour(Integer.parseInt(timeStrings[0]));
                    timePicker.setCurrentMinute(Integer.parseInt(timeStrings[1]));
                }
                break;

            // Save takes the measurement time from the label text. The client ID joins epoch
            // seconds, the device ID and a random number from 0 to 99.
            case R.id.save:
                final WeightAdd weightAdd = new WeightAdd();
                weightAdd.setMeasureDateTime(toEpochSeconds(measureTimeText.getText().toString()));
                weightAdd.setClient_UUID(System.currentTimeMillis() / 1000 + Method.getDeviceID(context) + (int) (Math.random() * 100));

                if (weightUnitIndex == 0) {

                    // Empty, "0" and "0.0" entries do nothing and show no message. Otherwise a
                    // loading dialog shows and the upload runs off the main thread, replying
                    // through handler.
                    if (lbsEdit.getText().toString().length() > 0 && !lbsEdit.getText().toString().equals("0") && !lbsEdit.getText().toString().equals("0.0")) {
                        weightAdd.setWeightValue(Float.valueOf(lbsEdit.getText().toString()));
                        LoadingDialog.show(WeightActivity.this, getString(R.string.uploading), false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                new TrendsDataSync(WeightActivity.this).addWeight(weightAdd, handler);
                            }
                        }).start();
                    }
                } else {
                    if (kgEdit.getText().toString().length() > 0 && !kgEdit.getText().toString().equals("0") && !kgEdit.getText().toString().equals("0.0")) {
                        // Kilograms are converted here, so the uploaded value is in pounds in both
                        // branches.
                        weightAdd.setWeightValue(Method.getWeight_formKgtoLb(Float.valueOf(kgEdit.getText().toString())));
                        LoadingDialog.show(WeightActivity.this, getString(R.string.uploading), false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                new TrendsDataSync(WeightActivity.this).addWeight(weightAdd, handler);
                            }
                        }).start();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Back closes the picker and overlay when the picker is visible, and finishes otherwise. super
     * is not called for the back key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (pickerLayout.isShown()) {
                pickerLayout.setVisibility(View.GONE);
                overlay.setVisibility(View.GONE);
            } else {
                finish();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on every resume: it reloads records and user info, resets the buttons to their enabled
     * look, and refills the field from the stored unit. A value typed before leaving the screen is
     * therefore replaced.
     */
    @Override
    protected void onResume() {
        Log.e("hss","SPManager.getUnit().getWeight()=="+SPManager.getUnit().getWeight());
        weights = TrendsDataManager.loadWeightRecords();
        userInfo = new Data_TB_UserInfo();
        addButton.setImageDrawable(getDrawable(R.drawable.ha1c_add_1));
        delButton.setImageDrawable(getDrawable(R.drawable.ha1c_del_1));
        saveLayout.setBackground(getDrawable(R.drawable.shape_button_blue));
        saveText.setTextColor(Color.parseColor("#ffffff"));
        saveLayout.setElevation(Method.dip2px(WeightActivity.this, 2));
        // prefill with the latest record, else with the user's profile weight
        if (SPManager.getUnit().getWeight().equals("lbs")) {
            if (weights.size() > 0) {
                lbsEdit.setText(weights.get(0).getWeightValue() + "");
                lbsEdit.setSelection(lbsEdit.getText().length());
            } else {
                if (userInfo != null) {
                    // The profile weight is loaded only when there are no records.
                    userInfo = UserInfoHelper.getInstance(this).loadUserInfo(this);
                    lbsEdit.setText(userInfo.getWeight() + "");
                    lbsEdit.setSelection(lbsEdit.getText().length());
                }
            }
        } else {
            if (weights.size() > 0) {
                // Records hold pounds, so the kilogram branch converts them before display. The
                // profile weight below is converted the same way.
                kgEdit.setText(Method.getWeight_formLbtoKg((weights.get(0).getWeightValue())) + "");
                kgEdit.setSelection(kgEdit.getText().length());
            } else {
                if (userInfo != null) {
                    userInfo = UserInfoHelper.getInstance(this).loadUserInfo(this);
                    kgEdit.setText(Method.getWeight_formLbtoKg((userInfo.getWeight())) + "");
                    kgEdit.setSelection(kgEdit.getText().length());
                }
            }
        }
        // The unit tab, visible field and input cap follow the stored unit, not the last on-screen
        // choice.
        if (SPManager.getUnit().getWeight().equals("lbs")) {
            weightUnitIndex = 0;
            lbsEdit.setVisibility(View.VISIBLE);
            kgEdit.setVisibility(View.GONE);
            limitWeightInput(lbsEdit, 562.6, 0);
            lbsLayout.setBackground(getDrawable(R.drawable.shape_botton_green));
            kgLayout.setBackground(null);
            lbsText.setTextColor(Color.parseColor("#ffffff"));
            kgText.setTextColor(Color.parseColor("#6b6b6b"));
            unitText.setText("lbs");
        } else {
            weightUnitIndex = 1;
            lbsEdit.setVisibility(View.GONE);
            kgEdit.setVisibility(View.VISIBLE);
            limitWeightInput(kgEdit, 255, 0);
            lbsLayout.setBackground(null);
            kgLayout.setBackground(getDrawable(R.drawable.shape_botton_green));
            lbsText.setTextColor(Color.parseColor("#6b6b6b"));
            kgText.setTextColor(Color.parseColor("#ffffff"));
            unitText.setText("kg");
        }
        super.onResume();
    }
}
