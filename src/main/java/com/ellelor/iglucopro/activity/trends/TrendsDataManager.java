/*
 * Loads the current user's blood-glucose, weight and HbA1c rows from the local database into
 * static caches and turns them into time-sorted chart points, per-day axis labels, y-axis tick
 * lists and date-range strings for the trends screens. Each load method works out the earliest
 * record time, turns it into a day count through dayCountSince and then rebuilds that series'
 * label lists, because the label builders size their output from those day counts. The recent*
 * helpers only filter what loadBgResults or loadWeightRecords last cached, so a load must run
 * before they can return anything. The static initializer builds every label list once with the
 * default 366-day counts.
 */
package com.ellelor.iglucopro.activity.trends;

import android.database.Cursor;
import android.util.Log;

import com.ellelor.iglucopro.activity.trends.data.BGData;
import com.ellelor.iglucopro.activity.trends.data.HBA1CData;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.activity.trends.data.Weight;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.customview.TrendsView.TrendChartData.ChartOptions;
import com.ellelor.iglucopro.customview.TrendsView.TrendItem;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_BGResult;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Every field and method is static, so all callers share one set of caches and label lists across
 * the process.
 */
public class TrendsDataManager {
    // Public statistics derived from fetched data
    public static int bgDayCount = 366;
    /**
     * Like bgDayCount, these start at 366, the smallest value dayCountSince can return, and set
     * how many daily entries the matching label builder produces.
     */
    public static int weightDayCount = 366;
    public static int hba1cDayCount = 366;

    /**
     * Earliest-record times start at the current timestamp, so a series with no records reports
     * "now"; the load methods lower them to the earliest record they read.
     */
    public static long bgMinTime = Method.getTS();
    public static long bgPostMealMinTime = Method.getTS();
    public static long bgPreMealMinTime = Method.getTS();
    public static long weightMinTime = Method.getTS();
    public static long hba1cMinTime = Method.getTS();

    // Cached label info
    static List<com.ellelor.iglucopro.customview.TrendsView.TrendChartData.ChartOptions> bgLabels7Days = new ArrayList<>(),
            bgLabels14Days = new ArrayList<>(),
            bgLabels30Days = new ArrayList<>(),
            bgLabels90Days = new ArrayList<>();

    /**
     * Filled by loadBgResults with rows whose value lies in 20..600, sorted by ascending measure
     * time, each time already shifted by the getTimeZone() offset.
     */
    static List<Data_TB_BGResult> bgResults = new ArrayList<>();

    /**
     * The eight tag lists are rebuilt from bgResults by filterBgByTag and replaced with new list
     * objects on each reload; weightPoints is refilled in place by buildWeightPoints.
     */
    static List<BGData> bgTag1Points = new ArrayList<>(),
            bgTag3Points = new ArrayList<>(),
            bgTag5Points = new ArrayList<>(),
            bgTag7Points = new ArrayList<>(),
            bgTag2Points = new ArrayList<>(),
            bgTag4Points = new ArrayList<>(),
            bgTag6Points = new ArrayList<>(),
            bgTag8Points = new ArrayList<>(),
            weightPoints = new ArrayList<>();

    /**
     * Sorted newest first by loadWeightRecords, the opposite order to weightPoints.
     */
    static ArrayList<Weight> weightRecords = new ArrayList<>();

    /**
     * Values here are the HbA1c value times ten, truncated to int, in ascending time order;
     * yAxisHba1cValues relies on this tenths scale.
     */
    static List<BGData> hba1cPoints = new ArrayList<>();
    /**
     * Sorted newest first; unlike BG and weight, the stored measure time is used without a
     * time-zone shift.
     */
    static ArrayList<HBA1CData> hba1cRecords = new ArrayList<>();

    /**
     * Weight label lists for each window, plus the single HbA1c list; all are replaced, not
     * edited, whenever their init method runs.
     */
    static List<com.ellelor.iglucopro.customview.TrendsView.TrendChartData.ChartOptions> weightLabels7Days = new ArrayList<>(),
            weightLabels14Days = new ArrayList<>(),
            weightLabels30Days = new ArrayList<>(),
            weightLabels90Days = new ArrayList<>(),
            hba1cLabels366Days = new ArrayList<>();

    static {
        // Runs once at class load, when the day counts still hold 366, so every label list has
        // content before any data is loaded.
        initBgLabels();
        initWeightLabels();
        initHba1cLabels();
    }

    /**
     * Takes the largest point value across all items; because it starts at 0, an empty list or
     * only negative values gives 0.
     */
    public static int maxBgValue(List<TrendItem> trendDataList) {
        int max = 0;
        for (TrendItem item : trendDataList) {
            List<BGData> pts = item.bgDataList;
            for (BGData pt : pts) {
                max = Math.max(max, pt.getValue());
            }
        }
        return max;
    }

    /**
     * Same scan as maxBgValue but counts only points whose time lies in start..end, with both ends
     * included.
     */
    public static int maxBgValueInRange(List<TrendItem> items, long start, long end) {
        int max = 0;
        for (TrendItem item : items) {
            for (BGData pt : item.bgDataList) {
                if (pt.getMeasureTime() >= start && pt.getMeasureTime() <= end) {
                    max = Math.max(max, pt.getValue());
                }
            }
        }
        return max;
    }

    /**
     * Returns daysPerRow two-digit day-of-month strings that end on today; with 3 on the 10th of a
     * month the result is 08, 09, 10.
     */
    public static String[] dayOfMonthLabels(int daysPerRow) {
        String[] labels = new String[daysPerRow];
        Calendar cal = Calendar.getInstance();
        // Moving back daysPerRow - 1 days makes the last label land on today rather than tomorrow.
        cal.add(Calendar.DAY_OF_YEAR, 1 - daysPerRow);
        for (int i = 0; i < daysPerRow; i++, cal.add(Calendar.DAY_OF_YEAR, 1)) {
            labels[i] = padTwoDigits(cal.get(Calendar.DAY_OF_MONTH));
        }
        return labels;
    }

    /**
     * The seconds are scaled to milliseconds for Date, and the text uses the device's default time
     * zone.
     */
    public static String monthYearLabel(long epochSeconds) {
        return new SimpleDateFormat("MM/yyyy").format(new Date(epochSeconds * 1000));
    }

    /**
     * Maps rangeType 2, 3 and 4 to 14, 30 and 90 days and anything else to 7, then returns the
     * start of that many whole days ending at the next local midnight, moved back by
     * offsetSeconds.
     */
    public static long rangeStartTimestamp(int rangeType, long offsetSeconds, boolean useFullRange) {
        int daysBack = 7;
        switch (rangeType) {
            case 2:
                daysBack = 14;
                break;
            case 3:
                daysBack = 30;
                break;
            case 4:
                daysBack = 90;
                break;
        }
        // A full range returns 0 so that any non-negative time passes a greater-or-equal start
        // check; the switch above has no effect in that case.
        if (useFullRange) return 0;
        // Local seconds: truncating to a multiple of 86400 gives the local midnight, and adding
        // 86400 moves to the next one; the offset then slides the window back. For example,
        // now = 1000000 gives 1000000 % 86400 = 49600, so midnight is 950400 and the next midnight
        // is 1036800.
        long now = Method.getTS() + (long) (Method.getTimeZone() * 3600);
        long startOfDay = now - now % 86400 + 86400 - offsetSeconds;
        // Subtracts daysBack days and removes the time-zone shift again; with zero offset and now
        // = 1000000, rangeType 1 gives 1036800 - 604800 = 432000.
        return startOfDay - (daysBack * 24 * 3600) - (long) (Method.getTimeZone() * 3600);
    }

    /**
     * Uses the same next-local-midnight arithmetic as rangeStartTimestamp with the same offset, so
     * for one offsetSeconds the two results differ by exactly daysBack * 86400 seconds.
     */
    public static long endOfDayTimestamp(long offsetSeconds, boolean useFullRange) {
        // The full-range case returns the fixed value 1 instead of a computed midnight.
        if (useFullRange) return 1L;
        long now = Method.getTS() + (long) (Method.getTimeZone() * 3600);
        long startOfDay = now - now % 86400 + 86400 - offsetSeconds;
        return startOfDay - (long) (Method.getTimeZone() * 3600);
    }

    /**
     * Builds "first - last" in MM/dd where last is today and first is days - 1 days earlier; with
     * 7 on the 10th of a month, first falls on the 4th.
     */
    public static String dateRangeLabel(int days) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd");
        Calendar cal = Calendar.getInstance();
        Date lastDate = cal.getTime();
        cal.add(Calendar.DAY_OF_YEAR, 1 - days);
        Date firstDate = cal.getTime();
        return formatter.format(firstDate) + " - " + formatter.format(lastDate);
    }

    public static String dateRangeLabelWithOffset(int days, long offsetSeconds) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy");
        Calendar cal = Calendar.getInstance();
        // Turns the offset into whole days, rounding up only when the leftover passes 82800
        // seconds: 172800 gives 2, 169200 gives 1, 170000 gives 2; a negative offset leaves a
        // negative remainder and is simply truncated.
        int offsetDays = offsetSeconds != 0 ? ((int) (offsetSeconds % 86400 > 82800 ? offsetSeconds / 86400 + 1 : offsetSeconds / 86400)) : 0;
        // Moves the end of the label back by offsetDays, so the label covers days days ending
        // offsetDays before today.
        cal.add(Calendar.DAY_OF_YEAR, -offsetDays);
        Date lastDate = cal.getTime();
        cal.add(Calendar.DAY_OF_YEAR, 1 - days);
        Date firstDate = cal.getTime();
        return formatter.format(firstDate) + " - " + formatter.format(lastDate);
    }

    public static String currentMonthYearLabel() {
        return new SimpleDateFormat("MM/yyyy").format(Calendar.getInstance().getTime());
    }

    /**
     * Returns a MM/yyyy pair whose later date is 1 - offsetDays days from today and whose earlier
     * date is a further 16 - window days away; only positive offsets are converted, with the same
     * 82800-second round-up as dateRangeLabelWithOffset.
     */
    public static String monthRangeLabel(int window, long offsetSeconds) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/yyyy");
        Calendar cal = Calendar.getInstance();
        int offsetDays = offsetSeconds > 0 ? ((int) (offsetSeconds % 86400 > 82800 ? offsetSeconds / 86400 + 1 : offsetSeconds / 86400)) : 0;
        cal.add(Calendar.DAY_OF_YEAR, 1 - offsetDays);
        Date currentStart = cal.getTime();
        // With window 30 and no offset the calendar first sits on tomorrow, then moves back 14
        // days, so the earlier date is 13 days before today.
        cal.add(Calendar.DAY_OF_YEAR, 16 - window);
        Date windowEnd = cal.getTime();
        cal.get(Calendar.DAY_OF_MONTH);
        return formatter.format(windowEnd) + " - " + formatter.format(currentStart);
    }

    /**
     * Expects a 1-based month, so callers pass Calendar.MONTH + 1; any value outside 1..12 yields
     * an empty string.
     */
    public static String monthName(int month) {
        switch (month) {
            case 1:
                return "January";
            case 2:
                return "February";
            case 3:
                return "March";
            case 4:
                return "April";
            case 5:
                return "May";
            case 6:
                return "June";
            case 7:
                return "July";
            case 8:
                return "August";
            case 9:
                return "September";
            case 10:
                return "October";
            case 11:
                return "November";
            case 12:
                return "December";
            default:
                return "";
        }
    }

    /**
     * Empties only the data lists; label lists, earliest times and day counts keep their values,
     * and an empty bgResults makes the next loadBgResults see a size mismatch and reread the
     * table.
     */
    public static void clearAllCaches() {
        bgResults.clear();
        bgTag1Points.clear();
        bgTag3Points.clear();
        bgTag5Points.clear();
        bgTag7Points.clear();
        bgTag2Points.clear();
        bgTag4Points.clear();
        bgTag6Points.clear();
        bgTag8Points.clear();
        weightPoints.clear();
        weightRecords.clear();
        hba1cPoints.clear();
        hba1cRecords.clear();
    }

    // ---- Label builders ----
    static void initBgLabels() {
        // Each list is built from the current bgDayCount, so bgDayCount must be updated before
        // this runs.
        bgLabels7Days = buildBgLabels(7);
        bgLabels14Days = buildBgLabels(14);
        bgLabels30Days = buildBgLabels(30);
        bgLabels90Days = buildBgLabels(90);
    }

    /**
     * Reads weightDayCount, so loadWeightRecords sets that count before calling this.
     */
    static void initWeightLabels() {
        weightLabels7Days = buildWeightLabels(7);
        weightLabels14Days = buildWeightLabels(14);
        weightLabels30Days = buildWeightLabels(30);
        weightLabels90Days = buildWeightLabels(90);
    }

    static void initHba1cLabels() {
        // Reads hba1cDayCount through buildHba1cLabels, so that count must be current first.
        hba1cLabels366Days = buildHba1cLabels(366);
    }

    /**
     * Builds HbA1c ticks at a step of 5 from the largest point value and the stored "hba0nec"
     * float; point values are in tenths, as buildHba1cPoints stores them.
     */
    public static List<Integer> yAxisHba1cValues(List<TrendItem> items) {
        List<Integer> yList = new ArrayList<>();
        SPManager.getFloatValue("hba0nec", 0.0f);
        int maxyCoord = 0;
        for (TrendItem item : items) {
            for (BGData data : item.bgDataList) {
                maxyCoord = Math.max(maxyCoord, data.getValue());
            }
        }
        // default display 0,5,10,15,20
        if (maxyCoord == 0 && SPManager.getFloatValue("hba0nec", 0.0f) <= 20.0F) {
            yList.add(0);
            yList.add(5);
            yList.add(10);
            yList.add(15);
            yList.add(20);
        } else {
            // The stored float is multiplied by 10 so it is compared on the same tenths scale as
            // the points.
            int maxValue = (int) Math.max(maxyCoord, SPManager.getFloatValue("hba0nec", 0.0f) * 10f);
            // maxValue / 50 counts whole 5-unit steps in tenths; 100 gives 3 ticks (0, 5, 10) and
            // 73 gives 73 / 50 + 2 = 3 ticks, so the top tick reaches at least maxValue / 10.
            int counts = maxValue % 50 == 0 ? maxValue / 50 + 1 : maxValue / 50 + 2;
            for (int i = 0; i < counts; i++) {
                int d = i * 5;
                yList.add(d);
                Log.e("hss", "" + d);
            }
        }
        return yList;
    }

    /**
     * Rereads the BG table only when its row count differs from the cached list size; a table with
     * the same count is treated as unchanged and all BG caches, times and labels are kept.
     */
    public static void loadBgResults() {
        // The user id is placed inside a quoted SQL literal with any single quote doubled, so the
        // id is matched as plain text.
        Cursor cursor = new DataBaseTools(MyApplication.getContext()).selectData("TABLE_TB_BGRESULT", null, "BGRESULT_USERID = '" + String.valueOf(UserSPUtil.getUserID(MyApplication.getContext())).replace("'", "''") + "' ");
        try {
            if (cursor != null) {
                Log.e("hss", "血糖结果条数  = " + cursor.getCount());
            }
            if (cursor.getCount() > 0) {
                if (cursor.getCount() != bgResults.size()) {
                    bgResults.clear();
                    long preMealMin = Method.getTS();
                    long postMealMin = Method.getTS();
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int value = cursor.getInt(cursor.getColumnIndex("BGRESULT_MEASUREVALUE"));
                        // Values outside 20..600 are skipped entirely: they enter no list and move
                        // no earliest time, so bgResults can then hold fewer rows than the cursor
                        // and a later call rereads the table.
                        if (value <= 600 && value >= 20) {

                            // Shifts the stored time by getTimeZone() hours; every cached BG time
                            // and every list built from bgResults carries this shift.
                            long timeForBg = (long) (cursor.getLong(cursor.getColumnIndex("BGRESULT_MEASURETIME")) + Method.getTimeZone() * 3600);

                            int measureTag = cursor.getInt(cursor.getColumnIndex("BGRESULT_MEASURETIMETAG"));
                            Data_TB_BGResult result = new Data_TB_BGResult();
                            result.setMeasureValue(value);
                            result.setMeasureTime(timeForBg);
                            result.setMeasureTimeTag(measureTag);
                            result.setTakeMedsStatus(cursor.getInt(cursor.getColumnIndex("BGRESULT_TAKEMEDSSTATUS")));
                            result.setTakeInsulinStatus(cursor.getInt(cursor.getColumnIndex("BGRESULT_TAKEINSULINSTATUS")));
                            result.setCarb(cursor.getString(cursor.getColumnIndex("BGRESULT_CARB")));
                            bgResults.add(result);
                            // Odd tags lower the time kept in bgPreMealMinTime and even tags the
                            // one in bgPostMealMinTime; any other tag, such as 11, is cached in
                            // bgResults but affects neither time nor any per-tag list.
                            if (measureTag == 1 || measureTag == 3 || measureTag == 5 || measureTag == 7) {
                                preMealMin = Math.min(preMealMin, timeForBg);
                            } else if (measureTag == 2 || measureTag == 4 || measureTag == 6 || measureTag == 8) {
                                postMealMin = Math.min(postMealMin, timeForBg);
                            }


                        }

                        cursor.moveToNext();
                    }

                    // Sorting before the per-tag filters makes every tag list come out in
                    // ascending time order as well.
                    Collections.sort(bgResults, new Comparator<Data_TB_BGResult>() {
                        @Override
                        public int compare(Data_TB_BGResult lhs, Data_TB_BGResult rhs) {
                            return (int) (lhs.getMeasureTime() - rhs.getMeasureTime());
                        }
                    });
                    // Assigning fresh lists means a list a caller obtained earlier from a getter
                    // keeps its old content after this reload.
                    bgTag1Points = filterBgByTag(1);
                    bgTag3Points = filterBgByTag(3);
                    bgTag5Points = filterBgByTag(5);
                    bgTag7Points = filterBgByTag(7);
                    bgTag2Points = filterBgByTag(2);
                    bgTag4Points = filterBgByTag(4);
                    bgTag6Points = filterBgByTag(6);
                    bgTag8Points = filterBgByTag(8);
                    bgPreMealMinTime = preMealMin;
                    bgPostMealMinTime = postMealMin;
                    // If no row carried tags 1 to 8, both candidates stay at the current timestamp
                    // and bgMinTime does too.
                    bgMinTime = Math.min(bgPreMealMinTime, bgPostMealMinTime);
                    // The label count follows from the earliest time: a first reading 400 days and
                    // some hours ago gives 401 daily entries, while anything under 366 days keeps
                    // 366.
                    bgDayCount = dayCountSince(bgMinTime);
                    initBgLabels();
                }
            } else {

                // An empty table resets all three earliest times to now, rebuilds 366-day labels
                // and clears the lists in place.
                bgPreMealMinTime = Method.getTS();
                bgPostMealMinTime = Method.getTS();
                bgMinTime = Method.getTS();

                bgDayCount = dayCountSince(bgMinTime);
                initBgLabels();

                bgResults.clear();
                bgTag1Points.clear();
                bgTag3Points.clear();
                bgTag5Points.clear();
                bgTag7Points.clear();
                bgTag2Points.clear();
                bgTag4Points.clear();
                bgTag6Points.clear();
                bgTag8Points.clear();


            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so callers get no error and the caches keep
            // whatever state they had reached.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Keeps results whose time lies in timeA..timeB with both ends included and whose tag matches;
     * a request for tag 8 also takes tag 11 rows, and the input order is kept.
     */
    public static ArrayList<Data_TB_BGResult> filterBgResultsByTimeAndTag(ArrayList<Data_TB_BGResult> results, long timeA, long timeB, int tag) {
        ArrayList<Data_TB_BGResult> filtered = new ArrayList<>();
        for (Data_TB_BGResult pt : results) {
            if (pt.getMeasureTime() >= timeA && pt.getMeasureTime() <= timeB && (pt.getMeasureTimeTag() == tag || (pt.getMeasureTimeTag() == 11 && tag == 8))) {
                filtered.add(pt);
            }
        }
        return filtered;
    }

    /**
     * Returns the cached list itself, so changes made by a caller change the cache.
     */
    public static List<Data_TB_BGResult> getBgResults() {
        return bgResults;
    }

    /**
     * Returns 0 for an empty list, the same floor the other max helpers use.
     */
    public static int maxPointValue(List<BGData> points) {
        int max = 0;
        for (BGData pt : points) {
            max = Math.max(max, pt.getValue());
        }
        return max;
    }

    /**
     * Adds the days left in the current month, counted by daysLeftInMonth, as days * 86400; on the
     * 10th of April that is 20 days, or 1728000.
     */
    public static long shiftByMonthLength(long mills) {
        Calendar cal = Calendar.getInstance();
        int days = daysLeftInMonth(cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        return mills + days * 86400;
    }

    /**
     * Takes a zero-based month as Calendar.MONTH gives it; February is always counted as 29 days,
     * the last day of a 31-day month gives 0, and a month outside 0..11 also gives 0.
     */
    private static int daysLeftInMonth(int monthZeroBased, int day) {
        switch (monthZeroBased) {
            case 0:
            case 2:
            case 4:
            case 6:
            case 7:
            case 9:
            case 11:
                return 31 - day;
            case 1:
                return 29 - day;
            case 3:
            case 5:
            case 8:
            case 10:
                return 30 - day;
            default:
                return 0;
        }
    }

    /**
     * Counts whole days since startSeconds, rounded down; anything under 366 becomes 366, so 365
     * days gives 366 and exactly 366 days gives 367.
     */
    static int dayCountSince(long startSeconds) {
        long span = (Method.getTS() - startSeconds) / 86400;
        if (span < 366) {
            return 366;
        }
        return (int) ((Method.getTS() - startSeconds) / 86400 + 1);
    }

    /**
     * Merges odd- and even-tag points from the last days days, with today counted as one; the
     * cut-off is the UTC midnight of the current system time, not shifted by getTimeZone().
     */
    public static List<BGData> recentAllBgPoints(int days) {
        long now = System.currentTimeMillis() / 1000L;
        long startOfDay = now - now % 86400;
        // With days 7 the threshold is the midnight six days before today's, so seven calendar
        // days pass.
        long threshold = startOfDay - (days - 1) * 24 * 3600;
        List<BGData> result = new ArrayList<>();
        for (BGData pt : recentOddTagPoints(days)) {
            if (pt.getMeasureTime() >= threshold) {
                // Each point is copied from value and time only, so the result can be changed
                // without touching the cached lists.
                result.add(new BGData(pt.value, pt.measureTime));
            }
        }
        for (BGData pt : recentEvenTagPoints(days)) {
            if (pt.getMeasureTime() >= threshold) {
                result.add(new BGData(pt.value, pt.measureTime));
            }
        }
        // Needed because the odd and even groups are appended one after the other and would not
        // otherwise be in time order.
        Collections.sort(result, new Comparator<BGData>() {
            @Override
            public int compare(BGData lhs, BGData rhs) {
                return (int) (lhs.measureTime - rhs.measureTime);
            }
        });
        return result;
    }

    /**
     * Same day window as recentAllBgPoints, applied to the weight points that loadWeightRecords
     * last built.
     */
    public static List<BGData> recentWeightPoints(int days) {
        long now = System.currentTimeMillis() / 1000L;
        long startOfDay = now - now % 86400;
        long threshold = startOfDay - (days - 1) * 24 * 3600;
        List<BGData> result = new ArrayList<>();
        for (BGData pt : getWeightPoints(now)) {
            if (pt.getMeasureTime() >= threshold) {
                result.add(new BGData(pt.value, pt.measureTime));
            }
        }
        Collections.sort(result, new Comparator<BGData>() {
            @Override
            public int compare(BGData lhs, BGData rhs) {
                return (int) (lhs.measureTime - rhs.measureTime);
            }
        });
        return result;
    }

    /**
     * Joins tags 1, 3, 5 and 7 inside the day window and sorts the merged copies by time.
     */
    public static List<BGData> recentOddTagPoints(int days) {
        long now = System.currentTimeMillis() / 1000L;
        long startOfDay = now - now % 86400;
        long threshold = startOfDay - (days - 1) * 24 * 3600;
        List<BGData> result = new ArrayList<>();
        for (BGData pt : getTag1Points(now)) {
            if (pt.getMeasureTime() >= threshold) {
                result.add(new BGData(pt.value, pt.measureTime));
            }
        }
        for (BGData pt : getTag3Points(now)) {
            if (pt.getMeasureTime() >= threshold) {
                result.add(new BGData(pt.value, pt.measureTime));
            }
        }
        for (BGData pt : getTag5Points(now)) {
            if (pt.getMeasureTime() >= threshold) {
                result.add(new BGData(pt.value, pt.measureTime));
            }
        }
        for (BGData pt : getTag7Points(now)) {
            if (pt.getMeasureTime() >= threshold) {
                result.add(new BGData(pt.value, pt.measureTime));
            }
        }
        Collections.sort(result, new Comparator<BGData>() {
            @Override
            public int compare(BGData lhs, BGData rhs) {
                return (int) (lhs.measureTime - rhs.measureTime);
            }
        });
        return result;
    }

    /**
     * Even-tag counterpart of recentOddTagPoints, joining tags 2, 4, 6 and 8.
     */
    public static List<BGData> recentEvenTagPoints(int days) {
        long now = System.currentTimeMillis() / 1000L;
        long startOfDay = now - now % 86400;
        long threshold = startOfDay - (days - 1) * 24 * 3600;
        List<BGData> result = new ArrayList<>();
        for (BGData pt : getTag2Points(now)) {
            if (pt.getMeasureTime() >= threshold) {
                result.add(new BGData(pt.value, pt.measureTime));
            }
        }
        for (BGData pt : getTag4Points(now)) {
            if (pt.getMeasureTime() >= threshold) {
                result.add(new BGData(pt.value, pt.measureTime));
            }
        }
        for (BGData pt : getTag6Points(now)) {
            if (pt.getMeasureTime() >= threshold) {
                result.add(new BGData(pt.value, pt.measureTime));
            }
        }
        for (BGData pt : getTag8Points(now)) {
            if (pt.getMeasureTime() >= threshold) {
                result.add(new BGData(pt.value, pt.measureTime));
            }
        }
        Collections.sort(result, new Comparator<BGData>() {
            @Override
            public int compare(BGData lhs, BGData rhs) {
                return (int) (lhs.measureTime - rhs.measureTime);
            }
        });
        return result;
    }

    /**
     * Uses a rolling seven-day span ending at the current timestamp rather than a midnight
     * boundary, and returns the cached result objects themselves in their ascending order.
     */
    public static List<Data_TB_BGResult> recentWeekBgResults() {
        long threshold = Method.getTS() - 7 * 24 * 3600;
        List<Data_TB_BGResult> result = new ArrayList<>();
        for (Data_TB_BGResult item : bgResults) {
            if (item.getMeasureTime() >= threshold) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Each single-tag helper from here on copies one tag's points whose time is at or after the
     * midnight days - 1 days back and returns them sorted by time.
     */
    public static List<BGData> recentTag1Points(int days) {
        long now = System.currentTimeMillis() / 1000L;
        long startOfDay = now - now % 86400;
        long threshold = startOfDay - (days - 1) * 24 * 3600;
        List<BGData> result = new ArrayList<>();
        for (BGData pt : getTag1Points(now)) {
            if (pt.getMeasureTime() >= threshold) {
                result.add(new BGData(pt.value, pt.measureTime));
            }
        }
        Collections.sort(result, new Comparator<BGData>() {
            @Override
            public int compare(BGData lhs, BGData rhs) {
                return (int) (lhs.measureTime - rhs.measureTime);
            }
        });
        return result;
    }

    public static List<BGData> recentTag3Points(int days) {
        long now = System.currentTimeMillis() / 1000L;
        long startOfDay = now - now % 86400;
        long threshold = startOfDay - (days - 1) * 24 * 3600;
        List<BGData> result = new ArrayList<>();
        for (BGData pt : getTag3Points(now)) {
            if (pt.getMeasureTime() >= threshold) {
                result.add(new BGData(pt.value, pt.measureTime));
            }
        }
        Collections.sort(result, new Comparator<BGData>() {
            @Override
            public int compare(BGData lhs, BGData rhs) {
                return (int) (lhs.measureTime - rhs.measureTime);
            }
        });
        return result;
    }

    public static List<BGData> recentTag5Points(int days) {
        long now = System.currentTimeMillis() / 1000L;
        long startOfDay = now - now % 86400;
        long threshold = startOfDay - (days - 1) * 24 * 3600;
        List<BGData> result = new ArrayList<>();
        for (BGData pt : getTag5Points(now)) {
            if (pt.getMeasureTime() >= threshold) {
                result.add(new BGData(pt.value, pt.measureTime));
            }
        }
        Collections.sort(result, new Comparator<BGData>() {
            @Override
            public int compare(BGData lhs, BGData rhs) {
                return (int) (lhs.measureTime - rhs.measureTime);
            }
        });
        return result;
    }

    public static List<BGData> recentTag7Points(int days) {
        long now = System.currentTimeMillis() / 1000L;
        long startOfDay = now - now % 86400;
        long threshold = startOfDay - (days - 1) * 24 * 3600;
        List<BGData> result = new ArrayList<>();
        for (BGData pt : getTag7Points(now)) {
            if (pt.getMeasureTime() >= threshold) {
                result.add(new BGData(pt.value, pt.measureTime));
            }
        }
        Collections.sort(result, new Comparator<BGData>() {
            @Override
            public int compare(BGData lhs, BGData rhs) {
                return (int) (lhs.measureTime - rhs.measureTime);
            }
        });
        return result;
    }

    /**
     * Even-tag single lists follow the same window and copy rules as the odd ones above.
     */
    public static List<BGData> recentTag2Points(int days) {
        long now = System.currentTimeMillis() / 1000L;
        long startOfDay = now - now % 86400;
        long threshold = startOfDay - (days - 1) * 24 * 3600;
        List<BGData> result = new ArrayList<>();
        for (BGData pt : getTag2Points(now)) {
            if (pt.getMeasureTime() >= threshold) {
                result.add(new BGData(pt.value, pt.measureTime));
            }
        }
        Collections.sort(result, new Comparator<BGData>() {
            @Override
            public int compare(BGData lhs, BGData rhs) {
                return (int) (lhs.measureTime - rhs.measureTime);
            }
        });
        return result;
    }

    public static List<BGData> recentTag4Points(int days) {
        long now = System.currentTimeMillis() / 1000L;
        long startOfDay = now - now % 86400;
        long threshold = startOfDay - (days - 1) * 24 * 3600;
        List<BGData> result = new ArrayList<>();
        for (BGData pt : getTag4Points(now)) {
            if (pt.getMeasureTime() >= threshold) {
                result.add(new BGData(pt.value, pt.measureTime));
            }
        }
        Collections.sort(result, new Comparator<BGData>() {
            @Override
            public int compare(BGData lhs, BGData rhs) {
                return (int) (lhs.measureTime - rhs.measureTime);
            }
        });
        return result;
    }

    public static List<BGData> recentTag6Points(int days) {
        long now = System.currentTimeMillis() / 1000L;
        long startOfDay = now - now % 86400;
        long threshold = startOfDay - (days - 1) * 24 * 3600;
        List<BGData> result = new ArrayList<>();
        for (BGData pt : getTag6Points(now)) {
            if (pt.getMeasureTime() >= threshold) {
                result.add(new BGData(pt.value, pt.measureTime));
            }
        }
        Collections.sort(result, new Comparator<BGData>() {
            @Override
            public int compare(BGData lhs, BGData rhs) {
                return (int) (lhs.measureTime - rhs.measureTime);
            }
        });
        return result;
    }

    public static List<BGData> recentTag8Points(int days) {
        long now = System.currentTimeMillis() / 1000L;
        long startOfDay = now - now % 86400;
        long threshold = startOfDay - (days - 1) * 24 * 3600;
        List<BGData> result = new ArrayList<>();
        for (BGData pt : getTag8Points(now)) {
            if (pt.getMeasureTime() >= threshold) {
                result.add(new BGData(pt.value, pt.measureTime));
            }
        }
        Collections.sort(result, new Comparator<BGData>() {
            @Override
            public int compare(BGData lhs, BGData rhs) {
                return (int) (lhs.measureTime - rhs.measureTime);
            }
        });
        return result;
    }

    /**
     * Returns the cached tag list, building one from bgResults only when the field is null; the
     * now argument is not read by any of these getters.
     */
    public static List<BGData> getTag1Points(long now) {
        return bgTag1Points == null ? filterBgByTag(1) : bgTag1Points;
    }

    public static List<BGData> getTag3Points(long now) {
        return bgTag3Points == null ? filterBgByTag(3) : bgTag3Points;
    }

    public static List<BGData> getTag5Points(long now) {
        return bgTag5Points == null ? filterBgByTag(5) : bgTag5Points;
    }

    public static List<BGData> getTag7Points(long now) {
        return bgTag7Points == null ? filterBgByTag(7) : bgTag7Points;
    }

    public static List<BGData> getTag2Points(long now) {
        return bgTag2Points == null ? filterBgByTag(2) : bgTag2Points;
    }

    public static List<BGData> getTag4Points(long now) {
        return bgTag4Points == null ? filterBgByTag(4) : bgTag4Points;
    }

    public static List<BGData> getTag6Points(long now) {
        return bgTag6Points == null ? filterBgByTag(6) : bgTag6Points;
    }

    public static List<BGData> getTag8Points(long now) {
        return bgTag8Points == null ? filterBgByTag(8) : bgTag8Points;
    }

    /**
     * Matches the tag exactly, keeps bgResults order and returns a new list on each call, carrying
     * the tag on each point.
     */
    private static List<BGData> filterBgByTag(int tagFilter) {
        List<BGData> list = new ArrayList<>();
        for (Data_TB_BGResult n : bgResults) {
            if (n.getMeasureTimeTag() == tagFilter) {
                list.add(new BGData((int) n.getMeasureValue(), n.getMeasureTime(), n.getMeasureTimeTag()));
            }
        }
        return list;
    }

    /**
     * Reads the spacing from the first two ticks, so [0, 5, 10] gives 5; a list shorter than two
     * gives 10.
     */
    public static int yAxisStep(List<Integer> yList) {
        return yList.size() >= 2 ? yList.get(1) - yList.get(0) : 10;
    }

    /**
     * Builds weight ticks from the points' extremes and the stored "weight" float, widened to
     * include that stored value, with a first tick rounded down to ten and an interval in whole
     * tens.
     */
    public static List<Integer> yAxisWeightValues(List<TrendItem> items) {
        List<Integer> yList = new ArrayList<>();
        int maxWeight = 0;
        float weight = SPManager.getFloatValue("weight", 0.0f);
        int minWeight = 563;
        for (TrendItem item : items) {
            for (BGData p : item.bgDataList) {
                maxWeight = Math.max(maxWeight, p.getValue());
                minWeight = Math.min(minWeight, p.getValue());
            }
        }
        Log.e("hss", "goal = " + weight);
        Log.e("hss", "maxValue = " + maxWeight);
        Log.e("hss", "minValue = " + minWeight);
        Log.e("hss", "SPManager.getUnit().getWeight() = " + SPManager.getUnit().getWeight());
        // The unit string must equal "kg" exactly; any other unit takes the second branch, which
        // uses values as stored.
        if (SPManager.getUnit().getWeight().equals("kg")) {
            // The stored value is divided by 2.2065 and rounded up before comparing with the
            // 51..80 band.
            int weightKg = (int) Math.ceil(weight / 2.2065F);
            // Default ticks 50..80 are used only when there are no points and the stored value is
            // 0 or its converted value lies in 51..80.
            if (maxWeight != 0 || (weight != 0 && (weightKg <= 50 || weightKg > 80))) {
                if (maxWeight == 0) {
                    if (weightKg <= 50) {
                        maxWeight = 80;
                        minWeight = weightKg;
                    } else {
                        // With no points and a converted value above 80, the top is rounded up to
                        // the next ten past it: 83 gives 90, and 90 gives 100.
                        maxWeight = weightKg - weightKg % 10 + 10;
                        minWeight = 60;
                    }
                } else if (weightKg != 0) {
                    // Point extremes are converted with the same divide-and-round-up, then
                    // stretched to include weightKg; points 150..180 with no stored value become
                    // 68..82.
                    minWeight = Math.min((int) Math.ceil(minWeight / 2.2065F), weightKg);
                    maxWeight = Math.max((int) Math.ceil(maxWeight / 2.2065F), weightKg);
                } else {
                    maxWeight = (int) Math.ceil(maxWeight / 2.2065F);
                    minWeight = (int) Math.ceil(minWeight / 2.2065F);
                }
                // A minimum already on a multiple of ten drops a full ten below it, and 0 stays 0;
                // 68 gives 60 and 70 gives 60.
                yList.add(minWeight % 10 == 0 ? (minWeight > 0 ? minWeight - 10 : 0) : minWeight - minWeight % 10);
                int interval = (maxWeight - yList.get(0)) / 7;
                // The interval becomes a multiple of ten of at least 10 for any non-negative span,
                // so the modulo below never divides by zero; a raw 3 becomes 10 and a raw 25
                // becomes 30.
                interval = interval - interval % 10 + 10;
                int threshold = (maxWeight - yList.get(0)) % interval == 0 ? 1 : 2;
                // Adds ticks until one reaches or passes maxWeight; first 60 and max 82 give 22 /
                // 10 + 2 = 4, so the ticks are 60, 70, 80, 90.
                for (int i = 1; i < (maxWeight - yList.get(0)) / interval + threshold; i++) {
                    yList.add(yList.get(0) + i * interval);
                }
                return yList;
            } else {
                Log.e("hss", "weight no data ---------------  ");
                yList.add(50);
                yList.add(60);
                yList.add(70);
                yList.add(80);
                return yList;
            }
        } else {
            int weightLb = (int) Math.ceil(weight);
            // Default ticks 130..170 are used only when there are no points and the stored value
            // is 0 or lies in the band above 130 up to 170.
            if (maxWeight != 0 || (weight != 0 && !(weight > 130 && weight <= 170))) {
                if (maxWeight == 0) {
                    if (weightLb <= 130) {
                        maxWeight = 170;
                        minWeight = weightLb;
                    } else {
                        maxWeight = weightLb - weightLb % 10 + 10;
                        minWeight = 140;
                    }
                } else if (weightLb != 0) {
                    minWeight = Math.min(minWeight, weightLb);
                    maxWeight = Math.max(maxWeight, weightLb);
                }
                // Same rounding as the kg branch without any conversion; points 120..175 give
                // first tick 110, interval 10 and ticks 110 through 180.
                yList.add(minWeight % 10 == 0 ? (minWeight > 0 ? minWeight - 10 : 0) : minWeight - minWeight % 10);
                int interval = (maxWeight - yList.get(0)) / 7;
                interval = interval - interval % 10 + 10;
                int threshold = (maxWeight - yList.get(0)) % interval == 0 ? 1 : 2;
                for (int i = 1; i < (maxWeight - yList.get(0)) / interval + threshold; i++) {
                    yList.add(yList.get(0) + i * interval);
                }
                return yList;
            } else {
                Log.e("hss", "weight no data ---------------  ");
                yList.add(130);
                yList.add(140);
                yList.add(150);
                yList.add(160);
                yList.add(170);
                return yList;
            }
        }
    }

    /**
     * Any day count other than 14, 30 or 90 falls back to the 7-day list; the returned list is
     * replaced when initWeightLabels runs next.
     */
    public static List<com.ellelor.iglucopro.customview.TrendsView.TrendChartData.ChartOptions> labelsForWeightRange(int days) {
        switch (days) {
            case 7:
                return weightLabels7Days;
            case 14:
                return weightLabels14Days;
            case 30:
                return weightLabels30Days;
            case 90:
                return weightLabels90Days;
            default:
                return weightLabels7Days;
        }
    }

    /**
     * Picks BG ticks from rawMax and the larger of the pre and post maxima held by SPManager's
     * range, in steps of 5 for "mmol/L" and 100 for any other unit.
     */
    public static List<Integer> yAxisBgValues(int rawMax) {
        Log.e("getCoordinateYlist", "maxValue = " + rawMax + " bgUnit = " + SPManager.getUnit().getBloodSugar());

        int postMax = SPManager.getBgRange().getPostMax();
        int preMax = SPManager.getBgRange().getPreMax();
        int rawY = rawMax;
        int maxyCoord = Math.max(postMax, preMax);
        List<Integer> yList = new ArrayList<>();
        if (SPManager.getUnit().getBloodSugar().equals("mmol/L")) {
            // The range maximum is divided by 18 and rounded up; default 0..25 ticks are used only
            // when rawMax is 0 and that result is at most 25.
            int scale = (int) Math.ceil(maxyCoord / 18f);
            if (rawY != 0 || scale > 25) {
                double roundedMax = Math.max(maxyCoord, rawY) / 18f;
                int step = Math.ceil(roundedMax) % 5 == 0 ? 1 : 2;

                // The bound is a double: a maximum of 250 gives ceil(13.89) = 14, 14 / 5 + 2 =
                // 4.8, so ticks 0 to 20 in fives.
                for (int i = 0; i < Math.ceil(roundedMax) / 5 + step; i++) {
                    yList.add(i * 5);
                }
                return yList;
            } else {
                yList.add(0);
                yList.add(5);
                yList.add(10);
                yList.add(15);
                yList.add(20);
                yList.add(25);
                return yList;
            }
        } else {
            if (rawY != 0 || maxyCoord >= 400) {
                maxyCoord = Math.max(maxyCoord, rawY);
                // A maximum of 250 gives 250 / 100 + 2 = 4 ticks (0, 100, 200, 300), while exactly
                // 300 gives 3 + 1 = 4 ticks ending on 300.
                int step = maxyCoord % 100 == 0 ? 1 : 2;
                int coordinateNumber = maxyCoord / 100 + step;

                for (int i = 0; i < coordinateNumber; i++) {
                    yList.add(i * 100);
                }
                return yList;
            } else {
                yList.add(0);
                yList.add(100);
                yList.add(200);
                yList.add(300);
                yList.add(400);
                return yList;
            }
        }
    }

    /**
     * Unknown day counts fall back to the 7-day BG list, mirroring labelsForWeightRange.
     */
    public static List<com.ellelor.iglucopro.customview.TrendsView.TrendChartData.ChartOptions> labelsForRange(int days) {
        switch (days) {
            case 7:
                return bgLabels7Days;
            case 14:
                return bgLabels14Days;
            case 30:
                return bgLabels30Days;
            case 90:
                return bgLabels90Days;
            default:
                return bgLabels7Days;
        }
    }

    /**
     * Every argument, 366 or not, returns the same HbA1c list.
     */
    public static List<com.ellelor.iglucopro.customview.TrendsView.TrendChartData.ChartOptions> hba1cLabels(int days) {
        switch (days) {
            case 366:
                return hba1cLabels366Days;
            default:
                return hba1cLabels366Days;
        }
    }

    /**
     * Builds hba1cDayCount * 5 daily entries ending on the day daysLeftInMonth reaches from today,
     * so the default count of 366 gives 1830 entries; any key other than 366 returns an empty
     * list.
     */
    private static List<com.ellelor.iglucopro.customview.TrendsView.TrendChartData.ChartOptions> buildHba1cLabels(int someKey) {
        List<com.ellelor.iglucopro.customview.TrendsView.TrendChartData.ChartOptions> list = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        int dayCount = hba1cDayCount * 5;
        // Moves forward by daysLeftInMonth; because February counts as 29 days, in a 28-day
        // February the end day lands on the first of March.
        cal.add(Calendar.DAY_OF_YEAR, daysLeftInMonth(cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)));

        cal.add(Calendar.DATE, 1 - dayCount);// 当前向前推 day天，总的开始时间

        switch (someKey) {
            case 366:
                for (int i = 0; i < dayCount; ++i) {
                    ChartOptions opt = new ChartOptions();
                    // Only the first of each month is enabled and expanded, and only the first of
                    // January is selected and given the year as its hint.
                    opt.setEnabled(cal.get(Calendar.DAY_OF_MONTH) == 1);
                    opt.setSubtitle(monthName(cal.get(Calendar.MONTH) + 1));
                    opt.setExpanded(cal.get(Calendar.DAY_OF_MONTH) == 1);
                    if (cal.get(Calendar.DAY_OF_MONTH) == 1 && cal.get(Calendar.MONTH) == Calendar.JANUARY) {
                        opt.setSelected(true);
                        opt.setHint("" + cal.get(Calendar.YEAR));
                    }
                    list.add(opt);
                    cal.add(Calendar.DATE, 1);
                } // end for
                return list;
        }
        return list;
    }

    // ---- BG label engine ----
    private static List<com.ellelor.iglucopro.customview.TrendsView.TrendChartData.ChartOptions> buildBgLabels(int window) {
        // Every window builds bgDayCount entries, one per day from bgDayCount - 1 days ago to
        // today, oldest first; the window chooses only which flags are set, and any window outside
        // 7, 14, 30 and 90 returns an empty list.
        List<ChartOptions> list = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        int dayCount = bgDayCount;
        cal.add(Calendar.DATE, 1 - dayCount);

        switch (window) {
            default:
                return list;
            case 7:
            // The 7- and 14-day windows share one flag pattern: month starts are enabled and
            // expanded, every January day is selected, and every entry gets the year hint.
            case 14:
                for (int i = 0; i < dayCount; ++i) {
                    ChartOptions opt = new ChartOptions();
                    opt.setEnabled(cal.get(Calendar.DAY_OF_MONTH) == 1);
                    opt.setExpanded(cal.get(Calendar.DAY_OF_MONTH) == 1);
                    opt.setSelected(cal.get(Calendar.MONTH) == Calendar.JANUARY);
                    opt.setHint("" + cal.get(Calendar.YEAR));
                    opt.setSubtitle(monthName(cal.get(Calendar.MONTH) + 1));
                    opt.setTitle(padTwoDigits(cal.get(Calendar.DAY_OF_MONTH)));
                    list.add(opt);
                    cal.add(Calendar.DATE, 1);
                }
                return list;
            case 30:
                for (int i = 0; i < dayCount; ++i) {
                    ChartOptions opt = new ChartOptions();
                    opt.setEnabled(cal.get(Calendar.DAY_OF_MONTH) == 1);
                    opt.setExpanded(cal.get(Calendar.DAY_OF_MONTH) == 1);
                    opt.setSelected(cal.get(Calendar.MONTH) == Calendar.JANUARY);
                    opt.setHint("" + cal.get(Calendar.YEAR));
                    // Calendar numbers Sunday as 1, so the 30-day window also makes each Sunday
                    // visible.
                    if (cal.get(Calendar.DAY_OF_WEEK) == 1) {
                        opt.setVisible(true);
                    }
                    opt.setSubtitle(monthName(cal.get(Calendar.MONTH) + 1));
                    opt.setTitle(padTwoDigits(cal.get(Calendar.DAY_OF_MONTH)));
                    list.add(opt);
                    cal.add(Calendar.DATE, 1);
                }
                return list;
            case 90: {
                for (int i = 0; i < dayCount; ++i) {
                    ChartOptions opt = new ChartOptions();
                    opt.setEnabled(cal.get(Calendar.DAY_OF_MONTH) == 1);
                    opt.setExpanded(cal.get(Calendar.DAY_OF_MONTH) == 1);
                    opt.setSubtitle(monthName(cal.get(Calendar.MONTH) + 1));
                    opt.setTitle(padTwoDigits(cal.get(Calendar.DAY_OF_MONTH)));
                    // Counted back from the last entry, today is 1, so the third, sixth and so on
                    // from the end are locked.
                    opt.setLocked((dayCount - i) % 3 == 0);
                    opt.setSelected(cal.get(Calendar.MONTH) == 0);
                    opt.setHint("" + cal.get(Calendar.YEAR));
                    list.add(opt);
                    cal.add(Calendar.DATE, 1);
                }
                return list;
            }
        }
    }

    // ---- Weight label engine ----
    private static List<com.ellelor.iglucopro.customview.TrendsView.TrendChartData.ChartOptions> buildWeightLabels(int window) {
        // Same day span and order as buildBgLabels but driven by weightDayCount, with the 14-day
        // window differing.
        List<ChartOptions> list = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        int dayCount = weightDayCount;
        cal.add(Calendar.DATE, 1 - dayCount);

        switch (window) {
            default:
                return list;
            case 7: {
                for (int i = 0; i < dayCount; ++i) {
                    ChartOptions opt = new ChartOptions();
                    opt.setEnabled(cal.get(Calendar.DAY_OF_MONTH) == 1);
                    opt.setSubtitle(monthName(cal.get(Calendar.MONTH) + 1));
                    opt.setSelected(cal.get(Calendar.MONTH) == 0);
                    opt.setHint("" + cal.get(Calendar.YEAR));
                    opt.setTitle(padTwoDigits(cal.get(Calendar.DAY_OF_MONTH)));
                    if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
                        opt.setExpanded(true);
                    }
                    list.add(opt);
                    cal.add(Calendar.DATE, 1);
                }
                return list;
            }
            case 14: {
                for (int i = 0; i < dayCount; ++i) {
                    ChartOptions opt = new ChartOptions();
                    opt.setEnabled(cal.get(Calendar.DAY_OF_MONTH) == 1);
                    // Counted from the end, today is 1 and not highlighted, while yesterday and
                    // every second day before it are.
                    opt.setHighlighted((dayCount - i) % 2 == 0);
                    opt.setExpanded(cal.get(Calendar.DAY_OF_MONTH) == 1);
                    opt.setSelected(cal.get(Calendar.MONTH) == 0);
                    opt.setHint("" + cal.get(Calendar.YEAR));
                    opt.setSubtitle(monthName(cal.get(Calendar.MONTH) + 1));
                    opt.setTitle(padTwoDigits(cal.get(Calendar.DAY_OF_MONTH)));
                    list.add(opt);
                    cal.add(Calendar.DATE, 1);
                }
                return list;
            }
            case 30: {
                for (int i = 0; i < dayCount; ++i) {
                    ChartOptions opt = new ChartOptions();
                    opt.setEnabled(cal.get(Calendar.DAY_OF_MONTH) == 1);
                    opt.setExpanded(cal.get(Calendar.DAY_OF_MONTH) == 1);
                    opt.setSelected(cal.get(Calendar.MONTH) == 0);
                    opt.setHint("" + cal.get(Calendar.YEAR));
                    if (cal.get(Calendar.DAY_OF_WEEK) == 1) {
                        opt.setVisible(true);
                    }
                    opt.setSubtitle(monthName(cal.get(Calendar.MONTH) + 1));
                    opt.setTitle(padTwoDigits(cal.get(Calendar.DAY_OF_MONTH)));
                    list.add(opt);
                    cal.add(Calendar.DATE, 1);
                }
                return list;
            }
            case 90: {
                for (int i = 0; i < dayCount; ++i) {
                    ChartOptions opt = new ChartOptions();
                    opt.setEnabled(cal.get(Calendar.DAY_OF_MONTH) == 1);
                    opt.setExpanded(cal.get(Calendar.DAY_OF_MONTH) == 1);
                    opt.setSubtitle(monthName(cal.get(Calendar.MONTH) + 1));
                    opt.setLocked((dayCount - i) % 3 == 0);
                    opt.setTitle(padTwoDigits(cal.get(Calendar.DAY_OF_MONTH)));
                    opt.setSelected(cal.get(Calendar.MONTH) == 0);
                    opt.setHint("" + cal.get(Calendar.YEAR));
                    list.add(opt);
                    cal.add(Calendar.DATE, 1);
                }
                return list;
            }
        }
    }

    /**
     * Pads single digits with a leading zero, so 7 becomes "07" and 12 stays "12".
     */
    private static String padTwoDigits(int v) {
        return (v < 10 ? "0" : "") + v;
    }

    /**
     * Returns the live weightPoints list, which buildWeightPoints clears and refills; the argument
     * is not read.
     */
    public static List<BGData> getWeightPoints(long now) {
        return weightPoints;
    }

    /**
     * Returns the live hba1cPoints list, cleared and refilled by buildHba1cPoints; the argument is
     * not read.
     */
    public static List<BGData> getHba1cPoints(long now) {
        return hba1cPoints;
    }

    /**
     * Reads the user's rows with HBA1C_IS_ACTIVE = 1 and rebuilds the cache when the row count
     * differs or forceRefresh is set; an empty result resets the earliest time to now and 366-day
     * labels.
     */
    public static ArrayList<HBA1CData> loadHba1cRecords(boolean forceRefresh) {
        DataBaseTools dataBaseTools = new DataBaseTools(MyApplication.getContext());
        String where = "HBA1C_USERID = '" + String.valueOf(UserSPUtil.getUserID(MyApplication.getContext())).replace("'", "''") + "' and HBA1C_IS_ACTIVE = 1";
        Cursor cursor = dataBaseTools.selectData("TABLE_TB_HBA1C", null, where);
        try {
            if (cursor != null) {
                Log.e("hss", "HBA1C条数  = " + cursor.getCount());
            }
            if (cursor.getCount() <= 0) {
                hba1cMinTime = Method.getTS();
                hba1cDayCount = dayCountSince(hba1cMinTime);
                initHba1cLabels();
                hba1cRecords.clear();
            } else if (cursor.getCount() != hba1cRecords.size() || forceRefresh) {
                cursor.moveToFirst();
                hba1cRecords.clear();
                long earliestDate = Method.getTS();
                while (!cursor.isAfterLast()) {
                    HBA1CData entry = new HBA1CData();
                    entry.setServer_UUID(cursor.getString(cursor.getColumnIndex("HBA1C_SERVER_UUID")));
                    // The stored time is kept as is, with no getTimeZone() shift, unlike the BG
                    // and weight loaders.
                    entry.setMeasureDateTime(cursor.getLong(cursor.getColumnIndex("HBA1C_MEASUYE_DATE_TIME")));
                    entry.setAoneCValue(cursor.getFloat(cursor.getColumnIndex("HBA1C_VALUE")));
                    entry.setUserID(UserSPUtil.getUserID(MyApplication.getContext()));
                    entry.setIsActive(1);
                    hba1cRecords.add(entry);
                    earliestDate = Math.min(earliestDate, entry.getMeasureDateTime());
                    cursor.moveToNext();
                }
                Collections.sort(hba1cRecords, new Comparator<HBA1CData>() {
                    @Override
                    public int compare(HBA1CData lhs, HBA1CData rhs) {
                        // Newest first; the earliest time has already been taken during the loop,
                        // so order does not affect hba1cMinTime.
                        return (int) (rhs.getMeasureDateTime() - lhs.getMeasureDateTime());
                    }
                });
                hba1cMinTime = earliestDate;
                hba1cDayCount = dayCountSince(hba1cMinTime);
                initHba1cLabels();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Runs after the finally block, so the points are rebuilt from whatever records are
        // cached, even when the table was unchanged.
        buildHba1cPoints();
        return hba1cRecords;
    }

    /**
     * Each value is multiplied by ten and truncated, so 6.54 becomes 65, and the points are sorted
     * oldest first, the reverse of hba1cRecords.
     */
    private static void buildHba1cPoints() {
        hba1cPoints.clear();
        for (HBA1CData hba : hba1cRecords) {
            BGData point = new BGData();
            point.setMeasureTime(hba.getMeasureDateTime());
            point.setValue((int) (hba.getAoneCValue() * 10));
            hba1cPoints.add(point);
        }
        Collections.sort(hba1cPoints, new Comparator<BGData>() {
            @Override
            public int compare(BGData lhs, BGData rhs) {
                return (int) (lhs.measureTime - rhs.measureTime);
            }
        });
    }

    /**
     * Rereads active weight rows only when the row count differs from the cache, with no force
     * option; times get the same getTimeZone() shift as BG times.
     */
    public static ArrayList<Weight> loadWeightRecords() {
        DataBaseTools dataBaseTools = new DataBaseTools(MyApplication.getContext());
        String where = "WEIGHT_USERID = '" + String.valueOf(UserSPUtil.getUserID(MyApplication.getContext())).replace("'", "''") + "' and WEIGHT_IS_ACTIVE = 1";
        Cursor cursor = dataBaseTools.selectData("TABLE_TB_WEIGHT", null, where);
        try {
            if (cursor != null) {
                Log.e("hss", "Weight条数  = " + cursor.getCount());
            }
            if (cursor.getCount() > 0) {
                if (cursor.getCount() != weightRecords.size()) {
                    weightRecords.clear();
                    long earliestDate = Method.getTS();
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        Weight entry = new Weight();
                        entry.setServer_UUID(cursor.getString(cursor.getColumnIndex("WEIGHT_SERVER_UUID")));
                        entry.setMeasureDateTime((long) (cursor.getLong(cursor.getColumnIndex("WEIGHT_MEASUYE_DATE_TIME")) + Method.getTimeZone() * 3600));
                        entry.setWeightValue(cursor.getFloat(cursor.getColumnIndex("WEIGHT_VALUE")));
                        entry.setUserID(UserSPUtil.getUserID(MyApplication.getContext()));
                        entry.setIsActive(1);
                        weightRecords.add(entry);
                        // The earliest time starts at now, so it only moves back when a record is
                        // older than the current timestamp.
                        earliestDate = Math.min(earliestDate, entry.getMeasureDateTime());
                        cursor.moveToNext();
                    }
                    Collections.sort(weightRecords, new Comparator<Weight>() {
                        @Override
                        public int compare(Weight lhs, Weight rhs) {
                            return (int) (rhs.getMeasureDateTime() - lhs.getMeasureDateTime());
                        }
                    });
                    // The earliest time drives weightDayCount, so initWeightLabels below sizes its
                    // lists from the new count.
                    weightMinTime = earliestDate;
                    weightDayCount = dayCountSince(weightMinTime);
                    initWeightLabels();
                }
            } else {
                weightMinTime = Method.getTS();
                weightDayCount = dayCountSince(weightMinTime);
                initWeightLabels();
                weightRecords.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Runs on every call that returns, so weightPoints always mirrors the current
        // weightRecords.
        buildWeightPoints();
        return weightRecords;
    }

    /**
     * Each weight is truncated to an int, so 72.9 becomes 72, and the points are sorted oldest
     * first.
     */
    private static void buildWeightPoints() {
        weightPoints.clear();
        for (Weight wt : weightRecords) {
            BGData point = new BGData();
            point.setMeasureTime(wt.getMeasureDateTime());
            point.setValue((int) wt.getWeightValue());
            weightPoints.add(point);
        }
        Collections.sort(weightPoints, new Comparator<BGData>() {
            @Override
            public int compare(BGData lhs, BGData rhs) {
                return (int) (lhs.getMeasureTime() - rhs.getMeasureTime());
            }
        });
    }
}
