/*
 * Declares the REST endpoints as a Retrofit interface. NetManager.setHost turns it into a proxy
 * whose relative paths resolve against the current base URL. Every method takes a caller-built
 * header map and returns a raw Call<ResponseBody>, so callers parse the JSON themselves. Several
 * methods share one path and differ only by verb, body or query; config alone is reached by twelve
 * methods.
 */
package com.ellelor.iglucopro.net;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

public interface RequestApi {

    /**
     * NickName and ProUserNation are named parts. The list entries must be MultipartBody.Part
     * values that already carry their own names, and each PartMap key names one more part. PartMap
     * values that are not RequestBody pass through the Gson converter and are sent as JSON.
     */
    @Multipart
    @POST(value = "userprofile")
    Call<ResponseBody> uploadUserInfo(
            @HeaderMap Map<String, String> head, @Part(value = "NickName") RequestBody nickname,
            @Part(value = "ProUserNation") RequestBody pro, @Part List<MultipartBody.Part> parts,
            @PartMap Map<String, Object> keyParams);

    /**
     * Same request as uploadUserInfo without the list of prebuilt parts.
     */
    @Multipart
    @POST(value = "userprofile")
    Call<ResponseBody> uploadUserInfoWithoutLog(
            @HeaderMap Map<String, String> head, @Part(value = "NickName") RequestBody nickname,
            @Part(value = "ProUserNation") RequestBody pro, @PartMap Map<String, Object> keyParams);


    @GET(value = "userprofile")
    Call<ResponseBody> getUserInfo(
            @HeaderMap Map<String, String> head);


    /**
     * The images list takes no part name here, so each entry must be a MultipartBody.Part that was
     * named when it was built.
     */
    @Multipart
    @POST(value = "attach")
    Call<ResponseBody> attach(
            @HeaderMap Map<String, String> head, @Part List<MultipartBody.Part> images);



    /**
     * The Sign header is passed apart from the header map; Retrofit leaves the header out when
     * sign is null. Form fields come from params.
     */
    @FormUrlEncoded
    @POST(value = "register")
    Call<ResponseBody> register(
            @HeaderMap Map<String, String> head,
            @Header(value = "Sign") String sign,
            @FieldMap Map<String, String> params);


    /**
     * Sends UserName and Password as URL-encoded form fields, with the same Sign header rule as
     * register.
     */
    @FormUrlEncoded
    @POST(value = "login")
    Call<ResponseBody> login(
            @HeaderMap Map<String, String> head, @Header(value = "Sign") String sign,
            @Field(value = "UserName") String userName, @Field(value = "Password") String password);

    /**
     * Form-encoded PUT whose fields all come from the params map.
     */
    @FormUrlEncoded
    @PUT(value = "username")
    Call<ResponseBody> updateUserName(
            @HeaderMap Map<String, String> head, @FieldMap Map<String, String> params);


    @FormUrlEncoded
    @PUT(value = "password")
    Call<ResponseBody> updatePassword(
            @HeaderMap Map<String, String> head, @FieldMap Map<String, String> params);


    //device
    @POST(value = "user_device")
    Call<ResponseBody> addDevice(
            @HeaderMap Map<String, String> head, @Body RequestBody body);

    /**
     * Same path as addDevice, using PUT with a raw body.
     */
    @PUT(value = "user_device")
    Call<ResponseBody> updateDevice(
            @HeaderMap Map<String, String> head, @Body RequestBody body);


    @GET(value = "user_device")
    Call<ResponseBody> downloadDevices(
            @HeaderMap Map<String, String> head);

    //weight
    @POST(value = "weight")
    Call<ResponseBody> addWeight(
            @HeaderMap Map<String, String> head, @Body RequestBody body);

    /**
     * Paged download: ts, orderby, page_no and nums_per_page. The primitive parameters are always
     * sent; orderby is left out when it is null.
     */
    @GET(value = "weight")
    Call<ResponseBody> downloadWeightDatas(
            @HeaderMap Map<String, String> head, @Query(value = "ts") long ts,
            @Query(value = "orderby") String orderby, @Query(value = "page_no") int page_no,
            @Query(value = "nums_per_page") int nums_per_page);

    @HTTP(method = "DELETE", path = "weight", hasBody = true)
    Call<ResponseBody> deleteWeightData(
            @HeaderMap Map<String, String> head, @Body RequestBody body);

    /**
     * Deletes on the shared config path, with the body selecting what to remove.
     */
    @HTTP(method = "DELETE", path = "config", hasBody = true)
    Call<ResponseBody> deletePrescription(
            @HeaderMap Map<String, String> head, @Body RequestBody body);

    //articles
    @GET(value = "articles")
    Call<ResponseBody> getArticles(
            @HeaderMap Map<String, String> head);

    @PUT(value = "articles")
    Call<ResponseBody> updateBookMarkedAiticle(
            @HeaderMap Map<String, String> head, @Body RequestBody body);


    @GET(value = "config")
    Call<ResponseBody> getConfig(
            @HeaderMap Map<String, String> head);

    /**
     * A null bgranges value is omitted by Retrofit, which makes the request identical to
     * getConfig.
     */
    @GET(value = "config")
    Call<ResponseBody> getBgRange(
            @HeaderMap Map<String, String> head, @Query(value = "bgranges") String bgranges);

    /**
     * The query name is the capitalised Videos, unlike the lowercase names of the other config
     * queries.
     */
    @GET(value = "config")
    Call<ResponseBody> getVideos(
            @HeaderMap Map<String, String> head, @Query(value = "Videos") String Videos);


    @POST(value = "a_one_c")
    Call<ResponseBody> addHBA1C(
            @HeaderMap Map<String, String> head, @Body RequestBody body);

    /**
     * Takes no query parameters, unlike the paged weight and glucose downloads.
     */
    @GET(value = "a_one_c")
    Call<ResponseBody> downloadHBA1CDatas(
            @HeaderMap Map<String, String> head);

    @HTTP(method = "DELETE", path = "a_one_c", hasBody = true)
    Call<ResponseBody> deleteHba1cData(
            @HeaderMap Map<String, String> head, @Body RequestBody body);


    /**
     * One of four PUT methods on config; they differ only in the body the caller builds.
     */
    @PUT(value = "config")
    Call<ResponseBody> updateHbAOneCGoal(
            @HeaderMap Map<String, String> head, @Body RequestBody body);

    @GET(value = "config")
    Call<ResponseBody> getSmbgPlan(
            @HeaderMap Map<String, String> head, @Query(value = "smbgplan") String smbgplan);

    /**
     * Shares POST config with addCustomMed and addPrescription; only the body tells them apart.
     */
    @POST(value = "config")
    Call<ResponseBody> uploadSmbgPlan(
            @HeaderMap Map<String, String> head, @Body RequestBody body);


    @POST(value = "config")
    Call<ResponseBody> addCustomMed(
            @HeaderMap Map<String, String> head, @Body RequestBody body);

    @POST(value = "config")
    Call<ResponseBody> addPrescription(
            @HeaderMap Map<String, String> head, @Body RequestBody body);


    @PUT(value = "config")
    Call<ResponseBody> updatePrescription(
            @HeaderMap Map<String, String> head, @Body RequestBody body);


    @PUT(value = "config")
    Call<ResponseBody> updateManual(
            @HeaderMap Map<String, String> head, @Body RequestBody body);

    @PUT(value = "config")
    Call<ResponseBody> updateBgRange(
            @HeaderMap Map<String, String> head, @Body RequestBody body);





    //blood glucose
    @POST(value = "blood_glucose_data")
    Call<ResponseBody> uploadBloodGlucoseData(
            @HeaderMap Map<String, String> head, @Body RequestBody body);


    /**
     * Uses the same paging queries as downloadWeightDatas.
     */
    @GET(value = "blood_glucose_data")
    Call<ResponseBody> downloadBGDatas(
            @HeaderMap Map<String, String> head, @Query(value = "ts") long ts,
            @Query(value = "orderby") String orderby, @Query(value = "page_no") int page_no,
            @Query(value = "nums_per_page") int nums_per_page);

    /**
     * DELETE with a body, declared the same way as deleteWeightData.
     */
    @HTTP(method = "DELETE", path = "blood_glucose_data", hasBody = true)
    Call<ResponseBody> deleteBloodGlucoseData(
            @HeaderMap Map<String, String> head, @Body RequestBody body);

    @PUT(value = "blood_glucose_data")
    Call<ResponseBody> updateBloodGlucoseData(
            @HeaderMap Map<String, String> head, @Body RequestBody body);
    //POST reports
    @POST(value = "reports")
    Call<ResponseBody> reports(
            @HeaderMap Map<String, String> head, @Body RequestBody body);

    //get token
    @GET(value = "access_token")
    Call<ResponseBody> getAccessToken(
            @HeaderMap Map<String, String> head);


    /**
     * Plain GET with headers only.
     */
    @GET(value = "transfer_status")
    Call<ResponseBody> getTransferStatus(
            @HeaderMap Map<String, String> head);
}
