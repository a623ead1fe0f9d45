package com.ellelor.communication.ins;

import android.content.Context;
import android.content.SharedPreferences;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.MD5;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class POMethod {
    private static long lastSyncTime;
    private static long lastSavedTs;
    private static SharedPreferences historyPrefs;
    private static SharedPreferences.Editor historyEditor;

    // For types 100-104 the device clock is unreliable, so the measurement date is
    // shifted relative to the latest known timestamp.
    private static String correctMeasureTime(Context context, String str_mac, String type, String measureDate) {
        String str_year;
        String str_month;
        String str_day;
        String cur;
        // measureDate must hold a date and a time separated by a space, or the split index throws.
        String year = measureDate.split(" ")[0];
        String time = measureDate.split(" ")[1];
        if (type.equals("100") || type.equals("101") || type.equals("102") || type.equals("103") || type.equals("104")) {
            // The later of the last saved and last sync timestamps is the reference clock.
            if (lastSavedTs > lastSyncTime) {
                cur = ByteBufferUtil.TS2String(lastSavedTs);
            } else {
                cur = ByteBufferUtil.TS2String(lastSyncTime);
            }
            String cur_year = cur.split(" ")[0];

            int iCur = getMappedValue(cur_year);
            int iMea = getMappedValue(measureDate.split(" ")[0]);

            // If the measurement is later than the reference, the reference date index is shifted
            // by the gap between the two mapped values; otherwise the reference date is used. The
            // measured time of day is always kept.
            if (iCur != -1 && iMea != -1) {
                Long ts3 = ByteBufferUtil.String2TS(measureDate);
                Long ts4 = ByteBufferUtil.String2TS(cur);
                if (ts3 > ts4) {
                    int curIndex = dateToIndex(cur.split(" ")[0]);
                    year = indexToDate("" + (curIndex + (iMea - iCur)));
                    time = measureDate.split(" ")[1];
                } else {
                    year = cur.split(" ")[0];
                    time = measureDate.split(" ")[1];
                }

            } else if (iCur == -1 && iMea != -1) {
                // Fixed substrings assume cur is laid out as yyyy-MM-dd HH:mm:ss.
                String local_year = "" + cur.substring(0, 4);
                String local_month = "" + cur.substring(5, 7);
                String local_day = "" + cur.substring(8, 10);

                int iYear = Integer.valueOf(local_year);
                int iMonth = Integer.valueOf(local_month);
                int iDay = Integer.valueOf(local_day);
                if (iMonth == 1) {
                    if (iMonth == 12) {
                        iYear += 1;
                    }
                    iMonth += 1;
                    iMonth = iMonth % 12;
                    if (iMonth == 0) {
                        iMonth = 12;
                    }
                    iDay += 3;
                    iDay = iDay % 31;
                } else if (iMonth == 7) {
                    if (iMonth == 12) {
                        iYear += 1;
                    }
                    iMonth += 1;
                    iMonth = iMonth % 12;
                    if (iMonth == 0) {
                        iMonth = 12;
                    }
                    iDay= iDay %31;
                } else if (iMonth == 3 || iMonth == 5 || iMonth == 8
                        || iMonth == 10) {
                    if (iMonth == 12) {
                        iYear += 1;
                    }
                    iMonth += 1;
                    iMonth = iMonth % 12;
                    if (iMonth == 0) {
                        iMonth = 12;
                    }
                    iDay += 1;
                    iDay = iDay % 31;

                } else if (iMonth == 12) {
                    if (iMonth == 12) {
                        iYear += 1;
                    }
                    if (iDay < 31) {
                        iMonth = 0;
                    } else {
                        iMonth = 1;
                    }
                    iDay = iDay % 31;
                }
                str_year = "" + iYear;
                str_month = "" + iMonth;
                str_day = "" + iDay;

                // Pads to two digits so nextDate keeps the yyyy-MM-dd layout, e.g. month 8 becomes
                // "08".
                if(str_month.length()==1){
                    str_month = "0"+str_month;
                }
                if(str_day.length()==1){
                    str_day = "0"+str_day;
                }

                String nextDate = str_year+"-"+str_month+"-"+str_day;
                iCur = getMappedValue(nextDate);
                // If nextDate is still unmapped, year and time keep the raw measurement values.
                if (iCur != -1) {
                    Long ts3 = ByteBufferUtil.String2TS(measureDate);
                    Long ts4 = ByteBufferUtil.String2TS(nextDate + " " + cur.split(" ")[1]);
                    if (ts3 > ts4) {
                        int curIndex = dateToIndex(cur.split(" ")[0]);
                        year = indexToDate("" + (curIndex + (iMea - iCur)));
                        time = measureDate.split(" ")[1];
                    } else {
                        year = cur.split(" ")[0];
                        time = measureDate.split(" ")[1];
                    }

                }
            } else {
                year = measureDate.split(" ")[0];
                time = measureDate.split(" ")[1];
            }
        } else {
            year = measureDate.split(" ")[0];
            time = measureDate.split(" ")[1];
        }
        return year + " " + time;
    }


    static String buildOfflineDataJson(Context context, String deviceName, String mac, String type,
                                       List<byte[]> list) throws JSONException {
        JSONObject jsonRoot = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        // An empty list returns null, not an empty offlineData array.
        if (list.size() > 0) {
            for (byte[] data : list) {
                JSONObject jsonObject = new JSONObject();

                String measureDate = correctMeasureTime(context, mac, type, formatDateTime(data));
                if (isValidDate(measureDate)) {
                    measureDate = ByteBufferUtil.TS2String(ByteBufferUtil.getTs());
                }
                long ts = ByteBufferUtil.BirthdayToLong(measureDate);
                // Each record is read at a 2-byte offset: SpO2 is at index 7 and pulse rate at
                // index 8.
                int spo2 = data[9 - 2] & 0xff;
                int pr = data[10 - 2] & 0xff;

                // Pulse rate is clamped to 30..250 and SpO2 to 70..99, e.g. a raw pulse of 255 is
                // stored as 250.
                if (pr > 250) {
                    pr = 250;
                } else if (pr < 30) {
                    pr = 30;
                }

                if (spo2 > 99) {
                    spo2 = 99;
                } else if (spo2 < 70) {
                    spo2 = 70;
                }

                // The ID uses the clamped SpO2 and the corrected date, so changing either changes
                // dataID.
                String oridata = ByteBufferUtil.getDataID(mac, spo2 + "", ts);
                String dataID = MD5.md5String(oridata);
                jsonObject.put("dataID", dataID);
                jsonObject.put("measureDate", measureDate);
                jsonObject.put("bloodoxygen", spo2);
                jsonObject.put("heartrate", pr);

                JSONArray curveArray = new JSONArray();
                // Pulse-wave samples start at index 9 as little-endian 16-bit pairs, and an odd
                // trailing byte is dropped. For example, a 15-byte record gives 3 samples, and
                // bytes 0x34, 0x12 give 4660.
                for (int i = 0; i < (data.length - 11 + 2) / 2; i++) {
                    int v1 = data[11 - 2 + i * 2] & 0xff;
                    int v2 = data[11 - 2 + i * 2 + 1] & 0xff;
                    int gr = v1 + v2 * 256;
                    curveArray.put(gr);
                }
                jsonObject.put("pulseWave", curveArray);
                StatisticalManager psu = StatisticalManager.getInstance();
                psu.statisticalPoint(2,measureDate,deviceName, mac);
                jsonArray.put(jsonObject);
            }

            jsonRoot.put("offlineData", jsonArray);

            return jsonRoot.toString();
        }
        return null;
    }
}
