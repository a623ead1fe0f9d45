/*
 * Syncs the device list between the local device table and the server. Static readers pull active
 * rows from the local table, newest connection first. An instance built with a Context fills the
 * request headers once and then makes blocking calls. Uploads and updates turn a DeviceUpload into
 * JSON and report the outcome by sending an empty message code to a Handler. getDevices parses the
 * server list into DeviceDownload and inserts or refreshes each device locally, and a successful
 * update also writes its last connect time back to the local row.
 */
package com.ellelor.iglucopro.activity.more.device_manager.data;

import retrofit2.Response;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.net.NetManager;
import com.ellelor.iglucopro.net.RequestApi;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class CommCloudDevice {
    /**
     * context
     */
    private Context context;
    /**
     * 请求头
     */
    Map<String, String> HeadersParams = new HashMap<>();
    /**
     * 网络请求接口
     */
    private RequestApi userApiService = null;

    /**
     * Leaves the service and headers unset, so only the static methods are usable from such an
     * instance; the network methods need the Context constructor.
     */
    public CommCloudDevice() {
    }

    public CommCloudDevice(Context context) {
        userApiService = NetManager.getInstance().getRequestApi();
        this.context = context;
        // Headers are read once here, so a user name or access token changed later is not seen by
        // this instance until a new one is built.
        initHeaders();
    }
    /**
     * 获取本地数据库设备列表
     */
    public static ArrayList<DeviceUpload> getDevicesListFromDB() {
        // Reads every active row, newest connection first, into a fresh DeviceUpload each. A null
        // cursor makes getCount throw inside the try, which the catch absorbs. On any failure the
        // rows read so far are returned, possibly as an empty list.
        ArrayList<DeviceUpload> userList = new ArrayList<DeviceUpload>();
        DataBaseTools dbTools = new DataBaseTools(MyApplication.getContext());
        Cursor c = dbTools
                .selectDataOrderBy("TABLE_TB_DEVICE", null,
                        "DEVICE_IS_ACTIVE = 1","DEVICE_LAST_CONNECTTIME DESC");
        try {
            if (c != null) {
                Log.e("hss","Device条数  = "+c.getCount());
            }
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    DeviceUpload deviceUpload = new DeviceUpload();
                    deviceUpload.setUserID(c.getString(c.getColumnIndex("DEVICE_USERID")));
                    deviceUpload.setmDeviceId(c.getString(c.getColumnIndex("DEVICE_ID")));
                    deviceUpload.setDeviceType(c.getString(c.getColumnIndex("DEVICE_TYPE")));
                    deviceUpload.setFwVer(c.getString(c.getColumnIndex("DEVICE_FWVER")));
                    deviceUpload.setHwVer(c.getString(c.getColumnIndex("DEVICE_HWVER")));
                    deviceUpload.setManufacture(c.getString(c.getColumnIndex("DEVICE_MANUFACTURE")));
                    deviceUpload.setModelNumber(c.getString(c.getColumnIndex("DEVICE_MODELNUMBER")));
                    deviceUpload.setProtocolString(c.getString(c.getColumnIndex("DEVICE_PROTOCOLSTRING")));
                    deviceUpload.setBTFirmwareVersion(c.getString(c.getColumnIndex("DEVICE_BTFIRMWAREVERSION")));
                    // Kept as a long; the same column drives the DESC ordering of the query above.
                    deviceUpload.setLastConnectTime(c.getLong(c.getColumnIndex("DEVICE_LAST_CONNECTTIME")));

                    userList.add(deviceUpload);
                    // Advancing here is what lets isAfterLast end the loop; without it the same
                    // row would repeat forever.
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (c != null)
                c.close();
        }
        return userList;
    }

    /**
     * 获取本地最后连接的设备类型
     */
    public static String getLastDeviceType() {
        // An empty string stands for no active device. Because the query sorts DESC, the first row
        // is the most recently connected device, so only that row is read.
        String lastDeviceType = "";
        DataBaseTools dbTools = new DataBaseTools(MyApplication.getContext());
        Cursor c = dbTools
                .selectDataOrderBy("TABLE_TB_DEVICE", null,
                        "DEVICE_IS_ACTIVE = 1","DEVICE_LAST_CONNECTTIME DESC");
        try {
            if (c != null) {
                Log.e("hss","Device条数  = "+c.getCount());
            }
            if (c.getCount() > 0) {
                c.moveToFirst();
                if (!c.isAfterLast()) {
                    lastDeviceType = c.getString(c.getColumnIndex("DEVICE_TYPE"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return lastDeviceType;
    }

    /**
     * 转义SQL字符串中的单引号
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so the id can sit inside a quoted literal, e.g. a'b becomes
        // a''b. Null passes through, and the string concatenation at the callers then renders it
        // as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 初始化Header
     */
    private void initHeaders() {
        // Values come from stored user settings, the app version tag and the phone's OS release,
        // model, id and language; every request from this instance reuses this one map.
        HeadersParams.put("UserName", UserSPUtil.getUserName(context));
        HeadersParams.put("AccessToken", UserSPUtil.getAccesstoken(context));
        HeadersParams.put("AppVersion", MyApplication.appVersionTag);
        HeadersParams.put("PhoneOS", android.os.Build.VERSION.RELEASE);
        HeadersParams.put("PhoneModel", android.os.Build.MODEL);
        HeadersParams.put("PhoneID", Method.getDeviceID(context));
        HeadersParams.put("PhoneLanguage", Locale.getDefault().getLanguage());
    }

    /**
     * 上传单个设备
     */
    public void addDevice(DeviceUpload deviceUpload, Handler handler) {
        // Gson writes the object as JSON keyed by its field names.
        String json = new Gson().toJson(deviceUpload, new TypeToken<DeviceUpload>() {
        }.getType());

        // The JSON goes out with an octet-stream content type, while updateDevice sends the same
        // shape as text/plain.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), json);
        try {
            // execute() runs the call synchronously, blocking the calling thread until a reply
            // arrives or an IOException is thrown.
            Response<ResponseBody> response = userApiService.addDevice(HeadersParams, requestBody).execute();
            if (response.code() == 200) {
                String result = new String(response.body().bytes());
                Log.e("hss", "返回值：" + result);
                try {
                    JSONObject jsonobject = new JSONObject(result);
                    // Only a 200 reply whose body is JSON with errno gets here. errno 0 maps to
                    // message 1136, and 1400, 1401 or 1403 are forwarded as the message code
                    // itself. Any other value maps to 1101.
                    int errno = jsonobject.getInt("errno");
                    if (errno == 0) {
                        handler.sendEmptyMessage(1136);
                        return;
                    } else if (errno == 1400
                            || errno == 1401
                            || errno == 1403) {
                        handler.sendEmptyMessage(errno);
                        return;
                    } else {
                        //其他失败
                        handler.sendEmptyMessage(1101);
                        return;
                    }
                } catch (JSONException e) {
                    // A body that is not JSON or lacks errno falls through to the 1101 send at the
                    // end.
                    e.printStackTrace();
                }
            } else {
                Log.e("hss", "response.code()不为200" + response.toString());
            }
        } catch (IOException e) {
            // Non-200 replies and network failures also reach that final 1101, so each handled
            // failure ends in a single 1101 message.
            e.printStackTrace();
        }
        //上传失败，返回错误
        handler.sendEmptyMessage(1101);
    }
    /**
     * 获取该可用设备列表
     */
    public DeviceDownload getDevices() {
        // If the call fails before parsing, this empty object is returned with errno 0 and data
        // null.
        DeviceDownload deviceDownload = new DeviceDownload();
        try {
            Response<ResponseBody> response = userApiService.downloadDevices(HeadersParams).execute();
            if (response.code() == 200){
                String result = new String(response.body().bytes());
                // The parsed reply replaces the empty one, so a non-zero errno is returned to the
                // caller as is and nothing is written locally.
                deviceDownload = new Gson().fromJson(result, DeviceDownload.class);
                if (deviceDownload.getErrno()==0){
                    DataBaseTools dataBaseTools = new DataBaseTools(context);
                    // A null data block ends the sync with no local changes.
                    if (deviceDownload.getData()==null){
                        return deviceDownload;
                    }
                    // Each downloaded device is looked up by id. Unknown ids are inserted as whole
                    // rows; known ids only get their last connect time refreshed, and their other
                    // columns stay as stored. For example, three devices with one already stored
                    // give two inserts and one update.
                    for (int i = 0; i < deviceDownload.getData().getData().size(); i++) {
                        Cursor cursor =  dataBaseTools
                                .selectData("TABLE_TB_DEVICE",null,"DEVICE_ID = '"+escapeSql(deviceDownload.getData().getData().get(i).getmDeviceId())+"'");
                        int count;
                        try {
                            // Closed in finally so the cursor is released even if getCount throws.
                            count = cursor.getCount();
                        } finally {
                            cursor.close();
                        }
                        if (count==0){
                            dataBaseTools.addData("TABLE_TB_DEVICE",deviceDownload.getData().getData().get(i));
                        }else {
                            dataBaseTools.updateData("TABLE_TB_DEVICE","DEVICE_LAST_CONNECTTIME = "+deviceDownload.getData().getData().get(i).getLastConnectTime(),
                                    "DEVICE_ID = '"+ escapeSql(deviceDownload.getData().getData().get(i).getmDeviceId())+"'");
                        }
                    }
                }
            }else {
                Log.e("hss", "response.code()不为200");
            }
        } catch (Exception e) {
            // Exceptions are swallowed, even partway through the loop. Rows already written stay
            // written, and the object parsed so far is returned.
            e.printStackTrace();
        }
        return deviceDownload;
    }
    /**
     * 更新单个设备
     */
    public void updateDevice(DeviceUpload deviceUpload, Handler handler) {
        // Uses the same request and errno handling as addDevice, but success sends 1137 and then
        // writes the uploaded last connect time into the local row with the matching id.
        String json = new Gson().toJson(deviceUpload, new TypeToken<DeviceUpload>() {
        }.getType());
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), json);
        try {
            Response<ResponseBody> response = userApiService.updateDevice(HeadersParams, requestBody).execute();
            if (response.code() == 200) {
                String result = new String(response.body().bytes());
                Log.e("hss", "返回值：" + result);
                try {
                    JSONObject jsonobject = new JSONObject(result);
                    int errno = jsonobject.getInt("errno");
                    if (errno == 0) {
                        // The handler is notified before the local write, so its receiver may run
                        // before the row is updated.
                        handler.sendEmptyMessage(1137);
                        boolean isupdate = new DataBaseTools(context)
                                .updateData("TABLE_TB_DEVICE", "DEVICE_LAST_CONNECTTIME="+deviceUpload.getLastConnectTime(),
                                        "DEVICE_ID='"+escapeSql(deviceUpload.getmDeviceId())+"'");
                        // The update result is only logged; a failed local write does not change
                        // the message already sent.
                        Log.e("hss","isupdate=="+isupdate);
                        return;
                    } else if (errno == 1400
                            || errno == 1401
                            || errno == 1403) {
                        handler.sendEmptyMessage(errno);
                        return;
                    } else {
                        //其他失败
                        handler.sendEmptyMessage(1101);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("hss", "response.code()不为200" + response.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        //上传失败，返回错误
        handler.sendEmptyMessage(1101);
    }
}
