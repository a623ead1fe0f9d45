package com.ellelor.communication.ins;

import android.content.Context;
import android.content.SharedPreferences;

import com.ellelor.communication.base.auth.SDKAuthPermissions;
import com.ellelor.communication.cloud.install.CloudFlags;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class POMethod {
    private static long lastSyncTime;
    private static long lastSavedTs;

    private static SharedPreferences historyPrefs;
    private static SharedPreferences.Editor historyEditor;

    static JSONObject changeDataToJson(int[] values) {
        Log.p("POMethod", Log.Level.VERBOSE, "changeData2JSON", Arrays.toString(values));

        // An empty array yields null, but a non-empty one must hold at least 8 values, since
        // indexes 0 to 7 are read.
        if (values.length == 0) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("bloodoxygen", values[0]);
            json.put("heartrate", values[1]);
            json.put("pulsestrength", values[2]);
            float pi = 0f;
            if (values[0] != 0 && values[1] != 0 && values[4] != 0) {
                // PI is values[3]/values[4] as a percentage with one decimal, e.g. 123/1000 gives
                // 12.3; the zero checks also keep values[4] from being a divisor of zero.
                pi = Math.round((float) values[3] / (float) values[4] * 1000) / 10.0f;
            }
            json.put("pi", pi);
            JSONArray array = new JSONArray();
            for (int i = 0; i < 3; i++) {
                array.put(values[i + 5]);
            }
            json.put("pulseWave", array);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    static void setSyncTime(Context context, String hexSourceId) {
        Log.p("POMethod", Log.Level.VERBOSE, "setSyncTime", hexSourceId);
        // The stored history time is scaled down by 1000 before caching.
        lastSavedTs = getHistoryTime(context, hexSourceId) / 1000;

        // Download happens only when license checks are off, no license model is loaded, or the
        // model allows log upload.
        if (!CloudFlags.licenseCheckEnabled || SDKAuthPermissions.mLicenseModel == null || SDKAuthPermissions.mLicenseModel.isEnableUploadLog()) {
            lastSyncTime = downloadSyncTime(context, hexSourceId);
        }
    }

    private static void saveHistoryTime(Context context, String hexSourceId, long timestamp) {
        historyPrefs = context.getSharedPreferences("historyTime", Context.MODE_PRIVATE);
        historyEditor = historyPrefs.edit();
        historyEditor.putLong(hexSourceId, timestamp);
        historyEditor.apply();
        // apply() writes to disk later, but the in-memory prefs already hold the new value, so
        // this read sees it.
        getHistoryTime(context, hexSourceId);
    }

    // Returns true when a field of the "yyyy-MM-dd HH:mm:ss" string is out of range
    private static boolean isValidDate(String str) {
        try {
            // Fixed offsets assume exactly the "yyyy-MM-dd HH:mm:ss" layout.
            int  year =  Integer.valueOf((String) str.subSequence(0, 4));
            int  month =  Integer.valueOf((String) str.subSequence(5, 7));
            int  day =  Integer.valueOf((String) str.subSequence(8, 10));
            int  hour =  Integer.valueOf((String) str.subSequence(11, 13));
            int  minute =  Integer.valueOf((String) str.subSequence(14, 16));
            int  second =  Integer.valueOf((String) str.subSequence(17, 19));

            ByteBufferUtil.BirthdayToLong(str);
            String yearTemp = String.valueOf(year);
            // Only four-digit years starting with "20" pass, so 2000 to 2099.
            if (!yearTemp.startsWith("20")) {
                return true;
            }

            if (month > 12 || month <= 0) {
                return true;
            }

            if ((month == 1 || month == 3 || month == 5 || month == 7 || month == 8
                    || month == 10 || month == 12) && (day > 31 || day <= 0)) {
                return true;
            }

            if ((month == 4 || month == 6 || month == 9 || month == 11) && (day > 30 || day <= 0)) {
                return true;
            }

            if (month == 2) {
                // Gregorian leap rule: 2000 is leap, 2100 is not.
                if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) {
                    if (day > 29 || day <= 0) {
                        return true;
                    }
                } else {
                    if (day > 28 || day <= 0) {
                        return true;
                    }
                }
            }

            if (hour < 0 || hour > 24) {
                return true;
            }

            if (minute < 0 || minute > 60) {
                return true;
            }

            if (second < 0 || second > 60) {
                return true;
            }
        } catch (Exception e) {
            Log.p("POMethod", Log.Level.WARN, "Exception", e.getMessage());
            return false;
        }
        return false;
    }

    static int[] parseOnlineData(byte[] rawData) {
        Log.p("POMethod", Log.Level.VERBOSE, "getOnlineData", ByteBufferUtil.Bytes2HexString(rawData));

        int[] data = new int[8];
        int bloodOxygen = rawData[0] & 0xff;
        int heartRate = rawData[1] & 0xff;
        int pulseStrength = rawData[2] & 0xff;

        if (heartRate > 250) {
            heartRate = 250;
        } else if (heartRate < 30) {
            heartRate = 30;
        }
        // Oxygen is clamped to 70..99 and heart rate to 30..250; pulse strength passes through
        // unclamped.
        data[0] = bloodOxygen > 99 ? 99 : (bloodOxygen < 70 ? 70 : bloodOxygen);
        data[1] = heartRate;
        data[2] = pulseStrength;

        // five little-endian 16-bit values follow the first three bytes
        for (int i = 0; i < 5; i++) {
            // Low byte comes first, so the pair 0x34, 0x12 gives 0x1234 = 4660; rawData needs at
            // least 13 bytes.
            data[i + 3] = (rawData[i * 2 + 3] & 0xff) + (rawData[i * 2 + 1 + 3] & 0xff) * 256;
        }
        return data;
    }

    private static int getMappedValue(String key) {
        // Returns -1 when the key is absent; a non-numeric mapped value makes parseInt throw.
        int value = -1;
        Map<String, String> dateMap = buildDateMap();

        for (Map.Entry<String, String> entry : dateMap.entrySet()) {
            if (entry.getKey().equals(key)) {
                value = Integer.parseInt(entry.getValue());
                break;
            }
        }
        return value;
    }

    private static String formatDateTime(byte[] data) {
        // Needs 6 bytes; byte 0 is added to 2000 and each later field is padded to two digits, so
        // 3 becomes "03".
        return String.valueOf(2000 + (data[0] & 0xff)) + "-" +
                ((data[1] & 0xff) < 10 ?
                        "0" + String.valueOf(data[1] & 0xff) : String.valueOf(data[1] & 0xff)) +
                "-" +
                ((data[2] & 0xff) < 10 ?
                        "0" + String.valueOf(data[2] & 0xff) : String.valueOf(data[2] & 0xff)) +
                " " +
                ((data[3] & 0xff) < 10 ?
                        "0" + String.valueOf(data[3] & 0xff) : String.valueOf(data[3] & 0xff)) +
                ":" +
                ((data[4] & 0xff) < 10 ?
                        "0" + String.valueOf(data[4] & 0xff) : String.valueOf(data[4] & 0xff)) +
                ":" +
                ((data[5] & 0xff) < 10 ?
                        "0" + String.valueOf(data[5] & 0xff) : String.valueOf(data[5] & 0xff));
    }

}
