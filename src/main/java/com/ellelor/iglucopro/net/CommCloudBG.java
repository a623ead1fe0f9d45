/*
 * Syncs blood glucose records between the local database and the server: it uploads and deletes
 * records, pulls them down page by page, and uploads photo and voice attachments. Every request
 * carries the same header map, filled once in the constructor from stored user settings and device
 * details. The download runs synchronously and writes each active record, with its foods,
 * medications and exercises, into local tables by looking up a row by server UUID and then
 * inserting or updating; inactive glucose rows are deleted. The other calls run asynchronously and
 * report to the caller's Handler through fixed message codes, while the download reports through
 * its return value and the public page counters.
 */
package com.ellelor.iglucopro.net;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_BGResult;
import com.ellelor.iglucopro.datebase.Data_TB_Exercised;
import com.ellelor.iglucopro.datebase.Data_TB_Food;
import com.ellelor.iglucopro.datebase.Data_TB_RecordMeds;
import com.ellelor.iglucopro.service.ImageStore;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Description:血糖相关上传下载
 */
public class CommCloudBG {
    public long ts;
    /**
     * Page counters from the most recent downloadBGDatas reply. total_data is overwritten on every
     * errno-0 reply, but the two page fields only change when data_total is above zero, so
     * otherwise they keep values from an earlier call.
     */
    public int total_pages = 0;
    public int current_pages = 0;
    public int total_data = 0;

    private Context context;
    private DataBaseTools mDataBaseTool;
    private RequestApi userApiService = null;
    /**
     * Headers attached to every request in this class. They are read once at construction, so a
     * changed user name or access token is only picked up by a new instance.
     */
    Map<String, String> HeadersParams = new HashMap<String, String>();
    ImageStore mediadownUtil;

    /**
     * Builds the header map before any request can be made; the API client comes from NetManager's
     * shared instance.
     */
    public CommCloudBG(Context context) {
        userApiService = NetManager.getInstance().getRequestApi();
        this.context = context;
        initHeaders();
        mDataBaseTool = new DataBaseTools(context);
        mediadownUtil = new ImageStore();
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
     * 转义 SQL 字符串中的单引号
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so the value can sit inside a quoted SQL literal, for example
        // O'Neil becomes O''Neil. Null is returned as null, and once concatenated it becomes the
        // text null, so the query then compares against that literal word.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 判断附件文件名是否位于媒体目录内
     */
    private static boolean isInMediaDir(String name) {
        if (name == null) {
            return false;
        }
        // Attachment names from the server are resolved against the media folder on external
        // storage.
        File base = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "GlucoCareMedia");
        try {
            String basePath = base.getCanonicalPath();
            // Canonical paths collapse .. segments and symlinks, so a name like ../x resolves
            // outside the folder and fails the check, while a/b.jpg stays inside.
            String targetPath = new File(base, name).getCanonicalPath();
            // The trailing separator keeps the folder itself and a sibling such as GlucoCareMedia2
            // from passing; an IOException while resolving counts as outside.
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 上传血糖数据
     */
    public void uploadBGDatas(final ArrayList<Data_TB_BGResult> datas) {
        // Sends the whole list as one JSON array in an octet-stream body, asynchronously.
        Gson gson = new Gson();
        String jsonDatas = gson.toJson(datas);
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), jsonDatas);
        Call<ResponseBody> test = userApiService.uploadBloodGlucoseData(HeadersParams, body);
        test.enqueue(new Callback<ResponseBody>() {
            // Both callbacks are empty, so the caller gets no report of success or failure.
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * 下载血糖数据
     */
    public boolean downloadBGDatas(long ts, String tb, int category, final int pageSize, final Handler handler) {
        // Handles one page of the download synchronously with execute(), so it must be called off
        // the main thread. It returns true only when the last page has been stored or the server
        // reports no data, and false when pages remain, on a non-zero errno, on a non-200 status
        // or on any exception.
        Log.d("zw", "ts = " + ts);
        try {
            // The ts parameter is sent as given; it is a local that shadows the public ts field,
            // which this method never touches.
            Call<ResponseBody> test = userApiService.downloadBGDatas(HeadersParams, ts, tb, category, pageSize);
            Response<ResponseBody> response = test.execute();
            // A non-200 status falls through to return false without notifying the handler.
            if (response.code() == 200) {
                String result = new String(response.body().bytes());
                JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
                int errno = jsonObject.getInt("errno");
                String errmsg = jsonObject.getString("errmsg");
                // getInt and getString throw if errno, errmsg or data is absent, which lands in
                // the outer catch.
                String data = jsonObject.getString("data");
                if (errno == 0) {
                    Log.d("zw", "血糖返回 = " + data);
                    JSONObject jsonObjectTemp = (JSONObject) new JSONTokener(data).nextValue();
                    // A data_total of zero or missing (optInt gives 0) takes the else branch
                    // below: nothing is stored and the current time becomes the last sync stamp.
                    total_data = jsonObjectTemp.optInt("data_total");
                    if (total_data > 0) {
                        total_pages = jsonObjectTemp.optInt("totalPages");
                        current_pages = jsonObjectTemp.optInt("currentPage");
                        // Reassigns the parameter to the server's TS; this value is what gets
                        // saved once the final page arrives.
                        ts = jsonObjectTemp.optLong("TS");
                        JSONArray jsonArray = jsonObjectTemp.getJSONArray("data");
                        // An empty array skips straight to the page check.
                        if (jsonArray.length() > 0 && jsonArray.length() != 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.optJSONObject(i);
                                // IsActive 1 means insert or update locally; any other value
                                // deletes the local glucose row with the same server UUID.
                                int isActive = object.getInt("IsActive");
                                if (isActive == 1) {
                                    Gson gson = new Gson();
                                    final Data_TB_BGResult bgResult = gson.fromJson(object.toString(), Data_TB_BGResult.class);
                                    // The local user ID from settings overwrites whatever the
                                    // parsed record held.
                                    bgResult.setUserID(UserSPUtil.getUserID(context));
                                    // 下载语音
                                    if (bgResult.getVoiceAttach().size() > 0
                                            && isInMediaDir(bgResult.getVoiceAttach().get(0))) {
                                        // Only the first voice attachment is used; the local path
                                        // is the media folder plus the same name that is passed to
                                        // the download below.
                                        bgResult.setVoiceAttachUrl(bgResult.getVoiceAttach().get(0));
                                        bgResult.setVoiceAttachPath(Environment.getExternalStorageDirectory()
                                                .getAbsolutePath()
                                                + "/GlucoCareMedia/" + bgResult.getVoiceAttach().get(0));

                                        // The download runs on its own thread and nothing waits
                                        // for it, so the row is saved before the file exists, and
                                        // the row keeps its path whether or not the download
                                        // succeeds.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mediadownUtil.download(context,
                                                        UserSPUtil.getAttachhost(context)
                                                                + bgResult.getVoiceAttach().get(0),
                                                        bgResult.getVoiceAttach().get(0));
                                            }
                                        }).start();
                                    } else {
                                        // Names that are absent or resolve outside the media
                                        // folder get empty strings instead of a url and path.
                                        bgResult.setVoiceAttachUrl("");
                                        bgResult.setVoiceAttachPath("");
                                    }
                                    // Sum of FoodWeight over every food in the record, active or
                                    // not, stored later as the carb text; for example foods of 20
                                    // and 35 give 55.
                                    int carbTotal = 0;
                                    if (bgResult.getFoodDatas().size() > 0) {
                                        for (int j = 0; j < bgResult.getFoodDatas().size(); j++) {
                                            Data_TB_Food food = bgResult.getFoodDatas().get(j);
                                            if (food.getFoodUrl().size() > 0
                                                    && isInMediaDir(food.getFoodUrl().get(0))) {
                                                food.setUrl(food.getFoodUrl().get(0));
                                                // The food's ts comes from the measurement time only
                                                // when it has a usable photo name.
                                                food.setTs(bgResult.getMeasureTime());
                                                food
                                                        .setFoodPath(Environment.getExternalStorageDirectory()
                                                                .getAbsolutePath()
                                                                + "/GlucoCareMedia/"
                                                                + food.getFoodUrl().get(0));
                                            } else {
                                                food.setUrl("");
                                                food.setFoodPath("");
                                            }
                                            // Added before the IsActive check, so inactive foods
                                            // still count toward the carb total.
                                            carbTotal = carbTotal + food.getFoodWeight();
                                            // Links the food to its parent glucose record by
                                            // server UUID.
                                            food.setBgDataId(bgResult.getServiceBgDataUUID());
                                            // Inactive foods are neither inserted nor deleted
                                            // here; any existing local row is left as it was.
                                            if (food.getIsActive() == 1) {
                                                // Upsert keyed on the server food UUID: no row means
                                                // insert, otherwise the existing row is updated
                                                // without replacing its photo path.
                                                Cursor mCursor = mDataBaseTool.selectData(
                                                        "TABLE_TB_FOOD",
                                                        null,
                                                        "FOOD_UUID = '"
                                                                + escapeSql(food.getServiceFoodDataUUID()) + "'", true);
                                                // Errors from the lookup or write are printed and
                                                // swallowed so one bad food does not stop the rest;
                                                // finally closes the cursor, with a null check in
                                                // case selectData returned null.
                                                try {
                                                    if (mCursor.getCount() == 0) {
                                                        mDataBaseTool.addData("TABLE_TB_FOOD", food);
                                                    } else {
                                                        mDataBaseTool.updateFoodWithoutPhotoPath(food);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                } finally {
                                                    if (mCursor != null) {
                                                        mCursor.close();
                                                    }
                                                }

                                            }
                                        }
                                    }

                                    if (bgResult.getMedMaps().size() > 0) {
                                        for (int j = 0; j < bgResult.getMedMaps().size(); j++) {
                                            Data_TB_RecordMeds medMap = bgResult.getMedMaps().get(j);
                                            // User, parent UUID and timestamp are set on every
                                            // medication entry, including inactive ones that are
                                            // then skipped.
                                            medMap.setUserID(UserSPUtil.getUserID(context));
                                            medMap.setBgDateUUID(bgResult.getServiceBgDataUUID());
                                            medMap.setTs(bgResult.getMeasureTime());
                                            if (medMap.getIsActive() == 1) {
                                                // Same upsert pattern, keyed on the server
                                                // medication UUID.
                                                Cursor mCursor = mDataBaseTool.selectData(
                                                        "TABLE_TB_RECORDMEDS",
                                                        null,
                                                        "RECORDMEDS_UUID = '"
                                                                + escapeSql(medMap.getServiceMedMapUUID()) + "'", true);
                                                try {
                                                    if (mCursor.getCount() == 0) {
                                                        mDataBaseTool.addData("TABLE_TB_RECORDMEDS",
                                                                medMap);
                                                    } else {
                                                        mDataBaseTool.updateRecordMeds(medMap);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                } finally {
                                                    if (mCursor != null) {
                                                        mCursor.close();
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (bgResult.getExerciseds().size() > 0) {
                                        for (int k = 0; k < bgResult.getExerciseds().size(); k++) {
                                            // Exercises have no IsActive check here: every entry
                                            // is inserted or updated.
                                            Data_TB_Exercised exercised = bgResult.getExerciseds().get(k);
                                            exercised.setBGDataID(bgResult.getServiceBgDataUUID());
                                            // A null name is replaced with an empty string before
                                            // the row is written.
                                            if (exercised.getName() == null) {
                                                exercised.setName("");
                                            }
                                            // Upsert keyed on the server exercise UUID.
                                            Cursor mCursor = mDataBaseTool.selectData(
                                                    "TABLE_TB_EXERCISED",
                                                    null,
                                                    "EXERCISED_UUID = '"
                                                            + escapeSql(exercised.getServiceExercisedDataUUID()) + "'", true);
                                            try {
                                                if (mCursor.getCount() == 0) {
                                                    mDataBaseTool.addData("TABLE_TB_EXERCISED",
                                                            exercised);
                                                } else {
                                                    mDataBaseTool.updateExercised(exercised);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            } finally {
                                                if (mCursor != null) {
                                                    mCursor.close();
                                                }
                                            }

                                        }
                                    }

                                    // The parent row is written last, after its foods, medications
                                    // and exercises, and carries the carb total computed above.
                                    bgResult.setCarb("" + carbTotal);
                                    // Upsert of the glucose record keyed on its server UUID; a
                                    // failure here is printed and the loop moves on to the next
                                    // record.
                                    Cursor mCursor = mDataBaseTool
                                            .selectData("TABLE_TB_BGRESULT",
                                                    null,
                                                    "BGRESULT_UUID = '"
                                                            + escapeSql(bgResult.getServiceBgDataUUID()) + "'",
                                                    true);
                                    try {
                                        if (mCursor.getCount() == 0) {
                                            mDataBaseTool.addData("TABLE_TB_BGRESULT", bgResult);
                                        } else {
                                            mDataBaseTool.updateBgResult(bgResult);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (mCursor != null) {
                                            mCursor.close();
                                        }
                                    }

                                } else {
                                    // Inactive record: only the glucose row is removed; food,
                                    // medication and exercise rows linked to it are not touched
                                    // here.
                                    Gson gson = new Gson();
                                    final Data_TB_BGResult bgResult = gson.fromJson(object.toString(),
                                            Data_TB_BGResult.class);
                                    boolean deleteBoolean = mDataBaseTool.deleteData(
                                            "TABLE_TB_BGRESULT",
                                            "BGRESULT_UUID = '"
                                                    + escapeSql(bgResult.getServiceBgDataUUID()) + "'");

                                }
                            }
                        }
                        // Paging is read from the reply's currentPage and totalPages; for example
                        // page 2 of 3 returns false, while page 3 of 3 saves TS as the last sync
                        // stamp and returns true.
                        if (current_pages != total_pages) {
                            // 未完成
                            return false;
                        } else {
                            // 完成
                            UserSPUtil.setLastTs(context, ts);
                            return true;
                        }
                    } else {
                        // No data at all: the device clock, in milliseconds, becomes the last sync
                        // stamp.
                        UserSPUtil.setLastTs(context, System.currentTimeMillis());
                        return true;
                    }
                } else {
                    // A non-zero errno is passed to the handler as the message code, then the
                    // method returns false.
                    handler.sendEmptyMessage(errno);
                }

            }
        } catch (Exception e) {
            // Exceptions are printed and end in false; rows already written for this page stay in
            // the database.
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Serializable wrapper around a list of server glucose UUIDs.
     */
    public class DeleteBloodGlucoseData implements Serializable {
        public List<String> getServiceBgDataUUID() {
            return ServiceBgDataUUID;
        }

        public void setServiceBgDataUUID(List<String> serviceBgDataUUID) {
            ServiceBgDataUUID = serviceBgDataUUID;
        }

        private List<String> ServiceBgDataUUID;
    }

    /**
     * 删除血糖数据
     */
    public void deleteBloodGlucoseData(List<String> serviceBgDataUUID, final Handler handler) {
        // Asks the server to delete the given records by sending the UUID list as a JSON array of
        // strings; local rows are not changed here.
        Gson gson = new Gson();
        Type type = new TypeToken<List<String>>() {
        }.getType();
        // The TypeToken fixes the element type to String so the list serializes as a plain array.
        String json = gson.toJson(serviceBgDataUUID, type);
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), json);

        Call<ResponseBody> test = userApiService.deleteBloodGlucoseData(HeadersParams, body);
        test.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Replies map to 1131 on errno 0 and 1132 on any other errno or a parse error; a
                // non-200 status sends no message.
                if (response.code() == 200) {
                    try {
                        String result = new String(response.body().bytes());
                        JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
                        int errno = jsonObject.getInt("errno");
                        String errmsg = jsonObject.getString("errmsg");
                        String data = jsonObject.getString("data");
                        if (errno == 0) {
                            handler.sendEmptyMessage(1131);
                        } else {
                            handler.sendEmptyMessage(1132);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(1132);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("zw", "ResponseBody onFailure  = " + t.getMessage());
                // Transport failures also report 1132.
                handler.sendEmptyMessage(1132);
            }
        });
    }

    /**
     * 删除单条血糖
     */
    public void deleteBloodGlucoseDataByClientId(String clientId, final Handler handler) {
        // Deletes only the local glucose row matching the client-side ID, on the calling thread,
        // and reports 1131 or 1132 at once from deleteData's result.
        boolean deleteboolean = mDataBaseTool.deleteData("TABLE_TB_BGRESULT",
                "BGRESULT_CLIENTID = '" + escapeSql(clientId) + "'");
        handler.sendEmptyMessage(deleteboolean ? 1131 : 1132);
    }

    /**
     * 上传图片
     */
    public void upLoadPhoto(String filePath, final int picPosition, final Handler handler) {
        // Sends the file as one multipart part named File, keeping its file name; the reply's data
        // array must hold an object whose url is handed back in the message bundle under url.
        List<MultipartBody.Part> parts = new ArrayList<MultipartBody.Part>();
        File file = new File(filePath);
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        parts.add(MultipartBody.Part.createFormData("File", file.getName(), body));
        Call<ResponseBody> test = userApiService.attach(HeadersParams, parts);
        test.enqueue(new Callback<ResponseBody>() {

            // Shared by both callbacks; it starts at 0.
            private int msgType;

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    try {
                        String result = new String(response.body().bytes());
                        JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
                        int errno = jsonObject.getInt("errno");
                        String errmsg = jsonObject.getString("errmsg");
                        String data = jsonObject.getString("data");
                        // A non-zero errno sends nothing to the handler.
                        if (errno == 0) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            JSONObject object = jsonArray.getJSONObject(0);
                            String url = object.getString("url");
                            Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            Message msg = new Message();
                            msg.setData(bundle);

                            // Success codes are even, 1104 plus twice the position: position 3
                            // gives 1110. A position outside 1 to 5 leaves msgType unchanged, 0 on
                            // first use, and that code is still sent.
                            switch (picPosition) {
                                case 1:
                                    msgType = 1106;
                                    break;
                                case 2:
                                    msgType = 1108;
                                    break;
                                case 3:
                                    msgType = 1110;
                                    break;
                                case 4:
                                    msgType = 1112;
                                    break;
                                case 5:
                                    msgType = 1114;
                                    break;
                            }
                            msg.what = msgType;
                            handler.sendMessage(msg);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Failure codes are the odd ones, 1105 plus twice the position: position 3
                        // gives 1111; an unknown position returns without a message.
                        switch (picPosition) {
                            case 1:
                                msgType = 1107;
                                break;
                            case 2:
                                msgType = 1109;
                                break;
                            case 3:
                                msgType = 1111;
                                break;
                            case 4:
                                msgType = 1113;
                                break;
                            case 5:
                                msgType = 1115;
                                break;
                            default:
                                return;
                        }
                        handler.sendEmptyMessage(msgType);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("zw", "ResponseBody onFailure  = " + t.getMessage());
                // Transport failures use the same odd codes as parse errors.
                switch (picPosition) {
                    case 1:
                        msgType = 1107;
                        break;
                    case 2:
                        msgType = 1109;
                        break;
                    case 3:
                        msgType = 1111;
                        break;
                    case 4:
                        msgType = 1113;
                        break;
                    case 5:
                        msgType = 1115;
                        break;
                    default:
                        return;
                }
                handler.sendEmptyMessage(msgType);
            }
        });
    }

    /**
     * 上传语音
     */
    public void uploadVoice(String filePath, final Handler handler) {
        // Same upload as a photo, but with fixed codes: 1116 with the url in the bundle on
        // success, 1117 on a parse or transport failure; a non-200 status or non-zero errno sends
        // nothing.
        List<MultipartBody.Part> parts = new ArrayList<MultipartBody.Part>();
        File file = new File(filePath);
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        parts.add(MultipartBody.Part.createFormData("File", file.getName(), body));
        Call<ResponseBody> test = userApiService.attach(HeadersParams, parts);
        test.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    try {
                        String result = new String(response.body().bytes());
                        JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
                        int errno = jsonObject.getInt("errno");
                        String errmsg = jsonObject.getString("errmsg");
                        String data = jsonObject.getString("data");
                        if (errno == 0) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            JSONObject object = jsonArray.getJSONObject(0);
                            String url = object.getString("url");
                            Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            Message msg = new Message();
                            msg.setData(bundle);
                            msg.what = 1116;
                            handler.sendMessage(msg);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(1117);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("zw", "ResponseBody onFailure  = " + t.getMessage());
                handler.sendEmptyMessage(1117);
            }
        });
    }

}
