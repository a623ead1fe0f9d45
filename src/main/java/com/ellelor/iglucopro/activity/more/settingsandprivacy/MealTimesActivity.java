/*
 * Lets the user view and edit five daily anchor times (wake-up, breakfast, lunch, dinner,
 * bedtime). From each edit it recomputes the start and end of the before-meal, after-meal, bedtime
 * and midnight windows kept in SPManager. Times are held as millisecond offsets from midnight:
 * picked values are parsed in GMT into [0, 86,400,000), and displayTime formats them back in GMT,
 * so no real date or zone shift enters. A row click opens the shared TimeChooseDialog through
 * showTimePicker, whose save handler checks the new time against its neighbours, stores it,
 * rederives the dependent boundaries with wrap-around past midnight, refreshes the row and logs
 * the whole schedule. A rejected time is reported in a MessageDialog and nothing is stored.
 */
package com.ellelor.iglucopro.activity.more.settingsandprivacy;

import android.app.Activity;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.util.TimeChooseDialog;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.MessageDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 添加自定义餐前/餐后时间
 */
public class MealTimesActivity extends BasicActivity {

    /**
     * Row labels for the five anchor times; initLayout binds them and displayTime rewrites them at
     * start and after each successful save.
     */
    private TextView wakeUpText;
    private TextView breakfastText;
    private TextView lunchText;
    private TextView dinnerText;
    private TextView bedtimeText;

    /**
     * Read once in initLayout from the device setting; it decides both the picker's 24-hour view
     * and the pattern displayTime uses.
     */
    private boolean is24Hour = false;

    //弹出对话框
    private TimeChooseDialog timePickerDialog;

    /**
     * Last hour and minute read from the picker on save; only the save handler writes them.
     */
    private int selectedHour;
    private int selectedMinute;

    /**
     * No messages are acted on here; the body is empty.
     */
    @Override
    protected void handleMessage(int msg_what, int msg_arg1, int msg_arg2, Object msg_obj, Message msg) {

    }

    /**
     * Binds the row labels and the click rows, and creates the TimeChooseDialog that every row
     * reuses.
     */
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_mealtimes);

        wakeUpText = (TextView) findViewById(R.id.txt_wakeup);
        breakfastText = (TextView) findViewById(R.id.txt_Breakfast);
        lunchText = (TextView) findViewById(R.id.txt_lunch);
        dinnerText = (TextView) findViewById(R.id.txt_dinner);
        bedtimeText = (TextView) findViewById(R.id.txt_bedtime);

        // One dialog instance serves all five rows, so showTimePicker must reconfigure it on every
        // open.
        timePickerDialog = new TimeChooseDialog(this);

        findViewById(R.id.rel_back).setOnClickListener(this);
        findViewById(R.id.rel_wakeup).setOnClickListener(this);
        findViewById(R.id.rel_Breakfast).setOnClickListener(this);
        findViewById(R.id.rel_lunch).setOnClickListener(this);
        findViewById(R.id.rel_dinner).setOnClickListener(this);
        findViewById(R.id.rel_bedtime).setOnClickListener(this);

        // Written fully qualified because java.text.DateFormat is imported under the same simple
        // name.
        is24Hour = android.text.format.DateFormat.is24HourFormat(this);

    }

    /**
     * Fills each row from the stored offsets; it uses the text views, so it depends on initLayout
     * having run first.
     */
    @Override
    protected void logic() {
        displayTime(wakeUpText, SPManager.getWakeUp());
        displayTime(breakfastText, SPManager.getBreakFast());
        displayTime(lunchText, SPManager.getLunch());
        displayTime(dinnerText, SPManager.getDinner());
        displayTime(bedtimeText, SPManager.getBedtime());
    }

    @Override
    public void onClick(View v) {
        // Each row passes its label and a mealType from 1 to 5, which selects the validation and
        // recomputation branch in the save handler.
        switch (v.getId()) {
            case R.id.rel_back:
                finish();
                break;
            case R.id.rel_wakeup: {
                showTimePicker(wakeUpText, 1);
                break;
            }
            case R.id.rel_Breakfast: {
                showTimePicker(breakfastText, 2);
                break;
            }
            case R.id.rel_lunch: {
                showTimePicker(lunchText, 3);
                break;
            }
            case R.id.rel_dinner: {
                showTimePicker(dinnerText, 4);
                break;
            }
            case R.id.rel_bedtime: {
                showTimePicker(bedtimeText, 5);
                break;
            }
            default:
                break;
        }

        // The click is passed on to the base class after the switch, including for the back row
        // after finish().
        super.onClick(v);
    }

    /**
     * Builds the label logged for SPManager.getMealType(); it uses its own 1–7 numbering,
     * unrelated to the mealType codes of showTimePicker, and any other value, such as 0 or 8,
     * gives "Night time".
     */
    private String getMealTypeName(int type) {
        switch (type) {
            case 1:
                return "Before Breakfast";
            case 2:
                return "After Breakfast";
            case 3:
                return "Before Lunch";
            case 4:
                return "After Lunch";
            case 5:
                return "Before Dinner";
            case 6:
                return "After Dinner";
            case 7:
                return "Bedtime";
            default:
                return "Night time";
        }
    }

    // mealType: 1 醒来, 2 早餐, 3 午餐, 4 晚餐, 5 入睡
    private void showTimePicker(final TextView textView, final int mealType) {
        // The dialog is shown first; the picker mode, preset time and button listeners below are
        // then applied to the open dialog.
        timePickerDialog.show();
        TimePicker timePicker = null;
        // Both branches fetch the same picker; only the 24-hour flag passed to it differs.
        if (is24Hour) {
            timePicker = timePickerDialog.getTimePicker();
            timePicker.setIs24HourView(true);
        } else {
            timePicker = timePickerDialog.getTimePicker();
            timePicker.setIs24HourView(false);
        }


        // setHour and setMinute exist only from API 23, so older devices skip the preset. Example:
        // a stored 27,000,000 gives hour 27,000,000 / 3,600,000 = 7 and minute (27,000,000 %
        // 3,600,000) / 60,000 = 30, i.e. 07:30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (mealType) {
                case 1:
                    timePickerDialog.getTimePicker().setHour((int) (SPManager.getWakeUp() / (60 * 60 * 1000)));
                    timePickerDialog.getTimePicker().setMinute((int) ((SPManager.getWakeUp() % (60 * 60 * 1000)) / (1000 * 60)));
                    break;
                case 2:
                    timePickerDialog.getTimePicker().setHour((int) (SPManager.getBreakFast() / (60 * 60 * 1000)));
                    timePickerDialog.getTimePicker().setMinute((int) ((SPManager.getBreakFast() % (60 * 60 * 1000)) / (1000 * 60)));
                    break;
                case 3:
                    timePickerDialog.getTimePicker().setHour((int) (SPManager.getLunch() / (60 * 60 * 1000)));
                    timePickerDialog.getTimePicker().setMinute((int) ((SPManager.getLunch() % (60 * 60 * 1000)) / (1000 * 60)));
                    break;
                case 4:
                    timePickerDialog.getTimePicker().setHour((int) (SPManager.getDinner() / (60 * 60 * 1000)));
                    timePickerDialog.getTimePicker().setMinute((int) ((SPManager.getDinner() % (60 * 60 * 1000)) / (1000 * 60)));
                    break;
                case 5:
                    timePickerDialog.getTimePicker().setHour((int) (SPManager.getBedtime() / (60 * 60 * 1000)));
                    timePickerDialog.getTimePicker().setMinute((int) ((SPManager.getBedtime() % (60 * 60 * 1000)) / (1000 * 60)));
                    break;
            }
        }

        // Listeners are set again on every open, so the save handler always captures the textView
        // and mealType of the row clicked last; Cancel only closes the dialog and leaves stored
        // values untouched.
        timePickerDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePickerDialog.cancel();
            }
        });
        // Save path: close the dialog, turn the picked time into a day offset, validate and store
        // it, rederive the dependent windows, then refresh the row and log.
        timePickerDialog.getSaveButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before validation, so after a rejected time it stays closed
                // and the row must be tapped again.
                timePickerDialog.cancel();
                // getCurrentHour returns 0–23 even in the 12-hour view, so the text built below is
                // always in 24-hour form.
                selectedHour = timePickerDialog.getTimePicker().getCurrentHour();
                selectedMinute = timePickerDialog.getTimePicker().getCurrentMinute();
                // Parsing against GMT with no date part yields the offset from midnight directly:
                // 7:30 becomes 7 × 3,600,000 + 30 × 60,000 = 27,000,000. Single-digit fields such
                // as "7:5:00" still parse under HH:mm:ss.
                final SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
                sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
                // If parsing throws, ts stays 0 and the rest of the handler proceeds as if 00:00
                // had been picked.
                long ts = 0l;
                try {
                    ts = sdf1.parse(selectedHour + ":" + selectedMinute + ":00").getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Log.e("hss", "" + selectedHour + ":" + selectedMinute + " ts = " + ts);
                // 所选时间后1小时/3小时的边界，超过一天则回绕
                long ts1 = ts + 60 * 60 * 1000;
                // ts1 is the last millisecond of the first hour after the chosen time, used as the
                // end of that anchor's before window; ts2, one millisecond on, starts its after
                // window.
                ts1--;
                // Evaluated in int arithmetic as 86,400,000, which fits without overflow before
                // widening to long.
                long MS_ONE_DAY = 60 * 60 * 24 * 1000;
                // A single subtraction is enough because ts is below one day and at most three
                // hours are added. Example: 23:30 gives ts 84,600,000 and ts1 88,199,999, which
                // wraps to 1,799,999, i.e. 00:29:59.999.
                if (ts1 >= MS_ONE_DAY) {
                    ts1 = ts1 - MS_ONE_DAY;
                }
                long ts2 = ts + 60 * 60 * 1000;
                if (ts2 >= MS_ONE_DAY) {
                    ts2 = ts2 - MS_ONE_DAY;
                }
                // ts3 ends the after window three hours out, and ts4, one millisecond later,
                // starts the next anchor's before window. Example for 07:30: ts1 30,599,999, ts2
                // 30,600,000, ts3 37,799,999, ts4 37,800,000.
                long ts3 = ts + 60 * 180 * 1000;
                ts3--;
                if (ts3 >= MS_ONE_DAY) {
                    ts3 = ts3 - MS_ONE_DAY;
                }
                long ts4 = ts + 60 * 180 * 1000;
                if (ts4 >= MS_ONE_DAY) {
                    ts4 = ts4 - MS_ONE_DAY;
                }
                // Cases 1 to 5 first check order against the stored neighbour times (bedtime only
                // against dinner) and return before any write if a check fails, so a rejected pick
                // changes neither SPManager nor the row.
                switch (mealType) {
                    // Wake-up must precede breakfast; storing it moves the midnight end and
                    // breakfast-before start, then rederives the dinner, bedtime and breakfast
                    // windows around the overnight gap.
                    case 1: {
                        // For a wake-up of 00:00 this is -1, which the wrap below turns into
                        // 86,399,999.
                        long bedtime = ts - 1;
                        if (ts >= SPManager.getBreakFast()) {
                            showMessageDialog(getString(R.string.error_wakeup_later_than_breakfast), MealTimesActivity.this);
                            return;
                        }
                        // Stored before the windows are derived, since later steps read values
                        // back through SPManager.
                        SPManager.setWakeUp(ts);
                        // 午夜时间段在醒来前一毫秒结束
                        if (bedtime < 0) {
                            bedtime = bedtime + MS_ONE_DAY;
                        }
                        SPManager.setMidnightEnd(bedtime);

                        // The breakfast-before window starts exactly at wake-up unless the bedtime
                        // check below moves it.
                        SPManager.setBreakFastBeforeStart(ts);

                        // ts + MS_ONE_DAY - dinner is the gap from dinner forward to the next
                        // day's wake-up; at three hours or less, the dinner-after end, the whole
                        // bedtime window and the midnight start all collapse onto the midnight
                        // end.
                        if ((ts + MS_ONE_DAY - SPManager.getDinner()) <= 60 * 180 * 1000) {
                            SPManager.setDinnerAfterEnd(SPManager.getMidnightEnd());
                            SPManager.setBedtimeBeforeStart(SPManager.getMidnightEnd());
                            SPManager.setBedtimeBeforeEnd(SPManager.getMidnightEnd());
                            SPManager.setMidnightStart(SPManager.getMidnightEnd());
                        } else {
                            // Otherwise dinner's after window ends three hours after dinner and
                            // the bedtime window starts one millisecond later, each wrapped past
                            // midnight when needed.
                            long time = SPManager.getDinner() + 60 * 180 * 1000 - 1;
                            if (time >= MS_ONE_DAY) {
                                time = time - MS_ONE_DAY;
                            }
                            SPManager.setDinnerAfterEnd(time);
                            long start = SPManager.getDinnerAfterEnd() + 1;
                            if (start >= MS_ONE_DAY) {
                                start = start - MS_ONE_DAY;
                            }
                            SPManager.setBedtimeBeforeStart(start);
                        }

                        // The same gap measured from bedtime: up to 2 h leaves no bedtime window
                        // or midnight span; over 5 h caps midnight at bedtime + 2 h to bedtime + 5
                        // h and starts the breakfast-before window right after it instead of at
                        // wake-up; in between, midnight runs from bedtime + 2 h to the end set
                        // above.
                        if ((ts + MS_ONE_DAY - SPManager.getBedtime()) <= 60 * 120 * 1000) {
                            SPManager.setBedtimeBeforeEnd(SPManager.getMidnightEnd());
                            SPManager.setMidnightStart(SPManager.getMidnightEnd());
                        } else if ((ts + MS_ONE_DAY - SPManager.getBedtime()) > 60 * 300 * 1000) {
                            // Example: bedtime 23:00 (82,800,000) and wake-up 07:00 (25,200,000)
                            // give a gap of 28,800,000 (8 h); the bedtime window ends at 3,599,999
                            // after wrapping, midnight runs from 3,600,000 (01:00) to 14,399,999,
                            // and breakfast-before starts at 14,400,000 (04:00).
                            long time = SPManager.getBedtime() + 60 * 120 * 1000 - 1;
                            if (time >= MS_ONE_DAY) {
                                time = time - MS_ONE_DAY;
                            }
                            SPManager.setBedtimeBeforeEnd(time);
                            long start = SPManager.getBedtimeBeforeEnd() + 1;
                            if (start >= MS_ONE_DAY) {
                                start = start - MS_ONE_DAY;
                            }
                            SPManager.setMidnightStart(start);

                            long time2 = SPManager.getBedtime() + 60 * 300 * 1000 - 1;
                            if (time2 >= MS_ONE_DAY) {
                                time2 = time2 - MS_ONE_DAY;
                            }
                            SPManager.setMidnightEnd(time2);

                            long aa2 = SPManager.getMidnightEnd() + 1;
                            if (aa2 >= MS_ONE_DAY) {
                                aa2 = aa2 - MS_ONE_DAY;
                            }
                            SPManager.setBreakFastBeforeStart(aa2);
                        } else {
                            // Gap between 2 h and 5 h: the bedtime window still spans two hours,
                            // midnight follows it, and the midnight end stays one millisecond
                            // before wake-up.
                            long time = SPManager.getBedtime() + 60 * 120 * 1000 - 1;
                            if (time >= MS_ONE_DAY) {
                                time = time - MS_ONE_DAY;
                            }
                            SPManager.setBedtimeBeforeEnd(time);

                            long start = SPManager.getBedtimeBeforeEnd() + 1;
                            if (start >= MS_ONE_DAY) {
                                start = start - MS_ONE_DAY;
                            }
                            SPManager.setMidnightStart(start);
                        }

                        // With breakfast at most one hour before the next day's wake-up, every
                        // window from the breakfast-before end through the midnight start
                        // collapses onto the midnight end.
                        if ((ts + MS_ONE_DAY - SPManager.getBreakFast()) <= 60 * 60 * 1000) {
                            SPManager.setBreakFastBeforeEnd(SPManager.getMidnightEnd());
                            SPManager.setBreakFastAfterStart(SPManager.getMidnightEnd());
                            SPManager.setBreakFastAfterEnd(SPManager.getMidnightEnd());
                            SPManager.setLunchBeforeStart(SPManager.getMidnightEnd());
                            SPManager.setLunchBeforeEnd(SPManager.getMidnightEnd());
                            SPManager.setLunchAfterStart(SPManager.getMidnightEnd());
                            SPManager.setLunchAfterEnd(SPManager.getMidnightEnd());
                            SPManager.setDinnerBeforeStart(SPManager.getMidnightEnd());
                            SPManager.setDinnerBeforeEnd(SPManager.getMidnightEnd());
                            SPManager.setDinnerAfterStart(SPManager.getMidnightEnd());
                            SPManager.setDinnerAfterEnd(SPManager.getMidnightEnd());
                            SPManager.setBedtimeBeforeStart(SPManager.getMidnightEnd());
                            SPManager.setBedtimeBeforeEnd(SPManager.getMidnightEnd());
                            SPManager.setMidnightStart(SPManager.getMidnightEnd());
                        } else {
                            // Otherwise breakfast's windows are rebuilt from the stored breakfast
                            // time with the same 1 h and 3 h offsets as ts1 to ts4.
                            long time = SPManager.getBreakFast() + 60 * 60 * 1000 - 1;
                            if (time >= MS_ONE_DAY) {
                                time = time - MS_ONE_DAY;
                            }
                            SPManager.setBreakFastBeforeEnd(time);

                            long start = SPManager.getBreakFast() + 60 * 60 * 1000;
                            if (start >= MS_ONE_DAY) {
                                start = start - MS_ONE_DAY;
                            }
                            SPManager.setBreakFastAfterStart(start);

                            long time2 = SPManager.getBreakFast() + 60 * 180 * 1000 - 1;
                            if (time2 >= MS_ONE_DAY) {
                                time2 = time2 - MS_ONE_DAY;
                            }
                            SPManager.setBreakFastAfterEnd(time2);

                            long aa2 = SPManager.getBreakFast() + 60 * 180 * 1000;
                            if (aa2 >= MS_ONE_DAY) {
                                aa2 = aa2 - MS_ONE_DAY;
                            }
                            SPManager.setLunchBeforeStart(aa2);

                            // Lunch within two hours of breakfast: breakfast's after window
                            // stretches to one millisecond before lunch's after window, and
                            // lunch's before window starts at its own end, leaving it zero-length.
                            // Cases 2 and 3 apply the same rule.
                            if ((SPManager.getLunch() - SPManager.getBreakFast()) <= 60 * 120 * 1000) {
                                long time22 = SPManager.getLunchAfterStart() - 1;
                                if (time22 < 0) {
                                    time22 = time22 + MS_ONE_DAY;
                                }
                                SPManager.setBreakFastAfterEnd(time22);
                                SPManager.setLunchBeforeStart(SPManager.getLunchBeforeEnd());
                            }

                            // Tests the gap from breakfast forward to the next day's wake-up as
                            // case 2 does; at one hour or less the breakfast-before window ends at
                            // the midnight end.
                            if ((SPManager.getWakeUp() + MS_ONE_DAY - SPManager.getBreakFast()) <= 60 * 60 * 1000) {
                                SPManager.setBreakFastBeforeEnd(SPManager.getMidnightEnd());
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Breakfast must fall strictly after wake-up and strictly before lunch,
                        // all compared as day offsets.
                        if (ts <= SPManager.getWakeUp()) {
                            showMessageDialog(getString(R.string.error_breakfast_earlier_than_wakeup), MealTimesActivity.this);
                            return;
                        }
                        if (ts >= SPManager.getLunch()) {
                            showMessageDialog(getString(R.string.error_breakfast_later_than_lunch), MealTimesActivity.this);
                            return;
                        }
                        // Breakfast and its four derived boundaries are stored first; the two
                        // checks below may then override some of them.
                        SPManager.setBreakFast(ts);
                        SPManager.setBreakFastBeforeEnd(ts1);
                        SPManager.setBreakFastAfterStart(ts2);
                        SPManager.setBreakFastAfterEnd(ts3);
                        SPManager.setLunchBeforeStart(ts4);

                        // Example: breakfast 10:30 and lunch 12:00 give a 1.5 h gap, so
                        // breakfast's after window runs to lunch's after start minus 1 ms and
                        // lunch's before window collapses.
                        if ((SPManager.getLunch() - ts) <= 60 * 120 * 1000) {
                            long time22 = SPManager.getLunchAfterStart() - 1;
                            if (time22 < 0) {
                                time22 = time22 + MS_ONE_DAY;
                            }
                            SPManager.setBreakFastAfterEnd(time22);
                            SPManager.setLunchBeforeStart(SPManager.getLunchBeforeEnd());
                        }

                        // This holds only when ts is at least wake-up + 23 h, i.e. breakfast lies
                        // within an hour before the next wake-up; then breakfast's before window
                        // ends at the midnight end.
                        if ((SPManager.getWakeUp() + MS_ONE_DAY - ts) <= 60 * 60 * 1000) {
                            SPManager.setBreakFastBeforeEnd(SPManager.getMidnightEnd());
                        }
                        break;
                    }
                    case 3:
                        // Lunch must be strictly between breakfast and dinner.
                        if (ts <= SPManager.getBreakFast()) {
                            showMessageDialog(getString(R.string.error_lunch_earlier_than_breakfast), MealTimesActivity.this);
                            return;
                        }
                        if (ts >= SPManager.getDinner()) {
                            showMessageDialog(getString(R.string.error_lunch_later_than_dinner), MealTimesActivity.this);
                            return;
                        }
                        // Lunch's own boundaries come from ts1 to ts4, so dinner's before window
                        // now starts three hours after lunch.
                        SPManager.setLunch(ts);
                        SPManager.setLunchBeforeEnd(ts1);
                        SPManager.setLunchAfterStart(ts2);
                        SPManager.setLunchAfterEnd(ts3);
                        SPManager.setDinnerBeforeStart(ts4);

                        // With a gap over two hours, the else branch sets breakfast's after window
                        // to breakfast + 3 h − 1 ms and starts lunch's before window right after
                        // it, so widening the gap gives the normal layout again.
                        if (((ts - SPManager.getBreakFast()) <= 60 * 120 * 1000)) {
                            long time22 = SPManager.getLunchAfterStart() - 1;
                            if (time22 < 0) {
                                time22 = time22 + MS_ONE_DAY;
                            }
                            SPManager.setBreakFastAfterEnd(time22);
                            SPManager.setLunchBeforeStart(SPManager.getLunchBeforeEnd());
                        } else {
                            long time = SPManager.getBreakFast() + 60 * 180 * 1000 - 1;
                            if (time >= MS_ONE_DAY) {
                                time = time - MS_ONE_DAY;
                            }
                            SPManager.setBreakFastAfterEnd(time);
                            long start = SPManager.getBreakFastAfterEnd() + 1;
                            if (start >= MS_ONE_DAY) {
                                start = start - MS_ONE_DAY;
                            }
                            SPManager.setLunchBeforeStart(start);
                        }

                        // Same two-hour rule toward dinner, using dinner's stored after start; no
                        // else branch is needed because ts3 and ts4 already set the normal
                        // lunch-after end and dinner-before start.
                        if ((SPManager.getDinner() - ts) <= 60 * 120 * 1000) {
                            long time22 = SPManager.getDinnerAfterStart() - 1;
                            if (time22 < 0) {
                                time22 = time22 + MS_ONE_DAY;
                            }
                            SPManager.setLunchAfterEnd(time22);
                            SPManager.setDinnerBeforeStart(SPManager.getDinnerBeforeEnd());
                        }
                        break;
                    case 4:
                        // Dinner must be strictly between lunch and bedtime.
                        if (ts <= SPManager.getLunch()) {
                            showMessageDialog(getString(R.string.error_dinner_earlier_than_lunch), MealTimesActivity.this);
                            return;
                        }
                        if (ts >= SPManager.getBedtime()) {
                            showMessageDialog(getString(R.string.error_dinner_later_than_bedtime), MealTimesActivity.this);
                            return;
                        }
                        // Dinner's boundaries come from ts1 to ts4, so the bedtime window starts
                        // three hours after dinner unless a check below moves it.
                        SPManager.setDinner(ts);
                        SPManager.setDinnerBeforeEnd(ts1);
                        SPManager.setDinnerAfterStart(ts2);
                        SPManager.setDinnerAfterEnd(ts3);
                        SPManager.setBedtimeBeforeStart(ts4);

                        // Two-hour rule toward lunch, mirroring the one case 3 applies toward
                        // breakfast.
                        if ((ts - SPManager.getLunch()) <= 60 * 120 * 1000) {
                            long time22 = SPManager.getDinnerAfterStart() - 1;
                            if (time22 < 0) {
                                time22 = time22 + MS_ONE_DAY;
                            }
                            SPManager.setLunchAfterEnd(time22);
                            SPManager.setDinnerBeforeStart(SPManager.getDinnerBeforeEnd());
                        } else {
                            long time = SPManager.getLunch() + 60 * 180 * 1000 - 1;
                            if (time >= MS_ONE_DAY) {
                                time = time - MS_ONE_DAY;
                            }
                            SPManager.setLunchAfterEnd(time);
                            long start = SPManager.getLunchAfterEnd() + 1;
                            if (start >= MS_ONE_DAY) {
                                start = start - MS_ONE_DAY;
                            }
                            SPManager.setDinnerBeforeStart(start);
                        }

                        // Bedtime within two hours of dinner: the bedtime window shrinks to the
                        // single instant at which dinner's after window ends, and midnight starts
                        // one millisecond later.
                        if ((SPManager.getBedtime() - ts) <= 60 * 120 * 1000) {
                            SPManager.setBedtimeBeforeStart(SPManager.getDinnerAfterEnd());
                            SPManager.setBedtimeBeforeEnd(SPManager.getDinnerAfterEnd());
                            long start = SPManager.getBedtimeBeforeEnd() + 1;
                            if (start < MS_ONE_DAY) {
                                SPManager.setMidnightStart(SPManager.getBedtimeBeforeEnd() + 1);
                            } else {
                                start = start - MS_ONE_DAY;
                                SPManager.setMidnightStart(start);
                            }
                        } else {
                            // Here the bedtime window ends two hours after bedtime, as when
                            // bedtime itself is changed.
                            long time = SPManager.getBedtime() + 60 * 120 * 1000 - 1;
                            if (time >= MS_ONE_DAY) {
                                time = time - MS_ONE_DAY;
                            }
                            SPManager.setBedtimeBeforeEnd(time);

                            // The end was wrapped below one day, so adding one reaches 86,400,000
                            // only from 86,399,999; that one value wraps to 0.
                            long start = SPManager.getBedtimeBeforeEnd() + 1;
                            if (start < MS_ONE_DAY) {
                                SPManager.setMidnightStart(SPManager.getBedtimeBeforeEnd() + 1);
                            } else {
                                start = start - MS_ONE_DAY;
                                SPManager.setMidnightStart(start);
                            }
                        }

                        // Dinner within three hours of the next wake-up collapses dinner's after
                        // window end, the bedtime window and the midnight start onto the midnight
                        // end; within one hour, dinner's before end and after start collapse too.
                        if ((SPManager.getWakeUp() + MS_ONE_DAY - ts) <= 60 * 180 * 1000) {
                            SPManager.setDinnerAfterEnd(SPManager.getMidnightEnd());
                            SPManager.setBedtimeBeforeStart(SPManager.getMidnightEnd());
                            SPManager.setBedtimeBeforeEnd(SPManager.getMidnightEnd());
                            SPManager.setMidnightStart(SPManager.getMidnightEnd());

                            if ((SPManager.getWakeUp() + MS_ONE_DAY - ts) <= 60 * 60 * 1000) {
                                SPManager.setDinnerBeforeEnd(SPManager.getMidnightEnd());
                                SPManager.setDinnerAfterStart(SPManager.getMidnightEnd());
                            }
                        }
                        break;
                    case 5:
                        // Bedtime is checked only against dinner; it is not compared with wake-up.
                        if (ts <= SPManager.getDinner()) {
                            showMessageDialog(getString(R.string.error_bedtime_earlier_than_dinner), MealTimesActivity.this);
                            return;
                        }
                        SPManager.setBedtime(ts);
                        // Example: bedtime 23:00 (82,800,000) gives a bedtime-window end of
                        // 89,999,999, wrapped to 3,599,999, and a midnight start of 3,600,000,
                        // i.e. 01:00.
                        long time1 = ts + 60 * 120 * 1000 - 1;
                        if (time1 >= MS_ONE_DAY) {
                            time1 = time1 - MS_ONE_DAY;
                        }
                        SPManager.setBedtimeBeforeEnd(time1);

                        long time2 = ts + 60 * 120 * 1000;
                        if (time2 >= MS_ONE_DAY) {
                            time2 = time2 - MS_ONE_DAY;
                        }
                        SPManager.setMidnightStart(time2);

                        // Bedtime within two hours of dinner: the bedtime window collapses onto
                        // dinner's after end, as in case 4.
                        if ((ts - SPManager.getDinner()) <= 60 * 120 * 1000) {
                            SPManager.setBedtimeBeforeStart(SPManager.getDinnerAfterEnd());
                            SPManager.setBedtimeBeforeEnd(SPManager.getDinnerAfterEnd());
                            long start = SPManager.getBedtimeBeforeEnd() + 1;
                            if (start < MS_ONE_DAY) {
                                SPManager.setMidnightStart(SPManager.getBedtimeBeforeEnd() + 1);
                            } else {
                                start = start - MS_ONE_DAY;
                                SPManager.setMidnightStart(start);
                            }
                        }

                        // Same three bands as case 1, on the gap from bedtime forward to the next
                        // wake-up: up to 2 h collapses onto the midnight end, up to 5 h sets the
                        // bedtime end and midnight start and keeps the midnight end, and beyond 5
                        // h also sets the midnight end to bedtime + 5 h − 1 ms with
                        // breakfast-before starting right after.
                        if ((SPManager.getWakeUp() + MS_ONE_DAY - ts) <= 60 * 120 * 1000) {
                            SPManager.setBedtimeBeforeEnd(SPManager.getMidnightEnd());
                            SPManager.setMidnightStart(SPManager.getMidnightEnd());
                        } else if ((SPManager.getWakeUp() + MS_ONE_DAY - ts) <= 60 * 300 * 1000) {
                            long time = SPManager.getBedtime() + 60 * 120 * 1000 - 1;
                            if (time >= MS_ONE_DAY) {
                                time = time - MS_ONE_DAY;
                            }
                            SPManager.setBedtimeBeforeEnd(time);
                            long start = SPManager.getBedtimeBeforeEnd() + 1;
                            if (start >= MS_ONE_DAY) {
                                start = start - MS_ONE_DAY;
                            }
                            SPManager.setMidnightStart(start);
                        } else {
                            long time = SPManager.getBedtime() + 60 * 120 * 1000 - 1;
                            if (time >= MS_ONE_DAY) {
                                time = time - MS_ONE_DAY;
                            }
                            SPManager.setBedtimeBeforeEnd(time);
                            long start = SPManager.getBedtimeBeforeEnd() + 1;
                            if (start >= MS_ONE_DAY) {
                                start = start - MS_ONE_DAY;
                            }
                            SPManager.setMidnightStart(start);

                            long midnightEnd = SPManager.getBedtime() + 60 * 300 * 1000 - 1;
                            if (midnightEnd >= MS_ONE_DAY) {
                                midnightEnd = midnightEnd - MS_ONE_DAY;
                            }
                            SPManager.setMidnightEnd(midnightEnd);

                            long aa2 = SPManager.getMidnightEnd() + 1;
                            if (aa2 >= MS_ONE_DAY) {
                                aa2 = aa2 - MS_ONE_DAY;
                            }
                            SPManager.setBreakFastBeforeStart(aa2);
                        }
                        break;
                    default:
                        break;
                }
                // Reached only when no check returned, so the row shows the accepted value; the
                // label is formatted from ts rather than read back.
                displayTime(textView, ts);

                // sdf3 formats the current time in the device zone, and sdf1 parses that text in
                // GMT, giving the current time as a day offset comparable with the stored values.
                final SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm:ss");
                String dd = sdf3.format(new Date());
                try {
                    Log.e("hss", "当前系统时间 = " + dd + "(" + sdf1.parse(dd).getTime() + ") MealType = " + getMealTypeName(SPManager.getMealType()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Logs every anchor and window through the GMT formatter, matching how the offsets
                // are built, each followed by its raw millisecond value.
                Log.e("hss", "\n***********************************************************"
                        + "\n醒来时间: " + sdf1.format(new Date(SPManager.getWakeUp())) + "(" + SPManager.getWakeUp()
                        + ")\n***********************************************************"
                        + "\n早餐前时间段: " + sdf1.format(new Date(SPManager.getBreakFastBeforeStart())) + "(" + SPManager.getBreakFastBeforeStart()
                        + ") -- " + sdf1.format(new Date(SPManager.getBreakFastBeforeEnd())) + "(" + SPManager.getBreakFastBeforeEnd()
                        + ")\n早餐时间: " + sdf1.format(new Date(SPManager.getBreakFast())) + "(" + SPManager.getBreakFast()
                        + ")\n早餐后时间段: " + sdf1.format(new Date(SPManager.getBreakFastAfterStart())) + "(" + SPManager.getBreakFastAfterStart()
                        + ") -- " + sdf1.format(new Date(SPManager.getBreakFastAfterEnd())) + "(" + SPManager.getBreakFastAfterEnd()
                        + ")\n***********************************************************"
                        + "\n午餐前时间段: " + sdf1.format(new Date(SPManager.getLunchBeforeStart())) + "(" + SPManager.getLunchBeforeStart()
                        + ") -- " + sdf1.format(new Date(SPManager.getLunchBeforeEnd())) + "(" + SPManager.getLunchBeforeEnd()
                        + ")\n午餐时间: " + sdf1.format(new Date(SPManager.getLunch())) + "(" + SPManager.getLunch()
                        + ")\n午餐后时间段: " + sdf1.format(new Date(SPManager.getLunchAfterStart())) + "(" + SPManager.getLunchAfterStart()
                        + ") -- " + sdf1.format(new Date(SPManager.getLunchAfterEnd())) + "(" + SPManager.getLunchAfterEnd()
                        + ")\n***********************************************************"
                        + "\n晚餐前时间段: " + sdf1.format(new Date(SPManager.getDinnerBeforeStart())) + "(" + SPManager.getDinnerBeforeStart()
                        + ") -- " + sdf1.format(new Date(SPManager.getDinnerBeforeEnd())) + "(" + SPManager.getDinnerBeforeEnd()
                        + ")\n晚餐时间: " + sdf1.format(new Date(SPManager.getDinner())) + "(" + SPManager.getDinner()
                        + ")\n晚餐后时间段: " + sdf1.format(new Date(SPManager.getDinnerAfterStart())) + "(" + SPManager.getDinnerAfterStart()
                        + ") -- " + sdf1.format(new Date(SPManager.getDinnerAfterEnd())) + "(" + SPManager.getDinnerAfterEnd()
                        + ")\n***********************************************************"
                        + "\n睡前时间段: " + sdf1.format(new Date(SPManager.getBedtimeBeforeStart())) + "(" + SPManager.getBedtimeBeforeStart()
                        + ") -- " + sdf1.format(new Date(SPManager.getBedtimeBeforeEnd())) + "(" + SPManager.getBedtimeBeforeEnd()
                        + ")\n入睡时间: " + sdf1.format(new Date(SPManager.getBedtime())) + "(" + SPManager.getBedtime()
                        + ")\n午夜时间段: " + sdf1.format(new Date(SPManager.getMidnightStart())) + "(" + SPManager.getMidnightStart()
                        + ") -- " + sdf1.format(new Date(SPManager.getMidnightEnd())) + "(" + SPManager.getMidnightEnd()
                        + ")\n***********************************************************");
            }
        } );
    }

    /**
     * Formatting in GMT turns an offset back into its clock time: 27,000,000 shows as "07:30", or
     * as "07:30" plus the locale's AM/PM marker in 12-hour mode. Values outside one day wrap and
     * show modulo 24 hours.
     */
    private void displayTime(TextView textView, long time) {
        Date date = new Date(time);
        DateFormat mFormat = null;
        if (is24Hour) {//24小时制
            mFormat = new SimpleDateFormat("HH:mm");
        } else {//12小时制
            mFormat = new SimpleDateFormat("hh:mm a");
        }
        // Without GMT, the device zone offset would be applied and every label would shift by it.
        mFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String str = mFormat.format(date);

        textView.setText(str);
    }

    /**
     * Shows a one-button notice for a rejected time; the button only dismisses it, and the caller
     * returns without storing anything.
     */
    private void showMessageDialog(String message, Activity activity) {
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setMessage(message);
        dialog.setPositiveButton(activity.getResources().getString(R.string.yes), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismissDialog();
            }
        });
        dialog.showDialog();
    }
}
