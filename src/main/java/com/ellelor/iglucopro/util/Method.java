/*
 * Gathers stateless conversions used across the app, plus one counter. Unit conversions multiply
 * or divide and then pass through getOnePoint, so every displayed value is rounded from its
 * decimal string. Time helpers move between seconds, milliseconds and text patterns, mostly by
 * delegating to TestDate or to a fresh SimpleDateFormat; the private parse turns unparseable text
 * into 0 instead of throwing. Summary windows are counted on "MM/dd/yy" day labels through
 * addDays, and weekday sets are packed into one int and back. The only shared state is
 * lastBgDataIdSeconds, guarded by the class lock in getManualInputBgDataId.
 */
package com.ellelor.iglucopro.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.Settings;
import android.util.Patterns;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.net.NetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens. Times are seconds since 1970 (as stored in the database)
 * unless a name or comment says milliseconds; dates are read and written in the default zone.
 * Glucose is stored in mg/dL and weight in lbs; the conversions round half up to one decimal, the
 * same way TargetRangeActivity builds its mmol/L strings.
 */
public class Method {

    /** lbs per kg; 255.0 kg is the 562.6 lbs cap of the weight screen. */
    private static final float LB_PER_KG = 2.2063f;
    /** Lengths of the summary windows for period types 1 to 4: 7, 14, 30 and 90 days. */
    private static final int[] PERIOD_DAYS = {7, 14, 30, 90};

    // ---- units ----

    /** mg/dL to mmol/L: divided by 18, one decimal, e.g. 130 gives 7.2. */
    public static float getBgmgTommlo(float mg) {
        return getOnePoint(mg / 18.0F);
    }

    /** mmol/L to mg/dL, unrounded: 7.2 gives 129.6; callers that store an int cast it. */
    public static float getBgmmloTomg(float mmol) {
        return mmol * 18.0F;
    }

    public static float getWeight_formKgtoLb(float kg) {
        // Multiplied, then rounded: 70 kg gives 154.441, shown as 154.4.
        return getOnePoint(kg * LB_PER_KG);
    }

    public static float getWeight_formLbtoKg(float lb) {
        // Divided, then rounded: 154.4 lbs gives 69.98, shown as 70.0.
        return getOnePoint(lb / LB_PER_KG);
    }

    /** Rounds half up to one decimal, e.g. 33.35 gives 33.4. */
    public static float getOnePoint(float value) {
        // The float goes through its shortest decimal string rather than new BigDecimal(float), so
        // rounding acts on the digits a user sees; 33.35f expands in binary to just below 33.35
        // and would otherwise round down to 33.3.
        return new BigDecimal(value + "").setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /** Rounds half up to a whole number ("四舍五入"), e.g. 33.5 gives 34.0. */
    public static float get4_5(float value) {
        // Takes the same string route as getOnePoint; HALF_UP moves halves away from zero, so -2.5
        // gives -3.0.
        return new BigDecimal(value + "").setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    // ---- time ----

    /** Now, in seconds. */
    public static long getTS() {
        // Integer division drops any fraction of a second.
        return System.currentTimeMillis() / 1000;
    }

    /** Offset of the default zone from UTC now, in hours (e.g. 8.0 or 5.5). */
    public static float getTimeZone() {
        // getOffset at the current instant includes daylight saving, so the value can change
        // during the year; 19800000 ms gives 5.5.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000f;
    }

    public static String getDateString(Date date, String pattern) {
        // A new formatter is made on every call, in the default locale and zone, because
        // SimpleDateFormat keeps mutable state and must not be shared between threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    /** Seconds formatted with the given pattern. */
    public static String getTs2String(long seconds, String pattern) {
        return getDateString(new Date(seconds * 1000), pattern);
    }

    /** Milliseconds as "yyyy-MM-dd HH:mm:ss". */
    public static String getStringFromTS(long millis) {
        return TestDate.getDateStryyyyMMddHHmmss(new Date(millis));
    }

    /** "HH:mm:ss" on a 24-hour clock. */
    public static String getDateStr_HHmmss(Date date) {
        return TestDate.getDateStr_HHmmss(date);
    }

    /** Seconds as the local time of day, "HH:mm:ss". */
    public static String LongToDate1(long seconds) {
        return getDateStr_HHmmss(new Date(seconds * 1000));
    }

    /** Seconds as the history list's date, "yyyy-MM-dd HH:mm:ss" (HistoryAdapter splits it). */
    public static String LongToDate(long seconds) {
        return getTs2String(seconds, "yyyy-MM-dd HH:mm:ss");
    }

    /** Seconds as the summary window label "MM/dd/yy", which string2Long_MMddyy reads back. */
    public static String LongToDateSlash2(long seconds) {
        return getTs2String(seconds, "MM/dd/yy");
    }

    /** "MM/dd/yy" to milliseconds at the start of that day; 0 if it does not parse. */
    public static long string2Long_MMddyy(String date) {
        return parse("MM/dd/yy", date);
    }

    /** "MM/dd/yy HH:mm:ss" to milliseconds; 0 if it does not parse. */
    public static long string2Long_MMddyy_endtime(String date) {
        return parse("MM/dd/yy HH:mm:ss", date);
    }

    private static long parse(String pattern, String date) {
        try {
            // parse(String) reads from the start of the text and may leave trailing characters
            // unread; "yy" picks the century that puts the year within 80 years before and 20
            // years after now.
            return new SimpleDateFormat(pattern).parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            // Callers get 0 rather than an exception, so a bad label becomes the epoch further on.
            return 0;
        }
    }

    /** Seconds as "yyyy-MM-dd"; BirthdayToLong reads it back as the start of that day. */
    public static String LongToBirthday(long seconds) {
        return TestDate.getDateStr_yyMMdd(new Date(seconds * 1000));
    }

    /** "yyyy-MM-dd", or a meter time "yyyy-MM-dd HH:mm[:ss]", to seconds; 0 if it does not parse. */
    public static long BirthdayToLong(String date) {
        // Text longer than 10 characters takes the minute pattern, and any ":ss" after it is left
        // unread, so a meter time is kept to the minute. On failure, 0 / 1000 is still 0.
        return parse(date.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd", date) / 1000;
    }

    /** "yyyy-MM-dd HH:mm:ss" to seconds. */
    public static long DateToLong(String date) {
        return TestDate.stringToDate(date).getTime() / 1000;
    }

    /** Seconds as the time of day "HH:mm" (24-hour). */
    public static String timeToString(long seconds) {
        return TestDate.getDateStr_HHmm(new Date(seconds * 1000));
    }

    /** Month 1 to 12 as its short English name, e.g. 3 gives "Mar". */
    public static String intToString(int month) {
        // Locale.US is fixed so the names stay English whatever language the phone uses.
        return TestDate.intToString(month, new DateFormatSymbols(Locale.US).getShortMonths());
    }

    /** Start (seconds) of the window of the period type that ends today. */
    public static long getEndDate(int periodType) {
        // Today's label is built first, so the window is counted from the start of today and not
        // from the current moment.
        return getEndDateFromDate(periodType, LongToDateSlash2(getTS()));
    }

    /** Start (seconds) of the window of the period type that ends on the given "MM/dd/yy" day. */
    public static long getEndDateFromDate(int periodType, String endDate) {
        // The window includes both of its ends. Type 1 gives 1 - 7 = -6 days, so a window that
        // ends on day D starts six days earlier, seven days in all. A type outside 1 to 4 throws
        // ArrayIndexOutOfBoundsException.
        return addDays(endDate, 1 - PERIOD_DAYS[periodType - 1]);
    }

    /** End (seconds) of the window of the period type that starts on the given "MM/dd/yy" day. */
    public static long getStartDateFromDate(int periodType, String startDate) {
        // This mirrors getEndDateFromDate: type 4 adds 89 days, so the result is the 90th day when
        // the start is counted as the first.
        return addDays(startDate, PERIOD_DAYS[periodType - 1] - 1);
    }

    public static long getPreviousday(String date) {
        return addDays(date, -1);
    }

    public static long getNextday(String date) {
        return addDays(date, 1);
    }

    /** The start (seconds) of the "MM/dd/yy" day moved by whole calendar days. */
    private static long addDays(String date, int days) {
        // The label is parsed to the start of its day in the default zone, moved by
        // TestDate.dateMethod, and then turned into seconds.
        return TestDate.dateMethod(new Date(string2Long_MMddyy(date)), false, days).getTime() / 1000;
    }

    /** Whether a "MM/dd/yy" label is today. */
    public static boolean isToday(String date) {
        // This is a string comparison, so the label must have exactly the zero-padded form that
        // LongToDateSlash2 produces.
        return date.equals(LongToDateSlash2(getTS()));
    }

    /**
     * Weekdays (Sunday first, 1 = on) packed as the digits after a leading 1, e.g. Monday and
     * Friday give 10100010; no day at all gives 10000000.
     */
    public static int getRepeatDayInt(int[] days) {
        // The leading 1 keeps Sunday's digit from being lost as a leading zero of the int; eight
        // digits, at most 11111111, stay well within int range.
        String digits = "1";
        for (int day : days) {
            // There must be seven entries, each 0 or 1; other values shift or change the digits
            // that getIntArraySelected reads back.
            digits += day;
        }
        return Integer.parseInt(digits);
    }

    /** The weekdays packed by getRepeatDayInt, Sunday first. */
    public static int[] getIntArraySelected(int repeat) {
        String digits = String.valueOf(repeat);
        int[] days = new int[7];
        for (int i = 0; i < 7; i++) {
            // Digit 0 is the leading 1 and is skipped. A number with fewer than eight digits makes
            // charAt throw StringIndexOutOfBoundsException.
            days[i] = digits.charAt(i + 1) - '0';
        }
        return days;
    }

    // ---- screen ----

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds a positive result to the nearest pixel: 10 dp at
        // density 2.75 is 27.5, which gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Lets the content draw under a transparent status bar. */
    public static void fullScreen(Activity activity) {
        Window window = activity.getWindow();
        // setStatusBarColor only takes effect with the translucent flag cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, hence both flag calls before it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    public static void setWindowStatusBarColor(Activity activity, int colorRes) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // colorRes is a resource id; it is resolved here into the color value that the window
        // needs.
        window.setStatusBarColor(activity.getResources().getColor(colorRes));
    }

    /** Focuses the field and opens the keyboard with the screen. */
    public static void showSoftInputFromWindow(Activity activity, EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        // Focus alone does not raise the keyboard; this soft-input mode asks for it whenever the
        // window gains focus.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    // ---- images ----

    /** Rotation of a photo from its EXIF orientation: 0, 90, 180 or 270. */
    public static int readPictureDegree(String path) {
        try {
            // Flipped and transposed orientations, NORMAL, a missing tag and an unreadable file
            // all reach the final return 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /** For a rotated photo: turned 90 degrees, as showRotatedPhoto shows it, then compressed. */
    public static Bitmap compressImage(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.setRotate(90);
        // Rotates by 90 degrees whatever the photo's EXIF says; passing true for the filter
        // smooths the resampling.
        return compressImage2(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /** For an upright photo: JPEG quality lowered in steps of 10 until it is at most 100 KB. */
    public static Bitmap compressImage2(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Stops at the first quality whose JPEG fits in 100 KB, or at quality 10 even if the image
        // is still larger: sizes of 300, 180 and 95 KB at 100, 90 and 80 stop at 80.
        while (out.size() > 100 * 1024 && quality > 10) {
            out.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        byte[] data = out.toByteArray();
        Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length);
        // If the bytes cannot be decoded, the input bitmap is returned uncompressed.
        return result == null ? bitmap : result;
    }

    /** Saves the bitmap as GlucoCareMedia/NAME.jpg on external storage and returns its path. */
    public static String saveBitmapFile(String name, Bitmap bitmap) {
        File dir = new File(Environment.getExternalStorageDirectory(), "GlucoCareMedia");
        // The result of mkdirs is not checked; an existing directory is left as it is.
        dir.mkdirs();
        File file = new File(dir, name + ".jpg");
        // FileOutputStream replaces any file of the same name, and try-with-resources closes it on
        // both paths.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The path is returned whether or not the write succeeded.
        return file.getAbsolutePath();
    }

    public static void renameFile(String oldPath, String newPath) {
        // The boolean result of renameTo is not passed on to the caller.
        new File(oldPath).renameTo(new File(newPath));
    }

    // ---- device and network ----

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** This installation's id (the device id of the app), used in local file names. */
    public static String getAppID() {
        return getDeviceID(MyApplication.getContext());
    }

    /**
     * The last seconds value handed out by getManualInputBgDataId, shared by all MAC addresses; it
     * lasts for the life of the process and starts at 0.
     */
    private static long lastBgDataIdSeconds;

    /**
     * Client id of a reading: the MAC address without colons followed by the time in seconds, one
     * second past the last id given where two come in the same second, so that each has its own.
     */
    public static synchronized String getManualInputBgDataId(String mac, long seconds) {
        // Ids never repeat or go backward within the process. With the last value at 1000, seconds
        // 1000 gives 1001, and seconds 995 after that gives 1002. The mac string is used exactly
        // as passed.
        lastBgDataIdSeconds = Math.max(seconds, lastBgDataIdSeconds + 1);
        return mac + lastBgDataIdSeconds;
    }

    public static boolean isNetworkConnected(Context context) {
        return NetManager.haveNetwork(context);
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no adapter counts as off.
        return adapter != null && adapter.isEnabled();
    }

    /** Whether the app's process is the one in the foreground. */
    public static boolean isRunningForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses may return null; that case and the case of no matching process
        // both give false.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    // The first process whose name equals the package name decides; processes with
                    // suffixed names are not matched.
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    // ---- misc ----

    /** Lowercase hex MD5, as NetManager computes it. */
    public static String MD5(String text) {
        return NetManager.getInstance().MD5(text);
    }

    public static boolean checkEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
