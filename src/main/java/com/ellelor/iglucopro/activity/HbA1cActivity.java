/*
 * Screen for entering one HbA1c value by hand, together with the day it was measured, and
 * uploading it. initLayout binds the views and listeners, and logic sets the starting date and the
 * 0–25 input limit. The text watcher keeps the field to one decimal place, clamps it to the limit,
 * and restyles the step buttons and the save button. onClick steps the value, opens or commits the
 * date picker, and starts the upload on a background thread. The reply comes back through
 * handleMessage, which either closes the screen or shows a network error.
 */
package com.ellelor.iglucopro.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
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

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.trends.TrendsDataManager;
import com.ellelor.iglucopro.activity.trends.TrendsDataSync;
import com.ellelor.iglucopro.activity.trends.data.HBA1CData;
import com.ellelor.iglucopro.activity.trends.data.HbA1cAdd;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.util.Method;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

//手动输入HbA1c
public class HbA1cActivity extends BasicActivity {
    private ImageView closeButton; //返回数据界面图标
    private ImageView addButton; // 添加hba1c图标
    private ImageView deleteButton;//删除hbalc图标
    private EditText valueEdit;  // 显示数据
    private TextView titleText; // HbA1c文字显示
    private TextView saveText; // 保存文字显示
    private RelativeLayout saveLayout; //保存图标
    private RelativeLayout overlayLayout; //日期选择框
    /**
     * Refilled in each onResume; only its first element is read, to prefill the field.
     */
    private ArrayList<HBA1CData> records;//保存hba1c数据
    private TextView measureTimeText;  //测量时间显示
    private LinearLayout datePickerLayout; //日期附属框
    private DatePicker datePicker;  //日期选择框
    private TextView doneText; // 日期选择界面done
    /**
     * Today's date as "MM/dd/yyyy", fixed when logic runs.
     */
    private String currentDate; //当前日期
    /**
     * Starts equal to currentDate. After Done it holds the picked day as month/day/year without
     * zero padding. It is split on "/" as month, day, year when the picker is reset, and it is the
     * text that gets uploaded.
     */
    private String selectedDate; // 当前选择日期
    private Date measureDate;   // 日期
    private RelativeLayout measureTimeLayout; //日期Layout
    private MessageDialog errorDialog; // 错误提示框
    /**
     * Mirrors whether the overlay and picker are showing, so a tap on the measure-time row can
     * toggle them.
     */
    private boolean datePickerVisible = false; // 日期选择框判断是否显示

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_hba1c);
        valueEdit = (EditText) findViewById(R.id.ha1c_value);
        addButton = (ImageView) findViewById(R.id.ha1c_add);
        deleteButton = (ImageView) findViewById(R.id.ha1c_del);
        titleText = (TextView) findViewById(R.id.ha1c_txt);
        saveText = (TextView) findViewById(R.id.save_txt);
        overlayLayout = (RelativeLayout) findViewById(R.id.overlay);
        datePickerLayout = (LinearLayout) findViewById(R.id.date_picker);
        datePicker = (DatePicker) findViewById(R.id.datepicker);
        measureTimeText = (TextView) findViewById(R.id.measure_time_txt);
        measureTimeLayout = (RelativeLayout) findViewById(R.id.measure_time_rel);
        doneText = (TextView) findViewById(R.id.done);
        saveLayout = (RelativeLayout) findViewById(R.id.save);
        closeButton = (ImageView) findViewById(R.id.close);

        titleText.setTypeface(MyApplication.typefaceLight);
        valueEdit.setTypeface(MyApplication.typefaceMedium);
        saveText.setTypeface(MyApplication.typefaceMedium);
        measureTimeText.setTypeface(MyApplication.typefaceMedium);
        doneText.setTypeface(MyApplication.typefaceLight);
        overlayLayout.setVisibility(View.GONE);
        datePickerLayout.setVisibility(View.GONE);
        addButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        measureTimeLayout.setOnClickListener(this);
        doneText.setOnClickListener(this);
        saveLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // Tapping the value field closes an open date picker. It also rolls the picker back to
        // selectedDate, dropping any day scrolled to but not confirmed with Done.
        valueEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerVisible = false;
                overlayLayout.setVisibility(View.GONE);
                datePickerLayout.setVisibility(View.GONE);
                String[] date = selectedDate.split("/");
                // DatePicker months are zero-based, so the stored month is reduced by one. For
                // "03/15/2024" this gives year 2024, month index 2, day 15.
                datePicker.init(Integer.parseInt(date[2]), Integer.parseInt(date[0]) - 1, Integer.parseInt(date[1]),null);
                datePicker.setMaxDate(Calendar.getInstance().getTime().getTime());
            }
        });
    }

    @Override
    protected void logic() {
        // The field is limited to the range 0 to 25. Passing -1 for either bound would switch off
        // the clamping and the button styling in the watcher.
        addInputLimitWatcher(valueEdit, 25, 0);
        measureDate = new Date();
        currentDate = Method.getDateString(measureDate, "MM/dd/yyyy");
        selectedDate = currentDate;
        measureTimeText.setText(selectedDate);
        // The keyboard opens at once so the value can be typed straight away.
        Method.showSoftInputFromWindow(this, valueEdit);
    }

    //添加输入监听
    private void addInputLimitWatcher(final EditText editText, final double maxLimit, final double minLimit) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Keeps one digit after the point. For "5.67" the point is at index 1 and the
                // length is 4, so 4-1-1 = 2 > 1 and the text is cut to "5.6".
                if (text.toString().contains(".")) {
                    if (text.length() - 1 - text.toString().indexOf(".") > 1) {
                        text = text.toString().subSequence(0, text.toString().indexOf(".") + 2);
                        editText.setText(text);
                        editText.setSelection(text.length());
                    }
                }
                // A lone "." becomes "0.", and the cursor goes after the point.
                if (text.toString().trim().substring(0).equals(".")) {
                    text = "0" + text;
                    editText.setText(text);
                    editText.setSelection(2);
                }

                // Stops leading zeros: "05" is cut back to "0", while "0.5" is kept because its
                // second character is the point.
                if (text.toString().startsWith("0") && text.toString().trim().length() > 1) {
                    if (!text.toString().substring(1, 2).equals(".")) {
                        editText.setText(text.subSequence(0, 1));
                        editText.setSelection(1);
                        return;
                    }
                }
                // When the change starts past the second character, the text is parsed with any
                // trailing point dropped. It is then reset to "25.0" if it is above the maximum.
                if (start > 1 && minLimit != -1 && maxLimit != -1) {
                    Double inputResult = Double.parseDouble(text.toString().endsWith(".") ? text.toString().substring(0, text.toString().length() - 1) : text.toString());
                    if (inputResult > maxLimit) {
                        editText.setText(String.valueOf(maxLimit));
                        editText.setSelection(editText.getText().toString().length());
                    } else if (inputResult < 0) {
                        String.valueOf(0);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Resolves the numeric value and sets the look of the controls. An empty or bare
                // "0" value hides both step buttons and greys the save button. A value of 25 swaps
                // in the add_0 image for the add button.
                if (editable == null || editable.equals("")) {
                    return;
                }
                if (minLimit == -1 || maxLimit == -1) {
                    return;
                }
                Double value = 0d;
                try {
                    // A trailing point such as "7." is parsed as 7, so the controls update while a
                    // decimal is still being typed.
                    if (editable.toString().endsWith(".")) {
                        value = Double.parseDouble(editable.toString().substring(0, editable.toString().length() - 1));
                    } else if (editable.toString().equals("")) {
                        value = 0d;
                    } else {
                        value = Double.parseDouble(editable.toString());
                    }

                    addButton.setVisibility(value != 0 ? View.VISIBLE : View.GONE);
                    deleteButton.setVisibility(value != 0 ? View.VISIBLE : View.GONE);

                    if (value == 0) {
                        addButton.setImageDrawable(getDrawable(R.drawable.ha1c_add_1));
                        deleteButton.setImageDrawable(getDrawable(R.drawable.ha1c_del_0));
                        saveLayout.setBackground(getDrawable(R.drawable.shape_button_gray));
                        saveText.setTextColor(Color.parseColor("#969aa2"));
                    } else if (value > 0 && value < 25) {
                        addButton.setImageDrawable(getDrawable(R.drawable.ha1c_add_1));
                        deleteButton.setImageDrawable(getDrawable(R.drawable.ha1c_del_1));
                        saveLayout.setBackground(getDrawable(R.drawable.shape_button_blue));
                        saveText.setTextColor(Color.parseColor("#ffffff"));
                    } else if (value == 25) {
                        addButton.setImageDrawable(getDrawable(R.drawable.ha1c_add_0));
                        deleteButton.setImageDrawable(getDrawable(R.drawable.ha1c_del_1));
                        saveLayout.setBackground(getDrawable(R.drawable.shape_button_blue));
                        saveText.setTextColor(Color.parseColor("#ffffff"));
                    }

                } catch (NumberFormatException e) {
                    value = 0d;
                }
                // This clamp runs even when onTextChanged skipped its own check. For example,
                // typing "26" ends here with the field reset to "25.0".
                if (value > maxLimit) {
                    editText.setText(String.valueOf(maxLimit));
                    editText.setSelection(editText.getText().toString().length());
                }
            }
        });
    }

    // 日期转为秒级时间戳（时分秒取当前时间）
    public static long toEpochSeconds(String date) {
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        df.setTimeZone(TimeZone.getDefault());
        Date dat = new Date();
        Long result;
        try {
            dat = df.parse(date + " " + new SimpleDateFormat("HH:mm:ss").format(new Date()));
            result = dat.getTime() / 1000;
        } catch (Exception e) {
            e.printStackTrace();
            result = 0l;
        }
        return result;
    }

    // 显示hba1c错误框
    private void showErrorDialog(String content) {
        errorDialog = new MessageDialog(this);
        errorDialog.setMessage(content);
        errorDialog.setButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                errorDialog.dismissDialog();
            }
        });
        errorDialog.showDialog();
    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {
        switch (what) {
            case 1122: // 添加
                LoadingDialog.dismissLoading();
                finish();
                break;
            case 1101:
            case 1124: // 网络问题
                LoadingDialog.dismissLoading();
                showErrorDialog(getString(R.string.Network_error));
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The keyboard is hidden before finishing, so it does not stay on screen over the
            // previous page.
            case R.id.close:
                View view = getWindow().peekDecorView();
                if (view != null) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                finish();
                break;
            case R.id.save:
                // Nothing is uploaded when the field is empty, "0" or "0.0".
                if (valueEdit.getText().toString().length() > 0 && !valueEdit.getText().toString().equals("0") && !valueEdit.getText().toString().equals("0.0")) {
                    final HbA1cAdd add = new HbA1cAdd();
                    // Uses the day currently shown in measureTimeText with today's clock time, so
                    // the upload has today's time of day even when an earlier day was picked.
                    Long time = toEpochSeconds(measureTimeText.getText().toString());
                    Log.e("hss","time = " + time);
                    add.setMeasureDateTime(time);
                    // The client id joins the current epoch seconds, the device id and a random
                    // whole number from 0 to 99, in that order, as one string.
                    add.setClient_UUID(System.currentTimeMillis() / 1000 + Method.getDeviceID(context) + (int) (100 * Math.random()));
                    add.setAoneCValue(Float.valueOf(valueEdit.getText().toString()));
                    // The loading dialog stays up until handleMessage dismisses it on a reply
                    // code.
                    LoadingDialog.showLoading(this, getString(R.string.uploading), false);
                    // The upload runs off the UI thread. Its result is delivered to the activity's
                    // handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            TrendsDataSync tds = new TrendsDataSync(HbA1cActivity.this);
                            tds.addHba1c(add, handler);
                        }
                    }).start();
                }
                break;
            case R.id.ha1c_add:
                // An empty field starts at 0.1 with either step button.
                if (valueEdit.getText().toString().equals("")) {
                    valueEdit.setText("0.1");
                    valueEdit.setSelection(valueEdit.getText().toString().length());
                } else {
                    // Steps up by 0.1 until the value reaches 25. Float sums carry binary noise,
                    // and BigDecimal rounding to one place removes it: new BigDecimal(2.4f) is
                    // 2.400000095367431640625, which setScale turns back into 2.4.
                    if (Float.parseFloat(valueEdit.getText().toString()) < 25) {
                        Float number = 0f;
                        number = Float.valueOf(Float.parseFloat(valueEdit.getText().toString())) + 0.1f;
                        BigDecimal num = new BigDecimal(number);
                        number = num.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                        valueEdit.setText(number + "");
                        valueEdit.setSelection(valueEdit.getText().toString().length());
                    } else {
                        valueEdit.setSelection(valueEdit.getText().toString().length());
                    }
                }
                break;
            case R.id.ha1c_del:
                if (valueEdit.getText().toString().equals("")) {
                    valueEdit.setText("0.1");
                    valueEdit.setSelection(valueEdit.getText().toString().length());
                } else {
                    // Steps down by 0.1 while the value is above zero, with the same one-place
                    // rounding as the add step. Going from 0.1 to 0.0 makes the watcher hide both
                    // step buttons.
                    if (Float.parseFloat(valueEdit.getText().toString()) > 0) {
                        Float number = 0f;
                        number = Float.valueOf(Float.parseFloat(valueEdit.getText().toString())) - 0.1f;
                        BigDecimal num = new BigDecimal(number);
                        number = num.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                        valueEdit.setText(number + "");
                        valueEdit.setSelection(valueEdit.getText().toString().length());
                    } else {
                        valueEdit.setSelection(valueEdit.getText().toString().length());
                    }
                }
                break;
            case R.id.measure_time_rel: {
                // Closing the picker from here, like tapping the value field, discards any
                // uncommitted choice by reinitialising the picker from selectedDate.
                if (datePickerVisible) {
                    datePickerVisible = false;
                    overlayLayout.setVisibility(View.GONE);
                    datePickerLayout.setVisibility(View.GONE);
                    String[] date = selectedDate.split("/");
                    datePicker.init(Integer.parseInt(date[2]), Integer.parseInt(date[0]) - 1, Integer.parseInt(date[1]), null);
                    datePicker.setMaxDate(Calendar.getInstance().getTime().getTime());
                } else {
                    datePickerVisible = true;
                    // The keyboard is hidden so it does not cover the picker.
                    View view1 = getWindow().peekDecorView();
                    if (view1 != null) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                    }
                    overlayLayout.setVisibility(View.VISIBLE);
                    datePickerLayout.setVisibility(View.VISIBLE);
                    // Dates after now cannot be chosen. The earliest date is set from a fixed
                    // string through Method.string2Long_MMddyy.
                    datePicker.setMaxDate(Calendar.getInstance().getTime().getTime());
                    long minDate = Method.string2Long_MMddyy("01/01/10");
                    datePicker.setMinDate(minDate);
                }
            }
            break;
            case R.id.done:
                datePickerVisible = false;
                overlayLayout.setVisibility(View.GONE);
                datePickerLayout.setVisibility(View.GONE);
                // Only Done commits a choice. getMonth is zero-based, hence the +1. The result has
                // no zero padding, so month index 2 and day 5 in 2024 give "3/5/2024".
                selectedDate = datePicker.getMonth() + 1 + "/" + datePicker.getDayOfMonth() + "/" + datePicker.getYear();
                measureTimeText.setText(selectedDate);
                break;
            default:
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open date picker, and only otherwise closes the screen. It never
        // reaches the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (datePickerLayout.isShown()) {
                datePickerLayout.setVisibility(View.GONE);
                overlayLayout.setVisibility(View.GONE);
            } else
                finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen returns, the field is prefilled from the first stored record when
        // there is one. That setText runs through the input watcher like typed text.
        records = new ArrayList<HBA1CData>();
        records = TrendsDataManager.loadHba1cRecords(false);
        if (records.size() > 0) {
            valueEdit.setText(records.get(0).getAoneCValue() + "");
            addButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            valueEdit.setSelection(valueEdit.getText().length());
        }
    }

    @Override
    public void finish() {
        super.finish();
        // 自定义动画
        overridePendingTransition(R.anim.activity_down_to_up, R.anim.activity_up_to_down);
    }

}
