/*
 * Shows the blood-glucose readings held in the local offline table and lets the user tick rows,
 * change each row's meal-time tag, and then either upload the ticked rows or delete them locally.
 * initLayout wires the views, logic loads the rows and colour thresholds, and the inner adapter
 * draws each row and feeds ticks and tag taps back through shared fields such as clickedPosition
 * and selectedOfflineData. Saving turns ticked rows into Data_TB_BGResult records, posts them as
 * JSON, stores each with its server id and then removes the uploaded rows from the offline table.
 * Upload and delete outcomes come back as message codes 1, 2, 1118 and 1119, which handleMessage
 * turns into list reloads, a toast or a dismissed loading dialog.
 */
package com.ellelor.iglucopro.activity.history;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_BGResult;
import com.ellelor.iglucopro.datebase.Data_TB_OfflineData;
import com.ellelor.iglucopro.net.NetManager;
import com.ellelor.iglucopro.net.RequestApi;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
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

/**
 * Relies on the BasicActivity hooks initLayout, logic, onClick and handleMessage; logic uses views
 * that initLayout looks up, so initLayout must have run first.
 */
public class OfflineMeasurementsActivity extends BasicActivity {
    private RelativeLayout backLayout;
    private RelativeLayout saveLayout;
    private TextView saveText;
    private RelativeLayout deleteLayout;
    private TextView deleteText;
    private RelativeLayout mealTypeSelectLayout;
    private RelativeLayout bottomLayout;
    private ImageView selectAllImage;
    private ListView offlineListView;
    private OfflineDataAdapter adapter;

    // 血糖测量状态标签
    private RelativeLayout mealType1Layout, mealType2Layout, mealType3Layout, mealType4Layout, mealType5Layout,
            mealType6Layout, mealType7Layout, mealType8Layout, mealType9Layout, mealType10Layout, mealType11Layout;

    /**
     * Labels of the eleven selector buttons, recoloured together with their layouts by
     * updateMealTypeViews: white on the chosen button, the icon colour on the rest. The digit in
     * each name is the button's place in the layout, not the tag it sets; from button 8 on the two
     * differ (see onClick).
     */
    private TextView mealType1Text, mealType2Text, mealType3Text, mealType4Text, mealType5Text, mealType6Text,
            mealType7Text, mealType8Text, mealType9Text, mealType10Text, mealType11Text;

    /**
     * Rows from the offline table as returned by HistoryDataQuery. Each reload replaces the list
     * object, so the adapter has to be rebuilt with the new list, as handleMessage does.
     * selectStatus and measureTimeTag on these objects carry the user's ticks and tag edits until
     * save or delete.
     */
    private ArrayList<Data_TB_OfflineData> offlineData = new ArrayList<>();
    /**
     * Ticked rows captured when save or delete runs. Code 1118 in handleMessage deletes exactly
     * these rows after a successful upload, so this list must stay unchanged while an upload is in
     * flight.
     */
    private ArrayList<Data_TB_OfflineData> selectedOfflineData = new ArrayList<>();

    /**
     * Unit string re-read from SPManager each time a row is drawn; "mg/dL" shows raw values, any
     * other unit shows them through Method.getBgmgTommlo.
     */
    private String unit = "";
    /**
     * The six thresholds below are read once in logic and compared against the stored raw measure
     * values, directly in the mg/dL branch and after Method.getBgmgTommlo in the other.
     */
    private int preLow; // 餐前血糖过低值
    private int preMin; // 餐前血糖下限
    private int preMax; // 餐前血糖上限
    private int postLow; // 餐后血糖过低值
    private int postMin; // 餐后血糖下限
    private int postMax; // 餐后血糖上限
    /**
     * allSelected follows the select-all toggle; unticking any single row clears it, but ticking
     * every row by hand does not set it. mealTypeSelectorShown decides whether Back closes the
     * selector or leaves the screen.
     */
    private boolean allSelected = false, mealTypeSelectorShown = false;
    /**
     * Adapter position of the row whose meal tag is being edited; set when that row's tag area is
     * tapped and read by setMealTimeTag.
     */
    private int clickedPosition;
    private DataBaseTools dbTools;
    /**
     * Kept in a field so the dialog's own button listeners can dismiss it.
     */
    private MessageDialog dialog;

    /**
     * Retrofit API taken from NetManager in logic; null until logic has run.
     */
    private RequestApi requestApi = null;
    /**
     * Records built for the current upload; cleared and rebuilt on every save tap and handed to
     * uploadBloodGlucose.
     */
    private ArrayList<Data_TB_BGResult> bgResults = new ArrayList<>();

    /**
     * One header map reused across uploads; each uploadBloodGlucose call overwrites the same keys.
     */
    Map<String, String> requestHeaders = new HashMap<>();

    /**
     * Looks up every view and routes all clicks to this activity's onClick, which dispatches on
     * view id. The selector starts hidden and the bottom bar visible; handleMessage hides the bar
     * once no rows remain.
     */
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_offlinemeasurements);

        // GA tracking
        mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory("page_event")
                .setAction("OfflineDataPage")
                .build());
        mTracker.setScreenName("OfflineDataPage");
        mTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

        saveLayout = (RelativeLayout) findViewById(R.id.offlinesave_rel);
        saveText = (TextView) findViewById(R.id.offlinesave_txt);
        deleteLayout = (RelativeLayout) findViewById(R.id.offlinedelete_rel);
        deleteText = (TextView) findViewById(R.id.offlinedelete_txt);
        offlineListView = (ListView) findViewById(R.id.offlinedata_list);
        selectAllImage = (ImageView) findViewById(R.id.selectall_img);

        backLayout = (RelativeLayout) findViewById(R.id.back_rel);

        mealTypeSelectLayout = (RelativeLayout) findViewById(R.id.selec_mealtype_rel);
        mealType1Layout = (RelativeLayout) findViewById(R.id.mealtype_1);
        mealType2Layout = (RelativeLayout) findViewById(R.id.mealtype_2);
        mealType3Layout = (RelativeLayout) findViewById(R.id.mealtype_3);
        mealType4Layout = (RelativeLayout) findViewById(R.id.mealtype_4);
        mealType5Layout = (RelativeLayout) findViewById(R.id.mealtype_5);
        mealType6Layout = (RelativeLayout) findViewById(R.id.mealtype_6);
        mealType7Layout = (RelativeLayout) findViewById(R.id.mealtype_7);
        mealType8Layout = (RelativeLayout) findViewById(R.id.mealtype_8);
        mealType9Layout = (RelativeLayout) findViewById(R.id.mealtype_9);
        mealType10Layout = (RelativeLayout) findViewById(R.id.mealtype_10);
        mealType11Layout = (RelativeLayout) findViewById(R.id.mealtype_11);

        mealType1Text = (TextView) findViewById(R.id.mealtype_1_txt);
        mealType2Text = (TextView) findViewById(R.id.mealtype_2_txt);
        mealType3Text = (TextView) findViewById(R.id.mealtype_3_txt);
        mealType4Text = (TextView) findViewById(R.id.mealtype_4_txt);
        mealType5Text = (TextView) findViewById(R.id.mealtype_5_txt);
        mealType6Text = (TextView) findViewById(R.id.mealtype_6_txt);
        mealType7Text = (TextView) findViewById(R.id.mealtype_7_txt);
        mealType8Text = (TextView) findViewById(R.id.mealtype_8_txt);
        mealType9Text = (TextView) findViewById(R.id.mealtype_9_txt);
        mealType10Text = (TextView) findViewById(R.id.mealtype_10_txt);
        mealType11Text = (TextView) findViewById(R.id.mealtype_11_txt);

        bottomLayout = (RelativeLayout) findViewById(R.id.bottom);

        mealTypeSelectLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);

        backLayout.setOnClickListener(this);
        selectAllImage.setOnClickListener(this);

        mealType1Layout.setOnClickListener(this);
        mealType2Layout.setOnClickListener(this);
        mealType3Layout.setOnClickListener(this);
        mealType4Layout.setOnClickListener(this);
        mealType5Layout.setOnClickListener(this);
        mealType6Layout.setOnClickListener(this);
        mealType7Layout.setOnClickListener(this);
        mealType8Layout.setOnClickListener(this);
        mealType9Layout.setOnClickListener(this);
        mealType10Layout.setOnClickListener(this);
        mealType11Layout.setOnClickListener(this);

        saveLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
    }

    /**
     * Creates the database and network helpers, loads the offline rows, attaches the adapter and
     * reads the six thresholds from the range stored in SPManager.
     */
    @Override
    protected void logic() {
        dbTools = new DataBaseTools(OfflineMeasurementsActivity.this);
        requestApi = NetManager.getInstance().getRequestApi();

        loadOfflineData();
        // The adapter keeps a reference to this same list, so ticks made in the adapter change the
        // very objects that onClick later scans for selected rows.
        adapter = new OfflineDataAdapter(offlineData);
        offlineListView.setAdapter(adapter);

        preMin = SPManager.getBgRange().getPreMin();
        preMax = SPManager.getBgRange().getPreMax();
        preLow = SPManager.getBgRange().getPreLow();
        postMin = SPManager.getBgRange().getPostMin();
        postMax = SPManager.getBgRange().getPostMax();
        postLow = SPManager.getBgRange().getPostLow();
    }

    /**
     * Back first closes the meal-tag selector if it is open; only a press with the selector hidden
     * leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (mealTypeSelectorShown) {
            mealTypeSelectorShown = false;
            mealTypeSelectLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Handles clicks from the back button, select-all, the eleven selector buttons and the save
     * and delete buttons; the base class sees each click first.
     */
    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        super.onClick(v);
        switch (v.getId()) {
            case R.id.back_rel:
                finish();
                break;

            case R.id.selectall_img:
                mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory("click_event")
                        .setAction("Offline_SelectAll")
                        .build());
                // Toggles all rows at once: unticking greys out and disables save and delete,
                // ticking enables them. The list is then redrawn so every row's tick image follows
                // its selectStatus.
                if (allSelected) {
                    allSelected = false;
                    for (int i = 0; i < offlineData.size(); i++) {
                        offlineData.get(i).setSelectStatus(0);
                    }
                    selectAllImage.setImageDrawable(getDrawable(R.drawable.offlinedata_select_0));
                    saveLayout.setBackground(getDrawable(R.drawable.shape_button_saveofflinedata_gray));
                    saveText.setTextColor(Color.parseColor("#BFC4CD"));
                    deleteLayout.setBackground(getDrawable(R.drawable.button_logbook_delete_unselect));
                    deleteText.setTextColor(Color.parseColor("#BFC4CD"));
                    saveLayout.setClickable(false);
                    deleteLayout.setClickable(false);
                } else {
                    allSelected = true;
                    for (int i = 0; i < offlineData.size(); i++) {
                        offlineData.get(i).setSelectStatus(1);
                    }
                    selectAllImage.setImageDrawable(getDrawable(R.drawable.offlinedata_select_1));
                    saveLayout.setBackground(getDrawable(R.drawable.shape_button_saveofflinedata));
                    saveText.setTextColor(getResources().getColor(R.color.bg_white));
                    deleteLayout.setBackground(getDrawable(R.drawable.button_logbook_delete_selected));
                    deleteText.setTextColor(Color.parseColor("#E75A4D"));
                    saveLayout.setClickable(true);
                    deleteLayout.setClickable(true);
                }
                adapter.notifyDataSetChanged();
                break;

            // Each selector button stores its tag on the row at clickedPosition through
            // setMealTimeTag.
            case R.id.mealtype_1:
                setMealTimeTag(1);
                break;
            case R.id.mealtype_2:
                setMealTimeTag(2);
                break;
            case R.id.mealtype_3:
                setMealTimeTag(3);
                break;
            case R.id.mealtype_4:
                setMealTimeTag(4);
                break;
            case R.id.mealtype_5:
                setMealTimeTag(5);
                break;
            case R.id.mealtype_6:
                setMealTimeTag(6);
                break;
            case R.id.mealtype_7:
                setMealTimeTag(7);
                break;
            // The last four buttons map out of order: button 8 sets tag 11, button 9 tag 8, button
            // 10 tag 9 and button 11 tag 10. updateMealTypeViews applies the same mapping in
            // reverse, so for example tag 11 lights button 8.
            case R.id.mealtype_8:
                setMealTimeTag(11);
                break;
            case R.id.mealtype_9:
                setMealTimeTag(8);
                break;
            case R.id.mealtype_10:
                setMealTimeTag(9);
                break;
            case R.id.mealtype_11:
                setMealTimeTag(10);
                break;

            case R.id.offlinesave_rel:
                mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory("click_event")
                        .setAction("Offline_Save")
                        .build());
                // Both lists are cleared first so a repeated tap does not send rows from an
                // earlier save.
                selectedOfflineData.clear();
                bgResults.clear();
                for (int i = 0; i < offlineData.size(); i++) {
                    if (offlineData.get(i).getSelectStatus() == 1) {
                        selectedOfflineData.add(offlineData.get(i));
                    }
                }
                // Builds one record per ticked row: a fresh client id, an empty server id, zero
                // medication, insulin and exercise flags, measure type 3, device type "BG5", and
                // the row's value, time, tag and device id plus the signed-in user's id.
                for (int i = 0; i < selectedOfflineData.size(); i++) {
                    Data_TB_BGResult bgResult = new Data_TB_BGResult();
                    // This client id is later the key looked up in the server's BgMaps reply to
                    // find the record's server id.
                    bgResult.setClientBgDataUUID(Method.getManualInputBgDataId(getWifiMacAddress(), Method.getTS()));
                    bgResult.setServiceBgDataUUID("");
                    bgResult.setTakeMedsStatus(0);
                    bgResult.setTakeInsulinStatus(0);
                    bgResult.setExercisedStatus(0);
                    bgResult.setMeasureValue(selectedOfflineData.get(i).getMeasureValue());
                    bgResult.setMeasureTime(selectedOfflineData.get(i).getMeasureTime());
                    bgResult.setMeasureType(3);
                    bgResult.setMeasureTimeTag(selectedOfflineData.get(i).getMeasureTimeTag());
                    bgResult.setDeviceType("BG5");
                    bgResult.setmDeviceId(selectedOfflineData.get(i).getmDeviceId());
                    bgResult.setUserID(UserSPUtil.getUserID(this));
                    bgResults.add(bgResult);
                }
                // With nothing ticked no request is made and no loading dialog appears; otherwise
                // the dialog stays up until handleMessage handles 1118, 1119 or 1.
                if (bgResults.size() > 0) {
                    LoadingDialog.show(OfflineMeasurementsActivity.this, "", false);
                    uploadBloodGlucose(bgResults);
                }
                break;

            case R.id.offlinedelete_rel:
                mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory("click_event")
                        .setAction("Offline_Delete")
                        .build());
                // Deletion waits for confirmation; the work runs in the positive button's
                // listener.
                dialog = new MessageDialog(OfflineMeasurementsActivity.this);
                dialog.setMessage(getResources().getString(R.string.delete_offline));
                dialog.setPositiveButton(getResources().getString(R.string.delete), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        LoadingDialog.show(OfflineMeasurementsActivity.this, "", false);

                        // Ticked rows are collected at the moment the user confirms.
                        selectedOfflineData.clear();
                        for (int i = 0; i < offlineData.size(); i++) {
                            if (offlineData.get(i).getSelectStatus() == 1) {
                                selectedOfflineData.add(offlineData.get(i));
                            }
                        }
                        // Rows are removed one at a time by client id, and the loop stops at the
                        // first failed delete, leaving earlier deletes in place. Example: three
                        // ticked rows where the second fails give one removed row and code 2. With
                        // nothing ticked the flag stays false and code 2 is sent too;
                        // handleMessage has no case for 2, so it only dismisses the loading
                        // dialog. Code 1 reloads the list.
                        boolean deleteSuccess = false;
                        for (int i = 0; i < selectedOfflineData.size(); i++) {
                            deleteSuccess = dbTools.deleteData("TABLE_TB_OFFLINEDATA", "OFFLINEDATA_CLIENTID = '" + selectedOfflineData.get(i).getClientBgDataUUID() + "'");
                            if (!deleteSuccess) {
                                break;
                            }
                        }
                        if (deleteSuccess == true) {
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    }
                });
                dialog.setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
        }
    }

    // 获取本地BG离线数据
    private void loadOfflineData() {
        // Replaces offlineData with a new list from HistoryDataQuery; any adapter built earlier
        // still holds the old list.
        offlineData = com.ellelor.iglucopro.activity.history.dao.HistoryDataQuery.getInstance(OfflineMeasurementsActivity.this).getOfflineDataList();
    }

    // 设置餐时标签，并刷新列表
    private void setMealTimeTag(int tag) {
        // Writes the tag onto the row at clickedPosition and highlights the matching button at
        // once; the save handler later carries this tag into the upload as measureTimeTag.
        offlineData.get(clickedPosition).setMeasureTimeTag(tag);
        updateMealTypeViews(tag);

        // After 500 ms the selector is hidden and the list redrawn so the row shows its new label;
        // the delay keeps the highlighted button visible briefly before the selector closes.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mealTypeSelectLayout.setVisibility(View.GONE);
                mealTypeSelectorShown = false;
                adapter.notifyDataSetChanged();
            }
        }, 500);
    }

    // 获取wifi下的mac address
    private String getWifiMacAddress() {
        // Returns the Wi-Fi MAC address with its colons removed, e.g. "aa:bb:cc:dd:ee:ff" becomes
        // "aabbccddeeff", for building client record ids.
        WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = mWifiManager.getConnectionInfo();
        return info.getMacAddress().replaceAll(":", "");
    }

    // 准备更新餐时控件
    private void updateMealTypeViews(int tag) {
        // Highlights exactly one selector button for the given tag: its layout gets the selected
        // background and its label turns white, while all others get the unselected background and
        // the icon colour. Tags 1 to 7 light buttons 1 to 7, tag 8 lights button 9, 9 lights 10,
        // 10 lights 11 and 11 lights 8. A tag outside 1 to 11 matches no case and leaves the
        // previous highlight as it was.
        switch (tag) {
            case 1:
                mealType1Layout.setBackground(getDrawable(R.drawable.country_bg_selected));
                mealType2Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType3Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType4Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType5Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType6Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType7Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType8Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType9Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType10Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType1Text.setTextColor(getResources().getColor(R.color.bg_white));
                mealType2Text.setTextColor(getResources().getColor(R.color.icon));
                mealType3Text.setTextColor(getResources().getColor(R.color.icon));
                mealType4Text.setTextColor(getResources().getColor(R.color.icon));
                mealType5Text.setTextColor(getResources().getColor(R.color.icon));
                mealType6Text.setTextColor(getResources().getColor(R.color.icon));
                mealType7Text.setTextColor(getResources().getColor(R.color.icon));
                mealType8Text.setTextColor(getResources().getColor(R.color.icon));
                mealType9Text.setTextColor(getResources().getColor(R.color.icon));
                mealType10Text.setTextColor(getResources().getColor(R.color.icon));
                mealType11Text.setTextColor(getResources().getColor(R.color.icon));
                mealType11Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                break;

            case 2:
                mealType1Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType2Layout.setBackground(getDrawable(R.drawable.country_bg_selected));
                mealType3Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType4Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType5Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType6Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType7Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType8Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType9Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType10Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType1Text.setTextColor(getResources().getColor(R.color.icon));
                mealType2Text.setTextColor(getResources().getColor(R.color.bg_white));
                mealType3Text.setTextColor(getResources().getColor(R.color.icon));
                mealType4Text.setTextColor(getResources().getColor(R.color.icon));
                mealType5Text.setTextColor(getResources().getColor(R.color.icon));
                mealType6Text.setTextColor(getResources().getColor(R.color.icon));
                mealType7Text.setTextColor(getResources().getColor(R.color.icon));
                mealType8Text.setTextColor(getResources().getColor(R.color.icon));
                mealType9Text.setTextColor(getResources().getColor(R.color.icon));
                mealType10Text.setTextColor(getResources().getColor(R.color.icon));
                mealType11Text.setTextColor(getResources().getColor(R.color.icon));
                mealType11Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                break;

            case 3:
                mealType1Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType2Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType3Layout.setBackground(getDrawable(R.drawable.country_bg_selected));
                mealType4Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType5Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType6Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType7Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType8Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType9Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType10Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType1Text.setTextColor(getResources().getColor(R.color.icon));
                mealType2Text.setTextColor(getResources().getColor(R.color.icon));
                mealType3Text.setTextColor(getResources().getColor(R.color.bg_white));
                mealType4Text.setTextColor(getResources().getColor(R.color.icon));
                mealType5Text.setTextColor(getResources().getColor(R.color.icon));
                mealType6Text.setTextColor(getResources().getColor(R.color.icon));
                mealType7Text.setTextColor(getResources().getColor(R.color.icon));
                mealType8Text.setTextColor(getResources().getColor(R.color.icon));
                mealType9Text.setTextColor(getResources().getColor(R.color.icon));
                mealType10Text.setTextColor(getResources().getColor(R.color.icon));
                mealType11Text.setTextColor(getResources().getColor(R.color.icon));
                mealType11Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                break;

            case 4:
                mealType1Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType2Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType3Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType4Layout.setBackground(getDrawable(R.drawable.country_bg_selected));
                mealType5Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType6Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType7Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType8Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType9Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType10Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType1Text.setTextColor(getResources().getColor(R.color.icon));
                mealType2Text.setTextColor(getResources().getColor(R.color.icon));
                mealType3Text.setTextColor(getResources().getColor(R.color.icon));
                mealType4Text.setTextColor(getResources().getColor(R.color.bg_white));
                mealType5Text.setTextColor(getResources().getColor(R.color.icon));
                mealType6Text.setTextColor(getResources().getColor(R.color.icon));
                mealType7Text.setTextColor(getResources().getColor(R.color.icon));
                mealType8Text.setTextColor(getResources().getColor(R.color.icon));
                mealType9Text.setTextColor(getResources().getColor(R.color.icon));
                mealType10Text.setTextColor(getResources().getColor(R.color.icon));
                mealType11Text.setTextColor(getResources().getColor(R.color.icon));
                mealType11Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                break;

            case 5:
                mealType1Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType2Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType3Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType4Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType5Layout.setBackground(getDrawable(R.drawable.country_bg_selected));
                mealType6Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType7Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType8Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType9Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType10Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType1Text.setTextColor(getResources().getColor(R.color.icon));
                mealType2Text.setTextColor(getResources().getColor(R.color.icon));
                mealType3Text.setTextColor(getResources().getColor(R.color.icon));
                mealType4Text.setTextColor(getResources().getColor(R.color.icon));
                mealType5Text.setTextColor(getResources().getColor(R.color.bg_white));
                mealType6Text.setTextColor(getResources().getColor(R.color.icon));
                mealType7Text.setTextColor(getResources().getColor(R.color.icon));
                mealType8Text.setTextColor(getResources().getColor(R.color.icon));
                mealType9Text.setTextColor(getResources().getColor(R.color.icon));
                mealType10Text.setTextColor(getResources().getColor(R.color.icon));
                mealType11Text.setTextColor(getResources().getColor(R.color.icon));
                mealType11Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                break;

            case 6:
                mealType1Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType2Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType3Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType4Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType5Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType6Layout.setBackground(getDrawable(R.drawable.country_bg_selected));
                mealType7Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType8Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType9Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType10Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType1Text.setTextColor(getResources().getColor(R.color.icon));
                mealType2Text.setTextColor(getResources().getColor(R.color.icon));
                mealType3Text.setTextColor(getResources().getColor(R.color.icon));
                mealType4Text.setTextColor(getResources().getColor(R.color.icon));
                mealType5Text.setTextColor(getResources().getColor(R.color.icon));
                mealType6Text.setTextColor(getResources().getColor(R.color.bg_white));
                mealType7Text.setTextColor(getResources().getColor(R.color.icon));
                mealType8Text.setTextColor(getResources().getColor(R.color.icon));
                mealType9Text.setTextColor(getResources().getColor(R.color.icon));
                mealType10Text.setTextColor(getResources().getColor(R.color.icon));
                mealType11Text.setTextColor(getResources().getColor(R.color.icon));
                mealType11Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                break;

            case 7:
                mealType1Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType2Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType3Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType4Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType5Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType6Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType7Layout.setBackground(getDrawable(R.drawable.country_bg_selected));
                mealType8Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType9Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType10Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType1Text.setTextColor(getResources().getColor(R.color.icon));
                mealType2Text.setTextColor(getResources().getColor(R.color.icon));
                mealType3Text.setTextColor(getResources().getColor(R.color.icon));
                mealType4Text.setTextColor(getResources().getColor(R.color.icon));
                mealType5Text.setTextColor(getResources().getColor(R.color.icon));
                mealType6Text.setTextColor(getResources().getColor(R.color.icon));
                mealType7Text.setTextColor(getResources().getColor(R.color.bg_white));
                mealType8Text.setTextColor(getResources().getColor(R.color.icon));
                mealType9Text.setTextColor(getResources().getColor(R.color.icon));
                mealType10Text.setTextColor(getResources().getColor(R.color.icon));
                mealType11Text.setTextColor(getResources().getColor(R.color.icon));
                mealType11Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                break;

            case 8:
                mealType1Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType2Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType3Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType4Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType5Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType6Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType7Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType8Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                // Tag 8 lights the ninth button.
                mealType9Layout.setBackground(getDrawable(R.drawable.country_bg_selected));
                mealType10Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType1Text.setTextColor(getResources().getColor(R.color.icon));
                mealType2Text.setTextColor(getResources().getColor(R.color.icon));
                mealType3Text.setTextColor(getResources().getColor(R.color.icon));
                mealType4Text.setTextColor(getResources().getColor(R.color.icon));
                mealType5Text.setTextColor(getResources().getColor(R.color.icon));
                mealType6Text.setTextColor(getResources().getColor(R.color.icon));
                mealType7Text.setTextColor(getResources().getColor(R.color.icon));
                mealType8Text.setTextColor(getResources().getColor(R.color.icon));
                mealType9Text.setTextColor(getResources().getColor(R.color.bg_white));
                mealType10Text.setTextColor(getResources().getColor(R.color.icon));
                mealType11Text.setTextColor(getResources().getColor(R.color.icon));
                mealType11Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                break;

            case 9:
                mealType1Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType2Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType3Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType4Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType5Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType6Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType7Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType8Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType9Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType10Layout.setBackground(getDrawable(R.drawable.country_bg_selected));
                mealType1Text.setTextColor(getResources().getColor(R.color.icon));
                mealType2Text.setTextColor(getResources().getColor(R.color.icon));
                mealType3Text.setTextColor(getResources().getColor(R.color.icon));
                mealType4Text.setTextColor(getResources().getColor(R.color.icon));
                mealType5Text.setTextColor(getResources().getColor(R.color.icon));
                mealType6Text.setTextColor(getResources().getColor(R.color.icon));
                mealType7Text.setTextColor(getResources().getColor(R.color.icon));
                mealType8Text.setTextColor(getResources().getColor(R.color.icon));
                mealType9Text.setTextColor(getResources().getColor(R.color.icon));
                mealType10Text.setTextColor(getResources().getColor(R.color.bg_white));
                mealType11Text.setTextColor(getResources().getColor(R.color.icon));
                mealType11Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                break;

            case 10:
                mealType1Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType2Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType3Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType4Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType5Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType6Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType7Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType8Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType9Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType10Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType1Text.setTextColor(getResources().getColor(R.color.icon));
                mealType2Text.setTextColor(getResources().getColor(R.color.icon));
                mealType3Text.setTextColor(getResources().getColor(R.color.icon));
                mealType4Text.setTextColor(getResources().getColor(R.color.icon));
                mealType5Text.setTextColor(getResources().getColor(R.color.icon));
                mealType6Text.setTextColor(getResources().getColor(R.color.icon));
                mealType7Text.setTextColor(getResources().getColor(R.color.icon));
                mealType8Text.setTextColor(getResources().getColor(R.color.icon));
                mealType9Text.setTextColor(getResources().getColor(R.color.icon));
                mealType10Text.setTextColor(getResources().getColor(R.color.icon));
                mealType11Text.setTextColor(getResources().getColor(R.color.bg_white));
                // Tag 10 lights the eleventh button.
                mealType11Layout.setBackground(getDrawable(R.drawable.country_bg_selected));
                break;

            case 11:
                mealType1Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType2Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType3Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType4Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType5Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType6Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType7Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                // Tag 11 lights the eighth button.
                mealType8Layout.setBackground(getDrawable(R.drawable.country_bg_selected));
                mealType9Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType10Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType11Layout.setBackground(getDrawable(R.drawable.mealtype_button_unselect));
                mealType1Text.setTextColor(getResources().getColor(R.color.icon));
                mealType2Text.setTextColor(getResources().getColor(R.color.icon));
                mealType3Text.setTextColor(getResources().getColor(R.color.icon));
                mealType4Text.setTextColor(getResources().getColor(R.color.icon));
                mealType5Text.setTextColor(getResources().getColor(R.color.icon));
                mealType6Text.setTextColor(getResources().getColor(R.color.icon));
                mealType7Text.setTextColor(getResources().getColor(R.color.icon));
                mealType8Text.setTextColor(getResources().getColor(R.color.bg_white));
                mealType9Text.setTextColor(getResources().getColor(R.color.icon));
                mealType10Text.setTextColor(getResources().getColor(R.color.icon));
                mealType11Text.setTextColor(getResources().getColor(R.color.icon));
                break;
        }
    }

    // 选择餐时标签布局显示与刷新
    private void showMealTypeSelector(int currentTag) {
        // Opens the selector with the row's current tag already highlighted; a button tap, via
        // setMealTimeTag, or Back closes it again.
        mealTypeSelectLayout.setVisibility(View.VISIBLE);
        mealTypeSelectorShown = true;
        updateMealTypeViews(currentTag);
    }

    // 上传离线数据至服务器
    public void uploadBloodGlucose(ArrayList<Data_TB_BGResult> bgResults) {
        // Sends all records as one JSON array and, on success, stores each record locally with its
        // server id. Headers carry the user's name and access token plus the app version, OS
        // release, phone model, device id and language.
        requestHeaders.put("UserName", UserSPUtil.getUserName(OfflineMeasurementsActivity.this));
        requestHeaders.put("AccessToken", UserSPUtil.getAccesstoken(OfflineMeasurementsActivity.this));
        requestHeaders.put("AppVersion", MyApplication.appVersionTag);
        requestHeaders.put("PhoneOS", Build.VERSION.RELEASE);
        requestHeaders.put("PhoneModel", Build.MODEL);
        requestHeaders.put("PhoneID", Method.getDeviceID(context));
        requestHeaders.put("PhoneLanguage", Locale.getDefault().getLanguage());
        Gson gson = new Gson();
        String strJson = gson.toJson(bgResults);
        // The JSON text goes out with the octet-stream media type.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), strJson);
        // enqueue runs the call asynchronously; the loading dialog shown by the save handler stays
        // up until one of the result codes is handled.
        requestApi.uploadBloodGlucoseData(requestHeaders, requestBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Expected reply: an object with an integer errno and a data field whose
                    // string form is JSON holding BgMaps, itself a JSON object from client id to
                    // server id; each level is parsed from its string form. On a non-2xx status
                    // Retrofit's body() is null, so the resulting exception reaches the catch and
                    // reports 1119.
                    String strResult = new String(response.body().bytes());
                    JSONTokener jsonParser = new JSONTokener(strResult);
                    JSONObject resultJsonObject = (JSONObject) jsonParser.nextValue();

                    int errno = resultJsonObject.getInt("errno");
                    String data = resultJsonObject.getString("data");

                    // Any non-zero errno counts as failure and leaves the database untouched.
                    if (errno == 0) {
                        jsonParser = new JSONTokener(data);
                        JSONObject dataJsonObject = (JSONObject) jsonParser.nextValue();
                        String bgMaps = dataJsonObject.getString("BgMaps");
                        jsonParser = new JSONTokener(bgMaps);
                        JSONObject idJsonObject = (JSONObject) jsonParser.nextValue();

                        // Each record takes its server id from BgMaps under its own client id; a
                        // missing key throws and reports 1119. Inserting stops at the first failed
                        // insert, keeping earlier inserts, and reports 1119; only when every
                        // insert succeeds is 1118 sent, which removes the offline rows.
                        boolean allInsertSucc = false;

                        for (int i = 0; i < bgResults.size(); i++) {
                            bgResults.get(i).setServiceBgDataUUID(idJsonObject.getString(bgResults.get(i).getClientBgDataUUID()));
                            allInsertSucc = dbTools.addData("TABLE_TB_BGRESULT", bgResults.get(i));
                            if (!allInsertSucc) {
                                break;
                            }
                        }
                        if (allInsertSucc) {
                            handler.sendEmptyMessage(1118);
                        } else {
                            handler.sendEmptyMessage(1119);
                        }
                    } else {
                        handler.sendEmptyMessage(1119);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1119);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handler.sendEmptyMessage(1119);
            }
        });
    }

    /**
     * Handles the result codes: 1 reloads the list, 1118 removes the uploaded rows and reloads,
     * 1119 reports an upload failure; any other code, 2 included, only dismisses the loading
     * dialog.
     */
    @Override
    protected void handleMessage(int pid, int userID, int connectID, Object bg, Message msg) {
        switch (msg.what) {
            case 1:
                LoadingDialog.dismiss();
                // A new adapter is built because offlineData now refers to a new list; the bottom
                // bar is hidden once no rows remain.
                offlineData = com.ellelor.iglucopro.activity.history.dao.HistoryDataQuery.getInstance(OfflineMeasurementsActivity.this).getOfflineDataList();
                adapter = new OfflineDataAdapter(offlineData);
                offlineListView.setAdapter(adapter);
                if (offlineData.size() == 0) {
                    bottomLayout.setVisibility(View.GONE);
                }
                break;

            case 1118:
                // Reached only after every record was stored locally. Removes the rows captured in
                // selectedOfflineData by client id, stopping at the first failed delete. On
                // success it reloads as case 1 does; on failure it sends code 1, which also
                // reloads, so either way the list shows the rows still in the table. Example:
                // three uploaded rows with a failure on the second leave rows two and three
                // listed.
                boolean deleteSucc = false;
                for (int i = 0; i < selectedOfflineData.size(); i++) {
                    deleteSucc = dbTools.deleteData("TABLE_TB_OFFLINEDATA", "OFFLINEDATA_CLIENTID = '" + selectedOfflineData.get(i).getClientBgDataUUID() + "'");
                    if (!deleteSucc) {
                        break;
                    }
                }
                if (deleteSucc == true) {
                    LoadingDialog.dismiss();
                    offlineData = com.ellelor.iglucopro.activity.history.dao.HistoryDataQuery.getInstance(OfflineMeasurementsActivity.this).getOfflineDataList();
                    adapter = new OfflineDataAdapter(offlineData);
                    offlineListView.setAdapter(adapter);
                    if (offlineData.size() == 0) {
                        bottomLayout.setVisibility(View.GONE);
                    }
                } else {
                    handler.sendEmptyMessage(1);
                }
                break;

            case 1119:
                LoadingDialog.dismiss();
                // Fixed English text, not a string resource.
                Toast.makeText(OfflineMeasurementsActivity.this, "Upload Failed", Toast.LENGTH_SHORT).show();
                break;

            default:
                LoadingDialog.dismiss();
                break;
        }
    }

    /**
     * Draws one row per offline reading and feeds the user's choices back: tick taps change
     * selectStatus on the shared objects and refresh the save and delete buttons, and tag taps
     * record clickedPosition and open the selector.
     */
    class OfflineDataAdapter extends BaseAdapter {
        /**
         * The list object passed in at construction; a later reassignment of offlineData does not
         * reach it, which is why the activity builds a new adapter after each reload.
         */
        private ArrayList<Data_TB_OfflineData> items;
        private LayoutInflater inflater;
        /**
         * Views of the row currently being built; overwritten on each getView call and used only
         * within it.
         */
        private RelativeLayout selectLayout;
        private RelativeLayout mealTypeLayout;
        private ImageView selectImage;
        private TextView valueText;
        private TextView unitText;
        private TextView timeText;
        private TextView mealTypeText;

        public OfflineDataAdapter(ArrayList<Data_TB_OfflineData> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is ignored, so no row inherits
            // state from a recycled view.
            View view = inflater.inflate(R.layout.item_offlinedata, parent, false);

            selectImage = (ImageView) view.findViewById(R.id.select_img);
            valueText = (TextView) view.findViewById(R.id.bg_value);
            unitText = (TextView) view.findViewById(R.id.unit);
            timeText = (TextView) view.findViewById(R.id.bg_time);
            mealTypeText = (TextView) view.findViewById(R.id.mealtype);
            selectLayout = (RelativeLayout) view.findViewById(R.id.select_rel);
            mealTypeLayout = (RelativeLayout) view.findViewById(R.id.mealtype_rel);

            // selectStatus 0 shows the empty tick; any other value shows the filled one.
            if (items.get(position).getSelectStatus() == 0) {
                selectImage.setImageDrawable(getDrawable(R.drawable.offlinedata_select_0));
            } else {
                selectImage.setImageDrawable(getDrawable(R.drawable.offlinedata_select_1));
            }

            // Read again for every row, so a unit change saved in SPManager shows on the next
            // redraw.
            unit = SPManager.getUnit().getBloodSugar();
            unitText.setText(unit);

            // Display BG value
            if (unit.equals("mg/dL")) {
                valueText.setText("" + items.get(position).getMeasureValue());

                // After-meal tags are coloured by the post-meal range
                if (items.get(position).getMeasureTimeTag() == 2 ||
                        items.get(position).getMeasureTimeTag() == 4 ||
                        items.get(position).getMeasureTimeTag() == 6 ||
                        items.get(position).getMeasureTimeTag() == 8) {
                    // After-meal bands on the raw value: above postMax yellow, postMin up to
                    // postMax green, postLow up to below postMin red, below postLow dark red.
                    // Example with postLow 70, postMin 80 and postMax 180: 190 is yellow, 180
                    // green, 75 red, 70 red and 69 dark red.
                    if (items.get(position).getMeasureValue() <= postMax) {
                        if (items.get(position).getMeasureValue() <= postMax &&
                                items.get(position).getMeasureValue() >= postMin) {
                            valueText.setTextColor(getResources().getColor(R.color.igluco_green));
                        } else if (items.get(position).getMeasureValue() < postMin &&
                                items.get(position).getMeasureValue() >= postLow) {
                            valueText.setTextColor(getResources().getColor(R.color.igluco_red));
                        } else if (items.get(position).getMeasureValue() < postLow) {
                            valueText.setTextColor(getResources().getColor(R.color.igluco_darkred));
                        }
                    } else {
                        valueText.setTextColor(getResources().getColor(R.color.igluco_yellow));
                    }
                } else {
                    // Other tags are coloured by the pre-meal range
                    if (items.get(position).getMeasureValue() <= preMax) {
                        // Within preMax the pre-meal bands run green from preMin up, red from
                        // preLow up to below preMin and dark red below preLow; values above preMax
                        // took the yellow branch. This applies to tags 1, 3, 5, 7, 9, 10, 11 and
                        // any other tag.
                        if (items.get(position).getMeasureValue() <= preMax &&
                                items.get(position).getMeasureValue() >= preMin) {
                            valueText.setTextColor(getResources().getColor(R.color.igluco_green));
                        } else if (items.get(position).getMeasureValue() < preMin &&
                                items.get(position).getMeasureValue() >= preLow) {
                            valueText.setTextColor(getResources().getColor(R.color.igluco_red));
                        } else if (items.get(position).getMeasureValue() < preLow) {
                            valueText.setTextColor(getResources().getColor(R.color.igluco_darkred));
                        }
                    } else {
                        valueText.setTextColor(getResources().getColor(R.color.igluco_yellow));
                    }
                }
            } else {
                // Shows the value converted by Method.getBgmgTommlo, and the thresholds pass
                // through the same method so both sides of each comparison are in the displayed
                // scale.
                valueText.setText("" + Method.getBgmgTommlo(items.get(position).getMeasureValue()));

                // After-meal tags are coloured by the post-meal range
                if (items.get(position).getMeasureTimeTag() == 2 ||
                        items.get(position).getMeasureTimeTag() == 4 ||
                        items.get(position).getMeasureTimeTag() == 6 ||
                        items.get(position).getMeasureTimeTag() == 8) {
                    // Same band order as the mg/dL after-meal branch, compared on the converted
                    // numbers.
                    if (Method.getBgmgTommlo(items.get(position).getMeasureValue()) <= Method.getBgmgTommlo(postMax)) {
                        if (Method.getBgmgTommlo(items.get(position).getMeasureValue()) <= Method.getBgmgTommlo(postMax) &&
                                Method.getBgmgTommlo(items.get(position).getMeasureValue()) >= Method.getBgmgTommlo(postMin)) {
                            valueText.setTextColor(getResources().getColor(R.color.igluco_green));
                        } else if (Method.getBgmgTommlo(items.get(position).getMeasureValue()) < Method.getBgmgTommlo(postMin) &&
                                Method.getBgmgTommlo(items.get(position).getMeasureValue()) >= Method.getBgmgTommlo(postLow)) {
                            valueText.setTextColor(getResources().getColor(R.color.igluco_red));
                        } else if (Method.getBgmgTommlo(items.get(position).getMeasureValue()) < Method.getBgmgTommlo(postLow)) {
                            valueText.setTextColor(getResources().getColor(R.color.igluco_darkred));
                        }
                    } else {
                        valueText.setTextColor(getResources().getColor(R.color.igluco_yellow));
                    }
                } else {
                    // Other tags are coloured by the pre-meal range
                    if (Method.getBgmgTommlo(items.get(position).getMeasureValue()) >= Method.getBgmgTommlo(preMax)) {
                        // This branch tests the top band first with >=, so a converted value equal
                        // to the converted preMax is coloured yellow; below that the green, red
                        // and dark red bands follow in the usual order.
                        valueText.setTextColor(getResources().getColor(R.color.igluco_yellow));
                    } else if (Method.getBgmgTommlo(items.get(position).getMeasureValue()) < Method.getBgmgTommlo(preMax) &&
                            Method.getBgmgTommlo(items.get(position).getMeasureValue()) >= Method.getBgmgTommlo(preMin)) {
                        valueText.setTextColor(getResources().getColor(R.color.igluco_green));
                    } else if (Method.getBgmgTommlo(items.get(position).getMeasureValue()) < Method.getBgmgTommlo(preMin) &&
                            Method.getBgmgTommlo(items.get(position).getMeasureValue()) >= Method.getBgmgTommlo(preLow)) {
                        valueText.setTextColor(getResources().getColor(R.color.igluco_red));
                    } else if (Method.getBgmgTommlo(items.get(position).getMeasureValue()) < Method.getBgmgTommlo(preLow)) {
                        valueText.setTextColor(getResources().getColor(R.color.igluco_darkred));
                    }
                }
            }

            // Display measure time
            timeText.setText(Method.getTs2String(items.get(position).getMeasureTime(), "EE MM/dd/yyyy hh:mm aa"));

            // Display meal type
            switch (items.get(position).getMeasureTimeTag()) {
                // Tags 1 to 11 each select a label string; the same numbering drives the selector
                // mapping and the pre/after-meal colour choice. A tag outside 1 to 11 leaves the
                // label as inflated from the layout.
                case 1:
                    mealTypeText.setText(getResources().getString(R.string.Befor_Breakfast));
                    break;
                case 2:
                    mealTypeText.setText(getResources().getString(R.string.After_Breakfast));
                    break;
                case 3:
                    mealTypeText.setText(getResources().getString(R.string.Befor_Lunch));
                    break;
                case 4:
                    mealTypeText.setText(getResources().getString(R.string.After_Lunch));
                    break;
                case 5:
                    mealTypeText.setText(getResources().getString(R.string.Befor_Dinner));
                    break;
                case 6:
                    mealTypeText.setText(getResources().getString(R.string.After_Dinner));
                    break;
                case 7:
                    mealTypeText.setText(getResources().getString(R.string.bedtime));
                    break;
                case 8:
                    mealTypeText.setText(getResources().getString(R.string.After_Snack));
                    break;
                case 9:
                    mealTypeText.setText(getResources().getString(R.string.Random));
                    break;
                case 10:
                    mealTypeText.setText(getResources().getString(R.string.Fasting));
                    break;
                case 11:
                    mealTypeText.setText(getResources().getString(R.string.nighttime));
                    break;
            }

            // Toggles this row's tick, then counts ticked rows across the whole list to enable or
            // grey out save and delete; e.g. unticking the last of two ticked rows gives a count
            // of 0 and disables both. Unticking also clears allSelected and resets the select-all
            // image, while ticking never sets them.
            selectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (items.get(position).getSelectStatus() == 0) {
                        items.get(position).setSelectStatus(1);
                    } else {
                        items.get(position).setSelectStatus(0);
                        allSelected = false;
                        selectAllImage.setImageDrawable(getDrawable(R.drawable.offlinedata_select_0));
                    }
                    int checkedNum = 0;
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).getSelectStatus() == 1) {
                            checkedNum++;
                        }
                    }
                    if (checkedNum != 0) {
                        saveLayout.setBackground(getDrawable(R.drawable.shape_button_saveofflinedata));
                        saveText.setTextColor(getResources().getColor(R.color.bg_white));
                        deleteLayout.setBackground(getDrawable(R.drawable.button_logbook_delete_selected));
                        deleteText.setTextColor(Color.parseColor("#E75A4D"));
                        saveLayout.setClickable(true);
                        deleteLayout.setClickable(true);
                    } else {
                        saveLayout.setBackground(getDrawable(R.drawable.shape_button_saveofflinedata_gray));
                        saveText.setTextColor(Color.parseColor("#BFC4CD"));
                        deleteLayout.setBackground(getDrawable(R.drawable.button_logbook_delete_unselect));
                        deleteText.setTextColor(Color.parseColor("#BFC4CD"));
                        saveLayout.setClickable(false);
                        deleteLayout.setClickable(false);
                    }
                    // Redraws so the tick image follows the new selectStatus.
                    OfflineDataAdapter.this.notifyDataSetChanged();
                }
            });

            mealTypeLayout.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("InvalidAnalyticsName")
                @Override
                public void onClick(View v) {
                    mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                            .setCategory("click_event")
                            .setAction("Offline_ChangeMealTime")
                            .build());
                    // Stores this row's position for setMealTimeTag, then opens the selector with
                    // the row's current tag highlighted; position is final so the listener always
                    // refers to the row it was built for.
                    clickedPosition = position;
                    showMealTypeSelector(items.get(position).getMeasureTimeTag());
                }
            });
            return view;
        }
    }
}
