/*
 * Decides whether the SDK may work, and with which device types, from a licence that is either
 * decrypted from bytes the host app supplies or read from the local database by app id. A licence
 * passes the base check when its platform is android, its package equals the given one and its
 * expiry, in milliseconds, has not passed. Callers that went through sdkAuthWithAppId also get a
 * ten-day trial counted from the first check. The results are kept in the static fields
 * mLicenseModel, isAuthenticated and isLibraryOrLayered, which isAuthenticated(Context, String,
 * String) reads, so for types outside its fixed list a setup path must run first. Each setup path
 * then starts a background thread that posts a licence id to the licence server and applies the
 * answer, either to mLicenseModel or to the database, and switches data and log upload on or off.
 */
package com.ellelor.communication.base.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ellelor.communication.base.auth.model.Device;
import com.ellelor.communication.base.auth.model.LicenseModel;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.base.statistical.dao.StatisticalDao;
import com.ellelor.communication.cloud.install.CloudConfig;
import com.ellelor.communication.cloud.install.CloudService;
import com.ellelor.communication.ins.GenerateKap;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.AppUtils;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.OkHttpClientManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKAuthPermissions {
    /**
     * Licence type codes read by the switch in isAuthenticated(Context, byte[]). Type 1 needs only
     * the base check. Type 2 also needs the app secret to be accepted. Type 3 also needs a
     * non-empty device list, which then limits which device models are allowed.
     */
    private final static String LICENSE_TYPE_BUNDLE_OR_PACKAGE_NAME = "1";
    private final static String LICENSE_TYPE_APP_SECRET = "2";
    private final static String LICENSE_TYPE_THIRD = "3";
    private final static String PLATFORM = "android";

    /**
     * Holds the result of the last isAuthenticated(Context, byte[]) run, which the device check
     * returns for licence types other than 3. Server refreshes replace mLicenseModel but do not
     * recompute this flag.
     */
    private static boolean isAuthenticated = false;
    /**
     * Set to true only by sdkAuthWithAppId and never cleared here. It makes the trial period a
     * fallback when no valid licence is held.
     */
    private static boolean isLibraryOrLayered;
    private static final String TAG = "SDKAuthPermissions";
    /**
     * Filled by the first byte-based authentication and replaced by updateLicense when the server
     * answers, so it is written both on the caller's thread and on the refresh thread. Once it is
     * set, later byte-based calls skip decryption and reuse it.
     */
    public static LicenseModel mLicenseModel;

    /**
     * The outcome of sdkAuthWithAppId: VALID for a stored licence that passes the base check,
     * FREE_PERIOD during the trial, and INVALID otherwise.
     */
    public enum STATUS {
        FREE_PERIOD,
        INVALID,
        VALID
    }

    private static boolean checkBaseInfo(LicenseModel licenseModel, String packageName) {
        Log.i(TAG, "checkBaseInfo()   licenseModel.getPlatform()： " + licenseModel.getPlatform() + "  PLATFORM：  " + PLATFORM);
        Log.i(TAG, "checkBaseInfo()   licenseModel.getBundleIdOrPackageName()： " + licenseModel.getBundleIdOrPackageName() + "  packageName：  " + packageName);
        Log.i(TAG, "checkBaseInfo()   licenseModel.getExpireTime()： " + licenseModel.getExpireTime() + "  getExpireTime：  " + System.currentTimeMillis());
        // An expiry equal to the current millisecond still passes. A null platform never matches
        // the fixed android value.
        return TextUtils.equals(licenseModel.getPlatform(), PLATFORM) &&
                TextUtils.equals(licenseModel.getBundleIdOrPackageName(), packageName) &&
                (licenseModel.getExpireTime() >= System.currentTimeMillis());
    }

    private static boolean inTrialPeriod(Context context) {
        // The first call stores the current time in seconds under installTS, and later calls count
        // from it. The trial therefore starts at the first check, not at install.
        SharedPreferences sp = context.getSharedPreferences("authenticationWithLicense", Context.MODE_PRIVATE);
        long installTS = sp.getLong("installTS", 0);
        if (installTS == 0) {
            installTS = System.currentTimeMillis() / 1000;
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("installTS", installTS);
            editor.apply();
        }
        long currentTS = System.currentTimeMillis() / 1000;
        // 24 * 3600 * 10 = 864000 seconds, which is ten days. With installTS 1000000, time 1863999
        // is inside the trial and 1864000 is not. A clock set earlier than installTS also fails.
        return ((currentTS >= installTS) && ((currentTS - installTS) < (24 * 3600 * 10)));
    }

    /**
     * Answers whether a device of the given type may be used. The listed types pass before the
     * licence or the context is looked at.
     */
    public static boolean isAuthenticated(Context context, String type, String mac) {
        if ("FDIR-V3".equals(type) || "TS28B".equals(type) || "CBG".equals(type) ||
                "CBP".equals(type) || "CBS".equals(type) || "CHS".equals(type) ||
                "CPO".equals(type) || "KD-723".equals(type) || "KD-926".equals(type)) {
            return true;
        }
        // Calling equals on the constants tolerates a null type, so a null type reaches this check
        // and fails.
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        // With no licence held, or with one that fails the base check, only a caller marked by
        // sdkAuthWithAppId can pass, and only during the trial.
        if(null != mLicenseModel){
            if (!checkBaseInfo(mLicenseModel, context.getPackageName())) {
                return isLibraryOrLayered ? inTrialPeriod(context) : false;
            }
            // For type 3, the device type must equal the model of some listed device. Types 1 and
            // 2 return the cached result.
            if(TextUtils.equals(mLicenseModel.getLicenseType(),LICENSE_TYPE_THIRD)){
                List<Device> list = mLicenseModel.getDevices();
                if(null == list){
                    return false;
                }
                else{
                    boolean flag = false;
                    for(int i = 0;i<list.size();i++){
                        if(TextUtils.equals(type,list.get(i).getModel())){
                            flag = true;
                            break;
                        } else {
                            flag = false;
                        }
                    }
                    return flag;
                }
            }else{
                return isAuthenticated;
            }
        }else{
            return isLibraryOrLayered ? inTrialPeriod(context) : false;
        }
    }

    /**
     * Decrypts the content only while no licence is held; after that, the content argument is not
     * read and the held licence is evaluated again.
     */
    public static boolean isAuthenticated(Context context, byte[] content){
        if(null == mLicenseModel){
            StringBuilder licenseSb = new StringBuilder();
            int groupTotal = 0;
            int leftover;
            byte[] array;
            do{
                // Decrypts in blocks of at most 128 bytes and joins the texts. For example, 300
                // bytes give blocks of 128, 128 and 44; the next leftover, 300 - 384, is negative
                // and ends the loop. Empty content ends the loop at once with an empty string.
                leftover = (content.length - groupTotal * 128);
                if(leftover <= 0){
                    break;
                }
                if(leftover > 128){
                    array = new byte[128];
                }else{
                    array = new byte[leftover];
                }
                System.arraycopy(content, groupTotal * 128, array, 0, array.length);
                licenseSb.append(GenerateKap.decrypt(array));
                groupTotal++;
            }while (true);
            try {
                // If parsing fails or yields no object, mLicenseModel stays null and the method
                // returns false.
                mLicenseModel = new Gson().fromJson(licenseSb.toString(), LicenseModel.class);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if(null != mLicenseModel && !mLicenseModel.getLicenseId().isEmpty()){
            try {
                // The data upload flag changes only when the base check passes; otherwise it keeps
                // its earlier value. Log upload, below, follows the licence either way.
                if(!mLicenseModel.isEnableUploadData() && checkBaseInfo(mLicenseModel, context.getPackageName())){
                    CloudConfig.uploadDataEnabled = false;
                } else if(mLicenseModel.isEnableUploadData() && checkBaseInfo(mLicenseModel, context.getPackageName())){
                    CloudConfig.uploadDataEnabled = true;
                }
                CloudService.getInstance().setEnabled(mLicenseModel.isEnableUploadLog());
                StatisticalManager.getInstance().setStatus(mLicenseModel.isEnableUploadLog());
            }catch (Exception e){
                e.printStackTrace();
            }
            // A type other than the three codes leaves isAuthenticated at its previous value.
            switch (mLicenseModel.getLicenseType()){
                case LICENSE_TYPE_BUNDLE_OR_PACKAGE_NAME:
                    isAuthenticated = checkBaseInfo(mLicenseModel, context.getPackageName());
                    break;
                case LICENSE_TYPE_APP_SECRET:
                    isAuthenticated = (checkBaseInfo(mLicenseModel, context.getPackageName()) &&
                            iHealthDevicesManager.getInstance().sdkAuthWithAppSecret(context,mLicenseModel.getAppSecret()));
                    break;
                case LICENSE_TYPE_THIRD:
                    List<Device> list = mLicenseModel.getDevices();
                    isAuthenticated = (checkBaseInfo(mLicenseModel, context.getPackageName()) && null != list && 0 != list.size());
                    break;
            }
            // The refresh runs on its own thread, so the returned value comes from the local
            // licence; a server answer affects only later calls.
            updateLicense(context);
            return isAuthenticated;
        }
        return false;
    }

    @Deprecated
    public static STATUS sdkAuthWithAppId(Context context, String appId, boolean isLayeredFramework) {
        STATUS result = STATUS.INVALID;
        // This flag is set before any check, so even a rejected call turns on the trial fallback
        // for later device checks.
        isLibraryOrLayered = true;
        // For a layered framework, the transformed package name must equal the fixed value;
        // otherwise the call returns INVALID without a lookup or a refresh.
        if (isLayeredFramework && !AppUtils.getOurPackageName(context.getPackageName()).equals("3f413582ed1ed563dfdb3022920a907141")) {
            Log.w(TAG, "Invalid call");
            result = STATUS.INVALID;
            Log.i(TAG, "Current package is not layeredApp :Invalid call");
            return result;
        }
        LicenseModel licenseModel = DaoManager.queryLicenseModelByAppId(appId);
        if(null == licenseModel){
            Log.i("SDKAuthPermissions","sdkAuthWithAppId.queryLicenseModelByAppId is null");
        }
        // The app id serves as the package name in the base check. Since the lookup already
        // matched that column, this effectively tests platform and expiry.
        if (null != licenseModel && checkBaseInfo(licenseModel,appId)) {
            result = STATUS.VALID;
            Log.i(TAG, "SDKAuthPermissions.STATUS.VALID");
        }else{
            if(inTrialPeriod(context)){
                result = STATUS.FREE_PERIOD;
                Log.i(TAG, "SDKAuthPermissions.STATUS.FREE_PERIO");
            }else{
                result = STATUS.INVALID;
                Log.i(TAG, "SDKAuthPermissions.STATUS.INVALID");
            }
        }
        // Runs for VALID, FREE_PERIOD and INVALID alike, and sends the app id as the licence id.
        updateLicenseById(context,appId);
        return result;
    }

    /**
     * The licence server's URL; a "license-server.properties" resource on the class path may name
     * another under "license.url".
     */
    private static String licenseUrl() {
        Properties settings = new Properties();
        try (InputStream in = SDKAuthPermissions.class.getClassLoader().getResourceAsStream("license-server.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The resource is read again on every refresh. If it is absent or fails to load, the
        // built-in address is used.
        return settings.getProperty("license.url", "https://license-server.example/api/license");
    }

    private static void updateLicense(Context context) {
        // When the held licence disables log upload, no refresh is sent at all.
        if(null != mLicenseModel && !mLicenseModel.isEnableUploadLog()){
            return;
        }
        new Thread() {
            @Override
            public void run() {
                // Errors while building or posting the request are caught and dropped, and the
                // thread simply ends.
                try {
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("licenseId", mLicenseModel.getLicenseId());
                        jo.put("platform", PLATFORM);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    OkHttpClientManager.getInstance().postJson(licenseUrl(), jo.toString(), new OkHttpClientManager.HttpCallback() {
                        @Override
                        public void onError(String msg) {
                            Log.w("WARN", msg);
                            super.onError(msg);
                        }

                        @Override
                        public void onSuccess(String response) {
                            if (!TextUtils.isEmpty(response)) {
                                LicenseModel model = new Gson().fromJson(response, LicenseModel.class);
                                // An answer without a licence id is ignored, and the held licence
                                // stays.
                                if(null == model || model.getLicenseId().isEmpty()){
                                    return;
                                }
                                // The server's licence replaces the held one for later device
                                // checks, but isAuthenticated is not recalculated.
                                mLicenseModel = model;
                                Log.i(TAG, "UpdateLicense() model package:" + model.getBundleIdOrPackageName() +" isUploadLog: "+ model.isEnableUploadData() + " ");
                                if(!mLicenseModel.isEnableUploadData() &&
                                checkBaseInfo(mLicenseModel, context.getPackageName())){
                                    CloudConfig.uploadDataEnabled = false;
                                } else if(mLicenseModel.isEnableUploadData() &&
                                        checkBaseInfo(mLicenseModel, context.getPackageName())) {
                                    CloudConfig.uploadDataEnabled = true;
                                }
                                CloudService.getInstance().setEnabled(mLicenseModel.isEnableUploadLog());
                                StatisticalManager.getInstance().setStatus(mLicenseModel.isEnableUploadLog());
                                if(mLicenseModel.isEnableUploadLog()){
                                    StatisticalManager.getInstance().integrationData();
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                 }
            }
        }.start();
    }

    /**
     * Unlike updateLicense, this always runs and leaves mLicenseModel and the data upload flag
     * untouched; the answer goes to the database instead.
     */
    private static void updateLicenseById(Context context, final String licenseid) {
        Log.i(TAG, "UpdateLicenseById： "+licenseid);
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("licenseId", licenseid);
                        jo.put("platform", PLATFORM);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    OkHttpClientManager.getInstance().postJson(licenseUrl(), jo.toString(), new OkHttpClientManager.HttpCallback() {
                        @Override
                        public void onError(String msg) {
                            Log.w("WARN", msg);
                            super.onError(msg);
                        }

                        @Override
                        public void onSuccess(String response) {
                            if (!TextUtils.isEmpty(response)) {
                                LicenseModel model = new Gson().fromJson(response, LicenseModel.class);
                                if(null == model || model.getLicenseId().isEmpty()){
                                    return;
                                }
                                // The upsert keys on the licence id from the answer, not the id
                                // that was sent: an existing record is updated, otherwise a new
                                // one is inserted.
                                LicenseModel tempModel = DaoManager.queryLicenseModel(model.getLicenseId());
                                if(null != tempModel){
                                    Log.i(TAG, "DaoManager.UpdateLicense(model) model package:" + model.getBundleIdOrPackageName() +" isUploadLog: "+ model.isEnableUploadData() );
                                    DaoManager.UpdateLicense(model);
                                }else{
                                    Log.i(TAG, "DaoManager.InsertLicense(model) model package:" + model.getBundleIdOrPackageName() +" isUploadLog: "+ model.isEnableUploadData() );
                                    DaoManager.insertLicense(model);
                                }
                                CloudService.getInstance().setEnabled(model.isEnableUploadLog());
                                StatisticalManager.getInstance().setStatus(model.isEnableUploadLog());
                                // The cloud and statistics services take the licence's bundle or
                                // package name as their current package.
                                CloudService.getInstance().setPackageName(model.getBundleIdOrPackageName());
                                StatisticalManager.getInstance().setCurrentPackage(model.getBundleIdOrPackageName());
                                StatisticalDao.isUpdateInfo(context);
                                if(model.isEnableUploadLog()){
                                    StatisticalManager.getInstance().integrationData();
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        }.start();
    }
}
