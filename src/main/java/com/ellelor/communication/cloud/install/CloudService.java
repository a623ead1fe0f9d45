/*
 * Gathers a diagnostic report about the app, the phone, the known devices and one error, then
 * posts it as JSON over HTTPS on a background thread pool. The process-wide instance does nothing
 * useful until init receives a non-null Context, which also creates the pool, and report stays
 * silent until setEnabled(true). The record methods keep per-device success, failure and retry
 * counters in a private preferences file, with keys built from mac, type and a suffix, and report
 * reads those counters back into the device section. report builds the whole CloudMessage on the
 * caller's thread and enqueue hands it to a PostThread that the pool runs; that thread sends the
 * toJson form and reads and discards the reply.
 */
package com.ellelor.communication.cloud.install;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;

import com.ellelor.communication.cloud.install.CloudMessage.CloudMessageBuilder;
import com.ellelor.communication.cloud.install.CloudMessage.DeviceInfo;
import com.ellelor.communication.cloud.install.CloudMessage.ErrorInfo;
import com.ellelor.communication.cloud.install.CloudMessage.PhoneInfo;
import com.ellelor.communication.cloud.install.CloudMessage.SdkInfo;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public class CloudService {

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, with
     * class-initialisation locking making that creation thread-safe without explicit
     * synchronisation.
     */
    private static class InstanceHolder {
        static final CloudService INSTANCE = new CloudService();
    }

    /**
     * Stays null until init; the record methods and report return early while it is null.
     */
    private Context context = null;
    /**
     * Created by init; enqueue drops the message when it is still null.
     */
    private ExecutorService executor;
    private String packageName;
    /**
     * Starts false, so report is a no-op until setEnabled(true) is called.
     */
    private boolean enabled = false;

    public static CloudService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * PostThread is a Thread but is only passed to the pool as a Runnable, so the pool's worker
     * calls run and start is never used.
     */
    private void enqueue(CloudMessage cm) {
        PostThread pt = new PostThread();
        pt.setMessage(cm);
        if (executor != null) {
            executor.execute(pt);
        }
    }

    /**
     * Reads the system's currently available RAM and turns the byte count into short display text
     * such as "1.20 GB".
     */
    private String getAvailMemory(Context cxt) {
        //       获取android当前可用内存大小
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return android.text.format.Formatter.formatFileSize(cxt, mi.availMem);// 将获取的内存大小规格化
    }

    /**
     * Asks the devices manager for each supported device family in a fixed order and adds one
     * entry per mac with a hard-coded type label, so the result is grouped by family, e.g. two AM3
     * macs and one PO3 mac give three entries with the AM3 ones first. Only mac and type are set,
     * so these entries carry no counters.
     */
    private List<DeviceInfo> collectDevices() {
        List<DeviceInfo> devices = new ArrayList<>();
        if (iHealthDevicesManager.getInstance().getABPMDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getABPMDevices()) {
                DeviceInfo di = new DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("ABP100").build();
                devices.add(di);
            }
        }
        if (iHealthDevicesManager.getInstance().getAm3Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getAm3Devices()) {
                DeviceInfo di = new DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("AM3").build();
                devices.add(di);
            }
        }
        if (iHealthDevicesManager.getInstance().getAm3sDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getAm3sDevices()) {
                DeviceInfo di = new DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("AM3S").build();
                devices.add(di);
            }
        }
        if (iHealthDevicesManager.getInstance().getAm4Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getAm4Devices()) {
                DeviceInfo di = new DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("AM4").build();
                devices.add(di);
            }
        }
        if (iHealthDevicesManager.getInstance().getBg5Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBg5Devices()) {
                DeviceInfo di = new DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("BG5").build();
                devices.add(di);
            }
        }
        if (iHealthDevicesManager.getInstance().getBg5sDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBg5sDevices()) {
                DeviceInfo di = new DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("BG5S").build();
                devices.add(di);
            }
        }
        if (iHealthDevicesManager.getInstance().getBp3lDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBp3lDevices()) {
                DeviceInfo di = new DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("BP3L").build();
                devices.add(di);
            }
        }
        if (iHealthDevicesManager.getInstance().getBp5Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBp5Devices()) {
                DeviceInfo di = new DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("BP5").build();
                devices.add(di);
            }
        }
        if (iHealthDevicesManager.getInstance().getBp5sDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBp5sDevices()) {
                DeviceInfo di = new DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("BP5S").build();
                devices.add(di);
            }
        }
        if (iHealthDevicesManager.getInstance().getBp7Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBp7Devices()) {
                DeviceInfo di = new DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("BP7").build();
                devices.add(di);
            }
        }
        if (iHealthDevicesManager.getInstance().getBp7sDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBp7sDevices()) {
                DeviceInfo di = new DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("BP7S").build();
                devices.add(di);
            }
        }
        // Labels are not derived from the getter names, e.g. Bp550BT devices are labelled
        // "KN-550BT" and BTM devices "FDIR-V3", so this chain is the one place that maps a family
        // to its reported type.
        if (iHealthDevicesManager.getInstance().getBp550BTDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBp550BTDevices()) {
                DeviceInfo di = new DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("KN-550BT").build();
                devices.add(di);
            }
        }
        if (iHealthDevicesManager.getInstance().getBp723Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBp723Devices()) {
                DeviceInfo di = new DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("KD-723").build();
                devices.add(di);
            }
        }
        if (iHealthDevicesManager.getInstance().getBp926Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBp926Devices()) {
                DeviceInfo di = new DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("KD-926").build();
                devices.add(di);
            }
        }
        if (iHealthDevicesManager.getInstance().getHs2Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getHs2Devices()) {
                DeviceInfo di = new DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("HS2").build();
                devices.add(di);
            }
        }
        if (iHealthDevicesManager.getInstance().getHs3Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getHs3Devices()) {
                DeviceInfo di = new DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("HS3").build();
                devices.add(di);
            }
        }
        if (iHealthDevicesManager.getInstance().getHs4Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getHs4Devices()) {
                DeviceInfo di = new DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("HS4").build();
                devices.add(di);
            }
        }
        if (iHealthDevicesManager.getInstance().getHs4sDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getHs4sDevices()) {
                DeviceInfo di = new DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("HS4S").build();
                devices.add(di);
            }
        }
        if (iHealthDevicesManager.getInstance().getPo3Devices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getPo3Devices()) {
                DeviceInfo di = new DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("PO3").build();
                devices.add(di);
            }
        }
        if (iHealthDevicesManager.getInstance().getTS28BDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getTS28BDevices()) {
                DeviceInfo di = new DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("TS28B").build();
                devices.add(di);
            }
        }
        if (iHealthDevicesManager.getInstance().getBTMDevices().size() > 0) {
            for (String mac : iHealthDevicesManager.getInstance().getBTMDevices()) {
                DeviceInfo di = new DeviceInfo.DeviceInfoBuilder().setMac(mac).setType("FDIR-V3").build();
                devices.add(di);
            }
        }
        return devices;
    }

    /**
     * Returns "0.0.0" if the package lookup fails; it looks up the context's own package and
     * ignores any name given to setPackageName.
     */
    private String getAppVersionName() {
        String versionName = "0.0.0";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Above API level 21 returns the charge percentage as text, e.g. 85 becomes "85"; otherwise
     * returns "NA".
     */
    private String getBatteryLevel(Context arg) {
        BatteryManager mBatteryManager = (BatteryManager) arg.getSystemService("batterymanager");
        if (Build.VERSION.SDK_INT > 21) {
            int battery_per = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            return "" + battery_per;
        }
        return "NA";
    }

    /**
     * Falls back to 0 when the package cannot be found; report turns the int into a string for
     * v_code.
     */
    private int getAppVersionCode() {
        int versionCode = 0;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Same formatting as getAvailMemory, applied to the device's total RAM.
     */
    private String getTotalMemory(Context cxt) {
        //       获取android总内存大小
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return Formatter.formatFileSize(cxt, mi.totalMem);// 将获取的内存大小规格化
    }

    /**
     * All counters live in this one private file, shared by the three record methods and report.
     */
    private synchronized SharedPreferences getPreferences() {
        return context.getSharedPreferences("sp_connect_times_file", Context.MODE_PRIVATE);
    }

    /**
     * Returns "NA" without the network-state permission, with no active network or on any
     * exception; otherwise the platform type name such as "WIFI" or "MOBILE".
     */
    private String getNetworkType(Context cxt) {
        int nPermission =  ContextCompat.checkSelfPermission(cxt, Manifest.permission.ACCESS_NETWORK_STATE);
        Log.v("SemaTextHttpsPost", "ACCESS_NETWORK_STATE = " + nPermission);
        if(nPermission != PackageManager.PERMISSION_GRANTED){
            return "NA";
        }
        String networkType = "NA";
        try {
            ConnectivityManager cm = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                networkType = info.getTypeName();
            }
        } catch (Exception ignore) {
        }
        return networkType;
    }

    /**
     * Returns the WifiInfo's own text dump of the current connection, or "NA" when permission is
     * missing, no info is returned or a call throws; the WifiManager comes from the application
     * context.
     */
    private String getWifiInfo(Context cxt) {
        int nPermission =  ContextCompat.checkSelfPermission(cxt, Manifest.permission.ACCESS_WIFI_STATE);
        Log.v("SemaTextHttpsPost", "ACCESS_WIFI_STATE = " + nPermission);
        if(nPermission != PackageManager.PERMISSION_GRANTED){
            return "NA";
        }
        String wifi = "NA";
        try {
            WifiManager wm = (WifiManager) cxt.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            if (info != null) {
                wifi = info.toString();
            }
        } catch (Exception ignore) {
        }
        return wifi;
    }

    /**
     * A null argument leaves the current state unchanged; each non-null call replaces the context
     * and creates a new cached pool, which starts threads on demand and reuses idle ones.
     */
    public void init(Context cxt) {
        if (cxt != null) {
            context = cxt;
            executor = Executors.newCachedThreadPool();
        }
    }

    /**
     * When set, this name replaces the context's package name as the reported app_id.
     */
    public void setPackageName(String name) {
        this.packageName = name;
        Log.i("SemaTextHttpsPost", "SemaTextHttpsPost setPackage() " + name);
    }

    /**
     * The key joins mac, type and a suffix, e.g. "AA:BB" and "BP5" give "AA:BBBP5success_times";
     * the current value (0 if absent) is read, incremented and written. synchronized stops two
     * callers from reading the same old value and losing an increment, and apply makes the new
     * value visible to later reads at once while the disk write happens in the background.
     */
    public synchronized void recordSuccess(String mac, String type) {
        if (null == context) {
            return;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        long l = getPreferences().getLong(mac + type + "success_times", 0);
        l++;
        editor.putLong(mac + type + "success_times", l);
        editor.apply();
    }

    /**
     * Same read-increment-write as recordSuccess, on the failed_times key for this mac and type.
     */
    public synchronized void recordFailure(String mac, String type) {
        if (null == context) {
            return;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        long l = getPreferences().getLong(mac + type + "failed_times", 0);
        l++;
        editor.putLong(mac + type + "failed_times", l);
        editor.apply();
    }

    /**
     * Same pattern again on the retry_times key, which report later sends as "rt".
     */
    public synchronized void recordRetry(String mac, String type) {
        if (null == context) {
            return;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        long l = getPreferences().getLong(mac + type + "retry_times", 0);
        l++;
        editor.putLong(mac + type + "retry_times", l);
        editor.apply();
    }

    /**
     * Needs enabled, a context and the INTERNET permission, returning quietly otherwise. All data
     * gathering (memory, battery, network, wifi, stored counters) runs synchronously on the
     * caller's thread; only the network post is handed to the pool.
     */
    public void report(String mac, String type, String errorId, String errorMessage, String keyPath) {
        if (!enabled || null == context) return;
        int nPermission =  ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET);
        Log.v("SemaTextHttpsPost", "INTERNET = " + nPermission);
        if(nPermission != PackageManager.PERMISSION_GRANTED){
            return;
        }
        if (null != context) {
            CloudMessageBuilder messageBuilder = new CloudMessageBuilder();
            CloudMessage.AppInfo appInfo = new CloudMessage.AppInfo.AppInfoBuilder().
                    setAppId(packageName == null ? context.getPackageName() : packageName).
                    setVersionCode(getAppVersionCode() + ""). //Integer 转String
            setVersionName(getAppVersionName()).build();
            messageBuilder.setAppInfo(appInfo);

            PhoneInfo phoneInfo = new PhoneInfo.PhoneInfoBuilder().
                    setUuid(new DeviceIdProvider(context).getDeviceId()).setModel(android.os.Build.MODEL).
                    setOsVersion(Build.VERSION.RELEASE).
                    setNation(Locale.getDefault().getCountry()).
                    setLanguage(Locale.getDefault().getLanguage()).
                    setRam(getAvailMemory(context) + "|" + getTotalMemory(context)).
                    setBattery(getBatteryLevel(context)).
                    setNetworkStatus(getNetworkType(context)).
                    setWifi(getWifiInfo(context)).build();
            messageBuilder.setPhoneInfo(phoneInfo);
            // The connected-devices list is taken freshly on each report, so it reflects the
            // manager's state at this moment.
            SdkInfo sdkInfo = new SdkInfo.SdkInfoBuilder().setSdkVersion("ASDK_2.5.0.4").
                    setDevices(collectDevices()).build();
            messageBuilder.setSdkInfo(sdkInfo);
            ErrorInfo errorInfo = new CloudMessage.ErrorInfo.ErrorInfoBuilder().setErrorId(errorId).setErrorMessage(errorMessage).setKeyPath(keyPath).build();
            messageBuilder.setErrorInfo(errorInfo);
            // Counters are read at report time, e.g. after two recordSuccess calls and one
            // recordRetry for the same mac and type the section gets st "2", ft "0" and rt "1".
            DeviceInfo deviceInfo = new CloudMessage.DeviceInfo.DeviceInfoBuilder().setMac(mac).setType(type).
                    setSuccessTimes(getPreferences().getLong(mac + type + "success_times", 0) + "").
                    setFailedTimes(getPreferences().getLong(mac + type + "failed_times", 0) + "").
                    setRetryTimes(getPreferences().getLong(mac + type + "retry_times", 0) + "")
                    .build();
            messageBuilder.setDeviceInfo(deviceInfo);
            CloudMessage message = messageBuilder.build();
            // Logs the toString form, whose sections are escaped strings, not the nested JSON that
            // is actually posted.
            Log.i("SemaTextHttpsPost", "SemaTextHttpsPost postMessage()  " + message.toString());
            enqueue(message);

        } else {
            Log.v("SemaTextHttpsPost", "invalid context");
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * One instance carries one message; setMessage must be called before the pool runs it.
     */
    private class PostThread extends Thread {
        private CloudMessage message;

        public void setMessage(CloudMessage m) {
            message = m;
        }

        @Override
        public void run() {
            if (null == message) {
                Log.v("SemaTextHttpsPost", "message is null");
                return;
            }
            HttpsURLConnection conn = null;
            OutputStream os = null;
            InputStream is = null;
            try {
                // Encodes with the platform default charset, which is UTF-8 on Android, and
                // Content-Length below is the byte count, not the character count.
                byte[] data = message.toJson().toString().getBytes();
                String uri ="https://logsene-receiver.sematext.com/LOGSENE_APP_TOKEN/android_sdk/";
                URL url = new URL(uri);
                // post method
                conn = (HttpsURLConnection) url.openConnection();

                if(conn instanceof HttpsURLConnection) {
                    // Gives this connection the socket factory from TlsSocketFactories in place of
                    // the default one.
                    conn.setSSLSocketFactory(TlsSocketFactories.getSocketFactory());
                }

                // Connect and read each wait up to 60 seconds, so a stalled server can hold a pool
                // thread for about two minutes.
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Content-Length", String.valueOf(data.length));
                os = conn.getOutputStream();
                os.write(data);
                os.flush();
                is = conn.getInputStream();
                // Drains the whole reply in 1 KB chunks; for an error status getInputStream
                // throws, and any failure here lands in the empty catch with no log line and no
                // retry.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                bos.close();
                byte[] rev = bos.toByteArray();
                String str = new String(rev, "utf-8");
                Log.v("SemaTextHttpsPost", "start postThread ----ok----- ");
            } catch (Exception ignore) {
            } finally {
                // Streams are closed before disconnect so the connection is released only after
                // its streams are done.
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (null != conn) {
                    conn.disconnect();
                }
            }
        }
    }

}
