/*
 * Lets the user edit one stored daily reminder: the weekdays it repeats on, the alarm time and
 * tone, and either a default body (glucose check from the plan, medications with optional text) or
 * free custom text. logic() loads the reminder and the weekly plan from SPManager, and
 * refreshReminderView() pushes that state into the day buttons, the time and tone labels, and a
 * preview built in reminderBuilder. Each click except save and delete changes an activity field
 * and the shared reminder object, then calls refreshReminderView() again so the preview follows
 * the edit. saveReminder() checks the fields and writes the reminder as JSON under "my_reminder"
 * for the current user. When no weekday is selected it instead offers to overwrite the stored
 * reminder with an empty one.
 */
package com.ellelor.iglucopro.activity.more;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.util.ReminderDataClass;
import com.ellelor.iglucopro.activity.more.util.TimeChooseDialog;
import com.ellelor.iglucopro.activity.more.util.SoftInputAdjuster;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.datebase.Data_TB_MyPlan_Eidt;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Screen state lives in two places that must stay in step: the int flags below, which
 * saveReminder() copies into the reminder, and the reminder object itself, which
 * refreshReminderView() reads back. Click handlers update both.
 */
public class DailyRemindersActivity extends BasicActivity {
    private RelativeLayout saturdayLayout;
    private RelativeLayout mondayLayout;
    private RelativeLayout tuesdayLayout;
    private RelativeLayout wednesdayLayout;
    private RelativeLayout thursdayLayout;
    private RelativeLayout fridayLayout;
    private RelativeLayout sundayLayout;
    private RelativeLayout timeSetLayout;
    private RelativeLayout soundSetLayout;
    private TextView saturdayText;
    private TextView mondayText;
    private TextView tuesdayText;
    private TextView wednesdayText;
    private TextView thursdayText;
    private TextView fridayText;
    private TextView sundayText;
    private TextView soundText;
    private LinearLayout reminderTypeLayout;
    private LinearLayout defaultReminderLayout;
    private LinearLayout customReminderLayout;
    private LinearLayout checkGlucoseLayout;
    private LinearLayout takeMedicationsLayout;
    private ImageView checkGlucoseImage;
    private ImageView takeMedicationsImage;
    private TextView defaultText;
    private TextView customText;
    private TextView timeText;
    private TimeChooseDialog timeDialog;
    private EditText medicineEdit;
    private EditText customEdit;
    private TextView contentText;

    /**
     * Created and attached in logic() with contentText. It is attached again after save or delete
     * and detached on the back key.
     */
    private SoftInputAdjuster reminderNotifier;
    private TextView checkPlanText;
    private ScrollView scrollView;

    /**
     * Shared model for the whole screen, loaded in logic(). refreshReminderView() and the text
     * watchers dereference it without a null check, so it must be non-null once logic() has run.
     */
    private ReminderDataClass reminder;

    /**
     * One 0/1 flag per weekday, 1 meaning the alarm repeats that day. onClick packs them
     * Sunday-first into an array for Method.getRepeatDayInt, and refreshReminderView() sets them
     * from repeatDays.
     */
    private int mondayRepeat = 0;
    private int saturdayRepeat = 0;
    private int tuesdayRepeat = 0;
    private int wednesdayRepeat = 0;
    private int thursdayRepeat = 0;
    private int fridayRepeat = 0;
    private int sundayRepeat = 0;

    /**
     * 1 when the glucose-check box is ticked, 0 otherwise. Ticked by default before the stored
     * value is read.
     */
    private int checkGlucoseChecked = 1;
    private int takeMedicineChecked = 0;

    /**
     * 0 shows the default reminder panel and 1 shows the custom-text panel. The value is mirrored
     * into reminder.setIsCreat_My_Own.
     */
    private int customMode = 0;
    private String medicineText;
    /**
     * Index into R.array.alarm_tones. -1 can come back from the tone picker; a negative value
     * skips the label lookup, and saveReminder() then returns without saving.
     */
    private int alarmMusicIndex = 0;
    private int alarmHour;
    private int alarmMinute;
    /**
     * Stays 0 until the user confirms a time in the dialog, which derives it from the chosen hour
     * and minute.
     */
    private long alarmDate = 0;
    private String customReminderText;

    /**
     * Day flags indexed 0 = Sunday through 6 = Saturday, as refreshReminderView() maps them to the
     * buttons. initLayout() allocates 8 slots; only indexes 0 to 6 are read.
     */
    private int[] repeatDays;
    private int noRepeatValue = 1000000;

    /**
     * Preview prefix made of plan lines. It is emptied at the start of every refresh and filled by
     * appendPlanReminders. The medication or custom text is then added after it in contentText.
     */
    StringBuilder reminderBuilder = new StringBuilder();
    private MessageDialog messageDialog;
    /**
     * Outer list is indexed by the same 0 to 6 day index as repeatDays, and each inner list holds
     * plan entries read at positions 0 to 7.
     */
    private ArrayList<ArrayList<Data_TB_MyPlan_Eidt>> planList = new ArrayList<>();

    /**
     * 找下一个开启闹钟的一天
     *
     * @param repeatDays 每一位对应一周中的一天，1为开启，0为关闭
     * @param today      参考标准，找离today最近的一天
     * @return 找到的那一天，没有则返回-1
     */
    private int findNextEnabledDay(int[] repeatDays, int today) {
        // First pass scans the days after today up to Saturday (index 6). The second pass wraps
        // from Sunday up to, but not including, today, so today itself is never returned. Example:
        // only Monday (index 1) enabled and today = 3 (Wednesday): indexes 4 to 6 fail, then 0
        // fails and 1 matches, so the result is 1. With no enabled day the result stays -1.
        int next = -1;
        //先从today之后找
        for (int i = today + 1; i < 7; i++) {
            if (repeatDays[i] == 1) {
                next = i;
                break;
            }
        }
        //today之后找的结果
        int result = next;
        if (result == -1) {//today之后没找到，去头再找
            for (int i = 0; i < today; i++) {
                if (repeatDays[i] == 1) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Messages are not used by this screen, so the base-class hook is left empty.
     */
    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {
    }

    @Override
    protected void initLayout() {

        setContentView(R.layout.activity_dailyreminders);
        // Every field looked up below is used by logic() and refreshReminderView(), so this method
        // must run before them.
        scrollView = ((ScrollView) findViewById(R.id.scorll));

        // Focus requested on the scroll container, then again after it is made focusable in touch
        // mode. In touch mode only the second request can succeed, so the first editable field
        // does not take focus on entry.
        scrollView.requestFocus();
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);
        scrollView.requestFocus();

        saturdayLayout = ((RelativeLayout) findViewById(R.id.lin_saturday));
        mondayLayout = ((RelativeLayout) findViewById(R.id.lin_monday));
        tuesdayLayout = ((RelativeLayout) findViewById(R.id.lin_tuesday));
        wednesdayLayout = ((RelativeLayout) findViewById(R.id.lin_wednesday));
        thursdayLayout = ((RelativeLayout) findViewById(R.id.lin_thursday));
        fridayLayout = ((RelativeLayout) findViewById(R.id.lin_friday));
        sundayLayout = ((RelativeLayout) findViewById(R.id.lin_sunday));
        timeSetLayout = ((RelativeLayout) findViewById(R.id.rel_time_set));
        soundSetLayout = ((RelativeLayout) findViewById(R.id.rel_sound_set));
        saturdayText = ((TextView) findViewById(R.id.txt_saturday));
        mondayText = ((TextView) findViewById(R.id.txt_monday));
        tuesdayText = ((TextView) findViewById(R.id.txt_tuesday));
        wednesdayText = ((TextView) findViewById(R.id.txt_wednesday));
        thursdayText = ((TextView) findViewById(R.id.txt_thursday));
        fridayText = ((TextView) findViewById(R.id.txt_friday));
        sundayText = ((TextView) findViewById(R.id.txt_sunday));
        soundText = ((TextView) findViewById(R.id.txt_sound));
        reminderTypeLayout = ((LinearLayout) findViewById(R.id.lin_reminder_type));
        defaultReminderLayout = ((LinearLayout) findViewById(R.id.lin_default_reminder));
        customReminderLayout = ((LinearLayout) findViewById(R.id.lin_creatown));
        checkGlucoseLayout = (LinearLayout) findViewById(R.id.lin_check_glucose);
        takeMedicationsLayout = ((LinearLayout) findViewById(R.id.lin_take_medications));
        checkGlucoseImage = (ImageView) findViewById(R.id.image_check_igluco);
        takeMedicationsImage = (ImageView) findViewById(R.id.image_check_medications);
        defaultText = ((TextView) findViewById(R.id.txt_default));
        customText = ((TextView) findViewById(R.id.txt_creatmyown));
        timeText = ((TextView) findViewById(R.id.txt_time));
        timeDialog = new TimeChooseDialog(this);
        medicineEdit = ((EditText) findViewById(R.id.edit_takemedicine));
        customEdit = ((EditText) findViewById(R.id.edit_creatmyown));
        contentText = (TextView) findViewById(R.id.txt_reminder_content);

        checkPlanText = (TextView) findViewById(R.id.txt_check_plan);


        // Focus is then moved to rel_1, so that view holds initial focus after layout.
        findViewById(R.id.rel_1).requestFocus();


        // Every clickable row routes to this activity's onClick, which dispatches on the view id.
        saturdayLayout.setOnClickListener(this);
        mondayLayout.setOnClickListener(this);
        tuesdayLayout.setOnClickListener(this);
        wednesdayLayout.setOnClickListener(this);
        fridayLayout.setOnClickListener(this);
        thursdayLayout.setOnClickListener(this);
        sundayLayout.setOnClickListener(this);

        timeSetLayout.setOnClickListener(this);
        soundSetLayout.setOnClickListener(this);

        findViewById(R.id.lin_default).setOnClickListener(this);
        findViewById(R.id.lin_creatmy).setOnClickListener(this);
        findViewById(R.id.rel_save).setOnClickListener(this);
        findViewById(R.id.rel_delete).setOnClickListener(this);
        findViewById(R.id.lin_takemedicine).setOnClickListener(this);

        checkGlucoseLayout.setOnClickListener(this);
        takeMedicationsLayout.setOnClickListener(this);
        // Placeholder until refreshReminderView() replaces it with the decoded stored days.
        repeatDays = new int[8];
    }

    @Override
    protected void logic() {
        // Notifier is tied to contentText and attached before the first refresh.
        reminderNotifier = new SoftInputAdjuster(this, contentText);
        reminderNotifier.attach();
        // Tone label starts at the first entry. refreshReminderView() overwrites it when the
        // stored reminder has repeat days and a non-negative tone index.
        soundText.setText(Arrays.asList(getResources().getStringArray(R.array.alarm_tones)).get(0));
        reminder = SPManager.getReminder();

        // Plan is read before the refresh because appendPlanReminders and isPlanEmpty index into
        // it.
        planList = SPManager.getPlan();
        refreshReminderView();
    }

    /**
     * 刷新Reminder界面
     */
    private void refreshReminderView() {
        // Calendar.DAY_OF_WEEK runs 1 = Sunday through 7 = Saturday. Subtracting 1 below gives the
        // 0 to 6 index used by repeatDays and planList; for example, Wednesday gives 4, then index
        // 3.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);// 获取当前日期是星期几
        Log.e("hss", "day==" + day + " reminderBuilder.length()" + reminderBuilder.length());
        // Clearing the builder keeps plan lines from piling up, because this method runs again
        // after almost every click.
        reminderBuilder.delete(0, reminderBuilder.length());

        // The label under the glucose box switches wording depending on whether any plan entry is
        // set for any day.
        if (isPlanEmpty()) {
            checkPlanText.setText(getString(R.string.Check_glucose));
        } else {
            checkPlanText.setText(getString(R.string.Check_glucose_accord));
        }
        //判断控制ReminderTime
        if (reminder.getIsRepeat() == 0 || reminder.getIsRepeat() == 10000000) {
            timeText.setText("7:00 am");
            alarmHour = 7;
            alarmMinute = 0;
            alarmMusicIndex = 0;
            contentText.setHint(getString(R.string.Content));
        } else {
            //选择的一周提醒日期
            repeatDays = Method.getIntArraySelected(reminder.getIsRepeat());
            int today = day - 1;

            // The preview shows today's plan if today repeats. Otherwise it shows the next enabled
            // day's plan, which can be -1; appendPlanReminders then adds nothing.
            if (repeatDays[today] == 1) {
                Log.e("hss", "今天有闹钟");
            } else {
                Log.e("hss", "今天没闹钟,选择后边最近一天有闹钟显示preview");
                today = findNextEnabledDay(repeatDays, today);
            }
            appendPlanReminders(today);

            // Index 1 is Monday through index 6 Saturday, with Sunday at index 0 handled last.
            // Each branch sets the flag and the button look together.
            if (repeatDays[1] == 0) {
                mondayRepeat = 0;
                setDayUnselected(mondayLayout, mondayText);
            } else {
                mondayRepeat = 1;
                setDaySelected(mondayLayout, mondayText);
            }

            if (repeatDays[2] == 0) {
                tuesdayRepeat = 0;
                setDayUnselected(tuesdayLayout, tuesdayText);
            } else {
                tuesdayRepeat = 1;
                setDaySelected(tuesdayLayout, tuesdayText);
            }

            if (repeatDays[3] == 0) {
                wednesdayRepeat = 0;
                setDayUnselected(wednesdayLayout, wednesdayText);
            } else {
                wednesdayRepeat = 1;
                setDaySelected(wednesdayLayout, wednesdayText);
            }

            if (repeatDays[4] == 0) {
                thursdayRepeat = 0;
                setDayUnselected(thursdayLayout, thursdayText);
            } else {
                thursdayRepeat = 1;
                setDaySelected(thursdayLayout, thursdayText);
            }

            if (repeatDays[5] == 0) {
                fridayRepeat = 0;
                setDayUnselected(fridayLayout, fridayText);
            } else {
                fridayRepeat = 1;
                setDaySelected(fridayLayout, fridayText);
            }

            if (repeatDays[6] == 0) {
                saturdayRepeat = 0;
                setDayUnselected(saturdayLayout, saturdayText);
            } else {
                saturdayRepeat = 1;
                setDaySelected(saturdayLayout, saturdayText);
            }

            if (repeatDays[0] == 0) {
                sundayRepeat = 0;
                setDayUnselected(sundayLayout, sundayText);
            } else {
                sundayRepeat = 1;
                setDaySelected(sundayLayout, sundayText);
            }
            alarmHour = reminder.getAlarmHour();
            alarmMinute = reminder.getAlarmMin();
            String texttime;
            // Converts the 24-hour stored hour to a 12-hour label. For example, 15:05 becomes temp
            // 3 and "3:05 pm", 12:30 stays "12:30 pm", and 0:05 shows as "0:05 am". Minutes under
            // 10 get a leading zero.
            if (alarmHour > 12) {
                int temp = alarmHour - 12;
                texttime = temp + ((alarmMinute < 10) ? (":0" + alarmMinute) : (":" + alarmMinute));
                timeText.setText(texttime + " pm");
                if (temp == 24) {
                    timeText.setText(texttime + " am");
                }
            } else {
                texttime = alarmHour + ((alarmMinute < 10) ? (":0" + alarmMinute) : (":" + alarmMinute));
                timeText.setText(texttime + " am");
                if (alarmHour == 12) {
                    timeText.setText(texttime + " pm");
                }
            }
            alarmMusicIndex = reminder.getAlarmMusic();
            // Only a non-negative index is used to look up the tone name, so a stored -1 leaves
            // the label unchanged.
            if (alarmMusicIndex >= 0) {

                soundText.setText(getResources().getStringArray(R.array.alarm_tones)[alarmMusicIndex]);
            }
        }


        // Only the panel for the stored mode gets its text, listeners and preview set here.
        // Switching mode by click leads back here through the refresh.
        customMode = reminder.getIsCreat_My_Own();

        // Default mode: the left segment is highlighted, the checkbox panel is shown and the
        // custom panel is hidden.
        if (customMode == 0) {
            reminderTypeLayout.setBackgroundResource(R.drawable.reminder_left);
            defaultReminderLayout.setVisibility(View.VISIBLE);
            customReminderLayout.setVisibility(View.GONE);
            defaultText.setTextColor(Color.parseColor("#ffffff"));
            customText.setTextColor(Color.parseColor("#39C5A2"));

            medicineText = reminder.getTake_Medicines();
            // Box image and flag follow the stored check-plan value, so the flag saveReminder()
            // copies matches what the user sees.
            if (reminder.getIsCheckPlan() == 1) {
                checkGlucoseChecked = 1;
                checkGlucoseImage.setImageResource(R.drawable.check_box);

            } else {
                checkGlucoseChecked = 0;
                checkGlucoseImage.setImageResource(R.drawable.default_box);
            }
            // Setting the text here fires any watchers already attached to this field. The cursor
            // is then moved to the end of the loaded text.
            medicineEdit.setText(medicineText);
            medicineEdit.setTextColor(Color.parseColor("#999999"));
            medicineEdit.setSelection(medicineEdit.getText().toString().length());
            medicineEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Reminder_MedicationText").build());
                }
            });
            medicineEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit is copied straight into the reminder. The preview is rebuilt only
                    // when days are selected and the medication box is ticked; an empty field
                    // shows the literal "Take Medications" line instead.
                    Log.e("hss", "afterTextChanged = " + s.toString());
                    reminder.setTake_Medicines(s.toString());

                    if (reminder.getIsRepeat() != 0 && reminder.getIsRepeat() != 10000000) {
                        if (reminder.getIsTakeMedicine() == 1) {
                            if (TextUtils.isEmpty(s.toString())) {
                                contentText.setText(reminderBuilder.toString() + "Take Medications" + "\n");
                            } else {
                                contentText.setText((reminderBuilder.toString() + s.toString()) + "\n");
                            }
                        }
                    }
                }
            });
            // Initial preview for default mode: plan lines, then the medication text, or "Take
            // Medications" when that text is empty. Medication text is added only when the box is
            // ticked and at least one day repeats.
            if (reminder.getIsTakeMedicine() == 1) {
                takeMedicationsImage.setImageResource(R.drawable.check_box);
                takeMedicineChecked = 1;
                if (reminder.getIsRepeat() != 0 && reminder.getIsRepeat() != 10000000) {
                    if (TextUtils.isEmpty(medicineText)) {
                        contentText.setText(reminderBuilder.toString() + "Take Medications" + "\n");
                    } else {
                        contentText.setText((reminderBuilder.toString() + medicineText) + "\n");
                    }
                } else {
                    contentText.setText(reminderBuilder.toString());
                }
            } else {
                takeMedicationsImage.setImageResource(R.drawable.default_box);
                takeMedicineChecked = 0;
                contentText.setText(reminderBuilder.toString());
            }

        } else {
            // Custom mode: the right segment is highlighted and only the free-text panel is shown.
            reminderTypeLayout.setBackgroundResource(R.drawable.reminder_right);
            defaultReminderLayout.setVisibility(View.GONE);
            customReminderLayout.setVisibility(View.VISIBLE);
            defaultText.setTextColor(Color.parseColor("#39C5A2"));
            customText.setTextColor(Color.parseColor("#ffffff"));

            customReminderText = reminder.getCreate_My_Own();
            customEdit.setText(customReminderText);
            customEdit.setTextColor(Color.parseColor("#999999"));
            customEdit.setSelection(customEdit.getText().toString().length());
            customEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Reminder_CustomText").build());
                }
            });
            customEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit updates the reminder. The preview shows builder plus text while
                    // days are selected, and the builder alone otherwise.
                    reminder.setCreate_My_Own(s.toString());
                    if (reminder.getIsRepeat() != 0 && reminder.getIsRepeat() != 10000000) {
                        if (reminder.getIsCreat_My_Own() == 1) {
                            contentText.setText((reminderBuilder.toString() + s.toString()) + "\n");
                        }
                    } else {
                        contentText.setText(reminderBuilder.toString());
                    }
                }
            });
            // With days selected the custom text follows the plan lines. appendPlanReminders adds
            // nothing in custom mode, so the builder is empty here and the preview is just the
            // text.
            if (reminder.getIsRepeat() != 0 && reminder.getIsRepeat() != 10000000) {
                contentText.setText((reminderBuilder.toString() + customReminderText) + "\n");
            } else {
                contentText.setText(reminderBuilder.toString());
            }
        }
    }

    /**
     * 计划中是否没有任何已计划的项
     */
    private boolean isPlanEmpty() {
        // Starts as true and turns false at the first entry in any day whose isPlaned() is 1. Both
        // loops break as soon as that happens.
        boolean kongji = true;
        // A null plan, or a null first entry in the first day, is treated as no plan without
        // iterating.
        if (planList != null && planList.get(0) != null && planList.get(0).get(0) != null) {
            Iterator<ArrayList<Data_TB_MyPlan_Eidt>> time = planList.iterator();
            while (time.hasNext()) {
                Iterator<Data_TB_MyPlan_Eidt> eidtList = time.next().iterator();
                while (eidtList.hasNext()) {
                    Data_TB_MyPlan_Eidt eidt = eidtList.next();
                    if (eidt.isPlaned() == 1) {
                        kongji = false;
                        break;
                    }
                }
                if (!kongji) {
                    break;
                }

            }
        }

        return kongji;
    }

    /**
     * Adds the preview lines for day index whichweek. It runs only when the glucose check is on
     * and default mode is active; otherwise the builder stays empty.
     */
    private void appendPlanReminders(int whichweek) {
        Log.e("hss", "whichweek = " + whichweek);
        if (reminder.getIsCheckPlan() == 1 && reminder.getIsCreat_My_Own() == 0) {
            if (planList == null || planList.get(0) == null || planList.get(0).get(0) == null) {
                return;
            }
            // -1 comes from findNextEnabledDay when no day is enabled, so there is no plan day to
            // show.
            if (whichweek == -1) {
                return;
            }

            // A day with none of entries 0 to 7 planned gets a single "nocheck_plan" line. The
            // checks below then find nothing more to add.
            if (!hasPlannedItem(whichweek)) {
                reminderBuilder.append(getResources().getString(R.string.nocheck_plan) + "\n");
            }

            // Entries 0 to 5 are treated as three pairs: (0,1), (2,3) and (4,5). morningPlan is
            // true when exactly the first member of every pair is set (0, 2, 4), and afterPlan
            // when exactly the second members (1, 3, 5) are set.
            Boolean morningPlan = planList.get(whichweek).get(0).isPlaned() == 1 && planList.get(whichweek).get(2).isPlaned() == 1 && planList.get(whichweek).get(4).isPlaned() == 1 && planList.get(whichweek).get(1).isPlaned() == 0 && planList.get(whichweek).get(3).isPlaned() == 0 && planList.get(whichweek).get(5).isPlaned() == 0;

            Boolean afterPlan = planList.get(whichweek).get(1).isPlaned() == 1 && planList.get(whichweek).get(3).isPlaned() == 1 && planList.get(whichweek).get(5).isPlaned() == 1 && planList.get(whichweek).get(0).isPlaned() == 0 && planList.get(whichweek).get(2).isPlaned() == 0 && planList.get(whichweek).get(4).isPlaned() == 0;

            Boolean before12 = planList.get(whichweek).get(0).isPlaned() == 1 && planList.get(whichweek).get(1).isPlaned() == 1;
            Boolean before34 = planList.get(whichweek).get(2).isPlaned() == 1 && planList.get(whichweek).get(3).isPlaned() == 1;
            Boolean before56 = planList.get(whichweek).get(4).isPlaned() == 1 && planList.get(whichweek).get(5).isPlaned() == 1;

            // Each of those two patterns collapses to one summary line. Any other mix is reported
            // pair by pair. Example: entries 0, 1 and 4 set gives neither pattern, so the lines
            // are reminder_1_2 and then reminder_5.
            if (morningPlan) {
                reminderBuilder.append(getResources().getString(R.string.reminder_all_before) + "\n");
            } else if (afterPlan) {
                reminderBuilder.append(getResources().getString(R.string.reminder_all_after) + "\n");
            } else {
                // A fully set pair uses its combined line, and a partly set pair adds one line per
                // set member.
                if (before12) {
                    reminderBuilder.append(getResources().getString(R.string.reminder_1_2) + "\n");
                } else {
                    if (planList.get(whichweek).get(0).isPlaned() == 1) {
                        reminderBuilder.append(getResources().getString(R.string.reminder_1) + "\n");
                    }
                    if (planList.get(whichweek).get(1).isPlaned() == 1) {
                        reminderBuilder.append(getResources().getString(R.string.reminder_2) + "\n");
                    }
                }
                if (before34) {
                    reminderBuilder.append(getResources().getString(R.string.reminder_3_4) + "\n");
                } else {
                    if (planList.get(whichweek).get(2).isPlaned() == 1) {
                        reminderBuilder.append(getResources().getString(R.string.reminder_3) + "\n");
                    }
                    if (planList.get(whichweek).get(3).isPlaned() == 1) {
                        reminderBuilder.append(getResources().getString(R.string.reminder_4) + "\n");
                    }
                }
                if (before56) {
                    reminderBuilder.append(getResources().getString(R.string.reminder_5_6) + "\n");
                } else {
                    if (planList.get(whichweek).get(4).isPlaned() == 1) {
                        reminderBuilder.append(getResources().getString(R.string.reminder_5) + "\n");
                    }
                    if (planList.get(whichweek).get(5).isPlaned() == 1) {
                        reminderBuilder.append(getResources().getString(R.string.reminder_6) + "\n");
                    }
                }
            }
            // Entries 6 and 7 are not paired and add their own lines in every case, including
            // after a summary line.
            if (planList.get(whichweek).get(6).isPlaned() == 1) {
                reminderBuilder.append(getResources().getString(R.string.reminder_7) + "\n");
            }
            if (planList.get(whichweek).get(7).isPlaned() == 1) {
                reminderBuilder.append(getResources().getString(R.string.reminder_8) + "\n");
            }


        }
    }

    /**
     * Draws the opposite of flag: 0 gives the selected (blue) look. onClick calls it with the flag
     * before flipping it, so the drawing matches the new value.
     */
    private void setDayState(int flag, RelativeLayout layout, TextView text) {
        if (flag == 0) {
            layout.setBackgroundResource(R.drawable.shape_radius_blue);
            text.setTextColor(Color.parseColor("#ffffff"));
        } else {
            layout.setBackgroundResource(R.drawable.shape_radius_gray);
            text.setTextColor(Color.parseColor("#333333"));
        }
    }

    private void setDaySelected(RelativeLayout layout, TextView text) {
        layout.setBackgroundResource(R.drawable.shape_radius_blue);
        text.setTextColor(Color.parseColor("#ffffff"));
    }

    /**
     * Shows a one-button notice. Each call replaces the shared messageDialog field with a new
     * dialog.
     */
    private void showMessageDialog(String message) {
        messageDialog = new MessageDialog(this);
        messageDialog.setMessage(message);
        messageDialog.setPositiveButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });
        messageDialog.show();
    }

    /**
     * Checks all eight positions 0 to 7 without stopping early, so the day's list must hold at
     * least eight entries.
     */
    private Boolean hasPlannedItem(int whichweek) {
        Boolean hasplan = false;
        for (int i = 0; i < 8; i++) {
            if (planList.get(whichweek).get(i).isPlaned() == 1) {
                hasplan = true;
            }
        }

        return hasplan;
    }

    private void saveReminder() {
        // Nothing is saved while app notifications are off. The user is instead offered the system
        // settings page, and the screen stays open.
        boolean isOpened = NotificationManagerCompat.from(this.getApplicationContext()).areNotificationsEnabled();
        Log.e("hss", "isOpened==" + isOpened);
        if (!isOpened) {
            showNotificationSettingsDialog(getString(R.string.To_set_reminders));
        } else {
            Type type = new TypeToken<ReminderDataClass>() {
            }.getType();
            Gson gson = new Gson();

            // A new object is made only when no reminder was loaded; otherwise the edited object
            // is updated in place.
            if (reminder == null) {
                reminder = new ReminderDataClass();
            }

            // Current field values are written into the reminder before validation, so a rejected
            // save still leaves them in memory for the refresh.
            reminder.setTake_Medicines(medicineEdit.getText().toString());
            reminder.setIsCreat_My_Own(customMode);
            reminder.setIsTakeMedicine(takeMedicineChecked);
            reminder.setIsCheckPlan(checkGlucoseChecked);
            // Plan times are always stored as the fixed list [1, 4], whatever the screen shows.
            List<Integer> list = new ArrayList<>();
            list.add(1);
            list.add(4);
            reminder.setFlag_plan_times(list);
            reminder.setCreate_My_Own(customEdit.getText().toString());

            reminder.setAlarmMin(alarmMinute);
            reminder.setAlarmHour(alarmHour);
            reminder.setAlarmMusic(alarmMusicIndex);
            reminder.setAlarmDate(alarmDate);

            // At least one weekday must be on for a normal save. With none, the user is asked
            // whether to remove the reminder instead.
            if (sundayRepeat != 0 || mondayRepeat != 0 || fridayRepeat != 0 || thursdayRepeat != 0 || wednesdayRepeat != 0 || tuesdayRepeat != 0 || saturdayRepeat != 0) {

                // A tone index of -1 ends the save with no message and no write.
                if (alarmMusicIndex == -1) {
                    return;
                }
                // Custom mode needs non-empty text. Once accepted, the medication fields are
                // cleared, and the check-plan flag is set to 1 even though it is not shown in this
                // mode.
                if (customMode == 1) {
                    if (TextUtils.isEmpty(customEdit.getText().toString())) {
                        showMessageDialog(getString(R.string.Please_edit_wish));
                        return;
                    } else {
                        reminder.setIsCheckPlan(1);
                        reminder.setIsTakeMedicine(0);
                        reminder.setTake_Medicines("");
                    }
                } else {
                    // Default mode needs at least one of the two boxes ticked. The custom text is
                    // then blanked, and medication text is kept only when its box is ticked.
                    if (checkGlucoseChecked == 1 || takeMedicineChecked == 1) {
                    } else {
                        showMessageDialog(getString(R.string.Please_edit_wish));
                        return;
                    }

                    reminder.setIsCreat_My_Own(0);
                    reminder.setCreate_My_Own("");
                    if (reminder.getIsTakeMedicine() == 0) {
                        reminder.setTake_Medicines("");
                    }
                }
                // The whole reminder is stored as one JSON string under "my_reminder", keyed by
                // the current user ID from UserSPUtil.
                SPManager.setValue("my_reminder", UserSPUtil.getUserID(this), gson.toJson(reminder, type));

                finish();
                reminderNotifier.attach();
            } else {

                showRemoveAlarmDialog(getString(R.string.removing_alarm));

            }
        }
    }

    private void setDayUnselected(RelativeLayout layout, TextView text) {
        layout.setBackgroundResource(R.drawable.shape_radius_gray);
        text.setTextColor(Color.parseColor("#333333"));
    }

    /**
     * Confirming replaces the stored reminder with a freshly built default ReminderDataClass under
     * the same key and closes the screen. Cancel only closes the dialog.
     */
    private void showRemoveAlarmDialog(String message) {
        messageDialog = new MessageDialog(this);
        messageDialog.setMessage(message);
        messageDialog.setPositiveButton(getString(R.string.Confrim), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Type type = new TypeToken<ReminderDataClass>() {
                }.getType();
                Gson gson = new Gson();
                reminder = new ReminderDataClass();

                SPManager.setValue("my_reminder", UserSPUtil.getUserID(DailyRemindersActivity.this), gson.toJson(reminder, type));

                finish();
                messageDialog.dismiss();
            }
        });
        messageDialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });
        messageDialog.show();
    }

    /**
     * The settings button opens this app's system settings page in a new task, then closes the
     * dialog.
     */
    private void showNotificationSettingsDialog(String message) {
        messageDialog = new MessageDialog(this);
        messageDialog.setMessage(message);
        messageDialog.setPositiveButton(getString(R.string.settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开本应用的系统设置页
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // From API level 9 the app details page is reached by action plus a "package:"
                // URI. The branch below targets the settings component directly with the package
                // name as an extra.
                if (Build.VERSION.SDK_INT >= 9) {
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                } else if (Build.VERSION.SDK_INT <= 8) {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                    intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
                }
                startActivity(intent);
                messageDialog.dismiss();
            }
        });
        messageDialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });
        messageDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled; it matches the tone picker started from rel_sound_set.
        // Other codes and non-OK results change nothing.
        if (resultCode == RESULT_OK)
            switch (requestCode) {
                case 1: {
                    // "select_position" defaults to 0 when missing. -1 keeps the old label but is
                    // still stored in the reminder and in alarmMusicIndex.
                    alarmMusicIndex = data.getIntExtra("select_position", 0);

                    if (alarmMusicIndex != -1)
                        soundText.setText(getResources().getStringArray(R.array.alarm_tones)[alarmMusicIndex]);

                    reminder.setAlarmMusic(alarmMusicIndex);

                    break;
                }

            }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // Back closes the screen and detaches the notifier without saving any edits. Returning
            // false leaves the key to other handlers.
            case KeyEvent.KEYCODE_BACK:
                finish();
                reminderNotifier.detach();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        Bundle mBun = new Bundle();

        switch (v.getId()) {
            case R.id.rel_time_set:
                // The picker opens at the current hour and minute in 12-hour view, and its buttons
                // are rewired each time the dialog is shown.
                timeDialog.show();
                timeDialog.getSaveButton().setText(getString(R.string.done));
                timeDialog.getTimePicker().setCurrentHour(alarmHour);
                timeDialog.getTimePicker().setCurrentMinute(alarmMinute);
                timeDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        timeDialog.cancel();
                    }
                });
                timeDialog.getTimePicker().setIs24HourView(false);
                timeDialog.getSaveButton().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        timeDialog.cancel();
                        // The picker returns 0 to 23 for the hour. alarmDate is built from a fixed
                        // calendar day plus the chosen hour and minute, so only the time of day
                        // changes between saves.
                        alarmHour = timeDialog.getTimePicker().getCurrentHour();
                        alarmMinute = timeDialog.getTimePicker().getCurrentMinute();
                        alarmDate = Method.DateToLong("2014-11-12 " + alarmHour + ":" + alarmMinute + ":" + "00");
                        String zore = "am";
                        int tempalarmHour = alarmHour;
                        int tempalarmMinute = alarmMinute;
                        // Hours past 12 drop by 12 and get "pm", and 12 itself is "pm". For
                        // example, 18:30 shows as "6:30 pm" while the 24-hour value stays 18 in
                        // alarmHour and the reminder.
                        if (tempalarmHour > 12) {
                            tempalarmHour = tempalarmHour - 12;
                            zore = "pm";
                            if (tempalarmHour == 24) {
                                zore = "am";
                            }
                        } else {

                            if (tempalarmHour == 12) {
                                zore = "pm";
                            }
                        }

                        String texttime = tempalarmHour + ((tempalarmMinute < 10) ? (":0" + tempalarmMinute) : (":" + tempalarmMinute)) + " " + zore;
                        timeText.setText(texttime);
                        // The chosen time goes into the reminder at once, so the refresh that
                        // follows this click reads the same values.
                        reminder.setAlarmMin(alarmMinute);
                        reminder.setAlarmHour(alarmHour);
                        reminder.setAlarmDate(alarmDate);
                    }
                });
                break;
            case R.id.rel_sound_set:
                Intent intent = new Intent(this, SoundListActivity.class);
                // Finds the index of the tone currently shown, so the picker opens on it. If no
                // name matches, the previous alarmMusicIndex is passed.
                List<String> list = Arrays.asList(getResources().getStringArray(R.array.alarm_tones));
                for (int i = 0; i < list.size(); i++) {
                    if (soundText.getText().toString().equals(list.get(i))) {
                        alarmMusicIndex = i;
                    }
                }
                intent.putExtra("select_position", alarmMusicIndex);
                // Request code 1 is what onActivityResult checks for.
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.activity_down_to_up, R.anim.activity_up_to_down);
                break;
            case R.id.lin_sunday:
                // The button is redrawn from the old flag before the flag flips. The seven flags
                // are then re-encoded Sunday-first into the reminder's repeat value. If that value
                // becomes 0 or 10000000, the refresh below resets the hour, minute, tone index and
                // time label to their defaults.
                setDayState(sundayRepeat, sundayLayout, sundayText);
                if (sundayRepeat == 0) {
                    sundayRepeat = 1;
                } else {
                    sundayRepeat = 0;
                }

                reminder.setIsRepeat(Method.getRepeatDayInt(new int[]{sundayRepeat, mondayRepeat, tuesdayRepeat, wednesdayRepeat, thursdayRepeat, fridayRepeat, saturdayRepeat}));
                break;
            case R.id.lin_monday:
                setDayState(mondayRepeat, mondayLayout, mondayText);
                if (mondayRepeat == 0) {
                    mondayRepeat = 1;
                } else {
                    mondayRepeat = 0;
                }

                reminder.setIsRepeat(Method.getRepeatDayInt(new int[]{sundayRepeat, mondayRepeat, tuesdayRepeat, wednesdayRepeat, thursdayRepeat, fridayRepeat, saturdayRepeat}));
                break;
            case R.id.lin_tuesday:
                setDayState(tuesdayRepeat, tuesdayLayout, tuesdayText);
                if (tuesdayRepeat == 0) {
                    tuesdayRepeat = 1;
                } else {
                    tuesdayRepeat = 0;
                }

                reminder.setIsRepeat(Method.getRepeatDayInt(new int[]{sundayRepeat, mondayRepeat, tuesdayRepeat, wednesdayRepeat, thursdayRepeat, fridayRepeat, saturdayRepeat}));
                break;
            case R.id.lin_wednesday:
                setDayState(wednesdayRepeat, wednesdayLayout, wednesdayText);
                if (wednesdayRepeat == 0) {
                    wednesdayRepeat = 1;
                } else {
                    wednesdayRepeat = 0;
                }

                reminder.setIsRepeat(Method.getRepeatDayInt(new int[]{sundayRepeat, mondayRepeat, tuesdayRepeat, wednesdayRepeat, thursdayRepeat, fridayRepeat, saturdayRepeat}));
                break;
            case R.id.lin_thursday:
                setDayState(thursdayRepeat, thursdayLayout, thursdayText);
                if (thursdayRepeat == 0) {
                    thursdayRepeat = 1;
                } else {
                    thursdayRepeat = 0;
                }

                reminder.setIsRepeat(Method.getRepeatDayInt(new int[]{sundayRepeat, mondayRepeat, tuesdayRepeat, wednesdayRepeat, thursdayRepeat, fridayRepeat, saturdayRepeat}));
                break;
            case R.id.lin_friday:
                setDayState(fridayRepeat, fridayLayout, fridayText);
                if (fridayRepeat == 0) {
                    fridayRepeat = 1;
                } else {
                    fridayRepeat = 0;
                }

                reminder.setIsRepeat(Method.getRepeatDayInt(new int[]{sundayRepeat, mondayRepeat, tuesdayRepeat, wednesdayRepeat, thursdayRepeat, fridayRepeat, saturdayRepeat}));
                break;
            case R.id.lin_saturday:
                setDayState(saturdayRepeat, saturdayLayout, saturdayText);
                if (saturdayRepeat == 0) {
                    saturdayRepeat = 1;
                } else {
                    saturdayRepeat = 0;
                }

                reminder.setIsRepeat(Method.getRepeatDayInt(new int[]{sundayRepeat, mondayRepeat, tuesdayRepeat, wednesdayRepeat, thursdayRepeat, fridayRepeat, saturdayRepeat}));
                break;
            case R.id.lin_default:
                // Switching mode only updates the panels and the reminder's mode. The refresh at
                // the end then rebuilds the preview for the chosen mode.
                customMode = 0;
                reminderTypeLayout.setBackgroundResource(R.drawable.reminder_left);
                defaultReminderLayout.setVisibility(View.VISIBLE);
                customReminderLayout.setVisibility(View.GONE);
                defaultText.setTextColor(Color.parseColor("#ffffff"));
                customText.setTextColor(Color.parseColor("#39C5A2"));
                reminder.setIsCreat_My_Own(customMode);
                break;
            case R.id.lin_creatmy:
                mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Reminder_CustomText").build());
                customMode = 1;
                reminderTypeLayout.setBackgroundResource(R.drawable.reminder_right);
                defaultReminderLayout.setVisibility(View.GONE);
                customReminderLayout.setVisibility(View.VISIBLE);
                defaultText.setTextColor(Color.parseColor("#39C5A2"));
                customText.setTextColor(Color.parseColor("#ffffff"));
                reminder.setIsCreat_My_Own(customMode);
                break;
            case R.id.lin_check_glucose:

                mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Reminder_checkGlucose").build());
                // The box toggles between 1 and 0 and is copied into the reminder, because
                // appendPlanReminders reads the reminder's value and not this field.
                if (checkGlucoseChecked == 0) {
                    checkGlucoseChecked = 1;
                    checkGlucoseImage.setImageResource(R.drawable.check_box);
                } else {
                    checkGlucoseChecked = 0;
                    checkGlucoseImage.setImageResource(R.drawable.default_box);
                }
                reminder.setIsCheckPlan(checkGlucoseChecked);
                break;
            case R.id.lin_take_medications:
                mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Reminder_TakeMedication").build());
                // Toggling updates the reminder too, so the refresh can add or drop the medication
                // line in the preview.
                if (takeMedicineChecked == 0) {
                    takeMedicineChecked = 1;
                    takeMedicationsImage.setImageResource(R.drawable.check_box);
                } else {
                    takeMedicineChecked = 0;
                    takeMedicationsImage.setImageResource(R.drawable.default_box);
                }
                reminder.setIsTakeMedicine(takeMedicineChecked);
                break;
            case R.id.rel_save:
                mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Reminder_save").build());
                saveReminder();
                break;
            // Delete only closes the screen. Nothing is written, so unsaved edits are dropped and
            // the stored reminder is unchanged.
            case R.id.rel_delete:
                finish();
                reminderNotifier.attach();
                break;
        }

        // Save and delete may have finished the activity, so the preview is rebuilt only for the
        // other clicks.
        if (v.getId() != R.id.rel_delete && v.getId() != R.id.rel_save) {
            refreshReminderView();
        }

        // The click is then passed to the base class after local handling.
        super.onClick(v);
    }
}
