/*
 * Static helpers that persist account data, device data and screen state in SharedPreferences.
 * Three files are used: USER_INFO for account data, per-user flags and content addresses;
 * USER_PROGRESSDATETYPE for the progress date range and date type; SP_LASTTIME for one timestamp.
 * Each setter opens a file, writes one value through an Editor and saves it; each getter returns a
 * fixed default when the key is absent. Flag keys are suffixed with the stored user ID, so flags
 * read or written before a user ID is stored use the bare key.
 */
package com.ellelor.iglucopro.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.ellelor.iglucopro.application.MyApplication;

public class UserSPUtil {

    //-------------------------------------------------------User信息------------------------------------------
    public static final String SP_PROGRESSDATETYPE = "USER_PROGRESSDATETYPE";
    /**
     * These status constants are key prefixes, not full keys; each accessor appends getUserID, so
     * one device keeps separate values for each account.
     */
    public static final String TRANSFER_STATUS     = "TRANSFER_STATUS";                    //用户转移状态
    public static final String BG5S_STATUS         = "BG5S_STATUS";                        //绑BG5s状态
    public static final String PAIRBG5_STATUS      = "PAIRBG5_STATUS";                     //绑BG5状态
    public static final String GUIDE_STATUS        = "GUIDE_STATUS";                       //引导提示状态
    public static final String MANUAL_STATUS        = "MANUAL_STATUS";                      //手动输入状态
    public static final String TESTSTRIPDIALOG_STATUS      = "TESTSTRIPDIALOG_STATUS";                     //试条码弹窗状态

    //SharedPreferences文件
    public final static String SP_USER_INFO = "USER_INFO";
    /**
     * SP_LASTTIME, like SP_USER_INFO and SP_PROGRESSDATETYPE, names a whole preference file, while
     * the other constants name keys inside a file.
     */
    public final static String SP_LASTTIME = "SP_LASTTIME";
    public final static String LASTTIME_TS = "LASTTIME_TS";
    /**
     * Getters for these keys fall back to built-in addresses until a setter stores another value;
     * an empty stored string is returned as is, not replaced by the default.
     */
    public final static String CSTINTRO = "CSTINTRO";                              //产品介绍链接
    public final static String BG1VIDEO = "BG1VIDEO";                              //产品介绍视频链接
    public final static String BG5VIDEO = "BG5VIDEO";                              //产品介绍视频链接
    public final static String LANCINGVIDEO = "LANCINGVIDEO";                              //采血笔介绍视频链接
    /**
     * Both dates are stored as strings in the progress file and read back as empty strings when
     * unset.
     */
    public final static String PROGRESS_STARTDATE = "PROGRESS_STARTDATE";                     //progress开始时间和结束时间
    public final static String PROGRESS_ENDDATE = "PROGRESS_ENDDATE";
    public final static String PROGRESS_DATETYPE = "PROGRESS_DATETYPE";                    //progress日期类型


    //用户名，token，等属于用户的基本信息持久化
    public final static String USERNAME = "USERNAME";
    public final static String USERNICNAME = "USERNICNAME";
    /**
     * USERID is also the suffix for every per-user status key, so changing it switches which flag
     * values the status getters see.
     */
    public final static String USERID = "USERID";
    public final static String ACCESSTOKEN = "ACCESSTOKEN";
    public final static String REFRESHTOKEN = "REFRESHTOKEN";
    public final static String ATTACHHOST = "ATTACHHOST";
    public final static String SHOPURL = "SHOPURL";
    public final static String USERNATION = "USERNATION";


    /**获取Preferences对象**/
    private static SharedPreferences getPreferences(String spFileName, Context context) {
        // The file is always opened through the application context from MyApplication; the
        // context parameter is never read here, only passed along by callers.
        Context myApplicationContext = MyApplication.getContext();
        // MODE_PRIVATE keeps the file private to the app, and asking for the same file name again
        // gives the same shared instance, so writes from one helper are seen by the others.
        return myApplicationContext.getSharedPreferences(spFileName, Context.MODE_PRIVATE);
    }

    public static String getDeviceID(Context context) {
        // DEVICE_ID is a literal key rather than one of the constants above, and reads as empty
        // until setDeviceID runs.
        return getPreferences(SP_USER_INFO, context).getString("DEVICE_ID", "");
    }

    public static void setDeviceID(Context context, String deviceID) {
        // Each setter follows this pattern: open the file, put one key, save; the matching getter
        // must use the same file name to see the value.
        SharedPreferences sp = getPreferences(SP_USER_INFO, context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("DEVICE_ID", deviceID);
        editor.apply();
        editor.commit();
    }

    public static String getUserNation(Context context) {
        return getPreferences(SP_USER_INFO, context).getString(USERNATION, "");
    }

    public static void setUserNation(Context context, String userNAtion) {
        SharedPreferences sp = getPreferences(SP_USER_INFO, context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(USERNATION, userNAtion);
        editor.apply();
        editor.commit();
    }

    public static String getShopUrl(Context context) {
        // Falls back to the built-in shop address only when the key has never been written.
        return getPreferences(SP_USER_INFO, context).getString(SHOPURL, "https://shop.vendor.example/store/");
    }

    public static void setShopUrl(Context context, String shopUrl) {
        SharedPreferences sp = getPreferences(SP_USER_INFO, context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SHOPURL, shopUrl);
        editor.apply();
        editor.commit();
    }


    public static String getProgressStartdate(Context context) {
        // Progress dates live in their own file, so clear, which empties only SP_LASTTIME, does
        // not reset them.
        return getPreferences(SP_PROGRESSDATETYPE, context).getString(PROGRESS_STARTDATE, "");
    }

    public static void setProgressStartdate(Context context, String startDate) {
        SharedPreferences sp = getPreferences(SP_PROGRESSDATETYPE, context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PROGRESS_STARTDATE, startDate);
        editor.apply();
        editor.commit();
    }

    public static String getProgressEnddate(Context context) {
        return getPreferences(SP_PROGRESSDATETYPE, context).getString(PROGRESS_ENDDATE, "");
    }

    public static void setProgressEnddate(Context context, String endDate) {
        SharedPreferences sp = getPreferences(SP_PROGRESSDATETYPE, context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PROGRESS_ENDDATE, endDate);
        editor.apply();
        editor.commit();
    }

    public static int getProgressDateType(Context context) {
        // Defaults to 1 when no date type has been saved.
        return getPreferences(SP_PROGRESSDATETYPE, context).getInt(PROGRESS_DATETYPE, 1);
    }

    public static void setProgressDateType(Context context,int type) {
        SharedPreferences sp = getPreferences(SP_PROGRESSDATETYPE, context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(PROGRESS_DATETYPE, type);
        editor.apply();
        editor.commit();
    }

    public static int getSummaryDateType(Context context) {
        // Reads the same file, key and default as getProgressDateType, so both always return the
        // same value and setProgressDateType also changes this one.
        return getPreferences(SP_PROGRESSDATETYPE, context).getInt(PROGRESS_DATETYPE, 1);
    }



    public static void setTransferStatus(Context context,int transfer) {
        SharedPreferences sp = getPreferences(SP_USER_INFO, context);
        SharedPreferences.Editor editor = sp.edit();
        // With user ID "42" the key becomes "TRANSFER_STATUS42"; with no user ID stored it is
        // plain "TRANSFER_STATUS".
        editor.putInt(TRANSFER_STATUS+getUserID(context),transfer);
        editor.apply();
        editor.commit();
    }

    public static int getTransferStatus(Context context) {
        // Returns -1 when nothing has been stored for the current user ID.
        return getPreferences(SP_USER_INFO, context).getInt(TRANSFER_STATUS+getUserID(context),-1);
    }

    public static void setBg5sStatus(Context context,int temp) {
        SharedPreferences sp = getPreferences(SP_USER_INFO, context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(BG5S_STATUS+getUserID(context),temp);
        editor.apply();
        editor.commit();
    }

    public static int getBg5sStatus(Context context) {
        // Returns 0 when nothing has been stored for the current user ID.
        return getPreferences(SP_USER_INFO, context).getInt(BG5S_STATUS+getUserID(context),0);
    }

    public static void setPairBg5Status(Context context,int temp) {
        SharedPreferences sp = getPreferences(SP_USER_INFO, context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(PAIRBG5_STATUS+getUserID(context),temp);
        editor.apply();
        editor.commit();
    }

    public static int getPairBg5Status(Context context) {
        return getPreferences(SP_USER_INFO, context).getInt(PAIRBG5_STATUS+getUserID(context),0);
    }

    /**
     * Writes the GUIDE_STATUS key that getGuideStatus reads, suffixed with the current user ID.
     */
    public static void setGuideStuts(Context context,int temp) {
        SharedPreferences sp = getPreferences(SP_USER_INFO, context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(GUIDE_STATUS+getUserID(context),temp);
        editor.apply();
        editor.commit();
    }

    public static int getGuideStatus(Context context) {
        // Because the key includes the user ID, each newly stored ID starts back at the default of
        // 1.
        return getPreferences(SP_USER_INFO, context).getInt(GUIDE_STATUS+getUserID(context),1);  //初始化 需要提示为 1
    }

    public static void setManualStatus(Context context,int temp) {
        SharedPreferences sp = getPreferences(SP_USER_INFO, context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(MANUAL_STATUS+getUserID(context),temp);
        editor.apply();
        editor.commit();
    }

    public static int getManualStatus(Context context) {
        // Returns 0 when nothing has been stored for the current user ID.
        return getPreferences(SP_USER_INFO, context).getInt(MANUAL_STATUS+getUserID(context),0);
    }

    public static void setTestStripStatus(Context context,int temp) {
        SharedPreferences sp = getPreferences(SP_USER_INFO, context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(TESTSTRIPDIALOG_STATUS+getUserID(context),temp);
        editor.apply();
        editor.commit();
    }

    public static int getTestStripStatus(Context context) {
        // Like the guide flag, each user ID starts at 1 until a value is saved under its own key.
        return getPreferences(SP_USER_INFO, context).getInt(TESTSTRIPDIALOG_STATUS+getUserID(context),1);  //初始化 需要提示为 1
    }


    public static void setLastTs(Context context,long ts) {
        SharedPreferences sp = getPreferences(SP_LASTTIME, context);
        SharedPreferences.Editor editor = sp.edit();
        // Stored as a long in the separate SP_LASTTIME file, the only value that clear removes.
        editor.putLong(LASTTIME_TS,ts);
        editor.apply();
        editor.commit();
    }

    public static long getLastTS(Context context) {
        // Returns 0 both when no timestamp was ever saved and after clear.
        return getPreferences(SP_LASTTIME, context).getLong(LASTTIME_TS,0);
    }


    public static void clear(Context context) {
        // Only the SP_LASTTIME file is emptied; account data, per-user flags and progress dates in
        // the other two files stay in place.
        SharedPreferences sp = getPreferences(SP_LASTTIME, context);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.apply();
        editor.commit();
    }


    //用户基本信息---------------------------------------------------------------------------

    public static String getUserName(Context context) {
        // Returns an empty string when no user name has been saved.
        return getPreferences(SP_USER_INFO, context).getString(USERNAME, "");
    }

    public static void setUserName(Context context, String userName) {
        SharedPreferences sp = getPreferences(SP_USER_INFO, context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(USERNAME, userName);
        editor.apply();
        editor.commit();
    }

    public static String getUserNicName(Context context) {
        return getPreferences(SP_USER_INFO, context).getString(USERNICNAME, "");
    }

    /**
     * Writes USERNICNAME, which getUserNicName reads back.
     */
    public static void setUserNickName(Context context, String userNickName) {
        SharedPreferences sp = getPreferences(SP_USER_INFO, context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(USERNICNAME, userNickName);
        editor.apply();
        editor.commit();
    }

    public static String getUserID(Context context) {
        // An empty result here also becomes the suffix of every status key, so those flags then
        // share one set of bare keys.
        return getPreferences(SP_USER_INFO, context).getString(USERID, "");
    }

    public static void setUserID(Context context, String userID) {
        SharedPreferences sp = getPreferences(SP_USER_INFO, context);
        SharedPreferences.Editor editor = sp.edit();
        // Storing a new ID does not move existing flags; values saved under the old ID stay in the
        // file under their old keys and reappear if that ID is stored again.
        editor.putString(USERID, userID);
        editor.apply();
        editor.commit();
    }

    public static String getAccesstoken(Context context) {
        // Returns an empty string when no access token has been saved.
        return getPreferences(SP_USER_INFO, context).getString(ACCESSTOKEN, "");
    }

    public static void setAccesstoken(Context context, String accessToken) {
        SharedPreferences sp = getPreferences(SP_USER_INFO, context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(ACCESSTOKEN, accessToken);
        editor.apply();
        editor.commit();
    }

    public static String getRefreshtoken(Context context) {
        // Returns an empty string when no refresh token has been saved.
        return getPreferences(SP_USER_INFO, context).getString(REFRESHTOKEN, "");
    }

    public static void setRefreshtoken(Context context, String refreshToken) {
        SharedPreferences sp = getPreferences(SP_USER_INFO, context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(REFRESHTOKEN, refreshToken);
        editor.apply();
        editor.commit();
    }

    public static String getAttachhost(Context context) {
        // Returns an empty string when no host has been saved, unlike the content-address getters,
        // which have built-in defaults.
        return getPreferences(SP_USER_INFO, context).getString(ATTACHHOST, "");
    }

    public static void setAttachhost(Context context, String attachHost) {
        SharedPreferences sp = getPreferences(SP_USER_INFO, context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(ATTACHHOST, attachHost);
        editor.apply();
        editor.commit();
    }

    public static String getCstintro(Context context) {
        // Falls back to the built-in address only when CSTINTRO has never been written.
        return getPreferences(SP_USER_INFO, context).getString(CSTINTRO,
                "https://discover.vendor.example/wordpres/2019/02/25/control-solution-testing/ ");
    }

    public static void setCstintro(Context context, String cstintro) {
        SharedPreferences sp = getPreferences(SP_USER_INFO, context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CSTINTRO, cstintro);
        editor.apply();
        editor.commit();
    }

    public static String getBG1Video(Context context) {
        // The three video getters each fall back to their own built-in address until the matching
        // setter stores one.
        return getPreferences(SP_USER_INFO, context).getString(
                BG1VIDEO,
                "https://media.vendor.example/sysconsts/videos/bg1guide.mp4");
    }

    public static void setBG1Video(Context context, String bg1Video) {
        SharedPreferences sp = getPreferences(SP_USER_INFO, context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(BG1VIDEO, bg1Video);
        editor.apply();
        editor.commit();
    }

    public static String getBG5Video(Context context) {
        return getPreferences(SP_USER_INFO, context).getString(
                BG5VIDEO,
                "https://media.vendor.example/sysconsts/videos/bg5guide.mp4");
    }

    public static void setBG5Video(Context context, String bg5Video) {
        SharedPreferences sp = getPreferences(SP_USER_INFO, context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(BG5VIDEO, bg5Video);
        editor.apply();
        editor.commit();
    }

    public static String getLancingVideo(Context context) {
        return getPreferences(SP_USER_INFO, context).getString(
                LANCINGVIDEO,
                "https://media.vendor.example/sysconsts/videos/lancingdevice.mp4");
    }

    /**
     * Writes LANCINGVIDEO, the key getLancingVideo reads.
     */
    public static void setLancingVideo(Context context, String bgVideo) {
        SharedPreferences sp = getPreferences(SP_USER_INFO, context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(LANCINGVIDEO, bgVideo);
        editor.apply();
        editor.commit();
    }

}
