/*
 * Reads glucose readings and their linked medication, food and exercise rows from the local
 * database through DataBaseTools and turns them into display and upload objects. Every query
 * passes a hand-built where clause, often with an "order by" appended, to selectData, then copies
 * cursor columns into model objects and closes the cursor in a finally block. Timestamps are
 * stored in seconds and multiplied by 1000 before they go into a Calendar. The history builders
 * walk readings newest first and insert a day header item (type 1) before the reading items (type
 * 2) whenever a reading falls before the previous one's first_time value. One shared instance
 * holds the Context and the DataBaseTools used by every method.
 */
package com.ellelor.iglucopro.activity.history.dao;

import android.content.Context;
import android.database.Cursor;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.history.model.History_Data;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_BGResult;
import com.ellelor.iglucopro.datebase.Data_TB_BGResult_Grid;
import com.ellelor.iglucopro.datebase.Data_TB_Exercised;
import com.ellelor.iglucopro.datebase.Data_TB_Food;
import com.ellelor.iglucopro.datebase.Data_TB_OfflineData;
import com.ellelor.iglucopro.datebase.Data_TB_RecordMeds;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;
import com.orhanobut.logger.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 历史数据的获取
 */
public class HistoryDataQuery {
    /**
     * Helper that every query goes through; it is assigned once in the constructor, so the null
     * checks in the public methods only matter if that assignment is ever removed.
     */
    private DataBaseTools dbTools = null;
    /**
     * Context kept from the first getInstance call; used for the current user ID and for weekday
     * strings even in methods that also receive a Context argument.
     */
    private Context context;

    /**
     * Lazily created shared instance; every later caller gets the same object whatever Context it
     * passes.
     */
    private static HistoryDataQuery instance;

    /**
     * Creates the instance on first use only; the Context given on that first call is the one
     * stored, and later arguments are ignored.
     */
    public static HistoryDataQuery getInstance(Context context) {
        if (instance == null) {
            instance = new HistoryDataQuery(context);
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to build the object; the DataBaseTools is
     * created here with the same Context.
     */
    private HistoryDataQuery(Context context) {
        this.context = context;
        dbTools = new DataBaseTools(context);
    }

    /**
     * 指定时间段（从begin_time到end_time）内血糖数据的条数是否大于1（不包括begin_time和end_time）
     */
    private boolean hasMultipleReadingsBetween(long end_time, long end_time_takemed, long begin_time_takemed) {
        // Takes every reading of the current user with a value from 0 to 600 and a time at or
        // before end_time, newest first, and counts those strictly inside the open interval
        // (begin_time_takemed, end_time_takemed). The callers pass the previous reading's
        // first_time as the upper bound and the value derived from the current reading's time as
        // the lower bound.
        boolean result = false;

        // Only end_time limits the query; the narrower interval is applied in Java on each row, so
        // all older rows are read even when the interval is short.
        Cursor bg_data = dbTools.selectData("TABLE_TB_BGRESULT", null, "(BGRESULT_USERID = '" + UserSPUtil.getUserID(context) + "') AND "
                        + "BGRESULT_MEASUREVALUE<= 600 AND BGRESULT_MEASUREVALUE>= 0 AND BGRESULT_MEASURETIME<="
                        + end_time + " order by BGRESULT_MEASURETIME DESC", true);
        // Number of rows inside the interval; it stays 0 if the cursor is null, empty, or throws
        // partway through.
        int count = 0;
        try {
            if (bg_data != null) {
                // On an empty cursor moveToFirst returns false and getCount is 0, so the loop body
                // never runs and no column is read.
                bg_data.moveToFirst();
                for (int i = 0; i < bg_data.getCount(); i++) {
                    long measure_time = bg_data.getLong(bg_data.getColumnIndex("BGRESULT_MEASURETIME"));
                    // Both bounds are exclusive: with bounds 100 and 200, readings at 100 and 200
                    // are not counted, while 150 is.
                    if (measure_time > begin_time_takemed && measure_time < end_time_takemed) {
                        count++;
                    }
                    // The loop runs exactly getCount times, and the isLast guard keeps the last
                    // pass from stepping past the final row, so each row is read once.
                    if (!bg_data.isLast()) {
                        bg_data.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d("DB exception");
        } finally {
            if (bg_data != null) {
                bg_data.close();
            }
        }

        // More than one reading is required: a count of 1 returns false, while 2 or more return
        // true. For example, readings at 120, 150 and 180 with bounds 100 and 200 give a count of
        // 3 and therefore true.
        if (count > 1) {
            result = true;
        }

        return result;
    }

    /**
     * 字符串转时间
     */
    private Date parseDate(String str) {
        // Parses a "year/month/day" string built by getBgResultGrids, using the default locale and
        // time zone, into a Date at midnight of that day. A new formatter is made on every call.
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        Date date = null;
        try {
            // A string that does not match the pattern is logged, and the method returns null
            // instead of throwing, so callers can receive a null measure date.
            date = df.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Looks up one reading by its BGRESULT_UUID and adds its active medication, food and exercise
     * rows, all found with the same bgId.
     */
    public Data_TB_BGResult getBgResult(String bgId) {
        // Returned even when no row matches; the caller then gets a fresh object with only the
        // three related lists filled.
        Data_TB_BGResult result = new Data_TB_BGResult();
        if (dbTools != null) {
            Cursor bg_data = dbTools.selectData("TABLE_TB_BGRESULT", null, "BGRESULT_UUID = '" + bgId + "'");
            try {
                // Only the first matching row is copied; any later rows sharing the UUID are
                // ignored.
                if (bg_data != null && bg_data.getCount() > 0) {
                    bg_data.moveToFirst();

                    result.setServiceBgDataUUID(bg_data.getString(bg_data.getColumnIndex("BGRESULT_UUID")));
                    // The client ID is set to an empty string here and BGRESULT_CLIENTID is not
                    // read, unlike getBgResultByClientId; the user ID comes from the stored
                    // Context rather than from the row.
                    result.setClientBgDataUUID("");
                    result.setUserID(UserSPUtil.getUserID(context));
                    result.setMeasureValue(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_MEASUREVALUE")));
                    result.setMeasureTime(bg_data.getLong(bg_data.getColumnIndex("BGRESULT_MEASURETIME")));
                    result.setMeasureType(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_MEASURETYPE")));
                    result.setMeasureTimeTag(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_MEASURETIMETAG")));
                    result.setDeviceType(bg_data.getString(bg_data.getColumnIndex("BGRESULT_DEVICETYPE")));
                    result.setmDeviceId(bg_data.getString(bg_data.getColumnIndex("BGRESULT_DEVICEID")));
                    result.setNote(bg_data.getString(bg_data.getColumnIndex("BGRESULT_NOTE")));
                    result.setVoiceAttachUrl(bg_data.getString(bg_data.getColumnIndex("BGRESULT_VOICEATTACHURL")));
                    result.setVoiceAttachPath(bg_data.getString(bg_data.getColumnIndex("BGRESULT_VOICEATTACHPATH")));

                    result.setTakeMedsStatus(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_TAKEMEDSSTATUS")));
                    result.setTakeInsulinStatus(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_TAKEINSULINSTATUS")));
                    result.setExercisedStatus(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_EXERCISEDSTATUS")));

                }
            } catch (Exception e) {

                e.printStackTrace();
            } finally {
                if (bg_data != null) {
                    bg_data.close();
                }
            }

            // These three lookups run after the cursor is closed and whether or not a row was
            // found, so they can return data even for a UUID absent from the result table.
            result.setMedMaps(getMedicationRecords(bgId));
            result.setFoodDatas(getFoodsByBgId(bgId));
            result.setExerciseds(getExercisesByBgId(bgId));
        }
        return result;
    }

    /**
     * Lists offline readings with a time no later than Method.getTS(), newest first, each marked
     * with select status 0. There is no user condition in this query.
     */
    public ArrayList<Data_TB_OfflineData> getOfflineDataList() {
        ArrayList<Data_TB_OfflineData> result = new ArrayList<Data_TB_OfflineData>();
        // The time bound and the order clause are joined into the where string, so the ordering
        // depends on selectData passing the string through unchanged.
        Cursor off_datas = dbTools.selectData("TABLE_TB_OFFLINEDATA", null, "OFFLINEDATA_MEASURETIME<="
                + Method.getTS() + " order by OFFLINEDATA_MEASURETIME DESC");
        try {
            if (off_datas != null && off_datas.getCount() > 0) {
                // moveToNext starts from before the first row, so the first row is included
                // without an explicit moveToFirst.
                while (off_datas.moveToNext()) {
                    Data_TB_OfflineData temp = new Data_TB_OfflineData();
                    temp.setMeasureTimeTag(off_datas.getInt(off_datas.getColumnIndex("OFFLINEDATA_MEASURETIMETAG")));
                    temp.setMeasureTime(off_datas.getLong(off_datas.getColumnIndex("OFFLINEDATA_MEASURETIME")));
                    temp.setmDeviceId(off_datas.getString(off_datas.getColumnIndex("OFFLINEDATA_DEVICEID")));
                    temp.setMeasureValue(off_datas.getInt(off_datas.getColumnIndex("OFFLINEDATA_MEASUREVALUE")));
                    temp.setMeasureType(off_datas.getInt(off_datas.getColumnIndex("OFFLINEDATA_MEASURETYPE")));
                    temp.setClientBgDataUUID(off_datas.getString(off_datas.getColumnIndex("OFFLINEDATA_CLIENTID")));

                    // Every item starts with select status 0; nothing in this class sets any other
                    // value.
                    temp.setSelectStatus(0);
                    result.add(temp);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            if (off_datas != null) {
                off_datas.close();
            }
        }

        return result;
    }

    /**
     * Groups up to 100 of the user's readings taken at or before start_time into per-day grids,
     * newest day first. Each grid holds eight lists chosen by the reading's time tag, plus the
     * weekday string, the "MM/dd" date, the year and a parsed Date.
     */
    public ArrayList<Data_TB_BGResult_Grid> getBgResultGrids(Context context, long start_time) {
        ArrayList<Data_TB_BGResult_Grid> grids = new ArrayList<Data_TB_BGResult_Grid>();

        // The cursor query keeps values up to 600 but, unlike hasMultipleReadingsBetween, has no
        // lower bound on the value.
        if (dbTools != null) {
            // 查询血糖历史数据
            Cursor bg_data = dbTools.selectData("TABLE_TB_BGRESULT", null, "(BGRESULT_USERID = '" + UserSPUtil.getUserID(context) + "') AND "
                            + "BGRESULT_MEASUREVALUE<= 600 AND BGRESULT_MEASURETIME<="
                            + start_time + " order by BGRESULT_MEASURETIME DESC", true);

            try {
                if (bg_data != null && bg_data.getCount() > 0) {
                    // Used only to read the weekday, day, month and year of each reading in the
                    // device's default zone.
                    Calendar c = Calendar.getInstance();
                    c.setTimeZone(TimeZone.getDefault());

                    // These eight lists belong to the grid that is currently being filled; the
                    // names are reassigned to fresh lists whenever a new day starts.
                    ArrayList<Data_TB_BGResult> lunch_pre_datas = new ArrayList<Data_TB_BGResult>();
                    ArrayList<Data_TB_BGResult> lunch_post_datas = new ArrayList<Data_TB_BGResult>();
                    ArrayList<Data_TB_BGResult> breakfast_pre_datas = new ArrayList<Data_TB_BGResult>();
                    ArrayList<Data_TB_BGResult> breakfast_post_datas = new ArrayList<Data_TB_BGResult>();
                    ArrayList<Data_TB_BGResult> dinner_pre_datas = new ArrayList<Data_TB_BGResult>();
                    ArrayList<Data_TB_BGResult> dinner_post_datas = new ArrayList<Data_TB_BGResult>();
                    ArrayList<Data_TB_BGResult> bedtime_datas = new ArrayList<Data_TB_BGResult>();
                    ArrayList<Data_TB_BGResult> snack_datas = new ArrayList<Data_TB_BGResult>();

                    // count limits the rows read to 100; first_time starts at 0, so the first
                    // reading never counts as a new day and fills the initial grid through the
                    // same-day branch.
                    int count = 0;
                    long first_time = 0;
                    String timeStr = "";
                    // The first grid is wired to the first set of lists before any row is read, so
                    // readings added in the same-day branch show up in it.
                    Data_TB_BGResult_Grid grid = new Data_TB_BGResult_Grid();
                    grid.setDinner_post_datas(dinner_post_datas);
                    grid.setDinner_pre_datas(dinner_pre_datas);
                    grid.setLunch_post_datas(lunch_post_datas);
                    grid.setLunch_pre_datas(lunch_pre_datas);
                    grid.setBreakfast_post_datas(breakfast_post_datas);
                    grid.setBreakfast_pre_datas(breakfast_pre_datas);
                    grid.setSnack_datas(snack_datas);
                    grid.setBedtime_datas(bedtime_datas);
                    // moveToNext is evaluated before the count check, so after 100 rows the cursor
                    // has moved once more but that row is not read.
                    while (bg_data.moveToNext() && count < 100) {
                        count++;
                        Data_TB_BGResult temp = new Data_TB_BGResult();
                        // Seconds since the epoch; the same column is read again into temp a few
                        // lines below.
                        long measure_time = bg_data.getLong(bg_data.getColumnIndex("BGRESULT_MEASURETIME"));
                        temp.setUserID(UserSPUtil.getUserID(context));
                        temp.setTakeInsulinStatus(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_TAKEINSULINSTATUS")));
                        temp.setTakeMedsStatus(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_TAKEMEDSSTATUS")));
                        temp.setClientBgDataUUID(bg_data.getString(bg_data.getColumnIndex("BGRESULT_CLIENTID")));
                        temp.setCarb(bg_data.getString(bg_data.getColumnIndex("BGRESULT_CARB")));

                        temp.setDeviceType(bg_data.getString(bg_data.getColumnIndex("BGRESULT_DEVICETYPE")));
                        temp.setmDeviceId(bg_data.getString(bg_data.getColumnIndex("BGRESULT_DEVICEID")));
                        temp.setMeasureTimeTag(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_MEASURETIMETAG")));
                        temp.setMeasureTime(bg_data.getLong(bg_data.getColumnIndex("BGRESULT_MEASURETIME")));
                        temp.setMeasureType(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_MEASURETYPE")));
                        temp.setMeasureValue(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_MEASUREVALUE")));
                        temp.setVoiceAttachUrl(bg_data.getString(bg_data.getColumnIndex("BGRESULT_VOICEATTACHURL")));

                        temp.setServiceBgDataUUID(bg_data.getString(bg_data.getColumnIndex("BGRESULT_UUID")));

                        // first_time was taken from the previous, newer reading; a smaller
                        // measure_time means an earlier day has begun. For example, if the
                        // previous reading gives a first_time of 86400 and this reading is at
                        // 80000, a new grid starts.
                        if (measure_time < first_time) {
                            // The finished grid for the previous day is added before new lists are
                            // made, so no list is shared between two grids.
                            grids.add(grid);

                            // New list objects are needed because the old grid still refers to the
                            // previous ones; clearing them instead would empty the grid just
                            // added.
                            lunch_pre_datas = new ArrayList<Data_TB_BGResult>();
                            lunch_post_datas = new ArrayList<Data_TB_BGResult>();
                            breakfast_pre_datas = new ArrayList<Data_TB_BGResult>();
                            breakfast_post_datas = new ArrayList<Data_TB_BGResult>();
                            dinner_pre_datas = new ArrayList<Data_TB_BGResult>();
                            dinner_post_datas = new ArrayList<Data_TB_BGResult>();
                            bedtime_datas = new ArrayList<Data_TB_BGResult>();
                            snack_datas = new ArrayList<Data_TB_BGResult>();

                            // 新的一组
                            grid = new Data_TB_BGResult_Grid();

                            // 获取日期属性
                            c.setTimeInMillis(measure_time * 1000);

                            // Calendar numbers days from Sunday = 1 to Saturday = 7, so 2 maps to
                            // Mon and 1 to Sun.
                            int dayInWeek = c.get(Calendar.DAY_OF_WEEK);
                            if (dayInWeek == 2) {
                                grid.setDay(this.context.getResources().getString(R.string.Mon));
                            } else if (dayInWeek == 3) {
                                grid.setDay(this.context.getResources().getString(R.string.Tues));
                            } else if (dayInWeek == 4) {
                                grid.setDay(this.context.getResources().getString(R.string.Wed));
                            } else if (dayInWeek == 5) {
                                grid.setDay(this.context.getResources().getString(R.string.Thur));
                            } else if (dayInWeek == 6) {
                                grid.setDay(this.context.getResources().getString(R.string.Fri));
                            } else if (dayInWeek == 7) {
                                grid.setDay(this.context.getResources().getString(R.string.Sat));
                            } else if (dayInWeek == 1) {
                                grid.setDay(this.context.getResources().getString(R.string.Sun));
                            }

                            // Calendar.MONTH is zero-based, so one is added: a MONTH of 0 becomes
                            // 1.
                            int date_day = c.get(Calendar.DAY_OF_MONTH);
                            int date_month = c.get(Calendar.MONTH) + 1;
                            int date_year = c.get(Calendar.YEAR);

                            // The day and month are zero-padded to two digits and joined as
                            // "MM/dd". For example, day 7 and month 3 give "03/07", and day 15 and
                            // month 11 give "11/15".
                            if (date_day < 10) {
                                timeStr = "0" + date_day;
                            } else {
                                timeStr = "" + date_day;
                            }
                            if (date_month < 10) {
                                timeStr = "0" + date_month + "/" + timeStr;
                            } else {
                                timeStr = date_month + "/" + timeStr;
                            }
                            grid.setDate(timeStr);
                            grid.setYear(date_year);
                            // Passing "year/MM/dd" to parseDate gives a Date at local midnight of
                            // that day, or null if parsing fails.
                            grid.setMeasureDate(parseDate(date_year + "/" + timeStr));

                            // The time tag chooses the list: 1 and 2 go to breakfast pre and post,
                            // 3 and 4 to lunch, 5 and 6 to dinner, 7 to bedtime and 8 to snack.
                            // Any other tag leaves the reading out of every list, although it
                            // still counts toward the 100.
                            switch (temp.getMeasureTimeTag()) {
                                case 1:
                                    breakfast_pre_datas.add(temp);
                                    break;
                                case 2:
                                    breakfast_post_datas.add(temp);
                                    break;
                                case 3:
                                    lunch_pre_datas.add(temp);
                                    break;
                                case 4:
                                    lunch_post_datas.add(temp);
                                    break;
                                case 5:
                                    dinner_pre_datas.add(temp);
                                    break;
                                case 6:
                                    dinner_post_datas.add(temp);
                                    break;
                                case 7:
                                    bedtime_datas.add(temp);
                                    break;
                                case 8:
                                    snack_datas.add(temp);
                                    break;
                            }

                            // The new grid was created empty, so the fresh lists are attached
                            // here, after this day's first reading has been added to one of them.
                            grid.setBedtime_datas(bedtime_datas);
                            grid.setSnack_datas(snack_datas);
                            grid.setBreakfast_pre_datas(breakfast_pre_datas);
                            grid.setBreakfast_post_datas(breakfast_post_datas);
                            grid.setLunch_pre_datas(lunch_pre_datas);
                            grid.setLunch_post_datas(lunch_post_datas);
                            grid.setDinner_pre_datas(dinner_pre_datas);
                            grid.setDinner_post_datas(dinner_post_datas);

                            // When this is the last row of the cursor, the current grid is added
                            // now, because no later row will trigger the add at the start of a new
                            // day.
                            if (bg_data.getCount() == bg_data.getPosition() + 1) {
                                grids.add(grid);
                            }
                        } else {
                            // Same-day branch, also taken for the very first row because
                            // first_time is 0. The weekday and date are overwritten with each
                            // reading, so they stay on this day.
                            c.setTimeInMillis(measure_time * 1000);
                            // 获取日期属性
                            int dayInWeek = c.get(Calendar.DAY_OF_WEEK);

                            if (dayInWeek == 2) {
                                grid.setDay(this.context.getResources().getString(R.string.Mon));
                            } else if (dayInWeek == 3) {
                                grid.setDay(this.context.getResources().getString(R.string.Tues));
                            } else if (dayInWeek == 4) {
                                grid.setDay(this.context.getResources().getString(R.string.Wed));
                            } else if (dayInWeek == 5) {
                                grid.setDay(this.context.getResources().getString(R.string.Thur));
                            } else if (dayInWeek == 6) {
                                grid.setDay(this.context.getResources().getString(R.string.Fri));
                            } else if (dayInWeek == 7) {
                                grid.setDay(this.context.getResources().getString(R.string.Sat));
                            } else if (dayInWeek == 1) {
                                grid.setDay(this.context.getResources().getString(R.string.Sun));
                            }

                            int date_day = c.get(Calendar.DAY_OF_MONTH);
                            int date_month = c.get(Calendar.MONTH) + 1;
                            int date_year = c.get(Calendar.YEAR);

                            if (date_day < 10) {
                                timeStr = "0" + date_day;
                            } else {
                                timeStr = "" + date_day;
                            }
                            if (date_month < 10) {
                                timeStr = "0" + date_month + "/" + timeStr;
                            } else {
                                timeStr = date_month + "/" + timeStr;
                            }

                            grid.setDate(timeStr);
                            grid.setYear(date_year);
                            grid.setMeasureDate(parseDate(date_year + "/" + timeStr));

                            // The lists here are the ones already attached to the current grid, so
                            // adding to them updates the grid in place.
                            switch (temp.getMeasureTimeTag()) {
                                case 1:
                                    breakfast_pre_datas.add(temp);
                                    break;
                                case 2:
                                    breakfast_post_datas.add(temp);
                                    break;
                                case 3:
                                    lunch_pre_datas.add(temp);
                                    break;
                                case 4:
                                    lunch_post_datas.add(temp);
                                    break;
                                case 5:
                                    dinner_pre_datas.add(temp);
                                    break;
                                case 6:
                                    dinner_post_datas.add(temp);
                                    break;
                                case 7:
                                    bedtime_datas.add(temp);
                                    break;
                                case 8:
                                    snack_datas.add(temp);
                                    break;
                            }

                            // Same end-of-cursor flush as in the new-day branch. After either
                            // branch, first_time is recomputed from this reading's time and
                            // compared with the next row's time.
                            if (bg_data.getCount() == bg_data.getPosition() + 1) {
                                grids.add(grid);
                            }
                        }
                        // 轉換成本地時間，並取找當天开始的时间
                        first_time = Method.BirthdayToLong(Method.LongToBirthday(measure_time));
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
            } finally {
                if (bg_data != null) {
                    bg_data.close();
                }
            }
        }

        // Returns an empty list when the cursor is null or empty, or when an exception happens
        // before the first grid is added.
        return grids;
    }

    /**
     * Searches readings by keyword in four ways: readings linked to medication rows whose brand
     * name equals the keyword, readings linked to food rows with that exact name, readings whose
     * note equals it, and readings whose time tag matches a phrase found in it. The output uses
     * the same header and reading layout as getAllHistory.
     */
    public ArrayList<History_Data> getHistoryByKeyword(Context context, String Keyword) {
        ArrayList<History_Data> result = new ArrayList<History_Data>();
        if (dbTools != null) {
            // The blood sugar unit is read once and stamped on every reading item.
            String unit_string = SPManager.getUnit().getBloodSugar();
            // Current time in seconds, matching the stored measure times; it is the end bound
            // given to hasMultipleReadingsBetween.
            long now_ts = new Date().getTime() / 1000;
            // 关键字放入SQL字符串前转义单引号
            String escapedKeyword = Keyword.replace("'", "''");
            // 先去用药表查是否有当前关键字的用药记录
            Cursor bg_data = dbTools.selectData("TABLE_TB_RECORDMEDS", null, "RECORDMEDS_BRANDNAME = '" + escapedKeyword + "'"
                    + " order by RECORDMEDS_TS DESC", true);
            // Reading UUIDs linked to matching medication rows, newest medication first.
            List<String> bg_ids = new ArrayList<String>();
            try {
                if (bg_data != null && bg_data.getCount() > 0) {
                    // Collects at most 500 distinct IDs; contains() skips duplicates, so a reading
                    // with several matching medication rows is listed once.
                    while (bg_data.moveToNext() && bg_ids.size() < 500) {
                        String bgId = bg_data.getString(bg_data.getColumnIndex("RECORDMEDS_BGDATAUUID"));
                        if (!bg_ids.contains(bgId)) {
                            bg_ids.add(bgId);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bg_data != null) {
                    bg_data.close();
                }
            }
            // Reading IDs from food rows whose name equals the keyword, collected with the same
            // 500 cap and the same de-duplication.
            List<String> food_ids = new ArrayList<String>();
            // 去食物表查是否有当前关键字的记录
            Cursor food_data = dbTools.selectData("TABLE_TB_FOOD", null, "FOOD_NAME = '" + escapedKeyword + "'"
                    + " order by FOOD_TS DESC", true);
            try {
                if (food_data != null && food_data.getCount() > 0) {
                    // The food table links to readings through FOOD_BGDATAID, while the medication
                    // table uses RECORDMEDS_BGDATAUUID.
                    while (food_data.moveToNext() && food_ids.size() < 500) {
                        String bgId = food_data.getString(food_data.getColumnIndex("FOOD_BGDATAID"));
                        if (!food_ids.contains(bgId)) {
                            food_ids.add(bgId);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (food_data != null) {
                    food_data.close();
                }
            }
            // Each ID list becomes a chain of "BGRESULT_UUID= 'id'" terms joined by OR. For
            // example, medication IDs a and b with food ID c give "BGRESULT_UUID= 'a' OR
            // BGRESULT_UUID= 'b' OR BGRESULT_UUID= 'c'".
            String med_search = "";
            String food_search = "";
            /* ids_search记录了用药或食物表中有关键字的血糖记录的id，供后面查询血糖表使用 */
            String ids_search = "";
            // An ID that appears in both lists produces two identical terms, which match the same
            // row.
            for (int i = 0; i < bg_ids.size(); i++) {
                if (med_search.equals("")) {
                    med_search = "BGRESULT_UUID= '" + bg_ids.get(i) + "'";
                } else {
                    med_search = med_search + " OR BGRESULT_UUID= '" + bg_ids.get(i) + "'";
                }
            }
            for (int i = 0; i < food_ids.size(); i++) {
                if (food_search.equals("")) {
                    food_search = "BGRESULT_UUID= '" + food_ids.get(i) + "'";
                } else {
                    food_search = food_search + " OR BGRESULT_UUID= '" + food_ids.get(i) + "'";
                }
            }

            // The combined ID clause is empty only when neither table had a match; the query below
            // then leaves out the ID part.
            if (!med_search.equals("")) {
                if (!food_search.equals("")) {
                    ids_search = med_search + " OR " + food_search;
                } else {
                    ids_search = med_search;
                }
            } else {
                ids_search = food_search;
            }


            // Maps English phrases in the keyword to a time tag, case-insensitively. For example,
            // "Before Lunch" contains "before" and "lunch", so it gives 3. When no phrase matches,
            // the tag stays 0 and 0 is what the query compares against.
            String word_lowercase = Keyword.toLowerCase();
            int type_measuretime_tag = 0;
            // Order matters: the "before" checks come first within each meal, so "before or after
            // breakfast" gives 1. "bedtime" is checked before snack, and "snack" alone, without
            // "after", leaves the tag at 0.
            if (word_lowercase.contains("before") && word_lowercase.contains("breakfast")) {
                type_measuretime_tag = 1;
            } else if (word_lowercase.contains("after") && word_lowercase.contains("breakfast")) {
                type_measuretime_tag = 2;
            } else if (word_lowercase.contains("before") && word_lowercase.contains("lunch")) {
                type_measuretime_tag = 3;
            } else if (word_lowercase.contains("after") && word_lowercase.contains("lunch")) {
                type_measuretime_tag = 4;
            } else if (word_lowercase.contains("before") && word_lowercase.contains("dinner")) {
                type_measuretime_tag = 5;
            } else if (word_lowercase.contains("after") && word_lowercase.contains("dinner")) {
                type_measuretime_tag = 6;
            } else if (word_lowercase.contains("bedtime")) {
                type_measuretime_tag = 7;
            } else if (word_lowercase.contains("after") && word_lowercase.contains("snack")) {
                type_measuretime_tag = 8;
            } else if (word_lowercase.contains("random")) {
                type_measuretime_tag = 9;
            } else if (word_lowercase.contains("fasting")) {
                type_measuretime_tag = 10;
            } else if (word_lowercase.contains("nighttime")) {
                type_measuretime_tag = 11;
            }


            // Joins the user condition, the ID terms, the note equality and the tag equality, in
            // that order, and sorts newest first.
            String search_str = "";
            // With no ID terms, only the note and tag conditions follow the user condition.
            if (ids_search.equals("")) {
                search_str = "(BGRESULT_USERID = '"
                        + UserSPUtil.getUserID(context) + "') AND BGRESULT_NOTE = '" + escapedKeyword
                        + "' OR BGRESULT_MEASURETIMETAG = " + type_measuretime_tag + " order by "
                        + "BGRESULT_MEASURETIME DESC";
            } else {
                search_str = "(BGRESULT_USERID = '" + UserSPUtil.getUserID(context)
                        + "') AND " + ids_search + " OR BGRESULT_NOTE = '" + escapedKeyword
                        + "' OR BGRESULT_MEASURETIMETAG = " + type_measuretime_tag + " order by "
                        + "BGRESULT_MEASURETIME DESC";
            }

            // The query has no value filter, so readings above 600 are dropped inside the loop
            // instead.
            Cursor query_data = dbTools.selectData("TABLE_TB_BGRESULT", null, search_str, true);
            try {
                if (query_data != null && query_data.getCount() > 0) {
                    Calendar c = Calendar.getInstance();
                    c.setTimeZone(TimeZone.getDefault());
                    int count = 0;
                    long first_time = 0;
                    // All matching rows are read; there is no count limit here, unlike
                    // getBgResultGrids and getHistoryListBefore.
                    while (query_data.moveToNext()) {
                        History_Data temp = new History_Data();
                        int tempTakemedsStatus = query_data.getInt(query_data.getColumnIndex("BGRESULT_TAKEMEDSSTATUS"));
                        int tempTakeinsulinStatus = query_data.getInt(query_data.getColumnIndex("BGRESULT_TAKEINSULINSTATUS"));
                        long measure_time = query_data.getLong(query_data.getColumnIndex("BGRESULT_MEASURETIME"));
                        temp.setMeasureValue(query_data.getInt(query_data.getColumnIndex("BGRESULT_MEASUREVALUE")));
                        // Readings above 600 are skipped before count and first_time change, so
                        // they neither open a day nor shift the day boundary.
                        if (temp.getMeasureValue() > 600) {
                            continue;
                        }
                        temp.setBgDataUUID(query_data.getString(query_data.getColumnIndex("BGRESULT_UUID")));
                        temp.setMeasureTime(measure_time);
                        // The display date comes from Method.LongToDate on the raw seconds value.
                        temp.setDate(Method.LongToDate(Long.valueOf(measure_time)));

                        temp.setItemType(2);
                        temp.setMeasureType(query_data.getInt(query_data.getColumnIndex("BGRESULT_MEASURETYPE")));
                        temp.setUnit(unit_string);

                        // Seconds times 1000 give milliseconds; the weekday number (Sunday = 1) is
                        // stored as is for the view to map.
                        c.setTimeInMillis(measure_time * 1000);
                        int dayInWeek = c.get(Calendar.DAY_OF_WEEK);
                        temp.setDayOfWeek(dayInWeek);

                        temp.setMeasureTimeTag(query_data.getInt(query_data.getColumnIndex("BGRESULT_MEASURETIMETAG")));
                        String temp_note = query_data.getString(query_data.getColumnIndex("BGRESULT_NOTE"));
                        if (temp_note == null || temp_note.length() <= 0) {
                            temp_note = "";
                        }
                        temp.setNote(temp_note);
                        // The medication rows are only counted by RECORDMEDS_TYPE, 1 into medicine
                        // and 2 into insulin. The placeholder objects added carry no data, and
                        // only the list sizes are used.
                        ArrayList<Data_TB_RecordMeds> medicine_records = new ArrayList<>();
                        ArrayList<Data_TB_RecordMeds> insulin_records = new ArrayList<>();
                        Cursor medmaps = dbTools.selectData("TABLE_TB_RECORDMEDS", null, "RECORDMEDS_BGDATAUUID = '" + temp.getBgDataUUID() + "'");
                        try {
                            if (medmaps != null && medmaps.getCount() > 0) {
                                while (medmaps.moveToNext()) {
                                    Data_TB_RecordMeds DBmed = new Data_TB_RecordMeds();
                                    int DBmedType = medmaps.getInt(medmaps.getColumnIndex("RECORDMEDS_TYPE"));
                                    if (DBmedType == 1) {
                                        medicine_records.add(DBmed);
                                    } else if (DBmedType == 2) {
                                        insulin_records.add(DBmed);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (medmaps != null) {
                                medmaps.close();
                            }
                        }
                        // The flag is 1 if any linked medication row of type 1 exists or the
                        // stored column is already 1; otherwise it is 0. Insulin follows the same
                        // rule with type 2.
                        if (medicine_records.size() > 0) {
                            temp.setTakeMedsStatus(1);
                        } else {
                            if (tempTakemedsStatus == 1) {
                                temp.setTakeMedsStatus(1);
                            } else {
                                temp.setTakeMedsStatus(0);
                            }
                        }
                        if (insulin_records.size() > 0) {
                            temp.setTakeInsulinStatus(1);
                        } else {
                            if (tempTakeinsulinStatus == 1) {
                                temp.setTakeInsulinStatus(1);
                            } else {
                                temp.setTakeInsulinStatus(0);
                            }
                        }
                        temp.setUnit(unit_string);

                        // The first kept row always opens a header for its day. The reading is
                        // left out when its value is 0 and it has no medication row, and the
                        // header then stays in the list.
                        if (count == 0) {
                            History_Data days = new History_Data();
                            days.setItemType(1);
                            days.setDate(Method.LongToDate(Long.valueOf(measure_time)));
                            days.setDayOfWeek(dayInWeek);
                            result.add(days);

                            Cursor medicine_record = dbTools.selectData("TABLE_TB_RECORDMEDS", null,
                                    "RECORDMEDS_BGDATAUUID = '" + temp.getBgDataUUID() + "'");
                            // The medication cursor here is not inside its own try block; an
                            // exception from getCount is caught by the outer handler, which ends
                            // the whole loop.
                            if (temp.getMeasureValue() == 0 && medicine_record.getCount() == 0) {
                                hasMultipleReadingsBetween(now_ts,
                                        first_time, Method.BirthdayToLong((Method.LongToBirthday(measure_time))));
                            } else {
                                result.add(temp);
                            }

                            if (medicine_record != null) {
                                medicine_record.close();
                            }
                        } else {
                            // A reading earlier than the previous first_time starts a new day, so
                            // a header is added before the reading is considered.
                            if (measure_time < first_time) {
                                History_Data day = new History_Data();
                                day.setItemType(1);
                                day.setDate(Method.LongToDate(Long.valueOf(measure_time)));
                                day.setDayOfWeek(dayInWeek);

                                result.add(day);

                                Cursor medicine_record = dbTools.selectData("TABLE_TB_RECORDMEDS", null,
                                        "RECORDMEDS_BGDATAUUID = '" + temp.getBgDataUUID() + "'");
                                try {
                                    // A zero-value reading with no medication row is left out. Its
                                    // new header survives only if hasMultipleReadingsBetween finds
                                    // more than one reading between this day's bound and the
                                    // previous first_time.
                                    if (temp.getMeasureValue() == 0 && medicine_record.getCount() == 0) {
                                        boolean isHava = hasMultipleReadingsBetween(now_ts, first_time,
                                                Method.BirthdayToLong((Method.LongToBirthday(measure_time))));
                                        if (!isHava) {
                                            result.remove(day);
                                        }
                                    } else {
                                        result.add(temp);
                                    }
                                } catch (Exception e) {

                                    e.printStackTrace();
                                    Logger.d("DB exception");
                                } finally {
                                    if (medicine_record != null) {
                                        medicine_record.close();
                                    }
                                }
                            } else {
                                // For a reading on the same day, it is added unless it is both
                                // zero-valued and has no medication row; no header change is
                                // needed.
                                Cursor medicine_record = dbTools.selectData("TABLE_TB_RECORDMEDS", null,
                                        "RECORDMEDS_BGDATAUUID = '" + temp.getBgDataUUID() + "'");
                                try {
                                    if (temp.getMeasureValue() != 0 || medicine_record.getCount() != 0) {
                                        result.add(temp);
                                    }
                                } catch (Exception e) {

                                    e.printStackTrace();
                                    Logger.d("DB exception");
                                } finally {
                                    if (medicine_record != null) {
                                        medicine_record.close();
                                    }
                                }
                            }
                        }

                        // count and first_time update after every kept row, including readings
                        // that were filtered out for a value of 0.
                        count++;
                        /** 轉換成本地時間，並取找當天开始的时间 */
                        first_time = Method.BirthdayToLong(Method.LongToBirthday(measure_time));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.d("DB exception");
            } finally {
                if (query_data != null) {
                    query_data.close();
                }
            }
        }
        return result;
    }

    /**
     * 得到最早的一次测量时间
     */
    public long getEarliestMeasureTime() {
        // Returns the time of the oldest reading with a value up to 600 and a time not after now,
        // or 0 when there is none. The query filters only on value and time, with no user
        // condition.
        long result = 0;

        if (dbTools != null) {
            long now_ts = new Date().getTime() / 1000;
            // Ascending order puts the earliest reading first, so only one row is read.
            Cursor bg_data = dbTools.selectData("TABLE_TB_BGRESULT", null,
                    "BGRESULT_MEASUREVALUE<= 600 AND "
                            + "BGRESULT_MEASURETIME<=" + now_ts
                            + " order by BGRESULT_MEASURETIME ASC", true);
            try {
                // If the cursor has no rows, moveToNext is false and the result stays 0.
                if (bg_data.moveToNext()) {
                    result = bg_data.getLong(bg_data.getColumnIndex("BGRESULT_MEASURETIME"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bg_data != null) {
                    bg_data.close();
                }
            }
        }
        return result;
    }

    /**
     * Builds the full history through getAllHistory and returns the largest getMeasureTime among
     * its items, header items included, or 0 when the list is empty. Because it rebuilds the whole
     * history, its cost grows with every reading stored.
     */
    public long getLatestHistoryTime(Context context) {
        long result = 0;
        ArrayList<History_Data> datas = getAllHistory(context);
        if (datas.size() == 0) {
            result = 0;
        } else {
            // A linear maximum rather than taking the first item, since the first item is a day
            // header.
            for (History_Data data : datas) {
                if (data.getMeasureTime() > result) {
                    result = data.getMeasureTime();
                }
            }
        }
        return result;
    }

    /**
     * Same mapping as getBgResult, but it matches BGRESULT_CLIENTID and reads the client ID back
     * from the row. It returns an object with only the related lists when nothing matches.
     */
    public Data_TB_BGResult getBgResultByClientId(String clientBgId) {
        Data_TB_BGResult result = new Data_TB_BGResult();
        if (dbTools != null) {
            Cursor bg_data = dbTools.selectData("TABLE_TB_BGRESULT", null,
                    "BGRESULT_CLIENTID = '" + clientBgId + "'");
            try {
                if (bg_data != null && bg_data.getCount() > 0) {
                    bg_data.moveToFirst();

                    result.setServiceBgDataUUID(bg_data.getString(bg_data.getColumnIndex("BGRESULT_UUID")));
                    result.setClientBgDataUUID(bg_data.getString(bg_data.getColumnIndex("BGRESULT_CLIENTID")));
                    result.setUserID(UserSPUtil.getUserID(context));
                    result.setMeasureValue(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_MEASUREVALUE")));
                    result.setMeasureTime(bg_data.getLong(bg_data.getColumnIndex("BGRESULT_MEASURETIME")));
                    result.setMeasureType(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_MEASURETYPE")));
                    result.setMeasureTimeTag(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_MEASURETIMETAG")));
                    result.setDeviceType(bg_data.getString(bg_data.getColumnIndex("BGRESULT_DEVICETYPE")));
                    result.setmDeviceId(bg_data.getString(bg_data.getColumnIndex("BGRESULT_DEVICEID")));
                    result.setNote(bg_data.getString(bg_data.getColumnIndex("BGRESULT_NOTE")));
                    result.setVoiceAttachUrl(bg_data.getString(bg_data.getColumnIndex("BGRESULT_VOICEATTACHURL")));
                    result.setVoiceAttachPath(bg_data.getString(bg_data.getColumnIndex("BGRESULT_VOICEATTACHPATH")));
                    result.setTakeMedsStatus(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_TAKEMEDSSTATUS")));
                    result.setTakeInsulinStatus(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_TAKEINSULINSTATUS")));
                    result.setExercisedStatus(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_EXERCISEDSTATUS")));
                }
            } catch (Exception e) {

                e.printStackTrace();
            } finally {
                if (bg_data != null) {
                    bg_data.close();
                }
            }

            // The medication and exercise rows are looked up by the client ID passed in; no food
            // rows are attached here, unlike getBgResult.
            result.setMedMaps(getMedicationRecords(clientBgId));
            result.setExerciseds(getExercisesByBgId(clientBgId));
        }
        return result;
    }

    /**
     * Builds the same header and reading list as getAllHistory, but only for readings at or before
     * endTime, including client IDs, and reading at most 50 rows.
     */
    public ArrayList<History_Data> getHistoryListBefore(Context context, long endTime) {
        ArrayList<History_Data> result = new ArrayList<History_Data>();
        if (dbTools != null) {
            // 判断返回的血糖单位
            String unit_string = SPManager.getUnit().getBloodSugar();
            Cursor bg_data = dbTools.selectData("TABLE_TB_BGRESULT", null, "(BGRESULT_USERID = '"
                            + UserSPUtil.getUserID(context) + "') AND "
                            + "BGRESULT_MEASUREVALUE<= 600 AND "
                            + "BGRESULT_MEASURETIME<=" + endTime
                            + " order by BGRESULT_MEASURETIME DESC", true);
            try {
                if (bg_data != null && bg_data.getCount() > 0) {

                    Calendar c = Calendar.getInstance();
                    // 取得当前的时区
                    c.setTimeZone(TimeZone.getDefault());

                    int count = 0;
                    long first_time = 0;
                    // The cap counts rows read, not items returned, so filtered zero readings
                    // still use part of the 50.
                    while (bg_data.moveToNext() && count < 50) {
                        History_Data temp = new History_Data();
                        int tempTakemedsStatus = bg_data.getInt(bg_data.getColumnIndex("BGRESULT_TAKEMEDSSTATUS"));
                        int tempTakeinsulinStatus = bg_data.getInt(bg_data.getColumnIndex("BGRESULT_TAKEINSULINSTATUS"));
                        int tempExercisedStatus = bg_data.getInt(bg_data.getColumnIndex("BGRESULT_EXERCISEDSTATUS"));
                        long measure_time = bg_data.getLong(bg_data.getColumnIndex("BGRESULT_MEASURETIME"));
                        temp.setMeasureValue(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_MEASUREVALUE")));
                        temp.setBgDataUUID(bg_data.getString(bg_data.getColumnIndex("BGRESULT_UUID")));
                        temp.setClientBgDataUUID(bg_data.getString(bg_data.getColumnIndex("BGRESULT_CLIENTID")));
                        temp.setMeasureTime(measure_time);
                        temp.setDate(Method.LongToDate(Long.valueOf(measure_time)));

                        temp.setItemType(2);
                        temp.setMeasureType(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_MEASURETYPE")));
                        temp.setUnit(unit_string);

                        c.setTimeInMillis(measure_time * 1000);
                        int dayInWeek = c.get(Calendar.DAY_OF_WEEK);
                        temp.setDayOfWeek(dayInWeek);

                        temp.setMeasureTimeTag(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_MEASURETIMETAG")));
                        String temp_note = bg_data.getString(bg_data.getColumnIndex("BGRESULT_NOTE"));
                        if (temp_note == null || temp_note.length() <= 0) {
                            temp_note = "";
                        }

                        temp.setNote(temp_note);
                        // count is raised before the header check, which is why the first row is
                        // detected by count == 1 here rather than by 0.
                        count++;
                        ArrayList<Data_TB_RecordMeds> medicine_records = new ArrayList<>();
                        ArrayList<Data_TB_RecordMeds> insulin_records = new ArrayList<>();
                        Cursor medmaps = dbTools.selectData("TABLE_TB_RECORDMEDS", null, "RECORDMEDS_BGDATAUUID = '" + temp.getBgDataUUID() + "'");
                        try {
                            if (medmaps != null && medmaps.getCount() > 0) {
                                while (medmaps.moveToNext()) {
                                    Data_TB_RecordMeds DBmed = new Data_TB_RecordMeds();
                                    int DBmedType = medmaps.getInt(medmaps.getColumnIndex("RECORDMEDS_TYPE"));
                                    if (DBmedType == 1) {
                                        medicine_records.add(DBmed);
                                    } else if (DBmedType == 2) {
                                        insulin_records.add(DBmed);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (medmaps != null) {
                                medmaps.close();
                            }
                        }

                        if (medicine_records.size() > 0) {
                            temp.setTakeMedsStatus(1);
                        } else {
                            if (tempTakemedsStatus == 1) {
                                temp.setTakeMedsStatus(1);
                            } else {
                                temp.setTakeMedsStatus(0);
                            }
                        }
                        if (insulin_records.size() > 0) {
                            temp.setTakeInsulinStatus(1);
                        } else {
                            if (tempTakeinsulinStatus == 1) {
                                temp.setTakeInsulinStatus(1);
                            } else {
                                temp.setTakeInsulinStatus(0);
                            }
                        }
                        // 血糖单位判断
                        temp.setUnit(unit_string);

                        // The first row opens the first day header. As in the other builders, its
                        // reading is omitted when the value is 0 and there is no medication row,
                        // while the header is kept.
                        if (count == 1) {
                            History_Data days = new History_Data();
                            days.setItemType(1);
                            days.setDate((Method.LongToDate(Long.valueOf(measure_time))));
                            days.setDayOfWeek(dayInWeek);

                            result.add(days);
                            Cursor medicine_record = dbTools.selectData("TABLE_TB_RECORDMEDS", null,
                                    "RECORDMEDS_BGDATAUUID = '" + temp.getBgDataUUID() + "'");
                            // endTime, not the current time, is the upper bound passed to
                            // hasMultipleReadingsBetween, so later readings are ignored.
                            if (temp.getMeasureValue() == 0 && medicine_record.getCount() == 0) {
                                hasMultipleReadingsBetween(endTime, first_time,
                                        Method.BirthdayToLong((Method.LongToBirthday(measure_time))));
                            } else {
                                result.add(temp);
                            }
                            if (medicine_record != null) {
                                medicine_record.close();
                            }

                        } else {

                            // The day-change rule is the same: measure_time below the previous
                            // first_time starts a new header.
                            if (measure_time < first_time) {
                                History_Data day = new History_Data();
                                day.setItemType(1);
                                day.setDate((Method.LongToDate(Long.valueOf(measure_time))));
                                day.setDayOfWeek(dayInWeek);

                                result.add(day);
                                Cursor medicine_record = dbTools.selectData("TABLE_TB_RECORDMEDS", null,
                                        "RECORDMEDS_BGDATAUUID = '" + temp.getBgDataUUID() + "'");
                                try {
                                    // The header added just above is removed again when its only
                                    // candidate reading is empty and fewer than two readings fall
                                    // in the checked interval.
                                    if (temp.getMeasureValue() == 0 && medicine_record.getCount() == 0) {
                                        boolean isHava = hasMultipleReadingsBetween(endTime, first_time,
                                                Method.BirthdayToLong((Method.LongToBirthday(measure_time))));
                                        if (!isHava) {
                                            result.remove(day);
                                        }
                                    } else {
                                        result.add(temp);
                                    }
                                } catch (Exception e) {

                                    e.printStackTrace();
                                    Logger.d("DB exception");
                                } finally {
                                    if (medicine_record != null) {
                                        medicine_record.close();
                                    }
                                }
                            } else {
                                // For a reading on the same day, it is kept unless it is
                                // zero-valued with no medication row.
                                Cursor medicine_record = dbTools.selectData("TABLE_TB_RECORDMEDS", null,
                                        "RECORDMEDS_BGDATAUUID = '" + temp.getBgDataUUID() + "'");
                                try {
                                    if (temp.getMeasureValue() != 0 || medicine_record.getCount() != 0) {
                                        result.add(temp);
                                    }
                                } catch (Exception e) {

                                    e.printStackTrace();
                                    Logger.d("DB exception");
                                } finally {
                                    if (medicine_record != null) {
                                        medicine_record.close();
                                    }
                                }
                            }
                        }
                        // 轉換成本地時間，並取找當天开始的时间
                        first_time = Method.BirthdayToLong(Method.LongToBirthday(measure_time));
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.d("DB exception");
            } finally {
                if (bg_data != null) {
                    bg_data.close();
                }
            }
        }
        return result;
    }

    /**
     * Builds the complete history of the current user up to now, newest first, as a flat list
     * mixing day headers (type 1) and reading items (type 2). getLatestHistoryTime depends on it.
     */
    public ArrayList<History_Data> getAllHistory(Context context) {
        ArrayList<History_Data> result = new ArrayList<History_Data>();
        if (dbTools != null) {
            // 判断返回的血糖单位
            String unit_string = SPManager.getUnit().getBloodSugar();
            // Current time in seconds; it both caps the query and is the end bound for
            // hasMultipleReadingsBetween.
            long now_ts = new Date().getTime() / 1000;
            Cursor bg_data = dbTools.selectData("TABLE_TB_BGRESULT", null, "(BGRESULT_USERID = '"
                            + UserSPUtil.getUserID(context) + "') AND "
                            + "BGRESULT_MEASUREVALUE<= 600 AND "
                            + "BGRESULT_MEASURETIME<=" + now_ts
                            + " order by BGRESULT_MEASURETIME DESC", true);
            try {
                if (bg_data != null && bg_data.getCount() > 0) {

                    Calendar c = Calendar.getInstance();
                    // 取得当前的时区
                    c.setTimeZone(TimeZone.getDefault());

                    int count = 0;
                    long first_time = 0;
                    // Reads every row with no cap, so the list size grows with the stored history.
                    while (bg_data.moveToNext()) {
                        History_Data temp = new History_Data();
                        int tempTakemedsStatus = bg_data.getInt(bg_data.getColumnIndex("BGRESULT_TAKEMEDSSTATUS"));
                        int tempTakeinsulinStatus = bg_data.getInt(bg_data.getColumnIndex("BGRESULT_TAKEINSULINSTATUS"));
                        int tempExercisedStatus = bg_data.getInt(bg_data.getColumnIndex("BGRESULT_EXERCISEDSTATUS"));
                        long measure_time = bg_data.getLong(bg_data.getColumnIndex("BGRESULT_MEASURETIME"));
                        temp.setMeasureValue(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_MEASUREVALUE")));
                        temp.setBgDataUUID(bg_data.getString(bg_data.getColumnIndex("BGRESULT_UUID")));
                        temp.setMeasureTime(measure_time);
                        temp.setDate(Method.LongToDate(Long.valueOf(measure_time)));

                        temp.setItemType(2);
                        temp.setMeasureType(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_MEASURETYPE")));
                        temp.setUnit(unit_string);

                        c.setTimeInMillis(measure_time * 1000);
                        int dayInWeek = c.get(Calendar.DAY_OF_WEEK);
                        temp.setDayOfWeek(dayInWeek);

                        temp.setMeasureTimeTag(bg_data.getInt(bg_data.getColumnIndex("BGRESULT_MEASURETIMETAG")));
                        String temp_note = bg_data.getString(bg_data.getColumnIndex("BGRESULT_NOTE"));
                        if (temp_note == null || temp_note.length() <= 0) {
                            temp_note = "";
                        }
                        temp.setNote(temp_note);
                        ArrayList<Data_TB_RecordMeds> medicine_records = new ArrayList<>();
                        ArrayList<Data_TB_RecordMeds> insulin_records = new ArrayList<>();
                        Cursor medmaps = dbTools.selectData("TABLE_TB_RECORDMEDS", null, "RECORDMEDS_BGDATAUUID = '" + temp.getBgDataUUID() + "'");
                        try {
                            if (medmaps != null && medmaps.getCount() > 0) {
                                while (medmaps.moveToNext()) {
                                    Data_TB_RecordMeds DBmed = new Data_TB_RecordMeds();
                                    int DBmedType = medmaps.getInt(medmaps.getColumnIndex("RECORDMEDS_TYPE"));
                                    if (DBmedType == 1) {
                                        medicine_records.add(DBmed);
                                    } else if (DBmedType == 2) {
                                        insulin_records.add(DBmed);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (medmaps != null) {
                                medmaps.close();
                            }
                        }

                        // The stored flag and the existence of linked medication rows are
                        // combined: either one gives 1.
                        if (medicine_records.size() > 0) {
                            temp.setTakeMedsStatus(1);
                        } else {
                            if (tempTakemedsStatus == 1) {
                                temp.setTakeMedsStatus(1);
                            } else {
                                temp.setTakeMedsStatus(0);
                            }
                        }
                        if (insulin_records.size() > 0) {
                            temp.setTakeInsulinStatus(1);
                        } else {
                            if (tempTakeinsulinStatus == 1) {
                                temp.setTakeInsulinStatus(1);
                            } else {
                                temp.setTakeInsulinStatus(0);
                            }
                        }
                        temp.setUnit(unit_string);

                        // 再血糖中签入一天
                        if (count == 0) {
                            // The first row always opens a header for its day.
                            History_Data day = new History_Data();
                            day.setItemType(1);
                            day.setDate((Method.LongToDate(Long.valueOf(measure_time))));
                            day.setDayOfWeek(dayInWeek);
                            result.add(day);
                            Cursor medicine_record = dbTools.selectData("TABLE_TB_RECORDMEDS", null,
                                    "RECORDMEDS_BGDATAUUID = '" + temp.getBgDataUUID() + "'");
                            // As in the other builders, the result of hasMultipleReadingsBetween
                            // is not used on this first-row path.
                            if (temp.getMeasureValue() == 0 && medicine_record.getCount() == 0) {
                                hasMultipleReadingsBetween(now_ts, first_time,
                                        Method.BirthdayToLong((Method.LongToBirthday(measure_time))));
                            } else {

                                result.add(temp);
                            }
                            if (medicine_record != null) {
                                medicine_record.close();
                            }

                        } else {

                            // A new day relative to the previous first_time adds a header before
                            // the reading test.
                            if (measure_time < first_time) {
                                History_Data day = new History_Data();
                                day.setItemType(1);
                                day.setDate((Method.LongToDate(Long.valueOf(measure_time))));
                                day.setDayOfWeek(dayInWeek);
                                result.add(day);
                                Cursor medicine_record = dbTools.selectData("TABLE_TB_RECORDMEDS", null,
                                        "RECORDMEDS_BGDATAUUID = '" + temp.getBgDataUUID() + "'");
                                try {
                                    // The header is removed when the reading is empty and the
                                    // interval check finds one reading or none.
                                    if (temp.getMeasureValue() == 0 && medicine_record.getCount() == 0) {
                                        boolean isHava = hasMultipleReadingsBetween(now_ts, first_time,
                                                Method.BirthdayToLong((Method.LongToBirthday(measure_time))));
                                        if (!isHava) {
                                            result.remove(day);
                                        }
                                    } else {
                                        result.add(temp);
                                    }
                                } catch (Exception e) {

                                    e.printStackTrace();
                                    Logger.d("DB exception");
                                } finally {
                                    if (medicine_record != null) {
                                        medicine_record.close();
                                    }
                                }
                            } else {
                                Cursor medicine_record = dbTools.selectData("TABLE_TB_RECORDMEDS", null,
                                        "RECORDMEDS_BGDATAUUID = '" + temp.getBgDataUUID() + "'");
                                try {
                                    // A reading is kept when it has a non-zero value or at least
                                    // one linked medication row.
                                    if (temp.getMeasureValue() != 0 || medicine_record.getCount() != 0) {

                                        result.add(temp);
                                    }
                                } catch (Exception e) {

                                    e.printStackTrace();
                                    Logger.d("DB exception");
                                } finally {
                                    if (medicine_record != null) {
                                        medicine_record.close();
                                    }
                                }
                            }
                        }

                        // Updated after every row so that the next row is compared with this row's
                        // first_time value.
                        count++;
                        /** 轉換成本地時間，並取找當天开始的时间 */
                        first_time = Method.BirthdayToLong(Method.LongToBirthday(measure_time));
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.d("DB exception");
            } finally {
                if (bg_data != null) {
                    bg_data.close();
                }
            }
        }
        return result;
    }

    /**
     * Returns the active medication rows (RECORDMEDS_ISACTIVITY = 1) linked to the given reading
     * ID, each marked with status 2.
     */
    public ArrayList<Data_TB_RecordMeds> getMedicationRecords(String bgId) {
        ArrayList<Data_TB_RecordMeds> result = new ArrayList<Data_TB_RecordMeds>();
        // Inactive rows are filtered in the query, so every returned record has isActive 1 as read
        // from the column.
        Cursor medmaps = dbTools.selectData("TABLE_TB_RECORDMEDS", null,
                "(RECORDMEDS_BGDATAUUID = '" + bgId + "') AND RECORDMEDS_ISACTIVITY = 1");
        try {
            if (medmaps != null && medmaps.getCount() > 0) {
                while (medmaps.moveToNext()) {
                    Data_TB_RecordMeds DBmed = new Data_TB_RecordMeds();
                    DBmed.setUserID(UserSPUtil.getUserID(context));
                    // The reading ID is copied from the argument, not read from the row, so
                    // callers that pass a client ID get that value back.
                    DBmed.setBgDateUUID(bgId);
                    DBmed.setClientMedMapUUID(medmaps.getString(medmaps.getColumnIndex("RECORDMEDS_CLIENTID")));
                    DBmed.setServiceMedMapUUID(medmaps.getString(medmaps.getColumnIndex("RECORDMEDS_UUID")));
                    // Status 2 is set on every record here; getUnsyncedBgResults overwrites it
                    // with 1.
                    DBmed.setStatus(2);
                    DBmed.setType(medmaps.getInt(medmaps.getColumnIndex("RECORDMEDS_TYPE")));
                    DBmed.setGroup(medmaps.getInt(medmaps.getColumnIndex("RECORDMEDS_GROUP")));
                    DBmed.setIsActive(medmaps.getInt(medmaps.getColumnIndex("RECORDMEDS_ISACTIVITY")));
                    DBmed.setBrandName(medmaps.getString(medmaps.getColumnIndex("RECORDMEDS_BRANDNAME")));
                    DBmed.setGenericName(medmaps.getString(medmaps.getColumnIndex("RECORDMEDS_GENERICNAME")));
                    DBmed.setNumber(medmaps.getFloat(medmaps.getColumnIndex("RECORDMEDS_NUMBER")));
                    result.add(DBmed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (medmaps != null) {
                medmaps.close();
            }
        }
        return result;
    }

    /**
     * Collects the current user's readings whose BGRESULT_UUID column is empty, with values up to
     * 600, newest first. It attaches their active medication and exercise rows, and marks those
     * rows with status 1 and isActive 1.
     */
    public ArrayList<Data_TB_BGResult> getUnsyncedBgResults(Context context) {
        ArrayList<Data_TB_BGResult> result = new ArrayList<Data_TB_BGResult>();
        if (dbTools != null) {
            // Both the Context argument (in the query) and the stored Context (for the user ID on
            // each object) supply the user ID.
            Cursor bgResults = dbTools.selectData("TABLE_TB_BGRESULT", null, "(BGRESULT_USERID = '" + UserSPUtil.getUserID(context)
                            + "') AND BGRESULT_MEASUREVALUE<= 600 AND "
                            + "BGRESULT_UUID = '' order by BGRESULT_MEASURETIME DESC",
                    true);
            try {
                // The loop calls moveToNext directly, so an empty cursor returns an empty list.
                while (bgResults.moveToNext()) {
                    Data_TB_BGResult dbBgresult = new Data_TB_BGResult();
                    dbBgresult.setServiceBgDataUUID(bgResults.getString(bgResults.getColumnIndex("BGRESULT_UUID")));
                    dbBgresult.setClientBgDataUUID(bgResults.getString(bgResults.getColumnIndex("BGRESULT_CLIENTID")));
                    dbBgresult.setUserID(UserSPUtil.getUserID(this.context));
                    dbBgresult.setMeasureValue(bgResults.getInt(bgResults.getColumnIndex("BGRESULT_MEASUREVALUE")));
                    dbBgresult.setMeasureTime(bgResults.getLong(bgResults.getColumnIndex("BGRESULT_MEASURETIME")));
                    dbBgresult.setMeasureType(bgResults.getInt(bgResults.getColumnIndex("BGRESULT_MEASURETYPE")));
                    dbBgresult.setMeasureTimeTag(bgResults.getInt(bgResults.getColumnIndex("BGRESULT_MEASURETIMETAG")));
                    dbBgresult.setDeviceType(bgResults.getString(bgResults.getColumnIndex("BGRESULT_DEVICETYPE")));
                    dbBgresult.setmDeviceId(bgResults.getString(bgResults.getColumnIndex("BGRESULT_DEVICEID")));
                    dbBgresult.setNote(bgResults.getString(bgResults.getColumnIndex("BGRESULT_NOTE")));
                    dbBgresult.setVoiceAttachUrl(bgResults.getString(bgResults.getColumnIndex("BGRESULT_VOICEATTACHURL")));
                    dbBgresult.setVoiceAttachPath(bgResults.getString(bgResults.getColumnIndex("BGRESULT_VOICEATTACHPATH")));
                    dbBgresult.setTakeMedsStatus(bgResults.getInt(bgResults.getColumnIndex("BGRESULT_TAKEMEDSSTATUS")));
                    dbBgresult.setTakeInsulinStatus(bgResults.getInt(bgResults.getColumnIndex("BGRESULT_TAKEINSULINSTATUS")));
                    dbBgresult.setExercisedStatus(bgResults.getInt(bgResults.getColumnIndex("BGRESULT_EXERCISEDSTATUS")));

                    // The related rows are looked up by the reading's client ID, read from
                    // BGRESULT_CLIENTID.
                    dbBgresult.setMedMaps(getMedicationRecords(dbBgresult.getClientBgDataUUID()));
                    dbBgresult.setExerciseds(getExercisesByBgId(dbBgresult.getClientBgDataUUID()));
                    // getMedMaps and getExerciseds return the lists that were just set, so the
                    // status changes apply to the objects in the result.
                    for (int i = 0; i < dbBgresult.getMedMaps().size(); i++) {
                        dbBgresult.getMedMaps().get(i).setStatus(1);
                        dbBgresult.getMedMaps().get(i).setIsActive(1);
                    }
                    for (int i = 0; i < dbBgresult.getExerciseds().size(); i++) {
                        dbBgresult.getExerciseds().get(i).setStatus(1);
                        dbBgresult.getExerciseds().get(i).setIsActive(1);
                    }
                    result.add(dbBgresult);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bgResults != null) {
                    bgResults.close();
                }
            }
        }
        return result;
    }

    /**
     * Returns the active food rows (FOOD_ISACTIVITY = 1) linked to the given reading ID, each with
     * status 2 and the reading ID copied from the argument.
     */
    public ArrayList<Data_TB_Food> getFoodsByBgId(String bgId) {
        ArrayList<Data_TB_Food> result = new ArrayList<Data_TB_Food>();
        Cursor foodDatas = dbTools.selectData("TABLE_TB_FOOD", null,
                "(FOOD_BGDATAID = '" + bgId + "') AND FOOD_ISACTIVITY = 1");
        try {
            if (foodDatas != null && foodDatas.getCount() > 0) {
                while (foodDatas.moveToNext()) {
                    Data_TB_Food foodData = new Data_TB_Food();
                    foodData.setUserId(UserSPUtil.getUserID(context));
                    foodData.setBgDataId(bgId);
                    // The client food ID is always set to an empty string, and only FOOD_UUID is
                    // read as an identifier.
                    foodData.setClientFoodDataUUID("");
                    foodData.setServiceFoodDataUUID(foodDatas.getString(foodDatas.getColumnIndex("FOOD_UUID")));
                    foodData.setFoodName(foodDatas.getString(foodDatas.getColumnIndex("FOOD_NAME")));
                    foodData.setFoodWeight(foodDatas.getInt(foodDatas.getColumnIndex("FOOD_WEIGHT")));
                    foodData.setUrl(foodDatas.getString(foodDatas.getColumnIndex("FOOD_URL")));
                    foodData.setFoodPath(foodDatas.getString(foodDatas.getColumnIndex("FOOD_PATH")));
                    foodData.setStatus(2);
                    result.add(foodData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (foodDatas != null) {
                foodDatas.close();
            }
        }
        return result;
    }

    /**
     * Returns the active exercise rows (EXERCISED_ISACTIVITY = 1) linked to the given reading ID,
     * each with status 2, its duration, intensity and start time read from the row.
     */
    public ArrayList<Data_TB_Exercised> getExercisesByBgId(String bgId) {
        ArrayList<Data_TB_Exercised> result = new ArrayList<Data_TB_Exercised>();
        Cursor exerciseddatas = dbTools.selectData("TABLE_TB_EXERCISED", null,
                "(EXERCISED_BGDATAID = '" + bgId + "') AND EXERCISED_ISACTIVITY = 1");
        try {
            if (exerciseddatas != null && exerciseddatas.getCount() > 0) {
                while (exerciseddatas.moveToNext()) {
                    Data_TB_Exercised exercisedData = new Data_TB_Exercised();
                    exercisedData.setUserID(UserSPUtil.getUserID(context));
                    exercisedData.setClientExercisedDataUUID(exerciseddatas.getString(exerciseddatas.getColumnIndex("EXERCISED_CLIENTID")));
                    exercisedData.setServiceExercisedDataUUID(exerciseddatas.getString(exerciseddatas.getColumnIndex("EXERCISED_UUID")));
                    exercisedData.setBGDataID(bgId);
                    exercisedData.setDuration(exerciseddatas.getInt(exerciseddatas.getColumnIndex("EXERCISED_DURATION")));
                    exercisedData.setIntensity(exerciseddatas.getInt(exerciseddatas.getColumnIndex("EXERCISED_INTENSITY")));
                    exercisedData.setStatus(2);
                    exercisedData.setName(exerciseddatas.getString(exerciseddatas.getColumnIndex("EXERCISED_NAME")));
                    // A null name read from the column becomes an empty string, so callers can use
                    // the name without a null check.
                    if (exercisedData.getName() == null) {
                        exercisedData.setName("");
                    }
                    exercisedData.setStartDateTime(exerciseddatas.getLong(exerciseddatas.getColumnIndex("EXERCISED_STARTTIME")));
                    exercisedData.setIsActive(exerciseddatas.getInt(exerciseddatas.getColumnIndex("EXERCISED_ISACTIVITY")));
                    result.add(exercisedData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (exerciseddatas != null) {
                exerciseddatas.close();
            }
        }
        return result;
    }
}
