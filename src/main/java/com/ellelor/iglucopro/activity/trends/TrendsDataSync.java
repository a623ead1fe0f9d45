/*
 * Makes blocking server calls for HbA1c and weight records: downloading, adding and deleting
 * entries, and updating goal values. Successful results are mirrored into the local database
 * through DataBaseTools. Every request carries the same header map, filled once from the stored
 * user name, access token, app version and device details when the Context constructor runs.
 * Results reach callers as Handler messages built from the response's errno, except
 * downloadWeight, which reports only through its public paging fields, read by WeightSyncTask
 * between page requests. Every call blocks on execute(), so callers run these methods off the main
 * thread, as the adapters do.
 */
package com.ellelor.iglucopro.activity.trends;

import retrofit2.Response;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellelor.iglucopro.activity.trends.data.HBA1CData;
import com.ellelor.iglucopro.activity.trends.data.HbA1cAdd;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.activity.trends.data.Weight;
import com.ellelor.iglucopro.activity.trends.data.WeightAdd;
import com.ellelor.iglucopro.activity.trends.data.WeightData;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicResponse;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:HBA1C、体重数据同步访问程序
 */
public class TrendsDataSync {

    /**
     * Paging state written by downloadWeight after each response with errno 0 and read by
     * WeightSyncTask to decide whether to ask for another page; any other outcome leaves the
     * previous values in place.
     */
    public int totalPages = 0;
    public int currentPage = 0;
    public int dataTotal = 0;
    private RequestApi requestApi = null;
    /**
     * Headers sent with every request, filled once by initHeaders, so values such as the access
     * token are those current when this instance was built.
     */
    Map<String, String> headers = new HashMap<>();
    private ArrayList<HBA1CData> hba1cList;
    private WeightData weightData;
    private DataBaseTools dataBaseTools;

    private Context context;

    /**
     * Leaves requestApi, context and dataBaseTools unset and the headers empty; the request
     * methods need an instance built with the Context constructor.
     */
    public TrendsDataSync() {
    }

    public TrendsDataSync(Context context) {
        requestApi = NetManager.getInstance().getRequestApi();
        this.context = context;
        // initHeaders reads context, so context must be assigned before this call.
        initHeaders();
        dataBaseTools = new DataBaseTools(context);
    }

    private void initHeaders() {
        headers.put("UserName", UserSPUtil.getUserName(context));
        headers.put("AccessToken", UserSPUtil.getAccesstoken(context));
        headers.put("AppVersion", MyApplication.appVersionTag);
        headers.put("PhoneOS", Build.VERSION.RELEASE);
        headers.put("PhoneModel", Build.MODEL);
        headers.put("PhoneID", Method.getDeviceID(context));
        headers.put("PhoneLanguage", Locale.getDefault().getLanguage());
    }


    /**
     * Replaces the user's local HbA1c rows with the server's full list. The body is parsed twice:
     * first untyped only to read errno, then with the generic type so that data becomes a list of
     * HBA1CData. On any 200 response the handler receives the errno itself; a different status or
     * an exception sends no message. The returned object is always a fresh, unfilled HBA1CData.
     */
    public HBA1CData downloadHba1c(Handler handler) {
        HBA1CData data = new HBA1CData();
        try {

            // a() executes the call; on the response, a() is the HTTP status code and b() the body
            Response<ResponseBody> response2 = requestApi.downloadHBA1CDatas(headers).execute();
            if (response2.code() == 200) {
                String json = new String(response2.body().bytes());

                BasicResponse basicRD = new Gson().fromJson(json, BasicResponse.class);
                int errno = basicRD.getErrno();
                if (errno == 0) {

                    TypeToken<BasicResponse<ArrayList<HBA1CData>>> typeToken = new TypeToken<BasicResponse<ArrayList<HBA1CData>>>() {
                    };
                    BasicResponse<ArrayList<HBA1CData>> basicResponse = new Gson().fromJson(json, typeToken.getType());
                    hba1cList = basicResponse.getData();

                    // Rows are stamped with the current user id before storage, so the user-scoped
                    // delete below and later local queries select them.
                    for (HBA1CData hba1cData : hba1cList) {
                        hba1cData.setUserID(UserSPUtil.getUserID(context));
                    }
                    // Deleting before inserting makes the download a full replacement, so rows
                    // removed on the server also disappear locally; both steps run only when errno
                    // is 0.
                    dataBaseTools.deleteData("TABLE_TB_HBA1C", "HBA1C_USERID='" + UserSPUtil.getUserID(context) + "'");
                    dataBaseTools.addHBA1Cs(hba1cList);
                }
                handler.sendEmptyMessage(errno);
            } else {
                Log.e("hss", "response.code()不为200");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Deletes one HbA1c record on the server by its server UUID; the local database is not touched
     * here. The body is a JSON array holding the single id, such as ["s9"]. errno 0 sends message
     * 1100 with the position as obj, and errno 1400, 1401 or 1403 is forwarded as the message
     * code. Any other errno, a non-200 status or any exception sends 1101.
     */
    public HBA1CData deleteHba1c(String uuid, final int position, final Handler handler) {
        HBA1CData data = new HBA1CData();
        try {
            JSONArray para = new JSONArray();
            para.put(uuid);
            Log.e("hss", "deleteHBA1CData " + para.toString());
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), para.toString());
            Response<ResponseBody> response = requestApi.deleteHba1cData(headers, requestBody).execute();
            if (response.code() == 200) {
                String json = new String(response.body().bytes());
                Log.e("hss", "返回值：" + json);
                JSONObject jsonObject = new JSONObject(json);
                int errno = jsonObject.getInt("errno");
                if (errno == 0) {
                    Message msg = new Message();
                    msg.what = 1100;
                    msg.obj = position;
                    handler.sendMessage(msg);
                } else if (errno == 1400 || errno == 1401 ||
                        errno == 1403) {
                    handler.sendEmptyMessage(errno);
                } else {
                    handler.sendEmptyMessage(1101);
                }
            } else {
                Log.e("hss", "response.code()不为200");
                handler.sendEmptyMessage(1101);

            }
        } catch (Exception e) {
            handler.sendEmptyMessage(1101);
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Fetches one page of weight records since timeSpan, with the given order and page size, and
     * stores them locally. On errno 0 it updates the public paging fields. The records and the
     * saved download mark are written only when the response's ts is positive. Every path returns
     * false, so callers learn the outcome only from the paging fields.
     */
    public Boolean downloadWeight(long timeSpan, String order, int page, int pageSize) {
        try {
            Response<ResponseBody> response = requestApi.downloadWeightDatas(headers, timeSpan, order, page, pageSize).execute();
            if (response.code() == 200) {
                String json = new String(response.body().bytes());
                Log.e("hss", "体重返回值：" + json);
                BasicResponse basicRD = new Gson().fromJson(json, BasicResponse.class);
                if (basicRD.getErrno() == 0) {

                    TypeToken<BasicResponse<WeightData>> typeToken = new TypeToken<BasicResponse<WeightData>>() {
                    };
                    BasicResponse<WeightData> basicResponse = new Gson().fromJson(json, typeToken.getType());
                    weightData = basicResponse.getData();
                    dataTotal = weightData.getData_total();
                    totalPages = weightData.getTotalPages();
                    currentPage = weightData.getCurrentPage();
                    long ts = weightData.getTS();
                    Log.e("hss", "下载体重后 ts = " + ts);
                    if (ts > 0) {
                        // The ts is saved under "weight_download" for the current user, and
                        // WeightSyncTask later passes the value stored under that name as
                        // timeSpan.
                        SPManager.setValue("weight_download", UserSPUtil.getUserID(context), ts);
                        for (Weight weight : weightData.getData()) {
                            weight.setUserID(UserSPUtil.getUserID(context));
                        }
                        dataBaseTools.addWeights(weightData.getData());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 更新上传HBA1C目标值
     */
    public void updateHba1cGoal(float goal, final Handler handler) {
        JSONObject para = new JSONObject();
        try {
            para.put("HbAOneCGoal", goal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), para.toString());
        try {
            Response<ResponseBody> response = requestApi.updateHbAOneCGoal(headers, requestBody).execute();
            if (response.code() == 200) {
                String json = new String(response.body().bytes());
                handler.sendEmptyMessage(1100);
                Log.e("hss", "返回值：" + json);
            } else {
                Log.e("hss", "response.code()不为200" + response.toString());
                handler.sendEmptyMessage(1101);
            }
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(1101);
        }

    }

    /**
     * 新建一条hba1c记录
     */
    public void addHba1c(final HbA1cAdd hba1cAdd, final Handler handler) {

        String json = new Gson().toJson(hba1cAdd, new TypeToken<HbA1cAdd>() {
        }.getType());

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), json);
        Log.e("hss", "para1.toString()==" + json);
        try {
            Response<ResponseBody> response = requestApi.addHBA1C(headers, requestBody).execute();
            if (response.code() == 200) {
                String json2 = new String(response.body().bytes());
                Log.e("hss", "返回值：" + json2);
                String client_UUID = hba1cAdd.getClient_UUID();
                try {
                    JSONObject jsonObject = new JSONObject(json2);
                    int errno = jsonObject.getInt("errno");
                    if (errno == 0) {
                        JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                        JSONObject jsonObject2 = jsonObject1.getJSONObject("map_data");
                        // getString throws when the map has no entry for this client UUID; that
                        // lands in the JSONException catch and ends in 1101 with no local insert.
                        String server_UUID = jsonObject2.getString(client_UUID);
                        HBA1CData data = new HBA1CData();

                        data.setUserID(UserSPUtil.getUserID(context));
                        data.setMeasureDateTime(hba1cAdd.getMeasureDateTime());
                        data.setIsActive(1);
                        data.setServer_UUID(server_UUID);
                        data.setAoneCValue(hba1cAdd.getAoneCValue());
                        ArrayList<HBA1CData> hba1CDatas = new ArrayList<>();
                        hba1CDatas.add(data);
                        dataBaseTools.addHBA1Cs(hba1CDatas);
                        handler.sendEmptyMessage(1122);
                        // Each errno branch returns so that only a JSON error or a non-200 status
                        // falls through to the 1101 message after this block.
                        return;
                    } else if (errno == 1400 || errno == 1401 ||
                            errno == 1403) {
                        handler.sendEmptyMessage(errno);
                        return;
                    } else {
                        handler.sendEmptyMessage(1101);
                        return;
                    }
                } catch (JSONException e) {
                    Log.e("hss", "JSONException");
                    e.printStackTrace();
                }
            } else {
                Log.e("hss", "response.code()不为200" + response.toString());
            }
            handler.sendEmptyMessage(1101);
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(1101);
        }
    }


    /**
     * 新建体重记录
     */
    public void addWeight(final WeightAdd weightAdd, final Handler handler) {

        String json = new Gson().toJson(weightAdd, new TypeToken<WeightAdd>() {
        }.getType());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), json);
        Log.e("hss", "para1.toString()==" + json);
        try {
            Response<ResponseBody> response = requestApi.addWeight(headers, requestBody).execute();
            if (response.code() == 200) {
                String json2 = new String(response.body().bytes());
                Log.e("hss", "返回值：" + json2);
                String client_UUID = weightAdd.getClient_UUID();
                try {
                    JSONObject jsonObject = new JSONObject(json2);
                    int errno = jsonObject.getInt("errno");
                    if (errno == 0) {
                        JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                        JSONObject jsonObject2 = jsonObject1.getJSONObject("map_data");
                        String server_UUID = jsonObject2.getString(client_UUID);
                        Weight weight = new Weight();

                        weight.setUserID(UserSPUtil.getUserID(context));
                        weight.setMeasureDateTime(weightAdd.getMeasureDateTime());
                        weight.setIsActive(1);
                        weight.setServer_UUID(server_UUID);
                        weight.setWeightValue(weightAdd.getWeightValue());
                        ArrayList<Weight> weights = new ArrayList<>();
                        weights.add(weight);
                        dataBaseTools.addWeights(weights);
                        handler.sendEmptyMessage(1122);
                        return;
                    } else if (errno == 1400 || errno == 1401 ||
                            errno == 1403) {
                        handler.sendEmptyMessage(errno);
                        return;
                    } else {
                        handler.sendEmptyMessage(1101);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("hss", "response.code()不为200" + response.toString());
            }
            // Reached only after a JSON error or a non-200 status, since every errno branch
            // returns first.
            handler.sendEmptyMessage(1101);
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(1101);
        }
    }




    /**
     * 删除体重
     */
    public HBA1CData deleteWeight(String uuid, final int position, final Handler handler) {
        HBA1CData data = new HBA1CData();
        try {
            JSONArray para = new JSONArray();
            para.put(uuid);
            Log.e("hss", "deleteWeightData " + para.toString());
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), para.toString());
            Response<ResponseBody> response = requestApi.deleteWeightData(headers, requestBody).execute();
            if (response.code() == 200) {
                String json = new String(response.body().bytes());
                Log.e("hss", "返回值：" + json);
                JSONObject jsonObject = new JSONObject(json);
                int errno = jsonObject.getInt("errno");
                if (errno == 0) {
                    Message msg = new Message();
                    msg.what = 1100;
                    msg.obj = position;
                    handler.sendMessage(msg);
                } else if (errno == 1400 || errno == 1401 ||
                        errno == 1403) {
                    handler.sendEmptyMessage(errno);
                } else {
                    handler.sendEmptyMessage(1101);
                }
            } else {
                Log.e("hss", "response.code()不为200");
                handler.sendEmptyMessage(1101);

            }
        } catch (Exception e) {
            handler.sendEmptyMessage(1101);
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 更新上传体重目标
     */
    public void updateWeightGoal(float weightGoal, final Handler handler) {
        JSONObject para = new JSONObject();
        try {
            para.put("WeightGoal", weightGoal);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), para.toString());
        try {
            Response<ResponseBody> response = requestApi.updateHbAOneCGoal(headers, requestBody).execute();
            if (response.code() == 200) {
                String json = new String(response.body().bytes());
                Log.e("hss", "返回值：" + json);
                handler.sendEmptyMessage(1100);
            } else {
                Log.e("hss", "response.code()不为200" + response.toString());
                handler.sendEmptyMessage(1101);
            }
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(1101);
        }

    }

}
