/*
 * Keeps per-user settings and cached records in one SharedPreferences file, and sorts a time of
 * day into a meal-related measurement window. Every stored key is the current user id followed by
 * a key name, so users share the file but not entries. Meal and sleep times are kept as
 * milliseconds after 00:00. setMealTimesDefault writes a full set of window bounds, and
 * getMealType or getMealTypeBytime read them back to pick a tag. The static UserID is refreshed
 * from UserSPUtil inside init(), so each read or write follows whichever user is current at call
 * time. The JSON-backed readers parse strings stored under user-prefixed keys with Gson and fall
 * back, sort or filter the results.
 */
package com.ellelor.iglucopro.activity.trends.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellelor.iglucopro.activity.discover.data.Data_Discover;
import com.ellelor.iglucopro.activity.more.settingsandprivacy.unit.UnitBean;
import com.ellelor.iglucopro.activity.more.util.ReminderDataClass;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.datebase.Data_TB_MyPlan_Eidt;
import com.ellelor.iglucopro.datebase.TargetRangeBean;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class SPManager
{
    /**
     * Name of the single preferences file; entries for every user live here, told apart only by
     * their user-id prefix.
     */
    static private final String NAME = "SP_NAME_TRENDS";
    static private final String BGNAME = "SP_NAME_TARGET";

    /**
     * Default hours that setMealTimesDefault multiplies by HOUR_MS; for example 5 * 3,600,000 =
     * 18,000,000 ms after midnight. The product is computed in int before widening, and with hours
     * up to 23 it stays far below Integer.MAX_VALUE.
     */
    private static final int default_wakeup_time = 5;
    private static final int default_breakfast_time = 8;
    private static final int default_lunchtime = 13;
    private static final int default_dinner_time = 19;
    private static final int default_bedtime = 23;

    /**
     * Created on the first init() call and reused after that; every accessor reaches it through
     * init().
     */
    private static SharedPreferences sp = null;

    /**
     * Shared mutable prefix for keys, rewritten by init(), getIntValue and getLongValue from
     * UserSPUtil; getFloatValue reads it directly and so depends on init() having refreshed it
     * first.
     */
    public static String UserID  = "";
    /**
     * Key names are never stored bare: setValue and the getters put the user id in front, so for
     * user id "42" this key becomes "42unit".
     */
    public static final String KEY_UNIT = "unit";
    public static final String KEY_DISCOVER = "discover";
    public static final String KEY_WEIGHT = "weights";
    public static final String KEY_HBA1C = "hba1c";
    public static final String KEY_HBAONEC_GOAL="hba0nec";
    public static final String KEY_WEIGHT_GOAL="weight";
    public static final String KEY_REMINDER = "my_reminder";
    /**
     * Joined to a weekday constant below and prefixed with the user id, giving one stored JSON
     * list per day in getPlan.
     */
    public static final String KEY_PLAN_DAY_PREFIX = "my_plan_day_";
    // 判断是否改变过餐时
    public static final String KEY_ISChANGEMEALTIME = "isChangeMealTime";
    // 判断是否第一次点击 活动提示红点
    public static final String KEY_ISFRISTCLICK_REDDOT = "isFristclick_Reddot";
    public static final String KEY_TS_WEIGHT_DOWNLOAD = "weight_download";

    public static final String KEY_TRENDS_TIME_INTERVAL = "trends_time_interval";
    public static final String KEY_TRENDS_ByTimeofDay_TIME_INTERVAL = "trends_time_bytimeofday_interval";
    public static final String KEY_TRENDS_WEIGHT_TIME_INTERVAL = "trends_time_weight_interval";
    public static final String KEY_TRENDS_AFTERMEAL_INTERVAL = "trends_aftermeal_interval";


    // 记录 从哪一个 activity 跳转过来的
    public static final String KEY_FROM_ACTIVITY = "from_witch_activity";

    /**
     * Holds the target range JSON read by getBgRange, which substitutes a built-in JSON when this
     * key is empty.
     */
    public static final String KEY_BGRANGE = "bgrange";

    // 区分日期 星期
    public static final String SUNDAY      = "sunday";
    public static final String MONDAY      = "monday";
    public static final String TUESDAY     = "tuesday";
    public static final String WENSDAY     = "wensday";
    public static final String THURSDAY    = "thursday";
    public static final String FRIDAY      = "friday";
    public static final String SATURDAY    = "saturday";

    // 用餐相关的
    // 早餐前 开始 、结束
    public static final String MEALTIME_BREAKFAST_BEFORE_START = "MEALTIME_BREAKFAST_BEFORE_START";
    public static final String MEALTIME_BREAKFAST_BEFORE_END = "MEALTIME_BREAKFAST_BEFORE_END";
    // 早餐后 开始、结束
    public static final String MEALTIME_BREAKFAST_AFTER_START = "MEALTIME_BREAKFAST_AFTER_START";
    public static final String MEALTIME_BREAKFAST_AFTER_END = "MEALTIME_BREAKFAST_AFTER_END";
    // 午餐前 开始、结束
    public static final String MEALTIME_LUNCH_BEFORE_START = "MEALTIME_LUNCH_BEFORE_START";
    public static final String MEALTIME_LUNCH_BEFORE_END = "MEALTIME_LUNCH_BEFORE_END";
    // 午餐后 开始、结束
    public static final String MEALTIME_LUNCH_AFTER_START = "MEALTIME_LUNCH_AFTER_START";
    public static final String MEALTIME_LUNCH_AFTER_END = "MEALTIME_LUNCH_AFTER_END";
    // 晚餐前 开始、结束
    public static final String MEALTIME_DINNER_BEFORE_START = "MEALTIME_DINNER_BEFORE_START";
    public static final String MEALTIME_DINNER_BEFORE_END = "MEALTIME_DINNER_BEFORE_END";
    // 晚餐后 开始、结束
    public static final String MEALTIME_DINNER_AFTER_START = "MEALTIME_DINNER_AFTER_START";
    public static final String MEALTIME_DINNER_AFTER_END = "MEALTIME_DINNER_AFTER_END";
    //睡前 开始、结束
    public static final String MEALTIME_BEDTIME_BEFORE_START = "MEALTIME_BEDTIME_BEFORE_START";
    public static final String MEALTIME_BEDTIME_BEFORE_END = "MEALTIME_BEDTIME_BEFORE_END";
    //起床
    public static final String MEALTIME_WAKEUP = "MEALTIME_WAKEUP";
    //睡觉
    public static final String MEALTIME_BEDTIME = "MEALTIME_BEDTIME";
    //早餐
    public static final String MEALTIME_BREAKFAST = "MEALTIME_BREAKFAST";
    //午餐
    public static final String MEALTIME_LUNCH = "MEALTIME_LUNCH";
    //晚餐
    public static final String MEALTIME_DINNER = "MEALTIME_DINNER";

    // 凌晨开始、结束
    public static final String MEALTIME_MIDNIGHT_START = "MEALTIME_MIDNIGHT_START";
    public static final String MEALTIME_MIDNIGHT_END = "MEALTIME_MIDNIGHT_END";

    //测量时间标记
    public static final int MEASURE_TIME_TAG_BEFORE_BREAKFAST   = 1;
    public static final int MEASURE_TIME_TAG_AFTER_BREAKFAST    = 2;
    public static final int MEASURE_TIME_TAG_BEFORE_LUNCH       = 3;
    public static final int MEASURE_TIME_TAG_AFTER_LUNCH        = 4;
    public static final int MEASURE_TIME_TAG_BEFORE_DINNER      = 5;
    public static final int MEASURE_TIME_TAG_AFTER_DINNER       = 6;
    public static final int MEASURE_TIME_TAG_BEFORE_BEDTIME     = 7;
    public static final int MEASURE_TIME_TAG_MIDNIGHT           = 11;

    /**
     * Unit sizes in milliseconds; every meal and sleep bound is an offset from 00:00, so a time
     * inside one day lies between 0 and DAY_MS - 1.
     */
    public static final int MS_MS = 1;
    public static final int MIN_MS = 60000;
    public static final int HOUR_MS = 3600000;
    public static final int DAY_MS = 86400000;


    /**
     * Removes every entry in the file, for all user prefixes, not just the current user's keys.
     */
    public static void clear()
    {
        SharedPreferences.Editor editor = init().edit();
        editor.clear();
        editor.apply();
        editor.commit();
    }

    /**
     * Reads an int stored by setIsfristclickReddot and returns 0 when the current user has never
     * set it.
     */
    public static int getIsfristclickReddot(){
        return  getIntValue(KEY_ISFRISTCLICK_REDDOT, 0);
    }

    /**
     * @param value 设置 值
     */
    public static void setIsfristclickReddot(int value)
    {
        // The int argument is boxed as Integer, so setValue stores it with putInt, matching
        // getIntValue on the read side.
        setValue(KEY_ISFRISTCLICK_REDDOT,currentUserID(), value);
    }

    public static int getIsChangeMealTime(){

        // Falls back to 0 when the flag has never been written for this user.
        return getIntValue(KEY_ISChANGEMEALTIME, 0);
    }

    public static void setIsChangeMealTime(int value){

        setValue(KEY_ISChANGEMEALTIME,currentUserID(),value);
    }

    /**
     * 设置 餐时的默认值
     */

    public static void  setMealTimesDefault(){

        /**
         *  起床睡觉 默认
         */
        long wake_up = HOUR_MS * default_wakeup_time;
        // Lays the day out as contiguous windows: midnight 0 to 4h-1ms, before breakfast 4h to
        // 9h-1ms, after breakfast 9h to 11h-1ms, before lunch 11h to 14h-1ms, after lunch 14h to
        // 16h-1ms, before dinner 16h to 20h-1ms, after dinner 20h to 22h-1ms, and before bedtime
        // from 22h across midnight. Each end is 1 ms below the next start, so the inclusive checks
        // in getMealTypeBytime match exactly one window per time.
        setWakeUp(wake_up);
        long bed_time = HOUR_MS * default_bedtime;
        /**
         *  早餐 默认
         */
        long breakfast = HOUR_MS * default_breakfast_time;
        setBreakFast(breakfast);

        long reduce_3_hours =  -3 * HOUR_MS;

        // 8h - 3h - 1h = 4h = 14,400,000 ms, the same value getBreakFastBeforeStart falls back to.
        long breakfst_before_Stat = breakfast + reduce_3_hours - HOUR_MS;
        setBreakFastBeforeStart(breakfst_before_Stat);

        // Ends 1 ms before the after-breakfast window, which starts at breakfast + 1h = 9h.
        long breakfst_before_end = breakfast + HOUR_MS - MS_MS;
        setBreakFastBeforeEnd(breakfst_before_end);

        long add_3_hours =  3 * HOUR_MS;

        long breakfst_after_Stat = breakfast + HOUR_MS;
        setBreakFastAfterStart(breakfst_after_Stat);

        // 8h + 3h - 1 = 39,599,999 ms; the literal 1 equals MS_MS, and the next window
        // (lunch-before) starts 1 ms later at 11h.
        long breakfst_after_end = breakfast + add_3_hours - 1;
        setBreakFastAfterEnd(breakfst_after_end);

        /**
         *  中午 默认
         */

        long lunch = HOUR_MS * default_lunchtime;
        setLunch(lunch);

        // 13h - 3h + 1h = 11h, so the lead-in before each meal differs (4h for breakfast, 2h for
        // lunch, 3h for dinner) to keep the windows touching end to start.
        long latest_lunch_before_Stat = lunch + reduce_3_hours + HOUR_MS;
        setLunchBeforeStart(latest_lunch_before_Stat);

        long latest_lunch_before_end = lunch + HOUR_MS - MS_MS;
        setLunchBeforeEnd(latest_lunch_before_end);

        long latest_lunch_after_Stat = lunch + HOUR_MS;
        setLunchAfterStart(latest_lunch_after_Stat);

        long latest_lunch_after_end = lunch + add_3_hours - 1;
        setLunchAfterEnd(latest_lunch_after_end);

        /**
         *  晚餐 默认
         */

        long dinner = HOUR_MS * default_dinner_time;
        setDinner(dinner);

        // 19h - 3h = 16h = 57,600,000 ms, directly after the lunch-after end of 16h - 1ms.
        long lastest_dinner_before_Stat = dinner + reduce_3_hours;
        setDinnerBeforeStart(lastest_dinner_before_Stat);

        long lastest_dinner_before_end = dinner + HOUR_MS - MS_MS;
        setDinnerBeforeEnd(lastest_dinner_before_end);

        long lastest_dinner_after_Stat = dinner + HOUR_MS;
        setDinnerAfterStart(lastest_dinner_after_Stat);

        long lastest_dinner_after_end = dinner + add_3_hours - 1;
        setDinnerAfterEnd(lastest_dinner_after_end);

        /**
         *  睡眠前后---凌晨 默认
         */
        setBedtime(bed_time);
        long reduce_1_hours =  -1 * HOUR_MS;
        long add_1_hours = HOUR_MS ;

        // 23h - 1h = 22h = 79,200,000 ms, directly after the dinner-after end of 22h - 1ms.
        long bedtime_before_Stat = bed_time + reduce_1_hours;
        setBedtimeBeforeStart(bedtime_before_Stat);

        // 睡前结束跨到次日
        long bedtime_before_end = bed_time + add_1_hours - MS_MS - DAY_MS;
        // 23h + 1h - 1ms - 24h = -1 ms. An end below its start is what getMealTypeBytime takes as
        // a window that wraps past midnight, so these defaults send it into its bedtime-wrap
        // branch.
        setBedtimeBeforeEnd(bedtime_before_end);

        long days_cross = 1;
        // Adds one day back and wraps into the day, giving (DAY_MS + (-1) + 1) % DAY_MS = 0, which
        // is 00:00. Midnight thus starts right where bedtime-before ends.
        setMidnightStart((days_cross * DAY_MS + bedtime_before_end + 1) % DAY_MS);

        // 5h - 1h - 1ms = 14,399,999 ms, ending 1 ms before the before-breakfast window opens at
        // 4h.
        long midnight_after_end = wake_up + reduce_1_hours - MS_MS;
        setMidnightEnd(midnight_after_end);

    }

    public static long getWakeUp(){
        // Fallback used when no wake-up time is stored; it equals the value setMealTimesDefault
        // writes.
        return getLongValue(MEALTIME_WAKEUP, 5*HOUR_MS);
    }

    public static void setWakeUp(long value){
        setValue(MEALTIME_WAKEUP,currentUserID(),value);
    }

    public static long getBedtime(){
        // Fallback used when no bedtime is stored; it equals the value setMealTimesDefault writes.
        return getLongValue(MEALTIME_BEDTIME, 23*HOUR_MS);
    }

    public static void setBedtime(long value){
        setValue(MEALTIME_BEDTIME,currentUserID(),value);
    }

    /*
        返回值：
            0: 未匹配到时间段
            1: 早餐前
            2: 早餐后
            3：午餐前
            4：午餐后
            5：晚餐前
            6：晚餐后
            7：睡觉前
            11：凌晨

     */
    public static int getMealType()
    {
        // The current time is formatted as a local clock reading and then parsed as GMT, which
        // gives the milliseconds after 00:00 of that reading with no zone offset; for example
        // local 14:30:05 becomes 52,205,000. The pattern drops the milliseconds within the second.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date();
        String utc = simpleDateFormat.format(date);
        long RealTime = 0;
        // The zone is switched only after formatting: format must use the device zone and parse
        // must use GMT, or the offset would be added back into RealTime.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            RealTime = simpleDateFormat.parse(utc).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return getMealTypeBytime(RealTime);
    }

    /**
     * Takes milliseconds after 00:00 and returns a MEASURE_TIME_TAG value, or 0. It checks whether
     * each window, in the order breakfast-before, breakfast-after, lunch-before, lunch-after,
     * dinner-before, dinner-after, bedtime-before, midnight, wraps (end below start), and only the
     * first wrapped one gets a branch of its own. Windows checked earlier in the chain win when
     * two windows overlap.
     */
    public static int getMealTypeBytime(long RealTime)
    {
        // Stays 0 when no window matches; each branch then logs an error instead of picking a tag.
        int type = 0;

        // Breakfast-before wraps, so it is tested first. The only times outside it are those
        // strictly between its end and its start.
        if(getBreakFastBeforeEnd()<getBreakFastBeforeStart()){
            Log.e("hss","早餐前跨天--------->");
            // Inside that gap the remaining windows are tried in order; anything else is at or
            // after the start or at or before the end, which is the wrapped window itself.
            if(RealTime<getBreakFastBeforeStart()&&RealTime>getBreakFastBeforeEnd()) {
                // A window whose start equals its end is treated as empty and skipped by this
                // guard.
                if(getBreakFastAfterStart()!=getBreakFastAfterEnd()&&RealTime>=getBreakFastAfterStart()&&RealTime<=getBreakFastAfterEnd()){
                    type = MEASURE_TIME_TAG_AFTER_BREAKFAST;
                }else if(getLunchBeforeStart()!=getLunchBeforeEnd()&&RealTime>=getLunchBeforeStart()&&RealTime<=getLunchBeforeEnd()){
                    type = MEASURE_TIME_TAG_BEFORE_LUNCH;
                }else if(getLunchAfterStart()!=getLunchAfterEnd()&&RealTime>=getLunchAfterStart()&&RealTime<=getLunchAfterEnd()){
                    type = MEASURE_TIME_TAG_AFTER_LUNCH;
                }else if(getDinnerBeforeStart()!=getDinnerBeforeEnd()&&RealTime>=getDinnerBeforeStart()&&RealTime<=getDinnerBeforeEnd()){
                    type = MEASURE_TIME_TAG_BEFORE_DINNER;
                }else if(getDinnerAfterStart()!=getDinnerAfterEnd()&&RealTime>=getDinnerAfterStart()&&RealTime<=getDinnerAfterEnd()){
                    type = MEASURE_TIME_TAG_AFTER_DINNER;
                }else if(getBedtimeBeforeStart()!=getBedtimeBeforeEnd()&&RealTime>=getBedtimeBeforeStart()&&RealTime<=getBedtimeBeforeEnd()){
                    type = MEASURE_TIME_TAG_BEFORE_BEDTIME;
                }else if(getMidnightStart()!=getMidnightEnd()&&RealTime>=getMidnightStart()&&RealTime<=getMidnightEnd()){
                    type = MEASURE_TIME_TAG_MIDNIGHT;
                }else{
                    Log.e("hss","早餐前跨天 Error!!!");
                }
            }else{
                type = MEASURE_TIME_TAG_BEFORE_BREAKFAST;
            }
        }else if(getBreakFastAfterEnd()<getBreakFastAfterStart()){
            Log.e("hss","早餐后跨天--------->");
            // In each later branch the windows ahead of the wrapped one are checked first as plain
            // inclusive ranges, then the wrapped one is handled with its gap test.
            if(RealTime>=getBreakFastBeforeStart()&&RealTime<=getBreakFastBeforeEnd()){
                type = MEASURE_TIME_TAG_BEFORE_BREAKFAST;
            }else if(RealTime<getBreakFastAfterStart()&&RealTime>getBreakFastAfterEnd()){
                if(getLunchBeforeStart()!=getLunchBeforeEnd()&&RealTime>=getLunchBeforeStart()&&RealTime<=getLunchBeforeEnd()){
                    type = MEASURE_TIME_TAG_BEFORE_LUNCH;
                }else if(getLunchAfterStart()!=getLunchAfterEnd()&&RealTime>=getLunchAfterStart()&&RealTime<=getLunchAfterEnd()){
                    type = MEASURE_TIME_TAG_AFTER_LUNCH;
                }else if(getDinnerBeforeStart()!=getDinnerBeforeEnd()&&RealTime>=getDinnerBeforeStart()&&RealTime<=getDinnerBeforeEnd()){
                    type = MEASURE_TIME_TAG_BEFORE_DINNER;
                }else if(getDinnerAfterStart()!=getDinnerAfterEnd()&&RealTime>=getDinnerAfterStart()&&RealTime<=getDinnerAfterEnd()){
                    type = MEASURE_TIME_TAG_AFTER_DINNER;
                }else if(getBedtimeBeforeStart()!=getBedtimeBeforeEnd()&&RealTime>=getBedtimeBeforeStart()&&RealTime<=getBedtimeBeforeEnd()){
                    type = MEASURE_TIME_TAG_BEFORE_BEDTIME;
                }else if(getMidnightStart()!=getMidnightEnd()&&RealTime>=getMidnightStart()&&RealTime<=getMidnightEnd()){
                    type = MEASURE_TIME_TAG_MIDNIGHT;
                }else{
                    Log.e("hss","早餐后跨天 Error!!!");
                }
            }else{
                type = MEASURE_TIME_TAG_AFTER_BREAKFAST;
            }
        }else if(getLunchBeforeEnd() < getLunchBeforeStart()){
            Log.e("hss","午餐前跨天--------->");
            if(RealTime>=getBreakFastBeforeStart()&&RealTime<=getBreakFastBeforeEnd()) {
                type = MEASURE_TIME_TAG_BEFORE_BREAKFAST;
            }else if(getBreakFastAfterStart()!=getBreakFastAfterEnd()&&RealTime>=getBreakFastAfterStart()&&RealTime<=getBreakFastAfterEnd()){
                type = MEASURE_TIME_TAG_AFTER_BREAKFAST;
            }else if(RealTime<getLunchBeforeStart()&&RealTime>getLunchBeforeEnd()){
                if(getLunchAfterStart()!=getLunchAfterEnd()&&RealTime>=getLunchAfterStart()&&RealTime<=getLunchAfterEnd()) {
                    type = MEASURE_TIME_TAG_AFTER_LUNCH;
                }else if(getDinnerBeforeStart()!=getDinnerBeforeEnd()&&RealTime>=getDinnerBeforeStart()&&RealTime<=getDinnerBeforeEnd()) {
                    type = MEASURE_TIME_TAG_BEFORE_DINNER;
                }else if(getDinnerAfterStart()!=getDinnerAfterEnd()&&RealTime>=getDinnerAfterStart()&&RealTime<=getDinnerAfterEnd()) {
                    type = MEASURE_TIME_TAG_AFTER_DINNER;
                }else if(getBedtimeBeforeStart()!=getBedtimeBeforeEnd()&&RealTime>=getBedtimeBeforeStart()&&RealTime<=getBedtimeBeforeEnd()) {
                    type = MEASURE_TIME_TAG_BEFORE_BEDTIME;
                }else if(getMidnightStart()!=getMidnightEnd()&&RealTime>=getMidnightStart()&&RealTime<=getMidnightEnd()) {
                    type = MEASURE_TIME_TAG_MIDNIGHT;
                }else{
                    Log.e("hss","午餐前跨天 Error!!!");
                }
            }else{
                type = MEASURE_TIME_TAG_BEFORE_LUNCH;
            }
        }else if(getLunchAfterEnd()<getLunchAfterStart()){
            Log.e("hss","午餐后跨天--------->");
            if(RealTime>=getBreakFastBeforeStart()&&RealTime<=getBreakFastBeforeEnd()) {
                type = MEASURE_TIME_TAG_BEFORE_BREAKFAST;
            }else if(getBreakFastAfterStart()!=getBreakFastAfterEnd()&&RealTime>=getBreakFastAfterStart()&&RealTime<=getBreakFastAfterEnd()){
                type = MEASURE_TIME_TAG_AFTER_BREAKFAST;
            }else if(getLunchBeforeStart()!=getLunchBeforeEnd()&&RealTime>=getLunchBeforeStart()&&RealTime<=getLunchBeforeEnd()) {
                type = MEASURE_TIME_TAG_BEFORE_LUNCH;
            }else if(RealTime<getLunchAfterStart()&&RealTime>getLunchAfterEnd()) {
                if(getDinnerBeforeStart()!=getDinnerBeforeEnd()&&RealTime>=getDinnerBeforeStart()&&RealTime<=getDinnerBeforeEnd()) {
                    type = MEASURE_TIME_TAG_BEFORE_DINNER;
                }else if(getDinnerAfterStart()!=getDinnerAfterEnd()&&RealTime>=getDinnerAfterStart()&&RealTime<=getDinnerAfterEnd()) {
                    type = MEASURE_TIME_TAG_AFTER_DINNER;
                }else if(getBedtimeBeforeStart()!=getBedtimeBeforeEnd()&&RealTime>=getBedtimeBeforeStart()&&RealTime<=getBedtimeBeforeEnd()) {
                    type = MEASURE_TIME_TAG_BEFORE_BEDTIME;
                }else if(getMidnightStart()!=getMidnightEnd()&&RealTime>=getMidnightStart()&&RealTime<=getMidnightEnd()) {
                    type = MEASURE_TIME_TAG_MIDNIGHT;
                }else{
                    Log.e("hss","午餐后跨天 Error!!!");
                }
            }else{
                type = MEASURE_TIME_TAG_AFTER_LUNCH;
            }

        }else if(getDinnerBeforeEnd()<getDinnerBeforeStart()){
            Log.e("hss","晚餐前跨天--------->");
            if(RealTime>=getBreakFastBeforeStart()&&RealTime<=getBreakFastBeforeEnd()) {
                type = MEASURE_TIME_TAG_BEFORE_BREAKFAST;
            }else if(getBreakFastAfterStart()!=getBreakFastAfterEnd()&&RealTime>=getBreakFastAfterStart()&&RealTime<=getBreakFastAfterEnd()){
                type = MEASURE_TIME_TAG_AFTER_BREAKFAST;
            }else if(getLunchBeforeStart()!=getLunchBeforeEnd()&&RealTime>=getLunchBeforeStart()&&RealTime<=getLunchBeforeEnd()) {
                type = MEASURE_TIME_TAG_BEFORE_LUNCH;
            }else if(getLunchAfterStart()!=getLunchAfterEnd()&&RealTime>=getLunchAfterStart()&&RealTime<=getLunchAfterEnd()) {
                type = MEASURE_TIME_TAG_AFTER_LUNCH;
            }else if(RealTime<getDinnerBeforeStart()&&RealTime>getDinnerBeforeEnd()) {
                if(getDinnerAfterStart()!=getDinnerAfterEnd()&&RealTime>=getDinnerAfterStart()&&RealTime<=getDinnerAfterEnd()) {
                    type = MEASURE_TIME_TAG_AFTER_DINNER;
                }else if(getBedtimeBeforeStart()!=getBedtimeBeforeEnd()&&RealTime>=getBedtimeBeforeStart()&&RealTime<=getBedtimeBeforeEnd()) {
                    type = MEASURE_TIME_TAG_BEFORE_BEDTIME;
                }else if(getMidnightStart()!=getMidnightEnd()&&RealTime>=getMidnightStart()&&RealTime<=getMidnightEnd()) {
                    type = MEASURE_TIME_TAG_MIDNIGHT;
                }else{
                    Log.e("hss","晚餐前跨天 Error!!!");
                }
            }else{
                type = MEASURE_TIME_TAG_BEFORE_DINNER;
            }
        }else if(getDinnerAfterEnd()<getDinnerAfterStart()){
            Log.e("hss","晚餐后跨天--------->");
            if(RealTime>=getBreakFastBeforeStart()&&RealTime<=getBreakFastBeforeEnd()) {
                type = MEASURE_TIME_TAG_BEFORE_BREAKFAST;
            }else if(getBreakFastAfterStart()!=getBreakFastAfterEnd()&&RealTime>=getBreakFastAfterStart()&&RealTime<=getBreakFastAfterEnd()){
                type = MEASURE_TIME_TAG_AFTER_BREAKFAST;
            }else if(getLunchBeforeStart()!=getLunchBeforeEnd()&&RealTime>=getLunchBeforeStart()&&RealTime<=getLunchBeforeEnd()) {
                type = MEASURE_TIME_TAG_BEFORE_LUNCH;
            }else if(getLunchAfterStart()!=getLunchAfterEnd()&&RealTime>=getLunchAfterStart()&&RealTime<=getLunchAfterEnd()) {
                type = MEASURE_TIME_TAG_AFTER_LUNCH;
            }else if(getDinnerBeforeStart()!=getDinnerBeforeEnd()&&RealTime>=getDinnerBeforeStart()&&RealTime<=getDinnerBeforeEnd()) {
                type = MEASURE_TIME_TAG_BEFORE_DINNER;
            }else if(RealTime<getDinnerAfterStart()&&RealTime>getDinnerAfterEnd()) {
                if(getBedtimeBeforeStart()!=getBedtimeBeforeEnd()&&RealTime>=getBedtimeBeforeStart()&&RealTime<=getBedtimeBeforeEnd()) {
                    type = MEASURE_TIME_TAG_BEFORE_BEDTIME;
                }else if(getMidnightStart()!=getMidnightEnd()&&RealTime>=getMidnightStart()&&RealTime<=getMidnightEnd()) {
                    type = MEASURE_TIME_TAG_MIDNIGHT;
                }else{
                    Log.e("hss","晚餐后跨天 Error!!!");
                }
            }else{
                type = MEASURE_TIME_TAG_AFTER_DINNER;
            }
        }else if(getBedtimeBeforeEnd()<getBedtimeBeforeStart()){
            // With the values from setMealTimesDefault, bedtime-before ends at -1 and starts at
            // 22h, so this is the branch normally taken.
            Log.e("hss","睡前跨天--------->");
            if(RealTime>=getBreakFastBeforeStart()&&RealTime<=getBreakFastBeforeEnd()) {
                type = MEASURE_TIME_TAG_BEFORE_BREAKFAST;
            }else if(getBreakFastAfterStart()!=getBreakFastAfterEnd()&&RealTime>=getBreakFastAfterStart()&&RealTime<=getBreakFastAfterEnd()){
                type = MEASURE_TIME_TAG_AFTER_BREAKFAST;
            }else if(getLunchBeforeStart()!=getLunchBeforeEnd()&&RealTime>=getLunchBeforeStart()&&RealTime<=getLunchBeforeEnd()) {
                type = MEASURE_TIME_TAG_BEFORE_LUNCH;
            }else if(getLunchAfterStart()!=getLunchAfterEnd()&&RealTime>=getLunchAfterStart()&&RealTime<=getLunchAfterEnd()) {
                type = MEASURE_TIME_TAG_AFTER_LUNCH;
            }else if(getDinnerBeforeStart()!=getDinnerBeforeEnd()&&RealTime>=getDinnerBeforeStart()&&RealTime<=getDinnerBeforeEnd()) {
                type = MEASURE_TIME_TAG_BEFORE_DINNER;
            }else if(getDinnerAfterStart()!=getDinnerAfterEnd()&&RealTime>=getDinnerAfterStart()&&RealTime<=getDinnerAfterEnd()) {
                type = MEASURE_TIME_TAG_AFTER_DINNER;
            }else if(RealTime<getBedtimeBeforeStart()&&RealTime>getBedtimeBeforeEnd()) {
                // Inside the bedtime gap only the midnight window is left to try. With the
                // defaults, midnight starts at 0, so it covers the early hours of the gap.
                if(getMidnightStart()!=getMidnightEnd()&&RealTime>=getMidnightStart()&&RealTime<=getMidnightEnd()) {
                    type = MEASURE_TIME_TAG_MIDNIGHT;
                }else{
                    Log.e("hss","睡前跨天 Error!!!");
                }
            }else{
                // Example after setMealTimesDefault: 23:30 = 84,600,000 matches none of the
                // earlier windows and is not below the 79,200,000 start, so it returns 7. With the
                // getter fallbacks (end 3,599,999), 00:30 = 1,800,000 is not above the end either,
                // so it also returns 7, while 02:00 falls in the gap and matches midnight (1h to
                // 4h-1ms), returning 11.
                type = MEASURE_TIME_TAG_BEFORE_BEDTIME;
            }
        }else if(getMidnightEnd()<getMidnightStart()){
            Log.e("hss","凌晨跨天--------->");
            if(RealTime>=getBreakFastBeforeStart()&&RealTime<=getBreakFastBeforeEnd()) {
                type = MEASURE_TIME_TAG_BEFORE_BREAKFAST;
            }else if(getBreakFastAfterStart()!=getBreakFastAfterEnd()&&RealTime>=getBreakFastAfterStart()&&RealTime<=getBreakFastAfterEnd()){
                type = MEASURE_TIME_TAG_AFTER_BREAKFAST;
            }else if(getLunchBeforeStart()!=getLunchBeforeEnd()&&RealTime>=getLunchBeforeStart()&&RealTime<=getLunchBeforeEnd()) {
                type = MEASURE_TIME_TAG_BEFORE_LUNCH;
            }else if(getLunchAfterStart()!=getLunchAfterEnd()&&RealTime>=getLunchAfterStart()&&RealTime<=getLunchAfterEnd()) {
                type = MEASURE_TIME_TAG_AFTER_LUNCH;
            }else if(getDinnerBeforeStart()!=getDinnerBeforeEnd()&&RealTime>=getDinnerBeforeStart()&&RealTime<=getDinnerBeforeEnd()) {
                type = MEASURE_TIME_TAG_BEFORE_DINNER;
            }else if(getDinnerAfterStart()!=getDinnerAfterEnd()&&RealTime>=getDinnerAfterStart()&&RealTime<=getDinnerAfterEnd()) {
                type = MEASURE_TIME_TAG_AFTER_DINNER;
            }else if(getBedtimeBeforeStart()!=getBedtimeBeforeEnd()&&RealTime>=getBedtimeBeforeStart()&&RealTime<=getBedtimeBeforeEnd()) {
                type = MEASURE_TIME_TAG_BEFORE_BEDTIME;
            }else if(RealTime>=getMidnightStart()||RealTime<=getMidnightEnd()) {
                type = MEASURE_TIME_TAG_MIDNIGHT;
            }else{
                Log.e("hss","凌晨跨天 Error!!!");
            }
        }else{
            // No window wraps, so every window is checked as a plain inclusive range and the first
            // match wins.
            Log.e("hss","wakeup = " + getWakeUp());
            if(RealTime>=getBreakFastBeforeStart()&&RealTime<=getBreakFastBeforeEnd()) {
                type = MEASURE_TIME_TAG_BEFORE_BREAKFAST;
            }else if(getBreakFastAfterStart()!=getBreakFastAfterEnd()&&RealTime>=getBreakFastAfterStart()&&RealTime<=getBreakFastAfterEnd()){
                type = MEASURE_TIME_TAG_AFTER_BREAKFAST;
            }else if(getLunchBeforeStart()!=getLunchBeforeEnd()&&RealTime>=getLunchBeforeStart()&&RealTime<=getLunchBeforeEnd()) {
                type = MEASURE_TIME_TAG_BEFORE_LUNCH;
            }else if(getLunchAfterStart()!=getLunchAfterEnd()&&RealTime>=getLunchAfterStart()&&RealTime<=getLunchAfterEnd()) {
                type = MEASURE_TIME_TAG_AFTER_LUNCH;
            }else if(getDinnerBeforeStart()!=getDinnerBeforeEnd()&&RealTime>=getDinnerBeforeStart()&&RealTime<=getDinnerBeforeEnd()) {
                type = MEASURE_TIME_TAG_BEFORE_DINNER;
            }else if(getDinnerAfterStart()!=getDinnerAfterEnd()&&RealTime>=getDinnerAfterStart()&&RealTime<=getDinnerAfterEnd()) {
                type = MEASURE_TIME_TAG_AFTER_DINNER;
            }else if(getBedtimeBeforeStart()!=getBedtimeBeforeEnd()&&RealTime>=getBedtimeBeforeStart()&&RealTime<=getBedtimeBeforeEnd()) {
                type = MEASURE_TIME_TAG_BEFORE_BEDTIME;
            }else if(getMidnightStart()!=getMidnightEnd()&&RealTime>=getMidnightStart()&&RealTime<=getMidnightEnd()) {
                type = MEASURE_TIME_TAG_MIDNIGHT;
            }else {
                Log.e("hss","-------> Error!!!");
            }
        }
        return type;
    }

    /**
     * The key is the refreshed user id plus Key, and defaultValue is returned when that key is
     * absent. SharedPreferences throws ClassCastException if the key holds a different type, so it
     * must have been written with an Integer through setValue.
     */
    public static int getIntValue(String Key, int defaultValue){
        UserID = UserSPUtil.getUserID(MyApplication.getContext());
        return init().getInt(UserID+Key, defaultValue);
    }

    /**
     * The time setters take long, so their values box to Long and are written with putLong,
     * matching this getLong read.
     */
    public static long getLongValue(String Key, long defaultValue){
        UserID = UserSPUtil.getUserID(MyApplication.getContext());
        return init().getLong(UserID+Key, defaultValue);
    }

    public static int getFromActivity(){
        // Returns 0 when no source activity has been recorded for this user.
        return getIntValue(KEY_FROM_ACTIVITY,0);
    }

    public static void setFromActivity(int value){
        setValue(KEY_FROM_ACTIVITY,currentUserID(),value);
    }

    public static long getBreakFast(){
        return getLongValue(MEALTIME_BREAKFAST, 8*HOUR_MS);
    }

    public static void setBreakFast(long value){
        setValue(MEALTIME_BREAKFAST,currentUserID(),value);
    }

    public static long getBreakFastBeforeStart(){
        // Fallback 4h equals what setMealTimesDefault writes; the other meal-window getters below
        // follow the same default layout unless noted.
        return getLongValue(MEALTIME_BREAKFAST_BEFORE_START, 4*HOUR_MS);
    }

    public static void setBreakFastBeforeStart(long value){
        setValue(MEALTIME_BREAKFAST_BEFORE_START,currentUserID(),value);
    }

    public static long getBreakFastBeforeEnd(){
        // Fallback 9h - 1ms = 32,399,999, ending 1 ms before the after-breakfast fallback of 9h.
        return getLongValue(MEALTIME_BREAKFAST_BEFORE_END, 9*HOUR_MS - MS_MS);
    }

    public static void setBreakFastBeforeEnd(long value){
        setValue(MEALTIME_BREAKFAST_BEFORE_END,currentUserID(),value);
    }

    public static long getBreakFastAfterStart(){
        return getLongValue(MEALTIME_BREAKFAST_AFTER_START, 9 * HOUR_MS);
    }

    public static void setBreakFastAfterStart(long value){
        setValue(MEALTIME_BREAKFAST_AFTER_START,currentUserID(),value);
    }

    public static long getBreakFastAfterEnd(){
        return getLongValue(MEALTIME_BREAKFAST_AFTER_END, 11*HOUR_MS - MS_MS);
    }

    public static void setBreakFastAfterEnd(long value){
        setValue(MEALTIME_BREAKFAST_AFTER_END,currentUserID(),value);
    }

    public static long getLunch(){
        return getLongValue(MEALTIME_LUNCH, 13*HOUR_MS);
    }

    public static void setLunch(long value){
        setValue(MEALTIME_LUNCH,currentUserID(),value);
    }

    public static long getLunchBeforeStart(){
        // Fallback 11h follows the breakfast-after fallback end of 11h - 1ms with no gap.
        return getLongValue(MEALTIME_LUNCH_BEFORE_START, 11*HOUR_MS);
    }

    public static void setLunchBeforeStart(long value){
        setValue(MEALTIME_LUNCH_BEFORE_START,currentUserID(),value);
    }

    public static long getLunchBeforeEnd(){
        return getLongValue(MEALTIME_LUNCH_BEFORE_END, 14*HOUR_MS - MS_MS);
    }

    public static void setLunchBeforeEnd(long value){
        setValue(MEALTIME_LUNCH_BEFORE_END,currentUserID(),value);
    }

    public static long getLunchAfterStart(){
        return getLongValue(MEALTIME_LUNCH_AFTER_START, 14*HOUR_MS);
    }

    public static void setLunchAfterStart(long value){
        setValue(MEALTIME_LUNCH_AFTER_START,currentUserID(),value);
    }

    public static long getLunchAfterEnd(){
        return getLongValue(MEALTIME_LUNCH_AFTER_END, 16*HOUR_MS - MS_MS);
    }

    public static void setLunchAfterEnd(long value){
        setValue(MEALTIME_LUNCH_AFTER_END,currentUserID(),value);
    }

    public static long getDinner(){
        return getLongValue(MEALTIME_DINNER, 19*HOUR_MS);
    }

    public static void setDinner(long value){
        setValue(MEALTIME_DINNER,currentUserID(),value);
    }

    public static long getDinnerBeforeStart(){
        // Fallback 16h follows the lunch-after fallback end of 16h - 1ms with no gap.
        return getLongValue(MEALTIME_DINNER_BEFORE_START, 16*HOUR_MS);
    }

    public static void setDinnerBeforeStart(long value){
        setValue(MEALTIME_DINNER_BEFORE_START,currentUserID(),value);
    }

    public static long getDinnerBeforeEnd(){
        return getLongValue(MEALTIME_DINNER_BEFORE_END, 20*HOUR_MS - MS_MS);
    }

    public static void setDinnerBeforeEnd(long value){
        setValue(MEALTIME_DINNER_BEFORE_END,currentUserID(),value);
    }

    public static long getDinnerAfterStart(){
        return getLongValue(MEALTIME_DINNER_AFTER_START, 20*HOUR_MS);
    }

    public static void setDinnerAfterStart(long value){
        setValue(MEALTIME_DINNER_AFTER_START,currentUserID(),value);
    }

    public static long getDinnerAfterEnd(){
        return getLongValue(MEALTIME_DINNER_AFTER_END, 22*HOUR_MS - MS_MS);
    }

    public static void setDinnerAfterEnd(long value){
        setValue(MEALTIME_DINNER_AFTER_END,currentUserID(),value);
    }

    public static long getBedtimeBeforeStart(){
        // Fallback 22h follows the dinner-after fallback end of 22h - 1ms with no gap.
        return getLongValue(MEALTIME_BEDTIME_BEFORE_START, 22*HOUR_MS);
    }

    public static void setBedtimeBeforeStart(long value){
        setValue(MEALTIME_BEDTIME_BEFORE_START,currentUserID(),value);
    }

    public static long getBedtimeBeforeEnd(){
        // Fallback 1h - 1ms = 3,599,999, unlike the -1 that setMealTimesDefault writes. With
        // nothing stored, bedtime-before therefore still wraps but runs until 00:59:59.999.
        return getLongValue(MEALTIME_BEDTIME_BEFORE_END, HOUR_MS - MS_MS);
    }

    public static void setBedtimeBeforeEnd(long value){
        setValue(MEALTIME_BEDTIME_BEFORE_END,currentUserID(),value);
    }

    // 凌晨开始结束的时间
    public static long getMidnightStart(){
        // Fallback 1h, unlike the 0 written by setMealTimesDefault, so that with nothing stored
        // midnight begins right where the bedtime-before fallback ends.
        return getLongValue(MEALTIME_MIDNIGHT_START, HOUR_MS);
    }


    public static void setMidnightStart(long value){
        setValue(MEALTIME_MIDNIGHT_START,currentUserID(),value);
    }

    public static long getMidnightEnd(){
        // Fallback 4h - 1ms, the same as the written default, ending just before breakfast-before
        // starts.
        return getLongValue(MEALTIME_MIDNIGHT_END, 4*HOUR_MS - MS_MS);
    }

    public static void setMidnightEnd(long value){
        setValue(MEALTIME_MIDNIGHT_END,currentUserID(),value);
    }


    /**
     * init() runs before the key is built, so the key carries the current user's id.
     */
    public static Float getFloatValue(String key, Float defaultValue) {
        return init().getFloat(UserID + key, defaultValue);
    }

    /**
     * Adds no user prefix: callers pass the full key, as the JSON readers below do with
     * currentUserID() + KEY_.... Returns an empty string when the key is absent.
     */
    public static String getStringValue(String key) {
        return init().getString(key, new String());
    }


    /**
     * @param key  存取的
     * @param userid  当前的用户id
     * @param value 需要存取的 值
     */
    public static void setValue(String key, String userid, Object value) {
        SharedPreferences.Editor editor;
        // The boxed runtime type picks the put method and so fixes which getter can read the value
        // back; an int passed here is stored as Integer and cannot be read through getLongValue.
        if (value instanceof Integer) {
            editor = init().edit().putInt(userid + key, (Integer) value);
        } else if (value instanceof Long) {
            editor = init().edit().putLong(userid + key, (Long) value);
        } else if (value instanceof Boolean) {
            editor = init().edit().putBoolean(userid + key, (Boolean) value);
        } else if (value instanceof Float) {
            editor = init().edit().putFloat(userid + key, (Float) value);
        } else if (value instanceof String) {
            editor = init().edit().putString(userid + key, (String) value);
        } else {
            // A null value matches no branch and throws NullPointerException at value.getClass()
            // before this exception is built.
            throw new RuntimeException("Un support data type : " + value.getClass().getName());
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this sees the new value.
        editor.apply();
    }



    private static SharedPreferences init() {
        // The file is opened only once; later calls reuse the same instance.
        if (sp == null) {
            sp = MyApplication.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }
        // Refreshed on every call so that a user switch takes effect at the next read or write
        // without rebuilding sp.
        UserID = UserSPUtil.getUserID(MyApplication.getContext());
        return sp;
    }

    private static String currentUserID() {
        // Called only for its side effect of refreshing UserID.
        init();
        return UserID;
    }

    /*********************************单位相关***********************************/
    // 获取单位
    public static UnitBean getUnit()
    {
        UnitBean result = new UnitBean();
        Type type = new TypeToken<UnitBean>() {}.getType();
        Gson gson = new Gson();
        String unit = SPManager.getStringValue(currentUserID() + KEY_UNIT);
        // Gson returns null for an empty string, which is what getStringValue yields when nothing
        // is stored; the check below then supplies a new UnitBean.
        result = gson.fromJson(unit, type);
        if(result == null)
        {
            result = new UnitBean();
        }
        return result;
    }

    /*********************************发现文章相关***********************************/
    // 获取发现文章
    public static ArrayList<Data_Discover> getArticles()
    {
        ArrayList<Data_Discover> result = new ArrayList<Data_Discover>();
        Type type = new TypeToken<ArrayList<Data_Discover>>() {}.getType();
        Gson gson = new Gson();
        String data = SPManager.getStringValue(currentUserID() + KEY_DISCOVER);
        // No fallback follows, so the caller gets null when no articles are stored for this user.
        result = gson.fromJson(data, type);

        return result;
    }

    /*********************************目标血糖范围***********************************/
    // 获取目标血糖范围

    public static TargetRangeBean getBgRange()
    {
        TargetRangeBean  mTargetRangeBean =  new TargetRangeBean();

        Type type = new TypeToken<TargetRangeBean>() {}.getType();
        Gson gson = new Gson();

        String str_bgrange = SPManager.getStringValue(currentUserID() + KEY_BGRANGE);

        String  content = "{\"PostLow\":0,\"PostMax\":180,\"PostMin\":80,\"PreLow\":0,\"PreMax\":130,\"PreMin\":80}";

        // An empty string means no range is stored, so the built-in JSON above is parsed instead
        // and a non-null bean comes back.
        if(str_bgrange.equals(""))
        {
            str_bgrange = content;
        }
        mTargetRangeBean = gson.fromJson(str_bgrange, type);
        return mTargetRangeBean;
    }

    // 以下为体重相关
    public static ArrayList<Weight> getWeights()
    {
        ArrayList<Weight> weights = new ArrayList<>();
        Type type = new TypeToken<ArrayList<Weight>>(){}.getType();
        Gson gson = new Gson();
        // Null when nothing is stored, which the check below replaces with an empty list.
        weights = gson.fromJson(SPManager.getStringValue(currentUserID() + KEY_WEIGHT), type);
        if (weights == null) {
            weights = new ArrayList<>();
        }
        // Sorts newest first by measure time; Long.compare avoids the overflow that subtracting
        // two long timestamps could cause.
        Collections.sort(weights, new Comparator<Weight>() {
            @Override
            public int compare(Weight left, Weight right) {
                // 按由大到小排序
                return Long.compare(right.getMeasureDateTime(), left.getMeasureDateTime());
            }
        });
        return weights;
    }

    // 以下为糖化血红蛋白相关
    public static ArrayList<HBA1CData> getHba1cDatas()
    {
        ArrayList<HBA1CData> hba1cs = new ArrayList<>();
        ArrayList<HBA1CData> hba1cs_active = new ArrayList<>();
        Type type = new TypeToken<ArrayList<HBA1CData>>(){}.getType();
        Gson gson = new Gson();
        // Null when nothing is stored, which the check below replaces with an empty list before
        // sorting.
        hba1cs = gson.fromJson(SPManager.getStringValue(currentUserID() + KEY_HBA1C), type);
        if (hba1cs == null) {
            hba1cs = new ArrayList<>();
        }
        Collections.sort(hba1cs, new Comparator<HBA1CData>() {
            @Override
            public int compare(HBA1CData left, HBA1CData right) {
                // 按由大到小排序
                return Long.compare(right.getMeasureDateTime(), left.getMeasureDateTime());
            }
        });

        // Filtering after the sort keeps the newest-first order; only entries whose getIsActive()
        // is 1 are returned, and every entry is logged.
        for(int i=0;i<hba1cs.size();i++){
            if(hba1cs.get(i).getIsActive()==1){
                hba1cs_active.add(hba1cs.get(i));
            }
            Log.e("hss","hba1cs="+i+"。。。。。。。。"+hba1cs.get(i).getMeasureDateTime());
        }

        return hba1cs_active;
    }

    // 以下是提醒相关
    public static ReminderDataClass getReminder()
    {
        // Gson returns null when no reminders are stored, and a fresh ReminderDataClass is
        // substituted below.
        ReminderDataClass reminders = new ReminderDataClass();
        Type type = new TypeToken<ReminderDataClass>(){}.getType();
        Gson gson = new Gson();
        reminders = gson.fromJson(SPManager.getStringValue(currentUserID() + KEY_REMINDER), type);
        if(reminders == null)
        {
            reminders = new ReminderDataClass();
        }
        return reminders;
    }

    // 以下是我的计划相关
    public static ArrayList<ArrayList<Data_TB_MyPlan_Eidt>> getPlan()
    {
        // Outer list index 0 is Sunday through index 6 Saturday; a day with no stored string adds
        // null at its index rather than an empty list.
        ArrayList<ArrayList<Data_TB_MyPlan_Eidt>> res = new ArrayList<ArrayList<Data_TB_MyPlan_Eidt>>();
        // The token describes a single day's list; the outer week list is assembled by hand from
        // the seven parses.
        Type type = new TypeToken<ArrayList<Data_TB_MyPlan_Eidt>>() {}.getType();
        Gson gson = new Gson();

        ArrayList<Data_TB_MyPlan_Eidt> sunday = gson.fromJson(SPManager.getStringValue(currentUserID() + KEY_PLAN_DAY_PREFIX + SUNDAY), type);
        ArrayList<Data_TB_MyPlan_Eidt> monday = gson.fromJson(SPManager.getStringValue(currentUserID() + KEY_PLAN_DAY_PREFIX + MONDAY), type);
        ArrayList<Data_TB_MyPlan_Eidt> tuesday = gson.fromJson(SPManager.getStringValue(currentUserID() + KEY_PLAN_DAY_PREFIX + TUESDAY), type);
        ArrayList<Data_TB_MyPlan_Eidt> webdsday = gson.fromJson(SPManager.getStringValue(currentUserID() + KEY_PLAN_DAY_PREFIX + WENSDAY), type);
        ArrayList<Data_TB_MyPlan_Eidt> thusday = gson.fromJson(SPManager.getStringValue(currentUserID() + KEY_PLAN_DAY_PREFIX + THURSDAY), type);
        ArrayList<Data_TB_MyPlan_Eidt> friday = gson.fromJson(SPManager.getStringValue(currentUserID() + KEY_PLAN_DAY_PREFIX + FRIDAY), type);
        ArrayList<Data_TB_MyPlan_Eidt> saturday = gson.fromJson(SPManager.getStringValue(currentUserID() + KEY_PLAN_DAY_PREFIX + SATURDAY), type);

        res.add(sunday);
        res.add(monday);
        res.add(tuesday);
        res.add(webdsday);
        res.add(thusday);
        res.add(friday);
        res.add(saturday);

        return res;
    }
}
