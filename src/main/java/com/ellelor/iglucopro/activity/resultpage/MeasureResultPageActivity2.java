/*
 * Shows a freshly taken blood glucose reading and lets the user tag it with meal type, time,
 * medicines, insulin, exercise, food photos and a memo before saving it. initLayout looks up the
 * views and wires the pickers. logic then reads the value and unit, picks a meal type from the
 * clock, colors the screen against the target range and prefills active prescriptions, so it
 * depends on views that initLayout found. onActivityResult folds the results of child screens into
 * the medicine, insulin and food state. Saving builds one Data_TB_BGResult, uploads an optional
 * voice memo and then the record, and stores the server IDs locally; on a failure, ResultHandler
 * stores the record locally with empty service IDs, and once the inserts succeed it returns to
 * MainActivity.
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
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.Log;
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

/**
 * 测量结果页面
 *
 */
public class MeasureResultPageActivity2 extends BasicActivity {


    private TextView bgValueText = null;                //血糖值
    private TextView mealTypeText = null;                //mealType
    private TextView measureTimeView = null;
    private ScrollView scrollView = null;
    private RelativeLayout tookMedsLayout = null;
    private RelativeLayout tookInsulinLayout = null;
    private RelativeLayout exercisedLayout = null;
    private RelativeLayout saveLayout;
    private ImageView medsIcon = null;
    private ImageView insulinIcon = null;
    private ImageView exercisedIcon = null;
    private TextView medsLabel = null;
    private TextView insulinLabel = null;
    private TextView exercisedLabel = null;
    private TextView saveLabel = null;
    private RelativeLayout foodTag0Layout = null;
    /**
     * Natural heights in pixels, measured in logic. The toggle handlers pass them through px2dip
     * to HiddenAnimUtils as the animation distance of the matching panel: positive to expand,
     * negative to collapse.
     */
    private int medicineLayoutHeight;
    private int insulinLayoutHeight;
    private int exercisedLayoutHeight;
    private int foodTagsHeight;
    private TextView unitText = null;
    private MemoLayout memoLayout;
    private RelativeLayout backgroundLayout = null;
    private RelativeLayout titleLayout = null;
    private RelativeLayout ovalLayout = null;
    private TextView targetRangeMsgText = null;
    private TextView targetRangeText = null;
    private AddInsulinLayout addInsulinLayout = null;
    private AddMedicineLayout addMedicineLayout = null;
    private ExercisedLayout exercisedInputLayout = null;
    private FoodTagsLayout1 foodTags1Layout = null;
    private FoodTagsLayout2 foodTags2Layout = null;
    private FoodTagsLayout3 foodTags3Layout = null;
    private FoodTagsLayout4 foodTags4Layout = null;
    private FoodTagsLayout5 foodTags5Layout = null;
    private LoopView loopView = null;
    private LinearLayout mealTypeLoop = null;
    private TextView exercisedDoneText;
    private RelativeLayout changeMealTypeLayout = null;
    private TextView mealTypeOkText = null;
    private LinearLayout dateTimePickerLayout = null;
    private RelativeLayout measureTimeLayout = null;
    private TextView dateTimeDoneText = null;
    private DatePicker datePicker = null;
    private TimePicker timePicker = null;
    private MessageDialog alertDialog;
    /**
     * Selected medicine and insulin records for the current build. buildBgResult clears and
     * refills it, and the record's MedMaps points at this same list object.
     */
    private ArrayList<Data_TB_RecordMeds> medicineList = new ArrayList<Data_TB_RecordMeds>();

    /**
     * Receives photo, voice and upload results. It is created in logic, and every upload path
     * passes it along.
     */
    private ResultHandler resultHandler;
    /**
     * Folder for uploaded media. logic creates it when absent, and ResultHandler renames each
     * uploaded photo or voice file into it, using the server-returned url as the file name.
     */
    public String mediaDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GlucoCareMedia/";

    //-------------------------------获取血糖数据-----------------------------------

    private String deviceType, measureDateStr, measureTimeStr;
    /**
     * Moment the page opened; logic uses it only to build the initial date and time strings.
     */
    private Date measureDate;

    /**
     * Meal type labels in code order, filled in logic; the list index plus one is the meal type
     * code.
     */
    ArrayList<String> mealTypeItems = new ArrayList<String>();
    /**
     * Fallback label; logic replaces it only when the derived meal type code is between 1 and 11.
     */
    private String mealTypeName = "After Dinner";
    /**
     * Label shown right after logic picked the meal type. A save compares the current label with
     * it to set changeMealTimeFlag.
     */
    private String initialMealType;

    // ------------------------------状态-----------------------------------
    private boolean tookMeds = false;
    /**
     * Toggle flags for the three panels. buildBgResult turns each into a 1 or 0 status, and it
     * includes medicines, insulin or exercise only when the matching flag is on.
     */
    private boolean tookInsulin = false;
    private boolean exercised = false;

    //-------------------------------设置数据-----------------------------------
    private int bgUnitIndex = 0;
    /**
     * Target thresholds in mg/dL, read once in logic; for mmol/L display and coloring they go
     * through Method.getBgmgTommlo at each use. pre* apply when isPostMeal is 0 and post* when it
     * is 1. min and max bound the target band, and low splits the two below-target colors.
     */
    private int preMin, preMax, preLow, postMin, postMax, postLow;
    /**
     * Reading from the intent extra "bgvalue" in mg/dL, defaulting to 0 when absent. A shown value
     * of 0 makes a save show the empty-value dialog instead of storing anything.
     */
    private int bgValueExtra;

    /**
     * 1 selects the post-meal thresholds and 0 the pre-meal ones, both in updateBgStatus and in
     * the target range label.
     */
    private int isPostMeal = 0;
    private ArrayList<Data_TB_BGResult> bgResultList;
    /**
     * How many food tag layouts are open, from 1 to 5. The add-food button raises it one step per
     * press, and buildBgResult reads exactly that many layouts.
     */
    private int foodPageIndex = 1;

    //测量时间
    private String measureDateText, measureTimeText, measureClockStr;
    //选中时间（两个）
    private int selectedHour, selectedMinute = 30;
    //long型的测量时间
    private long measureTime = 0L;
    //关联mealtype后的mealtypecode
    private int mealTypeCode = 0;
    //runDataBaseTools
    private DataBaseTools dataBaseTools;
    //bgResult对象
    private Data_TB_BGResult bgResult;

    //运动相关
    private int exerciseMinutes = 0;

    private ArrayList<Data_TB_Prescription> prescriptions = new ArrayList<>();

    /**
     * Uploads food photos and the voice memo; their results arrive as messages on resultHandler.
     */
    private CommCloudBG cloudBg = null;
    //food对象
    private Data_TB_Food foodData1 = new Data_TB_Food();
    /**
     * Together with foodData1, one record per food tag layout. Photo results fill in the path and
     * url, and buildBgResult fills in the name, weight and IDs just before a save.
     */
    private Data_TB_Food foodData2 = new Data_TB_Food();
    private Data_TB_Food foodData3 = new Data_TB_Food();
    private Data_TB_Food foodData4 = new Data_TB_Food();
    private Data_TB_Food foodData5 = new Data_TB_Food();
    //Request
    private RequestApi requestApi = null;
    /**
     * Overwritten in initLayout by the network check that decides between the full food layout and
     * the placeholder.
     */
    private boolean hasNetwork = true;
    /**
     * Static so that the static ResultHandler can read it when it reports to SPManager. It is 1
     * when the saved meal type differs from the one picked at start, and 0 otherwise.
     */
    private static int changeMealTimeFlag;

    //overlayLayout
    private static RelativeLayout overlayLayout;
    /**
     * The overlay and the exercise picker are static so that the static showOverlay and
     * hideOverlay can reach them; each initLayout call points them at the newest activity's views.
     */
    private static LinearLayout exercisedPicker;
    //mealtypeLayout开关
    private boolean mealTypeOpen = false;
    //date & time movable：
    private boolean dateTimeOpen = false;

    /**
     * Hour and minute wheels for the exercise duration. Their values are mirrored into
     * selectedHour and selectedMinute, which the done2 click turns into minutes.
     */
    private NumberPicker hourPicker;
    private NumberPicker minPicker;

    /**
     * Query parameters for the upload call. Because it is a field, each upload rewrites the same
     * keys with current values.
     */
    Map<String, String> params = new HashMap<>();

    /**
     * Looks up every view, hides the pickers and overlay, registers click listeners and configures
     * the exercise duration wheels. It ends by choosing, from the network state, between the full
     * food and memo layouts and a placeholder.
     */
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_measureresultpage2);

        scrollView = (ScrollView) findViewById(R.id.scrollview);
        // Starts the page scrolled to the top.
        scrollView.scrollTo(0, 0);
        foodTag0Layout = (RelativeLayout) findViewById(R.id.foodtag0);
        saveLayout = (RelativeLayout) findViewById(R.id.save_rel);
        exercisedDoneText = (TextView) findViewById(R.id.done2);
        hourPicker = (NumberPicker) findViewById(R.id.hourPicker);
        minPicker = (NumberPicker) findViewById(R.id.minPicker);
        foodTags1Layout = (FoodTagsLayout1) findViewById(R.id.foodtag1);
        targetRangeMsgText = (TextView) findViewById(R.id.targetrangemsg_txt);
        targetRangeText = (TextView) findViewById(R.id.targetrange_txt);
        backgroundLayout = (RelativeLayout) findViewById(R.id.background_rel);
        titleLayout = (RelativeLayout) findViewById(R.id.title_rel);
        ovalLayout = (RelativeLayout) findViewById(R.id.ovalbackground_rel);
        tookMedsLayout = (RelativeLayout) findViewById(R.id.tookmeds_rel);
        tookInsulinLayout = (RelativeLayout) findViewById(R.id.tookinsulin_rel);
        exercisedLayout = (RelativeLayout) findViewById(R.id.exercised_rel);
        medsIcon = (ImageView) findViewById(R.id.meds_img);
        insulinIcon = (ImageView) findViewById(R.id.insulin_img);
        exercisedIcon = (ImageView) findViewById(R.id.exercised_img);
        medsLabel = (TextView) findViewById(R.id.tookmeds_txt);
        insulinLabel = (TextView) findViewById(R.id.tookinsulin_txt);
        exercisedLabel = (TextView) findViewById(R.id.exercised_txt);
        measureTimeView = (TextView) findViewById(R.id.measure_time_txt);
        saveLabel = (TextView) findViewById(R.id.save_txt);
        mealTypeText = (TextView) findViewById(R.id.mealtype_txt);
        bgValueText = (TextView) findViewById(R.id.bgresult_value);
        unitText = (TextView) findViewById(R.id.unit_txt);
        addInsulinLayout = (AddInsulinLayout) findViewById(R.id.addinsulin);
        addMedicineLayout = (AddMedicineLayout) findViewById(R.id.addmedicine);
        exercisedInputLayout = (ExercisedLayout) findViewById(R.id.exercised);
        foodTags2Layout = (FoodTagsLayout2) findViewById(R.id.foodtag2);
        foodTags3Layout = (FoodTagsLayout3) findViewById(R.id.foodtag3);
        foodTags4Layout = (FoodTagsLayout4) findViewById(R.id.foodtag4);
        foodTags5Layout = (FoodTagsLayout5) findViewById(R.id.foodtag5);
        loopView = (LoopView) findViewById(R.id.loopView);
        overlayLayout = (RelativeLayout) findViewById(R.id.overlay);
        mealTypeLoop = (LinearLayout) findViewById(R.id.mealtype_loop);
        changeMealTypeLayout = (RelativeLayout) findViewById(R.id.changemealtype);
        mealTypeOkText = (TextView) findViewById(R.id.tv_ok);
        dateTimePickerLayout = (LinearLayout) findViewById(R.id.datetime_picker);
        measureTimeLayout = (RelativeLayout) findViewById(R.id.measure_time_rel);
        dateTimeDoneText = (TextView) findViewById(R.id.done);
        datePicker = (DatePicker) findViewById(R.id.datepicker);
        timePicker = (TimePicker) findViewById(R.id.timepicker);
        exercisedPicker = (LinearLayout) findViewById(R.id.exercised_picker);
        memoLayout = (MemoLayout) findViewById(R.id.Memo);
        // The pickers and the dimming overlay start hidden; onClick and showOverlay reveal them on
        // demand.
        dateTimePickerLayout.setVisibility(View.GONE);
        exercisedPicker.setVisibility(View.GONE);
        mealTypeLoop.setVisibility(View.GONE);
        overlayLayout.setVisibility(View.GONE);
        // The date-time picker shows a 12-hour clock, but the done handler reads getHour, which
        // still returns 0 to 23.
        timePicker.setIs24HourView(false);

        //-------------------------设置监听------------------------
        saveLayout.setOnClickListener(this);
        // Each of these clicks lands in onClick, which dispatches on the view id.
        tookMedsLayout.setOnClickListener(this);
        tookInsulinLayout.setOnClickListener(this);
        exercisedLayout.setOnClickListener(this);
        changeMealTypeLayout.setOnClickListener(this);
        overlayLayout.setOnClickListener(this);
        mealTypeOkText.setOnClickListener(this);
        dateTimeDoneText.setOnClickListener(this);
        exercisedDoneText.setOnClickListener(this);

        // Tapping the exercise time field opens the overlay with the duration wheels; done2 closes
        // it again.
        exercisedInputLayout.getExercisedTime().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverlay();
            }
        });

        addMedicineLayout.bindActivity(this, !hasNetwork);
        addInsulinLayout.bindActivity(this, !hasNetwork);
        foodTags1Layout.bindActivity(this);
        foodTags2Layout.bindActivity(this);
        foodTags3Layout.setActivity(this);
        foodTags4Layout.setActivity(this);
        foodTags5Layout.setActivity(this);

        // Pads values below 10 with a zero, so 7 shows as 07; the minute wheel below uses the same
        // rule.
        hourPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                String s = String.valueOf(value);
                if (value < 10) {
                    s = "0" + s;
                }
                return s;
            }
        });
        // Keeps selectedHour in step with the wheel, because done2 reads the field rather than the
        // picker.
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedHour = newVal;
            }
        });
        // The range is 0 to 23 hours. With selectedHour starting at 0 and selectedMinute at 30,
        // the wheels open at 00:30, which done2 would turn into 30 minutes.
        hourPicker.setMaxValue(23);
        hourPicker.setMinValue(0);
        hourPicker.setValue(selectedHour);
        minPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                String s = String.valueOf(value);
                if (value < 10) {
                    s = "0" + s;
                }
                return s;
            }
        });
        minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedMinute = newVal;
            }
        });
        minPicker.setMaxValue(59);
        minPicker.setMinValue(0);
        minPicker.setValue(selectedMinute);

        // Neutral blue until logic has a value to judge.
        applyBlueStatus();
        //判断网络来显示食物布局
        if (Method.isNetworkConnected(this)) {
            // Online, the first food tag layout and an active memo are shown. Offline, the
            // foodtag0 placeholder replaces them and the memo is set inactive.
            hasNetwork = true;
            foodTag0Layout.setVisibility(View.GONE);
            foodTags1Layout.setVisibility(View.VISIBLE);
            memoLayout.setStatus(true);
        } else {
            foodTag0Layout.setVisibility(View.VISIBLE);
            foodTags1Layout.setVisibility(View.GONE);
            memoLayout.setStatus(false);
            hasNetwork = false;
        }

    }

    /**
     * Loads the reading, unit and thresholds, derives the initial meal type from the current time,
     * fills the target label and meal type wheel, prefills prescriptions and measures the hidden
     * panels. It uses views looked up in initLayout, so it has to run after that method.
     */
    @Override
    protected void logic() {
        // mkdir creates only the last folder, so the parent storage directory must already exist.
        File file = new File(mediaDirPath);
        if (!file.exists()) {
            file.mkdir();
        }

        bgValueExtra = getIntent().getIntExtra("bgvalue", 0);
        deviceType = getIntent().getStringExtra("devicetype");
        // Each threshold is read with its own SPManager.getBgRange call.
        preMin = SPManager.getBgRange().getPreMin();
        preMax = SPManager.getBgRange().getPreMax();
        preLow = SPManager.getBgRange().getPreLow();
        postMin = SPManager.getBgRange().getPostMin();
        postMax = SPManager.getBgRange().getPostMax();
        postLow = SPManager.getBgRange().getPostLow();
        dataBaseTools = new DataBaseTools(this);
        requestApi = NetManager.getInstance().getRequestApi();
        bgResult = new Data_TB_BGResult();
        bgResultList = new ArrayList<Data_TB_BGResult>();
        cloudBg = new CommCloudBG(this);
        resultHandler = new ResultHandler(this);
        // "mg/dL" shows the raw value and sets index 0, and "mmol/L" shows the converted value and
        // sets index 1. Any other string leaves index 0 and the value text as laid out.
        String unitStr = SPManager.getUnit().getBloodSugar();
        if (unitStr.equals("mg/dL")) {
            bgUnitIndex = 0;
            bgValueText.setText(bgValueExtra + "");
        } else if (unitStr.equals("mmol/L")) {
            bgUnitIndex = 1;
            bgValueText.setText(Method.getBgmgTommlo(bgValueExtra) + "");
        }

        AndroidBug5497Workaround.assistActivity(this);

        // The page starts with the current moment; the done click may replace it later.
        measureDate = new Date();
        measureDateStr = Method.getDateString(measureDate, "MM/dd/yyyy");
        measureTimeStr = Method.getDateString(measureDate, "hh:mm aa");
        measureClockStr = Method.getDateStr_HHmmss(measureDate);

        measureDateText = measureDateStr;
        measureTimeText = measureTimeStr;

        measureTimeView.setText(measureDateStr + " " + measureTimeStr);
        // measureTime is re-parsed from the displayed text, which has minute precision, so seconds
        // are lost: a reading at 10:15:42 yields the seconds count of 10:15:00.
        measureTime = parseMeasureTime(measureTimeView.getText().toString());
        // Parsing a clock string with the pattern HH:mm:ss in GMT gives the milliseconds since
        // midnight, for example 07:30:00 gives 27000000; that offset is what getMealTypeBytime
        // receives. If parsing fails, mealTypeCode stays 0.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            mealTypeCode = SPManager.getMealTypeBytime(simpleDateFormat.parse(Method.LongToDate1(measureTime)).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Codes 1 to 11 follow the order of mealTypeItems below, and codes 2, 4, 6 and 8 are
        // post-meal. Any other code keeps the default label and isPostMeal 0.
        switch (mealTypeCode) {
            case 1:
                mealTypeName = getResources().getString(R.string.Befor_Breakfast);
                isPostMeal = 0;
                break;
            case 2:
                mealTypeName = getResources().getString(R.string.After_Breakfast);
                isPostMeal = 1;
                break;
            case 3:
                mealTypeName = getResources().getString(R.string.Befor_Lunch);
                isPostMeal = 0;
                break;
            case 4:
                mealTypeName = getResources().getString(R.string.After_Lunch);
                isPostMeal = 1;
                break;
            case 5:
                mealTypeName = getResources().getString(R.string.Befor_Dinner);
                isPostMeal = 0;
                break;
            case 6:
                mealTypeName = getResources().getString(R.string.After_Dinner);
                isPostMeal = 1;
                break;
            case 7:
                mealTypeName = getResources().getString(R.string.Bedtime);
                isPostMeal = 0;
                break;
            case 8:
                mealTypeName = getResources().getString(R.string.After_Snack);
                isPostMeal = 1;
                break;
            case 9:
                mealTypeName = getResources().getString(R.string.Random);
                isPostMeal = 0;
                break;
            case 10:
                mealTypeName = getResources().getString(R.string.Fasting);
                isPostMeal = 0;
                break;
            case 11:
                mealTypeName = getResources().getString(R.string.nighttime);
                isPostMeal = 0;
                break;
        }

        mealTypeText.setText(mealTypeName);

        // Read back from the view so that it matches exactly the string the save click compares
        // against.
        initialMealType = mealTypeText.getText().toString();

        Log.e("hss", "initial_mealtype==" + initialMealType);

        // Runs only after isPostMeal is set, because the color depends on which band applies.
        updateBgStatus();

        // Order matters: the wheel index plus one is the meal type code, so these entries must
        // stay aligned with the switch above and with the wheel listener.
        mealTypeItems.add(getResources().getString(R.string.Befor_Breakfast));
        mealTypeItems.add(getResources().getString(R.string.After_Breakfast));
        mealTypeItems.add(getResources().getString(R.string.Befor_Lunch));
        mealTypeItems.add(getResources().getString(R.string.After_Lunch));
        mealTypeItems.add(getResources().getString(R.string.Befor_Dinner));
        mealTypeItems.add(getResources().getString(R.string.After_Dinner));
        mealTypeItems.add(getResources().getString(R.string.Bedtime));
        mealTypeItems.add(getResources().getString(R.string.After_Snack));
        mealTypeItems.add(getResources().getString(R.string.Random));
        mealTypeItems.add(getResources().getString(R.string.Fasting));
        mealTypeItems.add(getResources().getString(R.string.nighttime));

        loopView.setItems(mealTypeItems);
        loopView.setCurrentPosition(mealTypeCode - 1);
        // The wheel stops at both ends instead of wrapping, and it shows seven rows at a time.
        loopView.setNotLoop();
        loopView.setItemsVisibleCount(7);
        // The wheel updates the label, code and isPostMeal at once; the color and the target range
        // refresh only when tv_ok is clicked.
        loopView.setListener(new LoopItemListener() {

            @Override
            public void onItemSelected(int index) {
                mealTypeName = mealTypeItems.get(index);
                mealTypeText.setText(mealTypeName);
                mealTypeCode = index + 1;
                // Odd indices 1, 3, 5 and 7, which are codes 2, 4, 6 and 8, are post-meal; every
                // other index is pre-meal.
                switch (index) {
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        isPostMeal = 0;
                        break;
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                        isPostMeal = 1;
                        break;
                }
            }
        });

        // Each press reveals the next hidden food layout with an animation over the measured
        // foodTagsHeight, so the first press opens layout 2 and the fourth opens layout 5. Once
        // foodPageIndex is 5, further presses do nothing.
        foodTags1Layout.addFoodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (foodPageIndex) {
                    case 1:
                        HiddenAnimUtils.newInstance(MeasureResultPageActivity2.this, foodTags2Layout, Method.px2dip(context, foodTagsHeight)).toggle();
                        foodPageIndex = 2;
                        break;
                    case 2:
                        HiddenAnimUtils.newInstance(MeasureResultPageActivity2.this, foodTags3Layout, Method.px2dip(context, foodTagsHeight)).toggle();
                        foodPageIndex = 3;
                        break;
                    case 3:
                        HiddenAnimUtils.newInstance(MeasureResultPageActivity2.this, foodTags4Layout, Method.px2dip(context, foodTagsHeight)).toggle();
                        foodPageIndex = 4;
                        break;
                    case 4:
                        HiddenAnimUtils.newInstance(MeasureResultPageActivity2.this, foodTags5Layout, Method.px2dip(context, foodTagsHeight)).toggle();
                        foodPageIndex = 5;
                        break;
                    case 5:
                        break;
                }
            }
        });

        // The label shows the band for the current meal type: preMin 70 and preMax 130 give "(70 -
        // 130 mg/dL)", and in mmol/L the bounds are converted first. tv_ok rebuilds the same text
        // after a meal type change.
        if (bgUnitIndex == 0) {
            unitText.setText("mg/dL");
            // Number input is set only for mg/dL; the mmol/L branch leaves the input type alone.
            bgValueText.setInputType(InputType.TYPE_CLASS_NUMBER);
            if (isPostMeal == 0) {
                targetRangeText.setText("(" + preMin + " - " + preMax + " mg/dL)");
            } else {
                targetRangeText.setText("(" + postMin + " - " + postMax + " mg/dL)");
            }
        } else {
            unitText.setText("mmol/L");
            if (isPostMeal == 0) {
                targetRangeText.setText("(" + Method.getBgmgTommlo(preMin) + " - " + Method.getBgmgTommlo(preMax) + " mmol/L)");
            } else {
                targetRangeText.setText("(" + Method.getBgmgTommlo(postMin) + " - " + Method.getBgmgTommlo(postMax) + " mmol/L)");
            }
        }

        // Prefills the medicine and insulin panels with active prescriptions of type 1 and type 2
        // as unselected rows.
        showMedicines(MedicineQuery.getInstance(this).getActivePrescriptionsType1());
        showInsulins(MedicineQuery.getInstance(this).getActivePrescriptionsType2());

        // The panels are made visible just long enough to be measured with UNSPECIFIED specs,
        // which gives their full content height. That height is stored as the animation distance,
        // and the panels are hidden again. This overwrites the heights that showMedicines and
        // showInsulins read.
        addInsulinLayout.setVisibility(View.VISIBLE);
        addMedicineLayout.setVisibility(View.VISIBLE);
        exercisedInputLayout.setVisibility(View.VISIBLE);
        foodTags2Layout.setVisibility(View.VISIBLE);

        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int w2 = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);

        addInsulinLayout.measure(w, h);
        insulinLayoutHeight = addInsulinLayout.getMeasuredHeight();
        addMedicineLayout.measure(w, h);
        medicineLayoutHeight = addMedicineLayout.getMeasuredHeight();
        exercisedInputLayout.measure(w2, h);
        exercisedLayoutHeight = exercisedInputLayout.getMeasuredHeight();
        foodTags2Layout.measure(w2, h);
        foodTagsHeight = foodTags2Layout.getMeasuredHeight();
        // Hidden again so that all four sections start collapsed and their toggles expand them.
        addInsulinLayout.setVisibility(View.GONE);
        addMedicineLayout.setVisibility(View.GONE);
        exercisedInputLayout.setVisibility(View.GONE);
        foodTags2Layout.setVisibility(View.GONE);

    }

    @Override
    protected void handleMessage(int type, int kp_id, int result, Object obj, Message msg) {

    }

    /**
     * Folds results of child screens into the panels. Request codes 100 to 103 add or replace
     * medicines and insulin, even codes 104 to 112 deliver a photo for food slots 1 to 5, and odd
     * codes 105 to 113 clear that slot's photo. Results other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    Data_TB_RecordMeds newMed = new Data_TB_RecordMeds();
                    newMed.setBrandName(data.getStringExtra("BrandName"));
                    newMed.setGenericName(data.getStringExtra("GenericName"));
                    newMed.setType(data.getIntExtra("type", 1));
                    // Dose arrives as a string and must parse as a float.
                    newMed.setNumber(Float.parseFloat(data.getStringExtra("Dose")));
                    newMed.setGroup(data.getIntExtra("Group", 0));
                    newMed.setIsSelect(1);
                    addMedicineLayout.addMedicine(newMed);
                    break;
                // Same as 100, but for the insulin panel and with the type defaulting to 2.
                case 102:
                    newMed = new Data_TB_RecordMeds();
                    newMed.setBrandName(data.getStringExtra("BrandName"));
                    newMed.setGenericName(data.getStringExtra("GenericName"));
                    newMed.setType(data.getIntExtra("type", 2));
                    newMed.setNumber(Float.parseFloat(data.getStringExtra("Dose")));
                    newMed.setGroup(data.getIntExtra("Group", 0));
                    newMed.setIsSelect(1);
                    addInsulinLayout.addInsulin(newMed);
                    break;
                // edittype 4 appends one insulin and grows the panel by one row, at y96 plus y142
                // per row, so two existing rows give y96 + 3 × y142. Any other edittype replaces
                // the whole list with the serialized "insulins" extra.
                case 103:
                    int editType = data.getIntExtra("edittype", 0);
                    if (editType == 4) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) addInsulinLayout.getLayoutParams();
                        layoutParams.height = (int) getResources().getDimension(R.dimen.y96) + (addInsulinLayout.getInsulinsSize() + 1) * (int) getResources().getDimension(R.dimen.y142);
                        addInsulinLayout.setLayoutParams(layoutParams);
                        newMed = new Data_TB_RecordMeds();
                        newMed.setBrandName(data.getStringExtra("BrandName"));
                        newMed.setGenericName(data.getStringExtra("GenericName"));
                        newMed.setType(data.getIntExtra("type", 2));
                        newMed.setNumber(Float.parseFloat(data.getStringExtra("Dose")));
                        newMed.setIsSelect(1);
                        addInsulinLayout.addInsulin(newMed);
                    } else {
                        ArrayList<Data_TB_RecordMeds> insulins = new ArrayList<Data_TB_RecordMeds>();
                        insulins = (ArrayList<Data_TB_RecordMeds>) data.getSerializableExtra("insulins");
                        // An empty list sets the panel to a fixed 447 pixels instead of the row
                        // formula.
                        if (insulins.size() == 0) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) addInsulinLayout.getLayoutParams();
                            layoutParams.height = 447;
                            addInsulinLayout.setLayoutParams(layoutParams);
                        } else {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) addInsulinLayout.getLayoutParams();
                            layoutParams.height = (int) getResources().getDimension(R.dimen.y96) + insulins.size() * (int) getResources().getDimension(R.dimen.y142);
                            addInsulinLayout.setLayoutParams(layoutParams);
                        }
                        addInsulinLayout.setInsulins(insulins);
                        medicineLayoutHeight = addMedicineLayout.getHeight();
                    }
                    break;

                // Medicine counterpart of 103: edittype 2 appends one medicine and grows the panel
                // by one row, and anything else replaces the list with the "meds" extra.
                case 101:
                    int type2 = data.getIntExtra("edittype", 0);

                    if (type2 == 2) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) addMedicineLayout.getLayoutParams();
                        layoutParams.height = (int) getResources().getDimension(R.dimen.y96) + (addMedicineLayout.getMedicinesSize() + 1) * (int) getResources().getDimension(R.dimen.y142);
                        addMedicineLayout.setLayoutParams(layoutParams);
                        newMed = new Data_TB_RecordMeds();
                        newMed.setBrandName(data.getStringExtra("BrandName"));
                        newMed.setGenericName(data.getStringExtra("GenericName"));
                        newMed.setType(data.getIntExtra("type", 1));
                        newMed.setNumber(Float.parseFloat(data.getStringExtra("Dose")));
                        newMed.setGroup(data.getIntExtra("Group", 1));
                        newMed.setIsSelect(1);
                        addMedicineLayout.addMedicine(newMed);
                    } else {
                        ArrayList<Data_TB_RecordMeds> medicines = (ArrayList<Data_TB_RecordMeds>) data.getSerializableExtra("meds");
                        if (medicines.size() == 0) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) addMedicineLayout.getLayoutParams();
                            layoutParams.height = 447;
                            addMedicineLayout.setLayoutParams(layoutParams);
                        } else {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) addMedicineLayout.getLayoutParams();
                            layoutParams.height = (int) getResources().getDimension(R.dimen.y96) + medicines.size() * (int) getResources().getDimension(R.dimen.y142);
                            addMedicineLayout.setLayoutParams(layoutParams);
                        }
                        addMedicineLayout.setMedicines(medicines);
                        medicineLayoutHeight = addMedicineLayout.getHeight();
                    }
                    break;
                // Photo for food slot 1; the loading dialog stays up until ResultHandler gets the
                // upload result. A picture whose orientation degree is 0 goes through
                // compressImage2, and any other through compressImage. The compressed bitmap is
                // saved under a timestamp name, and that new path is uploaded as slot 1.
                case 104:
                    LoadingDialog.show(this, "", false);
                    String path = data.getStringExtra("path");
                    foodTags1Layout.showRotatedPhoto(path);
                    foodData1.setFoodPath("");
                    if (Method.readPictureDegree(path) == 0) {
                        foodTags1Layout.showPhoto(path);
                        Bitmap bitmap = Method.compressImage2(BitmapFactory.decodeFile(path));
                        path = Method.saveBitmapFile("" + Method.getTS(), bitmap);
                    } else {
                        foodTags1Layout.showRotatedPhoto(path);
                        Bitmap bitmap = Method.compressImage(BitmapFactory.decodeFile(path));
                        path = Method.saveBitmapFile("" + Method.getTS(), bitmap);
                    }
                    // The record keeps the compressed copy's path, and ResultHandler later renames
                    // that file into mediaDirPath.
                    foodData1.setFoodPath(path);
                    cloudBg.upLoadPhoto(path, 1, resultHandler);
                    break;
                // Clears slot 1's path, url and url list, so buildBgResult no longer sees a photo.
                case 105:
                    foodTags1Layout.showDefaultImage();
                    foodData1.setFoodPath("");
                    foodData1.setUrl("");
                    foodData1.setFoodUrl(new ArrayList<String>());
                    break;
                // Slot 2 version of request 104; requests 108, 110 and 112 below repeat it for
                // slots 3 to 5.
                case 106:
                    LoadingDialog.show(this, "", false);
                    path = data.getStringExtra("path");
                    foodTags2Layout.showRotatedPhoto(path);
                    foodData2.setFoodPath("");
                    if (Method.readPictureDegree(path) == 0) {

                        foodTags2Layout.showPhoto(path);
                        Bitmap bitmap = Method.compressImage2(BitmapFactory.decodeFile(path));
                        path = Method.saveBitmapFile("" + Method.getTS(), bitmap);
                    } else {
                        foodTags2Layout.showRotatedPhoto(path);
                        Bitmap bitmap = Method.compressImage(BitmapFactory.decodeFile(path));
                        path = Method.saveBitmapFile("" + Method.getTS(), bitmap);
                    }
                    foodData2.setFoodPath(path);
                    cloudBg.upLoadPhoto(path, 2, resultHandler);
                    break;
                // Clears slot 2; requests 109, 111 and 113 do the same for slots 3 to 5.
                case 107:
                    foodTags2Layout.showDefaultImage();
                    foodData2.setFoodPath("");
                    foodData2.setUrl("");
                    foodData2.setFoodUrl(new ArrayList<String>());
                    break;
                case 108:
                    LoadingDialog.show(this, "", false);
                    path = data.getStringExtra("path");
                    foodTags3Layout.showRotatedPhoto(path);
                    foodData3.setFoodPath("");
                    if (Method.readPictureDegree(path) == 0) {
                        foodTags3Layout.showPhoto(path);
                        Bitmap bitmap = Method.compressImage2(BitmapFactory.decodeFile(path));
                        path = Method.saveBitmapFile("" + Method.getTS(), bitmap);
                    } else {
                        foodTags3Layout.showRotatedPhoto(path);
                        Bitmap bitmap = Method.compressImage(BitmapFactory.decodeFile(path));
                        path = Method.saveBitmapFile("" + Method.getTS(), bitmap);
                    }
                    foodData3.setFoodPath(path);
                    cloudBg.upLoadPhoto(path, 3, resultHandler);
                    break;
                case 109:
                    foodTags3Layout.resetPhoto();
                    foodData3.setFoodPath("");
                    foodData3.setUrl("");
                    foodData3.setFoodUrl(new ArrayList<String>());
                    break;
                case 110:
                    LoadingDialog.show(this, "", false);
                    path = data.getStringExtra("path");
                    foodTags4Layout.showRotatedPhoto(path);
                    foodData4.setFoodPath("");
                    if (Method.readPictureDegree(path) == 0) {
                        foodTags4Layout.showPhoto(path);
                        Bitmap bitmap = Method.compressImage2(BitmapFactory.decodeFile(path));
                        path = Method.saveBitmapFile("" + Method.getTS(), bitmap);
                    } else {
                        foodTags4Layout.showRotatedPhoto(path);
                        Bitmap bitmap = Method.compressImage(BitmapFactory.decodeFile(path));
                        path = Method.saveBitmapFile("" + Method.getTS(), bitmap);
                    }
                    foodData4.setFoodPath(path);
                    cloudBg.upLoadPhoto(path, 4, resultHandler);
                    break;
                case 111:
                    foodTags4Layout.resetPhoto();
                    foodData4.setFoodPath("");
                    foodData4.setUrl("");
                    foodData4.setFoodUrl(new ArrayList<String>());
                    break;
                case 112:
                    LoadingDialog.show(this, "", false);
                    path = data.getStringExtra("path");
                    foodTags5Layout.showRotatedPhoto(path);
                    foodData5.setFoodPath("");
                    if (Method.readPictureDegree(path) == 0) {
                        foodTags5Layout.showPhoto(path);
                        Bitmap bitmap = Method.compressImage2(BitmapFactory.decodeFile(path));
                        path = Method.saveBitmapFile("" + Method.getTS(), bitmap);
                    } else {
                        foodTags5Layout.showRotatedPhoto(path);
                        Bitmap bitmap = Method.compressImage(BitmapFactory.decodeFile(path));
                        path = Method.saveBitmapFile("" + Method.getTS(), bitmap);
                    }
                    foodData5.setFoodPath(path);
                    cloudBg.upLoadPhoto(path, 5, resultHandler);
                    break;
                case 113:
                    foodTags5Layout.showDefaultImage();
                    foodData5.setFoodPath("");
                    foodData5.setUrl("");
                    foodData5.setFoodUrl(new ArrayList<String>());
                    break;
            }
        }

    }

    @Override
    public void finish() {
        super.finish();
        // Sets the exit animation; overridePendingTransition takes effect when called right after
        // finish.
        overridePendingTransition(R.anim.activity_down_to_up, R.anim.activity_up_to_down);
    }

    /**
     * Handles clicks for the duration and date-time pickers, the meal type, save and the three
     * toggles, dispatching on the view id after the base class has seen the click.
     */
    @Override
    @SuppressLint("NewApi")
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.done2:
                // Duration in minutes from the two wheels: 1 hour and 30 minutes give 90 and the
                // label "90 min". A total of 0 shows just "min", and because it is 0 it also keeps
                // exercise out of the saved record.
                int currentTime = selectedHour * 60 + selectedMinute;
                if (currentTime == 0) {
                    exercisedInputLayout.setExercisedTime("min");
                } else {
                    exercisedInputLayout.setExercisedTime(currentTime + " min");
                }
                exerciseMinutes = currentTime;
                hideOverlay();
                break;
            case R.id.done:    //点击完成
                dateTimeOpen = false;
                overlayLayout.setVisibility(View.GONE);
                dateTimePickerLayout.setVisibility(View.GONE);
                // DatePicker months are 0-based, hence the +1. No part is zero-padded, so month
                // index 0 and day 5 start the text as 1/5/.
                measureDateText = (datePicker.getMonth() + 1) + "/" + datePicker.getDayOfMonth() + "/" + datePicker.getYear();
                // getHour returns 0 to 23 and neither part is padded, so 14 and 5 give "14:5". The
                // HH:mm parse below still reads that as 14:05 and, in an English locale, formats
                // it as 02:05 PM.
                measureClockStr = timePicker.getHour() + ":" + timePicker.getMinute();

                SimpleDateFormat sdf_Date = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                SimpleDateFormat sdf_hh = new SimpleDateFormat("HH:mm");
                SimpleDateFormat sdf_hh_aa = new SimpleDateFormat("hh:mm aa");
                // Stays 0 if parsing fails, and the future check below then does nothing.
                long Present_Select_Time = 0;
                long Present_Time = new Date().getTime();
                try {
                    measureTimeText = sdf_hh_aa.format(sdf_hh.parse(measureClockStr));
                    Present_Select_Time = sdf_Date.parse(measureDateText + " " + measureClockStr).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // 不允许选择未来时间，超出时取当前时间
                if (Present_Select_Time > Present_Time) {
                    // A future time is replaced by now. The formatted string splits on spaces into
                    // the date, the clock and the AM/PM marker.
                    SimpleDateFormat sdf_Date_aa = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
                    String[] Present_Time_s = sdf_Date_aa.format(new Date(Present_Time)).split(" ");
                    measureDateText = Present_Time_s[0];
                    measureTimeText = Present_Time_s[1] + " " + Present_Time_s[2];
                    measureClockStr = sdf_hh.format(new Date(Present_Time));
                }
                // measureTime is derived from the displayed text, so the stored seconds match what
                // the user sees, to the minute. The meal type is not re-derived from the new time.
                measureTimeView.setText(measureDateText + " " + measureTimeText);
                measureTime = parseMeasureTime(measureTimeView.getText().toString());

                break;

            // Toggles the meal type wheel together with the overlay. Closing it here keeps the
            // label the wheel already set, but skips the color and range refresh that tv_ok
            // performs.
            case R.id.changemealtype:
                if (!mealTypeOpen) {
                    mealTypeOpen = true;
                    overlayLayout.setVisibility(View.VISIBLE);
                    mealTypeLoop.setVisibility(View.VISIBLE);
                } else {
                    mealTypeOpen = false;
                    overlayLayout.setVisibility(View.GONE);
                    mealTypeLoop.setVisibility(View.GONE);

                }
                break;
            // Confirms the meal type: hides the wheel, then recolors the screen and rebuilds the
            // target label against the pre- or post-meal band.
            case R.id.tv_ok:
                mealTypeOpen = false;
                overlayLayout.setVisibility(View.GONE);
                mealTypeLoop.setVisibility(View.GONE);
                mealTypeText.setText(mealTypeName);
                updateBgStatus();
                if (bgUnitIndex == 0) {
                    if (isPostMeal == 0) {
                        targetRangeText.setText("(" + preMin + " - " + preMax + " mg/dL)");
                    } else {
                        targetRangeText.setText("(" + postMin + " - " + postMax + " mg/dL)");
                    }
                } else {
                    if (isPostMeal == 0) {
                        targetRangeText.setText("(" + Method.getBgmgTommlo(preMin) + " - " + Method.getBgmgTommlo(preMax) + " mmol/L)");
                    } else {
                        targetRangeText.setText("(" + Method.getBgmgTommlo(postMin) + " - " + Method.getBgmgTommlo(postMax) + " mmol/L)");
                    }
                }
                break;

            case R.id.save_rel:

                // The comparison is between display strings, so picking another meal type and then
                // the first one again gives 0. The flag is set even when the memo check below
                // returns early.
                if (!initialMealType.equals(mealTypeName)) {
                    changeMealTimeFlag = 1;
                } else {
                    changeMealTimeFlag = 0;
                }

                // 备注录音或播放中时不保存
                if (memoLayout.isRecording() || memoLayout.isPlaying()) {
                    return;
                }


                // A fresh record for each save. It is held in the field so that ResultHandler's
                // voice and local-save branches work on the same object.
                bgResult = buildBgResult();
                // 0 covers an empty or unparseable value as well as a real 0; in those cases the
                // user gets a dialog instead.
                if (bgResult.getMeasureValue() != 0) {

                    if (Method.isNetworkConnected(this)) {
                        LoadingDialog.show(this, "", false);
                        // With a recorded memo, the voice is uploaded first and message 1116
                        // continues with uploadBgResult. Without one, the record goes out straight
                        // away with an empty voice list.
                        if (!memoLayout.getVoicePath().equals("")) {
                            cloudBg.uploadVoice(memoLayout.getVoicePath(), resultHandler);
                        } else {
                            ArrayList<String> voice_attach = new ArrayList<String>();
                            bgResult.setVoiceAttach(voice_attach);
                            bgResultList.add(bgResult);
                            uploadBgResult();
                        }
                    } else {
                        // Offline, message 1119 stores the record locally without any upload
                        // attempt.
                        LoadingDialog.show(this, "", false);
                        resultHandler.sendEmptyMessage(1119);
                    }
                } else {
                    showDialog(getResources().getString(R.string.act_manualInput_dialog_null));
                }
                break;
            // Each toggle flips its flag, recolors its button and animates its panel open by the
            // stored height or closed by the negative of that height.
            case R.id.tookmeds_rel:
                if (tookMeds) {
                    tookMeds = false;
                    tookMedsLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_gray));
                    medsIcon.setImageDrawable(getResources().getDrawable(R.drawable.medicine));
                    medsLabel.setTextColor(Color.parseColor("#9f9ea3"));
                    HiddenAnimUtils.newInstance(this, addMedicineLayout, -Method.px2dip(context, medicineLayoutHeight)).toggle();
                    // After collapsing, the panel's current height is read back and used as the
                    // next expand distance.
                    medicineLayoutHeight = addMedicineLayout.getHeight();
                } else {
                    tookMeds = true;
                    tookMedsLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue));
                    medsIcon.setImageDrawable(getResources().getDrawable(R.drawable.medicine1));
                    medsLabel.setTextColor(Color.parseColor("#22A0F9"));
                    HiddenAnimUtils.newInstance(this, addMedicineLayout, Method.px2dip(context, medicineLayoutHeight)).toggle();
                }
                break;
            case R.id.tookinsulin_rel:
                if (tookInsulin) {
                    tookInsulin = false;
                    tookInsulinLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_gray));
                    insulinIcon.setImageDrawable(getResources().getDrawable(R.drawable.lnsulin));
                    insulinLabel.setTextColor(Color.parseColor("#9f9ea3"));
                    HiddenAnimUtils.newInstance(this, addInsulinLayout, -Method.px2dip(context, insulinLayoutHeight)).toggle();
                    insulinLayoutHeight = addInsulinLayout.getHeight();
                } else {
                    tookInsulin = true;
                    tookInsulinLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue));
                    insulinIcon.setImageDrawable(getResources().getDrawable(R.drawable.lnsulin1));
                    insulinLabel.setTextColor(Color.parseColor("#22A0F9"));
                    HiddenAnimUtils.newInstance(this, addInsulinLayout, Method.px2dip(context, insulinLayoutHeight)).toggle();
                }
                break;
            // Unlike the other two toggles, exercisedLayoutHeight is not read back, so both
            // directions use the height measured in logic.
            case R.id.exercised_rel:
                if (exercised) {
                    exercised = false;
                    exercisedLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_gray));
                    exercisedIcon.setImageDrawable(getResources().getDrawable(R.drawable.exercised));
                    exercisedLabel.setTextColor(Color.parseColor("#9f9ea3"));
                    HiddenAnimUtils.newInstance(this, exercisedInputLayout, -Method.px2dip(context, exercisedLayoutHeight)).toggle();
                } else {
                    exercised = true;
                    exercisedLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue));
                    exercisedIcon.setImageDrawable(getResources().getDrawable(R.drawable.exercised1));
                    exercisedLabel.setTextColor(Color.parseColor("#22A0F9"));
                    HiddenAnimUtils.newInstance(this, exercisedInputLayout, Method.px2dip(context, exercisedLayoutHeight)).toggle();
                }
                break;
        }
    }

    /**
     * Static, so the exercise time field's listener can open the duration picker without an
     * activity reference; it acts on the views from the latest initLayout.
     */
    public static void showOverlay() {
        overlayLayout.setVisibility(View.VISIBLE);
        exercisedPicker.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the overlay and the duration picker; done2 calls it after storing the minutes.
     */
    public static void hideOverlay() {
        overlayLayout.setVisibility(View.GONE);
        exercisedPicker.setVisibility(View.GONE);
    }

    /**
     * Neutral state for when there is no value yet: blue colors and both target texts hidden. The
     * other four states show both texts.
     */
    @SuppressLint("NewApi")
    private void applyBlueStatus() {

        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.igluco_blue));
        titleLayout.setBackgroundColor(getResources().getColor(R.color.igluco_blue));
        ovalLayout.setBackground(getResources().getDrawable(R.drawable.shape_radius_blue));
        targetRangeMsgText.setVisibility(View.GONE);
        targetRangeText.setVisibility(View.GONE);
    }
    /**
     * Value between min and max, both bounds included.
     */
    @SuppressLint("NewApi")
    private void applyGreenStatus() {
        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.igluco_green));
        titleLayout.setBackgroundColor(getResources().getColor(R.color.igluco_green));
        ovalLayout.setBackground(getResources().getDrawable(R.drawable.shape_radius_green));
        targetRangeMsgText.setVisibility(View.VISIBLE);
        targetRangeText.setVisibility(View.VISIBLE);
        targetRangeMsgText.setText(getResources().getString(R.string.within_target_range));
        targetRangeMsgText.setTextColor(getResources().getColor(R.color.igluco_green));
    }

    /**
     * Value above max.
     */
    @SuppressLint("NewApi")
    private void applyYellowStatus() {

        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.igluco_yellow));
        titleLayout.setBackgroundColor(getResources().getColor(R.color.igluco_yellow));
        ovalLayout.setBackground(getResources().getDrawable(R.drawable.shape_radius_yellow));
        targetRangeMsgText.setVisibility(View.VISIBLE);
        targetRangeText.setVisibility(View.VISIBLE);
        targetRangeMsgText.setText(getResources().getString(R.string.higher_than_target));
        targetRangeMsgText.setTextColor(getResources().getColor(R.color.igluco_yellow));
    }

    /**
     * Value below min but at least the low threshold.
     */
    @SuppressLint("NewApi")
    private void applyRedStatus() {
        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.igluco_red));
        titleLayout.setBackgroundColor(getResources().getColor(R.color.igluco_red));
        ovalLayout.setBackground(getResources().getDrawable(R.drawable.shape_radius_lightred));
        targetRangeMsgText.setVisibility(View.VISIBLE);
        targetRangeText.setVisibility(View.VISIBLE);
        targetRangeMsgText.setText(getResources().getString(R.string.lower_than_target));
        targetRangeMsgText.setTextColor(getResources().getColor(R.color.igluco_red));
    }

    /**
     * Value below the low threshold. It shares its message with the red state and differs from it
     * only in colors.
     */
    @SuppressLint("NewApi")
    private void applyDarkRedStatus() {

        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.igluco_darkred));
        titleLayout.setBackgroundColor(getResources().getColor(R.color.igluco_darkred));
        ovalLayout.setBackground(getResources().getDrawable(R.drawable.shape_radius_red));
        targetRangeMsgText.setVisibility(View.VISIBLE);
        targetRangeText.setVisibility(View.VISIBLE);
        targetRangeMsgText.setText(getResources().getString(R.string.lower_than_target));
        targetRangeMsgText.setTextColor(getResources().getColor(R.color.igluco_darkred));
    }

    /**
     * Launches capture for food slot 1 when the camera is allowed. Otherwise it requests the
     * permission with code 1, and onRequestPermissionsResult starts the capture once it is
     * granted.
     */
    private void requestCameraPermission() {
        int hasCameraPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(MeasureResultPageActivity2.this,
                    Manifest.permission.CAMERA);
            ActivityCompat.requestPermissions(MeasureResultPageActivity2.this, new String[]{Manifest.permission.CAMERA}, 1);
            return;
        }
        foodTags1Layout.launchPictureCapture();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 屏蔽所有按键（包括返回键）
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A cancelled request can come back with empty arrays; returning here avoids reading index
        // 0.
        if (permissions.length == 0) {
            return;
        }
        // Request 1 is the camera request made in requestCameraPermission.
        if (requestCode == 1 && permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            foodTags1Layout.launchPictureCapture();
        }
        // Request 4 asks for storage read and write first. The camera is requested next only when
        // MyApplication.lastSelectedIndex is 4099.
        if (requestCode == 4 && permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && permissions[1].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && grantResults[1] == PackageManager.PERMISSION_GRANTED
                && MyApplication.lastSelectedIndex == 4099) {
            requestCameraPermission();
        }
    }


    /**
     * 显示提示框逻辑
     *
     * @param dialogMsg
     */
    public void showDialog(String dialogMsg) {
        // Creates a new dialog on each call and keeps it in the field so that the OK listener
        // dismisses that instance.
        alertDialog = new MessageDialog(MeasureResultPageActivity2.this);
        alertDialog.setMessage(dialogMsg);
        alertDialog.setButton(getResources().getString(R.string.OK), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Assembles one record from the screen state: the value converted to mg/dL, the time, the meal
     * type code, the memo note, the three status flags, and exercise, food and medicine children
     * keyed by IDs derived from the record's client UUID. Service UUIDs stay empty for the server
     * reply or the local save to fill in. Only the opened food slots are read.
     */
    public Data_TB_BGResult buildBgResult() {
        Data_TB_BGResult bgResult = new Data_TB_BGResult();
        bgResult.setServiceBgDataUUID("");
        bgResult.setmDeviceId("");
        bgResult.setUserID(UserSPUtil.getUserID(this));
        // The client UUID is built from the Wi-Fi MAC and a timestamp. Every child ID below is a
        // prefix plus this value, which is how the server's maps and the local rows are matched
        // back.
        bgResult.setClientBgDataUUID(Method.getManualInputBgDataId(getMacAddress2(), Method.getTS()));
        // Empty or non-numeric text leaves 0, which the save click rejects.
        float bgValue = 0;
        try {
            bgValue = Float.parseFloat(bgValueText.getText().toString());
        } catch (NumberFormatException ignored) {
        }
        // mg/dL is truncated, so "120.7" becomes 120; mmol/L goes through getBgmmloTomg.
        if (bgUnitIndex == 0) {
            bgResult.setMeasureValue((int) bgValue);
        } else {
            bgResult.setMeasureValue(Method.getBgmmloTomg(bgValue));
        }
        bgResult.setMeasureTime(measureTime);
        // Measure type 1 is fixed for every record built here.
        bgResult.setMeasureType(1);
        bgResult.setMeasureTimeTag(mealTypeCode);
        bgResult.setDeviceType(deviceType);
        bgResult.setNote(memoLayout.getNote());
        if (tookMeds) {
            bgResult.setTakeMedsStatus(1);
        } else {
            bgResult.setTakeMedsStatus(0);
        }
        if (tookInsulin) {
            bgResult.setTakeInsulinStatus(1);
        } else {
            bgResult.setTakeInsulinStatus(0);
        }
        if (exercised) {
            bgResult.setExercisedStatus(1);
        } else {
            bgResult.setExercisedStatus(0);
        }
        ArrayList<Data_TB_Exercised> exercisedList = new ArrayList<Data_TB_Exercised>();

        // An exercise entry is added only when the toggle is on and a nonzero duration was picked;
        // its ID is "sport" plus the record's client UUID.
        if (exercised && exerciseMinutes != 0) {
            Data_TB_Exercised exercised = new Data_TB_Exercised();
            exercised.setUserID(UserSPUtil.getUserID(this));
            exercised.setBGDataID("");
            exercised.setClientExercisedDataUUID("sport" + bgResult.getClientBgDataUUID());
            exercised.setServiceExercisedDataUUID("");
            exercised.setIntensity(exercisedInputLayout.getIntensity());
            exercised.setDuration(exerciseMinutes);
            exercised.setIsActive(1);
            exercisedList.add(exercised);
        }

        bgResult.setExerciseds(exercisedList);

        // foodPageIndex decides how many slots are read, and each branch repeats the same steps
        // for every slot up to that index. A slot with no photo path, an empty name and weight 0
        // is left out of foodList, but it still adds its 0 weight to carbs.
        ArrayList<Data_TB_Food> foodList = new ArrayList<Data_TB_Food>();
        int carbs = 0;
        switch (foodPageIndex) {
            case 1:
                foodData1.setClientFoodDataUUID("food1" + bgResult.getClientBgDataUUID());
                foodData1.setStatus(1);
                foodData1.setIsActive(1);
                foodData1.setFoodName(foodTags1Layout.getFoodName());
                foodData1.setFoodWeight(foodTags1Layout.getFoodWeight());
                foodData1.setServiceFoodDataUUID("");
                if (foodData1.getFoodPath().equals("") && foodData1.getFoodName().equals("") && foodData1.getFoodWeight() == 0) {

                } else {
                    foodList.add(foodData1);
                }
                // Carbs are the sum of the open slots' weights: 20 and 35 in two slots give "55".
                carbs = foodData1.getFoodWeight();
                break;
            case 2:
                foodData1.setClientFoodDataUUID("food1" + bgResult.getClientBgDataUUID());
                foodData1.setStatus(1);
                foodData1.setIsActive(1);
                foodData1.setFoodName(foodTags1Layout.getFoodName());
                foodData1.setFoodWeight(foodTags1Layout.getFoodWeight());
                foodData1.setServiceFoodDataUUID("");
                if (foodData1.getFoodPath().equals("") && foodData1.getFoodName().equals("") && foodData1.getFoodWeight() == 0) {

                } else {
                    foodList.add(foodData1);
                }
                foodData2.setClientFoodDataUUID("food2" + bgResult.getClientBgDataUUID());
                foodData2.setStatus(1);
                foodData2.setIsActive(1);
                foodData2.setFoodName(foodTags2Layout.getFoodName());
                foodData2.setFoodWeight(foodTags2Layout.getFoodWeight());
                foodData2.setServiceFoodDataUUID("");
                if (foodData2.getFoodPath().equals("") && foodData2.getFoodName().equals("") && foodData2.getFoodWeight() == 0) {

                } else {
                    foodList.add(foodData2);
                }
                carbs = foodData1.getFoodWeight() + foodData2.getFoodWeight();
                break;
            case 3:
                foodData1.setClientFoodDataUUID("food1" + bgResult.getClientBgDataUUID());
                foodData1.setStatus(1);
                foodData1.setIsActive(1);
                foodData1.setFoodName(foodTags1Layout.getFoodName());
                foodData1.setFoodWeight(foodTags1Layout.getFoodWeight());
                foodData1.setServiceFoodDataUUID("");
                if (foodData1.getFoodPath().equals("") && foodData1.getFoodName().equals("") && foodData1.getFoodWeight() == 0) {

                } else {
                    foodList.add(foodData1);
                }
                foodData2.setClientFoodDataUUID("food2" + bgResult.getClientBgDataUUID());
                foodData2.setStatus(1);
                foodData2.setIsActive(1);
                foodData2.setFoodName(foodTags2Layout.getFoodName());
                foodData2.setFoodWeight(foodTags2Layout.getFoodWeight());
                foodData2.setServiceFoodDataUUID("");
                if (foodData2.getFoodPath().equals("") && foodData2.getFoodName().equals("") && foodData2.getFoodWeight() == 0) {

                } else {
                    foodList.add(foodData2);
                }
                foodData3.setClientFoodDataUUID("food3" + bgResult.getClientBgDataUUID());
                foodData3.setStatus(1);
                foodData3.setIsActive(1);
                foodData3.setFoodName(foodTags3Layout.getFoodName());
                foodData3.setFoodWeight(foodTags3Layout.getFoodWeight());
                foodData3.setServiceFoodDataUUID("");
                if (foodData3.getFoodPath().equals("") && foodData3.getFoodName().equals("") && foodData3.getFoodWeight() == 0) {

                } else {
                    foodList.add(foodData3);
                }
                carbs = foodData1.getFoodWeight() + foodData2.getFoodWeight() + foodData3.getFoodWeight();
                break;
            case 4:
                foodData1.setClientFoodDataUUID("food1" + bgResult.getClientBgDataUUID());
                foodData1.setStatus(1);
                foodData1.setIsActive(1);
                foodData1.setFoodName(foodTags1Layout.getFoodName());
                foodData1.setFoodWeight(foodTags1Layout.getFoodWeight());
                foodData1.setServiceFoodDataUUID("");
                if (foodData1.getFoodPath().equals("") && foodData1.getFoodName().equals("") && foodData1.getFoodWeight() == 0) {

                } else {
                    foodList.add(foodData1);
                }
                foodData2.setClientFoodDataUUID("food2" + bgResult.getClientBgDataUUID());
                foodData2.setStatus(1);
                foodData2.setIsActive(1);
                foodData2.setFoodName(foodTags2Layout.getFoodName());
                foodData2.setFoodWeight(foodTags2Layout.getFoodWeight());
                foodData2.setServiceFoodDataUUID("");
                if (foodData2.getFoodPath().equals("") && foodData2.getFoodName().equals("") && foodData2.getFoodWeight() == 0) {
                } else {
                    foodList.add(foodData2);
                }
                foodData3.setClientFoodDataUUID("food3" + bgResult.getClientBgDataUUID());
                foodData3.setStatus(1);
                foodData3.setIsActive(1);
                foodData3.setFoodName(foodTags3Layout.getFoodName());
                foodData3.setFoodWeight(foodTags3Layout.getFoodWeight());
                foodData3.setServiceFoodDataUUID("");
                if (foodData3.getFoodPath().equals("") && foodData3.getFoodName().equals("") && foodData3.getFoodWeight() == 0) {

                } else {
                    foodList.add(foodData3);
                }
                foodData4.setClientFoodDataUUID("food4" + bgResult.getClientBgDataUUID());
                foodData4.setStatus(1);
                foodData4.setIsActive(1);
                foodData4.setFoodName(foodTags4Layout.getFoodName());
                foodData4.setFoodWeight(foodTags4Layout.getFoodWeight());
                foodData4.setServiceFoodDataUUID("");
                if (foodData4.getFoodPath().equals("") && foodData4.getFoodName().equals("") && foodData4.getFoodWeight() == 0) {

                } else {
                    foodList.add(foodData4);
                }
                carbs = foodData1.getFoodWeight() + foodData2.getFoodWeight() + foodData3.getFoodWeight() + foodData4.getFoodWeight();
                break;
            case 5:
                foodData1.setClientFoodDataUUID("food1" + bgResult.getClientBgDataUUID());
                foodData1.setStatus(1);
                foodData1.setIsActive(1);
                foodData1.setFoodName(foodTags1Layout.getFoodName());
                foodData1.setFoodWeight(foodTags1Layout.getFoodWeight());
                foodData1.setServiceFoodDataUUID("");
                if (foodData1.getFoodPath().equals("") && foodData1.getFoodName().equals("") && foodData1.getFoodWeight() == 0) {

                } else {
                    foodList.add(foodData1);
                }
                foodData2.setClientFoodDataUUID("food2" + bgResult.getClientBgDataUUID());
                foodData2.setStatus(1);
                foodData2.setIsActive(1);
                foodData2.setFoodName(foodTags2Layout.getFoodName());
                foodData2.setFoodWeight(foodTags2Layout.getFoodWeight());
                foodData2.setServiceFoodDataUUID("");
                if (foodData2.getFoodPath().equals("") && foodData2.getFoodName().equals("") && foodData2.getFoodWeight() == 0) {

                } else {
                    foodList.add(foodData2);
                }
                foodData3.setClientFoodDataUUID("food3" + bgResult.getClientBgDataUUID());
                foodData3.setStatus(1);
                foodData3.setIsActive(1);
                foodData3.setFoodName(foodTags3Layout.getFoodName());
                foodData3.setFoodWeight(foodTags3Layout.getFoodWeight());
                foodData3.setServiceFoodDataUUID("");
                if (foodData3.getFoodPath().equals("") && foodData3.getFoodName().equals("") && foodData3.getFoodWeight() == 0) {

                } else {
                    foodList.add(foodData3);
                }
                foodData4.setClientFoodDataUUID("food4" + bgResult.getClientBgDataUUID());
                foodData4.setStatus(1);
                foodData4.setIsActive(1);
                foodData4.setFoodName(foodTags4Layout.getFoodName());
                foodData4.setFoodWeight(foodTags4Layout.getFoodWeight());
                foodData4.setServiceFoodDataUUID("");
                if (foodData4.getFoodPath().equals("") && foodData4.getFoodName().equals("") && foodData4.getFoodWeight() == 0) {
                } else {
                    foodList.add(foodData4);
                }
                foodData5.setClientFoodDataUUID("food5" + bgResult.getClientBgDataUUID());
                foodData5.setStatus(1);
                foodData5.setIsActive(1);
                foodData5.setFoodName(foodTags5Layout.getFoodName());
                foodData5.setFoodWeight(foodTags5Layout.getFoodWeight());
                foodData5.setServiceFoodDataUUID("");
                if (foodData5.getFoodPath().equals("") && foodData5.getFoodName().equals("") && foodData5.getFoodWeight() == 0) {

                } else {
                    foodList.add(foodData5);
                }
                carbs = foodData1.getFoodWeight() + foodData2.getFoodWeight() + foodData3.getFoodWeight() + foodData4.getFoodWeight() + foodData5.getFoodWeight();
                break;
        }
        bgResult.setFoodDatas(foodList);
        bgResult.setCarb(carbs + "");

        // Both lists are taken from the panels regardless of the toggles; the toggles below decide
        // which of them are used.
        ArrayList<Data_TB_RecordMeds> medicinesMaps = addMedicineLayout.getMedicinesMaps();
        ArrayList<Data_TB_RecordMeds> insulinMaps = addInsulinLayout.getInsulinsMaps();

        // medicineList is a field, so it is cleared first. A second build in the same activity,
        // for example a save retried after an upload failure, starts from the current selections.
        medicineList.clear();
        if (tookMeds) {
            medicineList.addAll(medicinesMaps);
        }
        if (tookInsulin) {
            medicineList.addAll(insulinMaps);
        }
        // The index runs across the combined list, so with two type-1 entries followed by one
        // type-2 entry the third gets "insulin2" plus the client UUID. The type chooses the
        // prefix, not the list the entry came from.
        for (int i = 0; i < medicineList.size(); i++) {
            if (medicineList.get(i).getType() == 1) {
                medicineList.get(i).setClientMedMapUUID("medicine" + i + bgResult.getClientBgDataUUID());
            } else {
                medicineList.get(i).setClientMedMapUUID("insulin" + i + bgResult.getClientBgDataUUID());
            }
            medicineList.get(i).setServiceMedMapUUID("");
            medicineList.get(i).setStatus(1);
            medicineList.get(i).setIsActive(1);
        }

        bgResult.setMedMaps(medicineList);

        return bgResult;
    }

    /**
     * 获取设备MAC地址
     *
     * @return：无冒号String
     */
    private String getMacAddress2() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();

        // Colons are removed from the Wi-Fi MAC before it becomes part of the client UUID.
        return info.getMacAddress().replaceAll(":", "");
    }

    /**
     * 得到Long型的测量时间（秒）
     */
    public static long parseMeasureTime(String measureTime) {

        // Parses "MM/dd/yyyy hh:mm aa" in the default time zone and returns whole seconds since
        // the epoch; a string that does not parse gives 0. Because of hh and the marker, "12:30
        // AM" means half past midnight.
        long measure_time = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
        sdf.setTimeZone(TimeZone.getDefault());
        Date date = new Date();
        try {
            date = sdf.parse(measureTime);
            //得到相应的测量时间值
            measure_time = date.getTime() / 1000;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return measure_time;

    }


    /**
     * 判断背景与圆环颜色逻辑
     */
    public void updateBgStatus() {
        // Picks one of the five color states from the displayed value. Empty text or "0" gives
        // blue; otherwise the value is compared with the pre- or post-meal band, and in mmol/L
        // with the converted bounds. Green includes both bounds: with min 70, max 130 and low 54,
        // 131 is yellow, 130 and 70 are green, 54 is red and 53 is dark red.
        if (bgValueText.getText().toString().equals("0") || bgValueText.getText().toString().equals("")) {
            applyBlueStatus();
        } else {
            if (bgUnitIndex == 0) {
                if (isPostMeal == 1) {
                    if (Float.parseFloat(bgValueText.getText().toString()) > postMax) {
                        applyYellowStatus();
                    } else if (Float.parseFloat(bgValueText.getText().toString()) <= postMax && Float.parseFloat(bgValueText.getText().toString()) >= postMin) {
                        applyGreenStatus();
                    } else if (Float.parseFloat(bgValueText.getText().toString()) < postMin && Float.parseFloat(bgValueText.getText().toString()) >= postLow) {
                        applyRedStatus();
                    } else if (Float.parseFloat(bgValueText.getText().toString()) < postLow) {
                        applyDarkRedStatus();
                    }
                } else {
                    if (Float.parseFloat(bgValueText.getText().toString()) > preMax) {
                        applyYellowStatus();
                    } else if (Float.parseFloat(bgValueText.getText().toString()) <= preMax && Float.parseFloat(bgValueText.getText().toString()) >= preMin) {
                        applyGreenStatus();
                    } else if (Float.parseFloat(bgValueText.getText().toString()) < preMin && Float.parseFloat(bgValueText.getText().toString()) >= preLow) {
                        applyRedStatus();
                    } else if (Float.parseFloat(bgValueText.getText().toString()) < preLow) {
                        applyDarkRedStatus();
                    }
                }
            } else {
                if (isPostMeal == 1) {
                    if (Float.parseFloat(bgValueText.getText().toString()) > Method.getBgmgTommlo(postMax)) {
                        applyYellowStatus();
                    } else if (Float.parseFloat(bgValueText.getText().toString()) <= Method.getBgmgTommlo(postMax) && Float.parseFloat(bgValueText.getText().toString()) >= Method.getBgmgTommlo(postMin)) {
                        applyGreenStatus();
                    } else if (Float.parseFloat(bgValueText.getText().toString()) < Method.getBgmgTommlo(postMin) && Float.parseFloat(bgValueText.getText().toString()) >= Method.getBgmgTommlo(postLow)) {
                        applyRedStatus();
                    } else if (Float.parseFloat(bgValueText.getText().toString()) < Method.getBgmgTommlo(postLow)) {
                        applyDarkRedStatus();
                    }
                } else {
                    if (Float.parseFloat(bgValueText.getText().toString()) > Method.getBgmgTommlo(preMax)) {
                        applyYellowStatus();
                    } else if (Float.parseFloat(bgValueText.getText().toString()) <= Method.getBgmgTommlo(preMax) && Float.parseFloat(bgValueText.getText().toString()) >= Method.getBgmgTommlo(preMin)) {
                        applyGreenStatus();
                    } else if (Float.parseFloat(bgValueText.getText().toString()) < Method.getBgmgTommlo(preMin) && Float.parseFloat(bgValueText.getText().toString()) >= Method.getBgmgTommlo(preLow)) {
                        applyRedStatus();
                    } else if (Float.parseFloat(bgValueText.getText().toString()) < Method.getBgmgTommlo(preLow)) {
                        applyDarkRedStatus();
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the focused view is an EditText and the touch falls outside its
     * rectangle in the window. The comparisons are strict, so a touch exactly on its edge counts
     * as outside. Any other focused view, or none, gives false.
     */
    private boolean isTouchOutsideEditText(View view, MotionEvent event) {
        if (view != null && (view instanceof EditText)) {
            int[] coordinate = {0, 0};
            view.getLocationInWindow(coordinate);
            int left = coordinate[0];
            int top = coordinate[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                return false;
            } else {
                return true;
            }
        }
        // 如果焦点不是EditText则忽略，这个发生在视图刚绘制完，第一个焦点不在EditText上，和用户用轨迹球选择其他的焦点
        return false;
    }

    /**
     * 点击空白区域，隐藏输入法键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Checked only on touch down, so each gesture is judged once. The event is then passed on
        // unchanged, so the touched view still receives it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideEditText(v, event)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * 隐藏输入法键盘
     *
     * @param token
     */
    private void hideKeyboard(IBinder token) {
        // A null token means there is no window to hide the keyboard from.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Turns prescriptions into unselected medicine records and sizes the panel to y96 plus y142
     * per row. An empty list leaves the panel as it is. The height read at the end is overwritten
     * by the measurement in logic.
     */
    private void showMedicines(ArrayList<Data_TB_Prescription> prescriptions) {
        ArrayList<Data_TB_RecordMeds> medicines = new ArrayList<Data_TB_RecordMeds>();
        if (prescriptions.size() > 0) {
            for (int i = 0; i < prescriptions.size(); i++) {
                Data_TB_RecordMeds prescription = new Data_TB_RecordMeds();
                prescription.setIsSelect(0);
                prescription.setNumber(prescriptions.get(i).getNumber());
                prescription.setBgDateUUID("");
                prescription.setBrandName(prescriptions.get(i).getBrandName());
                prescription.setClientMedMapUUID("");
                prescription.setGenericName(prescriptions.get(i).getGenericName());
                prescription.setGroup(prescriptions.get(i).getGroup());
                prescription.setServiceMedMapUUID("");
                prescription.setType(prescriptions.get(i).getType());
                prescription.setUserID(UserSPUtil.getUserID(this));
                medicines.add(prescription);
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) addMedicineLayout.getLayoutParams();
            layoutParams.height = (int) getResources().getDimension(R.dimen.y96) + prescriptions.size() * (int) getResources().getDimension(R.dimen.y142);
            addMedicineLayout.setLayoutParams(layoutParams);
            addMedicineLayout.setMedicines(medicines);
            medicineLayoutHeight = addMedicineLayout.getHeight();
        }
    }

    /**
     * Insulin counterpart of showMedicines, filling the insulin panel and insulinLayoutHeight.
     */
    private void showInsulins(ArrayList<Data_TB_Prescription> prescriptions) {
        ArrayList<Data_TB_RecordMeds> insulins = new ArrayList<Data_TB_RecordMeds>();
        if (prescriptions.size() > 0) {
            for (int i = 0; i < prescriptions.size(); i++) {
                Data_TB_RecordMeds prescription = new Data_TB_RecordMeds();
                prescription.setIsSelect(0);
                prescription.setNumber(prescriptions.get(i).getNumber());
                prescription.setBgDateUUID("");
                prescription.setBrandName(prescriptions.get(i).getBrandName());
                prescription.setClientMedMapUUID("");
                prescription.setGenericName(prescriptions.get(i).getGenericName());
                prescription.setGroup(prescriptions.get(i).getGroup());
                prescription.setServiceMedMapUUID("");
                prescription.setType(prescriptions.get(i).getType());
                prescription.setUserID(UserSPUtil.getUserID(this));
                insulins.add(prescription);
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) addInsulinLayout.getLayoutParams();
            layoutParams.height = (int) getResources().getDimension(R.dimen.y96) + prescriptions.size() * (int) getResources().getDimension(R.dimen.y142);
            addInsulinLayout.setLayoutParams(layoutParams);
            addInsulinLayout.setInsulins(insulins);
            insulinLayoutHeight = addInsulinLayout.getHeight();
        }
    }

    /**
     * Sends all of bgResultList as one JSON body, with user and device data in params. On errno 0,
     * the server's maps from client UUIDs to service UUIDs are copied into the records, which are
     * then inserted locally. A network error, parse error, missing key or failed insert sends 1119
     * so that the record is stored locally instead; full success sends 1118.
     */
    public void uploadBgResult() {
        params.put("UserName", UserSPUtil.getUserName(this));
        params.put("AccessToken", UserSPUtil.getAccesstoken(this));
        params.put("AppVersion", MyApplication.appVersionTag);
        params.put("PhoneOS", Build.VERSION.RELEASE);
        params.put("PhoneModel", Build.MODEL);
        params.put("PhoneID", Method.getDeviceID(context));
        params.put("PhoneLanguage", Locale.getDefault().getLanguage());
        Gson gson = new Gson();
        String jsonUp = gson.toJson(bgResultList);
        // The Gson output goes out as an octet-stream body, while the parameters travel separately
        // in params.
        RequestBody requestGson = RequestBody.create(MediaType.parse("application/octet-stream"), jsonUp);
        Call<ResponseBody> call = requestApi.uploadBloodGlucoseData(params, requestGson);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                resultHandler.sendEmptyMessage(1119);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // body() is null for HTTP error statuses; the resulting exception is caught
                    // below and also leads to 1119.
                    String res = new String(response.body().bytes());
                    JSONObject json = (JSONObject) new JSONTokener(res).nextValue();
                    int errno = json.getInt("errno");
                    String data = json.getString("data");

                    // A nonzero errno sends 1119 without touching the database.
                    if (errno == 0) {
                        JSONObject dataJson = (JSONObject) new JSONTokener(data).nextValue();
                        // BgMaps maps each client UUID to its service UUID. getString throws when
                        // a key is missing, which ends in the catch and sends 1119.
                        String bgMaps = dataJson.getString("BgMaps");
                        json = (JSONObject) new JSONTokener(bgMaps).nextValue();
                        boolean flag1 = false;
                        for (int i = 0; i < bgResultList.size(); i++) {
                            String ID = json.getString(bgResultList.get(i).getClientBgDataUUID());
                            bgResultList.get(i).setServiceBgDataUUID(ID);
                            flag1 = dataBaseTools.addData("TABLE_TB_BGRESULT", bgResultList.get(i));
                            if (!flag1) {
                                break;
                            }
                        }
                        // Only the first record's children are handled, in the order medicine
                        // maps, food, exercises. Each flag starts true so that an empty group
                        // counts as success, and it is false while an insert of that group is
                        // pending or has failed.
                        boolean flag2 = true;
                        if (bgResultList.get(0).getMedMaps().size() > 0) {
                            flag2 = false;
                            String medMaps = dataJson.getString("MedMaps_Maps");
                            json = (JSONObject) new JSONTokener(medMaps).nextValue();
                            for (int i = 0; i < bgResultList.get(0).getMedMaps().size(); i++) {
                                String ID2 = json.getString(bgResultList.get(0).getMedMaps().get(i).getClientMedMapUUID());
                                bgResultList.get(0).getMedMaps().get(i).setServiceMedMapUUID(ID2);
                                // Children are linked to the parent's service UUID and take the
                                // parent's measure time as their timestamp.
                                bgResultList.get(0).getMedMaps().get(i).setBgDateUUID(bgResultList.get(0).getServiceBgDataUUID());
                                bgResultList.get(0).getMedMaps().get(i).setTs(bgResultList.get(0).getMeasureTime());
                                flag2 = dataBaseTools.addData("TABLE_TB_RECORDMEDS", bgResultList.get(0).getMedMaps().get(i));
                                if (!flag2) {
                                    break;
                                }
                            }
                        }
                        boolean flag3 = true;
                        if (bgResultList.get(0).getFoodDatas().size() > 0) {
                            flag3 = false;
                            String foodMaps = dataJson.getString("FoodMaps");
                            json = (JSONObject) new JSONTokener(foodMaps).nextValue();
                            for (int i = 0; i < bgResultList.get(0).getFoodDatas().size(); i++) {
                                String ID3 = json.getString(bgResultList.get(0).getFoodDatas().get(i).getClientFoodDataUUID());
                                bgResultList.get(0).getFoodDatas().get(i).setServiceFoodDataUUID(ID3);
                                bgResultList.get(0).getFoodDatas().get(i).setBgDataId(bgResultList.get(0).getServiceBgDataUUID());
                                bgResultList.get(0).getFoodDatas().get(i).setTs(bgResultList.get(0).getMeasureTime());
                                flag3 = dataBaseTools.addData("TABLE_TB_FOOD", bgResultList.get(0).getFoodDatas().get(i));
                                if (!flag3) {
                                    break;
                                }
                            }
                        }
                        boolean flag4 = true;
                        if (bgResultList.get(0).getExerciseds().size() > 0) {
                            flag4 = false;
                            String exerciseds = dataJson.getString("ExercisedsMaps");
                            json = (JSONObject) new JSONTokener(exerciseds).nextValue();
                            for (int i = 0; i < bgResultList.get(0).getExerciseds().size(); i++) {
                                String ID4 = json.getString(bgResultList.get(0).getExerciseds().get(i).getClientExercisedDataUUID());
                                bgResultList.get(0).getExerciseds().get(i).setServiceExercisedDataUUID(ID4);
                                bgResultList.get(0).getExerciseds().get(i).setBGDataID(bgResultList.get(0).getServiceBgDataUUID());
                                flag4 = dataBaseTools.addData("TABLE_TB_EXERCISED", bgResultList.get(0).getExerciseds().get(i));
                                if (!flag4) {
                                    break;
                                }
                            }
                        }
                        // All four groups must succeed before the page moves on with 1118.
                        if (flag1 && flag2 && flag3 && flag4) {
                            resultHandler.sendEmptyMessage(1118);
                        } else {
                            resultHandler.sendEmptyMessage(1119);
                        }
                    } else {
                        resultHandler.sendEmptyMessage(1119);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    resultHandler.sendEmptyMessage(1119);
                }
            }
        });
    }

    /**
     * Delivers upload results to the activity through a weak reference, so a pending message does
     * not keep a finished activity alive. It is created in logic and handles messages on that
     * thread.
     */
    private static class ResultHandler extends Handler {

        private final WeakReference<MeasureResultPageActivity2> activityRef;

        public ResultHandler(MeasureResultPageActivity2 activity) {
            activityRef = new WeakReference<MeasureResultPageActivity2>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The activity may already be gone, in which case the message is dropped.
            final MeasureResultPageActivity2 activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Photo and voice success messages carry the server file name under "url"; the other
            // messages use no url.
            String url = msg.getData().getString("url");
            switch (msg.what) {
                // 食物图片1上传成功
                case 1106:
                    // Photo success for slot 1: the url becomes the record's single-entry url
                    // list, and the local compressed file is renamed to mediaDirPath plus url, so
                    // the paths in the record and the layout follow the rename. Codes 1108, 1110,
                    // 1112 and 1114 do the same for slots 2 to 5.
                    activity.foodData1.setUrl(url);
                    List<String> urls = new ArrayList<String>();
                    urls.add(url);
                    activity.foodData1.setFoodUrl(urls);
                    Method.renameFile(activity.foodData1.getFoodPath(), activity.mediaDirPath + url);
                    activity.foodData1.setFoodPath(activity.mediaDirPath + url);
                    activity.foodTags1Layout.setPath(activity.mediaDirPath + url);
                    LoadingDialog.dismiss();
                    break;
                case 1108:
                    activity.foodData2.setUrl(url);
                    urls = new ArrayList<String>();
                    urls.add(url);
                    activity.foodData2.setFoodUrl(urls);
                    Method.renameFile(activity.foodData2.getFoodPath(), activity.mediaDirPath + url);
                    activity.foodData2.setFoodPath(activity.mediaDirPath + url);
                    activity.foodTags2Layout.setPath(activity.mediaDirPath + url);
                    LoadingDialog.dismiss();
                    break;
                case 1110:
                    activity.foodData3.setUrl(url);
                    urls = new ArrayList<String>();
                    urls.add(url);
                    activity.foodData3.setFoodUrl(urls);
                    Method.renameFile(activity.foodData3.getFoodPath(), activity.mediaDirPath + url);
                    activity.foodData3.setFoodPath(activity.mediaDirPath + url);
                    activity.foodTags3Layout.setPath(activity.mediaDirPath + url);
                    LoadingDialog.dismiss();
                    break;
                case 1112:
                    activity.foodData4.setUrl(url);
                    urls = new ArrayList<String>();
                    urls.add(url);
                    activity.foodData4.setFoodUrl(urls);
                    Method.renameFile(activity.foodData4.getFoodPath(), activity.mediaDirPath + url);
                    activity.foodData4.setFoodPath(activity.mediaDirPath + url);
                    activity.foodTags4Layout.setPath(activity.mediaDirPath + url);
                    LoadingDialog.dismiss();
                    break;
                case 1114:
                    activity.foodData5.setUrl(url);
                    urls = new ArrayList<String>();
                    urls.add(url);
                    activity.foodData5.setFoodUrl(urls);
                    Method.renameFile(activity.foodData5.getFoodPath(), activity.mediaDirPath + url);
                    activity.foodData5.setFoodPath(activity.mediaDirPath + url);
                    activity.foodTags5Layout.setPath(activity.mediaDirPath + url);
                    LoadingDialog.dismiss();
                    break;
                // 食物图片上传失败
                case 1107:
                case 1109:
                case 1111:
                case 1113:
                case 1115:
                    // Photo upload failures only close the loading dialog; the record keeps its
                    // local path and an empty url.
                    LoadingDialog.dismiss();
                    break;
                // 上传成功，返回主页
                case 1118:
                    // Success clears the panels' lists, flags the main screen for a refresh,
                    // passes the meal type change flag and source marker 1 to SPManager, then
                    // opens MainActivity and finishes this page.
                    LoadingDialog.dismiss();
                    activity.addMedicineLayout.medicines.clear();
                    activity.addInsulinLayout.insulinList.clear();
                    MyApplication.needRefresh = true;
                    Intent intent2 = new Intent(activity, MainActivity.class);
                    // Reads the static flag set by the last save click.
                    SPManager.setIsChangeMealTime(changeMealTimeFlag);
                    SPManager.setFromActivity(1);
                    Log.e("hss", "from_activity==" + SPManager.getFromActivity());
                    activity.startActivity(intent2);
                    activity.finish();
                    break;
                // 上传失败，保存到本地数据库
                case 1119:
                    // Local fallback: the record and its children are stored with empty service
                    // UUIDs and linked by the client UUID. Inserts run in the order record,
                    // medicines, exercises, food. A failed insert stops the chain and sends
                    // nothing, so the page stays open; only a complete chain sends 1118.
                    activity.bgResult.setServiceBgDataUUID("");
                    if (activity.dataBaseTools.addData("TABLE_TB_BGRESULT", activity.bgResult)) {
                        boolean flag2 = true;
                        if (activity.bgResult.getMedMaps().size() > 0) {
                            flag2 = false;
                            for (int i = 0; i < activity.bgResult.getMedMaps().size(); i++) {
                                activity.bgResult.getMedMaps().get(i).setServiceMedMapUUID("");
                                // Medicine IDs are rebuilt with the same prefix-index scheme that
                                // buildBgResult uses.
                                activity.bgResult.getMedMaps().get(i).setBgDateUUID(activity.bgResult.getClientBgDataUUID());
                                activity.bgResult.getMedMaps().get(i).setTs(activity.bgResult.getMeasureTime());
                                if (activity.bgResult.getMedMaps().get(i).getType() == 1) {
                                    activity.bgResult.getMedMaps().get(i).setClientMedMapUUID("medicine" + i + activity.bgResult.getClientBgDataUUID());
                                } else {
                                    activity.bgResult.getMedMaps().get(i).setClientMedMapUUID("insulin" + i + activity.bgResult.getClientBgDataUUID());
                                }
                                flag2 = activity.dataBaseTools.addData("TABLE_TB_RECORDMEDS", activity.bgResult.getMedMaps().get(i));
                                if (!flag2) {
                                    break;
                                }
                            }
                        }
                        boolean flag3 = true;
                        if (flag2) {
                            if (activity.bgResult.getExerciseds().size() > 0) {
                                flag3 = false;
                                for (int i = 0; i < activity.bgResult.getExerciseds().size(); i++) {
                                    activity.bgResult.getExerciseds().get(i).setServiceExercisedDataUUID("");
                                    activity.bgResult.getExerciseds().get(i).setBGDataID(activity.bgResult.getClientBgDataUUID());
                                    // Exercises get a new client ID here: "sport", the index and a
                                    // fresh MAC-and-timestamp ID, instead of the one buildBgResult
                                    // set.
                                    activity.bgResult.getExerciseds().get(i).setClientExercisedDataUUID("sport" + i + Method.getManualInputBgDataId(activity.getMacAddress2(), Method.getTS()));
                                    flag3 = activity.dataBaseTools.addData("TABLE_TB_EXERCISED", activity.bgResult.getExerciseds().get(i));
                                    if (!flag3) {
                                        break;
                                    }
                                }
                            }
                            boolean flag4 = true;
                            // Food rows are written only after every exercise row succeeded.
                            if (flag3 && activity.bgResult.getFoodDatas().size() > 0) {
                                flag4 = false;
                                for (int i = 0; i < activity.bgResult.getFoodDatas().size(); i++) {
                                    activity.bgResult.getFoodDatas().get(i).setServiceFoodDataUUID("");
                                    activity.bgResult.getFoodDatas().get(i).setBgDataId(activity.bgResult.getClientBgDataUUID());
                                    activity.bgResult.getFoodDatas().get(i).setTs(activity.bgResult.getMeasureTime());
                                    flag4 = activity.dataBaseTools.addData("TABLE_TB_FOOD", activity.bgResult.getFoodDatas().get(i));
                                    if (!flag4) {
                                        break;
                                    }
                                }
                            }
                            if (flag3 && flag4) {
                                activity.resultHandler.sendEmptyMessage(1118);
                            }
                        }
                    }
                    break;
                // 语音上传成功
                case 1116:
                    // Voice success: the url becomes the voice attachment, the record joins
                    // bgResultList and the memo file is renamed into mediaDirPath. Only then does
                    // the record upload start.
                    List<String> urls2 = new ArrayList<String>();
                    urls2.add(url);
                    activity.bgResult.setVoiceAttach(urls2);
                    activity.bgResult.setVoiceAttachUrl(urls2.get(0));
                    activity.bgResultList.add(activity.bgResult);
                    Method.renameFile(activity.memoLayout.getVoicePath(), activity.mediaDirPath + url);
                    activity.bgResult.setVoiceAttachPath(activity.mediaDirPath + url);
                    activity.uploadBgResult();
                    break;
                // 语音上传失败
                case 1117:
                    // Voice failure: the record is saved locally without being uploaded.
                    LoadingDialog.dismiss();
                    activity.resultHandler.sendEmptyMessage(1119);
                    break;
            }
        }
    }

}
