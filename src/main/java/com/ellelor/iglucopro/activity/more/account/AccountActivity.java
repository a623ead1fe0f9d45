/*
 * Runs the account screen: it shows the signed-in email and country, opens screens for changing
 * the email or password, logs the user out, and starts a cloud sync. A sync click starts two jobs
 * together: syncBloodGlucose queues an upload of unsynced readings, and a worker thread runs
 * BgDataSyncer. The worker thread does not touch views. It posts one of three message codes
 * through handler, and handleMessage turns that code into dialog and view updates. Logout clears
 * local storage and credentials before it returns to the welcome screen.
 */
package com.ellelor.iglucopro.activity.more.account;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.WelcomeActivity;
import com.ellelor.iglucopro.activity.history.dao.HistoryDataQuery;
import com.ellelor.iglucopro.activity.more.userinfo.UserInfoHelper;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.common.ExitApplication;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_BGResult;
import com.ellelor.iglucopro.datebase.Data_TB_UserInfo;
import com.ellelor.iglucopro.net.NetManager;
import com.ellelor.iglucopro.net.RequestApi;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.sync.BgDataSyncer;
import com.ellelor.iglucopro.util.Method;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AccountActivity extends BasicActivity{

    private TextView emailText;
    private TextView countryText;
    private MessageDialog messageDialog;
    private MessageDialog logoutDialog;
    private Data_TB_UserInfo userInfo;
    private ImageView backupImage;
    private TextView backupTimeText;
    /**
     * Last backup time read from UserSPUtil. It is divided by 1000 before formatting, while
     * MyApplication.lastTime is already in seconds when it is formatted.
     */
    private long lastTs;
    private Animation rotateAnimation;
    private LinearInterpolator interpolator;
    /**
     * Message what-codes shared by onClick, the sync worker thread and handleMessage. The three
     * values must stay distinct.
     */
    private final int networkErrorMsg = 1001;
    private final int syncSuccessMsg = 1002;
    private final int syncFailMsg = 1003;

    /**
     * Replaced on each sync by the unsynced readings. The upload callback reads it later to match
     * server ids back to these same objects.
     */
    ArrayList<Data_TB_BGResult> bgResults = new ArrayList<>();

    private RequestApi requestApi = null;
    private DataBaseTools dataBaseTools;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_account);
        backupTimeText = (TextView) findViewById(R.id.txt_backup_time);
        backupImage = (ImageView) findViewById(R.id.image_backup);
        findViewById(R.id.rel_right_email).setOnClickListener(this);
        findViewById(R.id.rel_right_password).setOnClickListener(this);
        findViewById(R.id.rel_backup).setOnClickListener(this);
        findViewById(R.id.rel_logout).setOnClickListener(this);
        findViewById(R.id.rel_back).setOnClickListener(this);
        emailText = (TextView) findViewById(R.id.txt_email);
        countryText = (TextView) findViewById(R.id.txt_country);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.amin_rotate);
        interpolator = new LinearInterpolator();

        lastTs = UserSPUtil.getLastTS(context);
        // Zero means no backup time has been stored, so the label keeps its layout text.
        if(lastTs != 0){
            backupTimeText.setText(Method.getTs2String(lastTs/1000,"yyyy/MM/dd HH:mm"));
        }
    }

    @Override
    protected void logic() {
    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {
        switch (what) {
            case networkErrorMsg:
                showMessageDialog("", getString(R.string.Network_error));
                break;
            case syncSuccessMsg:
                backupImage.clearAnimation();
                // Success stamps the current time in seconds and shows it. Failure instead reloads
                // and shows the stored last backup time, then reports a network error.
                MyApplication.lastTime = System.currentTimeMillis() / 1000;
                backupTimeText.setText(Method.getTs2String(MyApplication.lastTime, "yyyy/MM/dd HH:mm"));
                break;
            case syncFailMsg:
                backupImage.clearAnimation();
                MyApplication.lastTime = System.currentTimeMillis() / 1000;
                lastTs = UserSPUtil.getLastTS(context);
                backupTimeText.setText(Method.getTs2String(lastTs/1000,"yyyy/MM/dd HH:mm"));
                showMessageDialog("", getString(R.string.Network_error));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // After the switch, every click, handled or not, is also passed to super.onClick.
        switch (v.getId()) {
            case R.id.rel_right_email:
                intent = new Intent(this, ChangeEmailActivity.class);
                startActivity(intent);
                break;
            case R.id.rel_right_password:
                intent = new Intent(this, ChangePasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.rel_logout:
                mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("click_event").setAction("Account_Logout").build());
                showLogoutDialog(getString(R.string.logout_account));
                break;
            case R.id.rel_backup:
                // With no network, the error dialog is posted through handler and no sync starts.
                if(!Method.isNetworkConnected(this)){
                    handler.sendEmptyMessage(networkErrorMsg);
                    break;
                }
                mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("click_event").setAction("Account_Sync").build());
                // Only transfer status 2 or 4 allows a sync. Any other value shows the migrating
                // message and starts nothing.
                if (UserSPUtil.getTransferStatus(AccountActivity.this) == 2 || UserSPUtil.getTransferStatus(AccountActivity.this) == 4) {//已把数据升级成功，
                    rotateAnimation.setInterpolator(interpolator);
                    if (rotateAnimation != null) {
                        backupImage.startAnimation(rotateAnimation);
                        // The label reads Syncing until handleMessage receives syncSuccessMsg or
                        // syncFailMsg and replaces it.
                        backupTimeText.setText(getString(R.string.Syncing));
                    }
                    //先把血糖数据同步到云端
                    syncBloodGlucose();
                    //再把所有数据同步到云端
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The sync runs off the UI thread. It gets handler, so it can post its
                            // own messages, and its boolean result picks the final message code.
                            boolean bs = new BgDataSyncer(AccountActivity.this).syncData(handler);
                            if(bs){
                                handler.sendEmptyMessage(syncSuccessMsg);
                            }else {
                                handler.sendEmptyMessage(syncFailMsg);
                            }

                        }
                    }).start();
                }else {
                    showMessageDialog("", getString(R.string.We_are_migrating));
                }
                break;
            case R.id.rel_back:
                finish();
                break;
        }
        super.onClick(v);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed in onResume rather than in initLayout, so changes made on ChangeEmailActivity
        // show up when the user returns to this screen.
        emailText.setText(UserSPUtil.getUserName(this));
        userInfo = new Data_TB_UserInfo();
        if (userInfo != null) {
            userInfo = UserInfoHelper.getInstance(this).loadUserInfo(this);
            // A nation code of exactly "US" shows United States. Any other value shows Others.
            if(userInfo.getProUserNation().equals("US")){
                countryText.setText("United States");
            }else {
                countryText.setText("Others");
            }
        }
    }

    /**
     * 显示只有确定按钮的提示框
     * @param string 提示内容
     */
    private void showMessageDialog(String title, String string) {
        // Each call builds a new dialog and stores it in the field, so the OK listener dismisses
        // that dialog.
        messageDialog = new MessageDialog(this);
        messageDialog.setMessage(string);
        messageDialog.setPositiveButton("OK", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                messageDialog.dismiss();

            }
        });
        messageDialog.show();

    }


    /**
     * 显示登出提示框
     */
    private void showLogoutDialog(String message) {
        logoutDialog = new MessageDialog(this);
        logoutDialog.setMessage(message);
        logoutDialog.setPositiveButton(getString(R.string.log_out), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //log out
                logoutDialog.dismiss();
                // Local data and preferences are cleared first. The stored credentials are then
                // blanked before the welcome screen opens.
                AccountDataCleaner.clearDatabase(AccountActivity.this);
                AccountDataCleaner.clearSharedPreference(AccountActivity.this);
                //清除token等信息
                UserSPUtil.setAccesstoken(AccountActivity.this, "");
                UserSPUtil.setRefreshtoken(AccountActivity.this, "");
                UserSPUtil.setUserName(AccountActivity.this, "");
                UserSPUtil.setUserID(AccountActivity.this, "");
                UserSPUtil.setUserID(AccountActivity.this,"");
                Intent intent = new Intent(AccountActivity.this, WelcomeActivity.class);
                startActivity(intent);
                // Finishes the main activities and then this one, so Back cannot return to screens
                // from the logged-out account.
                ExitApplication.getInstance().finishMainActivities();
                finish();
            }
        });
        logoutDialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutDialog.dismiss();
            }
        });
        logoutDialog.show();
    }

    /**
     * 同步血糖数据到服务器
     */
    private void syncBloodGlucose(){
        dataBaseTools = new DataBaseTools(this);
        requestApi = NetManager.getInstance().getRequestApi();
        final Map<String,String> map = new HashMap<String, String>();
        // If there are no unsynced readings, nothing is sent and the server-id callback never
        // runs.
        bgResults = HistoryDataQuery.getInstance(this).getUnsyncedBgResults(this);
        if (bgResults.size() > 0){
            // The request map carries the user name, access token, app version, OS release, model,
            // device id and language. The readings go as a Gson JSON array in the request body,
            // sent as application/octet-stream.
            map.put("UserName",UserSPUtil.getUserName(this));
            map.put("AccessToken", UserSPUtil.getAccesstoken(this));
            map.put("AppVersion", MyApplication.appVersionTag);
            map.put("PhoneOS", android.os.Build.VERSION.RELEASE);
            map.put("PhoneModel", android.os.Build.MODEL);
            map.put("PhoneID", Method.getDeviceID(context));
            map.put("PhoneLanguage", Locale.getDefault().getLanguage());

            String resultJson = new Gson().toJson(bgResults);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"),resultJson);

            Call<ResponseBody> xmlCall = requestApi.uploadBloodGlucoseData(map,requestBody);
            xmlCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    String json = null;
                    try {
                        // Any parse or lookup problem, such as a missing key making getString
                        // throw or a null body, lands in the catch below. In that case only a
                        // stack trace is printed and no message reaches the screen.
                        json = new String(response.body().bytes());

                        JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();
                        int errno = jsonObject.getInt("errno");
                        // The data field is a JSON string, so it is tokenized a second time to
                        // reach BgMaps and the other maps.
                        String dataString = jsonObject.getString("data");

                        if(errno == 0){
                            JSONObject dataObject = (JSONObject) new JSONTokener(dataString).nextValue();

                            boolean bgSuc = false;
                            boolean result2Suc = false;
                            boolean exercisedSuc = false;

                            // BgMaps maps each client reading UUID to a server UUID. For example,
                            // {"abc":"s1"} gives the reading with client UUID abc the service UUID
                            // s1.
                            String BgMaps = dataObject.getString("BgMaps");
                            jsonObject = (JSONObject) new JSONTokener(BgMaps).nextValue();
                            for(int i = 0; i < bgResults.size(); i++){
                                String bgMap = jsonObject.getString(bgResults.get(i).getClientBgDataUUID());
                                bgResults.get(i).setServiceBgDataUUID(bgMap);
                                // The copy that now holds the server UUID is added first. Only
                                // then is the earlier row deleted: the one with this client id and
                                // an empty BGRESULT_UUID. If the delete fails, bgSuc is set to
                                // false and the loop stops.
                                bgSuc = dataBaseTools.addData("TABLE_TB_BGRESULT",bgResults.get(i));

                                if(bgSuc){
                                    String where = "BGRESULT_CLIENTID = '" + bgResults.get(i).getClientBgDataUUID() + "' AND BGRESULT_UUID = ''";
                                    boolean deleteSuc2 = dataBaseTools.deleteData("TABLE_TB_BGRESULT",where);
                                    if(!deleteSuc2){
                                        bgSuc = false;
                                        break;
                                    }
                                    bgSuc = true;
                                }else {
                                    break;
                                }
                            }

                            // Each result's medicine and exercise entries are stored here.
                            for(int k = 0; k < bgResults.size(); k++){
                                // Each reading's medicine and exercise entries are stored only
                                // after the readings loop, so getServiceBgDataUUID already returns
                                // the server id used to link them.
                                if(bgResults.get(k).getMedMaps().size() > 0){
                                    String MedMaps_Maps = dataObject.getString("MedMaps_Maps");
                                    jsonObject = (JSONObject) new JSONTokener(MedMaps_Maps).nextValue();
                                    for(int i = 0; i < bgResults.get(k).getMedMaps().size(); i++){
                                        // The server id is looked up by the entry's original
                                        // client UUID before that UUID is overwritten. Rewriting
                                        // it first would break the lookup.
                                        String reslut2Map = jsonObject.getString(bgResults.get(k).getMedMaps().get(i).getClientMedMapUUID());
                                        if(bgResults.get(k).getMedMaps().get(i).getType() == 1){
                                            // For example, entry 0 of type 1 under reading abc
                                            // becomes medicine0abc. Entry 0 of any other type
                                            // under the same reading becomes insulin0abc.
                                            bgResults.get(k).getMedMaps().get(i).setClientMedMapUUID("medicine" + i + bgResults.get(k).getClientBgDataUUID());
                                        }else {
                                            bgResults.get(k).getMedMaps().get(i).setClientMedMapUUID("insulin" + i + bgResults.get(k).getClientBgDataUUID());
                                        }
                                        bgResults.get(k).getMedMaps().get(i).setServiceMedMapUUID(reslut2Map);
                                        bgResults.get(k).getMedMaps().get(i).setBgDateUUID(bgResults.get(k).getServiceBgDataUUID());
                                        // The medicine entry takes the reading's measure time as
                                        // its timestamp.
                                        bgResults.get(k).getMedMaps().get(i).setTs(bgResults.get(k).getMeasureTime());
                                        result2Suc = dataBaseTools.addData("TABLE_TB_RECORDMEDS", bgResults.get(k).getMedMaps().get(i));
                                        if(!result2Suc){
                                            break;
                                        }
                                    }
                                }else {
                                    // A reading with no medicine entries counts as success for
                                    // that step.
                                    result2Suc = true;
                                }

                                if(bgResults.get(k).getExerciseds().size() > 0){
                                    String ExercisedsMaps = dataObject.getString("ExercisedsMaps");
                                    jsonObject = (JSONObject) new JSONTokener(ExercisedsMaps).nextValue();
                                    for(int i = 0; i < bgResults.get(k).getExerciseds().size(); i++){
                                        String exercisedMap = jsonObject.getString(bgResults.get(k).getExerciseds().get(i).getClientExercisedDataUUID());
                                        // Exercise entries follow the same pattern. For example,
                                        // entry 1 under reading abc becomes sport1abc, and it is
                                        // linked to the reading's server UUID.
                                        bgResults.get(k).getExerciseds().get(i).setClientExercisedDataUUID("sport" + i + bgResults.get(k).getClientBgDataUUID());
                                        bgResults.get(k).getExerciseds().get(i).setServiceExercisedDataUUID(exercisedMap);
                                        bgResults.get(k).getExerciseds().get(i).setBGDataID(bgResults.get(k).getServiceBgDataUUID());
                                        exercisedSuc = dataBaseTools.addData("TABLE_TB_EXERCISED",bgResults.get(k).getExerciseds().get(i));
                                        if(!exercisedSuc){
                                            break;
                                        }
                                    }
                                }else {
                                    exercisedSuc = true;
                                }
                                // The first reading whose medicine or exercise insert fails stops
                                // the loop for all later readings.
                                if(!result2Suc || !exercisedSuc){
                                    break;
                                }
                            }

                            // MyApplication.initialized is reset only when all three flags are
                            // true. Because of the break above, any earlier failure leaves it
                            // unchanged.
                            if(bgSuc && result2Suc && exercisedSuc){
                                MyApplication.initialized = false;
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });
        }
    }

}
