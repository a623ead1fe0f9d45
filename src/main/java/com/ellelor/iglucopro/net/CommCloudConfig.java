/*
 * Wraps the cloud endpoints for a user's medicines and prescriptions. Each call builds a Retrofit
 * request with the shared header map, and the asynchronous calls report back by sending integer
 * codes to the caller's Handler; the upload calls also send a Bundle holding the server UUID.
 * getConfig pulls the whole configuration and stores scalar settings through UserSPUtil and
 * SPManager. It then upserts basic medicines and prescriptions into the local database through
 * DataBaseTools and inserts custom medicines that are missing there. The small inner classes exist
 * only to give Gson the outer JSON key for each request body.
 */
package com.ellelor.iglucopro.net;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellelor.iglucopro.activity.more.settingsandprivacy.unit.UnitBean;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_BasicMed;
import com.ellelor.iglucopro.datebase.Data_TB_BgRanges;
import com.ellelor.iglucopro.datebase.Data_TB_CustomMed;
import com.ellelor.iglucopro.datebase.Data_TB_Prescription;
import com.ellelor.iglucopro.datebase.Data_TB_Units;
import com.ellelor.iglucopro.datebase.Data_TB_UserInfo;
import com.ellelor.iglucopro.datebase.TargetRangeBean;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommCloudConfig {
    /**
     * Sent as the request headers on every call made by this instance. It is filled once by
     * initHeaders and never refreshed, so a user name or access token stored later needs a new
     * CommCloudConfig.
     */
    Map<String, String> HeadersParams = new HashMap<>();
    private RequestApi userApiService = null;
    private DataBaseTools mDataBaseTool;
    private Context context;

    public CommCloudConfig(Context context) {
        userApiService = NetManager.getInstance().getRequestApi();
        this.context = context;

        // initHeaders reads the context field, so the field must be assigned before this call;
        // swapping the two lines would pass a null context to UserSPUtil.
        initHeaders();
        mDataBaseTool = new DataBaseTools(context);
    }

    private void initHeaders() {
        HeadersParams.put("UserName", UserSPUtil.getUserName(context));
        HeadersParams.put("AccessToken", UserSPUtil.getAccesstoken(context));
        HeadersParams.put("AppVersion", MyApplication.appVersionTag);
        HeadersParams.put("PhoneOS", Build.VERSION.RELEASE);
        HeadersParams.put("PhoneModel", Build.MODEL);
        HeadersParams.put("PhoneID", Method.getDeviceID(context));
        // Only the language code is sent, e.g. "en" for an en_US locale; the region is dropped.
        HeadersParams.put("PhoneLanguage", Locale.getDefault().getLanguage());
    }

    // 转义单引号，避免拼接 SQL 条件时被破坏
    private static String escapeSql(String value) {
        // Doubling each quote keeps a value such as it's inside the quoted SQL literal as it''s. A
        // null passes through, and once concatenated it appears in the condition as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 删除处方
     */
    public void deletePrescription(List<String> list,final Handler handler) {

        // Wrapping the list makes Gson put it under a Prescription key, e.g. ["a1","b2"] is sent
        // as {"Prescription":["a1","b2"]}.
        DeletePrescription deletePrescription = new DeletePrescription();
        deletePrescription.setPrescription(list);
        Gson gson = new Gson();
        Type type = new TypeToken<DeletePrescription>() {
        }.getType();
        String json = gson.toJson(deletePrescription, type);

        // The JSON text is sent under the octet-stream media type; the other upload methods make
        // the same choice.
        MediaType mediaType = MediaType.parse("application/octet-stream");
        RequestBody body = RequestBody.create(mediaType, json);

        Call<ResponseBody> caller = userApiService.deletePrescription(HeadersParams, body);
        caller.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only HTTP 200 is examined; any other status reaches neither branch, so in that
                // case the handler receives no message at all.
                if (response.code() == 200) {
                    try {
                        String json = new String(response.body().bytes());
                        // The envelope is read as errno, errmsg and data. getString throws
                        // JSONException when errmsg or data is missing, which lands in the catch
                        // and reports 1105 even when errno was 0.
                        JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();
                        int errno = jsonObject.getInt("errno");
                        jsonObject.getString("errmsg");
                        jsonObject.getString("data");
                        // errno 0 sends 1104, and every other server errno collapses to 1105, so
                        // the handler cannot tell server errors apart.
                        if (errno == 0) {
                            handler.sendEmptyMessage(1104);
                        }else {
                            handler.sendEmptyMessage(1105);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(1105);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("zw", "ResponseBody onFailure  = " + t.getMessage());
                // Transport failures such as no network or a timeout also send 1105, the same as
                // the server-error path.
                handler.sendEmptyMessage(1105);
            }
        });
    }

    /**
     * 获取用户配置信息
     */
    public void getConfig() {
        // The lists are filled while the arrays are parsed and written to the database only after
        // all three arrays parse. A parse error in any array therefore leaves all three tables
        // untouched.
        final List<Data_TB_BasicMed> list_all_medicine = new ArrayList<>();
        final List<Data_TB_CustomMed> list_new_cusmed = new ArrayList<>();
        final List<Data_TB_Prescription> list_new_prescription = new ArrayList<>();

        final Data_TB_BgRanges bgRanges = new Data_TB_BgRanges();
        final Data_TB_Units units = new Data_TB_Units();
        final Data_TB_UserInfo userInfo = new Data_TB_UserInfo();

        Call<ResponseBody> caller = userApiService.getConfig(HeadersParams);
        caller.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    try {
                        String json = new String(response.body().bytes());
                        JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();
                        int errno = jsonObject.getInt("errno");
                        jsonObject.getString("errmsg");
                        String data = jsonObject.getString("data");
                        // Everything below runs only for errno 0; a non-zero errno or a non-200
                        // status leaves local settings and tables as they were.
                        if (errno == 0) {
                            JSONObject dopeObject = (JSONObject) new JSONTokener(data).nextValue();
                            // Settings are written one by one as they are read. If a later key is
                            // missing, the earlier writes stay in place and the rest is skipped,
                            // including the database merge.
                            UserSPUtil.setShopUrl(context, dopeObject.getString("ShopUrl"));
                            UserSPUtil.setCstintro(context, dopeObject.getString("CtsIntro"));
                            UserSPUtil.setAttachhost(context, dopeObject.getString("AttachsHost"));
                            UserSPUtil.setManualStatus(context, dopeObject.getInt("OnlyManual"));
                            String units2 = dopeObject.getString("Units");
                            // The Units value is turned back into a JSONObject by tokenizing its
                            // text; Videos and BgRanges are read the same way below.
                            JSONObject unitObject = (JSONObject) new JSONTokener(units2).nextValue();
                            units.setUserID(UserSPUtil.getUserID(context));
                            units.setBgUnit(unitObject.getString("BloodSugar"));
                            units.setHeightUnit(unitObject.getString("Height"));
                            units.setWeightUnit(unitObject.getString("Weight"));

                            // 单位持久化
                            UnitBean unitModel = new UnitBean();
                            unitModel.setBloodSugar(unitObject.getString("BloodSugar"));
                            unitModel.setHeight(unitObject.getString("Height"));
                            unitModel.setWeight(unitObject.getString("Weight"));
                            Type type = new TypeToken<UnitBean>() {
                            }.getType();
                            Gson gson = new Gson();
                            // Stored per user ID under the unit key as the Gson form of UnitBean,
                            // so readers must parse it back with the same class.
                            SPManager.setValue("unit",UserSPUtil.getUserID(context),gson.toJson(unitModel, type));


                            // The goal is compared as text. Exactly "0" means no goal: nothing is
                            // written and any earlier stored value is kept. "72.5" stores 72.5f,
                            // while "0.0" does not match and stores 0.0f. A non-numeric value
                            // throws NumberFormatException, which ends the rest of the sync.
                            if (!dopeObject.getString("WeightGoal").equals("0")) {

                                //　持久化体重目标值
                                Float weight = Float.valueOf(dopeObject.getString("WeightGoal"));
                                SPManager.setValue("weight",UserSPUtil.getUserID(context),weight);
                            }
                            if (!dopeObject.getString("HbAOneCGoal").equals("0")) {
                                // 持久化A1C目标值
                                Float hba = Float.valueOf(dopeObject.getString("HbAOneCGoal"));
                                // The A1C goal follows the same rule and is stored under the key
                                // hba0nec as it stands, so readers must use that exact spelling.
                                SPManager.setValue("hba0nec",UserSPUtil.getUserID(context),hba);
                            }
                            // 视频地址
                            String videos = dopeObject.getString("Videos");
                            JSONObject videosObject = (JSONObject) new JSONTokener(videos).nextValue();
                            String Bg5Guide = videosObject.getString("Bg5Guide");
                            String Bg1Guide = videosObject.getString("Bg1Guide");
                            String LancingDeviceGuide = videosObject.getString("LancingDeviceGuide");
                            // Each guide URL is stored as received, and an empty string replaces
                            // the previous value.
                            UserSPUtil.setBG1Video(context, Bg1Guide);
                            UserSPUtil.setBG5Video(context, Bg5Guide);
                            UserSPUtil.setLancingVideo(context, LancingDeviceGuide);

                            String bgranges = dopeObject.getString("BgRanges");
                            JSONObject jsonObject1 = (JSONObject) new JSONTokener(bgranges).nextValue();
                            bgRanges.setUserID(UserSPUtil.getUserID(context));
                            bgRanges.setPreMin(jsonObject1.getInt("PreMin"));
                            bgRanges.setPreMax(jsonObject1.getInt("PreMax"));
                            bgRanges.setPostMin(jsonObject1.getInt("PostMin"));
                            bgRanges.setPostMax(jsonObject1.getInt("PostMax"));

                            // 血糖目标范围持久化
                            TargetRangeBean targetRangeBean = new TargetRangeBean();

                            // The same four bounds are copied into TargetRangeBean and saved as
                            // JSON under bgrange for the current user ID.
                            targetRangeBean.setPostMax(jsonObject1.getInt("PostMax"));
                            targetRangeBean.setPreMax(jsonObject1.getInt("PreMax"));
                            targetRangeBean.setPostMin(jsonObject1.getInt("PostMin"));
                            targetRangeBean.setPreMin(jsonObject1.getInt("PreMin"));
                            Type targetRangeType = new TypeToken<TargetRangeBean>() {
                            }.getType();

                            Gson gson1 = new Gson();
                            SPManager.setValue("bgrange",UserSPUtil.getUserID(context),gson1.toJson(targetRangeBean, targetRangeType));

                            // BaseDatas groups medicines by category. Each group carries TypeName,
                            // a numeric Type and a Datas array, and every medicine is tagged with
                            // its group's name and number plus the current user ID before it is
                            // queued.
                            JSONArray array = dopeObject.getJSONArray("BaseDatas");
                            if (array.length() != 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    // optJSONObject returns null for a non-object entry. The
                                    // getString call that follows then throws
                                    // NullPointerException, which the outer catch takes, aborting
                                    // the whole sync.
                                    JSONObject oj = array.optJSONObject(i);
                                    String TypeName = oj.getString("TypeName");
                                    int Type = oj.getInt("Type");
                                    JSONArray array1 = oj.getJSONArray("Datas");
                                    if (array1.length() > 0) {
                                        for (int j = 0; j < array1.length(); j++) {
                                            JSONObject object1 = array1.optJSONObject(j);
                                            // Gson maps the medicine's JSON keys onto
                                            // Data_TB_BasicMed fields by name; keys with no
                                            // matching field are dropped.
                                            Data_TB_BasicMed basicMed = new Gson().fromJson(object1.toString(), Data_TB_BasicMed.class);
                                            //添加药品的类别，以及设置药品的userid
                                            basicMed.setTypeName(TypeName);
                                            basicMed.setUserId(UserSPUtil.getUserID(context));
                                            basicMed.setType(Type);
                                            list_all_medicine.add(basicMed);
                                        }
                                    }
                                }
                            }
                            //获取到的自定义药品
                            JSONArray array2 = dopeObject.getJSONArray("CustomMeds");
                            if (array2.length() > 0) {
                                for (int i = 0; i < array2.length(); i++) {
                                    JSONObject object2 = array2.optJSONObject(i);
                                    Data_TB_CustomMed customMed = new Gson().fromJson(object2.toString(), Data_TB_CustomMed.class);
                                    // Custom medicines carry no category, so only the user ID is
                                    // added.
                                    customMed.setUserId(UserSPUtil.getUserID(context));
                                    list_new_cusmed.add(customMed);
                                }
                            }
                            //获取到的处方数据
                            JSONArray array3 = dopeObject.getJSONArray("Prescription");
                            if (array3.length() > 0) {
                                for (int i = 0; i < array3.length(); i++) {
                                    JSONObject jsonObject2 = array3.optJSONObject(i);
                                    Data_TB_Prescription prescription = new Gson().fromJson(jsonObject2.toString(), Data_TB_Prescription.class);
                                    prescription.setUserID(UserSPUtil.getUserID(context));
                                    list_new_prescription.add(prescription);
                                }
                            }
                            //写入本地数据库
                            for (int i = 0; i < list_all_medicine.size(); i++) {
                                // The server UUID is the match key. With no row for that
                                // BASICMEDICINE_UUID the medicine is inserted; otherwise
                                // updateBasicMedicine receives the server copy.
                                Cursor cursor = mDataBaseTool.selectData("TABLE_TB_BASICMEDICINE", null, "BASICMEDICINE_UUID = '" + escapeSql(list_all_medicine.get(i).getService_UUID()) + "'", true);
                                try {
                                    if (cursor.getCount() == 0) {
                                        //本地没有该药品，进行添加数据操作
                                        mDataBaseTool.addData("TABLE_TB_BASICMEDICINE", list_all_medicine.get(i));
                                    } else {
                                        //如果服务器的药品已经存在于本地，数据库的药品可能修改，进行修改操作
                                        mDataBaseTool.updateBasicMedicine(list_all_medicine.get(i));
                                    }
                                } catch (Exception e) {
                                    // A failure on one medicine is printed and skipped, and the
                                    // loop moves on to the next; the finally block closes the
                                    // cursor in both cases.
                                    e.printStackTrace();
                                } finally {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                            }
                            for (int i = 0; i < list_new_cusmed.size(); i++) {

                                // Custom medicines are insert-only: a row that already holds this
                                // CUSTOMMEDICINE_UUID is left unchanged, even if the server copy
                                // differs.
                                Cursor cursor = mDataBaseTool.selectData("TABLE_TB_CUSTOMMEDICINE", null, "CUSTOMMEDICINE_UUID = '" + escapeSql(list_new_cusmed.get(i).getServiceUUID()) + "'", true);
                                try {
                                    if (cursor.getCount() == 0) {
                                        mDataBaseTool.addData("TABLE_TB_CUSTOMMEDICINE", list_new_cusmed.get(i));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                            }
                            for (int i = 0; i < list_new_prescription.size(); i++) {
                                // Prescriptions follow the basic-medicine rule: insert when the
                                // PRESCRIPTION_UUID is new, otherwise pass the server copy to
                                // updatePerscripiton.
                                Cursor cursor = mDataBaseTool.selectData("TABLE_TB_PRESCRIPTION", null, "PRESCRIPTION_UUID = '" + escapeSql(list_new_prescription.get(i).getServiceUUID()) + "'", true);
                                try {
                                    if (cursor.getCount() == 0) {
                                        mDataBaseTool.addData("TABLE_TB_PRESCRIPTION", list_new_prescription.get(i));
                                    } else {
                                        mDataBaseTool.updatePerscripiton(list_new_prescription.get(i));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                            }

                        }
                    } catch (Exception e) {
                        // Any parse, number-format or database error ends the sync with only a
                        // stack trace; the caller gets no signal, since getConfig takes no
                        // Handler.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure is only logged, and nothing local changes.
                Log.e("zw", "ResponseBody onFailure  = " + t.getMessage());

            }
        });
    }

    /**
     * 更新用户手动录入标识
     *
     * @param status 手动录入标识
     */
    public void updateManualStatus(int status) {
        // Builds {"OnlyManual":status}, e.g. {"OnlyManual":1} for status 1; put fails only on a
        // null name, so the catch is not reached with this literal key.
        JSONObject json = new JSONObject();
        try {
            json.put("OnlyManual", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MediaType mediaType = MediaType.parse("text/plain");
        RequestBody body = RequestBody.create(mediaType, json.toString());
        try {
            // The call runs synchronously through execute(), blocking the calling thread until the
            // server answers. On Android it must run off the main thread, where network access
            // throws NetworkOnMainThreadException.
            Call<ResponseBody> call = userApiService.updateHbAOneCGoal(HeadersParams, body);
            Response<ResponseBody> response = call.execute();

            // The response body is read and discarded, and nothing is returned, so callers cannot
            // tell whether the update succeeded.
            if (response.code() == 200) {
                new String(response.body().bytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新处方
     */
    public void updatePrescription(List<Data_TB_Prescription> list, final Handler handler) {
        // Sends the whole list in one request as {"Prescription":[...]}. An empty list is sent as
        // an empty array; a null list is omitted under Gson's default settings, giving {}.
        UpdatePrescription updatePrescription = new UpdatePrescription();
        updatePrescription.setPrescription(list);
        Gson gson = new Gson();
        Type type = new TypeToken<UpdatePrescription>() {
        }.getType();
        String json = gson.toJson(updatePrescription, type);

        MediaType mediaType = MediaType.parse("application/octet-stream");
        RequestBody body = RequestBody.create(mediaType, json);

        Call<ResponseBody> caller = userApiService.updatePrescription(HeadersParams, body);
        caller.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    try {
                        String json = new String(response.body().bytes());
                        JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();
                        int errno = jsonObject.getInt("errno");
                        jsonObject.getString("errmsg");
                        jsonObject.getString("data");
                        // errno 0 sends 1102, errno 1205 is forwarded with its own value, and
                        // every other errno sends 1103. A parse error here sends nothing, unlike
                        // the delete path, which reports its failure code.
                        if (errno == 0) {
                            handler.sendEmptyMessage(1102);
                        }
                        else if (errno == 1205){
                            handler.sendEmptyMessage(errno);
                        }
                        else {
                            handler.sendEmptyMessage(1103);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("zw", "ResponseBody onFailure  = " + t.getMessage());
                handler.sendEmptyMessage(1103);
            }
        });
    }

    /**
     * 上传自定义药品
     */
    public void uploadCustomMed(final Data_TB_CustomMed customMed, final Handler handler) {
        // Wraps the single medicine as {"CustomMed":{...}}, with Data_TB_CustomMed's fields as
        // Gson serializes them.
        CustomMed customMed1 = new CustomMed();
        customMed1.setCustomMed(customMed);
        Gson gson = new Gson();
        Type type = new TypeToken<CustomMed>() {
        }.getType();
        String json = gson.toJson(customMed1, type);

        MediaType mediaType = MediaType.parse("application/octet-stream");
        RequestBody body = RequestBody.create(mediaType, json);

        Call<ResponseBody> caller = userApiService.addCustomMed(HeadersParams, body);
        caller.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    try {
                        String json = new String(response.body().bytes());
                        JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();
                        int errno = jsonObject.getInt("errno");
                        jsonObject.getString("errmsg");
                        String data = jsonObject.getString("data");
                        if (errno == 0) {
                            // On success the new UUID is read from data's Med_ServiceUUID and
                            // placed in the message Bundle under the same key with what = 100; the
                            // caller reads it with getData().
                            JSONObject uuidObject = (JSONObject) new JSONTokener(data).nextValue();

                            String uuid = uuidObject.getString("Med_ServiceUUID");
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("Med_ServiceUUID", uuid);
                            msg.setData(bundle);
                            msg.what = 100;
                            handler.sendMessage(msg);
                        }else {
                            // A non-zero errno is passed through as the message code itself, so
                            // the handler sees raw server values alongside 100 and 11031.
                            handler.sendEmptyMessage(errno);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse errors and transport failures share the code 11031.
                        handler.sendEmptyMessage(11031);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("zw", "ResponseBody onFailure  = " + t.getMessage());
                handler.sendEmptyMessage(11031);
            }
        });
    }

    /**
     * 上传处方
     */
    public void uploadPrescription(final Data_TB_Prescription prescription, final Handler handler) {
        Prescription prescription1 = new Prescription();
        prescription1.setPrescription(prescription);
        Gson gson = new Gson();
        Type type = new TypeToken<Prescription>() {
        }.getType();
        String json = gson.toJson(prescription1, type);

        MediaType mediaType = MediaType.parse("application/octet-stream");
        RequestBody body = RequestBody.create(mediaType, json);

        Call<ResponseBody> caller = userApiService.addPrescription(HeadersParams, body);
        caller.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    try {
                        String json = new String(response.body().bytes());
                        JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();
                        int errno = jsonObject.getInt("errno");
                        jsonObject.getString("errmsg");
                        String data = jsonObject.getString("data");
                        if (errno == 0) {
                            // Mirrors uploadCustomMed: success carries Prescription_ServiceUUID in
                            // the Bundle with what = 200, server errors pass through as their
                            // errno, and parse or transport failures send 11031.
                            JSONObject uuidObject = (JSONObject) new JSONTokener(data).nextValue();
                            String uuid = uuidObject.getString("Prescription_ServiceUUID");
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("Prescription_ServiceUUID", uuid);
                            msg.setData(bundle);
                            msg.what = 200;
                            handler.sendMessage(msg);
                        }else {
                            handler.sendEmptyMessage(errno);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(11031);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("zw", "ResponseBody onFailure  = " + t.getMessage());
                handler.sendEmptyMessage(11031);
            }
        });
    }

    /**
     * Gives a single prescription the outer key Prescription in the upload body, because Gson
     * names JSON keys after fields.
     */
    public class Prescription implements Serializable {
        private Data_TB_Prescription Prescription;

        public Data_TB_Prescription getPrescription() {
            return Prescription;
        }

        public void setPrescription(Data_TB_Prescription prescription) {
            Prescription = prescription;
        }
    }

    /**
     * Gives a single custom medicine the outer key CustomMed in the upload body.
     */
    public class CustomMed implements Serializable {
        private Data_TB_CustomMed CustomMed;

        public Data_TB_CustomMed getCustomMed() {
            return CustomMed;
        }

        public void setCustomMed(Data_TB_CustomMed customMed) {
            CustomMed = customMed;
        }
    }

    /**
     * Holds the batch sent by updatePrescription under the key Prescription.
     */
    public class UpdatePrescription implements Serializable {
        private List<Data_TB_Prescription> Prescription;

        public List<Data_TB_Prescription> getPrescription() {
            return Prescription;
        }

        public void setPrescription(List<Data_TB_Prescription> prescription) {
            Prescription = prescription;
        }
    }

    /**
     * Carries the strings passed to deletePrescription, serialized as {"Prescription":[...]}.
     */
    public class DeletePrescription implements Serializable {
        private List<String> Prescription;

        public List<String> getPrescription() {
            return Prescription;
        }

        public void setPrescription(List<String> prescription) {
            Prescription = prescription;
        }
    }
}
