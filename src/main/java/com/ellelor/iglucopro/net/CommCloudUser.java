/*
 * Handles the user-account side of the cloud service: sign-up, two log-in variants, token refresh,
 * transfer-status and profile reads, and profile uploads with or without a picture. Every call
 * except getAccessToken is asynchronous. Its callback unwraps the JSON envelope (errno, errmsg,
 * data) and reports the outcome by sending an integer what-code to the caller's Handler.
 * getAccessToken blocks and returns its parsed result. A successful sign-up or log-in saves tokens
 * and server config in UserSPUtil and SPManager, keyed by user id, then fills local tables through
 * DataBaseTools in a fixed chained order. Header maps are shared fields on the instance.
 */
package com.ellelor.iglucopro.net;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
import com.ellelor.iglucopro.datebase.Data_TB_MyPlan_Eidt;
import com.ellelor.iglucopro.datebase.Data_TB_Prescription;
import com.ellelor.iglucopro.datebase.Data_TB_Units;
import com.ellelor.iglucopro.datebase.Data_TB_UserInfo;
import com.ellelor.iglucopro.datebase.MyPlan;
import com.ellelor.iglucopro.datebase.SmbgPlan;
import com.ellelor.iglucopro.datebase.TargetRangeBean;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.io.File;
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
 * Each instance binds one Context and one DataBaseTools. Every network callback below writes to
 * preferences and the database through these two.
 */
public class CommCloudUser {

	/**
	 * Used for preferences, device id and database access. It must be set before initHeaders runs.
	 */
	private Context context;
	/**
	 * Local SQLite access. Callbacks use it for inserts, for updates built from SET-clause
	 * strings, and for selects that return a Cursor the caller must close.
	 */
	private DataBaseTools mDataBaseTool;

	/**
	 * 用户信息相关接口
	 */
	private RequestApi userApiService = null;

	/**
	 * 构造函数
	 */
	public CommCloudUser(Context context) {
		// Taken from the NetManager singleton, so every instance shares the same Retrofit service
		// object.
		userApiService = NetManager.getInstance().getRequestApi();
		this.context = context;
		// Runs after the context assignment because Method.getDeviceID reads the context.
		initHeaders();
		mDataBaseTool = new DataBaseTools(context);
	}

	/**
	 * Maps a server week index to the SPManager key for that day's measuring plan: 1 gives
	 * Monday's key, 3 gives "my_plan_day_wensday", and 7 gives Sunday's key. Any value outside
	 * 1..7 falls to the default and yields an empty key.
	 */
	private String getPlanKeyByWeekIndex(int weekIndex) {
		String key;
		switch (weekIndex) {
			case 1:
				key = "my_plan_day_monday";
				break;
			case 2:
				key = "my_plan_day_tuesday";
				break;
			case 3:
				key = "my_plan_day_wensday";
				break;
			case 4:
				key = "my_plan_day_thursday";
				break;
			case 5:
				key = "my_plan_day_friday";
				break;
			case 6:
				key = "my_plan_day_saturday";
				break;
			case 7:
				key = "my_plan_day_sunday";
				break;
			default:
				key = "";
		}
		return key;
	}

	/**
	 * Wraps the text in single quotes and doubles any quote inside it, so O'Neil becomes
	 * 'O''Neil'. String.valueOf turns a null into the text null first, so a null value is stored
	 * as the quoted word, not as SQL NULL.
	 */
	private static String sqlQuote(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Fills only device headers, with no user name or token. Register and log-in use these because
	 * no token exists yet at that point.
	 */
	private void initHeaders() {
		UserParams.put("AppVersion", MyApplication.appVersionTag);
		UserParams.put("PhoneOS", android.os.Build.VERSION.RELEASE);
		UserParams.put("PhoneModel", android.os.Build.MODEL);
		UserParams.put("PhoneID", Method.getDeviceID(context));
		UserParams.put("PhoneLanguage", Locale.getDefault().getLanguage());
	}

	/**
	 * Header map for calls that need the signed-in user. It is refilled by initUserProfileParams
	 * before each use.
	 */
	Map<String, String> UserProfileParams = new HashMap<>();

	/**
	 * Reads the user name and access token from preferences on every call. A token saved by a
	 * recent log-in or refresh is therefore sent. put replaces the same keys each time, so no
	 * stale entries survive.
	 */
	private void initUserProfileParams() {
		UserProfileParams.put("UserName", UserSPUtil.getUserName(context));
		UserProfileParams.put("AccessToken", UserSPUtil.getAccesstoken(context));
		UserProfileParams.put("AppVersion", MyApplication.appVersionTag);
		UserProfileParams.put("PhoneOS", android.os.Build.VERSION.RELEASE);
		UserProfileParams.put("PhoneModel", android.os.Build.MODEL);
		UserProfileParams.put("PhoneID", Method.getDeviceID(context));
		UserProfileParams.put("PhoneLanguage", Locale.getDefault().getLanguage());
	}

	/**
	 * Field initializers run before the constructor body, so this map already exists when the
	 * constructor calls initHeaders.
	 */
	Map<String, String> UserParams = new HashMap<>();

	/**
	 * 注册
	 */
	public void Signup(final String account, final String NickName, final String UserName, final String password, final String UserNation,
					   final String NewsLetter, final Handler mhandle) {

		// Only the password is transformed here: it is hashed with Method.MD5 before sending. The
		// other fields go out as given.
		Map<String, String> RegisterData = new HashMap<>();
		RegisterData.put("NickName", NickName);
		RegisterData.put("UserName", UserName);
		RegisterData.put("Password", Method.MD5(password));
		RegisterData.put("UserNation", UserNation);
		RegisterData.put("NewsLetter", NewsLetter);

		// These objects are captured by the callback and filled only on the errno 0 branch. They
		// are written to the database near the end of that branch.
		final ArrayList<Data_TB_BasicMed> basemeds = new ArrayList<>();
		final Data_TB_BgRanges newbgranges = new Data_TB_BgRanges();
		final Data_TB_Units newunits = new Data_TB_Units();
		userApiService.register(UserParams, account, RegisterData).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				// The body is parsed only for HTTP 200.
				if (response.code() == 200) {
					try {
						String str = new String(response.body().bytes());
						JSONObject json = (JSONObject) new JSONTokener(str).nextValue();
						// A nonzero errno is passed unchanged to the handler as the message what,
						// so callers must tell server error numbers apart from the fixed codes
						// used below.
						int errno = json.getInt("errno");
						// The value is discarded, but getString throws if errmsg is missing. A
						// reply without it lands in the catch and sends 114.
						json.getString("errmsg");
						String data = json.getString("data");

						if (errno == 0) {
							// data holds a nested JSON object. getString returns its JSON text,
							// which is tokenized again here; Config, Units, Videos and BgRanges
							// are handled the same way.
							JSONObject dataObj = (JSONObject) new JSONTokener(data).nextValue();
							String AccessToken = dataObj.getString("AccessToken");
							UserSPUtil.setAccesstoken(context, AccessToken);
							String RefreshToken = dataObj.getString("RefreshToken");
							UserSPUtil.setRefreshtoken(context, RefreshToken);
							String UserUUID = dataObj.getString("UserUUID");
							// The user id is stored first, so every later UserSPUtil.getUserID
							// call in this callback returns the new account's id.
							UserSPUtil.setUserID(context, UserUUID);
							UserSPUtil.setUserName(context, UserName);
							UserSPUtil.setUserNation(context, UserNation);
							UserSPUtil.setUserNickName(context, NickName);
							int GlucoseTransferDataStatus = dataObj.getInt("TransferDataStatus");
							UserSPUtil.setTransferStatus(context, GlucoseTransferDataStatus);
							String configMsg = dataObj.getString("Config");
							JSONObject jsonConfig = (JSONObject) new JSONTokener(configMsg).nextValue();
							String ShopUrl = jsonConfig.getString("ShopUrl");
							UserSPUtil.setShopUrl(context, ShopUrl);
							String CtsIntro = jsonConfig.getString("CtsIntro");
							UserSPUtil.setCstintro(context, CtsIntro);
							String AttachHost = jsonConfig.getString("AttachsHost");
							UserSPUtil.setAttachhost(context, AttachHost);
							int manual = jsonConfig.getInt("OnlyManual");
							UserSPUtil.setManualStatus(context, manual);

							// Units are kept twice: as a Data_TB_Units row inserted later, and as
							// Gson JSON under SPManager "unit" for this user id.
							String strunit = jsonConfig.getString("Units");
							JSONObject jsonUnit = (JSONObject) new JSONTokener(strunit).nextValue();
							newunits.setUserID(UserSPUtil.getUserID(context));
							newunits.setBgUnit(jsonUnit.getString("BloodSugar"));
							newunits.setHeightUnit(jsonUnit.getString("Height"));
							newunits.setWeightUnit(jsonUnit.getString("Weight"));

							UnitBean unitBean = new UnitBean();
							unitBean.setBloodSugar(jsonUnit.getString("BloodSugar"));
							unitBean.setHeight(jsonUnit.getString("Height"));
							unitBean.setWeight(jsonUnit.getString("Weight"));
							java.lang.reflect.Type typenew = new TypeToken<UnitBean>() {
							}.getType();
							Gson gsonunit = new Gson();
							SPManager.setValue("unit", UserSPUtil.getUserID(context), gsonunit.toJson(unitBean, typenew));

							String strvideo = jsonConfig.getString("Videos");
							JSONObject jsonVideo = (JSONObject) new JSONTokener(strvideo).nextValue();
							String Bg5Video = jsonVideo.getString("Bg5Guide");
							String Bg1VideoUrl = jsonVideo.getString("Bg1Guide");
							String LancingDeviceVideoUrl = jsonVideo.getString("LancingDeviceGuide");

							UserSPUtil.setBG1Video(context, Bg1VideoUrl);
							UserSPUtil.setBG5Video(context, Bg5Video);
							UserSPUtil.setLancingVideo(context, LancingDeviceVideoUrl);

							// Target ranges are also stored twice: as a Data_TB_BgRanges row and
							// as a TargetRangeBean JSON under SPManager "bgrange".
							String strRangs = jsonConfig.getString("BgRanges");
							JSONObject jsonRangs = (JSONObject) new JSONTokener(strRangs).nextValue();
							newbgranges.setUserID(UserSPUtil.getUserID(context));
							newbgranges.setPreMin(jsonRangs.getInt("PreMin"));
							newbgranges.setPreMax(jsonRangs.getInt("PreMax"));
							newbgranges.setPostMin(jsonRangs.getInt("PostMin"));
							newbgranges.setPostMax(jsonRangs.getInt("PostMax"));

							TargetRangeBean rangeBean = new TargetRangeBean();
							rangeBean.setPostMax(jsonRangs.getInt("PostMax"));
							rangeBean.setPreMax(jsonRangs.getInt("PreMax"));
							rangeBean.setPostMin(jsonRangs.getInt("PostMin"));
							rangeBean.setPreMin(jsonRangs.getInt("PreMin"));
							java.lang.reflect.Type type = new TypeToken<TargetRangeBean>() {
							}.getType();
							Gson gson = new Gson();
							SPManager.setValue("bgrange", UserSPUtil.getUserID(context), gson.toJson(rangeBean, type));

							//basicmed
							JSONArray basicmedarray = jsonConfig.getJSONArray("BaseDatas");
							// Each BaseDatas group has a TypeName and a Datas array. Every Datas
							// item becomes one Data_TB_BasicMed tagged with the group's TypeName
							// and the user id. Groups of 3 and 0 items give 3 rows. optJSONObject
							// returns null for a non-object entry, which then throws and sends
							// 114.
							if (basicmedarray.length() != 0) {
								for (int i = 0; i < basicmedarray.length(); i++) {
									JSONObject object = basicmedarray.optJSONObject(i);
									String TypeName = object.getString("TypeName");
									JSONArray meddatas = object.getJSONArray("Datas");
									if (meddatas.length() > 0) {
										for (int j = 0; j < meddatas.length(); j++) {
											JSONObject medobject = meddatas.optJSONObject(j);
											Gson gson3 = new Gson();
											Data_TB_BasicMed medview = gson3.fromJson(medobject.toString(), Data_TB_BasicMed.class);
											medview.setTypeName(TypeName);
											medview.setUserId(UserSPUtil.getUserID(context));
											basemeds.add(medview);
										}
									}
								}
							}

							// the profile is unfinished (-1s) until the profile setup is done, as after a log-in
							mDataBaseTool.addData("TABLE_TB_USERINFO", new Data_TB_UserInfo(UserName, NickName, UserUUID, -1, UserNation, 0, -1, -1, -1, -1));
							// Each insert runs only if the one before it returned true: units,
							// then ranges, then basic medicines. The user-info insert above is not
							// part of this chain.
							if (mDataBaseTool.addData("TABLE_TB_UNIT", newunits)) {
								if (mDataBaseTool.addData("TABLE_TB_BGRANGES", newbgranges)) {
									mDataBaseTool.addBasicMedicine(basemeds);
								}
							}
							// 116 is sent once parsing has finished, whatever the database inserts
							// returned.
							mhandle.sendEmptyMessage(116);
						} else {
							mhandle.sendEmptyMessage(errno);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any parse or database exception after HTTP 200 is reported as 114.
						mhandle.sendEmptyMessage(114);
					}
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				Log.e("zw", "ResponseBody onFailure  = " + t.getMessage());
				// A transport failure is reported as 115, separate from the parse failure code.
				mhandle.sendEmptyMessage(115);
			}
		});
	}

	/**
	 * Header map used only by the token refresh, which adds RefreshToken to the usual user
	 * headers.
	 */
	Map<String, String> TokenParams = new HashMap<>();

	/**
	 * Runs the call synchronously with execute(), so it blocks the calling thread; Android forbids
	 * this network I/O on the main thread. On a non-200 status or any exception it returns the
	 * object made by the no-arg constructor. Callers should check getErrno before using getData.
	 */
	public AccessTokenData getAccessToken() {
		TokenParams.put("UserName", UserSPUtil.getUserName(context));
		TokenParams.put("AccessToken", UserSPUtil.getAccesstoken(context));
		TokenParams.put("AppVersion", MyApplication.appVersionTag);
		TokenParams.put("PhoneOS", android.os.Build.VERSION.RELEASE);
		TokenParams.put("PhoneModel", android.os.Build.MODEL);
		TokenParams.put("PhoneID", Method.getDeviceID(context));
		TokenParams.put("PhoneLanguage", Locale.getDefault().getLanguage());
		TokenParams.put("RefreshToken", UserSPUtil.getRefreshtoken(context));

		AccessTokenData accessTokenData = new AccessTokenData();
		try {
			Response<ResponseBody> response = userApiService.getAccessToken(TokenParams).execute();
			if (response.code() == 200) {
				String str = new String(response.body().bytes());
				Gson gson = new Gson();
				java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<AccessTokenData>() {
				}.getType();
				// Gson maps the whole envelope, errno and data together, into one AccessTokenData.
				accessTokenData = gson.fromJson(str, type);

				// Both tokens are replaced together, and only when errno is 0. Otherwise the
				// stored pair is left as it was.
				if (accessTokenData.getErrno() == 0) {
					Log.e("hss", "刷新成功");
					UserSPUtil.setAccesstoken(context, accessTokenData.getData().getAccessToken());
					UserSPUtil.setRefreshtoken(context, accessTokenData.getData().getRefreshToken());
				}
			} else {
				Log.e("hss", "response.code()不为200");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accessTokenData;
	}

	/**
	 * Status reply: 1134 carrying the integer under bundle key "status"; a nonzero errno is sent
	 * as is; network or parse errors send 1135.
	 */
	public void getTransferStatus(final Handler mhandle) {
		// Refreshed here so the request carries the currently stored access token.
		initUserProfileParams();
		userApiService.getTransferStatus(UserProfileParams).enqueue(new Callback<ResponseBody>() {

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				Log.e("zw", "ResponseBody onFailure  = " + t.getMessage());
				mhandle.sendEmptyMessage(1135);
			}

			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (response.code() == 200) {
					try {
						String str = new String(response.body().bytes());
						JSONObject json = (JSONObject) new JSONTokener(str).nextValue();
						String data = json.getString("data");
						int errno = json.getInt("errno");

						if (errno == 0) {
							JSONObject dataObj = (JSONObject) new JSONTokener(data).nextValue();
							int statue = dataObj.getInt("status");
							Bundle bundle = new Bundle();
							bundle.putInt("status", statue);
							Message msg = new Message();
							msg.setData(bundle);
							msg.what = 1134;
							mhandle.sendMessage(msg);
						} else {
							mhandle.sendEmptyMessage(errno);
						}

					} catch (Exception e) {
						e.printStackTrace();
						mhandle.sendEmptyMessage(1135);
					}
				}
			}
		});
	}

	/**
	 * Network and parse failures send 122, and a nonzero errno is forwarded unchanged.
	 */
	public void getUserInfo(final Handler mhandle) {

		initUserProfileParams();
		userApiService.getUserInfo(UserProfileParams).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				Log.e("zw", "ResponseBody onFailure  = " + t.getMessage());
				mhandle.sendEmptyMessage(122);
			}

			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (response.code() == 200) {
					try {
						String str = new String(response.body().bytes());
						JSONObject json = (JSONObject) new JSONTokener(str).nextValue();
						String data = json.getString("data");
						int errno = json.getInt("errno");

						if (errno == 0) {
							JSONObject jsondata = (JSONObject) new JSONTokener(data).nextValue();

							Gson gson = new Gson();
							Data_TB_UserInfo myinfo_upload = gson.fromJson(data, Data_TB_UserInfo.class);
						} else {
							mhandle.sendEmptyMessage(errno);
						}

					} catch (Exception e) {
						e.printStackTrace();
						mhandle.sendEmptyMessage(122);
					}

				}
			}
		});
	}

	/**
	 * The password is forwarded unchanged, whereas Signup hashes with MD5 itself, so callers pass
	 * whatever form the server expects.
	 */
	public void login(final String account, final String UserName, final String password, final android.os.Handler mhandle) {

		final ArrayList<Data_TB_BasicMed> basemeds = new ArrayList<>();
		final ArrayList<Data_TB_CustomMed> custommeds = new ArrayList<>();
		final ArrayList<Data_TB_Prescription> prescriptions = new ArrayList<>();
		final Data_TB_BgRanges newbgranges = new Data_TB_BgRanges();
		final Data_TB_Units newunits = new Data_TB_Units();
		final Data_TB_UserInfo myinfo_uploads = new Data_TB_UserInfo();

		userApiService.login(UserParams, account, UserName, password).enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (response.code() == 200) {
					try {
						String str = new String(response.body().bytes());
						JSONObject json = (JSONObject) new JSONTokener(str).nextValue();
						int errno = json.getInt("errno");
						// As in Signup, a reply without errmsg throws and ends in the 120
						// fallthrough below.
						json.getString("errmsg");
						String data = json.getString("data");
						if (errno == 0) {
							JSONObject dataObj = (JSONObject) new JSONTokener(data).nextValue();
							String AccessToken = dataObj.getString("AccessToken");
							UserSPUtil.setAccesstoken(context, AccessToken);
							String RefreshToken = dataObj.getString("RefreshToken");
							UserSPUtil.setRefreshtoken(context, RefreshToken);
							String UserUUID = dataObj.getString("UserUUID");
							// Stored before any database work, so the select and the rows below
							// all use the logged-in account's id.
							UserSPUtil.setUserID(context, UserUUID);
							UserSPUtil.setUserName(context, UserName);
							int GlucoseTransferDataStatus = dataObj.getInt("TransferDataStatus");
							UserSPUtil.setTransferStatus(context, GlucoseTransferDataStatus);
							String configMsg = dataObj.getString("Config");
							String UserProfile = dataObj.getString("UserProfile");
							Gson gsonprofile = new Gson();
							// The profile comes from its own JSON string inside data. Gson fills
							// the user-info fields, and the lines below override id, name, logo
							// and complication.
							Data_TB_UserInfo myinfo_upload = gsonprofile.fromJson(UserProfile, Data_TB_UserInfo.class);

							JSONObject jsonpro = (JSONObject) new JSONTokener(UserProfile).nextValue();
							// The profile's Logo value becomes the logo URL, and the local logo
							// path is reset to empty.
							String nation = jsonpro.getString("Logo");
							myinfo_upload.setLogoUrl(nation);
							//头像本地路径
							myinfo_upload.setLogoPath("");
							myinfo_upload.setUserUUID(UserSPUtil.getUserID(context));
							myinfo_upload.setUserName(UserName);
							Gson gson1 = new Gson();
							// The complication value is serialized to JSON text so it fits the
							// single USERINFO_COMPLICATION column.
							String ComplicationStr = gson1.toJson(myinfo_upload.getComplication());
							myinfo_upload.setComplicationStr(ComplicationStr);
							// SET-clause text for updateData. Text values go through sqlQuote and
							// numbers are inlined raw, so a nickname Ann becomes
							// USERINFO_NICKNAME='Ann' and height 170 becomes USERINFO_HEIGHT=170.
							// Logo columns are left out, so the update path keeps the stored logo
							// columns while the insert path writes the whole object.
							String userInfoContent = "USERINFO_USERID=" + sqlQuote(myinfo_upload.getUserUUID()) + ","
									+ "USERINFO_USERNAME=" + sqlQuote(myinfo_upload.getUserName()) + ","
									+ "USERINFO_GENDER=" + myinfo_upload.getGender() + ","
									+ "USERINFO_SMOKING=" + myinfo_upload.getSmoking() + ","
									+ "USERINFO_BIRTHDAY=" + myinfo_upload.getBirthday() + ","
									+ "USERINFO_DIABETESTYPE=" + myinfo_upload.getDiabetesType() + ","
									+ "USERINFO_HEIGHT=" + myinfo_upload.getHeight() + ","
									+ "USERINFO_WEIGHT=" + myinfo_upload.getWeight() + ","
									+ "USERINFO_NATION=" + sqlQuote(myinfo_upload.getProUserNation()) + ","
									+ "USERINFO_HOWLONGTIME=" + myinfo_upload.getHowLongTime() + ","
									+ "USERINFO_NICKNAME=" + sqlQuote(myinfo_upload.getNickName()) + ","
									+ "USERINFO_COMPLICATION=" + sqlQuote(myinfo_upload.getComplicationStr());

							JSONObject jsonConfig = (JSONObject) new JSONTokener(configMsg).nextValue();
							String ShopUrl = jsonConfig.getString("ShopUrl");
							UserSPUtil.setShopUrl(context, ShopUrl);
							String CtsIntro = jsonConfig.getString("CtsIntro");
							UserSPUtil.setCstintro(context, CtsIntro);
							String AttachHost = jsonConfig.getString("AttachsHost");
							UserSPUtil.setAttachhost(context, AttachHost);
							int manual = jsonConfig.getInt("OnlyManual");
							UserSPUtil.setManualStatus(context, manual);

							String strunit = jsonConfig.getString("Units");
							JSONObject jsonUnit = (JSONObject) new JSONTokener(strunit).nextValue();
							newunits.setUserID(UserSPUtil.getUserID(context));
							newunits.setBgUnit(jsonUnit.getString("BloodSugar"));
							newunits.setHeightUnit(jsonUnit.getString("Height"));
							newunits.setWeightUnit(jsonUnit.getString("Weight"));

							UnitBean unitBean = new UnitBean();
							unitBean.setBloodSugar(jsonUnit.getString("BloodSugar"));
							unitBean.setHeight(jsonUnit.getString("Height"));
							unitBean.setWeight(jsonUnit.getString("Weight"));
							java.lang.reflect.Type typenew = new TypeToken<UnitBean>() {
							}.getType();
							Gson gsonunit = new Gson();
							SPManager.setValue("unit", UserSPUtil.getUserID(context), gsonunit.toJson(unitBean, typenew));

							Log.e("hss", "jsonConfig.getString(\"WeightGoal\")==" + jsonConfig.getString("WeightGoal"));
							// A goal is stored only when the text is not exactly "0". "72.5" is
							// stored as 72.5f, while "0.0" passes the check and is stored as 0.0.
							// Non-numeric text throws NumberFormatException, which ends in 120.
							if (!jsonConfig.getString("WeightGoal").equals("0")) {
								Log.e("hss", "不为null");
								Float weightgoal = Float.valueOf(jsonConfig.getString("WeightGoal"));
								SPManager.setValue("weight", UserSPUtil.getUserID(context), weightgoal);
							}
							// Same rule as the weight goal, saved under the SPManager key
							// "hba0nec".
							if (!jsonConfig.getString("HbAOneCGoal").equals("0")) {
								Float hba0nec = Float.valueOf(jsonConfig.getString("HbAOneCGoal"));
								SPManager.setValue("hba0nec", UserSPUtil.getUserID(context), hba0nec);
							}

							String strvideo = jsonConfig.getString("Videos");
							JSONObject jsonVideo = (JSONObject) new JSONTokener(strvideo).nextValue();
							String Bg5Video = jsonVideo.getString("Bg5Guide");
							String Bg1VideoUrl = jsonVideo.getString("Bg1Guide");
							String LancingDeviceVideoUrl = jsonVideo.getString("LancingDeviceGuide");

							UserSPUtil.setBG1Video(context, Bg1VideoUrl);
							UserSPUtil.setBG5Video(context, Bg5Video);
							UserSPUtil.setLancingVideo(context, LancingDeviceVideoUrl);

							String strRangs = jsonConfig.getString("BgRanges");
							JSONObject jsonRangs = (JSONObject) new JSONTokener(strRangs).nextValue();
							newbgranges.setUserID(UserSPUtil.getUserID(context));
							newbgranges.setPreMin(jsonRangs.getInt("PreMin"));
							newbgranges.setPreMax(jsonRangs.getInt("PreMax"));
							newbgranges.setPostMin(jsonRangs.getInt("PostMin"));
							newbgranges.setPostMax(jsonRangs.getInt("PostMax"));

							TargetRangeBean rangeBean = new TargetRangeBean();
							rangeBean.setPostMax(jsonRangs.getInt("PostMax"));
							rangeBean.setPreMax(jsonRangs.getInt("PreMax"));
							rangeBean.setPostMin(jsonRangs.getInt("PostMin"));
							rangeBean.setPreMin(jsonRangs.getInt("PreMin"));
							java.lang.reflect.Type type = new TypeToken<TargetRangeBean>() {
							}.getType();
							Gson gson = new Gson();
							SPManager.setValue("bgrange", UserSPUtil.getUserID(context), gson.toJson(rangeBean, type));

							//basicmed
							JSONArray basicmedarray = jsonConfig.getJSONArray("BaseDatas");
							// Same grouping as in Signup, but here each medicine also gets the
							// group's numeric Type.
							if (basicmedarray.length() != 0) {
								for (int i = 0; i < basicmedarray.length(); i++) {
									JSONObject object = basicmedarray.optJSONObject(i);
									String TypeName = object.getString("TypeName");
									int BasicType = object.getInt("Type");
									JSONArray meddatas = object.getJSONArray("Datas");
									if (meddatas.length() > 0) {
										for (int j = 0; j < meddatas.length(); j++) {
											JSONObject medobject = meddatas.optJSONObject(j);

											Gson gson3 = new Gson();
											Data_TB_BasicMed medview = gson3.fromJson(medobject.toString(), Data_TB_BasicMed.class);
											medview.setTypeName(TypeName);
											medview.setUserId(UserSPUtil.getUserID(context));
											medview.setType(BasicType);

											basemeds.add(medview);
										}
									}
								}
							}
							//custommed
							JSONArray custommedarray = jsonConfig.getJSONArray("CustomMeds");
							// Each CustomMeds object is mapped directly to Data_TB_CustomMed and
							// given the user id.
							if (custommedarray.length() > 0) {
								for (int i = 0; i < custommedarray.length(); i++) {
									JSONObject customobject = custommedarray.optJSONObject(i);
									Gson gson4 = new Gson();
									Data_TB_CustomMed medlist = gson4.fromJson(customobject.toString(), Data_TB_CustomMed.class);
									medlist.setUserId(UserSPUtil.getUserID(context));
									custommeds.add(medlist);
								}
							}
							//Prescription
							JSONArray prescriptionarray = jsonConfig.getJSONArray("Prescription");
							// Each Prescription object is mapped to Data_TB_Prescription and given
							// the user id.
							if (prescriptionarray.length() > 0) {
								for (int i = 0; i < prescriptionarray.length(); i++) {
									JSONObject prescriptionobject = prescriptionarray.optJSONObject(i);
									Gson gson5 = new Gson();
									Data_TB_Prescription prescription = gson5.fromJson(prescriptionobject.toString(), Data_TB_Prescription.class);

									prescription.setUserID(UserSPUtil.getUserID(context));
									prescriptions.add(prescription);
								}
							}

							// Insert-or-update: no row for this id inserts the full object, while
							// an existing row is updated with the SET text. A null cursor leaves
							// flag false, so none of the chained tables below are written.
							Cursor cursors = mDataBaseTool.selectData("TABLE_TB_USERINFO", null,
									"USERINFO_USERID=" + sqlQuote(UserSPUtil.getUserID(context)));
							boolean flag = false;
							if (cursors != null) {
								if (cursors.getCount() == 0) {
									flag = mDataBaseTool.addData("TABLE_TB_USERINFO", myinfo_upload);
								} else {
									flag = mDataBaseTool.updateData("TABLE_TB_USERINFO", userInfoContent, "USERINFO_USERID=" + sqlQuote(UserSPUtil.getUserID(context)));
								}
								cursors.close();
							}
							// Tables are filled strictly in order: user info, units, ranges, basic
							// medicines, custom medicines, prescriptions. Each step runs only if
							// the previous one returned true, so one failure skips all later
							// tables, yet the login message is still sent.
							if (flag) {
								if (mDataBaseTool.addData("TABLE_TB_UNIT", newunits)) {
									if (mDataBaseTool.addData("TABLE_TB_BGRANGES", newbgranges)) {
										if (mDataBaseTool.addBasicMedicine(basemeds)) {
											if (mDataBaseTool.addCustomMedicine(custommeds)) {
												mDataBaseTool.addPrescription(prescriptions);
											}
										}
									}
								}
							}
							Gson gson2 = new Gson();

							// The whole Config object is handed to Gson as a SmbgPlan. The weekly
							// plan is saved whether or not the database chain completed.
							SmbgPlan smbgPlan = gson2.fromJson(jsonConfig.toString(), new TypeToken<SmbgPlan>() {
							}.getType());
							saveSmbgPlan(smbgPlan);
							Message msg;
							// A value of -1 in any of these five fields marks an unfinished
							// profile and sends 1133; otherwise 117 is sent. Both carry NickName
							// and UserNation. Gender 1 with height -1 gives 1133.
							if (myinfo_upload.getGender() == -1 || myinfo_upload.getHeight() == -1 || myinfo_upload.getWeight() == -1 || myinfo_upload.getDiabetesType() == -1 || myinfo_upload.getHowLongTime() == -1) {
								Bundle bundle = new Bundle();
								bundle.putString("NickName", myinfo_upload.getNickName());
								bundle.putString("UserNation", myinfo_upload.getProUserNation());
								msg = new Message();
								msg.setData(bundle);
								msg.what = 1133;
								mhandle.sendMessage(msg);
							} else {
								Bundle bundle = new Bundle();
								bundle.putString("NickName", myinfo_upload.getNickName());
								bundle.putString("UserNation", myinfo_upload.getProUserNation());
								msg = new Message();
								msg.setData(bundle);
								msg.what = 117;
								mhandle.sendMessage(msg);
							}
							// Returns here so the fallthrough 120 below is sent only for non-200
							// replies or exceptions.
							return;
						} else {
							mhandle.sendEmptyMessage(errno);
							return;
						}


					} catch (Exception e) {
						// The exception is only logged. Control then reaches the shared 120 below.
						e.printStackTrace();
					}
				}
				// Reached for non-200 replies and for any exception in parsing or saving.
				mhandle.sendEmptyMessage(120);
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				Log.e("zw", "ResponseBody onFailure  = " + t.getMessage());
				mhandle.sendEmptyMessage(120);
			}
		});
	}

	/**
	 * Same flow as login, but every failure, including a nonzero server errno, sends 120, and
	 * success always sends a bare 117 with no bundle. It does not store OnlyManual, nor does it
	 * copy the profile Logo or reset the logo path.
	 */
	public void login_account_change(String account, String UserName, String password, Handler mhandle) {
		final ArrayList<Data_TB_BasicMed> basemeds = new ArrayList<>();
		final ArrayList<Data_TB_CustomMed> custommeds = new ArrayList<>();
		final ArrayList<Data_TB_Prescription> prescriptions = new ArrayList<>();
		final Data_TB_BgRanges newbgranges = new Data_TB_BgRanges();
		final Data_TB_Units newunits = new Data_TB_Units();
		final Data_TB_UserInfo myinfo_uploads = new Data_TB_UserInfo();
		userApiService.login(UserParams, account, UserName, password).enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (response.code() == 200) {
					try {
						String str = new String(response.body().bytes());
						JSONObject json = (JSONObject) new JSONTokener(str).nextValue();
						int errno = json.getInt("errno");
						json.getString("errmsg");
						String data = json.getString("data");
						if (errno == 0) {
							JSONObject dataObj = (JSONObject) new JSONTokener(data).nextValue();
							String AccessToken = dataObj.getString("AccessToken");
							UserSPUtil.setAccesstoken(context, AccessToken);
							String RefreshToken = dataObj.getString("RefreshToken");
							UserSPUtil.setRefreshtoken(context, RefreshToken);
							String UserID = UserSPUtil.getUserID(context);
							String UserUUID = dataObj.getString("UserUUID");
							// From here on getUserID returns the newly logged-in account's id,
							// which keys all preferences and rows below.
							UserSPUtil.setUserID(context, UserUUID);

							int GlucoseTransferDataStatus = dataObj.getInt("TransferDataStatus");
							UserSPUtil.setTransferStatus(context, GlucoseTransferDataStatus);
							UserSPUtil.setUserName(context, UserName);


							String configMsg = dataObj.getString("Config");
							String UserProfile = dataObj.getString("UserProfile");
							Gson gsonprofile = new Gson();
							Data_TB_UserInfo myinfo_upload = gsonprofile.fromJson(UserProfile, Data_TB_UserInfo.class);

							myinfo_upload.setUserUUID(UserSPUtil.getUserID(context));
							myinfo_upload.setUserName(UserSPUtil.getUserName(context));

							Gson gson1 = new Gson();
							String ComplicationStr = gson1.toJson(myinfo_upload.getComplication());
							myinfo_upload.setComplicationStr(ComplicationStr);
							String userInfoContent = "USERINFO_USERID=" + sqlQuote(myinfo_upload.getUserUUID()) + ","
									+ "USERINFO_USERNAME=" + sqlQuote(myinfo_upload.getUserName()) + ","
									+ "USERINFO_GENDER=" + myinfo_upload.getGender() + ","
									+ "USERINFO_SMOKING=" + myinfo_upload.getSmoking() + ","
									+ "USERINFO_BIRTHDAY=" + myinfo_upload.getBirthday() + ","
									+ "USERINFO_DIABETESTYPE=" + myinfo_upload.getDiabetesType() + ","
									+ "USERINFO_HEIGHT=" + myinfo_upload.getHeight() + ","
									+ "USERINFO_WEIGHT=" + myinfo_upload.getWeight() + ","
									+ "USERINFO_NATION=" + sqlQuote(myinfo_upload.getProUserNation()) + ","
									+ "USERINFO_HOWLONGTIME=" + myinfo_upload.getHowLongTime() + ","
									+ "USERINFO_NICKNAME=" + sqlQuote(myinfo_upload.getNickName()) + ","
									+ "USERINFO_COMPLICATION=" + sqlQuote(myinfo_upload.getComplicationStr());
							JSONObject jsonConfig = (JSONObject) new JSONTokener(configMsg).nextValue();
							String ShopUrl = jsonConfig.getString("ShopUrl");
							UserSPUtil.setShopUrl(context, ShopUrl);
							String CtsIntro = jsonConfig.getString("CtsIntro");
							UserSPUtil.setCstintro(context, CtsIntro);
							String AttachHost = jsonConfig.getString("AttachsHost");
							UserSPUtil.setAttachhost(context, AttachHost);


							String strunit = jsonConfig.getString("Units");
							JSONObject jsonUnit = (JSONObject) new JSONTokener(strunit).nextValue();
							newunits.setUserID(UserSPUtil.getUserID(context));
							newunits.setBgUnit(jsonUnit.getString("BloodSugar"));
							newunits.setHeightUnit(jsonUnit.getString("Height"));
							newunits.setWeightUnit(jsonUnit.getString("Weight"));

							UnitBean unitBean = new UnitBean();
							unitBean.setBloodSugar(jsonUnit.getString("BloodSugar"));
							unitBean.setHeight(jsonUnit.getString("Height"));
							unitBean.setWeight(jsonUnit.getString("Weight"));
							java.lang.reflect.Type typenew = new TypeToken<UnitBean>() {
							}.getType();
							Gson gsonunit = new Gson();
							SPManager.setValue("unit", UserSPUtil.getUserID(context), gsonunit.toJson(unitBean, typenew));


							Log.e("hss", "jsonConfig.getString(\"WeightGoal\")==" + jsonConfig.getString("WeightGoal"));
							if (!jsonConfig.getString("WeightGoal").equals("0")) {
								Log.e("hss", "不为null");
								Float weightgoal = Float.valueOf(jsonConfig.getString("WeightGoal"));
								SPManager.setValue("weight", UserSPUtil.getUserID(context), weightgoal);
							}
							if (!jsonConfig.getString("HbAOneCGoal").equals("0")) {
								Float hba0nec = Float.valueOf(jsonConfig.getString("HbAOneCGoal"));
								SPManager.setValue("hba0nec", UserSPUtil.getUserID(context), hba0nec);
							}

							String strvideo = jsonConfig.getString("Videos");
							JSONObject jsonVideo = (JSONObject) new JSONTokener(strvideo).nextValue();
							String Bg5Video = jsonVideo.getString("Bg5Guide");
							String Bg1VideoUrl = jsonVideo.getString("Bg1Guide");
							String LancingDeviceVideoUrl = jsonVideo.getString("LancingDeviceGuide");

							UserSPUtil.setBG1Video(context, Bg1VideoUrl);
							UserSPUtil.setBG5Video(context, Bg5Video);
							UserSPUtil.setLancingVideo(context, LancingDeviceVideoUrl);

							String strRangs = jsonConfig.getString("BgRanges");
							JSONObject jsonRangs = (JSONObject) new JSONTokener(strRangs).nextValue();
							newbgranges.setUserID(UserSPUtil.getUserID(context));
							newbgranges.setPreMin(jsonRangs.getInt("PreMin"));
							newbgranges.setPreMax(jsonRangs.getInt("PreMax"));
							newbgranges.setPostMin(jsonRangs.getInt("PostMin"));
							newbgranges.setPostMax(jsonRangs.getInt("PostMax"));

							TargetRangeBean rangeBean = new TargetRangeBean();
							rangeBean.setPostMax(jsonRangs.getInt("PostMax"));
							rangeBean.setPreMax(jsonRangs.getInt("PreMax"));
							rangeBean.setPostMin(jsonRangs.getInt("PostMin"));
							rangeBean.setPreMin(jsonRangs.getInt("PreMin"));
							java.lang.reflect.Type type = new TypeToken<TargetRangeBean>() {
							}.getType();
							Gson gson = new Gson();
							SPManager.setValue("bgrange", UserSPUtil.getUserID(context), gson.toJson(rangeBean, type));

							//basicmed
							JSONArray basicmedarray = jsonConfig.getJSONArray("BaseDatas");
							if (basicmedarray.length() != 0) {
								for (int i = 0; i < basicmedarray.length(); i++) {
									JSONObject object = basicmedarray.optJSONObject(i);
									String TypeName = object.getString("TypeName");
									int BasicType = object.getInt("Type");
									JSONArray meddatas = object.getJSONArray("Datas");
									if (meddatas.length() > 0) {
										for (int j = 0; j < meddatas.length(); j++) {
											JSONObject medobject = meddatas.optJSONObject(j);

											Gson gson3 = new Gson();
											Data_TB_BasicMed medview = gson3.fromJson(medobject.toString(), Data_TB_BasicMed.class);
											medview.setTypeName(TypeName);
											medview.setUserId(UserSPUtil.getUserID(context));
											medview.setType(BasicType);
											basemeds.add(medview);
										}
									}
								}
							}
							//custommed
							JSONArray custommedarray = jsonConfig.getJSONArray("CustomMeds");
							if (custommedarray.length() > 0) {
								for (int i = 0; i < custommedarray.length(); i++) {
									JSONObject customobject = custommedarray.optJSONObject(i);
									Gson gson4 = new Gson();
									Data_TB_CustomMed medlist = gson4.fromJson(customobject.toString(), Data_TB_CustomMed.class);
									medlist.setUserId(UserSPUtil.getUserID(context));

									custommeds.add(medlist);
								}
							}
							//Prescription
							JSONArray prescriptionarray = jsonConfig.getJSONArray("Prescription");
							if (prescriptionarray.length() > 0) {
								for (int i = 0; i < prescriptionarray.length(); i++) {
									JSONObject prescriptionobject = prescriptionarray.optJSONObject(i);
									Gson gson5 = new Gson();
									Data_TB_Prescription prescription = gson5.fromJson(prescriptionobject.toString(), Data_TB_Prescription.class);

									prescription.setUserID(UserSPUtil.getUserID(context));
									prescriptions.add(prescription);
								}
							}

							// Same insert-or-update choice as login; the added/updated results are
							// logged under tag "SSH".
							Cursor cursors = mDataBaseTool.selectData("TABLE_TB_USERINFO", null,
									"USERINFO_USERID=" + sqlQuote(UserSPUtil.getUserID(context)));
							boolean flag = false;
							if (cursors != null) {
								if (cursors.getCount() == 0) {
									flag = mDataBaseTool.addData("TABLE_TB_USERINFO", myinfo_upload);
									Log.e("SSH", "添加 " + flag);
								} else {
									flag = mDataBaseTool.updateData("TABLE_TB_USERINFO", userInfoContent, "USERINFO_USERID=" + sqlQuote(UserSPUtil.getUserID(context)));
									Log.e("SSH", "更新 " + flag);
								}
								cursors.close();
							}
							// Same strict chain as login: each table is written only if the
							// previous write returned true.
							if (flag) {
								if (mDataBaseTool.addData("TABLE_TB_UNIT", newunits)) {
									if (mDataBaseTool.addData("TABLE_TB_BGRANGES", newbgranges)) {
										if (mDataBaseTool.addBasicMedicine(basemeds)) {
											if (mDataBaseTool.addCustomMedicine(custommeds)) {
												mDataBaseTool.addPrescription(prescriptions);
											}
										}
									}
								}
							}
							Gson gson2 = new Gson();
							SmbgPlan smbgPlan = gson2.fromJson(jsonConfig.toString(), new TypeToken<SmbgPlan>() {
							}.getType());
							saveSmbgPlan(smbgPlan);
							mhandle.sendEmptyMessage(117);
							return;
						} else {
							// Unlike login, a server error number is not forwarded; it becomes
							// 120.
							mhandle.sendEmptyMessage(120);
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mhandle.sendEmptyMessage(120);
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				Log.e("zw", "ResponseBody onFailure  = " + t.getMessage());
				mhandle.sendEmptyMessage(120);
			}
		});

	}


	/**
	 * Sends the profile as a multipart request with the picture found at getLogoPath. The file has
	 * to exist when OkHttp writes the body. On success the local row is updated, never inserted,
	 * so a row for the current user id must already exist.
	 */
	public void uploadUserInfo(final Data_TB_UserInfo userInfo, final Handler handler) {

		Map<String, Object> param = new HashMap<>();
		param.put("Gender", userInfo.getGender());
		param.put("Birthday", userInfo.getBirthday());
		param.put("Height", userInfo.getHeight());
		param.put("Weight", userInfo.getWeight());
		param.put("DiabetesType", userInfo.getDiabetesType());
		param.put("HowLongTime", userInfo.getHowLongTime());
		param.put("Complication", userInfo.getComplication());
		param.put("Smoking", userInfo.getSmoking());

		List<MultipartBody.Part> files = new ArrayList<>();
		// The File is read when OkHttp writes the request, not at this line.
		File file = new File(userInfo.getLogoPath());
		// The whole file is sent as part "File" under its own file name.
		RequestBody photo = RequestBody.create(MediaType.parse("multipart/form-data"), file);
		MultipartBody.Part part = MultipartBody.Part.createFormData("File", file.getName(), photo);
		files.add(part);

		// The nickname and nation travel as separate text bodies labelled application/json; the
		// other fields go through the param map.
		RequestBody nickNames = RequestBody.create(MediaType.parse("application/json"), userInfo.getNickName());
		RequestBody userNation = RequestBody.create(MediaType.parse("application/json"), userInfo.getProUserNation());


		initUserProfileParams();
		userApiService.uploadUserInfo(UserProfileParams, nickNames, userNation, files, param).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (response.code() == 200) {
					try {
						String str = new String(response.body().bytes());
						JSONObject json = (JSONObject) new JSONTokener(str).nextValue();
						String data = json.getString("data");
						int errno = json.getInt("errno");

						if (errno == 0) {
							JSONObject dataObj = (JSONObject) new JSONTokener(data).nextValue();
							int updateStatus = dataObj.getInt("UpdateStatus");
							// Only UpdateStatus 1 counts as saved; any other value sends 122
							// without touching the database.
							if (updateStatus == 1) {
								String UserProfile = dataObj.getString("UserProfile");
								JSONObject jsonpro = (JSONObject) new JSONTokener(UserProfile).nextValue();
								String nation = jsonpro.getString("Logo");
								// The logo URL the server returns replaces the one on the passed
								// object.
								userInfo.setLogoUrl(nation);
								// Unlike the login SET text, this one also writes
								// USERINFO_LOGOPATH and USERINFO_LOGOURL, keeping the local
								// picture path alongside the server URL.
								String contentvalues = "USERINFO_USERID=" + sqlQuote(userInfo.getUserUUID()) + ","
										+ "USERINFO_USERNAME=" + sqlQuote(userInfo.getUserName()) + ","
										+ "USERINFO_GENDER=" + userInfo.getGender() + ","
										+ "USERINFO_SMOKING=" + userInfo.getSmoking() + ","
										+ "USERINFO_BIRTHDAY=" + userInfo.getBirthday() + ","
										+ "USERINFO_DIABETESTYPE=" + userInfo.getDiabetesType() + ","
										+ "USERINFO_HEIGHT=" + userInfo.getHeight() + ","
										+ "USERINFO_WEIGHT=" + userInfo.getWeight() + ","
										+ "USERINFO_NATION=" + sqlQuote(userInfo.getProUserNation()) + ","
										+ "USERINFO_HOWLONGTIME=" + userInfo.getHowLongTime() + ","
										+ "USERINFO_NICKNAME=" + sqlQuote(userInfo.getNickName()) + ","
										+ "USERINFO_COMPLICATION=" + sqlQuote(userInfo.getComplicationStr()) + ","
										+ "USERINFO_LOGOPATH=" + sqlQuote(userInfo.getLogoPath()) + ","
										+ "USERINFO_LOGOURL=" + sqlQuote(userInfo.getLogoUrl());

								// updateData's boolean result decides the outcome: 121 for a
								// successful update, 122 otherwise.
								if (mDataBaseTool.updateData("TABLE_TB_USERINFO", contentvalues, "USERINFO_USERID=" + sqlQuote(UserSPUtil.getUserID(context)))) {
									handler.sendEmptyMessage(121);
								} else {
									handler.sendEmptyMessage(122);
								}
							} else {
								handler.sendEmptyMessage(122);
							}
						} else {
							handler.sendEmptyMessage(errno);
						}

					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(122);
					}

				} else {
					// Any non-200 status is reported as the same 122 used for parse and network
					// failures.
					handler.sendEmptyMessage(122);
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				Log.e("zw", "ResponseBody onFailure  = " + t.getMessage());
				handler.sendEmptyMessage(122);
			}
		});


	}


	/**
	 * Same request as uploadUserInfo minus the picture part. Here the local save is
	 * insert-or-update, so it also works before any user-info row exists.
	 */
	public void uploadUserInfoWithoutLogo(final Data_TB_UserInfo userInfo, final Handler handler) {

		Map<String, Object> param = new HashMap<>();
		param.put("Gender", userInfo.getGender());
		param.put("Birthday", userInfo.getBirthday());
		param.put("Height", userInfo.getHeight());
		param.put("Weight", userInfo.getWeight());
		param.put("DiabetesType", userInfo.getDiabetesType());
		param.put("HowLongTime", userInfo.getHowLongTime());
		param.put("Complication", userInfo.getComplication());
		param.put("Smoking", userInfo.getSmoking());
		initUserProfileParams();
		RequestBody nickNames = RequestBody.create(MediaType.parse("application/json"), userInfo.getNickName());
		RequestBody userNation = RequestBody.create(MediaType.parse("application/json"), userInfo.getProUserNation());

		userApiService.uploadUserInfoWithoutLog(UserProfileParams, nickNames, userNation, param).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (response.code() == 200) {
					try {
						String str = new String(response.body().bytes());
						JSONObject json = (JSONObject) new JSONTokener(str).nextValue();

						String data = json.getString("data");
						int errno = json.getInt("errno");

						if (errno == 0) {
							JSONObject dataObj = (JSONObject) new JSONTokener(data).nextValue();
							int updateStatus = dataObj.getInt("UpdateStatus");
							// Success and failure are decided by the local save: 121 if the add or
							// update returned true, 122 if not.
							if (updateStatus == 1) {
								Log.e("SSH", "uploadUserInfoWithoutLogo userInfo = " + userInfo);
								// The SET text leaves out the logo columns, so updating an
								// existing row keeps its stored logo path and URL.
								String contentvalues = "USERINFO_USERID=" + sqlQuote(userInfo.getUserUUID()) + ","
										+ "USERINFO_USERNAME=" + sqlQuote(userInfo.getUserName()) + ","
										+ "USERINFO_GENDER=" + userInfo.getGender() + ","
										+ "USERINFO_SMOKING=" + userInfo.getSmoking() + ","
										+ "USERINFO_BIRTHDAY=" + userInfo.getBirthday() + ","
										+ "USERINFO_DIABETESTYPE=" + userInfo.getDiabetesType() + ","
										+ "USERINFO_HEIGHT=" + userInfo.getHeight() + ","
										+ "USERINFO_WEIGHT=" + userInfo.getWeight() + ","
										+ "USERINFO_NATION=" + sqlQuote(userInfo.getProUserNation()) + ","
										+ "USERINFO_HOWLONGTIME=" + userInfo.getHowLongTime() + ","
										+ "USERINFO_NICKNAME=" + sqlQuote(userInfo.getNickName()) + ","
										+ "USERINFO_COMPLICATION=" + sqlQuote(userInfo.getComplicationStr());

								Cursor cursors = mDataBaseTool.selectData("TABLE_TB_USERINFO", null,
										"USERINFO_USERID=" + sqlQuote(UserSPUtil.getUserID(context)));
								boolean flag = false;
								if (cursors != null) {
									if (cursors.getCount() == 0) {
										flag = mDataBaseTool.addData("TABLE_TB_USERINFO", userInfo);
									} else {
										flag = mDataBaseTool.updateData("TABLE_TB_USERINFO", contentvalues, "USERINFO_USERID=" + sqlQuote(UserSPUtil.getUserID(context)));
									}
									cursors.close();
								}
								if (flag) {
									handler.sendEmptyMessage(121);
								} else {
									handler.sendEmptyMessage(122);
								}
							}

						} else {
							handler.sendEmptyMessage(errno);
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(122);
					}
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				Log.e("zw", "ResponseBody onFailure  = " + t.getMessage());
				// A transport failure is reported as 122, the same code used for a failed local
				// save.
				handler.sendEmptyMessage(122);
			}
		});


	}

	/**
	 * Each server day's MeasurePlan integers become Data_TB_MyPlan_Eidt items, stored as Gson JSON
	 * under that day's key for the current user. A weekIndex of 2 with [1,0,1] gives three items
	 * under Tuesday's key. havedIndex records which days were written. A repeated weekIndex
	 * overwrites the earlier one, and an index outside 1..7 is written under the empty default
	 * key.
	 */
	private void saveSmbgPlan(SmbgPlan smbgPlan) {
		List<Integer> havedIndex = new ArrayList<>();
		List<MyPlan> inputlist = smbgPlan.getSmbgPlan();
		java.lang.reflect.Type gsontyp = new TypeToken<ArrayList<Data_TB_MyPlan_Eidt>>() {
		}.getType();
		Gson gson = new Gson();
		for (MyPlan myPlan : inputlist) {
			ArrayList<Data_TB_MyPlan_Eidt> dayList = new ArrayList<Data_TB_MyPlan_Eidt>();
			for (Integer myPlanItem : myPlan.getMeasurePlan()) {
				Data_TB_MyPlan_Eidt myPlan_eidt = new Data_TB_MyPlan_Eidt(myPlanItem.intValue());
				dayList.add(myPlan_eidt);
			}
			SPManager.setValue(getPlanKeyByWeekIndex(myPlan.getWeekIndex()), UserSPUtil.getUserID(context), gson.toJson(dayList, gsontyp));
			havedIndex.add(myPlan.getWeekIndex());
		}

		// days without a plan from the server get eight empty slots
		for (int i = 1; i < 8; i++) {
			if (!havedIndex.contains(i)) {
				ArrayList<Data_TB_MyPlan_Eidt> dayList = new ArrayList<Data_TB_MyPlan_Eidt>();
				for (int y = 0; y < 8; y++) {
					Data_TB_MyPlan_Eidt myPlan_eidt = new Data_TB_MyPlan_Eidt(0);
					dayList.add(myPlan_eidt);
				}
				SPManager.setValue(getPlanKeyByWeekIndex(i), UserSPUtil.getUserID(context), gson.toJson(dayList, gsontyp));
			}
		}
	}
}
