/*
 * Records one blood glucose reading typed in by hand, with its meal tag, measurement time,
 * medicines, insulin, exercise, up to five food entries with photos and a voice memo, and then
 * saves it. initLayout finds and wires the views; logic then loads the stored target ranges, unit
 * and active prescriptions and sets the defaults. onClick and onActivityResult handle the user's
 * actions. On save, buildBgResult turns the form into a Data_TB_BGResult. When online, any voice
 * memo is uploaded first and uploadBgData then posts the reading and stores it locally with the
 * server identifiers; offline, the reading is stored locally without them. Upload and save
 * outcomes come back as message codes to ActivityHandler, which closes the loading dialog, falls
 * back to the local save (1119) or returns to MainActivity (1118).
 */
package com.ellelor.iglucopro.activity.resultpage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.resultpage.medicine.MedicineQuery;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoopView.LoopItemListener;
import com.ellelor.iglucopro.customview.LoopView.LoopView;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_BGResult;
import com.ellelor.iglucopro.datebase.Data_TB_Exercised;
import com.ellelor.iglucopro.datebase.Data_TB_Food;
import com.ellelor.iglucopro.datebase.Data_TB_Prescription;
import com.ellelor.iglucopro.datebase.Data_TB_RecordMeds;
import com.ellelor.iglucopro.net.CommCloudBG;
import com.ellelor.iglucopro.net.NetManager;
import com.ellelor.iglucopro.net.RequestApi;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.AndroidBug5497Workaround;
import com.ellelor.iglucopro.util.HiddenAnimUtils;
import com.ellelor.iglucopro.util.Method;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ManualInputActivity extends BasicActivity {
    /**
     * Runs the outcomes of photo, voice and record uploads on this activity. It holds the activity
     * only through a weak reference and drops a message once that reference is cleared. Every
     * change goes through the activity's fields, so the codes below are the protocol shared by
     * this handler, CommCloudBG and uploadBgData.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<ManualInputActivity> mActivity;

        public ActivityHandler(ManualInputActivity activity) {
            mActivity = new WeakReference<ManualInputActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ManualInputActivity activity = mActivity.get();
            if (null == activity) {
                return;
            }

            // Messages posted with sendEmptyMessage carry an empty bundle, so fileName is null for
            // them. Only the upload-success cases read it, and there it is the file name returned
            // for the upload.
            Bundle bundle = msg.getData();
            String fileName = bundle.getString("url");

            switch (msg.what) {
                // A food photo was uploaded. The returned name is stored both as the single url
                // and as a one-element list. The compressed local copy is renamed to
                // mediaDirectory plus that name, and both the data and the section view are
                // pointed at the renamed file, so the local file and the server name match. Cases
                // 1108, 1110, 1112 and 1114 repeat this for food entries two to five.
                case 1106: // food photo 1 uploaded
                    activity.food1Data.setUrl(fileName);
                    List<String> urlFood1 = new ArrayList<>();
                    urlFood1.add(fileName);
                    activity.food1Data.setFoodUrl(urlFood1);
                    Method.renameFile(activity.food1Data.getFoodPath(), activity.mediaDirectory + fileName);
                    activity.food1Data.setFoodPath(activity.mediaDirectory + fileName);
                    activity.foodTag1Section.setPath(activity.mediaDirectory + fileName);
                    LoadingDialog.dismiss();
                    break;
                // The photo keeps the local path set in onActivityResult, so after a failed upload
                // food1Data still refers to the saved picture.
                case 1107:
                    LoadingDialog.dismiss();
                    break;

                case 1108: // food photo 2 uploaded
                    activity.food2Data.setUrl(fileName);
                    List<String> urlFood2 = new ArrayList<>();
                    urlFood2.add(fileName);
                    activity.food2Data.setFoodUrl(urlFood2);
                    Method.renameFile(activity.food2Data.getFoodPath(), activity.mediaDirectory + fileName);
                    activity.food2Data.setFoodPath(activity.mediaDirectory + fileName);
                    activity.foodTag2Section.setPath(activity.mediaDirectory + fileName);
                    LoadingDialog.dismiss();
                    break;
                case 1109:
                    LoadingDialog.dismiss();
                    break;

                case 1110: // food photo 3 uploaded
                    activity.food3Data.setUrl(fileName);
                    List<String> urlFood3 = new ArrayList<>();
                    urlFood3.add(fileName);
                    activity.food3Data.setFoodUrl(urlFood3);
                    Method.renameFile(activity.food3Data.getFoodPath(), activity.mediaDirectory + fileName);
                    activity.food3Data.setFoodPath(activity.mediaDirectory + fileName);
                    activity.foodTag3Section.setPath(activity.mediaDirectory + fileName);
                    LoadingDialog.dismiss();
                    break;
                case 1111:
                    LoadingDialog.dismiss();
                    break;

                case 1112: // food photo 4 uploaded
                    activity.food4Data.setUrl(fileName);
                    List<String> urlFood4 = new ArrayList<>();
                    urlFood4.add(fileName);
                    activity.food4Data.setFoodUrl(urlFood4);
                    Method.renameFile(activity.food4Data.getFoodPath(), activity.mediaDirectory + fileName);
                    activity.food4Data.setFoodPath(activity.mediaDirectory + fileName);
                    activity.foodTag4Section.setPath(activity.mediaDirectory + fileName);
                    LoadingDialog.dismiss();
                    break;
                case 1113:
                    LoadingDialog.dismiss();
                    break;

                case 1114: // food photo 5 uploaded
                    activity.food5Data.setUrl(fileName);
                    List<String> urlFood5 = new ArrayList<>();
                    urlFood5.add(fileName);
                    activity.food5Data.setFoodUrl(urlFood5);
                    Method.renameFile(activity.food5Data.getFoodPath(), activity.mediaDirectory + fileName);
                    activity.food5Data.setFoodPath(activity.mediaDirectory + fileName);
                    activity.foodTag5Section.setPath(activity.mediaDirectory + fileName);
                    LoadingDialog.dismiss();
                    break;
                case 1115:
                    LoadingDialog.dismiss();
                    break;

                // The voice memo was uploaded. bgResult is added to bgResults before uploadBgData
                // is called, because that method serializes the whole bgResults list. The
                // attachment path is set on the same object after it is added, so the path is
                // still part of what gets stored.
                case 1116: // voice memo uploaded
                    List<String> urlAttach = new ArrayList<>();
                    urlAttach.add(fileName);
                    activity.bgResult.setVoiceAttach(urlAttach);
                    activity.bgResult.setVoiceAttachUrl(urlAttach.get(0));
                    activity.bgResults.add(activity.bgResult);
                    Method.renameFile(activity.memoLayout.getVoicePath(), activity.mediaDirectory + fileName);
                    activity.bgResult.setVoiceAttachPath(activity.mediaDirectory + fileName);
                    activity.uploadBgData();
                    break;
                // A failed voice upload does not stop the save; the reading is still stored
                // locally through case 1119.
                case 1117: // voice memo upload failed
                    LoadingDialog.dismiss();
                    activity.handler.sendEmptyMessage(1119);
                    break;
                // Last step of every successful save, whether local or uploaded. The static
                // medicine and insulin lists shared with AddMedicineLayout and AddInsulinLayout
                // are emptied so the next form starts blank. MainActivity is then started and this
                // activity finishes.
                case 1118: // record saved
                    LoadingDialog.dismiss();
                    AddMedicineLayout.medicines.clear();
                    AddInsulinLayout.insulinList.clear();
                    MyApplication.loggedIn = true;
                    activity.startActivity(new Intent(activity, MainActivity.class));
                    activity.finish();
                    break;
                // Local save. The server UUID is blanked and the reading is inserted, then each
                // medicine or insulin record, food entry and exercise is inserted, linked to the
                // reading's client UUID and given its measure time. A child UUID is a prefix, then
                // its list index, then the reading's UUID. Each loop stops at its first failed
                // insert. Food and exercise inserts are both tried even if one of them failed, and
                // 1118 is sent only when every insert succeeded.
                case 1119: // upload failed, save locally
                    activity.bgResult.setServiceBgDataUUID("");
                    boolean result = activity.dataBaseTools.addData("TABLE_TB_BGRESULT", activity.bgResult);
                if (result) {
                    boolean resultMedsList = true;
                    // An empty list leaves the flag true, so a reading with no medicine records
                    // goes straight on to the foods.
                    if (activity.bgResult.getMedMaps().size() > 0) {
                        resultMedsList = false;
                        for (int i = 0; i < activity.bgResult.getMedMaps().size(); i++) {
                            activity.bgResult.getMedMaps().get(i).setServiceMedMapUUID("");
                            activity.bgResult.getMedMaps().get(i).setBgDateUUID(activity.bgResult.getClientBgDataUUID());
                            activity.bgResult.getMedMaps().get(i).setTs(activity.bgResult.getMeasureTime());
                            if (activity.bgResult.getMedMaps().get(i).getType() == 1) {
                                // The index i counts across medicines and insulin together. One
                                // medicine followed by one insulin gives "medicine0" and
                                // "insulin1", each followed by the reading's UUID, which is the
                                // same numbering buildBgResult uses.
                                activity.bgResult.getMedMaps()
                                        .get(i)
                                        .setClientMedMapUUID("medicine" + i + activity.bgResult.getClientBgDataUUID());
                            } else {
                                activity.bgResult.getMedMaps()
                                        .get(i)
                                        .setClientMedMapUUID("insulin" + i + activity.bgResult.getClientBgDataUUID());
                            }

                            resultMedsList = activity.dataBaseTools.addData("TABLE_TB_RECORDMEDS", activity.bgResult.getMedMaps().get(i));
                            if (!resultMedsList) {
                                break;
                            }
                        }
                    }
                    if (resultMedsList) {
                        boolean resultFoodList = true;
                        if (activity.bgResult.getFoodDatas().size() > 0) {
                            resultFoodList = false;
                            for (int i = 0; i < activity.bgResult.getFoodDatas().size(); i++) {
                                activity.bgResult.getFoodDatas().get(i).setServiceFoodDataUUID("");
                                activity.bgResult.getFoodDatas().get(i).setBgDataId(activity.bgResult.getClientBgDataUUID());
                                activity.bgResult.getFoodDatas().get(i).setTs(activity.bgResult.getMeasureTime());
                                resultFoodList = activity.dataBaseTools.addData("TABLE_TB_FOOD", activity.bgResult.getFoodDatas().get(i));
                                if (!resultFoodList) {
                                    break;
                                }
                            }
                        }
                        boolean resultExercisedList = true;
                        if (activity.bgResult.getExerciseds().size() > 0) {
                            resultExercisedList= false;
                            for (int i = 0; i < activity.bgResult.getExerciseds().size(); i++) {
                                activity.bgResult.getExerciseds().get(i).setServiceExercisedDataUUID("");
                                activity.bgResult.getExerciseds().get(i).setIsActive(1);
                                activity.bgResult.getExerciseds().get(i).setBGDataID(activity.bgResult.getClientBgDataUUID());
                                // Replaces the "sport" identifier set in buildBgResult with one
                                // that also carries the index, in the same style as the medicine
                                // identifiers.
                                activity.bgResult.getExerciseds().get(i).setClientExercisedDataUUID("sport" + i + activity.bgResult.getClientBgDataUUID());
                                resultExercisedList = activity.dataBaseTools.addData("TABLE_TB_EXERCISED", activity.bgResult.getExerciseds().get(i));
                                if (!resultExercisedList) {
                                    break;
                                }
                            }
                        }
                        // MyApplication.initialized is set here, on the local path only; the
                        // upload path in uploadBgData sends 1118 without setting it.
                        if (resultFoodList && resultExercisedList) {
                            MyApplication.initialized = true;
                            activity.handler.sendEmptyMessage(1118);
                        }
                    }
                }
                break;
                // Shown when two medicine entries have the same brand name and the same dose; the
                // duplicate check is in onClick's save branch.
                case 11190: // same medicine dose entered twice
                    activity.showMessageDialog(activity.getResources().getString(R.string.same_medicine_dose));
                    break;
                case 11191: // same insulin dose entered twice
                    activity.showMessageDialog(activity.getResources().getString(R.string.same_insulin_dose));
                    break;
                // Any code not listed above just closes the loading dialog.
                default:
                    LoadingDialog.dismiss();
                    break;
            }
        }
    }

    /**
     * Created in logic, so anything that posts to it has to run after logic.
     */
    private ManualInputActivity.ActivityHandler handler;

    /**
     * Kept scrolled to the top when the screen is built; the food sections grow inside it when
     * they are revealed.
     */
    private ScrollView scrollView = null;
    private RelativeLayout
            foodTag0Layout,
            cancelLayout,
            saveLayout,
            measureTimeLayout,//测量时间
            medsLayout,//药物按钮
            ovalLayout,//圆背景
            insulinLayout,//胰岛素按钮
            exercisedLayout,//运动按钮
            changeMealTypeLayout,
            backgroundLayout,
            titleLayout;
    /**
     * overlay and exercisedPicker are static so that the static showOverlay and hideOverlay can
     * reach them without an instance. Each new instance assigns them again in initLayout.
     */
    private static RelativeLayout overlay;

    private LinearLayout
            datetimePicker,
            mealTypeLoop;
    private static LinearLayout exercisedPicker;

    private TextView
            medsLabel,//药物
            saveLabel,//保存
            mealTypeText,
            targetRangeLabel;//目标
    private TextView insulinLabel,//胰岛素
            doneTopText,
        doneLabel,//完成
        measureTimeLabel,//时间
        exercisedLabel,//运动
        targetMsgLabel,
        okLabel;

    private EditText bgInput;
    private TextView unitLabel;
    private ImageView medsIcon,//药物
            insulinIcon,//胰岛素
            exercisedIcon;//运动
    private NumberPicker hourPicker,minPicker;

    private DatePicker datePicker;
    private TimePicker timePicker;

    private DataBaseTools dataBaseTools;

    private ArrayList<Data_TB_RecordMeds> medRecords = new ArrayList<>();

    private Data_TB_BGResult bgResult;
    private ArrayList<Data_TB_BGResult> bgResults;
    /**
     * Folder on external storage that holds the renamed food photos and voice memo; logic creates
     * it if it is missing.
     */
    public String mediaDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GlucoCareMedia/";

    ArrayList<String> mealTypeNames = new ArrayList<>();

    /**
     * Default label only. logic replaces it with the localized name of the meal tag derived from
     * the clock whenever that tag is 1 to 11.
     */
    private String mealTypeName = "After Dinner";
    private String pickedDate,pickedTime,pickedClock;

    /**
     * States of the three tag buttons. buildBgResult uses them both as the stored status flags and
     * to decide whose section data is included.
     */
    private boolean hasMeds = false;
    private boolean hasInsulin = false;
    private boolean hasExercised = false;
    /**
     * Set once in initLayout from the network state at creation time; the save branch checks the
     * network again on its own.
     */
    private boolean networkConnected = true;

    /**
     * Chooses the keyboard type, the caps in the text watcher, the range display and whether the
     * saved value is converted from mmol/L.
     */
    private int unitType = 0;//0:mg/dL ; 1:mmol/L
    private int insulinHeight,medsHeight,exercisedHeight,foodHeight;
    /**
     * Chooses whether the pre-meal or post-meal thresholds are shown and used for colouring. It
     * follows mealType: tags 2, 4, 6 and 8 set it to 1.
     */
    private int afterMeal = 0;// 0 preprandial  1 postprandial
    /**
     * Number of food sections shown, from 1 to 5. The add-food button raises it and buildBgResult
     * reads exactly that many sections.
     */
    private int foodCount = 1;
    /**
     * Values of the exercise duration wheels. Only pickedMinute has an initializer, so the wheels
     * start at 0 hours 30 minutes.
     */
    private int pickedHour, pickedMinute = 30;
    /**
     * Target thresholds loaded from SPManager in mg/dL. For mmol/L they are converted with
     * Method.getBgmgTommlo each time they are shown or compared. The low value is the edge between
     * the red and the dark red status.
     */
    private int preMin,preMax,preLow,postMin,postMax,postLow;
    /**
     * Measurement time in whole seconds since the epoch, as returned by toTimestamp. It is
     * recomputed whenever the time label changes.
     */
    private long measureTimestamp = 0;
    /**
     * Meal tag from 1 to 11 in the order of mealTypeNames, so wheel position p stands for tag p +
     * 1.
     */
    private int mealType = 0;
    /**
     * Exercise duration in minutes. Zero means no exercise record is built even when the exercise
     * tag is on.
     */
    private int exerciseMinutes = 0;
    private Date currentDate;

    private AddInsulinLayout insulinSection = null;
    private AddMedicineLayout medicineSection = null;
    private ExercisedLayout exercisedSection = null;
    private FoodTagsLayout1 foodTag1Section = null;
    private FoodTagsLayout2 foodTag2Section = null;
    private FoodTagsLayout3 foodTag3Section = null;
    private FoodTagsLayout4 foodTag4Section = null;
    private FoodTagsLayout5 foodTag5Section = null;
    private LoopView loopView = null;
    private MessageDialog dialog;
    private MemoLayout memoLayout;

    private String
            dateText,
            timeText;

    private CommCloudBG cloudBg = null;
    /**
     * Reused food records, one per food section. Their photo path and server name are filled from
     * onActivityResult and the handler, and buildBgResult fills in the rest at save time.
     */
    private Data_TB_Food
            food1Data = new Data_TB_Food(),
            food2Data = new Data_TB_Food(),
            food3Data = new Data_TB_Food(),
            food4Data = new Data_TB_Food(),
            food5Data = new Data_TB_Food();
    private RequestApi requestApi = null;
    private String emptyText = "";
    private boolean mealPickerOpen = false;
    private boolean datePickerOpen = false;
    /**
     * Reused for every upload; the same keys are put again on each call, which replaces the older
     * values.
     */
    Map<String, String> uploadParams = new HashMap<>();
    /**
     * True while the range error dialog from showErrorDialog is open, so correctBgValue does not
     * open a second one.
     */
    private boolean dialogShowing = false;

    /**
     * Messages for this screen go through ActivityHandler, so this base-class hook does nothing.
     */
    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {

    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Finds and wires the views. logic reads many of these fields, so this has to run first. The
     * activity itself is the click listener for the buttons below, so any newly registered view
     * also needs a case in onClick. Online, the first food section and the memo recorder are
     * enabled. Offline, a placeholder food view replaces the section, the memo is disabled, and
     * the medicine and insulin sections are bound with the offline flag.
     */
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_manualinput);

        mTracker.setScreenName("ManuallyPage");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        scrollView = (ScrollView) findViewById(R.id.scrollview);
        // Makes sure the form opens scrolled to the top.
        scrollView.scrollTo(0, 0);

        foodTag0Layout = (RelativeLayout) findViewById(R.id.foodtag0);
        cancelLayout = (RelativeLayout) findViewById(R.id.cancel_rel);
        saveLayout = (RelativeLayout) findViewById(R.id.save_rel);
        doneTopText = (TextView) findViewById(R.id.done2);
        hourPicker = (NumberPicker) findViewById(R.id.hourPicker);
        minPicker = (NumberPicker) findViewById(R.id.minPicker);

        foodTag1Section = (FoodTagsLayout1) findViewById(R.id.foodtag1);
        targetMsgLabel = (TextView) findViewById(R.id.targetrangemsg_txt);
        targetRangeLabel = (TextView) findViewById(R.id.targetrange_txt);
        backgroundLayout = (RelativeLayout) findViewById(R.id.background_rel);
        titleLayout = (RelativeLayout) findViewById(R.id.title_rel);
        ovalLayout = (RelativeLayout) findViewById(R.id.ovalbackground_rel);
        medsLayout = (RelativeLayout) findViewById(R.id.tookmeds_rel);
        insulinLayout = (RelativeLayout) findViewById(R.id.tookinsulin_rel);
        exercisedLayout = (RelativeLayout) findViewById(R.id.exercised_rel);
        medsIcon = (ImageView) findViewById(R.id.meds_img);
        insulinIcon = (ImageView) findViewById(R.id.insulin_img);
        exercisedIcon = (ImageView) findViewById(R.id.exercised_img);
        medsLabel = (TextView) findViewById(R.id.tookmeds_txt);
        insulinLabel = (TextView) findViewById(R.id.tookinsulin_txt);
        exercisedLabel = (TextView) findViewById(R.id.exercised_txt);
        measureTimeLabel = (TextView) findViewById(R.id.measure_time_txt);
        saveLabel = (TextView) findViewById(R.id.save_txt);
        mealTypeText = (TextView) findViewById(R.id.mealtype_txt);
        bgInput = (EditText) findViewById(R.id.bgresult_edit);
        unitLabel = (TextView) findViewById(R.id.unit_txt);
        insulinSection = (AddInsulinLayout) findViewById(R.id.addinsulin);
        medicineSection = (AddMedicineLayout) findViewById(R.id.addmedicine);
        exercisedSection = (ExercisedLayout) findViewById(R.id.exercised);
        foodTag2Section = (FoodTagsLayout2) findViewById(R.id.foodtag2);
        foodTag3Section = (FoodTagsLayout3) findViewById(R.id.foodtag3);
        foodTag4Section = (FoodTagsLayout4) findViewById(R.id.foodtag4);
        foodTag5Section = (FoodTagsLayout5) findViewById(R.id.foodtag5);
        loopView = (LoopView) findViewById(R.id.loopView);
        overlay = (RelativeLayout) findViewById(R.id.overlay);

        mealTypeLoop = (LinearLayout) findViewById(R.id.mealtype_loop);
        changeMealTypeLayout = (RelativeLayout) findViewById(R.id.changemealtype);
        okLabel = (TextView) findViewById(R.id.tv_ok);
        datetimePicker = (LinearLayout) findViewById(R.id.datetime_picker);
        measureTimeLayout = (RelativeLayout) findViewById(R.id.measure_time_rel);
        doneLabel = (TextView) findViewById(R.id.done);
        datePicker = (DatePicker) findViewById(R.id.datepicker);
        timePicker = (TimePicker) findViewById(R.id.timepicker);
        exercisedPicker = (LinearLayout) findViewById(R.id.exercised_picker);
        memoLayout = (MemoLayout) findViewById(R.id.Memo);

        // 隐藏开始时隐藏日期时间选择器和摄入选择器
        datetimePicker.setVisibility(View.GONE);
        // The pickers, the meal wheel and the overlay behind them start hidden; onClick shows them
        // on demand.
        exercisedPicker.setVisibility(View.GONE);
        mealTypeLoop.setVisibility(View.GONE);
        overlay.setVisibility(View.GONE);
        timePicker.setIs24HourView(false);

        //给页面的相关部分添加点击事件处理监听器
        cancelLayout.setOnClickListener(this);
        // Every one of these views is dispatched by id in onClick.
        saveLayout.setOnClickListener(this);
        medsLayout.setOnClickListener(this);
        insulinLayout.setOnClickListener(this);
        exercisedLayout.setOnClickListener(this);
        changeMealTypeLayout.setOnClickListener(this);
        overlay.setOnClickListener(this);
        okLabel.setOnClickListener(this);
        measureTimeLayout.setOnClickListener(this);
        doneLabel.setOnClickListener(this);
        doneTopText.setOnClickListener(this);

        // The food sections get a reference to this activity. Sections one and two use
        // bindActivity and the others use setActivity, so a change to how sections reach the
        // activity has to cover both methods.
        foodTag1Section.bindActivity(this);
        foodTag2Section.bindActivity(this);
        foodTag3Section.setActivity(this);
        foodTag4Section.setActivity(this);
        foodTag5Section.setActivity(this);
        // Pads single-digit values, so 5 is shown as "05".
        hourPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                String tmpStr = String.valueOf(i);
                if (i < 10) {
                    tmpStr = "0" + tmpStr;
                }
                return tmpStr;
            }
        });
        // Keeps pickedHour in step with the wheel; done2 reads the field, not the picker.
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {

                pickedHour = i1;
            }
        });
        // The range is set before setValue because NumberPicker keeps its value within the current
        // minimum and maximum.
        hourPicker.setMaxValue(23);
        hourPicker.setMinValue(0);
        hourPicker.setValue(pickedHour);

        // Same two-digit formatting for the minutes wheel.
        minPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                String tmpStr = String.valueOf(i);
                if (i < 10) {
                    tmpStr = "0" + tmpStr;
                }
                return tmpStr;
            }
        });
        minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {

                pickedMinute = i1;
            }
        });
        // Minutes run from 0 to 59; the starting value of 30 comes from pickedMinute.
        minPicker.setMaxValue(59);
        minPicker.setMinValue(0);
        minPicker.setValue(pickedMinute);

        // Starts with the neutral blue look and the target labels hidden until a value is typed.
        setBlueStatus();
        // The network state here decides which food view and memo mode the user gets for the whole
        // visit.
        if (Method.isNetworkConnected(this)) {
            networkConnected = true;

            foodTag0Layout.setVisibility(View.GONE);
            foodTag1Section.setVisibility(View.VISIBLE);
            memoLayout.setStatus(true);
        } else {
            foodTag0Layout.setVisibility(View.VISIBLE);
            foodTag1Section.setVisibility(View.GONE);
            memoLayout.setStatus(false);
            networkConnected = false;
        }

        medicineSection.bindActivity(this, !networkConnected);
        insulinSection.bindActivity(this, !networkConnected);
    }

    /**
     * Runs after initLayout. It creates the media folder, loads the thresholds and unit, builds
     * the database, network and upload helpers and the handler, and then sets the time, meal tag,
     * range label and listeners. The default time comes from the clock and the meal tag is derived
     * from that time, so both defaults describe the moment the screen opens.
     */
    @Override
    protected void logic() {
        //打开保存媒体文件路径
        File mediaPath = new File(mediaDirectory);
        // mkdir creates only the last folder; the external storage root it sits in already exists.
        if (!mediaPath.exists()) {
            mediaPath.mkdir();
        }

        //初始化前餐后餐范围
        preMin = SPManager.getBgRange().getPreMin();
        preMax = SPManager.getBgRange().getPreMax();
        preLow = SPManager.getBgRange().getPreLow();
        postMin = SPManager.getBgRange().getPostMin();
        postMax = SPManager.getBgRange().getPostMax();
        postLow = SPManager.getBgRange().getPostLow();

        //初始化数据库等
        dataBaseTools = new DataBaseTools(this);
        // The REST interface, upload helper and handler are created here because save, photo
        // results and uploads all use them.
        requestApi = NetManager.getInstance().getRequestApi();
        bgResult = new Data_TB_BGResult();
        bgResults = new ArrayList<>();
        cloudBg = new CommCloudBG(this);
        handler = new ActivityHandler(this);
        // Any unit text other than the two checked leaves unitType at 0, so the screen falls back
        // to mg/dL.
        String unit = SPManager.getUnit().getBloodSugar();
        if (unit.equals("mg/dL")) {
            unitType = 0;
        } else if (unit.equals("mmol/L")) {
            unitType = 1;
        }

        AndroidBug5497Workaround.assistActivity(this);

        //日期、时间、餐食类型初始化
        currentDate = new Date();
        // The label is built from these two formats and parsed back by toTimestamp with
        // "MM/dd/yyyy hh:mm aa", so these formats and toTimestamp have to stay in step.
        dateText = Method.getDateString(currentDate, "MM/dd/yyyy");
        timeText = Method.getDateString(currentDate, "hh:mm aa");
        // measure_time_rel splits pickedClock on ":" and reads the first two parts as hour and
        // minute to preset the TimePicker.
        pickedClock = Method.getDateStr_HHmmss(currentDate);
        pickedDate = dateText;
        pickedTime = timeText;
        measureTimeLabel.setText(dateText + " " + timeText);
        // The timestamp is taken from the label text, so it has minute precision and is in the
        // device time zone.
        measureTimestamp = toTimestamp(measureTimeLabel.getText().toString());
        // Parsing the time-of-day text in GMT makes d.getTime() the number of milliseconds after
        // midnight. For 07:30:00 that is 27,000,000, which SPManager.getMealTypeBytime turns into
        // a meal tag.
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm:ss");
        simpleDateFormat2.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date d = simpleDateFormat2.parse(Method.LongToDate1(Long.valueOf(measureTimestamp)));
            mealType = SPManager.getMealTypeBytime(d.getTime());

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Maps the tag to its label and to the range used for display: tags 2, 4, 6 and 8 use the
        // post-meal range and the others use the pre-meal range.
        switch (mealType) {
            case 1:
                mealTypeName = getResources().getString(R.string.Befor_Breakfast);
                afterMeal = 0;
                break;
            case 2:
                mealTypeName = getResources().getString(R.string.After_Breakfast);
                afterMeal = 1;
                break;
            case 3:
                mealTypeName = getResources().getString(R.string.Befor_Lunch);
                afterMeal = 0;
                break;
            case 4:
                mealTypeName = getResources().getString(R.string.After_Lunch);
                afterMeal = 1;
                break;
            case 5:
                mealTypeName = getResources().getString(R.string.Befor_Dinner);
                afterMeal = 0;
                break;
            case 6:
                mealTypeName = getResources().getString(R.string.After_Dinner);
                afterMeal = 1;
                break;
            case 7:
                mealTypeName = getResources().getString(R.string.Bedtime);
                afterMeal = 0;
                break;
            case 8:
                mealTypeName = getResources().getString(R.string.After_Snack);
                afterMeal = 1;
                break;
            case 9:
                mealTypeName = getResources().getString(R.string.Random);
                afterMeal = 0;
                break;
            case 10:
                mealTypeName = getResources().getString(R.string.Fasting);
                afterMeal = 0;
                break;
            case 11:
                mealTypeName = getResources().getString(R.string.nighttime);
                afterMeal = 0;
                break;

            default:
                break;
        }

        mealTypeText.setText(mealTypeName);
        // This order must match the tag numbering, since position p stands for tag p + 1.
        mealTypeNames.add(getResources().getString(R.string.Befor_Breakfast));
        mealTypeNames.add(getResources().getString(R.string.After_Breakfast));
        mealTypeNames.add(getResources().getString(R.string.Befor_Lunch));
        mealTypeNames.add(getResources().getString(R.string.After_Lunch));
        mealTypeNames.add(getResources().getString(R.string.Befor_Dinner));
        mealTypeNames.add(getResources().getString(R.string.After_Dinner));
        mealTypeNames.add(getResources().getString(R.string.Bedtime));
        mealTypeNames.add(getResources().getString(R.string.After_Snack));
        mealTypeNames.add(getResources().getString(R.string.Random));
        mealTypeNames.add(getResources().getString(R.string.Fasting));
        mealTypeNames.add(getResources().getString(R.string.nighttime));

        loopView.setItems(mealTypeNames);
        // The wheel opens on the current tag; with tag 3 it shows position 2.
        loopView.setCurrentPosition(mealType - 1);
        loopView.setNotLoop();
        loopView.setItemsVisibleCount(7);
        //设置选择过餐食类型后的处理
        loopView.setListener(new LoopItemListener() {
            @Override
            public void onItemSelected(int index) {
                mealTypeName = mealTypeNames.get(index);
                mealTypeText.setText(mealTypeName);
                // Example: index 3 becomes tag 4 and selects the post-meal range, because indices
                // 1, 3, 5 and 7 set afterMeal to 1.
                mealType = index + 1;
                switch (index) {
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        afterMeal = 0;
                        break;
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                        afterMeal = 1;
                        break;
                }
            }
        });

        //添加餐食
        foodTag1Section.addFoodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (foodCount) {
                    case 1:
                        HiddenAnimUtils.newInstance(ManualInputActivity.this, foodTag2Section, Method.px2dip(context, foodHeight)).toggle();
                        foodCount = 2;
                        break;
                    case 2:
                        HiddenAnimUtils.newInstance(ManualInputActivity.this, foodTag3Section, Method.px2dip(context, foodHeight)).toggle();
                        foodCount = 3;
                        break;
                    case 3:
                        HiddenAnimUtils.newInstance(ManualInputActivity.this, foodTag4Section, Method.px2dip(context, foodHeight)).toggle();
                        foodCount = 4;
                        break;
                    case 4:
                        HiddenAnimUtils.newInstance(ManualInputActivity.this, foodTag5Section, Method.px2dip(context, foodHeight)).toggle();
                        foodCount = 5;
                        break;
                }
            }
        });

        //范围的单位
        if (unitType == 0) {
            unitLabel.setText("mg/dL");
            bgInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);

            if (afterMeal == 0) {
                targetRangeLabel.setText("(" + preMin + " - " + preMax + " mg/dL)");
            } else {
                targetRangeLabel.setText("(" + postMin + " - " + postMax + " mg/dL)");
            }
        } else {
            unitLabel.setText("mmol/L");

            if (afterMeal == 0) {
                targetRangeLabel.setText("(" + Method.getBgmgTommlo(preMin) + " - " + Method.getBgmgTommlo(preMax) + " mmol/L)");
            } else {
                targetRangeLabel.setText("(" + Method.getBgmgTommlo(postMin) + " - " + Method.getBgmgTommlo(postMax) + " mmol/L)");
            }
        }
        //血糖值有效范围筛选
        bgInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Keeps at most one decimal place: "5.67" becomes "5.6". Each setText here runs
                // this watcher again with the new text, so the later checks see the corrected
                // value.
                if (charSequence.toString().contains(".")) {
                    if (charSequence.length() - 1 - charSequence.toString().indexOf(".") > 1) {
                        charSequence = charSequence.toString().subSequence(0, charSequence.toString().indexOf(".") + 2);
                        bgInput.setText(charSequence);
                        bgInput.setSelection(charSequence.length());
                    }
                }

                // A lone "." becomes "0." and the cursor moves behind it.
                if (charSequence.toString().trim().substring(0).equals(".")) {
                    charSequence = "0" + charSequence;
                    bgInput.setText(charSequence);
                    bgInput.setSelection(2);
                }

                // Cuts a leading zero that is not followed by a dot, so "05" becomes "0". The
                // early return skips the caps for that pass.
                if (charSequence.toString().startsWith("0")
                        && charSequence.toString().trim().length() > 1) {
                    if (!charSequence.toString().substring(1, 2).equals(".")) {
                        bgInput.setText(charSequence.subSequence(0, 1));
                        bgInput.setSelection(1);
                        return;
                    }
                }

                // i is where the changed text starts, so the upper cap applies only to edits from
                // the third character on. A value above 600 mg/dL or 33.3 mmol/L is replaced by
                // that maximum. No lower bound is applied while typing; correctBgValue does that.
                if (unitType == 0) {

                    if (i > 1) {
                        // A trailing dot is removed before parsing, so "12." is read as 12.
                        int tmp = Integer.parseInt(charSequence.toString().endsWith(".") ? charSequence.toString().substring(0, charSequence.toString().length() - 1) : charSequence.toString());
                        if (tmp > 600) {
                            String str = String.valueOf(600);
                            bgInput.setText(str);
                            bgInput.setSelection(bgInput.getText().toString().length());
                        } else if (tmp < 20) {
                            String str = String.valueOf(20);
                        }
                    }
                } else {
                    if (i > 1) {

                        double tmp = Float.parseFloat(charSequence.toString().endsWith(".") ? charSequence.toString().substring(0, charSequence.toString().length() - 1) : charSequence.toString());
                        if (tmp > 33.3) {
                            String str = String.valueOf(33.3);
                            bgInput.setText(str);
                            bgInput.setSelection(bgInput.getText().toString().length());
                        } else if (tmp < 1.1) {
                            String str = String.valueOf(1.1);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Recolours first, then applies the same upper cap to the whole text, which also
                // covers pasted text and edits the check above skipped. Text that cannot be parsed
                // counts as 0 and is left alone.
                updateRangeStatus();

                if (unitType == 0) {
                    if (editable == null || editable.equals("")) {
                        return;
                    }

                    int value = 0;
                    try {
                        value = Integer.parseInt(editable.toString().endsWith(".") ? editable.toString().substring(0, editable.toString().length() - 1) : editable.toString());
                    } catch (NumberFormatException ex) {
                        value = 0;
                    }


                    if (value > 600) {
                        bgInput.setText(String.valueOf(600));
                        bgInput.setSelection(bgInput.getText().toString().length());
                    }
                } else {
                    if (editable == null || editable.equals("")) {
                        return;
                    }

                    float value = 0;
                    try {
                        value = Float.parseFloat(editable.toString().endsWith(".") ? editable.toString().substring(0, editable.toString().length() - 1) : editable.toString());
                    } catch (NumberFormatException ex) {
                        value = 0;
                    }


                    if (value > 33.3) {
                        bgInput.setText(String.valueOf(33.3));
                        bgInput.setSelection(bgInput.getText().toString().length());
                    }
                }
            }
        });
        // On an editor action such as Done, checks the range and hides the keyboard. Returning
        // false lets the default action run as well.
        bgInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                correctBgValue();

                View view = getWindow().peekDecorView();
                if (view != null) {
                    InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return false;
            }
        });

        // Active prescriptions are loaded as unselected entries: type 1 fills the medicine section
        // and type 2 the insulin section.
        bindMedicines(MedicineQuery.getInstance(this).getActivePrescriptionsType1());
        bindInsulins(MedicineQuery.getInstance(this).getActivePrescriptionsType2());

        // 先显示出来，测量完高度后再隐藏
        insulinSection.setVisibility(View.VISIBLE);
        medicineSection.setVisibility(View.VISIBLE);
        exercisedSection.setVisibility(View.VISIBLE);
        foodTag2Section.setVisibility(View.VISIBLE);

        // Measuring with UNSPECIFIED gives each section's natural height. The heights are later
        // converted to dp and passed to HiddenAnimUtils to expand or collapse the section, and the
        // sections are then hidden again until their tag is tapped. The height of food section two
        // stands for every extra food section.
        insulinSection.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        insulinHeight = insulinSection.getMeasuredHeight();
        medicineSection.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        medsHeight = medicineSection.getMeasuredHeight();
        exercisedSection.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        exercisedHeight = exercisedSection.getMeasuredHeight();
        foodTag2Section.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        foodHeight = foodTag2Section.getMeasuredHeight();

        insulinSection.setVisibility(View.GONE);
        medicineSection.setVisibility(View.GONE);
        exercisedSection.setVisibility(View.GONE);
        foodTag2Section.setVisibility(View.GONE);

        // Tapping the duration field opens the overlay with the hour and minute wheels; done2
        // closes it.
        exercisedSection.getExercisedTime().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOverlay();
            }
        });

    }

    /**
     * Handles the screens started for medicines, insulin and food photos, and does nothing unless
     * the result is RESULT_OK. Codes 100 and 102 add one entry and 101 and 103 edit the list. The
     * even codes 104 to 112 bring a new photo for food sections one to five, and the odd codes 105
     * to 113 remove it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            Data_TB_RecordMeds od = null;
            switch (requestCode) {
                case 100: {//tookmeds_rel
                    od = new Data_TB_RecordMeds();
                    od.setBrandName(data.getStringExtra("BrandName"));
                    od.setGenericName(data.getStringExtra("GenericName"));
                    od.setType(data.getIntExtra("type", 1));
                    // The dose arrives as a string extra and is parsed into a float for the
                    // record.
                    od.setNumber(Float.parseFloat(data.getStringExtra("Dose")));
                    od.setGroup(data.getIntExtra("Group", 0));
                    od.setIsSelect(1);
                    medicineSection.addMedicine(od);
                    break;
                }
                case 102: { //tookinsulin_rel
                    od = new Data_TB_RecordMeds();
                    od.setBrandName(data.getStringExtra("BrandName"));
                    od.setGenericName(data.getStringExtra("GenericName"));
                    od.setType(data.getIntExtra("type", 2));
                    od.setNumber(Float.parseFloat(data.getStringExtra("Dose")));
                    od.setGroup(data.getIntExtra("Group", 0));
                    od.setIsSelect(1);
                    insulinSection.addInsulin(od);
                    break;
                }
                case 101: {
                    // Edit type 2 means the edit screen added one new medicine, so the section
                    // grows by one row before the entry is added. Otherwise the full list comes
                    // back in "meds" and replaces the current one. An empty list gets a fixed
                    // height of 447 pixels.
                    if (data.getIntExtra("edittype", 0) == 2) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) medicineSection.getLayoutParams();
                        // Height is one header plus one row per entry. With 2 entries already
                        // shown it becomes y96 + 3 × y142, each row height cast to int first.
                        params.height = (int) (getResources().getDimension(R.dimen.y96) + (medicineSection.getMedicinesSize()+1) * (int) getResources().getDimension(R.dimen.y142));
                        medicineSection.setLayoutParams(params);
                        od = new Data_TB_RecordMeds();
                        od.setBrandName(data.getStringExtra("BrandName"));
                        od.setGenericName(data.getStringExtra("GenericName"));
                        od.setType(data.getIntExtra("type", 1));
                        od.setNumber(Float.parseFloat(data.getStringExtra("Dose")));
                        od.setGroup(data.getIntExtra("Group", 1));
                        od.setIsSelect(1);
                        medicineSection.addMedicine(od);
                    } else {
                        ArrayList<Data_TB_RecordMeds> meds = new ArrayList<>();
                        meds = (ArrayList<Data_TB_RecordMeds>) data.getSerializableExtra("meds");
                        if (meds.size() == 0) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) medicineSection.getLayoutParams();
                            params.height = 447;
                            medicineSection.setLayoutParams(params);
                        } else {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) medicineSection.getLayoutParams();
                            params.height = (int) (getResources().getDimension(R.dimen.y96) + meds.size() * (int) getResources().getDimension(R.dimen.y142));
                            medicineSection.setLayoutParams(params);
                        }
                        medicineSection.setMedicines(meds);
                        medsHeight = medicineSection.getHeight();
                    }
                    break;
                }

                case 103: {
                    // Same as 101 for insulin, using edit type 4 and the "insulins" extra. No
                    // group is set on the added entry.
                    if (data.getIntExtra("edittype", 0) == 4) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) insulinSection.getLayoutParams();
                        params.height = (int) (getResources().getDimension(R.dimen.y96) + (insulinSection.getInsulinsSize()+1) * (int) getResources().getDimension(R.dimen.y142));
                        insulinSection.setLayoutParams(params);
                        od = new Data_TB_RecordMeds();
                        od.setBrandName(data.getStringExtra("BrandName"));
                        od.setGenericName(data.getStringExtra("GenericName"));
                        od.setType(data.getIntExtra("type", 2));
                        od.setNumber(Float.parseFloat(data.getStringExtra("Dose")));
                        od.setIsSelect(1);
                        insulinSection.addInsulin(od);
                    } else {
                        ArrayList<Data_TB_RecordMeds> meds = (ArrayList<Data_TB_RecordMeds>) data.getSerializableExtra("insulins");
                        if (meds.size() == 0) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) insulinSection.getLayoutParams();
                            params.height = 447;
                            insulinSection.setLayoutParams(params);
                        } else {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) insulinSection.getLayoutParams();
                            params.height = (int) (getResources().getDimension(R.dimen.y96) + meds.size() * (int) getResources().getDimension(R.dimen.y142));
                            insulinSection.setLayoutParams(params);
                        }
                        insulinSection.setInsulins(meds);
                        insulinHeight = insulinSection.getHeight();
                    }
                    break;
                }

                // Food photo one. The picture is shown at once, decoded, compressed by one of two
                // Method helpers depending on whether readPictureDegree reports a rotation, and
                // saved under a timestamp name. The saved path is stored before the upload starts,
                // so it is kept if the upload fails. On success the handler renames the file to
                // the returned name. The loading dialog stays up until the handler receives the
                // result.
                case 104: {
                    LoadingDialog.show(this, "", false);
                    String photo = data.getStringExtra("path");

                    foodTag1Section.showRotatedPhoto(photo);
                    food1Data.setFoodPath("");
                    String imageName;
                    Bitmap bitmap;
                    if (Method.readPictureDegree(photo) == 0) {
                        foodTag1Section.showPhoto(photo);
                        imageName = Method.getTS() + "";
                        bitmap = BitmapFactory.decodeFile(photo);
                        bitmap = Method.compressImage2(bitmap);
                    } else {
                        foodTag1Section.showRotatedPhoto(photo);
                        imageName = Method.getTS() + "";
                        bitmap = BitmapFactory.decodeFile(photo);
                        bitmap = Method.compressImage(bitmap);
                    }

                    // The timestamp name comes from Method.getTS at the moment of the result, so
                    // two photos taken in separate results get separate files.
                    String realImagePath = Method.saveBitmapFile(imageName, bitmap);

                    food1Data.setFoodPath(realImagePath);
                    // The index 1 tells the upload which food entry this is. Cases 106, 108, 110
                    // and 112 use 2 to 5.
                    cloudBg.upLoadPhoto(realImagePath, 1, handler);
                    break;
                }

                // Photo removed. Path, url and url list are all cleared, so buildBgResult no
                // longer counts the photo for this entry. Sections three and four reset through
                // resetPhoto and the others through showDefaultImage.
                case 105: {
                    foodTag1Section.showDefaultImage();
                    food1Data.setFoodPath("");
                    food1Data.setUrl("");
                    food1Data.setFoodUrl(new ArrayList<String>());
                    break;
                }

                case 106: {
                    LoadingDialog.show(this, "", false);
                    String photo = data.getStringExtra("path");
                    foodTag2Section.showRotatedPhoto(photo);
                    food2Data.setFoodPath("");
                    String imageName;
                    Bitmap bitmap;
                    if (Method.readPictureDegree(photo) == 0) {
                        foodTag2Section.showPhoto(photo);
                        imageName = Method.getTS() + "";
                        bitmap = BitmapFactory.decodeFile(photo);
                        bitmap = Method.compressImage2(bitmap);
                    } else {
                        foodTag2Section.showRotatedPhoto(photo);
                        imageName = Method.getTS() + "";
                        bitmap = BitmapFactory.decodeFile(photo);
                        bitmap = Method.compressImage(bitmap);
                    }

                    String realImagePath = Method.saveBitmapFile(imageName, bitmap);

                    food2Data.setFoodPath(realImagePath);
                    cloudBg.upLoadPhoto(realImagePath, 2, handler);
                    break;

                }
                case 107: {
                    foodTag2Section.showDefaultImage();
                    food2Data.setFoodPath("");
                    food2Data.setUrl("");
                    food2Data.setFoodUrl(new ArrayList<String>());
                    break;
                }

                case 108: {
                    LoadingDialog.show(this, "", false);
                    String photo = data.getStringExtra("path");
                    foodTag3Section.showRotatedPhoto(photo);
                    food3Data.setFoodPath("");
                    String imageName;
                    Bitmap bitmap;
                    if (Method.readPictureDegree(photo) == 0) {
                        foodTag3Section.showPhoto(photo);
                        imageName = Method.getTS() + "";
                        bitmap = BitmapFactory.decodeFile(photo);
                        bitmap = Method.compressImage2(bitmap);
                    } else {
                        foodTag3Section.showRotatedPhoto(photo);
                        imageName = Method.getTS() + "";
                        bitmap = BitmapFactory.decodeFile(photo);
                        bitmap = Method.compressImage(bitmap);
                    }

                    String realImagePath = Method.saveBitmapFile(imageName, bitmap);

                    food3Data.setFoodPath(realImagePath);
                    cloudBg.upLoadPhoto(realImagePath, 3, handler);
                    break;
                }
                case 109: {
                    foodTag3Section.resetPhoto();
                    food3Data.setFoodPath("");
                    food3Data.setUrl("");
                    food3Data.setFoodUrl(new ArrayList<String>());
                    break;
                }

                case 110: {
                    LoadingDialog.show(this, "", false);
                    String photo = data.getStringExtra("path");
                    foodTag4Section.showRotatedPhoto(photo);
                    food4Data.setFoodPath("");
                    String imageName;
                    Bitmap bitmap;
                    if (Method.readPictureDegree(photo) == 0) {
                        foodTag4Section.showPhoto(photo);
                        imageName = Method.getTS() + "";
                        bitmap = BitmapFactory.decodeFile(photo);
                        bitmap = Method.compressImage2(bitmap);
                    } else {
                        foodTag4Section.showRotatedPhoto(photo);
                        imageName = Method.getTS() + "";
                        bitmap = BitmapFactory.decodeFile(photo);
                        bitmap = Method.compressImage(bitmap);
                    }

                    String realImagePath = Method.saveBitmapFile(imageName, bitmap);

                    food4Data.setFoodPath(realImagePath);
                    cloudBg.upLoadPhoto(realImagePath, 4, handler);
                    break;
                }
                case 111: {
                    foodTag4Section.resetPhoto();
                    food4Data.setFoodPath("");
                    food4Data.setUrl("");
                    food4Data.setFoodUrl(new ArrayList<String>());
                    break;
                }

                case 112: {
                    LoadingDialog.show(this, "", false);
                    String photo = data.getStringExtra("path");
                    foodTag5Section.showRotatedPhoto(photo);
                    food5Data.setFoodPath("");
                    String imageName;
                    Bitmap bitmap;
                    if (Method.readPictureDegree(photo) == 0) {
                        foodTag5Section.showPhoto(photo);
                        imageName = Method.getTS() + "";
                        bitmap = BitmapFactory.decodeFile(photo);
                        bitmap = Method.compressImage2(bitmap);
                    } else {
                        foodTag5Section.showRotatedPhoto(photo);
                        imageName = Method.getTS() + "";
                        bitmap = BitmapFactory.decodeFile(photo);
                        bitmap = Method.compressImage(bitmap);
                    }

                    String realImagePath = Method.saveBitmapFile(imageName, bitmap);

                    food5Data.setFoodPath(realImagePath);
                    cloudBg.upLoadPhoto(realImagePath, 5, handler);
                    break;

                }
                case 113: {
                    foodTag5Section.showDefaultImage();
                    food5Data.setFoodPath("");
                    food5Data.setUrl("");
                    food5Data.setFoodUrl(new ArrayList<String>());
                    break;
                }

            }
        }
    }

    /**
     * Dispatches every registered click by view id, after the base class has seen it.
     */
    @SuppressLint("NewApi")
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // Leaving without saving also empties the static medicine and insulin lists, so
            // entries do not carry over to the next visit.
            case R.id.cancel_rel:
                finish();
                AddMedicineLayout.medicines.clear();
                AddInsulinLayout.insulinList.clear();
                break;

            // Opens or closes the meal wheel together with the overlay. Closing this way keeps the
            // label the wheel set but does not refresh the range colours or the range label.
            case R.id.changemealtype:
                if (mealPickerOpen) {
                    mealPickerOpen = false;
                    overlay.setVisibility(View.GONE);
                    mealTypeLoop.setVisibility(View.GONE);
                } else {
                    mealPickerOpen = true;
                    overlay.setVisibility(View.VISIBLE);
                    mealTypeLoop.setVisibility(View.VISIBLE);
                }
                break;

            // Confirms the meal tag. It closes the wheel, recolours for the new pre- or post-meal
            // range and rewrites the range label in the current unit.
            case R.id.tv_ok:
                mealPickerOpen = false;
                overlay.setVisibility(View.GONE);
                mealTypeLoop.setVisibility(View.GONE);
                mealTypeText.setText(mealTypeName);

                updateRangeStatus();
                if (unitType == 0) {
                    if (afterMeal == 0) {
                        targetRangeLabel.setText("(" + preMin + " - " + preMax + " mg/dL)");
                    } else {
                        targetRangeLabel.setText("(" + postMin + " - " + postMax + " mg/dL)");
                    }
                } else {
                    if (afterMeal == 0) {
                        targetRangeLabel.setText("(" + Method.getBgmgTommlo(preMin) + " - " + Method.getBgmgTommlo(preMax) + " mmol/L)");
                    } else {
                        targetRangeLabel.setText("(" + Method.getBgmgTommlo(postMin) + " - " + Method.getBgmgTommlo(postMax) + " mmol/L)");
                    }
                }
                break;

            // Both branches preset the pickers from pickedDate, with the month turned into the
            // zero-based DatePicker month, and from pickedClock, and they limit the date to today;
            // only the visibility differs. Closing here discards changes, since nothing is read
            // back.
            case R.id.measure_time_rel:
                if (datePickerOpen) {
                    datePickerOpen = false;
                    overlay.setVisibility(View.GONE);
                    datetimePicker.setVisibility(View.GONE);
                    String[] dates = pickedDate.split("/");
                    // DatePicker months are zero-based
                    datePicker.init(Integer.parseInt(dates[2]), Integer.parseInt(dates[0]) - 1, Integer.parseInt(dates[1]), null);
                    datePicker.setMaxDate(Calendar.getInstance().getTime().getTime());
                    String[] times = pickedClock.split(":");
                    timePicker.setCurrentHour(Integer.parseInt(times[0]));

                    timePicker.setCurrentMinute(Integer.parseInt(times[1]));
                } else {
                    datePickerOpen = true;
                    overlay.setVisibility(View.VISIBLE);
                    datetimePicker.setVisibility(View.VISIBLE);
                    String[] dates = pickedDate.split("/");
                    // DatePicker months are zero-based
                    datePicker.init(Integer.parseInt(dates[2]), Integer.parseInt(dates[0]) - 1, Integer.parseInt(dates[1]), null);
                    datePicker.setMaxDate(Calendar.getInstance().getTime().getTime());
                    String[] times = pickedClock.split(":");
                    timePicker.setCurrentHour(Integer.parseInt(times[0]));

                    timePicker.setCurrentMinute(Integer.parseInt(times[1]));

                }
                break;

            // Reads the chosen date and time back. The texts have no zero padding: 1:05 PM gives
            // pickedClock "13:5", which "HH:mm" still parses and formats as "01:05 PM". If parsing
            // fails, finalstime becomes 0, so the future-time check below leaves the values alone.
            case R.id.done:
                datePickerOpen = false;
                overlay.setVisibility(View.GONE);
                datetimePicker.setVisibility(View.GONE);
                pickedDate = (datePicker.getMonth() + 1) + "/" + datePicker.getDayOfMonth() + "/" + datePicker.getYear();
                pickedClock = timePicker.getHour() + ":" + timePicker.getMinute();
                long finalstime;
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("HH:mm");
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("hh:mm aa");
                long stime = new Date().getTime();
                try {
                    pickedTime = simpleDateFormat2.format(simpleDateFormat1.parse(pickedClock));
                    finalstime = simpleDateFormat.parse(pickedDate + " " + pickedClock).getTime();
                } catch (ParseException e) {
                    finalstime = 0;
                    e.printStackTrace();
                }
                // a time in the future is replaced by the current time
                if (finalstime > stime) {
                    String[] oneday;
                    SimpleDateFormat simpleDateFormat3 = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
                    SimpleDateFormat simpleDateFormat4 = new SimpleDateFormat("HH:mm");
                    // The current moment is formatted once and split into its date, clock and
                    // AM/PM parts, and pickedClock gets the 24-hour form used to preset the
                    // TimePicker.
                    oneday = simpleDateFormat3.format(new Date(stime)).split(" ");
                    pickedDate = oneday[0];
                    pickedTime = oneday[1] + " " + oneday[2];
                    pickedClock = simpleDateFormat4.format(new Date(stime));
                }
                // The label is the only source of measureTimestamp, via toTimestamp.
                measureTimeLabel.setText(pickedDate + " " + pickedTime);
                measureTimestamp = toTimestamp(measureTimeLabel.getText().toString());
                break;
            case R.id.done2:
                // Duration in minutes: 1 hour and 30 minutes give 90 and the text "90 min". Zero
                // shows just "min" and stores 0, which means buildBgResult adds no exercise
                // record.
                int tmp = pickedHour * 60 + pickedMinute;
                if(tmp == 0) {
                    exercisedSection.setExercisedTime("min");
                } else {
                    exercisedSection.setExercisedTime(String.valueOf(tmp) + " min");
                }
                exerciseMinutes = tmp;
                hideOverlay();
                break;
            // Save. The input is converted to mg/dL (mmol/L through getBgmmloTomg) and checked.
            // Empty or zero shows the empty-value dialog, values below 20 mg/dL go to
            // correctBgValue, and nothing happens while the memo is recording or playing. No upper
            // check is made here, because the text watcher already caps the field.
            case R.id.save_rel:
                mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Result_Save").build());

                float bgvalueInput;
                if (!bgInput.getText().toString().equals("")) {
                    if (unitType == 0) {
                        bgvalueInput = Float.parseFloat(bgInput.getText().toString());
                    } else {
                        bgvalueInput = Method.getBgmmloTomg(Float.parseFloat(bgInput.getText().toString()));
                    }
                } else {
                    bgvalueInput = 0;
                }
                if (bgvalueInput != 0) {
                    if (bgvalueInput >= 20) {
                        if(!memoLayout.isRecording()) {
                            if (!memoLayout.isPlaying()) {
                                bgResult = buildBgResult();

                                // Duplicate check by counting equal pairs. Every entry matches
                                // itself, so the count equals the list size when all entries
                                // differ. Two entries with the same brand name and dose give 4
                                // matches for 2 entries, which marks a repeat. Doses are compared
                                // as exact floats.
                                List<ManualInputActivity.MedicineItem> mis = new ArrayList<>();

                                for (int i = 0; i < bgResult.getMedMaps().size(); i++) {
                                    if (bgResult.getMedMaps().get(i).getType() == 1) {
                                        ManualInputActivity.MedicineItem mi = new ManualInputActivity.MedicineItem();
                                        mi.setName(bgResult.getMedMaps().get(i).getBrandName());
                                        mi.setDose(bgResult.getMedMaps().get(i).getNumber());
                                        mis.add(mi);
                                    }
                                }

                                int count1 = 0, count2 = 0;
                                boolean medicinedoserepeated = false;
                                boolean insulindoserepeated = false;
                                for (int i = 0; i < mis.size(); i++) {
                                    for (int j = 0; j < mis.size(); j++) {
                                        if (mis.get(i).getDose() == mis.get(j).getDose() && mis.get(i).getName().equals(mis.get(j).getName())) {
                                            count1++;
                                        }
                                    }
                                }

                                if (count1 > mis.size()) {
                                    medicinedoserepeated = true;
                                }

                                // The same pair count for insulin entries, which are type 2.
                                List<ManualInputActivity.InsulinItem> ins = new ArrayList<>();

                                for (int i = 0; i < bgResult.getMedMaps().size(); i++) {
                                    if (bgResult.getMedMaps().get(i).getType() == 2) {
                                        ManualInputActivity.InsulinItem in = new ManualInputActivity.InsulinItem();
                                        in.setName(bgResult.getMedMaps().get(i).getBrandName());
                                        in.setDose(bgResult.getMedMaps().get(i).getNumber());
                                        ins.add(in);
                                    }
                                }

                                for (int i = 0; i < ins.size(); i++) {
                                    for (int j = 0; j < ins.size(); j++) {
                                        if (ins.get(i).getDose() == ins.get(j).getDose() && ins.get(i).getName().equals(ins.get(j).getName())) {
                                            count2++;
                                        }
                                    }
                                }

                                if (count2 > ins.size()) {
                                    insulindoserepeated = true;
                                }

                                // Online with a recorded memo, the voice is uploaded first and the
                                // handler continues with uploadBgData on success. Online without a
                                // memo, an empty attachment list is set and the reading is posted
                                // directly. Offline, the reading goes straight to the local save
                                // (1119). Every branch shows the loading dialog that the handler
                                // later closes.
                                if (!medicinedoserepeated && !insulindoserepeated) {
                                    if (Method.isNetworkConnected(this)) {
                                        LoadingDialog.show(this, "", false);
                                        if (!memoLayout.getVoicePath().equals("")) {
                                            cloudBg.uploadVoice(memoLayout.getVoicePath(), handler);
                                        } else {
                                            List<String> urlAttach = new ArrayList<>();
                                            bgResult.setVoiceAttach(urlAttach);
                                            bgResults.add(bgResult);
                                            uploadBgData();
                                        }

                                    } else {
                                        LoadingDialog.show(this, "", false);
                                        handler.sendEmptyMessage(1119);
                                    }
                                } else {
                                    // When both kinds repeat, only the medicine message is shown.
                                    mis.clear();
                                    if (medicinedoserepeated && !insulindoserepeated) {
                                        handler.sendEmptyMessage(11190);
                                    } else if (!medicinedoserepeated && insulindoserepeated) {
                                        handler.sendEmptyMessage(11191);
                                    } else {
                                        handler.sendEmptyMessage(11190);
                                    }
                                }


                            }
                        }
                    } else {
                        correctBgValue();
                    }

                } else {
                    showMessageDialog(getResources().getString(R.string.act_manualInput_dialog_null));
                }


                break;

            // Toggles the medicine tag. The colours and icon switch, and the section opens or
            // closes by medsHeight converted to dp, negative to close. After closing, medsHeight
            // is read from the view again, so the next opening uses the height the section had
            // after edits in onActivityResult.
            case R.id.tookmeds_rel:
                if (hasMeds) {
                    hasMeds = false;
                    medsLayout.setBackground(getResources().getDrawable(R.drawable.shape_result_tag));
                    medsIcon.setImageDrawable(getResources().getDrawable(R.drawable.medicine));
                    medsLabel.setTextColor(Color.parseColor("#9f9ea3"));
                    HiddenAnimUtils.newInstance(this, medicineSection, -Method.px2dip(context, medsHeight)).toggle();
                    medsHeight = medicineSection.getHeight();
                } else {
                    hasMeds = true;
                    medsLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue));
                    medsIcon.setImageDrawable(getResources().getDrawable(R.drawable.medicine1));
                    medsLabel.setTextColor(Color.parseColor("#22A0F9"));
                    HiddenAnimUtils.newInstance(this, medicineSection, Method.px2dip(context, medsHeight)).toggle();
                }

                break;

            // The same toggle for insulin, using insulinHeight.
            case R.id.tookinsulin_rel:
                if (hasInsulin) {
                    hasInsulin = false;
                    insulinLayout.setBackground(getResources().getDrawable(R.drawable.shape_result_tag));
                    insulinIcon.setImageDrawable(getResources().getDrawable(R.drawable.lnsulin));
                    insulinLabel.setTextColor(Color.parseColor("#9f9ea3"));
                    HiddenAnimUtils.newInstance(this, insulinSection, -Method.px2dip(context, insulinHeight)).toggle();
                    insulinHeight = insulinSection.getHeight();
                } else {
                    hasInsulin = true;
                    insulinLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue));
                    insulinIcon.setImageDrawable(getResources().getDrawable(R.drawable.lnsulin1));
                    insulinLabel.setTextColor(Color.parseColor("#22A0F9"));
                    HiddenAnimUtils.newInstance(this, insulinSection, Method.px2dip(context, insulinHeight)).toggle();
                }

                break;

            // The exercise toggle reuses the height measured in logic; exercisedHeight is not read
            // again here.
            case R.id.exercised_rel:
                if (hasExercised) {
                    hasExercised = false;
                    exercisedLayout.setBackground(getResources().getDrawable(R.drawable.shape_result_tag));
                    exercisedIcon.setImageDrawable(getResources().getDrawable(R.drawable.exercised));
                    exercisedLabel.setTextColor(Color.parseColor("#9f9ea3"));
                    HiddenAnimUtils.newInstance(this, exercisedSection, -Method.px2dip(context, exercisedHeight)).toggle();
                } else {
                    hasExercised = true;
                    exercisedLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue));
                    exercisedIcon.setImageDrawable(getResources().getDrawable(R.drawable.exercised1));
                    exercisedLabel.setTextColor(Color.parseColor("#22A0F9"));
                    HiddenAnimUtils.newInstance(this, exercisedSection, Method.px2dip(context, exercisedHeight)).toggle();
                }
                break;
        }

    }

    /**
     * Shows the overlay and the exercise duration wheels; the duration field's click listener in
     * logic calls it.
     */
    public static void showOverlay(){
        overlay.setVisibility(View.VISIBLE);
        exercisedPicker.setVisibility(View.VISIBLE);
    }

    /**
     * Hides both again; done2 calls it after storing the duration.
     */
    public static void hideOverlay(){
        overlay.setVisibility(View.GONE);
        exercisedPicker.setVisibility(View.GONE);
    }

    /**
     * Back also empties the static medicine and insulin lists before finishing. The method returns
     * false for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AddMedicineLayout.medicines.clear();
            AddInsulinLayout.insulinList.clear();
            finish();
        }
        return false;
    }

    /**
     * An empty permissions array means the request was interrupted, so it is ignored. Code 1 is
     * the camera request from requestCameraPermission; when it is granted, capture starts in food
     * section one. Code 4 asks for both storage permissions; when both are granted and
     * MyApplication.lastSelectedIndex is 4099, it moves on to the camera request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissions.length == 0) {
            return;
        }
        //請求開啟權限
        if (requestCode == 1) {
            if (permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                foodTag1Section.launchPictureCapture();
            }
        }
        //請求讀取紀錄權限
        if (requestCode == 4) {
            if (permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    permissions[1].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (MyApplication.lastSelectedIndex == 4099) {
                    requestCameraPermission();
                }
            }
        }
    }

    /**
     * Turns active prescriptions into unselected Data_TB_RecordMeds with blank UUIDs and the
     * current user ID, and sizes the section to one header plus one row each (y96 + n × y142).
     * With an empty list, the section keeps its layout height and gets no entries. The measure
     * pass later in logic overwrites the medsHeight set here.
     */
    private void bindMedicines(ArrayList<Data_TB_Prescription> meds) {
        ArrayList<Data_TB_RecordMeds> medsItems = new ArrayList<>();
        if (meds.size() > 0) {
            for (int i = 0; i < meds.size(); i++) {
                Data_TB_RecordMeds od = new Data_TB_RecordMeds();
                od.setIsSelect(0);
                od.setNumber(meds.get(i).getNumber());
                od.setBgDateUUID("");
                od.setBrandName(meds.get(i).getBrandName());
                od.setClientMedMapUUID("");
                od.setGenericName(meds.get(i).getGenericName());
                od.setGroup(meds.get(i).getGroup());
                od.setServiceMedMapUUID("");
                od.setType(meds.get(i).getType());
                od.setUserID(UserSPUtil.getUserID(this));
                medsItems.add(od);
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) medicineSection.getLayoutParams();
            params.height = (int) (getResources().getDimension(R.dimen.y96) + meds.size() * (int) getResources().getDimension(R.dimen.y142));
            medicineSection.setLayoutParams(params);
            medicineSection.setMedicines(medsItems);
            medsHeight = medicineSection.getHeight();
        }
    }

    /**
     * True only when the focused view is an EditText and the touch lies strictly outside its
     * bounds in window coordinates. A null view or any other view gives false, so the keyboard is
     * left alone.
     */
    private boolean isOutsideEditText(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int x = l[0], y = l[1], w = v.getWidth(), h = v.getHeight();
            return !(event.getX() > x && event.getX() < x + w
                    && event.getY() > y
                    && event.getY() < y + h);

        }
        return false;
    }

    /**
     * Insulin version of bindMedicines, sizing insulinSection and setting insulinHeight the same
     * way.
     */
    private void bindInsulins(ArrayList<Data_TB_Prescription> ins) {
        ArrayList<Data_TB_RecordMeds> insulins = new ArrayList<>();
        if (ins.size() > 0) {
            for (int i = 0; i < ins.size(); i++) {
                Data_TB_RecordMeds od = new Data_TB_RecordMeds();
                od.setIsSelect(0);
                od.setNumber(ins.get(i).getNumber());
                od.setBgDateUUID("");
                od.setBrandName(ins.get(i).getBrandName());
                od.setClientMedMapUUID("");
                od.setGenericName(ins.get(i).getGenericName());
                od.setGroup(ins.get(i).getGroup());
                od.setServiceMedMapUUID("");
                od.setType(ins.get(i).getType());
                od.setUserID(UserSPUtil.getUserID(this));
                insulins.add(od);
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) insulinSection.getLayoutParams();
            params.height = (int) (getResources().getDimension(R.dimen.y96) + ins.size() * (int) getResources().getDimension(R.dimen.y142));
            insulinSection.setLayoutParams(params);
            insulinSection.setInsulins(insulins);
            insulinHeight = insulinSection.getHeight();
        }
    }

    /**
     * Neutral look for an empty or zero value: blue background and no target message or range.
     */
    @SuppressLint("NewApi")
    private void setBlueStatus() {
        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.igluco_blue));
        titleLayout.setBackgroundColor(getResources().getColor(R.color.igluco_blue));
        ovalLayout.setBackground(getResources().getDrawable(R.drawable.shape_radius_blue));

        targetMsgLabel.setVisibility(View.GONE);
        targetRangeLabel.setVisibility(View.GONE);
    }

    /**
     * In range: green background with the within-target message.
     */
    @SuppressLint("NewApi")
    private void setGreenStatus() {
        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.igluco_green));
        titleLayout.setBackgroundColor(getResources().getColor(R.color.igluco_green));
        ovalLayout.setBackground(getResources().getDrawable(R.drawable.shape_radius_green));
        targetMsgLabel.setVisibility(View.VISIBLE);
        targetRangeLabel.setVisibility(View.VISIBLE);
        targetMsgLabel.setText(getResources().getString(R.string.within_target_range));
        targetMsgLabel.setTextColor(getResources().getColor(R.color.igluco_green));
    }

    /**
     * Above the maximum: yellow background with the higher-than-target message.
     */
    @SuppressLint("NewApi")
    private void setYellowStatus() {
        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.igluco_yellow));
        titleLayout.setBackgroundColor(getResources().getColor(R.color.igluco_yellow));
        ovalLayout.setBackground(getResources().getDrawable(R.drawable.shape_radius_yellow));
        targetMsgLabel.setVisibility(View.VISIBLE);
        targetRangeLabel.setVisibility(View.VISIBLE);
        targetMsgLabel.setText(getResources().getString(R.string.higher_than_target));
        targetMsgLabel.setTextColor(getResources().getColor(R.color.igluco_yellow));

    }

    /**
     * Below the minimum but not below the low value: light red with the lower-than-target message.
     */
    @SuppressLint("NewApi")
    private void setRedStatus() {
        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.igluco_red));
        titleLayout.setBackgroundColor(getResources().getColor(R.color.igluco_red));
        ovalLayout.setBackground(getResources().getDrawable(R.drawable.shape_radius_lightred));
        targetMsgLabel.setVisibility(View.VISIBLE);
        targetRangeLabel.setVisibility(View.VISIBLE);
        targetMsgLabel.setText(getResources().getString(R.string.lower_than_target));
        targetMsgLabel.setTextColor(getResources().getColor(R.color.igluco_red));
    }

    /**
     * Below the low value: dark red with the same message as the red status, so only the colours
     * tell the two apart.
     */
    @SuppressLint("NewApi")
    private void setDarkRedStatus() {
        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.igluco_darkred));
        titleLayout.setBackgroundColor(getResources().getColor(R.color.igluco_darkred));
        ovalLayout.setBackground(getResources().getDrawable(R.drawable.shape_radius_red));
        targetMsgLabel.setVisibility(View.VISIBLE);
        targetRangeLabel.setVisibility(View.VISIBLE);
        targetMsgLabel.setText(getResources().getString(R.string.lower_than_target));
        targetMsgLabel.setTextColor(getResources().getColor(R.color.igluco_darkred));
    }

    /**
     * If the camera permission is missing, it is requested with code 1 and
     * onRequestPermissionsResult starts capture once it is granted; otherwise capture starts at
     * once.
     */
    private void requestCameraPermission() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            foodTag1Section.launchPictureCapture();
        }
    }

    /**
     * Returns the Wi-Fi interface's hardware address from WifiInfo with the colons removed.
     * buildBgResult passes it, together with a timestamp, to Method.getManualInputBgDataId to form
     * the reading's client UUID.
     */
    private String getWifiMacAddress() {
        String macAddress;
        WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();

        macAddress = wifiInfo.getMacAddress();
        macAddress = macAddress.replaceAll(":", "");
        return macAddress;
    }

    /**
     * Colours the screen by comparing the typed value with the pre- or post-meal thresholds, which
     * are used as stored in mg/dL or converted for mmol/L. Checks run in order: above max is
     * yellow, within min to max is green, from low up to min is red, below low is dark red. With
     * preMin 70, preMax 130 and preLow 55, a pre-meal 150 is yellow, 100 green, 60 red and 40 dark
     * red. Empty text or "0" resets the screen to blue.
     */
    public void updateRangeStatus() {
        if (bgInput.getText().toString().equals("0") ||
                bgInput.getText().toString().equals("")) {
            setBlueStatus();
            return;
        }
        if (unitType == 0) {//mg/dL
            if (afterMeal == 1) {
                if (Float.parseFloat(bgInput.getText().toString()) > postMax) {
                    setYellowStatus();
                    return;
                }
                if (Float.parseFloat(bgInput.getText().toString()) <= postMax && Float.parseFloat(bgInput.getText().toString()) >= postMin) {
                    setGreenStatus();
                    return;
                }
                if (Float.parseFloat(bgInput.getText().toString()) < postMin && Float.parseFloat(bgInput.getText().toString()) >= postLow) {
                    setRedStatus();
                    return;
                }
                if (Float.parseFloat(bgInput.getText().toString()) < postLow) {
                    setDarkRedStatus();
                    return;
                }
            } else {
                if (Float.parseFloat(bgInput.getText().toString()) > preMax) {
                    setYellowStatus();
                    return;

                }
                if (Float.parseFloat(bgInput.getText().toString()) <= preMax && Float.parseFloat(bgInput.getText().toString()) >= preMin) {
                    setGreenStatus();
                    return;

                }
                if (Float.parseFloat(bgInput.getText().toString()) < preMin && Float.parseFloat(bgInput.getText().toString()) >= preLow) {
                    setRedStatus();
                    return;

                }
                if (Float.parseFloat(bgInput.getText().toString()) < preLow) {
                    setDarkRedStatus();
                    return;
                }
            }
        } else {//mmol/L
            if (afterMeal == 1) {
                if (Float.parseFloat(bgInput.getText().toString()) > Method.getBgmgTommlo(postMax)) {
                    setYellowStatus();
                    return;
                }
                if (Float.parseFloat(bgInput.getText().toString()) <= Method.getBgmgTommlo(postMax) && Float.parseFloat(bgInput.getText().toString()) >= Method.getBgmgTommlo(postMin)) {
                    setGreenStatus();
                    return;
                }
                if (Float.parseFloat(bgInput.getText().toString()) < Method.getBgmgTommlo(postMin) && Float.parseFloat(bgInput.getText().toString()) >= Method.getBgmgTommlo(postLow)) {
                    setRedStatus();
                    return;

                }
                if (Float.parseFloat(bgInput.getText().toString()) < Method.getBgmgTommlo(postLow)) {
                    setDarkRedStatus();
                    return;
                }
            } else {
                if (Float.parseFloat(bgInput.getText().toString()) > Method.getBgmgTommlo(preMax)) {
                    setYellowStatus();
                    return;
                }
                if (Float.parseFloat(bgInput.getText().toString()) <= Method.getBgmgTommlo(preMax) && Float.parseFloat(bgInput.getText().toString()) >= Method.getBgmgTommlo(preMin)) {
                    setGreenStatus();
                    return;

                }
                if (Float.parseFloat(bgInput.getText().toString()) < Method.getBgmgTommlo(preMin) && Float.parseFloat(bgInput.getText().toString()) >= Method.getBgmgTommlo(preLow)) {
                    setRedStatus();
                    return;
                }
                if (Float.parseFloat(bgInput.getText().toString()) < Method.getBgmgTommlo(preLow)) {
                    setDarkRedStatus();
                    return;
                }
            }

        }

    }

    /**
     * Plain information dialog; unlike showErrorDialog it leaves dialogShowing alone.
     */
    public void showMessageDialog(String msg) {
        dialog = new MessageDialog(this);
        dialog.setMessage(msg);
        dialog.setButton(getResources().getString(R.string.OK), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();//显示弹窗
    }

    /**
     * The same dialog, except that dialogShowing stays true until OK is pressed, so correctBgValue
     * cannot open a second error dialog on top.
     */
    public void showErrorDialog(String msg) {
        dialog = new MessageDialog(this);
        dialog.setMessage(msg);
        dialog.setButton(getResources().getString(R.string.OK), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                dialogShowing = false;
            }
        });
        dialog.show();//显示弹窗
        dialogShowing = true;
    }

    /**
     * Name and dose pair used only by the duplicate check in the save branch; the name starts as
     * "".
     */
    class MedicineItem {
        private String name = "";
        private float dose;

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setDose(float dose) {
            this.dose = dose;
        }

        public float getDose() {
            return dose;
        }
    }

    /**
     * The insulin counterpart of MedicineItem, used the same way.
     */
    class InsulinItem {
        private String name = "";
        private float dose;

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setDose(float dose) {
            this.dose = dose;
        }

        public float getDose() {
            return dose;
        }
    }

    /**
     * Builds a new reading from the current form. The value, time, meal tag, note and the three
     * tag states are copied. An exercise entry is added only when the tag is on and a duration was
     * picked. Food sections 1 to foodCount are filled from their views, and medicine and insulin
     * entries come from the sections whose tag is on.
     */
    public Data_TB_BGResult buildBgResult() {
        Data_TB_BGResult data = new Data_TB_BGResult();

        data.setServiceBgDataUUID("");
        data.setmDeviceId("");
        data.setUserID(UserSPUtil.getUserID(this));
        // Every child UUID below starts from this client UUID, which is how uploadBgData finds
        // each record's server identifier in the response maps.
        data.setClientBgDataUUID(Method.getManualInputBgDataId(getWifiMacAddress(), Method.getTS()));

        float bgValue = 0;
        try {
            bgValue = Float.parseFloat(bgInput.getText().toString());
        } catch(NumberFormatException ex) {
            bgValue = 0;
        }
        // The cast truncates. For example, 7.2 mmol/L converts to 129.6 mg/dL and is stored
        // as 129.
        int intValue = unitType == 0 ? (int) bgValue : (int) Method.getBgmmloTomg(bgValue);
        data.setMeasureValue(intValue);
        data.setMeasureTime(measureTimestamp);
        data.setMeasureType(2);
        data.setMeasureTimeTag(mealType);
        data.setDeviceType("BG");
        // The note text comes from the memo section; the voice attachment is set later by the save
        // branch or the handler.
        data.setNote(memoLayout.getNote());
        if (hasMeds) {
            data.setTakeMedsStatus(1);
        } else {
            data.setTakeMedsStatus(0);
        }
        if (hasInsulin) {
            data.setTakeInsulinStatus(1);
        } else {
            data.setTakeInsulinStatus(0);
        }
        if (hasExercised) {
            data.setExercisedStatus(1);
        } else {
            data.setExercisedStatus(0);
        }
        ArrayList<Data_TB_Exercised> exerciseds = new ArrayList<>();
        // An exercise record needs both the tag on and a nonzero duration.
        if(hasExercised && exerciseMinutes != 0) {
            Data_TB_Exercised exercised = new Data_TB_Exercised();
            exercised.setUserID(UserSPUtil.getUserID(this));
            exercised.setBGDataID("");
            exercised.setClientExercisedDataUUID("sport" + data.getClientBgDataUUID());
            exercised.setServiceExercisedDataUUID("");
            exercised.setIntensity(exercisedSection.getIntensity());
            exercised.setDuration(exerciseMinutes);
            exercised.setIsActive(1);
            exerciseds.add(exercised);
        }
        data.setExerciseds(exerciseds);
        int carbCount = 0;
        ArrayList<Data_TB_Food> foodlist = new ArrayList<>();
        // Each case fills sections 1 to foodCount. A section is included when it has a photo path,
        // a name or a weight, while carb adds the weights of all filled sections as text. With
        // foodCount 2, section one weighing 30 and section two empty, only section one is included
        // and carb is "30".
        switch (foodCount) {
            case 1:
                food1Data.setClientFoodDataUUID("food1" + data.getClientBgDataUUID());
                food1Data.setStatus(1);
                food1Data.setIsActive(1);
                food1Data.setFoodName(foodTag1Section.getFoodName());
                food1Data.setFoodWeight(foodTag1Section.getFoodWeight());
                food1Data.setServiceFoodDataUUID("");
                if (!food1Data.getFoodPath().equals("") || !food1Data.getFoodName().equals("") || food1Data.getFoodWeight() != 0) {
                    foodlist.add(food1Data);
                }

                carbCount = food1Data.getFoodWeight();
                break;
            case 2:
                food1Data.setClientFoodDataUUID("food1" + data.getClientBgDataUUID());
                food1Data.setStatus(1);
                food1Data.setIsActive(1);
                food1Data.setFoodName(foodTag1Section.getFoodName());
                food1Data.setFoodWeight(foodTag1Section.getFoodWeight());
                food1Data.setServiceFoodDataUUID("");
                if (!food1Data.getFoodPath().equals("") || !food1Data.getFoodName().equals("") || food1Data.getFoodWeight() != 0) {
                    foodlist.add(food1Data);
                }
                food2Data.setClientFoodDataUUID("food2" + data.getClientBgDataUUID());
                food2Data.setStatus(1);
                food2Data.setIsActive(1);
                food2Data.setFoodName(foodTag2Section.getFoodName());
                food2Data.setFoodWeight(foodTag2Section.getFoodWeight());
                food2Data.setServiceFoodDataUUID("");
                if (!food2Data.getFoodPath().equals("") || !food2Data.getFoodName().equals("") || food2Data.getFoodWeight() != 0) {
                    foodlist.add(food2Data);
                }

                carbCount = food1Data.getFoodWeight() + food2Data.getFoodWeight();
                break;
            case 3:
                food1Data.setClientFoodDataUUID("food1" + data.getClientBgDataUUID());
                food1Data.setStatus(1);
                food1Data.setIsActive(1);
                food1Data.setFoodName(foodTag1Section.getFoodName());
                food1Data.setFoodWeight(foodTag1Section.getFoodWeight());
                food1Data.setServiceFoodDataUUID("");
                if (!food1Data.getFoodPath().equals("") || !food1Data.getFoodName().equals("") || food1Data.getFoodWeight() != 0) {
                    foodlist.add(food1Data);
                }
                food2Data.setClientFoodDataUUID("food2" + data.getClientBgDataUUID());
                food2Data.setStatus(1);
                food2Data.setIsActive(1);
                food2Data.setFoodName(foodTag2Section.getFoodName());
                food2Data.setFoodWeight(foodTag2Section.getFoodWeight());
                food2Data.setServiceFoodDataUUID("");
                if (!food2Data.getFoodPath().equals("") || !food2Data.getFoodName().equals("") || food2Data.getFoodWeight() != 0) {
                    foodlist.add(food2Data);
                }
                food3Data.setClientFoodDataUUID("food3" + data.getClientBgDataUUID());
                food3Data.setStatus(1);
                food3Data.setIsActive(1);
                food3Data.setFoodName(foodTag3Section.getFoodName());
                food3Data.setFoodWeight(foodTag3Section.getFoodWeight());
                food3Data.setServiceFoodDataUUID("");
                if (!food3Data.getFoodPath().equals("") || !food3Data.getFoodName().equals("") || food3Data.getFoodWeight() != 0) {
                    foodlist.add(food3Data);
                }

                carbCount = food1Data.getFoodWeight() + food2Data.getFoodWeight() + food3Data.getFoodWeight();
                break;
            case 4:
                food1Data.setClientFoodDataUUID("food1" + data.getClientBgDataUUID());
                food1Data.setStatus(1);
                food1Data.setIsActive(1);
                food1Data.setFoodName(foodTag1Section.getFoodName());
                food1Data.setFoodWeight(foodTag1Section.getFoodWeight());
                food1Data.setServiceFoodDataUUID("");
                if (!food1Data.getFoodPath().equals("") || !food1Data.getFoodName().equals("") || food1Data.getFoodWeight() != 0) {
                    foodlist.add(food1Data);
                }
                food2Data.setClientFoodDataUUID("food2" + data.getClientBgDataUUID());
                food2Data.setStatus(1);
                food2Data.setIsActive(1);
                food2Data.setFoodName(foodTag2Section.getFoodName());
                food2Data.setFoodWeight(foodTag2Section.getFoodWeight());
                food2Data.setServiceFoodDataUUID("");
                if (!food2Data.getFoodPath().equals("") || !food2Data.getFoodName().equals("") || food2Data.getFoodWeight() != 0) {
                    foodlist.add(food2Data);
                }
                food3Data.setClientFoodDataUUID("food3" + data.getClientBgDataUUID());
                food3Data.setStatus(1);
                food3Data.setIsActive(1);
                food3Data.setFoodName(foodTag3Section.getFoodName());
                food3Data.setFoodWeight(foodTag3Section.getFoodWeight());
                food3Data.setServiceFoodDataUUID("");
                if (!food3Data.getFoodPath().equals("") || !food3Data.getFoodName().equals("") || food3Data.getFoodWeight() != 0) {
                    foodlist.add(food3Data);
                }
                food4Data.setClientFoodDataUUID("food4" + data.getClientBgDataUUID());
                food4Data.setStatus(1);
                food4Data.setIsActive(1);
                food4Data.setFoodName(foodTag4Section.getFoodName());
                food4Data.setFoodWeight(foodTag4Section.getFoodWeight());
                food4Data.setServiceFoodDataUUID("");
                if (!food4Data.getFoodPath().equals("") || !food4Data.getFoodName().equals("") || food4Data.getFoodWeight() != 0) {
                    foodlist.add(food4Data);
                }

                carbCount = food1Data.getFoodWeight() + food2Data.getFoodWeight() + food3Data.getFoodWeight() + food4Data.getFoodWeight();
                break;
            case 5:
                food1Data.setClientFoodDataUUID("food1" + data.getClientBgDataUUID());
                food1Data.setStatus(1);
                food1Data.setIsActive(1);
                food1Data.setFoodName(foodTag1Section.getFoodName());
                food1Data.setFoodWeight(foodTag1Section.getFoodWeight());
                food1Data.setServiceFoodDataUUID("");
                if (!food1Data.getFoodPath().equals("") || !food1Data.getFoodName().equals("") || food1Data.getFoodWeight() != 0) {
                    foodlist.add(food1Data);
                }
                food2Data.setClientFoodDataUUID("food2" + data.getClientBgDataUUID());
                food2Data.setStatus(1);
                food2Data.setIsActive(1);
                food2Data.setFoodName(foodTag2Section.getFoodName());
                food2Data.setFoodWeight(foodTag2Section.getFoodWeight());
                food2Data.setServiceFoodDataUUID("");
                if (!food2Data.getFoodPath().equals("") || !food2Data.getFoodName().equals("") || food2Data.getFoodWeight() != 0) {
                    foodlist.add(food2Data);
                }
                food3Data.setClientFoodDataUUID("food3" + data.getClientBgDataUUID());
                food3Data.setStatus(1);
                food3Data.setIsActive(1);
                food3Data.setFoodName(foodTag3Section.getFoodName());
                food3Data.setFoodWeight(foodTag3Section.getFoodWeight());
                food3Data.setServiceFoodDataUUID("");
                if (!food3Data.getFoodPath().equals("") || !food3Data.getFoodName().equals("") || food3Data.getFoodWeight() != 0) {
                    foodlist.add(food3Data);
                }
                food4Data.setClientFoodDataUUID("food4" + data.getClientBgDataUUID());
                food4Data.setStatus(1);
                food4Data.setIsActive(1);
                food4Data.setFoodName(foodTag4Section.getFoodName());
                food4Data.setFoodWeight(foodTag4Section.getFoodWeight());
                food4Data.setServiceFoodDataUUID("");
                if (!food4Data.getFoodPath().equals("") || !food4Data.getFoodName().equals("") || food4Data.getFoodWeight() != 0) {
                    foodlist.add(food4Data);
                }
                food5Data.setClientFoodDataUUID("food5" + data.getClientBgDataUUID());
                food5Data.setStatus(1);
                food5Data.setIsActive(1);
                food5Data.setFoodName(foodTag5Section.getFoodName());
                food5Data.setFoodWeight(foodTag5Section.getFoodWeight());
                food5Data.setServiceFoodDataUUID("");
                if (!food5Data.getFoodPath().equals("") || !food5Data.getFoodName().equals("") || food5Data.getFoodWeight() != 0) {
                    foodlist.add(food5Data);
                }
                carbCount = food1Data.getFoodWeight() + food2Data.getFoodWeight() + food3Data.getFoodWeight() + food4Data.getFoodWeight() + food5Data.getFoodWeight();
                break;
        }
        data.setFoodDatas(foodlist);
        data.setCarb(carbCount + "");

        // medRecords is a field reused on each save, so the previous call's contents are replaced.
        // The index i counts across both lists: one medicine then one insulin give "medicine0" and
        // "insulin1", each followed by the reading's UUID.
        medRecords.clear();
        ArrayList<Data_TB_RecordMeds> medicinesArr = medicineSection.getMedicinesMaps();
        ArrayList<Data_TB_RecordMeds> insulinArr = insulinSection.getInsulinsMaps();

        // Entries of a section whose tag is off are not saved, even if they were filled in.
        if (hasMeds) medRecords.addAll(medicinesArr);

        if (hasInsulin) medRecords.addAll(insulinArr);

        for (int i = 0; i < medRecords.size(); ++i) {
            if (medRecords.get(i).getType() == 1) {
                medRecords.get(i).setClientMedMapUUID("medicine" + i + data.getClientBgDataUUID());
            } else {
                medRecords.get(i).setClientMedMapUUID("insulin" + i + data.getClientBgDataUUID());
            }
            medRecords.get(i).setServiceMedMapUUID("");
            medRecords.get(i).setStatus(1);
            medRecords.get(i).setIsActive(1);
        }

        data.setMedMaps(medRecords);
        return  data;
    }

    /**
     * On each finger-down, hides the keyboard if the touch is outside the focused EditText. The
     * event is always passed on, so the touched view still handles it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (isOutsideEditText(view, ev)) {
                hideKeyboard(view.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A null token is ignored. HIDE_NOT_ALWAYS leaves the keyboard open when the user opened it
     * explicitly.
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Posts bgResults as JSON with the session and device parameters. On success, the response's
     * data object maps client UUIDs to server UUIDs: BgMaps for readings, and MedMaps_Maps,
     * FoodMaps and ExercisedsMaps for the children of the first reading. Each record is stored
     * locally with its server UUID, and each child is linked to the reading's server UUID. A
     * network failure, nonzero errno, missing key, failed insert or any other exception sends
     * 1119.
     */
    public void uploadBgData() {
        uploadParams.put("UserName", UserSPUtil.getUserName(this));
        uploadParams.put("AccessToken", UserSPUtil.getAccesstoken(this));
        uploadParams.put("AppVersion", MyApplication.appVersionTag);
        uploadParams.put("PhoneOS", Build.VERSION.RELEASE);
        uploadParams.put("PhoneModel", Build.MODEL);
        uploadParams.put("PhoneID", Method.getDeviceID(context));
        uploadParams.put("PhoneLanguage", Locale.getDefault().getLanguage());

        String data = new Gson().toJson(bgResults);
        // The JSON text is sent as the raw request body.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), data);
        Call call = requestApi.uploadBloodGlucoseData(uploadParams, requestBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                handler.sendEmptyMessage(1119);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {
                    String json = new String(response.body().bytes());
                    JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();
                    // Parsing goes from the response body through errno to the data text, and then
                    // into the nested UUID maps. A missing key throws and ends in the catch below.
                    int errno = jsonObject.getInt("errno");
                    String data = jsonObject.getString("data");

                    if (errno == 0) {
                        jsonObject = (JSONObject) new JSONTokener(data).nextValue();
                        String bgMpas = jsonObject.getString("BgMaps");

                        JSONObject uuidStrMaps = (JSONObject) new JSONTokener(bgMpas).nextValue();
                        String uuidBgDataServiceStr = "";
                        boolean resultBgDataList = false;
                        // Each reading's server UUID is looked up by its client UUID, and the loop
                        // stops at the first failed insert.
                        for (int i = 0; i < bgResults.size(); i++) {
                            uuidBgDataServiceStr = uuidStrMaps.getString(bgResults.get(i).getClientBgDataUUID());
                            bgResults.get(i).setServiceBgDataUUID(uuidBgDataServiceStr);
                            resultBgDataList = dataBaseTools.addData("TABLE_TB_BGRESULT", bgResults.get(i));
                            if (!resultBgDataList) {
                                break;
                            }
                        }

                        boolean resultMedsList = true;
                        // A child map is read only when the reading has children of that kind, so
                        // a response without that map is accepted for a reading that has none.
                        if (bgResults.get(0).getMedMaps().size() > 0) {
                            String map = jsonObject.getString("MedMaps_Maps");
                            uuidStrMaps = (JSONObject) new JSONTokener(map).nextValue();
                            resultMedsList = false;
                            for (int i = 0; i < bgResults.get(0).getMedMaps().size(); i++) {
                                uuidBgDataServiceStr = uuidStrMaps.getString(bgResults.get(0).getMedMaps().get(i).getClientMedMapUUID());
                                bgResults.get(0).getMedMaps().get(i).setServiceMedMapUUID(uuidBgDataServiceStr);
                                bgResults.get(0).getMedMaps().get(i).setBgDateUUID(bgResults.get(0).getServiceBgDataUUID());
                                bgResults.get(0).getMedMaps().get(i).setTs(bgResults.get(0).getMeasureTime());
                                resultMedsList = dataBaseTools.addData("TABLE_TB_RECORDMEDS", bgResults.get(0).getMedMaps().get(i));
                                if (!resultMedsList) {
                                    break;
                                }
                            }
                        }

                        boolean resultFoodList = true;
                        if(bgResults.get(0).getFoodDatas().size() > 0) {
                            String maps = jsonObject.getString("FoodMaps");
                            uuidStrMaps = (JSONObject) new JSONTokener(maps).nextValue();
                            resultFoodList = false;
                            for (int i = 0; i < bgResults.get(0).getFoodDatas().size(); i++) {
                                uuidBgDataServiceStr = uuidStrMaps.getString(bgResults.get(0).getFoodDatas().get(i).getClientFoodDataUUID());
                                bgResults.get(0).getFoodDatas().get(i).setServiceFoodDataUUID(uuidBgDataServiceStr);
                                bgResults.get(0).getFoodDatas().get(i).setBgDataId(bgResults.get(0).getServiceBgDataUUID());
                                bgResults.get(0).getFoodDatas().get(i).setTs(bgResults.get(0).getMeasureTime());
                                resultFoodList = dataBaseTools.addData("TABLE_TB_FOOD", bgResults.get(0).getFoodDatas().get(i));
                                if(!resultFoodList) {
                                    break;
                                }
                            }
                        }

                        boolean resultExercisedList = true;
                        if(bgResults.get(0).getExerciseds().size() > 0) {
                            resultExercisedList = false;
                            String maps = jsonObject.getString("ExercisedsMaps");
                            uuidStrMaps = (JSONObject)  new JSONTokener(maps).nextValue();

                            for(int i = 0; i < bgResults.get(0).getExerciseds().size(); i++) {
                                uuidBgDataServiceStr = uuidStrMaps.getString(bgResults.get(0).getExerciseds().get(i).getClientExercisedDataUUID());
                                bgResults.get(0).getExerciseds().get(i).setIsActive(1);
                                bgResults.get(0).getExerciseds().get(i).setServiceExercisedDataUUID(uuidBgDataServiceStr);
                                bgResults.get(0).getExerciseds().get(i).setBGDataID(bgResults.get(0).getServiceBgDataUUID());
                                resultExercisedList = dataBaseTools.addData("TABLE_TB_EXERCISED", bgResults.get(0).getExerciseds().get(i));
                                if(!resultExercisedList) {
                                    break;
                                }
                            }
                        }

                        // All four flags must hold. A child list that was empty leaves its flag
                        // true.
                        if (resultBgDataList && resultMedsList && resultFoodList && resultExercisedList) {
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
        });
    }

    /**
     * Returns early while the error dialog is open or the field is empty. Otherwise it shows the
     * range error when the value is below 20 or above 600 mg/dL (1.1 to 33.3 mmol/L) and raises
     * values below the minimum to it, so "12" becomes "20". Values above the maximum are left to
     * the text watcher.
     */
    public void correctBgValue() {

        if(dialogShowing) {
            return;
        }
        if (bgInput.getText().toString().equals("")) {
            return;
        }

        if (unitType == 0) {
            if (Float.parseFloat(bgInput.getText().toString()) < 20 || Float.parseFloat(bgInput.getText().toString()) > 600) {
                showErrorDialog(getResources().getString(R.string.bgvalue_err_mg));

            } else {
                return;
            }
            if(Float.parseFloat(bgInput.getText().toString()) < 20) {
                bgInput.setText("20");
            }
        } else {
            if (Float.parseFloat(bgInput.getText().toString()) < 1.1 || Float.parseFloat(bgInput.getText().toString()) > 33.3) {
                showErrorDialog(getResources().getString(R.string.bgvalue_err_mmol));
            } else {
                return;
            }
            if(Float.parseFloat(bgInput.getText().toString()) < 1.1d) {
                bgInput.setText("1.1");
            }
        }
    }

    /**
     * Parses the label format in the device time zone and returns whole seconds since the epoch,
     * or 0 when parsing fails. Two labels one hour apart give results that differ by 3600.
     */
    public static long toTimestamp(String time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
        dateFormat.setTimeZone(TimeZone.getDefault());
        long result = 0;
        Date date1 = new Date();
        try {
            date1 = dateFormat.parse(time);
            result = date1.getTime() / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
