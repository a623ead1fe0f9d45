/*
 * Sends a user's before-meal and after-meal glucose target range to the server and reports the
 * outcome as a Handler message code. The Context constructor gets the RequestApi from NetManager
 * and fills the header map once from saved user and device data. uploadRange then builds the JSON
 * body, runs the request synchronously and posts either the server's errno or 1101 to the caller's
 * handler. The call blocks, so it has to run off the main thread. The no-argument constructor sets
 * neither the RequestApi nor any headers.
 */
package com.ellelor.iglucopro.activity.more.bgrange;

import retrofit2.Response;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.datebase.TargetRange;
import com.ellelor.iglucopro.net.NetManager;
import com.ellelor.iglucopro.net.RequestApi;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传目标范围的类
 */
public class BgRangeUploader  {
    /**
     * Sent with every upload. It is filled once at construction, so an existing instance keeps the
     * token that was saved at that moment.
     */
    Map<String, String> headers = new HashMap<String, String>();
    private RequestApi requestApi = null;
    private Context context;


    public BgRangeUploader() {
    }

    public BgRangeUploader(Context context) {
        this.requestApi = NetManager.getInstance().getRequestApi();
        this.context = context;
        putRequestHeaders();
    }

    /**
     * Reads context, which is why the constructor assigns context before calling this.
     */
    private void putRequestHeaders() {
        headers.put("UserName", UserSPUtil.getUserName(context));
        headers.put("AccessToken", UserSPUtil.getAccesstoken(context));
        headers.put("AppVersion", MyApplication.appVersionTag);
        headers.put("PhoneOS", android.os.Build.VERSION.RELEASE);
        headers.put("PhoneModel", Build.MODEL);
        headers.put("PhoneID", Method.getDeviceID(context));
        headers.put("PhoneLanguage", Locale.getDefault().getLanguage());
    }

    /**
     * 上传目标范围，结果码通过 handler 发送
     */
    public void uploadRange(int preMin, int preMax, int postMin, int postMax, final Handler handler) {

        // The body ends up as {"BgRanges":{"PreMin":..,"PreMax":..,"PostMin":..,"PostMax":..}}
        // with int values. The activity always passes mg/dL here.
        JSONObject params = new JSONObject();
        try {
            params.put("PreMin", preMin);
            params.put("PreMax",preMax);
            params.put("PostMin",postMin);
            params.put("PostMax",postMax);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("BgRanges",params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), jsonObject.toString());
        try {
            // execute() waits for the server's answer on the calling thread, so this method must
            // run on a worker thread.
            Response response = requestApi.updateBgRange(headers, body).execute();
            if (response.code() == 200) {
                String result = new String(((ResponseBody) response.body()).bytes());
                Log.e("hss", "返回值：" + result);


                TargetRange tonometerSyncTime = new TargetRange();

                Gson gson = new Gson();
                // The reply is parsed into TargetRange only to read errno, which becomes the
                // message code. The activity treats 0 as success.
                tonometerSyncTime = gson.fromJson(result, TargetRange.class);
                handler.sendEmptyMessage(tonometerSyncTime.getErrno());
            } else {
                Log.e("hss", "response.code()不为200" + response.toString());
                // 1101 covers both a non-200 status and an IOException, so the activity cannot
                // tell the two apart.
                handler.sendEmptyMessage(1101);
            }
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(1101);
        }
    }



}
