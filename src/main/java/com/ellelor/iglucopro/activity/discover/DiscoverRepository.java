/*
 * Makes the discover network calls through the RequestApi from NetManager. The headers identify
 * the user, the app version and the device. Both calls use execute(), which blocks, so callers
 * must run them off the main thread, as ArticleDetailActivity does. Only the Context constructor
 * sets api and headers; the no-argument one leaves api null and headers empty.
 */
package com.ellelor.iglucopro.activity.discover;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.ellelor.iglucopro.activity.discover.data.Data_Download;
import com.ellelor.iglucopro.activity.discover.data.DownloadDiscover;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.net.Model.BasicErrorModel;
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

import retrofit2.Call;
import retrofit2.Response;

/**
 * Discover网络请求
 */

public class DiscoverRepository {

    /**
     * The header values are filled once in the constructor, so a token changed later is not seen
     * by this instance.
     */
    Map<String, String> headers = new HashMap<>();
    private RequestApi api = null;
    private DataBaseTools database;
    private Context context;

    /**
     * 下载文章
     */
    public Data_Download downloadArticles(DownloadDiscover.CallBack callBack) {
        Call<ResponseBody> bodycall;
        // Returned as an empty object when the status is not 200 or an exception is caught.
        Data_Download data_download = new Data_Download();
        BasicErrorModel errorModel = new BasicErrorModel();
        try {
            bodycall = api.getArticles(headers);
            Response<ResponseBody> response = bodycall.execute();
            // On 200 the JSON body is parsed with Gson. Any other status goes to callBack.onError,
            // and the empty object is still returned.
            if (response.code() == 200) {
                // new String(bytes) decodes with the platform's default charset.
                String result = new String(response.body().bytes());
                Gson gson = new Gson();
                Data_Download data = gson.fromJson(result, Data_Download.class);
                data_download = data;
                // The errno of the body reaches the callback through DownloadDiscover.
            } else {
                Log.e("rml","response.code()不为200");
                callBack.onError(response.code(),"response.code() = " + response.code());
            }
        } catch (Exception e) {
            // Exceptions are only printed. They never reach the callback.
            e.printStackTrace();
        }
        return data_download;
    }

    /**
     * 更新文章点击率的请求
     */
    public void updateBookmark(String serviceUUID,int isAddCount,int isMark) {
        Call<ResponseBody> bodycall;
        //构建body
        JSONObject root = new JSONObject();
        try {
            root.put("ServiceUUID", serviceUUID);
            root.put("AddHits", isAddCount);
            root.put("BookMarked", isMark);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON text is sent with a text/plain media type.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), root.toString());
        try {
            bodycall = api.updateBookMarkedAiticle(headers, body);
            Response<ResponseBody> response = bodycall.execute();
            // The response is only logged. Callers get no result and no error.
            if (response.code() == 200) {
                String result = new String(response.body().bytes());
                Log.e("rml","返回值："+result);
            } else {
                Log.e("rml","response.code()不为200"+ response.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }




    public DiscoverRepository() {
    }

    public DiscoverRepository(Context context){
        api = NetManager.getInstance().getRequestApi();
        this.context = context;

        // context must be assigned before addHeaders runs, because the user name, token and device
        // ID are read through it.
        addHeaders();
        database = new DataBaseTools(context);
    }

    private void addHeaders(){
        headers.put("UserName",UserSPUtil.getUserName(context));
        headers.put("AccessToken",UserSPUtil.getAccesstoken(context));
        headers.put("AppVersion", MyApplication.appVersionTag);
        headers.put("PhoneOS", Build.VERSION.RELEASE);
        headers.put("PhoneModel", Build.MODEL);
        headers.put("PhoneID", Method.getDeviceID(context));
        headers.put("PhoneLanguage", Locale.getDefault().getLanguage());
    }
}
