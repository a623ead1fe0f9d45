package com.ellelor.iglucopro.activity.resultpage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.history.dao.HistoryDataQuery;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.LoopView.LoopItemListener;
import com.ellelor.iglucopro.customview.LoopView.LoopView;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_BGResult;
import com.ellelor.iglucopro.datebase.Data_TB_Exercised;
import com.ellelor.iglucopro.datebase.Data_TB_Food;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ResultPageActivity extends BasicActivity {
    // bgResult header views
    private static RelativeLayout overlayLayout = null;
    /**
     * Shown instead of exercisedLayout when a loaded exercise has a name; measureLayouts sizes it
     * from the number of exercise rows listed by ResultPageExerciseAdapter.
     */
    private RelativeLayout healKitLayout = null;
    /**
     * Hidden in initLayout; the food slots actually used are foodTag1Layout to foodTag5Layout.
     */
    private RelativeLayout foodTag0Layout = null;
    private RelativeLayout saveLayout = null;
    private RelativeLayout cancelLayout = null;
    /**
     * Holds the displayed reading, either the mg/dL integer or its mmol/L conversion.
     * updateRangeStatus parses this text back to a float to choose the colour, so it must stay a
     * plain number or be empty.
     */
    private TextView bgResultText = null;
    private ResultPageMemoLayout memoLayout = null;
    /**
     * Hour and minute wheels for the exercise duration. Their listeners copy each change into
     * pickerHourValue and pickerMinuteValue, and the done2 click combines the two into minutes.
     */
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    /**
     * Static so that the static showOverlay and hideOverlay can reach it, together with
     * overlayLayout. Both hold the views of whichever activity ran initLayout last.
     */
    private static LinearLayout exercisedPickerLayout;
    private TextView doneTextView;
    /**
     * Shown in place of bgValueLayout when the stored reading is below 20; loadBgHeader chooses
     * between the two.
     */
    private RelativeLayout lowRangeLayout;
    private RelativeLayout bgValueLayout;
    /**
     * Static, together with deleteText, so the static setDeleteDisabled and setDeleteEnabled can
     * restyle the delete button of the screen that ran initLayout last.
     */
    private static RelativeLayout deleteLayout;
    private static TextView deleteText;

    // bgResult header tags
    private RelativeLayout medsTagLayout = null;
    private RelativeLayout insulinTagLayout = null;
    private RelativeLayout exercisedTagLayout = null;
    private ImageView medsImage = null;
    private ImageView insulinImage = null;
    private ImageView exercisedImage = null;
    private TextView medsText = null;
    private TextView insulinText = null;
    private TextView exercisedText = null;
    private TextView measureTimeText = null;
    private TextView saveText = null;
    private TextView mealTypeText = null;
    private TextView unitText = null;

    // range views
    private RelativeLayout backgroundLayout = null;
    /**
     * Recoloured together by the set...RangeStyle methods. The two text views below are hidden
     * only in the blue style, which is used when the value reads 0 or is empty.
     */
    private RelativeLayout titleLayout = null;
    private RelativeLayout ovalLayout = null;
    private TextView targetMessageText = null;
    private TextView targetRangeText = null;

    //bgResult info views
    private ResultPageAddInsulinLayout addInsulinLayout = null;
    /**
     * Its height is set by hand in onActivityResult and restoreMedsAndInsulin, one y142 step per
     * medicine row. The medicine tag opens and shuts it by medsLayoutHeight, and buildResult reads
     * its medicine list at save time.
     */
    private ResultPageAddMedicineLayout addMedicineLayout = null;
    private ResultPageExercisedLayout exercisedLayout = null;
    /**
     * Five food slots, each paired with the foodItem field of the same number. Slots after the
     * first start hidden and are revealed one at a time by the add button on foodTag1Layout, while
     * foodCount counts how many are open.
     */
    private FoodTagsLayout1 foodTag1Layout = null;
    private FoodTagsLayout2 foodTag2Layout = null;
    private FoodTagsLayout3 foodTag3Layout = null;
    private FoodTagsLayout4 foodTag4Layout = null;
    private FoodTagsLayout5 foodTag5Layout = null;

    // overlay views
    private LoopView mealTypeLoopView = null;
    /**
     * Panel holding mealTypeLoopView; it is shown together with overlayLayout while mealTypeOpen
     * is true.
     */
    private LinearLayout mealTypeLoopLayout = null;
    private RelativeLayout changeMealTypeLayout = null;
    private TextView okText = null;
    private LinearLayout datetimePickerLayout = null;
    private RelativeLayout measureTimeLayout = null;
    private TextView doneText = null;

    // alert dialog
    private MessageDialog alertDialog;
    /**
     * Runs the photo and voice uploads and the server delete. Each call is given handler and
     * reports back through ResultPageHandler messages.
     */
    private CommCloudBG cloudBG = null;

    /**
     * Gets an adapter only when hasNamedExercise is true (see measureLayouts); otherwise it stays
     * empty.
     */
    private ListView listView = null;
    private ResultPageExerciseAdapter exerciseAdapter;
    private ScrollView scrollView = null;

    // screen size parameters
    private int medsLayoutHeight;
    /**
     * Pixel heights by which HiddenAnimUtils opens or closes each section. measureLayouts measures
     * them first, and the tag clicks re-read them from the live views after a section closes.
     */
    private int insulinLayoutHeight;
    private int exercisedLayoutHeight;
    private int foodLayoutHeight;

    /**
     * Meal-time labels in tag order, so list index i matches measureTimeTag i + 1.
     * initMealTypeLoop fills the list once.
     */
    ArrayList<String> mealTypeNames = new ArrayList<String>();

    // display variables
    private Date measureDate;
    private String dateString;
    private String timeString;
    /**
     * The stored reading cut to an int. This value and all range limits are in mg/dL; mmol/L
     * appears only through Method.getBgmgTommlo when text is shown or compared.
     */
    private int bgValue;

    /**
     * Target limits read from SPManager in logic, all in mg/dL. The pre-meal limits apply when
     * isAfterMeal is 0 and the post-meal ones when it is 1; each Low value is the line between the
     * red low style and the dark red very-low style.
     */
    private int preMinRange;
    private int preMaxRange;
    private int postMinRange;
    private int postMaxRange;
    private int preMinLowRange;
    private int postLowRange;

    /**
     * Default label. loadBgHeader replaces it for tags 1 to 11, and the meal-time wheel replaces
     * it on each selection.
     */
    private String mealTypeLabel = "After Dinner";
    /**
     * Meal-time tag from 1 to 11, in the order of mealTypeNames. It is 0 until loadBgHeader reads
     * the stored tag, and buildResult writes it back into the record.
     */
    private int measureTimeTag = 0;
    /**
     * Tag states. restoreStatusTags sets them from the stored record, the tag clicks flip them,
     * and buildResult turns them into status values and child row states.
     */
    private boolean tookMeds = false;
    private boolean tookInsulin = false;
    private boolean didExercise = false;
    /**
     * 1 when the unit setting is mmol/L, otherwise 0. It selects the converted thresholds in
     * updateRangeStatus and the range text format in the tv_ok click.
     */
    private int bgUnitIsMmol = 0;
    /**
     * 1 for the after-meal tags 2, 4, 6 and 8 and 0 for every other tag; it chooses between the
     * post-meal and pre-meal limits.
     */
    private int isAfterMeal = 0;
    /**
     * Number of food slots open on screen, from 1 to 5 after loadFoodTags. buildResult reads
     * exactly this many foodItem fields.
     */
    private int foodCount = 1;

    // picker variables
    private int pickerHourValue;
    /**
     * Starts at 30, so the minute wheel shows 30 when no duration is restored; the hour starts at
     * 0.
     */
    private int pickerMinuteValue = 30;

    // values pass by intent
    private String bgId = "";
    /**
     * The record being edited. buildResult writes into this same object and returns it, so both
     * the save click and the voice-upload message send this instance.
     */
    private Data_TB_BGResult bgResult;

    /**
     * Medicines of type 1 from the stored record; insulinList receives every other type.
     * newMedsList and newInsulinList collect only the entries added on this screen through
     * onActivityResult.
     */
    private ArrayList<Data_TB_RecordMeds> mealMedsList = new ArrayList<Data_TB_RecordMeds>();
    private ArrayList<Data_TB_RecordMeds> newMedsList = new ArrayList<Data_TB_RecordMeds>();
    private ArrayList<Data_TB_RecordMeds> insulinList = new ArrayList<Data_TB_RecordMeds>();
    private ArrayList<Data_TB_RecordMeds> newInsulinList = new ArrayList<Data_TB_RecordMeds>();
    /**
     * Exercise rows of the record. ResultPageExerciseAdapter shares this list and its clicks flip
     * each row's active flag; buildResult reuses the same list.
     */
    private ArrayList<Data_TB_Exercised> exercisedList = new ArrayList<Data_TB_Exercised>();

    private ArrayList<Data_TB_Food> foodList = new ArrayList<Data_TB_Food>();
    /**
     * One item per food slot. loadFoodTags replaces them with stored rows, onActivityResult and
     * the handler set their photo path and URL, and buildResult copies each slot's name and weight
     * in before saving.
     */
    private Data_TB_Food foodItem1 = new Data_TB_Food();
    private Data_TB_Food foodItem2 = new Data_TB_Food();
    private Data_TB_Food foodItem3 = new Data_TB_Food();
    private Data_TB_Food foodItem4 = new Data_TB_Food();
    private Data_TB_Food foodItem5 = new Data_TB_Food();

    // database
    private DataBaseTools dataBaseTools = null;
    // handler
    private ResultPageHandler handler;

    /**
     * Retrofit service whose update call saveRecord uses.
     */
    private RequestApi requestApi = null;
    /**
     * Minutes chosen on the duration picker. 0 means none was chosen on this screen, so
     * buildResult keeps the stored duration.
     */
    private int exerciseDuration = 0;
    /**
     * Sampled once in initLayout and passed, inverted, to the medicine and insulin layouts; saving
     * and deleting check the network again when tapped.
     */
    private boolean networkConnected = true;
    /**
     * True when any loaded exercise has a non-empty name. measureLayouts, the exercise click and
     * buildResult use it to pick the listed-exercise section over the duration editor;
     * restoreExercised resets it to false when the exercised tag is off.
     */
    private boolean hasNamedExercise = false;

    /**
     * True while the meal-time wheel is open; the changemealtype click flips it and tv_ok clears
     * it.
     */
    private boolean mealTypeOpen = false;
    /**
     * Reused by every buildResult call: cleared, filled with medicines and insulin, then handed to
     * the record.
     */
    private ArrayList<Data_TB_RecordMeds> allMedMaps = new ArrayList<Data_TB_RecordMeds>();
    /**
     * Request headers for saveRecord; the same map is overwritten key by key on each save.
     */
    Map<String, String> headers = new HashMap<String, String>();

    /**
     * Left empty: this screen's result messages are handled by ResultPageHandler.
     */
    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object param, Message msg) {
    }

    /**
     * Closes the soft keyboard for the window that owns token. A null token, as from a view
     * without a window, is skipped.
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns true only when v is an EditText and the touch lies outside its rectangle in the
     * window; any other view, or null, gives false, so no keyboard is hidden. The test is strict,
     * so a touch exactly on an edge counts as outside. Example: an EditText at left 100, top 400,
     * 300 wide and 80 tall covers x 100 to 400 and y 400 to 480, so a touch at 250, 500 is
     * outside.
     */
    private boolean isTouchOutsideEditText(View v, MotionEvent event) {
        if ((v != null) && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            // Fills leftTop with the view's position in the window; the width and height are then
            // added to it to form the box.
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();

            if ((event.getX() > left) && (event.getX() < right) && (event.getY() > top)
                    && (event.getY() < bottom)) {

                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks each finger-down against the focused view before normal dispatch, so tapping away
     * from a text field closes the keyboard. The event always goes on to super, so the tap still
     * reaches its target. isTouchOutsideEditText returns false for a null focus, so v is never
     * dereferenced when nothing has focus.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideEditText(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Binds every view, hides the overlay panels and the listed-exercise section, routes clicks to
     * onClick, hands this activity to the sub-layouts and sets up the duration wheels. It only
     * prepares views; the record is loaded later in logic, which expects these fields to be bound.
     */
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_resultpage);

        // Reports this screen to the analytics tracker each time the layout is set up.
        mTracker.setScreenName("ResultPage");
        mTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

        listView = (ListView) findViewById(R.id.list);
        listView.setDividerHeight(0);

        scrollView = (ScrollView) findViewById(R.id.scrollview);
        scrollView.scrollTo(0, 0);

        foodTag0Layout = (RelativeLayout) findViewById(R.id.foodtag0);

        lowRangeLayout = (RelativeLayout) findViewById(R.id.low_rel);
        bgValueLayout = (RelativeLayout) findViewById(R.id.bgvalue_rel);
        deleteText = (TextView) findViewById(R.id.delete_txt);
        deleteLayout = (RelativeLayout) findViewById(R.id.delete_rel);

        cancelLayout = (RelativeLayout) findViewById(R.id.cancel_rel);
        memoLayout = (ResultPageMemoLayout) findViewById(R.id.Memo);
        saveLayout = (RelativeLayout) findViewById(R.id.save_rel);
        bgResultText = (TextView) findViewById(R.id.bgresult_value);
        doneTextView = (TextView) findViewById(R.id.done2);
        hourPicker = (NumberPicker) findViewById(R.id.hourPicker);
        minutePicker = (NumberPicker) findViewById(R.id.minPicker);

        foodTag1Layout = (FoodTagsLayout1) findViewById(R.id.foodtag1);

        targetMessageText = (TextView) findViewById(R.id.targetrangemsg_txt);
        targetRangeText = (TextView) findViewById(R.id.targetrange_txt);

        backgroundLayout = (RelativeLayout) findViewById(R.id.background_rel);
        titleLayout = (RelativeLayout) findViewById(R.id.title_rel);
        ovalLayout = (RelativeLayout) findViewById(R.id.ovalbackground_rel);

        medsTagLayout = (RelativeLayout) findViewById(R.id.tookmeds_rel);
        insulinTagLayout = (RelativeLayout) findViewById(R.id.tookinsulin_rel);
        exercisedTagLayout = (RelativeLayout) findViewById(R.id.exercised_rel);
        medsImage = (ImageView) findViewById(R.id.meds_img);
        insulinImage = (ImageView) findViewById(R.id.insulin_img);
        exercisedImage = (ImageView) findViewById(R.id.exercised_img);
        medsText = (TextView) findViewById(R.id.tookmeds_txt);
        insulinText = (TextView) findViewById(R.id.tookinsulin_txt);
        exercisedText = (TextView) findViewById(R.id.exercised_txt);
        measureTimeText = (TextView) findViewById(R.id.measure_time_txt);
        saveText = (TextView) findViewById(R.id.save_txt);
        mealTypeText = (TextView) findViewById(R.id.mealtype_txt);
        unitText = (TextView) findViewById(R.id.unit_txt);

        addInsulinLayout = (ResultPageAddInsulinLayout) findViewById(R.id.addinsulin);
        addMedicineLayout = (ResultPageAddMedicineLayout) findViewById(R.id.addmedicine);
        exercisedLayout = (ResultPageExercisedLayout) findViewById(R.id.exercised);
        foodTag2Layout = (FoodTagsLayout2) findViewById(R.id.foodtag2);
        foodTag3Layout = (FoodTagsLayout3) findViewById(R.id.foodtag3);
        foodTag4Layout = (FoodTagsLayout4) findViewById(R.id.foodtag4);
        foodTag5Layout = (FoodTagsLayout5) findViewById(R.id.foodtag5);

        mealTypeLoopView = (LoopView) findViewById(R.id.loopView);
        overlayLayout = (RelativeLayout) findViewById(R.id.overlay);
        mealTypeLoopLayout = (LinearLayout) findViewById(R.id.mealtype_loop);
        changeMealTypeLayout = (RelativeLayout) findViewById(R.id.changemealtype);
        okText = (TextView) findViewById(R.id.tv_ok);
        datetimePickerLayout = (LinearLayout) findViewById(R.id.datetime_picker);
        measureTimeLayout = (RelativeLayout) findViewById(R.id.measure_time_rel);
        doneText = (TextView) findViewById(R.id.done);
        exercisedPickerLayout = (LinearLayout) findViewById(R.id.exercised_picker);
        healKitLayout = (RelativeLayout) findViewById(R.id.healkit_rel);

        // The overlay panels start hidden; the changemealtype click and the duration field open
        // them later.
        datetimePickerLayout.setVisibility(View.GONE);
        exercisedPickerLayout.setVisibility(View.GONE);
        mealTypeLoopLayout.setVisibility(View.GONE);
        overlayLayout.setVisibility(View.GONE);
        healKitLayout.setVisibility(View.GONE);

        // Every one of these clicks goes to onClick, which switches on the view id.
        deleteLayout.setOnClickListener(this);
        medsTagLayout.setOnClickListener(this);
        insulinTagLayout.setOnClickListener(this);
        exercisedTagLayout.setOnClickListener(this);
        changeMealTypeLayout.setOnClickListener(this);
        overlayLayout.setOnClickListener(this);
        okText.setOnClickListener(this);
        doneText.setOnClickListener(this);
        doneTextView.setOnClickListener(this);
        saveLayout.setOnClickListener(this);
        cancelLayout.setOnClickListener(this);

        // These sections are left visible here so measureLayouts can measure their natural heights
        // before it hides them.
        addInsulinLayout.setVisibility(View.VISIBLE);
        addMedicineLayout.setVisibility(View.VISIBLE);
        exercisedLayout.setVisibility(View.VISIBLE);
        foodTag2Layout.setVisibility(View.VISIBLE);

        // Checked once here. The sub-layouts get the inverted flag, while save and delete check
        // the network again when tapped.
        networkConnected = Method.isNetworkConnected(this);

        exercisedLayout.bindActivity(this);
        addMedicineLayout.bindActivity(this, !networkConnected);
        addInsulinLayout.bindActivity(this, !networkConnected);
        foodTag1Layout.bindActivity(this);

        foodTag2Layout.bindActivity(this);
        foodTag3Layout.setActivity(this);
        foodTag4Layout.setActivity(this);
        foodTag5Layout.setActivity(this);

        // Pads single digits to two, e.g. 5 shows as 05 while 12 stays 12.
        hourPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                String tmpStr = String.valueOf(value);
                if (value < 10) {
                    tmpStr = "0" + tmpStr;
                }
                return tmpStr;
            }
        });

        // Each wheel change is copied into the field at once; the duration is applied only when
        // done2 is tapped.
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                pickerHourValue = newVal;
            }
        });
        // Hours run from 0 to 23. setValue comes after the limits, so the start value falls inside
        // them.
        hourPicker.setMaxValue(23);
        hourPicker.setMinValue(0);
        hourPicker.setValue(pickerHourValue);

        minutePicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                String tmpStr = String.valueOf(value);
                if (value < 10) {
                    tmpStr = "0" + tmpStr;
                }
                return tmpStr;
            }
        });

        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                pickerMinuteValue = newVal;
            }
        });

        // Minutes run from 0 to 59. The initial value is pickerMinuteValue, which is 30 unless
        // restoreExercised changes it later.
        minutePicker.setMaxValue(59);
        minutePicker.setMinValue(0);
        minutePicker.setValue(pickerMinuteValue);

        // Tapping the duration text opens the picker overlay through the static showOverlay.
        exercisedLayout.getExercisedTime().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("click_event")
                        .setAction("Result_ExerciseDuration").build());
                showOverlay();
            }
        });

        // Only slot 1 is shown at the start; loadFoodTags and the add button open the others.
        foodTag0Layout.setVisibility(View.GONE);
        foodTag1Layout.setVisibility(View.VISIBLE);

        memoLayout.setStatus(true);
    }

    /**
     * Loads the record and restores the page, in a fixed order. loadBgHeader sets bgResult, the
     * value text, isAfterMeal and hasNamedExercise. showMeasureDate's updateRangeStatus needs the
     * value text and isAfterMeal, measureLayouts needs hasNamedExercise and records the section
     * heights, and initMealTypeLoop needs measureTimeTag. restoreStatusTags sets the tag flags and
     * splits the medicines, which restoreMedsAndInsulin and restoreExercised then use together
     * with those heights.
     */
    @Override
    protected void logic() {
        dataBaseTools = new DataBaseTools(this);
        cloudBG = new CommCloudBG(this);
        handler = new ResultPageHandler(this);
        requestApi = NetManager.getInstance().getRequestApi();
        // The limits are read once here and kept in fields for updateRangeStatus and the range
        // text.
        preMinRange = SPManager.getBgRange().getPreMin();
        preMaxRange = SPManager.getBgRange().getPreMax();
        preMinLowRange = SPManager.getBgRange().getPreLow();
        postMinRange = SPManager.getBgRange().getPostMin();
        postMaxRange = SPManager.getBgRange().getPostMax();
        postLowRange = SPManager.getBgRange().getPostLow();

        loadBgHeader();

        showMeasureDate();

        measureLayouts();

        initMealTypeLoop();

        restoreStatusTags();

        restoreMedsAndInsulin();

        restoreExercised();

        loadFoodTags();

        memoLayout.setNote(bgResult.getNote());

        // The voice memo loads only when the record has a local voice path; with an empty path the
        // memo stays empty even if a URL exists.
        if (!bgResult.getVoiceAttachPath().equals("")) {
            loadVoiceMemo();
        }

        // Each tap opens the next hidden slot by the measured food height and counts it. With
        // foodCount 2, a tap animates foodTag3Layout open and sets foodCount to 3; at 5 a tap does
        // nothing because no slot is left.
        foodTag1Layout.addFoodLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (foodCount) {
                    case 0:
                        break;
                    case 1:
                        HiddenAnimUtils.newInstance(ResultPageActivity.this, foodTag2Layout,
                                Method.px2dip(context, foodLayoutHeight)).toggle();
                        foodCount = 2;
                        break;
                    case 2:
                        HiddenAnimUtils.newInstance(ResultPageActivity.this, foodTag3Layout,
                                Method.px2dip(context, foodLayoutHeight)).toggle();
                        foodCount = 3;
                        break;
                    case 3:
                        HiddenAnimUtils.newInstance(ResultPageActivity.this, foodTag4Layout,
                                Method.px2dip(context, foodLayoutHeight)).toggle();
                        foodCount = 4;
                        break;
                    case 4:
                        HiddenAnimUtils.newInstance(ResultPageActivity.this, foodTag5Layout,
                                Method.px2dip(context, foodLayoutHeight)).toggle();
                        foodCount = 5;
                        break;
                    case 5:
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Applies results from screens started from this page; any result other than RESULT_OK is
     * ignored. Codes 100 to 103 add medicines or insulin, the even codes 104 to 112 bring a new
     * photo for food slots 1 to 5, and the odd codes 105 to 113 clear the photo of those same
     * slots.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // A medicine from the extras. The dose arrives as a string and is parsed to a float,
            // and the entry is marked status 1 and selected. It also goes into newMedsList so the
            // branches below can tell whether it is the first one added here.
            case 100:
                Data_TB_RecordMeds medItem1 = new Data_TB_RecordMeds();
                medItem1.setBrandName(data.getStringExtra("BrandName"));
                medItem1.setGenericName(data.getStringExtra("GenericName"));
                medItem1.setType(data.getIntExtra("type", 1));
                medItem1.setNumber(Float.parseFloat(data.getStringExtra("Dose")));
                medItem1.setGroup(data.getIntExtra("Group", 1));
                medItem1.setStatus(1);
                medItem1.setIsSelect(1);
                newMedsList.add(medItem1);

                // With stored medicines, the layout grows by one y142 row and is refilled with the
                // stored list plus the new entry.
                if (mealMedsList.size() > 0) {
                    RelativeLayout.LayoutParams paramNew = (RelativeLayout.LayoutParams) addMedicineLayout
                            .getLayoutParams();
                    paramNew.height = addMedicineLayout.getHeight()
                            + (int) getResources().getDimension(R.dimen.y142);
                    addMedicineLayout.setLayoutParams(paramNew);

                    mealMedsList.add(medItem1);

                    addMedicineLayout.setMedicines(mealMedsList);
                } else {
                    // Without stored medicines, the first addition is added directly. From the
                    // second on, the layout grows by a row and is refilled with every medicine
                    // added on this screen; e.g. a second addition makes newMedsList size 2, so
                    // both are shown.
                    if (newMedsList.size() > 1) {
                        RelativeLayout.LayoutParams paramNew = (RelativeLayout.LayoutParams) addMedicineLayout
                                .getLayoutParams();
                        paramNew.height = addMedicineLayout.getHeight()
                                + (int) getResources().getDimension(R.dimen.y142);
                        addMedicineLayout.setLayoutParams(paramNew);

                        addMedicineLayout.setMedicines(newMedsList);
                    } else {
                        addMedicineLayout.addMedicine(medItem1);
                    }
                }
                break;
            // Type 2 in the extras means a single medicine to append, with one extra row of
            // height. Any other type replaces the list with the serialized meds extra, and the
            // height is left unchanged.
            case 101:
                if (data.getIntExtra("type", 0) == 2) {
                    RelativeLayout.LayoutParams paramNew = (RelativeLayout.LayoutParams) addMedicineLayout
                            .getLayoutParams();
                    paramNew.height = addMedicineLayout.getHeight()
                            + (int) getResources().getDimension(R.dimen.y142);
                    addMedicineLayout.setLayoutParams(paramNew);

                    Data_TB_RecordMeds medItem = new Data_TB_RecordMeds();
                    medItem.setBrandName(data.getStringExtra("BrandName"));
                    medItem.setGenericName(data.getStringExtra("GenericName"));
                    medItem.setType(data.getIntExtra("type", 1));
                    medItem.setNumber(Float.parseFloat(data.getStringExtra("Dose")));
                    medItem.setIsSelect(1);
                    addMedicineLayout.addMedicine(medItem);
                } else {
                    ArrayList<Data_TB_RecordMeds> medsMaps = (ArrayList<Data_TB_RecordMeds>) data
                            .getSerializableExtra("meds");
                    addMedicineLayout.setMedicines(medsMaps);
                }
                break;
            // Insulin version of case 100. The type defaults to 2 when absent, and the entry goes
            // through newInsulinList and insulinList in the same way.
            case 102:
                Data_TB_RecordMeds medItem2 = new Data_TB_RecordMeds();
                medItem2.setBrandName(data.getStringExtra("BrandName"));
                medItem2.setGenericName(data.getStringExtra("GenericName"));
                medItem2.setType(data.getIntExtra("type", 2));
                medItem2.setNumber(Float.parseFloat(data.getStringExtra("Dose")));
                medItem2.setIsSelect(1);
                medItem2.setGroup(data.getIntExtra("Group", 1));
                medItem2.setStatus(1);
                newInsulinList.add(medItem2);

                if (insulinList.size() > 0) {
                    RelativeLayout.LayoutParams paramNew = (RelativeLayout.LayoutParams) addInsulinLayout
                            .getLayoutParams();
                    paramNew.height = addInsulinLayout.getHeight()
                            + (int) getResources().getDimension(R.dimen.y142);
                    addInsulinLayout.setLayoutParams(paramNew);

                    insulinList.add(medItem2);

                    addInsulinLayout.setInsulins(insulinList);
                } else {
                    if (newInsulinList.size() > 1) {
                        RelativeLayout.LayoutParams paramNew = (RelativeLayout.LayoutParams) addInsulinLayout
                                .getLayoutParams();
                        paramNew.height = addInsulinLayout.getHeight()
                                + (int) getResources().getDimension(R.dimen.y142);
                        addInsulinLayout.setLayoutParams(paramNew);

                        addInsulinLayout.setInsulins(newInsulinList);
                    } else {
                        addInsulinLayout.addInsulin(medItem2);
                    }
                }
                break;
            // Type 4 appends one insulin with one extra row of height; any other type replaces the
            // list with the insulins extra.
            case 103:
                if (data.getIntExtra("type", 0) == 4) {
                    RelativeLayout.LayoutParams paramNew = (RelativeLayout.LayoutParams) addInsulinLayout
                            .getLayoutParams();
                    paramNew.height = addInsulinLayout.getHeight()
                            + (int) getResources().getDimension(R.dimen.y142);
                    addInsulinLayout.setLayoutParams(paramNew);

                    Data_TB_RecordMeds insulin = new Data_TB_RecordMeds();
                    insulin.setBrandName(data.getStringExtra("BrandName"));
                    insulin.setGenericName(data.getStringExtra("GenericName"));
                    insulin.setType(data.getIntExtra("type", 1));
                    insulin.setNumber(Float.parseFloat(data.getStringExtra("Dose")));
                    insulin.setIsSelect(1);
                    addInsulinLayout.addInsulin(insulin);
                } else {
                    ArrayList<Data_TB_RecordMeds> insulinMaps = (ArrayList<Data_TB_RecordMeds>) data
                            .getSerializableExtra("insulins");
                    addInsulinLayout.setInsulins(insulinMaps);
                }
                break;
            // New photo for slot 1; the loading dialog stays up until ResultPageHandler gets the
            // upload message. The image is decoded from the given path and compressed with
            // compressImage2 when its stored rotation is 0, or with compressImage otherwise. It is
            // saved under a timestamp name, and that saved path goes on foodItem1 before the
            // upload starts with slot index 1.
            case 104:
                LoadingDialog.show(ResultPageActivity.this, "", false);
                String path1 = data.getStringExtra("path");
                foodTag1Layout.showRotatedPhoto(path1);
                foodItem1.setFoodPath("");

                String Photoname;
                Bitmap bitmap;
                if (Method.readPictureDegree(path1) == 0) {
                    foodTag1Layout.showPhoto(path1);
                    Photoname = "" + Method.getTS();
                    bitmap = BitmapFactory.decodeFile(path1);
                    bitmap = Method.compressImage2(bitmap);
                } else {
                    foodTag1Layout.showRotatedPhoto(path1);
                    Photoname = "" + Method.getTS();
                    bitmap = BitmapFactory.decodeFile(path1);
                    bitmap = Method.compressImage(bitmap);
                }

                // saveBitmapFile returns the path used by foodItem1 and the upload;
                // ResultPageHandler later renames this file to match the uploaded name.
                Photoname = Method.saveBitmapFile(Photoname, bitmap);
                foodItem1.setFoodPath(Photoname);
                cloudBG.upLoadPhoto(Photoname, 1, handler);
                break;
            // Clears slot 1's photo. The local path, the single URL and the URL list are all
            // emptied, so buildResult treats the slot as having no photo.
            case 105:
                foodTag1Layout.showDefaultImage();
                foodItem1.setFoodPath("");
                foodItem1.setUrl("");
                foodItem1.setFoodUrl(new ArrayList<String>());
                break;
            // Same steps as case 104 for slot 2, uploaded with index 2.
            case 106:
                LoadingDialog.show(ResultPageActivity.this, "", false);
                String path2 = data.getStringExtra("path");
                foodTag2Layout.showRotatedPhoto(path2);
                foodItem2.setFoodPath("");

                String Photoname2;
                Bitmap bitmap2;
                if (Method.readPictureDegree(path2) == 0) {
                    foodTag2Layout.showPhoto(path2);
                    Photoname2 = "" + Method.getTS();
                    bitmap2 = BitmapFactory.decodeFile(path2);
                    bitmap2 = Method.compressImage2(bitmap2);
                } else {
                    foodTag2Layout.showRotatedPhoto(path2);
                    Photoname2 = "" + Method.getTS();
                    bitmap2 = BitmapFactory.decodeFile(path2);
                    bitmap2 = Method.compressImage(bitmap2);
                }

                Photoname2 = Method.saveBitmapFile(Photoname2, bitmap2);
                foodItem2.setFoodPath(Photoname2);
                cloudBG.upLoadPhoto(Photoname2, 2, handler);
                break;
            // Clears slot 2's photo in the same way as case 105.
            case 107:
                foodTag2Layout.showDefaultImage();
                foodItem2.setFoodPath("");
                foodItem2.setUrl("");
                foodItem2.setFoodUrl(new ArrayList<String>());
                break;
            // Same steps as case 104 for slot 3, uploaded with index 3.
            case 108:
                LoadingDialog.show(ResultPageActivity.this, "", false);
                String path3 = data.getStringExtra("path");
                foodTag3Layout.showRotatedPhoto(path3);
                foodItem3.setFoodPath("");

                String Photoname3;
                Bitmap bitmap3;
                if (Method.readPictureDegree(path3) == 0) {
                    foodTag3Layout.showPhoto(path3);
                    Photoname3 = "" + Method.getTS();
                    bitmap3 = BitmapFactory.decodeFile(path3);
                    bitmap3 = Method.compressImage2(bitmap3);
                } else {
                    foodTag3Layout.showRotatedPhoto(path3);
                    Photoname3 = "" + Method.getTS();
                    bitmap3 = BitmapFactory.decodeFile(path3);
                    bitmap3 = Method.compressImage(bitmap3);
                }

                Photoname3 = Method.saveBitmapFile(Photoname3, bitmap3);
                foodItem3.setFoodPath(Photoname3);
                cloudBG.upLoadPhoto(Photoname3, 3, handler);
                break;
            // Clears slot 3's photo; this slot resets through resetPhoto rather than
            // showDefaultImage.
            case 109:
                foodTag3Layout.resetPhoto();
                foodItem3.setFoodPath("");
                foodItem3.setUrl("");
                foodItem3.setFoodUrl(new ArrayList<String>());
                break;
            // Same steps as case 104 for slot 4, uploaded with index 4.
            case 110:
                LoadingDialog.show(ResultPageActivity.this, "", false);
                String path4 = data.getStringExtra("path");
                foodTag4Layout.showRotatedPhoto(path4);
                foodItem4.setFoodPath("");

                String Photoname4;
                Bitmap bitmap4;
                if (Method.readPictureDegree(path4) == 0) {
                    foodTag4Layout.showPhoto(path4);
                    Photoname4 = "" + Method.getTS();
                    bitmap4 = BitmapFactory.decodeFile(path4);
                    bitmap4 = Method.compressImage2(bitmap4);
                } else {
                    foodTag4Layout.showRotatedPhoto(path4);
                    Photoname4 = "" + Method.getTS();
                    bitmap4 = BitmapFactory.decodeFile(path4);
                    bitmap4 = Method.compressImage(bitmap4);
                }

                Photoname4 = Method.saveBitmapFile(Photoname4, bitmap4);
                foodItem4.setFoodPath(Photoname4);
                cloudBG.upLoadPhoto(Photoname4, 4, handler);
                break;
            // Clears slot 4's photo through resetPhoto, emptying path, URL and URL list.
            case 111:
                foodTag4Layout.resetPhoto();
                foodItem4.setFoodPath("");
                foodItem4.setUrl("");
                foodItem4.setFoodUrl(new ArrayList<String>());
                break;
            // Same steps as case 104 for slot 5, uploaded with index 5.
            case 112:
                LoadingDialog.show(ResultPageActivity.this, "", false);
                String path5 = data.getStringExtra("path");
                foodTag5Layout.showRotatedPhoto(path5);
                foodItem5.setFoodPath("");

                String Photoname5;
                Bitmap bitmap5;
                if (Method.readPictureDegree(path5) == 0) {
                    foodTag5Layout.showPhoto(path5);
                    Photoname5 = "" + Method.getTS();
                    bitmap5 = BitmapFactory.decodeFile(path5);
                    bitmap5 = Method.compressImage2(bitmap5);
                } else {
                    foodTag5Layout.showRotatedPhoto(path5);
                    Photoname5 = "" + Method.getTS();
                    bitmap5 = BitmapFactory.decodeFile(path5);
                    bitmap5 = Method.compressImage(bitmap5);
                }

                Photoname5 = Method.saveBitmapFile(Photoname5, bitmap5);
                foodItem5.setFoodPath(Photoname5);
                cloudBG.upLoadPhoto(Photoname5, 5, handler);
                break;
            // Clears slot 5's photo in the same way as case 105.
            case 113:
                foodTag5Layout.showDefaultImage();
                foodItem5.setFoodPath("");
                foodItem5.setUrl("");
                foodItem5.setFoodUrl(new ArrayList<String>());
                break;
        }
    }

    /**
     * Static so the duration field's click can call it. It uses views set in initLayout, so
     * initLayout must have run first.
     */
    public static void showOverlay() {
        overlayLayout.setVisibility(View.VISIBLE);
        exercisedPickerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the duration picker; the done2 click calls it after storing the chosen minutes.
     */
    public static void hideOverlay() {
        overlayLayout.setVisibility(View.GONE);
        exercisedPickerLayout.setVisibility(View.GONE);
    }

    /**
     * Greys out the delete button by changing only its colours; the click handler stays in place.
     */
    public static void setDeleteDisabled() {
        deleteLayout.setBackgroundResource(R.drawable.shape_button_gray_stroke);
        deleteText.setTextColor(Color.parseColor("#cccccc"));
    }

    /**
     * Restores the red look of the delete button, again changing colours only.
     */
    public static void setDeleteEnabled() {
        deleteLayout.setBackgroundResource(R.drawable.shape_button_red_stroke);
        deleteText.setTextColor(Color.parseColor("#e75a4d"));
    }

    /**
     * Prefers the local recording. If the stored path names an existing file, the memo uses it;
     * otherwise, when online, it uses the attachment host joined with the stored URL. Offline and
     * without a local file, the memo stays without a recording.
     */
    private void loadVoiceMemo() {
        String url = bgResult.getVoiceAttachUrl();
        String path = bgResult.getVoiceAttachPath();
        if (!bgResult.getVoiceAttachPath().equals("")) {
            if (new File(bgResult.getVoiceAttachPath()).exists()) {
                memoLayout.setHaveRecord(bgResult.getVoiceAttachPath());
            } else {
                if (Method.isNetworkConnected(this)) {
                    memoLayout.setHaveRecord(UserSPUtil.getAttachhost(this) + bgResult.getVoiceAttachUrl());
                }
            }
        }
    }

    /**
     * Fills the food slots from the record's food rows and sets foodCount to the number of open
     * slots. Row i goes to foodItem i+1 and slot i+1: a stored name of the literal text null
     * becomes empty, the URL is wrapped in a one-element list, and name and carbs go into the
     * slot. The photo comes from the local file if it exists; otherwise it is fetched with the
     * photo button disabled until ResultPageHandler re-enables it. Lists longer than five match no
     * case and leave foodCount above 5.
     */
    private void loadFoodTags() {
        foodList = bgResult.getFoodDatas();
        foodCount = foodList.size();
        switch (foodCount) {
            // No stored food still opens one empty slot, so foodCount becomes 1 rather than 0.
            case 0:
                foodTag1Layout.setVisibility(View.VISIBLE);
                foodCount = 1;
                break;

            case 1:
                foodTag1Layout.setVisibility(View.VISIBLE);
                foodItem1 = foodList.get(0);

                // A stored name can hold the text null; it is shown, and later saved, as an empty
                // name.
                if (foodItem1.getFoodName().equals("null")) {
                    foodItem1.setFoodName("");
                }

                List<String> foodUrlArray1 = new ArrayList<String>();
                foodUrlArray1.add(foodList.get(0).getUrl());
                foodItem1.setFoodUrl(foodUrlArray1);

                foodTag1Layout.setFoodName(foodList.get(0).getFoodName());
                foodTag1Layout.setFoodCarbs(foodList.get(0).getFoodWeight());

                // Three photo cases. A local path whose file exists is shown at once. A local path
                // whose file is gone, or no path but a URL, starts a download from the attachment
                // host. With neither, the slot keeps its default image.
                if (!foodList.get(0).getFoodPath().equals("")) {
                    if (new File(foodList.get(0).getFoodPath()).exists()) {
                        foodTag1Layout.setPhotoPath(foodList.get(0).getFoodPath());
                    } else {
                        foodTag1Layout.setPhotoBtnClickable(false);
                        foodTag1Layout.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodList.get(0).getUrl(), foodList.get(0).getUrl(), handler);
                    }
                } else if (!foodList.get(0).getUrl().equals("")) {
                    foodTag1Layout.setPhotoBtnClickable(false);
                    foodTag1Layout.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodList.get(0).getUrl(), foodList.get(0).getUrl(), handler);
                }

                break;
            // Same per-slot steps as case 1 for rows 0 and 1, with slot 2 shown as well.
            case 2:
                foodTag1Layout.setVisibility(View.VISIBLE);
                foodTag2Layout.setVisibility(View.VISIBLE);

                foodItem1 = foodList.get(0);

                if (foodItem1.getFoodName().equals("null")) {
                    foodItem1.setFoodName("");
                }

                List<String> foodUrlArray1_1 = new ArrayList<String>();
                foodUrlArray1_1.add(foodList.get(0).getUrl());
                foodItem1.setFoodUrl(foodUrlArray1_1);

                foodTag1Layout.setFoodName(foodList.get(0).getFoodName());
                foodTag1Layout.setFoodCarbs(foodList.get(0).getFoodWeight());

                if (!foodList.get(0).getFoodPath().equals("")) {
                    if (new File(foodList.get(0).getFoodPath()).exists()) {
                        foodTag1Layout.setPhotoPath(foodList.get(0).getFoodPath());
                    } else {
                        foodTag1Layout.setPhotoBtnClickable(false);
                        foodTag1Layout.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodList.get(0).getUrl(), foodList.get(0).getUrl(), handler);
                    }
                } else if (!foodList.get(0).getUrl().equals("")) {
                    foodTag1Layout.setPhotoBtnClickable(false);
                    foodTag1Layout.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodList.get(0).getUrl(), foodList.get(0).getUrl(), handler);
                }

                foodItem2 = foodList.get(1);

                if (foodItem2.getFoodName().equals("null")) {
                    foodItem2.setFoodName("");
                }

                List<String> foodUrlArray2_1 = new ArrayList<String>();
                foodUrlArray2_1.add(foodList.get(1).getUrl());
                foodItem2.setFoodUrl(foodUrlArray2_1);

                foodTag2Layout.setFoodName(foodList.get(1).getFoodName());
                foodTag2Layout.setFoodCarbs(foodList.get(1).getFoodWeight());

                if (!foodList.get(1).getFoodPath().equals("")) {
                    if (new File(foodList.get(1).getFoodPath()).exists()) {
                        foodTag2Layout.setPhotoPath(foodList.get(1).getFoodPath());
                    } else {
                        foodTag2Layout.setPhotoBtnClickable(false);
                        foodTag2Layout.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodList.get(1).getUrl(), foodList.get(1).getUrl(), handler);
                    }
                } else if (!foodList.get(1).getUrl().equals("")) {
                    foodTag2Layout.setPhotoBtnClickable(false);
                    foodTag2Layout.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodList.get(1).getUrl(), foodList.get(1).getUrl(), handler);
                }
                break;
            // Rows 0 to 2 with the same steps; slot 3 downloads through saveImageAsync.
            case 3:
                foodTag1Layout.setVisibility(View.VISIBLE);
                foodTag2Layout.setVisibility(View.VISIBLE);
                foodTag3Layout.setVisibility(View.VISIBLE);

                foodItem1 = foodList.get(0);

                if (foodItem1.getFoodName().equals("null")) {
                    foodItem1.setFoodName("");
                }

                List<String> foodUrlArray1_2 = new ArrayList<String>();
                foodUrlArray1_2.add(foodList.get(0).getUrl());
                foodItem1.setFoodUrl(foodUrlArray1_2);

                foodTag1Layout.setFoodName(foodList.get(0).getFoodName());
                foodTag1Layout.setFoodCarbs(foodList.get(0).getFoodWeight());

                if (!foodList.get(0).getFoodPath().equals("")) {
                    if (new File(foodList.get(0).getFoodPath()).exists()) {
                        foodTag1Layout.setPhotoPath(foodList.get(0).getFoodPath());
                    } else {
                        foodTag1Layout.setPhotoBtnClickable(false);
                        foodTag1Layout.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodList.get(0).getUrl(), foodList.get(0).getUrl(), handler);
                    }
                } else if (!foodList.get(0).getUrl().equals("")) {
                    foodTag1Layout.setPhotoBtnClickable(false);
                    foodTag1Layout.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodList.get(0).getUrl(), foodList.get(0).getUrl(), handler);
                }

                foodItem2 = foodList.get(1);

                if (foodItem2.getFoodName().equals("null")) {
                    foodItem2.setFoodName("");
                }

                List<String> foodUrlArray2_2 = new ArrayList<String>();
                foodUrlArray2_2.add(foodList.get(1).getUrl());
                foodItem2.setFoodUrl(foodUrlArray2_2);

                foodTag2Layout.setFoodName(foodList.get(1).getFoodName());
                foodTag2Layout.setFoodCarbs(foodList.get(1).getFoodWeight());

                if (!foodList.get(1).getFoodPath().equals("")) {
                    if (new File(foodList.get(1).getFoodPath()).exists()) {
                        foodTag2Layout.setPhotoPath(foodList.get(1).getFoodPath());
                    } else {
                        foodTag2Layout.setPhotoBtnClickable(false);
                        foodTag2Layout.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodList.get(1).getUrl(), foodList.get(1).getUrl(), handler);
                    }
                } else if (!foodList.get(1).getUrl().equals("")) {
                    foodTag2Layout.setPhotoBtnClickable(false);
                    foodTag2Layout.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodList.get(1).getUrl(), foodList.get(1).getUrl(), handler);
                }

                foodItem3 = foodList.get(2);

                if (foodItem3.getFoodName().equals("null")) {
                    foodItem3.setFoodName("");
                }

                List<String> foodUrlArray3 = new ArrayList<String>();
                foodUrlArray3.add(foodList.get(2).getUrl());
                foodItem3.setFoodUrl(foodUrlArray3);

                foodTag3Layout.setFoodName(foodList.get(2).getFoodName());
                foodTag3Layout.setFoodCarbs(foodList.get(2).getFoodWeight());

                if (!foodList.get(2).getFoodPath().equals("")) {
                    if (new File(foodList.get(2).getFoodPath()).exists()) {
                        foodTag3Layout.setPhotoPath(foodList.get(2).getFoodPath());
                    } else {
                        foodTag3Layout.setPhotoBtnClickable(false);
                        foodTag3Layout.saveImageAsync(UserSPUtil.getAttachhost(this) + foodList.get(2).getUrl(), foodList.get(2).getUrl(), handler);
                    }
                } else if (!foodList.get(2).getUrl().equals("")) {
                    foodTag3Layout.setPhotoBtnClickable(false);
                    foodTag3Layout.saveImageAsync(UserSPUtil.getAttachhost(this) + foodList.get(2).getUrl(), foodList.get(2).getUrl(), handler);
                }
                break;

            // Rows 0 to 3 with the same steps; slots 3 and 4 download through saveImageAsync.
            case 4:
                foodTag1Layout.setVisibility(View.VISIBLE);
                foodTag2Layout.setVisibility(View.VISIBLE);
                foodTag3Layout.setVisibility(View.VISIBLE);
                foodTag4Layout.setVisibility(View.VISIBLE);

                foodItem1 = foodList.get(0);

                if (foodItem1.getFoodName().equals("null")) {
                    foodItem1.setFoodName("");
                }

                List<String> foodUrlArray1_3 = new ArrayList<String>();
                foodUrlArray1_3.add(foodList.get(0).getUrl());
                foodItem1.setFoodUrl(foodUrlArray1_3);

                foodTag1Layout.setFoodName(foodList.get(0).getFoodName());
                foodTag1Layout.setFoodCarbs(foodList.get(0).getFoodWeight());

                if (!foodList.get(0).getFoodPath().equals("")) {
                    if (new File(foodList.get(0).getFoodPath()).exists()) {
                        foodTag1Layout.setPhotoPath(foodList.get(0).getFoodPath());
                    } else {
                        foodTag1Layout.setPhotoBtnClickable(false);
                        foodTag1Layout.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodList.get(0).getUrl(), foodList.get(0).getUrl(), handler);
                    }
                } else if (!foodList.get(0).getUrl().equals("")) {
                    foodTag1Layout.setPhotoBtnClickable(false);
                    foodTag1Layout.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodList.get(0).getUrl(), foodList.get(0).getUrl(), handler);
                }

                foodItem2 = foodList.get(1);

                if (foodItem2.getFoodName().equals("null")) {
                    foodItem2.setFoodName("");
                }

                List<String> foodUrlArray2_3 = new ArrayList<String>();
                foodUrlArray2_3.add(foodList.get(1).getUrl());
                foodItem2.setFoodUrl(foodUrlArray2_3);

                foodTag2Layout.setFoodName(foodList.get(1).getFoodName());
                foodTag2Layout.setFoodCarbs(foodList.get(1).getFoodWeight());

                if (!foodList.get(1).getFoodPath().equals("")) {
                    if (new File(foodList.get(1).getFoodPath()).exists()) {
                        foodTag2Layout.setPhotoPath(foodList.get(1).getFoodPath());
                    } else {
                        foodTag2Layout.setPhotoBtnClickable(false);
                        foodTag2Layout.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodList.get(1).getUrl(), foodList.get(1).getUrl(), handler);
                    }
                } else if (!foodList.get(1).getUrl().equals("")) {
                    foodTag2Layout.setPhotoBtnClickable(false);
                    foodTag2Layout.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodList.get(1).getUrl(), foodList.get(1).getUrl(), handler);
                }

                foodItem3 = foodList.get(2);

                if (foodItem3.getFoodName().equals("null")) {
                    foodItem3.setFoodName("");
                }

                List<String> foodUrlArray3_1 = new ArrayList<String>();
                foodUrlArray3_1.add(foodList.get(2).getUrl());
                foodItem3.setFoodUrl(foodUrlArray3_1);

                foodTag3Layout.setFoodName(foodList.get(2).getFoodName());
                foodTag3Layout.setFoodCarbs(foodList.get(2).getFoodWeight());

                if (!foodList.get(2).getFoodPath().equals("")) {
                    if (new File(foodList.get(2).getFoodPath()).exists()) {
                        foodTag3Layout.setPhotoPath(foodList.get(2).getFoodPath());
                    } else {
                        foodTag3Layout.setPhotoBtnClickable(false);
                        foodTag3Layout.saveImageAsync(UserSPUtil.getAttachhost(this) + foodList.get(2).getUrl(), foodList.get(2).getUrl(), handler);
                    }
                } else if (!foodList.get(2).getUrl().equals("")) {
                    foodTag3Layout.setPhotoBtnClickable(false);
                    foodTag3Layout.saveImageAsync(UserSPUtil.getAttachhost(this) + foodList.get(2).getUrl(), foodList.get(2).getUrl(), handler);
                }

                foodItem4 = foodList.get(3);

                if (foodItem4.getFoodName().equals("null")) {
                    foodItem4.setFoodName("");
                }

                List<String> foodUrlArray4 = new ArrayList<String>();
                foodUrlArray4.add(foodList.get(3).getUrl());
                foodItem4.setFoodUrl(foodUrlArray4);

                foodTag4Layout.setFoodName(foodList.get(3).getFoodName());
                foodTag4Layout.setFoodCarbs(foodList.get(3).getFoodWeight());

                if (!foodList.get(3).getFoodPath().equals("")) {
                    if (new File(foodList.get(3).getFoodPath()).exists()) {
                        foodTag4Layout.setPhotoPath(foodList.get(3).getFoodPath());
                    } else {
                        foodTag4Layout.setPhotoBtnClickable(false);
                        foodTag4Layout.saveImageAsync(UserSPUtil.getAttachhost(this) + foodList.get(3).getUrl(), foodList.get(3).getUrl(), handler);
                    }
                } else if (!foodList.get(3).getUrl().equals("")) {
                    foodTag4Layout.setPhotoBtnClickable(false);
                    foodTag4Layout.saveImageAsync(UserSPUtil.getAttachhost(this) + foodList.get(3).getUrl(), foodList.get(3).getUrl(), handler);
                }
                break;

            // All five rows with the same steps; slot 5 downloads through copyPhotoInBackground.
            case 5:
                foodTag1Layout.setVisibility(View.VISIBLE);
                foodTag2Layout.setVisibility(View.VISIBLE);
                foodTag3Layout.setVisibility(View.VISIBLE);
                foodTag4Layout.setVisibility(View.VISIBLE);
                foodTag5Layout.setVisibility(View.VISIBLE);

                foodItem1 = foodList.get(0);

                if (foodItem1.getFoodName().equals("null")) {
                    foodItem1.setFoodName("");
                }

                List<String> foodUrlArray1_4 = new ArrayList<String>();
                foodUrlArray1_4.add(foodList.get(0).getUrl());
                foodItem1.setFoodUrl(foodUrlArray1_4);

                foodTag1Layout.setFoodName(foodList.get(0).getFoodName());
                foodTag1Layout.setFoodCarbs(foodList.get(0).getFoodWeight());

                if (!foodList.get(0).getFoodPath().equals("")) {
                    if (new File(foodList.get(0).getFoodPath()).exists()) {
                        foodTag1Layout.setPhotoPath(foodList.get(0).getFoodPath());
                    } else {
                        foodTag1Layout.setPhotoBtnClickable(false);
                        foodTag1Layout.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodList.get(0).getUrl(), foodList.get(0).getUrl(), handler);
                    }
                } else if (!foodList.get(0).getUrl().equals("")) {
                    foodTag1Layout.setPhotoBtnClickable(false);
                    foodTag1Layout.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodList.get(0).getUrl(), foodList.get(0).getUrl(), handler);
                }

                foodItem2 = foodList.get(1);

                if (foodItem2.getFoodName().equals("null")) {
                    foodItem2.setFoodName("");
                }

                List<String> foodUrlArray2_4 = new ArrayList<String>();
                foodUrlArray2_4.add(foodList.get(1).getUrl());
                foodItem2.setFoodUrl(foodUrlArray2_4);

                foodTag2Layout.setFoodName(foodList.get(1).getFoodName());
                foodTag2Layout.setFoodCarbs(foodList.get(1).getFoodWeight());

                if (!foodList.get(1).getFoodPath().equals("")) {
                    if (new File(foodList.get(1).getFoodPath()).exists()) {
                        foodTag2Layout.setPhotoPath(foodList.get(1).getFoodPath());
                    } else {
                        foodTag2Layout.setPhotoBtnClickable(false);
                        foodTag2Layout.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodList.get(1).getUrl(), foodList.get(1).getUrl(), handler);
                    }
                } else if (!foodList.get(1).getUrl().equals("")) {
                    foodTag2Layout.setPhotoBtnClickable(false);
                    foodTag2Layout.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodList.get(1).getUrl(), foodList.get(1).getUrl(), handler);
                }

                foodItem3 = foodList.get(2);

                if (foodItem3.getFoodName().equals("null")) {
                    foodItem3.setFoodName("");
                }

                List<String> foodUrlArray3_2 = new ArrayList<String>();
                foodUrlArray3_2.add(foodList.get(2).getUrl());
                foodItem3.setFoodUrl(foodUrlArray3_2);

                foodTag3Layout.setFoodName(foodList.get(2).getFoodName());
                foodTag3Layout.setFoodCarbs(foodList.get(2).getFoodWeight());

                if (!foodList.get(2).getFoodPath().equals("")) {
                    if (new File(foodList.get(2).getFoodPath()).exists()) {
                        foodTag3Layout.setPhotoPath(foodList.get(2).getFoodPath());
                    } else {
                        foodTag3Layout.setPhotoBtnClickable(false);
                        foodTag3Layout.saveImageAsync(UserSPUtil.getAttachhost(this) + foodList.get(2).getUrl(), foodList.get(2).getUrl(), handler);
                    }
                } else if (!foodList.get(2).getUrl().equals("")) {
                    foodTag3Layout.setPhotoBtnClickable(false);
                    foodTag3Layout.saveImageAsync(UserSPUtil.getAttachhost(this) + foodList.get(2).getUrl(), foodList.get(2).getUrl(), handler);
                }

                foodItem4 = foodList.get(3);

                if (foodItem4.getFoodName().equals("null")) {
                    foodItem4.setFoodName("");
                }

                List<String> foodUrlArray4_1 = new ArrayList<String>();
                foodUrlArray4_1.add(foodList.get(3).getUrl());
                foodItem4.setFoodUrl(foodUrlArray4_1);

                foodTag4Layout.setFoodName(foodList.get(3).getFoodName());
                foodTag4Layout.setFoodCarbs(foodList.get(3).getFoodWeight());

                if (!foodList.get(3).getFoodPath().equals("")) {
                    if (new File(foodList.get(3).getFoodPath()).exists()) {
                        foodTag4Layout.setPhotoPath(foodList.get(3).getFoodPath());
                    } else {
                        foodTag4Layout.setPhotoBtnClickable(false);
                        foodTag4Layout.saveImageAsync(UserSPUtil.getAttachhost(this) + foodList.get(3).getUrl(), foodList.get(3).getUrl(), handler);
                    }
                } else if (!foodList.get(3).getUrl().equals("")) {
                    foodTag4Layout.setPhotoBtnClickable(false);
                    foodTag4Layout.saveImageAsync(UserSPUtil.getAttachhost(this) + foodList.get(3).getUrl(), foodList.get(3).getUrl(), handler);
                }

                foodItem5 = foodList.get(4);

                if (foodItem5.getFoodName().equals("null")) {
                    foodItem5.setFoodName("");
                }

                List<String> foodUrlArray5 = new ArrayList<String>();
                foodUrlArray5.add(foodList.get(4).getUrl());
                foodItem5.setFoodUrl(foodUrlArray5);

                foodTag5Layout.setFoodName(foodList.get(4).getFoodName());
                foodTag5Layout.setFoodCarbs(foodList.get(4).getFoodWeight());

                if (!foodList.get(4).getFoodPath().equals("")) {
                    if (new File(foodList.get(4).getFoodPath()).exists()) {
                        foodTag5Layout.setPhotoPath(foodList.get(4).getFoodPath());
                    } else {
                        foodTag5Layout.setPhotoBtnClickable(false);
                        foodTag5Layout.copyPhotoInBackground(UserSPUtil.getAttachhost(this) + foodList.get(4).getUrl(), foodList.get(4).getUrl(), handler);
                    }
                } else if (!foodList.get(4).getUrl().equals("")) {
                    foodTag5Layout.setPhotoBtnClickable(false);
                    foodTag5Layout.copyPhotoInBackground(UserSPUtil.getAttachhost(this) + foodList.get(4).getUrl(), foodList.get(4).getUrl(), handler);
                }
                break;
        }
    }

    /**
     * Reads the record named by the BGID extra and derives the header from it: hasNamedExercise,
     * the value and which value layout shows, the meal-time label with isAfterMeal, and the unit
     * with the matching value and range text. The range text uses the pre-meal limits when
     * isAfterMeal is 0 and the post-meal ones when it is 1.
     */
    private void loadBgHeader() {
        bgId = getIntent().getStringExtra("BGID");
        bgResult = HistoryDataQuery.getInstance(this).getBgResult(bgId);
        exercisedList = bgResult.getExerciseds();

        // Stops at the first exercise with a non-empty name; one named row is enough to switch the
        // page to the listed-exercise section.
        for (int i = 0; i < exercisedList.size(); i++) {
            if (!exercisedList.get(i).getName().equals("")) {
                hasNamedExercise = true;
                break;
            }
        }

        // The stored value is cut to an int, e.g. 112.7 becomes 112. That int is what the mg/dL
        // view shows and what the mmol/L view converts.
        bgValue = (int) bgResult.getMeasureValue();

        // Values below 20 show lowRangeLayout instead of the number. The value text is still set
        // below and still drives the colour.
        if (bgValue < 20) {
            lowRangeLayout.setVisibility(View.VISIBLE);
            bgValueLayout.setVisibility(View.GONE);
        } else {
            lowRangeLayout.setVisibility(View.GONE);
            bgValueLayout.setVisibility(View.VISIBLE);
        }

        measureTimeTag = bgResult.getMeasureTimeTag();

        // Tags 1 to 11 follow the order of mealTypeNames, and the even tags 2 to 8 are after-meal.
        // Any other tag leaves the default label and isAfterMeal at 0.
        switch (measureTimeTag) {
            case 1:
                mealTypeLabel = getResources().getString(R.string.Befor_Breakfast);
                isAfterMeal = 0;
                break;
            case 2:
                mealTypeLabel = getResources().getString(R.string.After_Breakfast);
                isAfterMeal = 1;
                break;
            case 3:
                mealTypeLabel = getResources().getString(R.string.Befor_Lunch);
                isAfterMeal = 0;
                break;
            case 4:
                mealTypeLabel = getResources().getString(R.string.After_Lunch);
                isAfterMeal = 1;
                break;
            case 5:
                mealTypeLabel = getResources().getString(R.string.Befor_Dinner);
                isAfterMeal = 0;
                break;
            case 6:
                mealTypeLabel = getResources().getString(R.string.After_Dinner);
                isAfterMeal = 1;
                break;
            case 7:
                mealTypeLabel = getResources().getString(R.string.Bedtime);
                isAfterMeal = 0;
                break;
            case 8:
                mealTypeLabel = getResources().getString(R.string.After_Snack);
                isAfterMeal = 1;
                break;
            case 9:
                mealTypeLabel = getResources().getString(R.string.Random);
                isAfterMeal = 0;
                break;
            case 10:
                mealTypeLabel = getResources().getString(R.string.Fasting);
                isAfterMeal = 0;
                break;
            case 11:
                mealTypeLabel = getResources().getString(R.string.nighttime);
                isAfterMeal = 0;
                break;
        }

        // The unit comes from the settings, not from the record. For any unit text other than
        // these two, neither branch runs: the value and range text stay unset and bgUnitIsMmol
        // stays 0.
        String unit = SPManager.getUnit().getBloodSugar();
        unitText.setText(unit);

        if (unit.equals("mg/dL")) {
            bgUnitIsMmol = 0;
            bgResultText.setText("" + bgValue);

            if (isAfterMeal == 0)
                targetRangeText.setText("(" + preMinRange + " - " + preMaxRange + " mg/dL)");
            else
                targetRangeText.setText("(" + postMinRange + " - " + postMaxRange + " mg/dL)");
        } else if (unit.equals("mmol/L")) {
            bgUnitIsMmol = 1;
            // In mmol/L the int mg/dL value is converted for display, and the range limits are
            // converted in the same way.
            bgResultText.setText("" + Method.getBgmgTommlo(bgValue));
            if (isAfterMeal == 0)
                targetRangeText.setText("(" + Method.getBgmgTommlo(preMinRange) + " - " + Method.getBgmgTommlo(preMaxRange)
                        + " mmol/L)");
            else
                targetRangeText
                        .setText("(" + Method.getBgmgTommlo(postMinRange) + " - " + Method.getBgmgTommlo(postMaxRange) + " mmol/L)");
        }

    }

    /**
     * Runs after restoreStatusTags has set didExercise. With the tag on and no named exercise, it
     * opens the duration editor and fills it from the first exercise row: a duration of 95 shows
     * as 95 min and sets the wheels to hour 95 / 60 = 1 and minute 95 % 60 = 35. With the tag off,
     * it clears hasNamedExercise and hides the listed-exercise section, so later toggles and
     * buildResult use the duration editor path.
     */
    private void restoreExercised() {
        if (didExercise) {
            if (!hasNamedExercise) {
                HiddenAnimUtils.newInstance(ResultPageActivity.this, exercisedLayout, Method.px2dip(context, exercisedLayoutHeight))
                        .toggle();

                if (exercisedList.size() > 0) {
                    String value = exercisedList.get(0).getDuration() + " min";
                    exercisedLayout.setExercisedTimeText(value);
                    exercisedLayout.setIntensity(exercisedList.get(0).getIntensity());

                    pickerHourValue = exercisedList.get(0).getDuration() / 60;
                    pickerMinuteValue = exercisedList.get(0).getDuration() % 60;
                    hourPicker.setValue(pickerHourValue);
                    minutePicker.setValue(pickerMinuteValue);
                }
            }
        } else {
            hasNamedExercise = false;
            healKitLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the medicine and insulin sections whose tags are on. With stored rows, the section is
     * shown at one y96 header plus one y142 row per entry, e.g. three medicines give y96 + 3 ×
     * y142, and the stored list is displayed. Without rows, it animates open by the height
     * measureLayouts recorded.
     */
    private void restoreMedsAndInsulin() {
        if (tookMeds) {
            if (mealMedsList.size() > 0) {
                addMedicineLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams paramNew = (RelativeLayout.LayoutParams) addMedicineLayout.getLayoutParams();
                paramNew.height = (int) getResources().getDimension(R.dimen.y96) + mealMedsList.size()
                        * (int) getResources().getDimension(R.dimen.y142);
                addMedicineLayout.setLayoutParams(paramNew);

                addMedicineLayout.setMedicines(mealMedsList);
                // The section's current height is kept as the amount by which the next close
                // animation shrinks it.
                medsLayoutHeight = addMedicineLayout.getHeight();
            } else {
                HiddenAnimUtils.newInstance(ResultPageActivity.this, addMedicineLayout, Method.px2dip(context, medsLayoutHeight))
                        .toggle();
            }
        }

        if (tookInsulin) {
            if (insulinList.size() > 0) {
                addInsulinLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams paramNew = (RelativeLayout.LayoutParams) addInsulinLayout.getLayoutParams();
                paramNew.height = (int) getResources().getDimension(R.dimen.y96) + insulinList.size()
                        * (int) getResources().getDimension(R.dimen.y142);
                addInsulinLayout.setLayoutParams(paramNew);

                addInsulinLayout.setInsulins(insulinList);
                insulinLayoutHeight = addInsulinLayout.getHeight();
            } else {
                HiddenAnimUtils.newInstance(ResultPageActivity.this, addInsulinLayout, Method.px2dip(context, insulinLayoutHeight))
                        .toggle();
            }
        }
    }

    /**
     * The record stores seconds, which are multiplied by 1000 for Date's milliseconds; the date
     * and time strings are shown together. This method also runs updateRangeStatus, so it must
     * come after loadBgHeader has set the value text and isAfterMeal.
     */
    private void showMeasureDate() {
        measureDate = new Date(bgResult.getMeasureTime() * 1000L);
        dateString = Method.getDateString(measureDate, "MM/dd/yyyy");
        timeString = Method.getDateString(measureDate, "hh:mm aa");
        measureTimeText.setText(dateString + " " + timeString);

        updateRangeStatus();

        mealTypeText.setText(mealTypeLabel);
    }

    /**
     * Splits the record's medicines by type, type 1 into mealMedsList and every other type into
     * insulinList, then sets each tag flag with its blue or grey look. The medicine and insulin
     * tags are on when there is at least one row of that kind or the stored status is 1; the
     * exercise tag follows only the stored status.
     */
    private void restoreStatusTags() {
        ArrayList<Data_TB_RecordMeds> medsMaps = bgResult.getMedMaps();
        for (int i = 0; i < medsMaps.size(); i++) {
            if (medsMaps.get(i).getType() == 1)
                mealMedsList.add(medsMaps.get(i));
            else
                insulinList.add(medsMaps.get(i));
        }

        if ((mealMedsList.size() > 0) || (bgResult.getTakeMedsStatus() == 1)) {
            tookMeds = true;
            medsTagLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue));
            medsImage.setImageDrawable(getResources().getDrawable(R.drawable.medicine1));
            medsText.setTextColor(Color.parseColor("#22A0F9"));
        } else {
            tookMeds = false;
            medsTagLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_gray));
            medsImage.setImageDrawable(getResources().getDrawable(R.drawable.medicine));
            medsText.setTextColor(Color.parseColor("#9f9ea3"));
        }

        if ((insulinList.size() > 0) || (bgResult.getTakeInsulinStatus() == 1)) {
            tookInsulin = true;
            insulinTagLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue));
            insulinImage.setImageDrawable(getResources().getDrawable(R.drawable.lnsulin1));
            insulinText.setTextColor(Color.parseColor("#22A0F9"));
        } else {
            tookInsulin = false;
            insulinTagLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_gray));
            insulinImage.setImageDrawable(getResources().getDrawable(R.drawable.lnsulin));
            insulinText.setTextColor(Color.parseColor("#9f9ea3"));
        }

        if (bgResult.getExercisedStatus() == 1) {
            didExercise = true;
            exercisedTagLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue));
            exercisedImage.setImageDrawable(getResources().getDrawable(R.drawable.exercised1));
            exercisedText.setTextColor(Color.parseColor("#22A0F9"));
        } else {
            didExercise = false;
            exercisedTagLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_gray));
            exercisedImage.setImageDrawable(getResources().getDrawable(R.drawable.exercised));
            exercisedText.setTextColor(Color.parseColor("#9f9ea3"));
        }
    }

    /**
     * Measures the collapsible sections at their natural size with UNSPECIFIED specs, stores the
     * pixel heights used by the open and close animations, then hides the sections. With a named
     * exercise, the listed-exercise section is shown, given the adapter, measured, and set to a
     * fixed height of one y120 header plus one y240 row per exercise; e.g. two rows give y120 + 2
     * × y240.
     */
    private void measureLayouts() {
        AndroidBug5497Workaround.assistActivity(this);
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        addInsulinLayout.measure(w, h);
        insulinLayoutHeight = addInsulinLayout.getMeasuredHeight();

        w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        addMedicineLayout.measure(w, h);
        medsLayoutHeight = addMedicineLayout.getMeasuredHeight();

        // The food height is measured on slot 2 and reused for slots 3 to 5 by the add-food
        // button.
        foodTag2Layout.measure(w, h);
        foodLayoutHeight = foodTag2Layout.getMeasuredHeight();

        addInsulinLayout.setVisibility(View.GONE);
        addMedicineLayout.setVisibility(View.GONE);
        foodTag2Layout.setVisibility(View.GONE);

        if (!hasNamedExercise) {
            exercisedLayout.measure(w, h);
            exercisedLayoutHeight = exercisedLayout.getMeasuredHeight();
            exercisedLayout.setVisibility(View.GONE);
        } else {
            exercisedLayout.setVisibility(View.GONE);
            healKitLayout.setVisibility(View.VISIBLE);
            exerciseAdapter = new ResultPageExerciseAdapter();
            listView.setAdapter(exerciseAdapter);
            healKitLayout.measure(w, h);
            exercisedLayoutHeight = healKitLayout.getMeasuredHeight();

            RelativeLayout.LayoutParams paramNew = (RelativeLayout.LayoutParams) healKitLayout.getLayoutParams();
            paramNew.height = (int) getResources().getDimension(R.dimen.y120) + exercisedList.size()
                    * (int) getResources().getDimension(R.dimen.y240);
            healKitLayout.setLayoutParams(paramNew);
            exercisedLayoutHeight = healKitLayout.getMeasuredHeight();
        }
    }

    /**
     * Fills the meal-time wheel in tag order and starts it at position measureTimeTag − 1, e.g.
     * tag 6 starts at position 5. The wheel does not loop and shows 7 rows. A selection sets the
     * label, the tag (index + 1) and isAfterMeal at once, but the colour and range text change
     * only when tv_ok is tapped.
     */
    private void initMealTypeLoop() {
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
        mealTypeLoopView.setItems(mealTypeNames);
        mealTypeLoopView.setCurrentPosition(measureTimeTag - 1);
        mealTypeLoopView.setNotLoop();
        mealTypeLoopView.setItemsVisibleCount(7);

        mealTypeLoopView.setListener(new LoopItemListener() {
            @Override
            public void onItemSelected(int index) {
                mealTypeLabel = mealTypeNames.get(index);
                mealTypeText.setText(mealTypeLabel);
                measureTimeTag = index + 1;

                // Odd positions 1, 3, 5 and 7 are the after-meal entries (tags 2, 4, 6 and 8);
                // every other position sets isAfterMeal to 0.
                switch (index) {
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        isAfterMeal = 0;
                        break;
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                        isAfterMeal = 1;
                        break;
                }
            }
        });
    }

    /**
     * Neutral style for a value of 0 or empty: blue colours, with the target message and range
     * text hidden.
     */
    @SuppressLint("NewApi")
    private void setBlueRangeStyle() {
        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.igluco_blue));
        titleLayout.setBackgroundColor(getResources().getColor(R.color.igluco_blue));
        ovalLayout.setBackground(getResources().getDrawable(R.drawable.shape_radius_blue));
        targetMessageText.setVisibility(View.GONE);
        targetRangeText.setVisibility(View.GONE);
    }

    /**
     * Style for a value inside the target limits, bounds included: green colours and the
     * within-target message.
     */
    @SuppressLint("NewApi")
    private void setNormalRangeStyle() {
        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.igluco_green));
        titleLayout.setBackgroundColor(getResources().getColor(R.color.igluco_green));
        ovalLayout.setBackground(getResources().getDrawable(R.drawable.shape_radius_green));
        targetMessageText.setVisibility(View.VISIBLE);
        targetRangeText.setVisibility(View.VISIBLE);
        targetMessageText.setText(getResources().getString(R.string.within_target_range));
        targetMessageText.setTextColor(getResources().getColor(R.color.igluco_green));
    }

    /**
     * Style for a value above the maximum limit: yellow colours and the higher-than-target
     * message.
     */
    @SuppressLint("NewApi")
    private void setHighRangeStyle() {
        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.igluco_yellow));
        titleLayout.setBackgroundColor(getResources().getColor(R.color.igluco_yellow));
        ovalLayout.setBackground(getResources().getDrawable(R.drawable.shape_radius_yellow));
        targetMessageText.setVisibility(View.VISIBLE);
        targetRangeText.setVisibility(View.VISIBLE);
        targetMessageText.setText(getResources().getString(R.string.higher_than_target));
        targetMessageText.setTextColor(getResources().getColor(R.color.igluco_yellow));
    }

    /**
     * Style for a value below the minimum limit but not below the low limit: red colours and the
     * lower-than-target message.
     */
    @SuppressLint("NewApi")
    private void setLowRangeStyle() {
        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.igluco_red));
        titleLayout.setBackgroundColor(getResources().getColor(R.color.igluco_red));
        ovalLayout.setBackground(getResources().getDrawable(R.drawable.shape_radius_lightred));
        targetMessageText.setVisibility(View.VISIBLE);
        targetRangeText.setVisibility(View.VISIBLE);
        targetMessageText.setText(getResources().getString(R.string.lower_than_target));
        targetMessageText.setTextColor(getResources().getColor(R.color.igluco_red));
    }

    /**
     * Style for a value below the low limit. It shows the same message text as the low style and
     * differs only in its darker red colours.
     */
    @SuppressLint("NewApi")
    private void setVeryLowRangeStyle() {
        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.igluco_darkred));
        titleLayout.setBackgroundColor(getResources().getColor(R.color.igluco_darkred));
        ovalLayout.setBackground(getResources().getDrawable(R.drawable.shape_radius_red));
        targetMessageText.setVisibility(View.VISIBLE);
        targetRangeText.setVisibility(View.VISIBLE);
        targetMessageText.setText(getResources().getString(R.string.lower_than_target));
        targetMessageText.setTextColor(getResources().getColor(R.color.igluco_darkred));
    }

    /**
     * Starts photo capture for slot 1 when the camera permission is already granted. Otherwise it
     * asks for the permission with request code 1, and onRequestPermissionsResult starts the
     * capture once the permission is granted.
     */
    private void requestCameraPermission() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            foodTag1Layout.launchPictureCapture();
        }
    }

    /**
     * Asks the server to delete this reading by its server UUID. The loading dialog stays until
     * ResultPageHandler gets 1131, which removes the local rows and closes the screen, or 1132,
     * which shows a network error.
     */
    private void deleteRecord() {
        LoadingDialog.show(ResultPageActivity.this, "", false);
        List<String> bgIDs = new ArrayList<String>();
        bgIDs.add(bgResult.getServiceBgDataUUID());
        cloudBG.deleteBloodGlucoseData(bgIDs, handler);
    }

    /**
     * Picks the page colour by parsing the displayed value and comparing it with the limits for
     * the current unit and meal timing; in mmol/L each limit is converted before the comparison.
     * The normal range includes both bounds: with pre-meal limits 70 to 130 and low 54, 130 is
     * normal, 131 high, 70 normal, 54 low and 53 very low. A text of 0, or an empty text, gets the
     * blue style.
     */
    public void updateRangeStatus() {
        if (bgResultText.getText().toString().equals("0") || bgResultText.getText().toString().equals("")) {
            setBlueRangeStyle();
        } else {
            if (bgUnitIsMmol == 0) {
                if (isAfterMeal == 1) {
                    if (Float.parseFloat(bgResultText.getText().toString()) > postMaxRange) {
                        setHighRangeStyle();
                    } else if (Float.parseFloat(bgResultText.getText().toString()) <= postMaxRange
                            && Float.parseFloat(bgResultText.getText().toString()) >= postMinRange) {
                        setNormalRangeStyle();
                    } else if (Float.parseFloat(bgResultText.getText().toString()) < postMinRange
                            && Float.parseFloat(bgResultText.getText().toString()) >= postLowRange) {
                        setLowRangeStyle();
                    } else if (Float.parseFloat(bgResultText.getText().toString()) < postLowRange) {
                        setVeryLowRangeStyle();
                    }
                } else {
                    if (Float.parseFloat(bgResultText.getText().toString()) > preMaxRange) {
                        setHighRangeStyle();
                    } else if (Float.parseFloat(bgResultText.getText().toString()) <= preMaxRange
                            && Float.parseFloat(bgResultText.getText().toString()) >= preMinRange) {
                        setNormalRangeStyle();
                    } else if (Float.parseFloat(bgResultText.getText().toString()) < preMinRange
                            && Float.parseFloat(bgResultText.getText().toString()) >= preMinLowRange) {
                        setLowRangeStyle();
                    } else if (Float.parseFloat(bgResultText.getText().toString()) < preMinLowRange) {
                        setVeryLowRangeStyle();
                    }
                }
            } else {
                // Same cut points as the mg/dL branch, with every limit converted so both sides of
                // each comparison are in mmol/L.
                if (isAfterMeal == 1) {
                    if (Float.parseFloat(bgResultText.getText().toString()) > Method.getBgmgTommlo(postMaxRange)) {
                        setHighRangeStyle();
                    } else if (Float.parseFloat(bgResultText.getText().toString()) <= Method.getBgmgTommlo(postMaxRange)
                            && Float.parseFloat(bgResultText.getText().toString()) >= Method.getBgmgTommlo(postMinRange)) {
                        setNormalRangeStyle();
                    } else if (Float.parseFloat(bgResultText.getText().toString()) < Method.getBgmgTommlo(postMinRange)
                            && Float.parseFloat(bgResultText.getText().toString()) >= Method.getBgmgTommlo(postLowRange)) {
                        setLowRangeStyle();
                    } else if (Float.parseFloat(bgResultText.getText().toString()) < Method.getBgmgTommlo(postLowRange)) {
                        setVeryLowRangeStyle();
                    }
                } else {
                    if (Float.parseFloat(bgResultText.getText().toString()) > Method.getBgmgTommlo(preMaxRange)) {
                        setHighRangeStyle();
                    } else if (Float.parseFloat(bgResultText.getText().toString()) <= Method.getBgmgTommlo(preMaxRange)
                            && Float.parseFloat(bgResultText.getText().toString()) >= Method.getBgmgTommlo(preMinRange)) {
                        setNormalRangeStyle();
                    } else if (Float.parseFloat(bgResultText.getText().toString()) < Method.getBgmgTommlo(preMinRange)
                            && Float.parseFloat(bgResultText.getText().toString()) >= Method.getBgmgTommlo(preMinLowRange)) {
                        setLowRangeStyle();
                    } else if (Float.parseFloat(bgResultText.getText().toString()) < Method.getBgmgTommlo(preMinLowRange)) {
                        setVeryLowRangeStyle();
                    }
                }
            }
        }
    }

    /**
     * Sends the record as JSON to the update endpoint and, only when the server answers errno 0,
     * writes the reading and each changed child row into the local database. New child rows have
     * no server UUID yet, so their server UUIDs are looked up by client UUID in the add maps the
     * server returns. Success posts UPDBGRESULT_SUCCESS. An errno other than 0, a failed local
     * write, or any parsing error posts NETWORKACCESS_FAIL, whose handler closes the loading
     * dialog and shows the error.
     */
    public void saveRecord(final Data_TB_BGResult bgResult) {
        // Identity and device headers go with every save; the shared map is overwritten key by key
        // on each call.
        headers.put("UserName", UserSPUtil.getUserName(this));
        headers.put("AccessToken", UserSPUtil.getAccesstoken(this));
        headers.put("AppVersion", MyApplication.appVersionTag);
        headers.put("PhoneOS", android.os.Build.VERSION.RELEASE);
        headers.put("PhoneModel", android.os.Build.MODEL);
        headers.put("PhoneID", Method.getDeviceID(context));
        String language = Locale.getDefault().getLanguage();///语言
        headers.put("PhoneLanguage", language);

        String json = new Gson().toJson(bgResult);
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), json);
        Call<ResponseBody> call = requestApi.updateBloodGlucoseData(headers, body);
        // The call runs asynchronously; its outcome reaches the page only through handler
        // messages.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure shows the same network error as a rejected save.
                handler.sendEmptyMessage(ResultPageHandler.NETWORKACCESS_FAIL);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A null body throws here and ends in the catch below, where it is reported as
                    // a network failure.
                    String result = new String(response.body().bytes());
                    JSONTokener jsonTokener = new JSONTokener(result);
                    JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                    int errno = jsonObject.getInt("errno");
                    // data is itself JSON text; it is parsed into jsonObjectEx only when errno is
                    // 0.
                    String data = jsonObject.getString("data");
                    if (errno == 0) {
                        JSONTokener jsonTokenerEx = new JSONTokener(data);
                        JSONObject jsonObjectEx = (JSONObject) jsonTokenerEx.nextValue();
                        // The reading is written locally first. Its result joins the child results
                        // in the final check, but a failed write here does not stop the child
                        // loops.
                        boolean b_result = dataBaseTools.updateBgResult(bgResult);
                        boolean b_medMaps_result = true, b_food_result = true, b_exerciseds_result = true;
                        if (bgResult.getMedMaps().size() == 0) {
                            b_medMaps_result = true;
                        } else {
                            // For each medicine row: with no server UUID the row is new, so its
                            // server UUID is read from MedMaps_add_Maps under the client UUID set
                            // in buildResult, and the row is linked to the reading, stamped with
                            // the measure time and inserted. Status 0 deletes the stored row, and
                            // any other status updates it. The loop stops at the first failed
                            // write.
                            for (int i = 0; i < bgResult.getMedMaps().size(); i++) {
                                if (bgResult.getMedMaps().get(i).getServiceMedMapUUID().equals("")) {
                                    String medMaps = jsonObjectEx.getString("MedMaps_add_Maps");
                                    JSONTokener jsonTokenerResult = new JSONTokener(medMaps);
                                    JSONObject jsonResult = (JSONObject) jsonTokenerResult.nextValue();
                                    String serviceMedMapUUID = jsonResult.getString(bgResult.getMedMaps().get(i).getClientMedMapUUID());
                                    bgResult.getMedMaps().get(i).setServiceMedMapUUID(serviceMedMapUUID);
                                    bgResult.getMedMaps().get(i).setBgDateUUID(bgResult.getServiceBgDataUUID());
                                    bgResult.getMedMaps().get(i).setIsActive(1);
                                    bgResult.getMedMaps().get(i).setTs(bgResult.getMeasureTime());
                                    b_medMaps_result = dataBaseTools.addData("TABLE_TB_RECORDMEDS", bgResult.getMedMaps().get(i));

                                    if (!b_medMaps_result) {
                                        break;
                                    }
                                } else {
                                    if (bgResult.getMedMaps().get(i).getStatus() == 0) {
                                        b_medMaps_result = dataBaseTools.deleteData("TABLE_TB_RECORDMEDS",
                                                "RECORDMEDS_UUID = '" + bgResult.getMedMaps().get(i).getServiceMedMapUUID() + "'");
                                        if (!b_medMaps_result) {
                                            break;
                                        }
                                    } else {
                                        b_medMaps_result = dataBaseTools.updateRecordMeds(bgResult.getMedMaps().get(i));
                                        if (!b_medMaps_result) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        if (bgResult.getFoodDatas().size() == 0) {
                            b_food_result = true;
                        } else {
                            // Same scheme for food rows, with server UUIDs read from Food_add_Maps
                            // and deletes matched on FOOD_UUID.
                            for (int i = 0; i < bgResult.getFoodDatas().size(); i++) {
                                if (bgResult.getFoodDatas().get(i).getServiceFoodDataUUID().equals("")) {
                                    String foodMaps = jsonObjectEx.getString("Food_add_Maps");
                                    JSONTokener jsonTokenerResult = new JSONTokener(foodMaps);
                                    JSONObject jsonResult = (JSONObject) jsonTokenerResult.nextValue();
                                    String serviceFoodDataUUID = jsonResult.getString(bgResult.getFoodDatas().get(i).getClientFoodDataUUID());
                                    bgResult.getFoodDatas().get(i).setServiceFoodDataUUID(serviceFoodDataUUID);
                                    bgResult.getFoodDatas().get(i).setBgDataId(bgResult.getServiceBgDataUUID());
                                    bgResult.getFoodDatas().get(i).setIsActive(1);
                                    bgResult.getFoodDatas().get(i).setTs(bgResult.getMeasureTime());
                                    b_food_result = dataBaseTools.addData("TABLE_TB_FOOD", bgResult.getFoodDatas().get(i));

                                    if (!b_food_result) {
                                        break;
                                    }
                                } else {
                                    if (bgResult.getFoodDatas().get(i).getStatus() == 0) {
                                        b_food_result = dataBaseTools.deleteData("TABLE_TB_FOOD",
                                                "FOOD_UUID = '" + bgResult.getFoodDatas().get(i).getServiceFoodDataUUID() + "'");
                                        if (!b_food_result) {
                                            break;
                                        }
                                    } else {
                                        b_food_result = dataBaseTools.updateFood(bgResult.getFoodDatas().get(i));
                                        if (!b_food_result) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        if (bgResult.getExerciseds().size() == 0) {
                            b_exerciseds_result = true;
                        } else {
                            // Same scheme for exercise rows with Exercised_add_Maps; unlike the
                            // other two, new exercise rows get no timestamp here.
                            for (int i = 0; i < bgResult.getExerciseds().size(); i++) {
                                if (bgResult.getExerciseds().get(i).getServiceExercisedDataUUID().equals("")) {
                                    String exerciseData = jsonObjectEx.getString("Exercised_add_Maps");
                                    JSONTokener jsonTokenerResult = new JSONTokener(exerciseData);
                                    JSONObject jsonResult = (JSONObject) jsonTokenerResult.nextValue();
                                    String serviceExercisedDataUUID = jsonResult.getString(bgResult.getExerciseds().get(i).getClientExercisedDataUUID());
                                    bgResult.getExerciseds().get(i).setServiceExercisedDataUUID(serviceExercisedDataUUID);
                                    bgResult.getExerciseds().get(i).setBGDataID(bgResult.getServiceBgDataUUID());
                                    bgResult.getExerciseds().get(i).setIsActive(1);
                                    b_exerciseds_result = dataBaseTools.addData("TABLE_TB_EXERCISED", bgResult.getExerciseds().get(i));

                                    if (!b_exerciseds_result) {
                                        break;
                                    }
                                } else {
                                    if (bgResult.getExerciseds().get(i).getStatus() == 0) {
                                        b_exerciseds_result = dataBaseTools.deleteData("TABLE_TB_EXERCISED",
                                                "EXERCISED_UUID = '" + bgResult.getExerciseds().get(i).getServiceExercisedDataUUID()
                                                        + "'");
                                        if (!b_exerciseds_result) {
                                            break;
                                        }
                                    } else {
                                        b_exerciseds_result = dataBaseTools.updateExercised(bgResult.getExerciseds().get(i));
                                        if (!b_exerciseds_result) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // All four results must be true for success; an empty child list counts as
                        // true.
                        if (b_result && b_medMaps_result && b_food_result && b_exerciseds_result) {
                            handler.sendEmptyMessage(ResultPageHandler.UPDBGRESULT_SUCCESS);
                        } else {
                            handler.sendEmptyMessage(ResultPageHandler.NETWORKACCESS_FAIL);
                        }
                    } else {
                        handler.sendEmptyMessage(ResultPageHandler.NETWORKACCESS_FAIL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(ResultPageHandler.NETWORKACCESS_FAIL);
                }
            }
        });
    }

    /**
     * Shows a one-button message. Each call builds a new dialog and stores it in alertDialog,
     * replacing any dialog the delete confirmation put there.
     */
    public void showErrorDialog(String errorMessage) {
        alertDialog = new MessageDialog(this);
        alertDialog.setMessage(errorMessage);
        alertDialog.setPositiveButton(getResources().getString(R.string.OK), new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Code 1 with the camera granted starts slot 1's capture. Code 4 needs both storage
     * permissions granted, read first and write second, and then continues to the camera request
     * only when MyApplication.lastSelectedIndex equals 0x00001003. A grant result of 0 is
     * PackageManager.PERMISSION_GRANTED. An empty permission array returns early.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissions.length == 0) {
            return;
        }
        if ((requestCode == 1) && permissions[0].equals(Manifest.permission.CAMERA) && (grantResults[0] == 0)) {
            foodTag1Layout.launchPictureCapture();
        }
        if ((requestCode == 4) && permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                && (grantResults[0] == 0) && permissions[1].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && (grantResults[1] == 0)) {

            if (MyApplication.lastSelectedIndex == 0x00001003) {
                requestCameraPermission();
            }
        }
    }

    /**
     * Routes every click set up in initLayout by view id, after the base class has handled the
     * click.
     */
    @Override
    @SuppressLint("NewApi")
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.save_rel:
                mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("click_event").setAction("BGResult_Save").build());
                // While the memo is recording or playing, a save tap does nothing.
                if (memoLayout.isRecording()) {
                } else if (memoLayout.isPlaying()) {

                } else if (Method.isNetworkConnected(this)) {
                    // buildResult writes into bgResult itself and returns it, so saveResult and
                    // bgResult are the same object.
                    Data_TB_BGResult saveResult = buildResult(bgResult);
                    List<String> saveUrl = new ArrayList<String>();
                    LoadingDialog.show(ResultPageActivity.this, "", false);
                    // Three voice memo cases. A path containing Unupload is uploaded first, and
                    // the save continues from ResultPageHandler's 1116 message. Any other path
                    // keeps the stored URL. No path clears all three voice fields before saving.
                    if (!memoLayout.getVoicePath().equals("")) {
                        if (memoLayout.getVoicePath().contains("Unupload")) {
                            cloudBG.uploadVoice(memoLayout.getVoicePath(), handler);
                        } else {
                            saveUrl.add(bgResult.getVoiceAttachUrl());
                            saveResult.setVoiceAttach(saveUrl);
                            saveRecord(saveResult);
                        }
                    } else {
                        saveUrl = new ArrayList<String>();
                        saveResult.setVoiceAttach(saveUrl);
                        saveResult.setVoiceAttachUrl("");
                        saveResult.setVoiceAttachPath("");
                        saveRecord(saveResult);
                    }
                } else {
                    showErrorDialog(getResources().getString(R.string.no_connect_network));
                }
                break;
            case R.id.cancel_rel:
                finish();
                break;
            // Turning the tag off collapses the section by its stored height and then keeps the
            // section's current height for the next opening; turning it on expands the section by
            // that height. buildResult later reads tookMeds to keep or drop the medicines.
            case R.id.tookmeds_rel:
                mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("click_event").setAction("Result_TookMedsTag").build());
                if (tookMeds) {
                    tookMeds = false;
                    medsTagLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_gray));
                    medsImage.setImageDrawable(getResources().getDrawable(R.drawable.medicine));
                    medsText.setTextColor(Color.parseColor("#9f9ea3"));
                    HiddenAnimUtils.newInstance(ResultPageActivity.this, addMedicineLayout, -Method.px2dip(context, medsLayoutHeight))
                            .toggle();
                    medsLayoutHeight = addMedicineLayout.getHeight();
                } else {
                    tookMeds = true;
                    medsTagLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue));
                    medsImage.setImageDrawable(getResources().getDrawable(R.drawable.medicine1));
                    medsText.setTextColor(Color.parseColor("#22A0F9"));
                    HiddenAnimUtils.newInstance(ResultPageActivity.this, addMedicineLayout, Method.px2dip(context, medsLayoutHeight))
                            .toggle();
                }
                break;
            // Same pattern as the medicine tag, for the insulin section and insulinLayoutHeight.
            case R.id.tookinsulin_rel:
                mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("click_event").setAction("Result_TookInsulinTag").build());
                if (tookInsulin) {
                    tookInsulin = false;
                    insulinTagLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_gray));
                    insulinImage.setImageDrawable(getResources().getDrawable(R.drawable.lnsulin));
                    insulinText.setTextColor(Color.parseColor("#9f9ea3"));
                    HiddenAnimUtils.newInstance(ResultPageActivity.this, addInsulinLayout, -Method.px2dip(context, insulinLayoutHeight))
                            .toggle();
                    insulinLayoutHeight = addInsulinLayout.getHeight();
                } else {
                    tookInsulin = true;
                    insulinTagLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue));
                    insulinImage.setImageDrawable(getResources().getDrawable(R.drawable.lnsulin1));
                    insulinText.setTextColor(Color.parseColor("#22A0F9"));
                    HiddenAnimUtils.newInstance(ResultPageActivity.this, addInsulinLayout, Method.px2dip(context, insulinLayoutHeight))
                            .toggle();
                }
                break;
            // Same pattern again. The section is the listed-exercise one when hasNamedExercise is
            // true and the duration editor otherwise; both share exercisedLayoutHeight.
            case R.id.exercised_rel:
                mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("click_event").setAction("Result_ExercisedTag").build());
                if (didExercise) {
                    didExercise = false;
                    exercisedTagLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_gray));
                    exercisedImage.setImageDrawable(getResources().getDrawable(R.drawable.exercised));
                    exercisedText.setTextColor(Color.parseColor("#9f9ea3"));

                    if (hasNamedExercise) {
                        HiddenAnimUtils.newInstance(ResultPageActivity.this, healKitLayout, -Method.px2dip(context, exercisedLayoutHeight))
                                .toggle();
                        exercisedLayoutHeight = healKitLayout.getHeight();
                    } else {
                        HiddenAnimUtils.newInstance(ResultPageActivity.this, exercisedLayout, -Method.px2dip(context, exercisedLayoutHeight))
                                .toggle();
                    }
                } else {
                    didExercise = true;
                    exercisedTagLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue));
                    exercisedImage.setImageDrawable(getResources().getDrawable(R.drawable.exercised1));
                    exercisedText.setTextColor(Color.parseColor("#22A0F9"));

                    if (hasNamedExercise) {
                        HiddenAnimUtils.newInstance(ResultPageActivity.this, healKitLayout, Method.px2dip(context, exercisedLayoutHeight))
                                .toggle();
                    } else {
                        HiddenAnimUtils.newInstance(ResultPageActivity.this, exercisedLayout, Method.px2dip(context, exercisedLayoutHeight))
                                .toggle();
                    }
                }
                break;

            // Opens or closes the meal-time wheel with its overlay; the choice takes effect only
            // on tv_ok.
            case R.id.changemealtype:
                mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("click_event").setAction("BGResult_MealTimes").build());
                if (mealTypeOpen) {
                    mealTypeOpen = false;
                    overlayLayout.setVisibility(View.GONE);
                    mealTypeLoopLayout.setVisibility(View.GONE);
                } else {
                    mealTypeOpen = true;
                    overlayLayout.setVisibility(View.VISIBLE);
                    mealTypeLoopLayout.setVisibility(View.VISIBLE);
                }
                break;
            // Closes the wheel, shows the chosen label, rebuilds the range text from isAfterMeal
            // and the unit, and then recolours the page through updateRangeStatus.
            case R.id.tv_ok:
                mealTypeOpen = false;
                overlayLayout.setVisibility(View.GONE);
                mealTypeLoopLayout.setVisibility(View.GONE);
                mealTypeText.setText(mealTypeLabel);
                if (bgUnitIsMmol == 0) {
                    if (isAfterMeal == 0)
                        targetRangeText.setText("(" + preMinRange + " - " + preMaxRange + " mg/dL)");
                    else
                        targetRangeText.setText("(" + postMinRange + " - " + postMaxRange + " mg/dL)");
                } else {
                    if (isAfterMeal == 0)
                        targetRangeText
                                .setText("(" + Method.getBgmgTommlo(preMinRange) + " - " + Method.getBgmgTommlo(preMaxRange) + " mmol/L)");
                    else
                        targetRangeText
                                .setText("(" + Method.getBgmgTommlo(postMinRange) + " - " + Method.getBgmgTommlo(postMaxRange) + " mmol/L)");
                }
                updateRangeStatus();
                break;
            // Combines the wheels into minutes: 1 hour and 35 minutes give 95, shown as 95 min,
            // while 0 shows just min. The total becomes exerciseDuration, which buildResult
            // applies only when it is not 0.
            case R.id.done2:
                int totalMinutes = pickerHourValue * 60 + pickerMinuteValue;
                if (totalMinutes == 0) {
                    exercisedLayout.setExercisedTimeText("min");
                } else {
                    exercisedLayout.setExercisedTimeText("" + totalMinutes + " min");
                }
                exerciseDuration = totalMinutes;
                hideOverlay();
                break;
            // Blocked while the memo is recording or playing. Otherwise a confirmation dialog asks
            // first, and OK deletes only when online; offline, it shows the no-network message.
            case R.id.delete_rel:
                mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("click_event").setAction("BGResult_delete").build());
                if (memoLayout.isRecording()) {
                } else if (memoLayout.isPlaying()) {

                } else {
                    alertDialog = new MessageDialog(ResultPageActivity.this);
                    alertDialog.setTitle(getResources().getString(R.string.warning));
                    alertDialog.setMessage(getResources().getString(R.string.delete_this_measurement));
                    alertDialog.setPositiveButton(getResources().getString(R.string.OK), new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            alertDialog.dismiss();
                            if (Method.isNetworkConnected(ResultPageActivity.this))
                                deleteRecord();
                            else
                                showErrorDialog(getResources().getString(R.string.no_connect_network));
                        }
                    });
                    alertDialog.setNegativeButton(getResources().getString(R.string.cancel2), new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds nothing to the base class's finish.
     */
    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Receives the outcomes of uploads, downloads, the delete and the save, and applies them to
     * the activity on the handler's thread. It holds the activity through a WeakReference and
     * drops any message that arrives after the activity has been collected.
     */
    private static class ResultPageHandler extends Handler {

        /**
         * Weak, so a pending upload or save result does not keep a closed activity in memory.
         */
        private final WeakReference<ResultPageActivity> savedActivity;

        /**
         * Codes posted by saveRecord; the other case codes arrive from the helpers that were given
         * this handler.
         */
        public static final int UPDBGRESULT_SUCCESS = 1118;
        public static final int NETWORKACCESS_FAIL = 1119;

        public ResultPageHandler(ResultPageActivity activity) {
            savedActivity = new WeakReference<ResultPageActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ResultPageActivity activity = savedActivity.get();

            if (activity == null) {
                return;
            }

            String photoPath;
            String photoUrl;

            // Every message reads path and url from its data bundle; each case uses only the one
            // it needs.
            Bundle b = msg.getData();
            photoPath = b.getString("path");
            photoUrl = b.getString("url");
            // Local media files live in one folder on external storage; uploaded and downloaded
            // files are kept there under their server name.
            String mediaPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GlucoCareMedia/";
            switch (msg.what) {
                case 1106: // food photo 1 uploaded

                    // The uploaded name becomes both the single URL and the one-element URL list
                    // that buildResult sends.
                    activity.foodItem1.setUrl(photoUrl);
                    List<String> foodUrlArray1 = new ArrayList<String>();
                    foodUrlArray1.add(photoUrl);
                    activity.foodItem1.setFoodUrl(foodUrlArray1);
                    // The local file is renamed to the folder plus the uploaded name, and the item
                    // and slot take that path; the other four upload cases do the same for their
                    // slots.
                    Method.renameFile(activity.foodItem1.getFoodPath(), mediaPath + photoUrl);
                    activity.foodItem1.setFoodPath(mediaPath + photoUrl);
                    activity.foodTag1Layout.setPath(mediaPath + photoUrl);

                    LoadingDialog.dismiss();
                    break;
                case 1108: // food photo 2 uploaded

                    activity.foodItem2.setUrl(photoUrl);
                    List<String> foodUrlArray2 = new ArrayList<String>();
                    foodUrlArray2.add(photoUrl);
                    activity.foodItem2.setFoodUrl(foodUrlArray2);
                    Method.renameFile(activity.foodItem2.getFoodPath(), mediaPath + photoUrl);
                    activity.foodItem2.setFoodPath(mediaPath + photoUrl);
                    activity.foodTag2Layout.setPath(mediaPath + photoUrl);

                    LoadingDialog.dismiss();
                    break;
                case 1110: // food photo 3 uploaded

                    activity.foodItem3.setUrl(photoUrl);
                    List<String> foodUrlArray3 = new ArrayList<String>();
                    foodUrlArray3.add(photoUrl);
                    activity.foodItem3.setFoodUrl(foodUrlArray3);
                    Method.renameFile(activity.foodItem3.getFoodPath(), mediaPath + photoUrl);
                    activity.foodItem3.setFoodPath(mediaPath + photoUrl);
                    activity.foodTag3Layout.setPath(mediaPath + photoUrl);

                    LoadingDialog.dismiss();
                    break;
                case 1112: // food photo 4 uploaded

                    activity.foodItem4.setUrl(photoUrl);
                    List<String> foodUrlArray4 = new ArrayList<String>();
                    foodUrlArray4.add(photoUrl);
                    activity.foodItem4.setFoodUrl(foodUrlArray4);
                    Method.renameFile(activity.foodItem4.getFoodPath(), mediaPath + photoUrl);
                    activity.foodItem4.setFoodPath(mediaPath + photoUrl);
                    activity.foodTag4Layout.setPath(mediaPath + photoUrl);

                    LoadingDialog.dismiss();
                    break;
                case 1114: // food photo 5 uploaded

                    activity.foodItem5.setUrl(photoUrl);
                    List<String> foodUrlArray5 = new ArrayList<String>();
                    foodUrlArray5.add(photoUrl);
                    activity.foodItem5.setFoodUrl(foodUrlArray5);
                    Method.renameFile(activity.foodItem5.getFoodPath(), mediaPath + photoUrl);
                    activity.foodItem5.setFoodPath(mediaPath + photoUrl);
                    activity.foodTag5Layout.setPath(mediaPath + photoUrl);

                    LoadingDialog.dismiss();
                    break;
                case 1126: // food photo 1 downloaded
                    activity.foodTag1Layout.setPhotoPath(mediaPath + photoPath);
                    // Re-enables the photo button that loadFoodTags disabled while the download
                    // ran.
                    activity.foodTag1Layout.setPhotoBtnClickable(true);
                    break;
                case 1127: // food photo 2 downloaded
                    activity.foodTag2Layout.setPhotoPath(mediaPath + photoPath);
                    activity.foodTag2Layout.setPhotoBtnClickable(true);
                    break;
                case 1128: // food photo 3 downloaded
                    activity.foodTag3Layout.setPhotoPath(mediaPath + photoPath);
                    activity.foodTag3Layout.setPhotoBtnClickable(true);
                    break;
                case 1129: // food photo 4 downloaded
                    activity.foodTag4Layout.setPhotoPath(mediaPath + photoPath);
                    activity.foodTag4Layout.setPhotoBtnClickable(true);
                    break;
                case 1130: // food photo 5 downloaded
                    activity.foodTag5Layout.setPhotoPath(mediaPath + photoPath);
                    activity.foodTag5Layout.setPhotoBtnClickable(true);
                    break;
                case 1116: // voice memo uploaded
                    List<String> urlHTML = new ArrayList<String>();
                    urlHTML.add(photoUrl);
                    activity.bgResult.setVoiceAttach(urlHTML);
                    activity.bgResult.setVoiceAttachUrl(urlHTML.get(0));

                    Method.renameFile(activity.memoLayout.getVoicePath(), mediaPath + photoUrl);
                    activity.bgResult.setVoiceAttachPath(mediaPath + photoUrl);

                    // The loading dialog from the save tap is still up; the messages that
                    // saveRecord posts close it.
                    activity.saveRecord(activity.bgResult);
                    break;
                // Closes the loading dialog and shows the network error.
                case 1117:
                    LoadingDialog.dismiss();
                    activity.showErrorDialog(activity.getResources().getString(R.string.Network_error));
                    break;
                case 1131: // record deleted on the server, remove it locally
                    boolean b_delete_record_result = false;
                    b_delete_record_result = activity.dataBaseTools.deleteData("TABLE_TB_BGRESULT",
                            "BGRESULT_UUID = '" + activity.bgResult.getServiceBgDataUUID() + "'");
                    // Child rows are removed only after the reading itself is removed. The screen
                    // closes only when all three child deletes succeed; otherwise the loading
                    // dialog stays up.
                    if (b_delete_record_result) {
                        boolean b_delete_meds_result = activity.dataBaseTools.deleteData("TABLE_TB_RECORDMEDS",
                                "RECORDMEDS_BGDATAUUID = '" + activity.bgResult.getServiceBgDataUUID() + "'");
                        boolean b_delete_food_result = activity.dataBaseTools.deleteData("TABLE_TB_FOOD",
                                "FOOD_BGDATAID = '" + activity.bgResult.getServiceBgDataUUID() + "'");
                        boolean b_delete_exercised_result = activity.dataBaseTools.deleteData("TABLE_TB_EXERCISED",
                                "EXERCISED_BGDATAID = '" + activity.bgResult.getServiceBgDataUUID() + "'");

                        if (b_delete_meds_result && b_delete_food_result && b_delete_exercised_result) {
                            LoadingDialog.dismiss();
                            activity.finish();
                        }
                    }
                    break;
                // Closes the loading dialog and shows the network error.
                case 1132:
                    LoadingDialog.dismiss();
                    activity.showErrorDialog(activity.getResources().getString(R.string.Network_error));
                    break;
                // Reopens MainActivity as the only activity in a fresh task, clearing the previous
                // task, and closes this screen.
                case UPDBGRESULT_SUCCESS:
                    LoadingDialog.dismiss();
                    MyApplication.loggedIn = true;
                    Intent hm = new Intent(activity, MainActivity.class);
                    hm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(hm);
                    activity.finish();
                    break;
                case NETWORKACCESS_FAIL:
                    LoadingDialog.dismiss();
                    activity.showErrorDialog(activity.getResources().getString(R.string.Network_error));
                    break;
                // Any other code just closes the loading dialog.
                default:
                    LoadingDialog.dismiss();
                    break;
            }
        }
    }

    /**
     * Writes the screen state into bgResultValue and returns that same object. Child rows get
     * status values that saveRecord acts on: rows without a server UUID are new (status 1) and
     * inserted, existing rows with status 0 are deleted, and other existing rows are updated. It
     * also rebuilds the medicine list, the food list and the carbs total.
     */
    private Data_TB_BGResult buildResult(Data_TB_BGResult bgResultValue) {
        if (tookMeds)
            bgResultValue.setTakeMedsStatus(1);
        else
            bgResultValue.setTakeMedsStatus(0);

        if (tookInsulin)
            bgResultValue.setTakeInsulinStatus(1);
        else
            bgResultValue.setTakeInsulinStatus(0);

        ArrayList<Data_TB_Exercised> exerciseds = exercisedList;

        // With named exercises and the tag on, each row is kept (status 2) if active or removed
        // (status 0) if not, and the stored exercised status is left as it was. With the tag off,
        // every row is removed and the status is set to 0.
        if (hasNamedExercise) {
            if (didExercise) {
                for (int i = 0; i < exerciseds.size(); i++) {
                    if (exerciseds.get(i).getIsActive() == 0) {
                        exerciseds.get(i).setStatus(0);
                    } else {
                        exerciseds.get(i).setStatus(2);
                    }
                }
            } else {
                bgResultValue.setExercisedStatus(0);

                for (int i = 0; i < exerciseds.size(); i++) {
                    exerciseds.get(i).setStatus(0);
                }
            }
        } else {
            // With the tag on and an existing row, the first row's intensity is updated, and its
            // duration only when a new one was picked. Without a row, a new one is created only if
            // a duration was picked, with client UUID sport followed by the reading's server UUID;
            // with no duration, the exercise list stays empty.
            if (didExercise) {
                bgResultValue.setExercisedStatus(1);

                if (exerciseds.size() > 0) {
                    exerciseds.get(0).setStatus(2);
                    exerciseds.get(0).setIntensity(exercisedLayout.getIntensity());

                    if (exerciseDuration != 0)
                        exerciseds.get(0).setDuration(exerciseDuration);

                    exerciseds.get(0).setIsActive(1);
                } else {

                    if (exerciseDuration != 0) {
                        exerciseds = new ArrayList<Data_TB_Exercised>();
                        Data_TB_Exercised exercisedItem = new Data_TB_Exercised();
                        exercisedItem.setUserID(UserSPUtil.getUserID(this));
                        exercisedItem.setBGDataID("");
                        exercisedItem.setClientExercisedDataUUID("sport" + bgResultValue.getServiceBgDataUUID());
                        exercisedItem.setServiceExercisedDataUUID("");
                        exercisedItem.setIntensity(exercisedLayout.getIntensity());
                        exercisedItem.setDuration(exerciseDuration);
                        exercisedItem.setIsActive(1);
                        exercisedItem.setStatus(1);
                        exerciseds.add(exercisedItem);
                    }
                }
            } else {
                // With the tag off, only the first row is marked for removal, matching the
                // single-row duration editor.
                bgResultValue.setExercisedStatus(0);

                if (exerciseds.size() > 0) {
                    exerciseds.get(0).setStatus(0);
                }
            }
        }

        bgResultValue.setExerciseds(exerciseds);

        bgResultValue.setNote(memoLayout.getNote());

        bgResultValue.setMeasureTimeTag(measureTimeTag);

        // Rows from the layout without a server UUID are new. They get status 1, active 1 and a
        // client UUID made of Medicine, the index and the reading's server UUID, e.g. index 2
        // gives Medicine2 followed by that UUID; saveRecord later finds their server UUIDs under
        // these keys. Existing rows the user deselected get status 0 and are deleted.
        ArrayList<Data_TB_RecordMeds> medsMaps = addMedicineLayout.getMedicinesMaps();

        for (int i = 0; i < medsMaps.size(); i++) {
            if (medsMaps.get(i).getServiceMedMapUUID().equals("")) {
                medsMaps.get(i).setStatus(1);
                medsMaps.get(i).setIsActive(1);
                medsMaps.get(i).setClientMedMapUUID("Medicine" + i + bgResultValue.getServiceBgDataUUID());
                medsMaps.get(i).setServiceMedMapUUID("");
                medsMaps.get(i).setBgDateUUID(bgResultValue.getServiceBgDataUUID());
            } else {
                if (medsMaps.get(i).getIsSelect() == 0)
                    medsMaps.get(i).setStatus(0);
            }
        }

        // Same handling for insulin rows, with insulin as the client UUID prefix.
        ArrayList<Data_TB_RecordMeds> insulins = addInsulinLayout.getInsulinsMaps();

        for (int i = 0; i < insulins.size(); i++) {
            if (insulins.get(i).getServiceMedMapUUID().equals("")) {
                insulins.get(i).setStatus(1);
                insulins.get(i).setIsActive(1);
                insulins.get(i).setClientMedMapUUID("insulin" + i + bgResultValue.getServiceBgDataUUID());
                insulins.get(i).setServiceMedMapUUID("");
                insulins.get(i).setBgDateUUID(bgResultValue.getServiceBgDataUUID());
            } else {
                if (insulins.get(i).getIsSelect() == 0)
                    insulins.get(i).setStatus(0);
            }
        }

        // With a tag off, the stored rows of that kind are sent with status 0 instead of the
        // layout's list, so saveRecord deletes them.
        allMedMaps.clear();
        if (tookMeds)
            allMedMaps.addAll(medsMaps);
        else {
            for (int i = 0; i < mealMedsList.size(); i++) {
                mealMedsList.get(i).setStatus(0);
            }
            allMedMaps.addAll(mealMedsList);
        }

        if (tookInsulin)
            allMedMaps.addAll(insulins);
        else {
            for (int i = 0; i < insulinList.size(); i++) {
                insulinList.get(i).setStatus(0);
            }
            allMedMaps.addAll(insulinList);
        }

        bgResultValue.setMedMaps(allMedMaps);

        ArrayList<Data_TB_Food> foodMaps = new ArrayList<Data_TB_Food>();
        int carbs = 0;
        // Each open slot copies its name and weight into its foodItem. A new item (no server UUID)
        // gets client UUID foodN plus the reading's UUID and status 1, and is sent only if it has
        // a photo path, a name or a nonzero weight. An existing item is always sent: status 0 and
        // inactive when all three are empty, so saveRecord deletes it, otherwise status 2.
        switch (foodCount) {
            // foodCount is at least 1 after loadFoodTags, so this case only keeps carbs at 0.
            case 0:
                carbs = 0;
                break;
            case 1:
                foodItem1.setFoodName(foodTag1Layout.getFoodName());
                foodItem1.setFoodWeight(foodTag1Layout.getFoodWeight());

                if (foodItem1.getServiceFoodDataUUID().equals("")) {
                    foodItem1.setClientFoodDataUUID("food1" + bgResultValue.getServiceBgDataUUID());
                    foodItem1.setStatus(1);
                    foodItem1.setIsActive(1);
                    foodItem1.setServiceFoodDataUUID("");

                    if (!foodItem1.getFoodPath().equals("") || !foodItem1.getFoodName().equals("")
                            || foodItem1.getFoodWeight() != 0)
                        foodMaps.add(foodItem1);
                } else {
                    if (foodItem1.getFoodPath().equals("") && foodItem1.getFoodName().equals("")
                            && foodItem1.getFoodWeight() == 0) {
                        foodItem1.setStatus(0);
                        foodItem1.setIsActive(0);
                    } else {
                        foodItem1.setStatus(2);
                        foodItem1.setFoodName(foodTag1Layout.getFoodName());
                        foodItem1.setFoodWeight(foodTag1Layout.getFoodWeight());
                    }

                    foodMaps.add(foodItem1);
                }

                // carbs sums the weights of the open slots, including new empty ones left out of
                // foodMaps; e.g. weights 30, 0 and 15 give 45.
                carbs = foodItem1.getFoodWeight();
                break;
            case 2:
                foodItem1.setFoodName(foodTag1Layout.getFoodName());
                foodItem1.setFoodWeight(foodTag1Layout.getFoodWeight());

                if (foodItem1.getServiceFoodDataUUID().equals("")) {
                    foodItem1.setClientFoodDataUUID("food1" + bgResultValue.getServiceBgDataUUID());
                    foodItem1.setStatus(1);
                    foodItem1.setIsActive(1);
                    foodItem1.setServiceFoodDataUUID("");

                    if (!foodItem1.getFoodPath().equals("") || !foodItem1.getFoodName().equals("")
                            || foodItem1.getFoodWeight() != 0)
                        foodMaps.add(foodItem1);
                } else {
                    if (foodItem1.getFoodPath().equals("") && foodItem1.getFoodName().equals("")
                            && foodItem1.getFoodWeight() == 0) {
                        foodItem1.setStatus(0);
                        foodItem1.setIsActive(0);
                    } else {
                        foodItem1.setStatus(2);
                        foodItem1.setFoodName(foodTag1Layout.getFoodName());
                        foodItem1.setFoodWeight(foodTag1Layout.getFoodWeight());
                    }

                    foodMaps.add(foodItem1);
                }

                foodItem2.setFoodName(foodTag2Layout.getFoodName());
                foodItem2.setFoodWeight(foodTag2Layout.getFoodWeight());

                if (foodItem2.getServiceFoodDataUUID().equals("")) {
                    foodItem2.setClientFoodDataUUID("food2" + bgResultValue.getServiceBgDataUUID());
                    foodItem2.setStatus(1);
                    foodItem2.setIsActive(1);
                    foodItem2.setServiceFoodDataUUID("");

                    if (!foodItem2.getFoodPath().equals("") || !foodItem2.getFoodName().equals("")
                            || foodItem2.getFoodWeight() != 0)
                        foodMaps.add(foodItem2);
                } else {
                    if (foodItem2.getFoodPath().equals("") && foodItem2.getFoodName().equals("")
                            && foodItem2.getFoodWeight() == 0) {
                        foodItem2.setStatus(0);
                        foodItem2.setIsActive(0);
                    } else {
                        foodItem2.setStatus(2);
                        foodItem2.setFoodName(foodTag2Layout.getFoodName());
                        foodItem2.setFoodWeight(foodTag2Layout.getFoodWeight());
                    }

                    foodMaps.add(foodItem2);
                }

                carbs = foodItem1.getFoodWeight() + foodItem2.getFoodWeight();
                break;
            case 3:
                foodItem1.setFoodName(foodTag1Layout.getFoodName());
                foodItem1.setFoodWeight(foodTag1Layout.getFoodWeight());

                if (foodItem1.getServiceFoodDataUUID().equals("")) {
                    foodItem1.setClientFoodDataUUID("food1" + bgResultValue.getServiceBgDataUUID());
                    foodItem1.setStatus(1);
                    foodItem1.setIsActive(1);
                    foodItem1.setServiceFoodDataUUID("");

                    if (!foodItem1.getFoodPath().equals("") || !foodItem1.getFoodName().equals("")
                            || foodItem1.getFoodWeight() != 0)
                        foodMaps.add(foodItem1);
                } else {
                    if (foodItem1.getFoodPath().equals("") && foodItem1.getFoodName().equals("")
                            && foodItem1.getFoodWeight() == 0) {
                        foodItem1.setStatus(0);
                        foodItem1.setIsActive(0);
                    } else {
                        foodItem1.setStatus(2);
                        foodItem1.setFoodName(foodTag1Layout.getFoodName());
                        foodItem1.setFoodWeight(foodTag1Layout.getFoodWeight());
                    }

                    foodMaps.add(foodItem1);
                }

                foodItem2.setFoodName(foodTag2Layout.getFoodName());
                foodItem2.setFoodWeight(foodTag2Layout.getFoodWeight());

                if (foodItem2.getServiceFoodDataUUID().equals("")) {
                    foodItem2.setClientFoodDataUUID("food2" + bgResultValue.getServiceBgDataUUID());
                    foodItem2.setStatus(1);
                    foodItem2.setIsActive(1);
                    foodItem2.setServiceFoodDataUUID("");

                    if (!foodItem2.getFoodPath().equals("") || !foodItem2.getFoodName().equals("")
                            || foodItem2.getFoodWeight() != 0)
                        foodMaps.add(foodItem2);
                } else {
                    if (foodItem2.getFoodPath().equals("") && foodItem2.getFoodName().equals("")
                            && foodItem2.getFoodWeight() == 0) {
                        foodItem2.setStatus(0);
                        foodItem2.setIsActive(0);
                    } else {
                        foodItem2.setStatus(2);
                        foodItem2.setFoodName(foodTag2Layout.getFoodName());
                        foodItem2.setFoodWeight(foodTag2Layout.getFoodWeight());
                    }

                    foodMaps.add(foodItem2);
                }

                foodItem3.setFoodName(foodTag3Layout.getFoodName());
                foodItem3.setFoodWeight(foodTag3Layout.getFoodWeight());

                if (foodItem3.getServiceFoodDataUUID().equals("")) {
                    foodItem3.setClientFoodDataUUID("food3" + bgResultValue.getServiceBgDataUUID());
                    foodItem3.setStatus(1);
                    foodItem3.setIsActive(1);
                    foodItem3.setServiceFoodDataUUID("");

                    if (!foodItem3.getFoodPath().equals("") || !foodItem3.getFoodName().equals("")
                            || foodItem3.getFoodWeight() != 0)
                        foodMaps.add(foodItem3);
                } else {
                    if (foodItem3.getFoodPath().equals("") && foodItem3.getFoodName().equals("")
                            && foodItem3.getFoodWeight() == 0) {
                        foodItem3.setStatus(0);
                        foodItem3.setIsActive(0);
                    } else {
                        foodItem3.setStatus(2);
                        foodItem3.setFoodName(foodTag3Layout.getFoodName());
                        foodItem3.setFoodWeight(foodTag3Layout.getFoodWeight());
                    }

                    foodMaps.add(foodItem3);
                }
                carbs = foodItem1.getFoodWeight() + foodItem2.getFoodWeight() + foodItem3.getFoodWeight();
                break;
            case 4:
                foodItem1.setFoodName(foodTag1Layout.getFoodName());
                foodItem1.setFoodWeight(foodTag1Layout.getFoodWeight());

                if (foodItem1.getServiceFoodDataUUID().equals("")) {
                    foodItem1.setClientFoodDataUUID("food1" + bgResultValue.getServiceBgDataUUID());
                    foodItem1.setStatus(1);
                    foodItem1.setIsActive(1);
                    foodItem1.setServiceFoodDataUUID("");

                    if (!foodItem1.getFoodPath().equals("") || !foodItem1.getFoodName().equals("")
                            || foodItem1.getFoodWeight() != 0)
                        foodMaps.add(foodItem1);
                } else {
                    if (foodItem1.getFoodPath().equals("") && foodItem1.getFoodName().equals("")
                            && foodItem1.getFoodWeight() == 0) {
                        foodItem1.setStatus(0);
                        foodItem1.setIsActive(0);
                    } else {
                        foodItem1.setStatus(2);
                        foodItem1.setFoodName(foodTag1Layout.getFoodName());
                        foodItem1.setFoodWeight(foodTag1Layout.getFoodWeight());
                    }

                    foodMaps.add(foodItem1);
                }

                foodItem2.setFoodName(foodTag2Layout.getFoodName());
                foodItem2.setFoodWeight(foodTag2Layout.getFoodWeight());

                if (foodItem2.getServiceFoodDataUUID().equals("")) {
                    foodItem2.setClientFoodDataUUID("food2" + bgResultValue.getServiceBgDataUUID());
                    foodItem2.setStatus(1);
                    foodItem2.setIsActive(1);
                    foodItem2.setServiceFoodDataUUID("");

                    if (!foodItem2.getFoodPath().equals("") || !foodItem2.getFoodName().equals("")
                            || foodItem2.getFoodWeight() != 0)
                        foodMaps.add(foodItem2);
                } else {
                    if (foodItem2.getFoodPath().equals("") && foodItem2.getFoodName().equals("")
                            && foodItem2.getFoodWeight() == 0) {
                        foodItem2.setStatus(0);
                        foodItem2.setIsActive(0);
                    } else {
                        foodItem2.setStatus(2);
                        foodItem2.setFoodName(foodTag2Layout.getFoodName());
                        foodItem2.setFoodWeight(foodTag2Layout.getFoodWeight());
                    }

                    foodMaps.add(foodItem2);
                }

                foodItem3.setFoodName(foodTag3Layout.getFoodName());
                foodItem3.setFoodWeight(foodTag3Layout.getFoodWeight());

                if (foodItem3.getServiceFoodDataUUID().equals("")) {
                    foodItem3.setClientFoodDataUUID("food3" + bgResultValue.getServiceBgDataUUID());
                    foodItem3.setStatus(1);
                    foodItem3.setIsActive(1);
                    foodItem3.setServiceFoodDataUUID("");

                    if (!foodItem3.getFoodPath().equals("") || !foodItem3.getFoodName().equals("")
                            || foodItem3.getFoodWeight() != 0)
                        foodMaps.add(foodItem3);
                } else {
                    if (foodItem3.getFoodPath().equals("") && foodItem3.getFoodName().equals("")
                            && foodItem3.getFoodWeight() == 0) {
                        foodItem3.setStatus(0);
                        foodItem3.setIsActive(0);
                    } else {
                        foodItem3.setStatus(2);
                        foodItem3.setFoodName(foodTag3Layout.getFoodName());
                        foodItem3.setFoodWeight(foodTag3Layout.getFoodWeight());
                    }

                    foodMaps.add(foodItem3);
                }

                foodItem4.setFoodName(foodTag4Layout.getFoodName());
                foodItem4.setFoodWeight(foodTag4Layout.getFoodWeight());

                if (foodItem4.getServiceFoodDataUUID().equals("")) {
                    foodItem4.setClientFoodDataUUID("food4" + bgResultValue.getServiceBgDataUUID());
                    foodItem4.setStatus(1);
                    foodItem4.setIsActive(1);
                    foodItem4.setServiceFoodDataUUID("");

                    if (!foodItem4.getFoodPath().equals("") || !foodItem4.getFoodName().equals("")
                            || foodItem4.getFoodWeight() != 0)
                        foodMaps.add(foodItem4);
                } else {
                    if (foodItem4.getFoodPath().equals("") && foodItem4.getFoodName().equals("")
                            && foodItem4.getFoodWeight() == 0) {
                        foodItem4.setStatus(0);
                        foodItem4.setIsActive(0);
                    } else {
                        foodItem4.setStatus(2);
                        foodItem4.setFoodName(foodTag4Layout.getFoodName());
                        foodItem4.setFoodWeight(foodTag4Layout.getFoodWeight());
                    }

                    foodMaps.add(foodItem4);
                }

                carbs = foodItem1.getFoodWeight() + foodItem2.getFoodWeight() + foodItem3.getFoodWeight()
                        + foodItem4.getFoodWeight();
                break;

            case 5:
                foodItem1.setFoodName(foodTag1Layout.getFoodName());
                foodItem1.setFoodWeight(foodTag1Layout.getFoodWeight());

                if (foodItem1.getServiceFoodDataUUID().equals("")) {
                    foodItem1.setClientFoodDataUUID("food1" + bgResultValue.getServiceBgDataUUID());
                    foodItem1.setStatus(1);
                    foodItem1.setIsActive(1);
                    foodItem1.setServiceFoodDataUUID("");

                    if (!foodItem1.getFoodPath().equals("") || !foodItem1.getFoodName().equals("")
                            || foodItem1.getFoodWeight() != 0)
                        foodMaps.add(foodItem1);
                } else {
                    if (foodItem1.getFoodPath().equals("") && foodItem1.getFoodName().equals("")
                            && foodItem1.getFoodWeight() == 0) {
                        foodItem1.setStatus(0);
                        foodItem1.setIsActive(0);
                    } else {
                        foodItem1.setStatus(2);
                        foodItem1.setFoodName(foodTag1Layout.getFoodName());
                        foodItem1.setFoodWeight(foodTag1Layout.getFoodWeight());
                    }

                    foodMaps.add(foodItem1);
                }

                foodItem2.setFoodName(foodTag2Layout.getFoodName());
                foodItem2.setFoodWeight(foodTag2Layout.getFoodWeight());

                if (foodItem2.getServiceFoodDataUUID().equals("")) {
                    foodItem2.setClientFoodDataUUID("food2" + bgResultValue.getServiceBgDataUUID());
                    foodItem2.setStatus(1);
                    foodItem2.setIsActive(1);
                    foodItem2.setServiceFoodDataUUID("");

                    if (!foodItem2.getFoodPath().equals("") || !foodItem2.getFoodName().equals("")
                            || foodItem2.getFoodWeight() != 0)
                        foodMaps.add(foodItem2);
                } else {
                    if (foodItem2.getFoodPath().equals("") && foodItem2.getFoodName().equals("")
                            && foodItem2.getFoodWeight() == 0) {
                        foodItem2.setStatus(0);
                        foodItem2.setIsActive(0);
                    } else {
                        foodItem2.setStatus(2);
                        foodItem2.setFoodName(foodTag2Layout.getFoodName());
                        foodItem2.setFoodWeight(foodTag2Layout.getFoodWeight());
                    }

                    foodMaps.add(foodItem2);
                }

                foodItem3.setFoodName(foodTag3Layout.getFoodName());
                foodItem3.setFoodWeight(foodTag3Layout.getFoodWeight());

                if (foodItem3.getServiceFoodDataUUID().equals("")) {
                    foodItem3.setClientFoodDataUUID("food3" + bgResultValue.getServiceBgDataUUID());
                    foodItem3.setStatus(1);
                    foodItem3.setIsActive(1);
                    foodItem3.setServiceFoodDataUUID("");

                    if (!foodItem3.getFoodPath().equals("") || !foodItem3.getFoodName().equals("")
                            || foodItem3.getFoodWeight() != 0)
                        foodMaps.add(foodItem3);
                } else {
                    if (foodItem3.getFoodPath().equals("") && foodItem3.getFoodName().equals("")
                            && foodItem3.getFoodWeight() == 0) {
                        foodItem3.setStatus(0);
                        foodItem3.setIsActive(0);
                    } else {
                        foodItem3.setStatus(2);
                        foodItem3.setFoodName(foodTag3Layout.getFoodName());
                        foodItem3.setFoodWeight(foodTag3Layout.getFoodWeight());
                    }

                    foodMaps.add(foodItem3);
                }

                foodItem4.setFoodName(foodTag4Layout.getFoodName());
                foodItem4.setFoodWeight(foodTag4Layout.getFoodWeight());

                if (foodItem4.getServiceFoodDataUUID().equals("")) {
                    foodItem4.setClientFoodDataUUID("food4" + bgResultValue.getServiceBgDataUUID());
                    foodItem4.setStatus(1);
                    foodItem4.setIsActive(1);
                    foodItem4.setServiceFoodDataUUID("");

                    if (!foodItem4.getFoodPath().equals("") || !foodItem4.getFoodName().equals("")
                            || foodItem4.getFoodWeight() != 0)
                        foodMaps.add(foodItem4);
                } else {
                    if (foodItem4.getFoodPath().equals("") && foodItem4.getFoodName().equals("")
                            && foodItem4.getFoodWeight() == 0) {
                        foodItem4.setStatus(0);
                        foodItem4.setIsActive(0);
                    } else {
                        foodItem4.setStatus(2);
                        foodItem4.setFoodName(foodTag4Layout.getFoodName());
                        foodItem4.setFoodWeight(foodTag4Layout.getFoodWeight());
                    }

                    foodMaps.add(foodItem4);
                }

                foodItem5.setFoodName(foodTag5Layout.getFoodName());
                foodItem5.setFoodWeight(foodTag5Layout.getFoodWeight());

                if (foodItem5.getServiceFoodDataUUID().equals("")) {
                    foodItem5.setClientFoodDataUUID("food5" + bgResultValue.getServiceBgDataUUID());
                    foodItem5.setStatus(1);
                    foodItem5.setIsActive(1);
                    foodItem5.setServiceFoodDataUUID("");

                    if (!foodItem5.getFoodPath().equals("") || !foodItem5.getFoodName().equals("")
                            || foodItem5.getFoodWeight() != 0)
                        foodMaps.add(foodItem5);
                } else {
                    if (foodItem5.getFoodPath().equals("") && foodItem5.getFoodName().equals("")
                            && foodItem5.getFoodWeight() == 0) {
                        foodItem5.setStatus(0);
                        foodItem5.setIsActive(0);
                    } else {
                        foodItem5.setStatus(2);
                        foodItem5.setFoodName(foodTag5Layout.getFoodName());
                        foodItem5.setFoodWeight(foodTag5Layout.getFoodWeight());
                    }

                    foodMaps.add(foodItem5);
                }

                carbs = foodItem1.getFoodWeight() + foodItem2.getFoodWeight() + foodItem3.getFoodWeight()
                        + foodItem4.getFoodWeight() + foodItem5.getFoodWeight();
                break;
        }

        // The carbs total is stored as text, e.g. 45 becomes "45".
        bgResultValue.setFoodDatas(foodMaps);
        bgResultValue.setCarb("" + carbs);

        Gson jsonEx = new Gson();
        String jsonStr = jsonEx.toJson(bgResultValue);
        return bgResultValue;
    }

    /**
     * Lists the record's exercise rows in the listed-exercise section; tapping a row flips whether
     * it is kept. getView inflates a new row on every call and adds its select image and row
     * layout to lists tagged by position, so a click restyles every view created for that
     * position.
     */
    class ResultPageExerciseAdapter extends BaseAdapter {
        private TextView nameText;
        private ImageView selectImage;
        private TextView durationText;
        private TextView timeRangeText;
        private RelativeLayout itemLayout;

        private ArrayList<ImageView> selectImages = new ArrayList<ImageView>();
        private ArrayList<RelativeLayout> itemLayouts = new ArrayList<RelativeLayout>();

        private LayoutInflater inflater = null;

        public ResultPageExerciseAdapter() {
            inflater = LayoutInflater.from(ResultPageActivity.this);
        }

        @Override
        public int getCount() {
            return exercisedList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return exercisedList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.item_applehealth, parent, false);
            nameText = (TextView) view.findViewById(R.id.name);
            selectImage = (ImageView) view.findViewById(R.id.sport_select_img);
            durationText = (TextView) view.findViewById(R.id.sportduration);
            timeRangeText = (TextView) view.findViewById(R.id.sporttime);
            itemLayout = (RelativeLayout) view.findViewById(R.id.item);

            itemLayout.setTag(position);
            selectImage.setTag(position);

            selectImages.add(selectImage);
            itemLayouts.add(itemLayout);

            // Active rows get the blue selected style; inactive rows get the plain style.
            if (exercisedList.get(position).getIsActive() == 1) {
                itemLayout.setBackground(getDrawable(R.drawable.shape_corner_blue));
                selectImage.setImageDrawable(getResources().getDrawable(R.drawable.sport_select_1));
            } else {
                itemLayout.setBackground(getDrawable(R.drawable.resultpage_corner_background));
                selectImage.setImageDrawable(getResources().getDrawable(R.drawable.sport_select_0));
            }

            nameText.setText(exercisedList.get(position).getName());
            // A duration of exactly 1 reads min; any other value reads mins.
            if (exercisedList.get(position).getDuration() == 1) {
                durationText.setText(exercisedList.get(position).getDuration() + " min");
            } else {
                durationText.setText(exercisedList.get(position).getDuration() + " mins");
            }
            // The end time is the start, stored in seconds, plus the duration in minutes; e.g. a
            // start of 1000 s and 30 min give 1,000,000 + 1,800,000 ms.
            String startTime = Method.getDateString(new Date(exercisedList.get(position).getStartDateTime() * 1000L), "hh:mm aa");
            String endTime = Method.getDateString(
                    new Date(exercisedList.get(position).getStartDateTime() * 1000L
                            + exercisedList.get(position).getDuration() * 60 * 1000),
                    "hh:mm aa");
            timeRangeText.setText("(" + startTime + " - " + endTime + ")");

            itemLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Deselecting sets the row inactive with status 0, which buildResult keeps;
                    // selecting sets it active again, and buildResult then marks it status 2 when
                    // the exercise tag is on.
                    int status = exercisedList.get(position).getIsActive();

                    if (status == 1) {
                        exercisedList.get(position).setIsActive(0);
                        exercisedList.get(position).setStatus(0);
                        for (int i = 0; i < selectImages.size(); i++) {
                            if (selectImages.get(i).getTag().toString().equals(position + ""))
                                selectImages.get(i).setImageDrawable(getResources().getDrawable(R.drawable.sport_select_0));
                        }

                        for (int i = 0; i < itemLayouts.size(); i++) {
                            if (itemLayouts.get(i).getTag().toString().equals(position + ""))
                                itemLayouts.get(i).setBackground(getDrawable(R.drawable.resultpage_corner_background));
                        }
                    } else {
                        exercisedList.get(position).setIsActive(1);
                        for (int i = 0; i < selectImages.size(); i++) {
                            if (selectImages.get(i).getTag().toString().equals(position + ""))
                                selectImages.get(i).setImageDrawable(getResources().getDrawable(R.drawable.sport_select_1));
                        }

                        for (int i = 0; i < itemLayouts.size(); i++) {
                            if (itemLayouts.get(i).getTag().toString().equals(position + ""))
                                itemLayouts.get(i).setBackground(getDrawable(R.drawable.shape_corner_blue));
                        }
                    }
                }
            });

            return view;
        }
    }
}
