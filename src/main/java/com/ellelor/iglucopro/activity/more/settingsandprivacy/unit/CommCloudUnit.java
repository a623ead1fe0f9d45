/*
 * Makes blocking calls to the cloud service for the blood-glucose range and for the user's weight,
 * blood-sugar and height units. Each call sends the header map that the Context constructor builds
 * once. getUnit parses the reply into a TargetRange. updateUnit sends a nested JSON body and
 * reports the outcome to a Handler as an empty message whose what is the code.
 */
package com.ellelor.iglucopro.activity.more.settingsandprivacy.unit;

import retrofit2.Response;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ellelor.iglucopro.activity.more.bgrange.RangeCallbacks;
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

public class CommCloudUnit {

    /**
     * Filled only by initHeaders at construction, so later changes to the stored user name or
     * access token are not seen by an existing instance.
     */
    Map<String, String> HeadersParams = new HashMap<>();
    private RequestApi userApiService = null;
    private Context context;

    public CommCloudUnit(Context context) {
        userApiService = NetManager.getInstance().getRequestApi();
        this.context = context;
        initHeaders();
    }

    /**
     * Leaves the API service null and the headers empty, so the request methods need an instance
     * built with the Context constructor.
     */
    public CommCloudUnit() {

    }


    private void initHeaders() {
        HeadersParams.put("UserName", UserSPUtil.getUserName(context));
        HeadersParams.put("AccessToken", UserSPUtil.getAccesstoken(context));
        HeadersParams.put("AppVersion", MyApplication.appVersionTag);
        HeadersParams.put("PhoneOS", Build.VERSION.RELEASE);
        HeadersParams.put("PhoneModel", Build.MODEL);
        HeadersParams.put("PhoneID", Method.getDeviceID(context));
        HeadersParams.put("PhoneLanguage", Locale.getDefault().getLanguage());
    }

    /**
     * 获取血糖范围
     */
    public TargetRange getUnit(RangeCallbacks.ResultListener listener) {
        // A failed or non-200 request returns this empty TargetRange, not null.
        TargetRange targetRange = new TargetRange();
        try {
            // execute() blocks the calling thread until the reply arrives.
            Response response = userApiService.getBgRange(HeadersParams, "1").execute();
            if (response.code() == 200) {
                String json = new String(((ResponseBody) response.body()).bytes());
                Gson gson = new Gson();
                targetRange = gson.fromJson(json, TargetRange.class);

            } else {
                Log.e("hss", "response.code()不为200");
                // The listener is told only about a non-200 code. Exceptions are printed and the
                // default TargetRange is returned with no callback.
                listener.onResult(response.code(), "response.code() = " + response.code());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return targetRange;
    }

    /**
     * 更新体重、血糖和身高单位
     */
    public void updateUnit(String weight, String bloodSugar, String height, Handler handler) {

        // Builds {"Units":{"Weight":w,"BloodSugar":b,"Height":h}}. With org.json, a null argument
        // removes that key rather than writing null.
        JSONObject myJsonObject1 = new JSONObject();
        try {
            myJsonObject1.put("Weight", weight);
            myJsonObject1.put("BloodSugar", bloodSugar);
            myJsonObject1.put("Height", height);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject myJsonObject2 = new JSONObject();
        try {
            myJsonObject2.put("Units", myJsonObject1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body is JSON but is labelled text/plain.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), myJsonObject2.toString());

        Response response;
        try {
            response = userApiService.updateBgRange(HeadersParams, body).execute();
            if (response.code() == 200) {
                String json = new String(((ResponseBody) response.body()).bytes());
                Log.e("hss", "返回值：" + json);
                UnitCloudReturn targetRangeReturn = new UnitCloudReturn();
                Gson gson = new Gson();
                targetRangeReturn = gson.fromJson(json, UnitCloudReturn.class);
                // The server's errno becomes the message what. An empty body makes Gson return
                // null, which maps to 1101.
                handler.sendEmptyMessage(targetRangeReturn != null ? targetRangeReturn.getErrno() : 1101);
            } else {
                Log.e("hss", "response.code()不为200" + response.toString());
                // 1101 is the code sent for a non-200 reply and for an IO or parse failure, so the
                // handler cannot tell these cases apart.
                handler.sendEmptyMessage(1101);
            }

        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            Log.e("hss", "异常了：" + e.toString());
            handler.sendEmptyMessage(1101);
        }


    }

}
