/*
 * Converts between Date objects and several text date layouts, counts gaps between two dates in
 * days, months, years or hours, and splits "year-month-day hour:minute:second" strings into
 * integer fields. Each static helper builds its own SimpleDateFormat per call, in the default time
 * zone unless one is set. The instance methods read fields that the constructor fills once from
 * the locale's default DateFormat styles. dateTag is the shared field parser behind compareTime,
 * strTostr and strTostr2. When the second date string is null, getCurrentDate or getDatestrtoH
 * supplies the current time.
 */
package com.ellelor.iglucopro.util;

import android.util.Log;

import com.ellelor.iglucopro.application.MyApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Instance state is a construction-time snapshot formatted in locale styles; the static helpers
 * read none of it.
 */
public class TestDate {
    /**
     * Instant captured at construction; getNow replaces it on each call.
     */
    Date now = new Date();
    /**
     * Set by the constructor to the default date-time text, and overwritten by getDatestr2(Date)
     * with its reduced form.
     */
    String str2 = "";
    String str1 = "";
    String str3 = "";
    String str4 = "";
    String str8 = "";
    public static boolean show=true;
    /**
     * Days per month from January to December for a non-leap year, so February holds 28.
     */
    public static int[] month_day={31,28,31,30,31,30,31,31,30,31,30,31};

    /**
     * Parses the "MM-dd-yyyy HH:mm:ss" layout in the default time zone and returns null after
     * printing the stack trace when the text does not match.
     */
    public static Date CloudStringToDate(String dbString) {
        String TAG = "sync";
        if(MyApplication.debugEnabled)Log.e(TAG, "CloudStringToDate__dbString = " + dbString);
        // SimpleDateFormat is lenient by default, so out-of-range fields such as month 13 roll
        // into the next year instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        Date measure_time = null;
        try {
            measure_time = sdf.parse(dbString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return measure_time;
    }

    /**
     * Reorders "yyyy-MM-dd HH:mm:ss" into "MM-dd-yyyy HH:mm:ss" by splitting text only, with no
     * date check: "Y-M-D T" becomes "M-D-Y T". Text after a second space is dropped. Input with no
     * space, or with fewer than two dashes in the date part, throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String DbStringToCloudString(String param) {
        String ret = "";
        String[] p_3 = param.split(" ");
        String[] p_s_3 = p_3[0].split("-");
        ret = p_s_3[1] + "-" + p_s_3[2] + "-" + p_s_3[0] + " " + p_3[1];
        return ret;
    }

    /**
     * Returns the index of str among type[0] to type[11]; type needs at least 12 entries or
     * indexing throws. No match returns 0, the same as matching type[0]. Every test runs, so if
     * str occurs twice the higher index wins.
     */
    public static int StringToint(String str, String[] type) {
        int ret = 0;
        if (str.equals(type[0])) {
            ret = 0;
        }
        if (str.equals(type[1])) {
            ret = 1;
        }
        if (str.equals(type[2])) {
            ret = 2;
        }
        if (str.equals(type[3])) {
            ret = 3;
        }
        if (str.equals(type[4])) {
            ret = 4;
        }
        if (str.equals(type[5])) {
            ret = 5;
        }
        if (str.equals(type[6])) {
            ret = 6;
        }
        if (str.equals(type[7])) {
            ret = 7;
        }
        if (str.equals(type[8])) {
            ret = 8;
        }
        if (str.equals(type[9])) {
            ret = 9;
        }
        if (str.equals(type[10])) {
            ret = 10;
        }
        if (str.equals(type[11])) {
            ret = 11;
        }
        return ret;
    }

    /**
     * 比较两个日期相差几个"天"或者几个"月"或者几个"年"
     *
     * @param str1
     * @param str2
     * @param type 0 表示相差几天 1 表示相差几个月 2 表示相差几年
     * @return
     */
    public static int compareDate(String str1, String str2, int type) {
        // units is indexed by type when printing, so a type outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException after the count.
        String[] units = {"天", "月", "年"};
        SimpleDateFormat sdf = null;
        // Type 1 parses year and month only, so the day is ignored. Types 0 and 2 both count whole
        // days.
        if (type== 1) {
            sdf = new SimpleDateFormat("yyyy-MM");
        }
        else {
            sdf = new SimpleDateFormat("yyyy-MM-dd");
        }
        // A null str2 means today as "yyyy-MM-dd". With type 1 the month pattern still works,
        // because parse reads the leading year-month and ignores the rest of the text.
        if (str2==null) {
            str2=getCurrentDate();
        }
        Calendar bef = Calendar.getInstance();
        Calendar aft = Calendar.getInstance();
        // A parse failure is only logged, and that Calendar keeps the current time it got from
        // getInstance.
        try {
            bef.setTime(sdf.parse(str1));
            aft.setTime(sdf.parse(str2));
        } catch (Exception e) {
            if(MyApplication.debugEnabled)Log.e("LL","wrong occured");
        }

        int result = 0;
        // Steps bef forward one month (type 1) or one day until it passes aft. A gap of k units
        // runs k+1 times, hence the decrement below. For three days apart the loop ends at 4 and
        // the result is 3. If str1 is after str2 the loop never runs and the result is -1.
        while (!bef.after(aft)) {


            result++;
            if (type == 1) {
                bef.add(Calendar.MONTH, 1); // 比较月份，月份+1

            } else {
                bef.add(Calendar.DAY_OF_MONTH, 1); // 比较天数，日期+1
            }
        }
        result = result - 1;
        // Years are whole days divided by 365 with truncation: 729 days gives 1.
        if (type == 2) {
            result = result / 365;
        }

        // Printed to standard output whatever the debug flag is.
        System.out.println(str1 + " -- " + str2 + " " + "相差多少" + units[type] + ":" + result);

        return result;
    }
    /**
     * Equality at one-second resolution: formatting drops milliseconds, so two instants within the
     * same second compare equal. Both arguments must be non-null.
     */
    public static Boolean compareDate(Date param1,Date param2){

        String date1 = "";
        String date2 = "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        date1 = sdf.format(param1);
        date2 = sdf.format(param2);
        if (date1.equals(date2)) {
            return true;
        }else{
            return false;
        }

    }
    /**
     * 比较两个日期相差几个"天"或者几个"月"或者几个"年"，至少循环31次
     *
     * @param str1
     * @param str2
     * @param type 0 表示相差几天 1 表示相差几个月 2 表示相差几年
     * @return
     */
    public static int compareDate1(String str1, String str2, int type) {
        // Same parsing and stepping as compareDate; only the loop condition differs.
        String[] units = {"天", "月", "年"};
        SimpleDateFormat sdf = null;
        if (type== 1) {
            sdf = new SimpleDateFormat("yyyy-MM");
        }
        else {
            sdf = new SimpleDateFormat("yyyy-MM-dd");
        }
        if (str2==null) {
            str2=getCurrentDate();
        }
        Calendar bef = Calendar.getInstance();
        Calendar aft = Calendar.getInstance();
        try {
            bef.setTime(sdf.parse(str1));
            aft.setTime(sdf.parse(str2));
        } catch (Exception e) {
            // On failure this only prints, and the Calendar keeps the current time.
            System.out.println("wrong occured");
        }

        int result = 0;
        // The loop also continues while result is below 31, so any gap of 30 units or less still
        // returns 30 for types 0 and 1. A 5-day gap runs 31 times and returns 30; type 2 then
        // gives 30/365 = 0. Longer gaps match compareDate.
        while (!bef.after(aft)||result<31) {


            result++;
            if (type == 1) {
                bef.add(Calendar.MONTH, 1); // 比较月份，月份+1

            } else {
                bef.add(Calendar.DAY_OF_MONTH, 1); // 比较天数，日期+1
            }
        }
        result = result - 1;
        if (type == 2) {
            result = result / 365;
        }
        if (MyApplication.debugEnabled)Log.e("LL",str1 + " -- " + str2 + " " + "相差多少" + units[type] + ":" + result);
        return result;
    }

    /**
     * Hour gap at "yyyy-MM-dd HH" resolution; minutes and seconds in the inputs are ignored
     * because parse stops after the hour.
     */
    public static int compareDateHour(String str1, String str2, int type) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH");
        if (str2==null) {
            // getCurrentDate has no hour part, so the current time is formatted with its hour.
            str2=getDatestrtoH(Calendar.getInstance().getTime());
        }
        Calendar bef = Calendar.getInstance();
        Calendar aft = Calendar.getInstance();
        Date dbegin=null;
        Date dend=null;
        // Both strings must parse. Otherwise dbegin or dend stays null and the subtraction below
        // throws NullPointerException.
        try {
            dbegin=sdf.parse(str1);
            dend=sdf.parse(str2);
            bef.setTime(sdf.parse(str1));
            aft.setTime(sdf.parse(str2));
        } catch (Exception e) {
            if(MyApplication.debugEnabled)Log.e("LL","wrong occured");
        }
        long diff=dend.getTime()-dbegin.getTime();
        int result=0;
        // Counts hourly steps from bef until it passes aft. The count is used only when the
        // millisecond gap is negative, and in that case the loop never runs, giving 0.
        while (!bef.after(aft)) {


            result++;
            bef.add(Calendar.HOUR_OF_DAY, 1); // 比较小时数，小时+1
        }
        // day holds whole elapsed hours: hour 13 to hour 16 gives 10800000 ms, which is 3.
        long day=diff/(60*60*1000);
        int x=0;
        if (day >= 0)
        {
            // A non-negative gap is shifted up by one here and back down by the decrement, so 3
            // hours returns 3; a negative gap returns -1.
            x=(int)day+1;
        }else
        {
            x=result;
        }
        x=x-1;
        System.out.println(str1 + " -- " + str2 + " " + "相差多少小时:" + x);

        return x;
    }
    /**
     * Same parsing and hour arithmetic as compareDateHour without the stepping loop.
     */
    public static int compareDateHour1(String str1, String str2, int type) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH");
        if (str2==null) {
            str2=getDatestrtoH(Calendar.getInstance().getTime());
        }
        Calendar bef = Calendar.getInstance();
        Calendar aft = Calendar.getInstance();
        Date dbegin=null;
        Date dend=null;
        try {
            dbegin=sdf.parse(str1);
            dend=sdf.parse(str2);
            bef.setTime(sdf.parse(str1));
            aft.setTime(sdf.parse(str2));
        } catch (Exception e) {
            System.out.println("wrong occured");
        }
        // Divides elapsed milliseconds between the parsed instants, so a daylight-saving shift in
        // the default zone makes the count differ by one from the wall-clock hours.
        long day=(dend.getTime()-dbegin.getTime())/(60*60*1000);

        // Negative gaps give -1 after the final decrement; otherwise the whole-hour count.
        int x = (int)((day >= 0)?day+1:0);
        x=x-1;
        if (MyApplication.debugEnabled)Log.e("LL",str1 + " -- " + str2 + " " + "相差多少小时:" + x);

        return x;
    }
    /**
     * True when now's hour and minute lie within begin and end, both ends included, comparing only
     * hour and minute. When begin is later than end, as in a range across midnight, every now
     * fails one of the two tests and the result is false.
     */
    public static boolean compareFilterTimeIsDisplay(String now,String begin,String end){
        if (compareTime(now,begin)==1) {
            return false;
        }
        if (compareTime(now,end)==3) {
            return false;
        }
        return true;
    }
    // 返回值：1 表示早于，2 表示相等，3 表示晚于（只比较小时和分钟）
    public static int compareTime(String begin,String end){
        // Each dateTag call parses its string again. Strings without a time part yield hour and
        // minute 0, so they compare as midnight.
        int begindh=dateTag(begin)[3];//小时
        int begindm=dateTag(begin)[4];//分钟
        int enddh=dateTag(end)[3];//小时
        int enddm=dateTag(end)[4];//分钟
        if (begindh==enddh&&begindm==enddm) {
            return 2;
        }
        if (begindh<enddh){
            return 1;
        }else if (begindh>enddh){
            return 3;
        }else{
            if (begindh==enddh&&begindm>enddm) {
                return 3;
            }else{
                return 1;
            }
        }
    }

    /**
     * 按天数增减日期
     * @param date
     * @param todayAdd 未使用
     * @param plusday 增减的日
     * @return
     */
    public static Date dateMethod(Date date,boolean todayAdd,int plusday) {
        // Shifts the date by plusday calendar days and keeps the time of day.
        int sdfDate[] = new int[3];
        Calendar c = Calendar.getInstance();   //得到日历
        c.setTime(date);
        // The lenient Calendar rolls overflow into later months: day 30 plus 5 in a 31-day month
        // becomes day 4 of the next month. A negative plusday moves backward the same way.
        c.set(Calendar.DATE, c.get(Calendar.DATE) + plusday);
        sdfDate[0] = c.get(Calendar.YEAR);
        sdfDate[1] = (c.get(Calendar.MONTH) + 1);
        sdfDate[2] = c.get(Calendar.DATE);
        return c.getTime();
    }
    /**
     * 从"年-月-日 小时:分钟:秒"中提取年 月 日 小时 分钟 秒
     *
     * @param s1
     * @return
     */
    public static int[] dateTag(String s1) {
        // Always returns six fields, and any trailing field missing from the text stays 0: "1-2-3
        // 4:5" gives {1,2,3,4,5,0}, and "1-2-3 4:5:6" gives {1,2,3,4,5,6}. Leading zeros are
        // accepted, so "08" reads as 8.
        int[] dateTag = new int[6];
        int year = 0;
        int mo = 0;
        int day = 0;
        int h = 0;
        int min = 0;
        int ss = 0;

        int dateIndex1 = 0;
        // With no dash the whole string is the year, and the other five fields are 0.
        if (s1.indexOf('-') != -1) {
            dateIndex1 = s1.indexOf('-');
        } else {
            dateIndex1 = s1.length();
        }
        // Only the day field has a NumberFormatException fallback. A non-numeric year, month,
        // hour, minute or second throws to the caller.
        year = Integer.parseInt(s1.substring(0, dateIndex1));

        if (s1.indexOf("-") == -1) {
            dateTag[0] = year;
            dateTag[1] = mo;
            dateTag[2] = day;
            dateTag[3] = h;
            dateTag[4] = min;
            dateTag[5] = ss;
            return dateTag;
        }
        s1 = s1.substring(dateIndex1 + 1, s1.length());//mo-dd HH:mm:ss

        int dateIndex2 = 0;
        if (s1.indexOf('-') != -1) {
            dateIndex2 = s1.indexOf('-');
        } else {
            dateIndex2 = s1.length();
        }
        mo = Integer.parseInt(s1.substring(0, dateIndex2));
        if (s1.indexOf("-") == -1) {
            dateTag[0] = year;
            dateTag[1] = mo;
            dateTag[2] = day;
            dateTag[3] = h;
            dateTag[4] = min;
            dateTag[5] = ss;
            return dateTag;
        }
        s1 = s1.substring(dateIndex2 + 1, s1.length());//dd HH:mm:ss

        // The day ends at the first space, or at the end of the text when there is no time part.
        int spaceIndex = 0;
        if (s1.indexOf(' ') == -1) {
            spaceIndex = s1.length();
        } else {
            spaceIndex = s1.indexOf(' ');
        }
        try {
            day = Integer.parseInt(s1.substring(0, spaceIndex));
        } catch (NumberFormatException e) {
            day = 0;
        }
        if (s1.indexOf(" ") == -1) {
            dateTag[0] = year;
            dateTag[1] = mo;
            dateTag[2] = day;
            dateTag[3] = h;
            dateTag[4] = min;
            dateTag[5] = ss;
            return dateTag;
        }
        s1 = s1.substring(spaceIndex + 1, s1.length());//HH:mm:ss

        int dayIndex1 = 0;
        if (s1.indexOf(':') == -1) {
            dayIndex1 = s1.length();
        } else {
            dayIndex1 = s1.indexOf(':');
        }
        // The hour runs up to the first colon, or to the end when the time is only an hour.
        h = Integer.parseInt(s1.substring(0, dayIndex1));
        if (s1.indexOf(':') == -1) {
            dateTag[0] = year;
            dateTag[1] = mo;
            dateTag[2] = day;
            dateTag[3] = h;
            dateTag[4] = min;
            dateTag[5] = ss;
            return dateTag;
        }
        s1 = s1.substring(dayIndex1 + 1, s1.length());//mm:ss

        int dayIndex2 = 0;
        if (s1.indexOf(':') == -1) {
            dayIndex2 = s1.length();
        } else {
            dayIndex2 = s1.indexOf(':');
        }
        if (dayIndex2 == -1 || dayIndex2 > s1.length()) {
            dayIndex2 = s1.length();
        }
        min = Integer.parseInt(s1.substring(0, dayIndex2));
        // With no seconds part, the fields parsed so far are returned.
        if (s1.indexOf(':') == -1) {
            dateTag[0] = year;
            dateTag[1] = mo;
            dateTag[2] = day;
            dateTag[3] = h;
            dateTag[4] = min;
            dateTag[5] = ss;
            return dateTag;
        }
        s1 = s1.substring(dayIndex2 + 1, s1.length());//ss

        int dayIndex3 = 0;
        if (s1.indexOf(':') == -1) {
            dayIndex3 = s1.length();
        } else {
            dayIndex3 = s1.indexOf(':');
        }
        if (dayIndex3 == -1 || dayIndex3 > s1.length()) {
            dayIndex3 = s1.length();
        }
        // Seconds run to the next colon or the end, so any suffix such as fractional seconds must
        // be absent for parseInt to succeed.
        ss = Integer.parseInt(s1.substring(0, dayIndex3));

        if(MyApplication.debugEnabled)Log.d("LL", "year=" + year + "; mo=" + mo + "; day=" + day + "; h=" + h
                + "; min=" + min);
        dateTag[0] = year;
        dateTag[1] = mo;
        dateTag[2] = day;
        dateTag[3] = h;
        dateTag[4] = min;
        dateTag[5] = ss;
        return dateTag;
    }

    /**
     * 获取系统当前时间
     *
     * @return
     */
    public static String getCurrentDate() {
        // Today's date in the default time zone, the layout that compareDate parses.
        Date d = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(d);
    }

    /**
     * 获取两个日期之间的天数
     *
     * @param date1 格式为"yyyy-MM-dd"
     * @param date2 格式为"yyyy-MM-dd"
     * @return
     */
    public static long getDateNum(String date1, String date2) {
        // Whole days from date1 to date2; a parse failure leaves a null Date and the subtraction
        // throws NullPointerException.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date dat1 = null, dat2 = null;
        try {
            dat1 = sdf.parse(date1);
            dat2 = sdf.parse(date2);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The 1000000 ms offset is added before truncating division. One day apart gives
        // (86400000+1000000)/86400000 = 1, and one day backward gives
        // (-86400000+1000000)/86400000, which truncates to 0.
        long millisecond = (dat2.getTime() - dat1.getTime() + 1000000) / (86400000);
        return millisecond;
    }
    /**
     * Fills str1 (date), str2 (date-time), str3 (time), str4 (default short form) and str8 (medium
     * date-time) from the same instant in the default locale.
     */
    public TestDate() {
        Calendar.getInstance();

        str1 = DateFormat.getDateInstance().format(now);	//日期
        str2 = DateFormat.getDateTimeInstance().format(now);	//时间日期
        str3 = DateFormat.getTimeInstance().format(now);	//时间
        str4 = DateFormat.getInstance().format(now);	//默认
        DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(now);	//完全时间日期
        DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG).format(now);		//长格式时间日期
        DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(now);	//精简时间日期
        str8 = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM).format(now);	//中等格式时间日期
    }
    /**
     * Refreshes now and returns only its date text; the str fields keep their construction-time
     * values.
     */
    public String getNow() {
        now = new Date();
        return DateFormat.getDateInstance().format(now);
    }
    /**
     * Returns the constructor's default date-time text, or the reduced form left by the latest
     * getDatestr2(Date) call.
     */
    public String getDatestr2() {

        return str2;
    }
    /**
     * Maps i to a type entry. Values 1 to 12 give type[i-1], 0 also gives type[0], and any other
     * value gives an empty string. i = 12 needs at least 12 entries.
     */
    public static  String intToString(int i,String[] type) {
        String time="";
        switch (i) {
            case 0:
                time=type[0];
                break;
            case 1:
                time=type[0];
                break;
            case 2:
                time=type[1];
                break;
            case 3:
                time=type[2];
                break;
            case 4:
                time=type[3];
                break;
            case 5:
                time=type[4];
                break;
            case 6:
                time=type[5];
                break;
            case 7:
                time=type[6];
                break;
            case 8:
                time=type[7];
                break;
            case 9:
                time=type[8];
                break;
            case 10:
                time=type[9];
                break;
            case 11:
                time=type[10];
                break;
            case 12:
                time=type[11];
                break;
            default:
                break;
        }
        return time;
    }
    public  String getDatestr2(Date date) {
        // Overwrites the field str2, so later calls to getDatestr2() return the reduced text built
        // below rather than the constructor's value.
        str2 = DateFormat.getDateTimeInstance().format(date);
        String date1= str2;
        // This depends on the locale's default date-time text containing a space and a ':'. The
        // hour is taken as the two characters before the first colon, and 12 is added when the
        // marker text equals "下午". The returned string ends with the two characters after the
        // first colon as the minutes.
        date1=date1.substring(0, date1.indexOf(' '));
        String time=str2;
        time=time.substring(time.indexOf(':')-2, str2.indexOf(':'));
        String time1=str2;
        time1=time1.substring(time1.indexOf(' '), str2.indexOf(':')-1);
        int time11=0;
        if (time1.equals("下午")) {
            time11=12;
        }
        int time2=Integer.parseInt(time);
        time2+=time11;
        if(MyApplication.debugEnabled)Log.e("时间分解",date1+"="+time+"="+time1+"=ss1");
        // Joins the date text, the adjusted hour and two minute characters, for example "...
        // 15:07".
        str2 = date1+" "+time2+":"+str2.substring(str2.indexOf(':')+1, str2.indexOf(':')+3);
        return str2;
    }
    /**
     * Medium-style date-time text captured at construction.
     */
    public   String getDatestr8() {
        return str8;
    }

    /**
     * 24-hour "HH:mm" in the default time zone.
     */
    public static String getDateStr_HHmm(Date date) {
        String date1 = "";
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        date1 = sdf.format(date);
        return date1;
    }

    /**
     * Produces the same "HH:mm" text as getDateStr_HHmm by formatting the full timestamp and
     * keeping what follows the space.
     */
    public  String getDatestrHHmm(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        DateFormat df1 = DateFormat.getTimeInstance();
        String date1 = sdf.format(date);
        date1=date1.substring(date1.indexOf(' ')+1, date1.length());
        return date1;
    }
    /**
     * Keeps the "HH:mm:ss" part after the space.
     */
    public  String getDatestrHHMMSS(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date1 = sdf.format(date);
        date1=date1.substring(date1.indexOf(' ')+1, date1.length());
        return date1;
    }
    /**
     * Keeps the "yyyy-MM-dd" part before the space.
     */
    public  String getDatestrYYMMDD(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat df1 = DateFormat.getDateInstance();
        String date1= sdf.format(date);
        df1.format(date);
        date1=date1.substring(0, date1.indexOf(' '));
        return date1;
    }

    public static String getDateStryyyyMMddHHmmss(Date date)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
    public static String getDateStrMMddyyyyHHmmss(Date date)
    {
        // The same layout that CloudStringToDate and stringToDate1 parse.
        return new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(date);
    }
    public static String getDateStr_HHmmss(Date date)
    {
        return new SimpleDateFormat("HH:mm:ss").format(date);
    }
    /**
     * Formats in GMT, not the device zone, so a Date built from a millisecond count such as
     * 3723000 prints "01:02:03". Counts of 24 hours or more wrap to the next day.
     */
    public  static String getDateStr_HHmmss1(Date date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return  sdf.format(date);
    }
    /**
     * 格式化为"yyyy-MM-dd"
     * @param date
     * @return
     */
    public static String getDateStr_yyMMdd(Date date)
    {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
    /**
     * 格式化为"yyyy-MM"
     * @param date
     * @return
     */
    public String getDatestrtoM(Date date)
    {
        return new SimpleDateFormat("yyyy-MM").format(date);
    }
    public static String  getDatestrtoH(Date date)
    {
        // Hour-resolution text in the layout that compareDateHour and compareDateHour1 parse, used
        // there as "now".
        return new SimpleDateFormat("yyyy-MM-dd HH").format(date);
    }
    public static String  getDatestrSimple(Date date)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
    /**
     * 转换为"月 日,年 时:分:00 AM/PM"格式
     * @param strTime
     * @return
     */
    public static String strTostr(String strTime) {
        // Relies on dateTag, so the input needs the "y-M-d H:m" shape for every printed field to
        // be filled.
        String str="";
        String TAG="转换str";
        if(MyApplication.debugEnabled)Log.e(TAG, strTime);
        int[] time = TestDate.dateTag(strTime);

        String KK = "AM";
        // Only hours above 12 switch to PM: 13 becomes "1 ... PM", while 12 stays "12 ... AM" and
        // 0 stays "0 ... AM". Minutes are not padded, so 5 prints as ":5:00".
        if (time[3] > 12) {
            time[3] -= 12;
            KK = "PM";

        }
        str = Method.intToString(time[1]) + " " + time[2] + "," + time[0]
                + " " + time[3] + ":" + time[4] + ":00 " + KK;
        return str;
    }
    /**
     * Needs at least two colons; with fewer, the substring calls receive index -1 and throw.
     * parseInt drops zero padding, so "14:05:09" becomes "2:5:9 PM".
     */
    public static String strTostr1(String strTime) {
        int[] time=new int[3];
        String dd=strTime.substring(0, strTime.indexOf(':'));
        time[0] = Integer.parseInt(dd);
        // Each field is read from the remainder after the previous colon; the last field runs to
        // the end when no further colon follows.
        strTime = strTime.substring(strTime.indexOf(':')+1, strTime.length());
         dd=strTime.substring(0, strTime.indexOf(':'));
        time[1] = Integer.parseInt(dd);
        strTime = strTime.substring(strTime.indexOf(':')+1, strTime.length());
        dd=strTime.indexOf(':')==-1? strTime : strTime.substring(0, strTime.indexOf(':'));
        time[2] = Integer.parseInt(dd);

        // Hours above 12 are labeled PM and the rest AM.
        String M=time[0]>12? "PM":"AM";
        int h=time[0]>12? time[0]-12:time[0];
        String str = h  + ":"
                + time[1] + ":" + time[2] + " " +M;
        return str;
    }
    public static String strTostr2(String str1){
        // str1 must contain a space, or the substring call throws StringIndexOutOfBoundsException.
        String date=str1.substring(0, str1.indexOf(' '));
        String TAG="转换str";
        int[] time = TestDate.dateTag(str1);
        for (int i = 0; i < time.length; i++) {
            if(MyApplication.debugEnabled)Log.e(TAG, time[i]+"");
        }
        String week="";
        // Hours 10 to 12 give "AM h", hours from 13 give "PM h" with the 24-hour value kept, and
        // hours below 10 give "AM 0h". Hour 15 and minute 7 produce "... PM 15:07:00".
        if (time[3] > 9) {
            if (time[3]>12) {
                week="PM "+time[3];
            }else{
                week="AM "+time[3];
            }
        }else{
            week="AM 0"+time[3];
        }
        String str = Method.intToString(time[1]) + " " + time[2] + "," + time[0]
                + " " + week + ":" + (time[4]>9?time[4]:"0"+time[4]) + ":00";
        return str;
    }

    /**
     * Returns the number of days between the two days, in either order
     */
    public int getDaysBetween(Calendar d1, Calendar d2) {
        // Swapping only rebinds the local names, so the callers' Calendar objects are not changed.
        if (d1.after(d2)) { // swap dates so that d1 is start and d2 is end
            java.util.Calendar swap = d1;
            d1 = d2;
            d2 = swap;
        }
        // Starts from the day-of-year difference, which is negative across a year boundary, then
        // adds each crossed year's length. Day 360 of a 365-day year to day 5 of the next gives
        // -355 + 365 = 10. Time of day is ignored.
        int days = d2.get(Calendar.DAY_OF_YEAR)
                - d1.get(Calendar.DAY_OF_YEAR);
        int y2 = d2.get(Calendar.YEAR);
        if (d1.get(Calendar.YEAR) != y2) {
            // The clone lets the year stepping below advance a copy instead of the caller's
            // Calendar.
            d1 = (Calendar) d1.clone();
            do {
                days += d1.getActualMaximum(Calendar.DAY_OF_YEAR);
                d1.add(Calendar.YEAR, 1);
            } while (d1.get(Calendar.YEAR) != y2);
        }
        return days;
    }

    /**
     * Returns the number of hours between the two days, in either order
     */
    public int getHourBetween(Calendar d1, Calendar d2) {
        // Same ordering and year stepping as getDaysBetween, in hours.
        if (d1.after(d2)) { // swap dates so that d1 is start and d2 is end
            java.util.Calendar swap = d1;
            d1 = d2;
            d2 = swap;
        }
        // Each day of the year counts as 24 hours plus the 24-hour clock field, so date
        // differences within the same year are included.
        int days = d2.get(Calendar.DAY_OF_YEAR) * 24 + d2.get(Calendar.HOUR_OF_DAY)
                - (d1.get(Calendar.DAY_OF_YEAR) * 24 + d1.get(Calendar.HOUR_OF_DAY));
        // Day 365 hour 22 of a 365-day year to day 1 hour 2 of the next gives (24+2) - (8760+22) =
        // -8756, plus 8760 = 4. Minutes are ignored.
        int y2 = d2.get(Calendar.YEAR);
        if (d1.get(Calendar.YEAR) != y2) {
            d1 = (Calendar) d1.clone();
            do {
                days += d1.getActualMaximum(Calendar.DAY_OF_YEAR) * 24;
                d1.add(Calendar.YEAR, 1);
            } while (d1.get(Calendar.YEAR) != y2);
        }
        return days;
    }
    /**
     * Returns the number of month between the two days, in either order
     */
    public int getMonthBetween(Calendar d1, Calendar d2) {
        // Counts month boundaries only, ignoring day and time: November to February of the next
        // year gives 1 - 10 = -9, plus 12 = 3.
        if (d1.after(d2)) { // swap dates so that d1 is start and d2 is end
            java.util.Calendar swap = d1;
            d1 = d2;
            d2 = swap;
        }
        int days = d2.get(Calendar.MONTH)
                - d1.get(Calendar.MONTH);
        int y2 = d2.get(Calendar.YEAR);
        if (d1.get(Calendar.YEAR) != y2) {
            d1 = (Calendar) d1.clone();
            do {
                // getActualMaximum(MONTH) is 11, the zero-based December, so one is added to
                // count 12 per year crossed.
                days += d1.getActualMaximum(Calendar.MONTH) + 1;
                d1.add(Calendar.YEAR, 1);
            } while (d1.get(Calendar.YEAR) != y2);
        }
        return days;
    }

    /**
     * Describes how long before str2 the instant str1 lies, checking the gap in the order written.
     */
    public  String getInterval(String str1,String str2) {
        String str="";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        ParsePosition pos = new ParsePosition(0);

        Date d1 = sdf.parse(str1, pos);
        // Each parse uses its own ParsePosition. A string that does not match yields null and
        // the subtraction below then throws.
        Date d2 = sdf.parse(str2, new ParsePosition(0));

        long i= d2.getTime() - d1.getTime();

        // A gap from 0 up to under 10 seconds returns "刚刚". The next test then returns whole hours
        // for any non-negative gap under 24 hours, so 3.5 hours gives "3小时前".
        if (i/1000<10&&i/1000>= 0) {
            str="刚刚";
            return str;
        }
        if (i/(1000*3600)<24&&i/(1000*3600)>= 0) {
            str=i/(1000*3600)+"小时前";
            return str;
        }
        if (i/(1000*60)<60&&i/(1000*60)>0) {
            int x=(int) (i%(1000*3600)/(1000*60));
            str=x+"分钟前";
            return str;
        }
        if (i/1000<60&&i/1000>0) {
            int y=(int) (i%(1000*60)/(1000));
            str=y+"秒前";
            return str;
        }
        // Negative gaps and gaps of a day or more end here, returning str1 at minute precision
        // without seconds.
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(sdf.parse(str1, new ParsePosition(0)));
    }

    /**
     * 将字符串格式为yyyy-MM-dd HH:mm:ss转换为date时间
     * @param time
     * @return
     */
    public static Date stringToDate(String time){
        // Returns null after printing the stack trace when the text does not match "yyyy-MM-dd
        // HH:mm:ss".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = format.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
    /**
     * 将字符串格式为MM-dd-yyyy HH:mm:ss转换为date时间
     * @param time
     * @return
     */
    public static Date stringToDate1(String time){
        // Same behaviour as CloudStringToDate without the debug log.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        Date date = null;
        try {
            date = format.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
    /**
     * 将字符串按flag指定的格式转换为date时间
     * @param time
     * if flag=1 是"yyyy-MM-dd HH"
     * if flag=2 是"yyyy-MM-dd"
     * if flag=3 是"yyyy-MM"
     * if flag=4 是"yyyy"
     * 其他 是"yyyy-MM-dd HH:mm:ss"
     * @return
     */
    public static Date stringToDate2(String time,int flag){
        // Flags 0 and 5, and any other value outside 1 to 4, keep the full timestamp pattern.
        String Format="yyyy-MM-dd HH:mm:ss";
        switch (flag) {
            case 0:
                break;
            case 1:
                Format="yyyy-MM-dd HH";
                break;
            case 2:
                Format="yyyy-MM-dd";
                break;
            case 3:
                Format="yyyy-MM";
                break;
            case 4:
                Format="yyyy";
                break;
            case 5:

                break;
            default:
                break;
        }
        // parse(String) does not need to consume the whole text, so flag 4 applied to a full
        // timestamp reads just its year.
        SimpleDateFormat format = new SimpleDateFormat(Format);
        Date date = null;
        try {
            date = format.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
    public static String stringDate1ToStringDate2(String time){
        return null;
    }
}
