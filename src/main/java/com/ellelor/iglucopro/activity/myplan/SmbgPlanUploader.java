/*
 * Sends a plan list to the server through Retrofit and turns the outcome into a Handler message
 * code. The Context constructor fetches the shared RequestApi and fills a header map with the user
 * name, access token and device details once. uploadPlan then sends that same map with every
 * request.
 */
package com.ellelor.iglucopro.activity.myplan;

import retrofit2.Response;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.datebase.MyPlan;
import com.ellelor.iglucopro.datebase.SmbgPlan;
import com.ellelor.iglucopro.datebase.SmbgPlanData;
import com.ellelor.iglucopro.net.NetManager;
import com.ellelor.iglucopro.net.RequestApi;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Uploads the SMBG plan and reports the server's errno (or 1101 on failure) to a handler.
 */
public class SmbgPlanUploader {
    Map<String, String> headers = new HashMap<String, String>();
    private RequestApi requestApi = null;
    private Context context;

    /**
     * Leaves requestApi null and headers empty, so uploadPlan needs an instance made with a
     * Context.
     */
    public SmbgPlanUploader() {

    }

    public SmbgPlanUploader(Context context) {
        requestApi = NetManager.getInstance().getRequestApi();
        this.context = context;
        buildHeaders();
    }

    /**
     * The values are read once here, so a user name or token changed later is not picked up by
     * this instance.
     */
    private void buildHeaders() {
        headers.put("UserName", UserSPUtil.getUserName(context));
        headers.put("AccessToken", UserSPUtil.getAccesstoken(context));
        headers.put("AppVersion", MyApplication.appVersionTag);
        headers.put("PhoneOS", Build.VERSION.RELEASE);
        headers.put("PhoneModel", Build.MODEL);
        headers.put("PhoneID", Method.getDeviceID(context));
        headers.put("PhoneLanguage", Locale.getDefault().getLanguage());
    }

    /**
     * Blocks on execute() until the server replies, so it must be called off the main thread. The
     * result reaches the caller only as the handler message's what code.
     */
    public void uploadPlan(List<MyPlan> dataList, final Handler hander) {
        SmbgPlan smbgPlan = new SmbgPlan();
        smbgPlan.setSmbgPlan(dataList);
        String para1 = new Gson().toJson(smbgPlan, new TypeToken<SmbgPlan>() {
        }.getType());
        // The Gson output is sent as an application/octet-stream body holding the JSON text.
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), para1);
        Log.e("hss", "para1.toString()==" + para1);
        // Only IOException is caught; an exception from parsing the reply passes up to the caller
        // without a handler message.
        try {
            Response response = requestApi.uploadSmbgPlan(headers, body).execute();
            if (response.code() == 200) {
                // The body bytes are decoded with the platform default charset and parsed into
                // SmbgPlanData, whose errno becomes the message code.
                String content = new String(((ResponseBody) response.body()).bytes());
                Log.e("hss", "返回值：" + content);
                SmbgPlanData smbgPlanData = new Gson().fromJson(content, SmbgPlanData.class);
                hander.sendEmptyMessage(smbgPlanData.getErrno());
            } else {
                Log.e("hss", "response.code()不为200" + response.toString());
                // 1101 is used for both a non-200 status and an IOException, so the handler cannot
                // tell those two cases apart.
                hander.sendEmptyMessage(1101);
            }
        } catch (IOException e) {
            e.printStackTrace();
            hander.sendEmptyMessage(1101);
        }
    }


}
