/*
 * Shows a stored blood-glucose reading, found by the "ClientId" intent extra, and lets the user
 * edit it: meal-time tag, medication, insulin and exercise tags, up to five food rows with photos,
 * and a memo. It then uploads the edited record and writes it to the local database. initLayout
 * binds the views and logic restores the record into them in a fixed order. Saving runs
 * fillResult, an optional voice upload, then uploadRecord, whose callback posts message codes to
 * ResultHandler to navigate or show an error. Food photos from onActivityResult are compressed,
 * saved and uploaded, and the handler renames each local file to the name the server returns. The
 * methods share state through instance fields (tag flags, food1–food5, bgResult, results) and
 * through static overlay views used by showOverlay and hideOverlay.
 */
package com.ellelor.iglucopro.activity.resultpage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.ellelor.iglucopro.customview.LoopView.LoopView;
import com.ellelor.iglucopro.customview.LoopView.LoopItemListener;
import com.ellelor.iglucopro.customview.LoadingDialog;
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
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PoorNetworkResultPage extends BasicActivity {

    /**
     * Created in logic. It receives the codes posted by uploadRecord's callback, by cloudBG's
     * voice and photo uploads, and by the food tag layouts' photo downloads. Every reaction to
     * those results happens in ResultHandler.handleMessage.
     */
    private PoorNetworkResultPage.ResultHandler handler;
    /**
     * Created in logic. The save click uses it for the voice upload and onActivityResult uses it
     * for food photo uploads, always with handler as the result target.
     */
    private CommCloudBG cloudBG = null;

    /**
     * Shown in place of the first food row when logic finds no network connection, and hidden when
     * there is one.
     */
    private RelativeLayout foodTag0Layout = null;

    /**
     * Taken from NetManager in logic and used only by uploadRecord to build the upload call.
     */
    private RequestApi requestApi = null;

    private ScrollView scrollView = null;
    private RelativeLayout bgValueLayout;
    private TextView bgValueText;
    private RelativeLayout saveLayout;
    private RelativeLayout cancelLayout;
    private RelativeLayout backgroundLayout;
    private RelativeLayout titleLayout;
    private RelativeLayout ovalLayout;
    private TextView rangeMsgText;
    private TextView rangeText;
    private RelativeLayout lowLayout;
    /**
     * Static, so each page that runs initLayout overwrites it, and the views it holds belong to
     * the most recently created page.
     */
    private static RelativeLayout deleteLayout;
    private static TextView deleteText;

    private FoodTagsLayout1 foodTags1;
    private FoodTagsLayout2 foodTags2;
    private FoodTagsLayout3 foodTags3;
    private FoodTagsLayout4 foodTags4;
    private FoodTagsLayout5 foodTags5;

    private RelativeLayout tookMedsLayout;
    private RelativeLayout tookInsulinLayout;
    private RelativeLayout exercisedLayout;

    private ImageView medsImage;
    private ImageView insulinImage;
    private ImageView exercisedImage;

    private TextView tookMedsText;
    private TextView tookInsulinText;
    private TextView exercisedText;

    private TextView measureTimeText;
    private TextView saveText;
    private TextView mealTypeText;
    private TextView unitText;

    private TextView okText;

    private TextView doneText2;
    private TextView doneText;

    private ResultPageAddInsulinLayout addInsulinLayout;
    private ResultPageAddMedicineLayout addMedicineLayout;
    private ResultPageExercisedLayout exercisedEntryLayout;
    private ResultPageMemoLayout memoLayout;
    private NumberPicker hourPicker;
    private NumberPicker minPicker;

    /**
     * Static so that the static showOverlay and hideOverlay can reach them. Because initLayout
     * reassigns them, those methods act on the most recently created page's views.
     */
    private static LinearLayout exercisedPicker;
    private static RelativeLayout overlayLayout;

    private RelativeLayout changeMealTypeLayout;

    private LoopView loopView;
    private LinearLayout datetimePicker;

    private RelativeLayout measureTimeLayout = null;

    private LinearLayout mealTypeLoop;

    /**
     * Filled by initMealTypes in tag order, so position i holds the label for measureTimeTag i +
     * 1. The wheel's listener relies on this to turn a selected position back into a tag.
     */
    ArrayList<String> mealTypeNames = new ArrayList<String>();

    /**
     * Kept when the stored tag matches none of the cases in loadMeasureData; a tag from 1 to 11
     * replaces it with the matching localized label.
     */
    private String mealTypeName = "After Dinner";
    /**
     * Ranges from 1 to 11 in loadMeasureData's switch. The wheel listener sets it to position + 1,
     * and fillResult writes it back to the record.
     */
    private int measureTimeTag = 0;
    private Date measureDate;
    private String dateString, timeString;
    /**
     * On/off state of the three tag buttons. It is restored from the record, flipped by onClick,
     * and read by fillResult to build the rows and by uploadRecord to set row statuses.
     */
    private boolean tookMeds = false, tookInsulin = false, exercised = false;

    private Data_TB_BGResult bgResult;
    /**
     * bgValue is the stored value cast to int, shown as is for mg/dL and converted with
     * Method.getBgmgTommlo for mmol/L. unitIndex 0 means mg/dL and 1 means mmol/L. The pre*
     * thresholds apply when afterMeal is 0 and the post* thresholds when it is 1; all come from
     * SPManager.getBgRange in logic.
     */
    private int bgValue, unitIndex = 0, preMin, preMax, preLow, postMin, postMax, postLow;
    /**
     * afterMeal is 0 or 1 and chooses the threshold set. foodCount is the number of visible food
     * rows, grown by the add-food button up to 5; fillResult's switch reads it.
     */
    private int afterMeal = 0, foodCount = 1;
    private String clientId = "";
    /**
     * medicines and insulins hold the record's stored rows, split by type in restoreTagStates.
     * newMedicines and newInsulins collect rows added through onActivityResult while no stored
     * rows of that kind exist.
     */
    private ArrayList<Data_TB_RecordMeds> medicines = new ArrayList<>();
    private ArrayList<Data_TB_RecordMeds> newMedicines = new ArrayList<>();
    private ArrayList<Data_TB_RecordMeds> insulins = new ArrayList<>();
    private ArrayList<Data_TB_RecordMeds> newInsulins = new ArrayList<>();
    /**
     * Starts empty and is replaced by the record's list in restoreExercise when the exercise tag
     * was on; fillResult edits its first row.
     */
    private ArrayList<Data_TB_Exercised> exerciseds = new ArrayList<>();
    /**
     * The list that uploadRecord serializes. uploadRecord reads child rows only from index 0. The
     * save click clears it, then either adds bgResult directly or leaves that to the voice-upload
     * branch of ResultHandler.
     */
    private ArrayList<Data_TB_BGResult> results;
    private ArrayList<Data_TB_Food> foodDatas = new ArrayList<>();
    /**
     * One object per food row. loadFoodPhotos swaps in the stored rows, the photo flow and
     * ResultHandler set paths and URLs, and fillResult copies name and weight from the matching
     * tag layout before saving.
     */
    private Data_TB_Food food1 = new Data_TB_Food();
    private Data_TB_Food food2 = new Data_TB_Food();
    private Data_TB_Food food3 = new Data_TB_Food();
    private Data_TB_Food food4 = new Data_TB_Food();
    private Data_TB_Food food5 = new Data_TB_Food();

    /**
     * Pixel heights from measureLayouts. They are converted with Method.px2dip before being passed
     * to HiddenAnimUtils to expand or collapse a section.
     */
    private int insulinHeight, medsHeight, foodHeight, exercisedHeight;
    /**
     * Minutes confirmed with the done2 button. A value of 0 means no duration was confirmed, and
     * fillResult then leaves a stored duration unchanged.
     */
    private int exercisedDuration = 0;

    /**
     * Mirror the hour and minute pickers through their change listeners. restoreExercise seeds
     * them from a stored duration, and done2 combines them into minutes.
     */
    private int hour;
    private int minute = 30;

    /**
     * networkConnected is read once in initLayout and only steers the medicine and insulin
     * layouts. mealTypeShown tracks whether the meal-type wheel is open.
     */
    private boolean networkConnected = true, mealTypeShown = false;

    /**
     * Refilled by fillResult on each save.
     */
    private ArrayList<Data_TB_RecordMeds> savedMedMaps = new ArrayList<>();
    private ArrayList<Data_TB_RecordMeds> newMedMaps = new ArrayList<>();
    private ArrayList<Data_TB_RecordMeds> newInsulinMaps = new ArrayList<>();

    /**
     * Filled again before every upload. put replaces existing keys, so repeated saves do not add
     * duplicate headers.
     */
    Map<String, String> headers = new HashMap<String, String>();

    /**
     * Holds the most recent MessageDialog. Each OK listener dismisses whatever dialog this field
     * holds when it is clicked.
     */
    private MessageDialog dialog;

    private DataBaseTools dataBase;



    //post result to cloud
    public void uploadRecord() {

        // Needs results to hold at least one record, since the steps below read results.get(0).
        // Both callers, the save click and ResultHandler's voice branch, add bgResult before
        // calling.
        headers.put("UserName", UserSPUtil.getUserName(this));
        headers.put("AccessToken", UserSPUtil.getAccesstoken(this));
        headers.put("AppVersion", MyApplication.appVersionTag);
        headers.put("PhoneOS", Build.VERSION.RELEASE);
        headers.put("PhoneModel", Build.MODEL);
        headers.put("PhoneID", Method.getDeviceID(context));
        headers.put("PhoneLanguage", Locale.getDefault().getLanguage());

        // Marks selected med rows under an active tag as status 1 before serialising. Rows that
        // fillResult marked inactive keep their status.
        if (results.get(0).getMedMaps().size() > 0) {

            for (int i = 0; i < results.get(0).getMedMaps().size(); i++) {
                Data_TB_RecordMeds med = results.get(0).getMedMaps().get(i);
                // The ternary chooses the flag by row type: type 1 rows follow tookMeds, and every
                // other type follows tookInsulin.
                if (med.getIsSelect() != 0 && (med.getType() == 1 ? tookMeds : tookInsulin)) {
                    med.setStatus(1);
                }
            }
        }

        // When the exercise tag is on, every exercise row is set to status 1. When it is off, the
        // rows keep the status fillResult gave them, which is 0 for the first row.
        if (results.get(0).getExerciseds().size() > 0) {

            for (int i = 0; i < results.get(0).getExerciseds().size(); i++) {
                if (exercised) {
                    results.get(0).getExerciseds().get(i).setStatus(1);
                }
            }
        }

        // Gson serializes every field of each record, including its nested med, food and exercise
        // lists, so the body carries the whole edited state.
        Gson gson = new Gson();
        String str = gson.toJson(results);

        // The JSON text is sent as an application/octet-stream body, together with the header map
        // built above.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), str);
        Call<ResponseBody> repo = requestApi.uploadBloodGlucoseData(headers, requestBody);

        // The request runs asynchronously, and its result reaches the page only as a message to
        // handler.
        repo.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure, such as no route or a timeout, is reported as 1119, which
                // ResultHandler shows as a network error dialog.
                handler.sendEmptyMessage(1119);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String responseBody = null;
                try {
                    // Retrofit returns a null body for an unsuccessful HTTP status. The
                    // NullPointerException that follows is caught below and also ends as 1119.
                    responseBody = new String(response.body().bytes());
                    JSONTokener jsonTokener = new JSONTokener(responseBody);
                    JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                    // The response must be a JSON object with an integer "errno" and a string
                    // "data" that holds nested JSON. A missing key throws JSONException and leads
                    // to 1119.
                    int errno = jsonObject.getInt("errno");
                    String data = jsonObject.getString("data");

                    // Only errno 0 goes on to store the record locally; any other value skips this
                    // block and sends 1119.
                    if (errno == 0) {

                        JSONTokener jsonParser = new JSONTokener(data);
                        JSONObject jsonObject2 = (JSONObject) jsonParser.nextValue();

                        // exercisedSaved starts true because the exercise block has no else
                        // branch, so a record with no exercise rows still counts as saved. The
                        // other three flags are set on every path below.
                        boolean bgSaved = false;
                        boolean medSaved = false;
                        boolean foodItemSaved = false;
                        boolean exercisedSaved = true;

                        // BGMaps from cloud service
                        String serverBgData = jsonObject2.getString("BgMaps");
                        JSONTokener bgParser = new JSONTokener(serverBgData);
                        JSONObject bgMap = (JSONObject) bgParser.nextValue();

                        for (int i = 0; i < results.size(); i++) {
                            // BgMaps maps each client UUID to the server UUID. getString throws if
                            // a client UUID is missing, which aborts the whole save with 1119.
                            // Each record gets its server UUID before it is inserted, and the
                            // first failed insert stops the loop with bgSaved false.
                            String bgDataUUID = bgMap.getString(results.get(i).getClientBgDataUUID());

                            results.get(i).setServiceBgDataUUID(bgDataUUID);
                            bgSaved = dataBase.addData("TABLE_TB_BGRESULT", results.get(i));

                            if (!bgSaved) {
                                break;
                            }
                        }

                        // MedMaps from cloud service
                        if (results.get(0).getMedMaps().size() > 0 ) {
                            // Only the child rows of results.get(0) are stored. Each row gets its
                            // server id from the "MedMaps_Maps" object, keyed by the row's client
                            // UUID.
                            String serverMedData = jsonObject2.getString("MedMaps_Maps");
                            JSONTokener medParser = new JSONTokener(serverMedData);
                            JSONObject medMap = (JSONObject) medParser.nextValue();

                            for (int i = 0; i < results.get(0).getMedMaps().size(); i++) {
                                String medMapIDUUID = medMap.getString(results.get(0).getMedMaps().get(i).getClientMedMapUUID());
                                results.get(0).getMedMaps().get(i).setServiceMedMapUUID(medMapIDUUID);
                                // Links the row to the server UUID assigned in the loop above, so
                                // this step must come after that loop. The record's measure time
                                // is copied in as the row's timestamp.
                                results.get(0).getMedMaps().get(i).setBgDateUUID(results.get(0).getServiceBgDataUUID());
                                results.get(0).getMedMaps().get(i).setTs(results.get(0).getMeasureTime());

                                medSaved = dataBase.addData("TABLE_TB_RECORDMEDS", results.get(0).getMedMaps().get(i));
                                if (!medSaved) {
                                    break;
                                }
                            }
                        } else {
                            medSaved = true;
                        }

                        // FoodItem from cloud service
                        if (results.get(0).getFoodDatas().size() > 0 ) {
                            String serverFoodData = jsonObject2.getString("FoodMaps");
                            JSONTokener foodParser = new JSONTokener(serverFoodData);
                            JSONObject foodMap = (JSONObject) foodParser.nextValue();

                            // Same as the medication rows: the server id comes from FoodMaps,
                            // keyed by the client UUID fillResult built ("food" + row number +
                            // record UUID), and the row is linked to the record's server UUID and
                            // measure time.
                            for (int i = 0; i < results.get(0).getFoodDatas().size(); i++) {
                                String foodIDUUID = foodMap.getString(results.get(0).getFoodDatas().get(i).getClientFoodDataUUID());
                                results.get(0).getFoodDatas().get(i).setServiceFoodDataUUID(foodIDUUID);
                                results.get(0).getFoodDatas().get(i).setBgDataId(results.get(0).getServiceBgDataUUID());
                                results.get(0).getFoodDatas().get(i).setTs(results.get(0).getMeasureTime());

                                foodItemSaved = dataBase.addData("TABLE_TB_FOOD", results.get(0).getFoodDatas().get(i));
                                if (!foodItemSaved) {
                                    break;
                                }
                            }
                        } else {
                            foodItemSaved = true;
                        }

                        // Exercised
                        if (results.get(0).getExerciseds().size() > 0 ) {
                            // Exercise rows get a server id and the record link from
                            // ExercisedsMaps but no timestamp. A failed insert sets exercisedSaved
                            // false and stops the loop.
                            String serverExercisedData = jsonObject2.getString("ExercisedsMaps");
                            JSONTokener exercisedParser = new JSONTokener(serverExercisedData);
                            JSONObject exercisedMap = (JSONObject) exercisedParser.nextValue();

                            for (int i = 0; i < results.get(0).getExerciseds().size(); i++) {
                                String exercisedIDUUID = exercisedMap.getString(results.get(0).getExerciseds().get(i).getClientExercisedDataUUID());
                                results.get(0).getExerciseds().get(i).setServiceExercisedDataUUID(exercisedIDUUID);
                                results.get(0).getExerciseds().get(i).setBGDataID(results.get(0).getServiceBgDataUUID());

                                exercisedSaved = dataBase.addData("TABLE_TB_EXERCISED", results.get(0).getExerciseds().get(i));
                                if (!exercisedSaved) {
                                    break;
                                }
                            }
                        }


                        // After every insert succeeds, the row matching this client id with an
                        // empty BGRESULT_UUID is deleted. 1118 is sent only when that delete
                        // reports success; if it fails, no message is sent at all.
                        if (bgSaved && medSaved && foodItemSaved && exercisedSaved) {

                            boolean delete = dataBase.deleteData("TABLE_TB_BGRESULT",
                                    "BGRESULT_CLIENTID = '"  + bgResult.getClientBgDataUUID() + "' AND BGRESULT_UUID = ''");
                            if (delete) {
                                handler.sendEmptyMessage(1118);
                            }
                            return;

                        } else {
                            handler.sendEmptyMessage(1119);
                            return;
                        }
                    }
                    //failed for cloud
                    handler.sendEmptyMessage(1119);

                } catch (Exception ex) {
                    // Every exception in parsing or storing, including JSON errors and the
                    // null-body case, ends as 1119.
                    ex.printStackTrace();
                    handler.sendEmptyMessage(1119);
                }
            }
        });
    }



    /**
     * Copies the page's UI state into the given record and returns that same object: tag statuses,
     * exercise row, note, meal-time tag, medication and insulin rows, food rows and carb total. It
     * edits the shared lists and food objects in place, so the changes carry into uploadRecord and
     * into any later save.
     */
    private Data_TB_BGResult fillResult(Data_TB_BGResult bgResult) {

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

        // A local alias of the field. The branch below that builds a new list rebinds only this
        // local, so the new row reaches bgResult while the field list stays empty.
        ArrayList<Data_TB_Exercised> exerciseds = this.exerciseds;

        if (exercised) {
            bgResult.setExercisedStatus(1);
            // An existing first row is updated in place. Its duration is overwritten only when
            // done2 confirmed a non-zero value; for example, a stored 45 min stays 45 if the
            // picker was never confirmed.
            if (exerciseds.size() > 0) {
                exerciseds.get(0).setStatus(1);
                exerciseds.get(0).setIntensity(exercisedEntryLayout.getIntensity());
                if (exercisedDuration != 0) {
                    exerciseds.get(0).setDuration(exercisedDuration);
                }
                exerciseds.get(0).setIsActive(1);
            } else {
                // With no stored row, a row is created only when a duration was confirmed, so the
                // tag on with duration 0 leaves the list empty.
                if (exercisedDuration != 0) {
                    exerciseds = new ArrayList<>();
                    Data_TB_Exercised exercised = new Data_TB_Exercised();
                    exercised.setUserID(UserSPUtil.getUserID(this));
                    exercised.setBGDataID("");
                    exercised.setServiceExercisedDataUUID("");
                    exercised.setClientExercisedDataUUID("");
                    exercised.setIntensity(exercisedEntryLayout.getIntensity());
                    exercised.setDuration(exercisedDuration);
                    exercised.setIsActive(1);
                    exercised.setStatus(1);
                    exerciseds.add(exercised);
                }
            }
        } else {
            // Turning exercise off keeps the stored first row in the list and sets its status to
            // 0.
            bgResult.setExercisedStatus(0);
            if (exerciseds.size() > 0) {
                exerciseds.get(0).setStatus(0);
            }
        }
        bgResult.setExerciseds(exerciseds);

        bgResult.setNote(memoLayout.getNote());
        bgResult.setMeasureTimeTag(measureTimeTag);

        // Rows with an empty client UUID are treated as new. They get status and active flags of 1
        // and a client UUID made from "medicine", the index and the record's client UUID; index 2
        // with record UUID X gives "medicine2X". Existing rows that are deselected (isSelect 0)
        // get status 0, and selected ones keep theirs.
        ArrayList<Data_TB_RecordMeds> medicinesMaps = addMedicineLayout.getMedicinesMaps2();
        for (int i = 0; i < medicinesMaps.size(); i ++) {
            if (medicinesMaps.get(i).getClientMedMapUUID().equals("")) {
                medicinesMaps.get(i).setStatus(1);
                medicinesMaps.get(i).setIsActive(1);
                medicinesMaps.get(i).setClientMedMapUUID("medicine" + i + bgResult.getClientBgDataUUID());
                medicinesMaps.get(i).setServiceMedMapUUID("");
                medicinesMaps.get(i).setBgDateUUID(bgResult.getServiceBgDataUUID());
            } else {
                if (medicinesMaps.get(i).getIsSelect() == 0) {
                    medicinesMaps.get(i).setStatus(0);
                }
            }
        }

        // Same rules for insulin rows, with the "insulin" prefix. Indices restart at 0 here, and
        // the different prefix keeps these client UUIDs apart from the medication ones.
        ArrayList<Data_TB_RecordMeds> insulinsMaps = addInsulinLayout.getInsulinsMaps2();
        for (int i = 0; i < insulinsMaps.size(); i ++) {

            if (insulinsMaps.get(i).getClientMedMapUUID().equals("")) {
                insulinsMaps.get(i).setStatus(1);
                insulinsMaps.get(i).setIsActive(1);
                insulinsMaps.get(i).setClientMedMapUUID("insulin" + i + bgResult.getClientBgDataUUID());
                insulinsMaps.get(i).setServiceMedMapUUID("");
                insulinsMaps.get(i).setBgDateUUID(bgResult.getServiceBgDataUUID());
            } else {
                if (insulinsMaps.get(i).getIsSelect() == 0) {
                    insulinsMaps.get(i).setStatus(0);
                }
            }
        }

        // The combined list: a tag that is on contributes the layout's current rows, and a tag
        // that is off contributes the stored rows with status 0. Example: meds off and insulin on
        // gives stored medicines at status 0 followed by the layout's insulin rows.
        savedMedMaps.clear();
        if (tookMeds) {
            savedMedMaps.addAll(medicinesMaps);
        } else {

            for (int i = 0; i < medicines.size();i++) {
                medicines.get(i).setStatus(0);
            }
            savedMedMaps.addAll(medicines);
        }

        if (tookInsulin) {
            savedMedMaps.addAll(insulinsMaps);
        } else {

            for (int i = 0; i < insulins.size();i++) {
                insulins.get(i).setStatus(0);
            }

            savedMedMaps.addAll(insulins);
        }

        // The field list itself is handed to the record, so the clear() at the next fillResult
        // also empties the list that bgResult already holds.
        bgResult.setMedMaps(savedMedMaps);

        // total adds up the weights of the visible rows (1 to foodCount) and is stored as a
        // string; weights 20, 0 and 15 with foodCount 3 give "35". A foodCount outside 1–5 matches
        // no case, which leaves no food rows and a carb value of "0".
        int total = 0;
        ArrayList<Data_TB_Food> foodDatas = new ArrayList<>();
        // Each case repeats the same steps for rows 1 through foodCount. Row n gets client UUID
        // "food" + n + record client UUID, status and active 1, an empty server id, and the name
        // and weight from tag layout n.
        switch (foodCount) {

            case 1:
                food1.setClientFoodDataUUID("food1" + bgResult.getClientBgDataUUID());
                food1.setStatus(1);
                food1.setIsActive(1);
                food1.setFoodName(foodTags1.getFoodName());
                food1.setFoodWeight(foodTags1.getFoodWeight());
                food1.setServiceFoodDataUUID("");

                // A row is sent only if it has a photo path, a name or a non-zero weight.
                // getFoodPath must not be null, because equals is called on it.
                if (!food1.getFoodPath().equals("") || !food1.getFoodName().equals("") || food1.getFoodWeight() != 0) {
                    foodDatas.add(food1);
                }
                total = food1.getFoodWeight();

                break;

            case 2:
                food1.setClientFoodDataUUID("food1" + bgResult.getClientBgDataUUID());
                food1.setStatus(1);
                food1.setIsActive(1);
                food1.setFoodName(foodTags1.getFoodName());
                food1.setFoodWeight(foodTags1.getFoodWeight());
                food1.setServiceFoodDataUUID("");

                if (!food1.getFoodPath().equals("") || !food1.getFoodName().equals("") || food1.getFoodWeight() != 0) {
                    foodDatas.add(food1);
                }

                food2.setClientFoodDataUUID("food2" + bgResult.getClientBgDataUUID());
                food2.setStatus(1);
                food2.setIsActive(1);
                food2.setFoodName(foodTags2.getFoodName());
                food2.setFoodWeight(foodTags2.getFoodWeight());
                food2.setServiceFoodDataUUID("");

                if (!food2.getFoodPath().equals("") || !food2.getFoodName().equals("") || food2.getFoodWeight() != 0) {
                    foodDatas.add(food2);
                }
                total = food1.getFoodWeight() + food2.getFoodWeight();

                break;

            case 3:
                food1.setClientFoodDataUUID("food1" + bgResult.getClientBgDataUUID());
                food1.setStatus(1);
                food1.setIsActive(1);
                food1.setFoodName(foodTags1.getFoodName());
                food1.setFoodWeight(foodTags1.getFoodWeight());
                food1.setServiceFoodDataUUID("");

                if (!food1.getFoodPath().equals("") || !food1.getFoodName().equals("") || food1.getFoodWeight() != 0) {
                    foodDatas.add(food1);
                }

                food2.setClientFoodDataUUID("food2" + bgResult.getClientBgDataUUID());
                food2.setStatus(1);
                food2.setIsActive(1);
                food2.setFoodName(foodTags2.getFoodName());
                food2.setFoodWeight(foodTags2.getFoodWeight());
                food2.setServiceFoodDataUUID("");

                if (!food2.getFoodPath().equals("") || !food2.getFoodName().equals("") || food2.getFoodWeight() != 0) {
                    foodDatas.add(food2);
                }

                food3.setClientFoodDataUUID("food3" + bgResult.getClientBgDataUUID());
                food3.setStatus(1);
                food3.setIsActive(1);
                food3.setFoodName(foodTags3.getFoodName());
                food3.setFoodWeight(foodTags3.getFoodWeight());
                food3.setServiceFoodDataUUID("");

                if (!food3.getFoodPath().equals("") || !food3.getFoodName().equals("") || food3.getFoodWeight() != 0) {
                    foodDatas.add(food3);
                }
                total = food1.getFoodWeight() + food2.getFoodWeight() + food3.getFoodWeight();

                break;
            case 4:
                food1.setClientFoodDataUUID("food1" + bgResult.getClientBgDataUUID());
                food1.setStatus(1);
                food1.setIsActive(1);
                food1.setFoodName(foodTags1.getFoodName());
                food1.setFoodWeight(foodTags1.getFoodWeight());
                food1.setServiceFoodDataUUID("");

                if (!food1.getFoodPath().equals("") || !food1.getFoodName().equals("") || food1.getFoodWeight() != 0) {
                    foodDatas.add(food1);
                }

                food2.setClientFoodDataUUID("food2" + bgResult.getClientBgDataUUID());
                food2.setStatus(1);
                food2.setIsActive(1);
                food2.setFoodName(foodTags2.getFoodName());
                food2.setFoodWeight(foodTags2.getFoodWeight());
                food2.setServiceFoodDataUUID("");

                if (!food2.getFoodPath().equals("") || !food2.getFoodName().equals("") || food2.getFoodWeight() != 0) {
                    foodDatas.add(food2);
                }

                food3.setClientFoodDataUUID("food3" + bgResult.getClientBgDataUUID());
                food3.setStatus(1);
                food3.setIsActive(1);
                food3.setFoodName(foodTags3.getFoodName());
                food3.setFoodWeight(foodTags3.getFoodWeight());
                food3.setServiceFoodDataUUID("");

                if (!food3.getFoodPath().equals("") || !food3.getFoodName().equals("") || food3.getFoodWeight() != 0) {
                    foodDatas.add(food3);
                }

                food4.setClientFoodDataUUID("food4" + bgResult.getClientBgDataUUID());
                food4.setStatus(1);
                food4.setIsActive(1);
                food4.setFoodName(foodTags4.getFoodName());
                food4.setFoodWeight(foodTags4.getFoodWeight());
                food4.setServiceFoodDataUUID("");

                if (!food4.getFoodPath().equals("") || !food4.getFoodName().equals("") || food4.getFoodWeight() != 0) {
                    foodDatas.add(food4);
                }
                total = food1.getFoodWeight() + food2.getFoodWeight() + food3.getFoodWeight() + food4.getFoodWeight();
                break;

            case 5:
                food1.setClientFoodDataUUID("food1" + bgResult.getClientBgDataUUID());
                food1.setStatus(1);
                food1.setIsActive(1);
                food1.setFoodName(foodTags1.getFoodName());
                food1.setFoodWeight(foodTags1.getFoodWeight());
                food1.setServiceFoodDataUUID("");

                if (!food1.getFoodPath().equals("") || !food1.getFoodName().equals("") || food1.getFoodWeight() != 0) {
                    foodDatas.add(food1);
                }

                food2.setClientFoodDataUUID("food2" + bgResult.getClientBgDataUUID());
                food2.setStatus(1);
                food2.setIsActive(1);
                food2.setFoodName(foodTags2.getFoodName());
                food2.setFoodWeight(foodTags2.getFoodWeight());
                food2.setServiceFoodDataUUID("");

                if (!food2.getFoodPath().equals("") || !food2.getFoodName().equals("") || food2.getFoodWeight() != 0) {
                    foodDatas.add(food2);
                }

                food3.setClientFoodDataUUID("food3" + bgResult.getClientBgDataUUID());
                food3.setStatus(1);
                food3.setIsActive(1);
                food3.setFoodName(foodTags3.getFoodName());
                food3.setFoodWeight(foodTags3.getFoodWeight());
                food3.setServiceFoodDataUUID("");

                if (!food3.getFoodPath().equals("") || !food3.getFoodName().equals("") || food3.getFoodWeight() != 0) {
                    foodDatas.add(food3);
                }

                food4.setClientFoodDataUUID("food4" + bgResult.getClientBgDataUUID());
                food4.setStatus(1);
                food4.setIsActive(1);
                food4.setFoodName(foodTags4.getFoodName());
                food4.setFoodWeight(foodTags4.getFoodWeight());
                food4.setServiceFoodDataUUID("");

                if (!food4.getFoodPath().equals("") || !food4.getFoodName().equals("") || food4.getFoodWeight() != 0) {
                    foodDatas.add(food4);
                }

                food5.setClientFoodDataUUID("food5" + bgResult.getClientBgDataUUID());
                food5.setStatus(1);
                food5.setIsActive(1);
                food5.setFoodName(foodTags5.getFoodName());
                food5.setFoodWeight(foodTags5.getFoodWeight());
                food5.setServiceFoodDataUUID("");

                if (!food5.getFoodPath().equals("") || !food5.getFoodName().equals("") || food5.getFoodWeight() != 0) {
                    foodDatas.add(food5);
                }
                total = food1.getFoodWeight() + food2.getFoodWeight() + food3.getFoodWeight() + food4.getFoodWeight() + food5.getFoodWeight();
                break;
        }

        bgResult.setFoodDatas(foodDatas);
        bgResult.setCarb(total+"");

        Gson gson = new Gson();
        String str = gson.toJson(bgResult);
        return bgResult;
    }

    /**
     * hide keyboard on touching outside
     */
    private void hideKeyboard(IBinder windowToken) {
        // Skips a null token, which a view not attached to a window returns. HIDE_NOT_ALWAYS
        // leaves the keyboard up if it was shown with SHOW_FORCED.
        if (windowToken != null) {
            InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checks only the first touch-down of each gesture. The event is always passed on to
        // super, so the tap still reaches its target after the keyboard is hidden.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideEditText(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch falls outside its
     * window rectangle. A null or non-EditText focus returns false and leaves the keyboard alone.
     */
    private boolean isTouchOutsideEditText(View v, MotionEvent event) {
        if ((v != null) && (v instanceof EditText)) {
            int location[] = {0, 0};
            v.getLocationInWindow(location);

            int left = location[0];
            int top = location[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // The bounds are strict, so a touch exactly on an edge counts as outside. Example: an
            // EditText at (100, 400) that is 300×80 contains x from 101 to 399 and y from 401 to
            // 479.
            return !((event.getX() > left) && (event.getX() < right)
                    && (event.getY() > top) && (event.getY() < bottom));
        }
        return false;
    }


    /**
     * Replaces the dialog field on each call, so the OK button closes the dialog created most
     * recently.
     */
    public void showErrorDialog(String str) {

        dialog = new MessageDialog(this);
        dialog.setMessage(str);
        dialog.setPositiveButton(getResources().getString(R.string.OK), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Empty: this page's upload, photo and voice results are handled by ResultHandler instead.
     */
    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {
    }

    @Override
    protected void initLayout() {
        // Sets the layout and sends a screen view to the analytics tracker before binding views.
        // The scroll view is reset to the top.
        setContentView(R.layout.activity_resultpage);
        mTracker.setScreenName("ResultPage");
        mTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        scrollView.scrollTo(0, 0);
        lowLayout = (RelativeLayout) findViewById(R.id.low_rel);
        bgValueLayout = (RelativeLayout) findViewById(R.id.bgvalue_rel);
        deleteText = (TextView) findViewById(R.id.delete_txt);
        deleteLayout = (RelativeLayout) findViewById(R.id.delete_rel);
        cancelLayout = (RelativeLayout) findViewById(R.id.cancel_rel);
        memoLayout = (ResultPageMemoLayout) findViewById(R.id.Memo);
        saveLayout = (RelativeLayout) findViewById(R.id.save_rel);
        bgValueText = (TextView) findViewById(R.id.bgresult_value);
        doneText2 = (TextView) findViewById(R.id.done2);
        hourPicker = (NumberPicker) findViewById(R.id.hourPicker);
        minPicker = (NumberPicker) findViewById(R.id.minPicker);
        foodTags1 = (FoodTagsLayout1) findViewById(R.id.foodtag1);
        rangeMsgText = (TextView) findViewById(R.id.targetrangemsg_txt);
        rangeText = (TextView) findViewById(R.id.targetrange_txt);
        backgroundLayout = (RelativeLayout) findViewById(R.id.background_rel);
        titleLayout = (RelativeLayout) findViewById(R.id.title_rel);
        ovalLayout = (RelativeLayout) findViewById(R.id.ovalbackground_rel);

        tookMedsLayout = (RelativeLayout) findViewById(R.id.tookmeds_rel);
        tookInsulinLayout = (RelativeLayout) findViewById(R.id.tookinsulin_rel);
        exercisedLayout = (RelativeLayout) findViewById(R.id.exercised_rel);

        medsImage = (ImageView) findViewById(R.id.meds_img);
        insulinImage = (ImageView) findViewById(R.id.insulin_img);
        exercisedImage = (ImageView) findViewById(R.id.exercised_img);

        tookMedsText = (TextView) findViewById(R.id.tookmeds_txt);
        tookInsulinText = (TextView) findViewById(R.id.tookinsulin_txt);
        exercisedText = (TextView) findViewById(R.id.exercised_txt);

        measureTimeText = (TextView) findViewById(R.id.measure_time_txt);
        saveText = (TextView) findViewById(R.id.save_txt);
        mealTypeText = (TextView) findViewById(R.id.mealtype_txt);
        unitText = (TextView) findViewById(R.id.unit_txt);

        addInsulinLayout = (ResultPageAddInsulinLayout) findViewById(R.id.addinsulin);
        addMedicineLayout = (ResultPageAddMedicineLayout) findViewById(R.id.addmedicine);
        exercisedEntryLayout = (ResultPageExercisedLayout) findViewById(R.id.exercised);

        foodTags2 = (FoodTagsLayout2) findViewById(R.id.foodtag2);
        foodTags3 = (FoodTagsLayout3) findViewById(R.id.foodtag3);
        foodTags4 = (FoodTagsLayout4) findViewById(R.id.foodtag4);
        foodTags5 = (FoodTagsLayout5) findViewById(R.id.foodtag5);

        loopView = (LoopView) findViewById(R.id.loopView);
        overlayLayout = (RelativeLayout) findViewById(R.id.overlay);
        mealTypeLoop = (LinearLayout) findViewById(R.id.mealtype_loop);

        changeMealTypeLayout = (RelativeLayout) findViewById(R.id.changemealtype);

        okText = (TextView) findViewById(R.id.tv_ok);
        datetimePicker = (LinearLayout) findViewById(R.id.datetime_picker);

        measureTimeLayout = (RelativeLayout) findViewById(R.id.measure_time_rel);

        doneText = (TextView) findViewById(R.id.done);
        exercisedPicker = (LinearLayout) findViewById(R.id.exercised_picker);
        foodTag0Layout = (RelativeLayout) findViewById(R.id.foodtag0);


        // The duration picker, the meal-type wheel and the shared overlay start hidden;
        // showOverlay and onClick make them visible when needed.
        datetimePicker.setVisibility(View.GONE);
        exercisedPicker.setVisibility(View.GONE);
        mealTypeLoop.setVisibility(View.GONE);
        overlayLayout.setVisibility(View.GONE);

        deleteLayout.setOnClickListener(this);
        tookMedsLayout.setOnClickListener(this);
        tookInsulinLayout.setOnClickListener(this);
        exercisedLayout.setOnClickListener(this);
        changeMealTypeLayout.setOnClickListener(this);
        overlayLayout.setOnClickListener(this);
        okText.setOnClickListener(this);
        doneText.setOnClickListener(this);
        doneText2.setOnClickListener(this);
        saveLayout.setOnClickListener(this);
        cancelLayout.setOnClickListener(this);

        // These sections are made visible here only so that measureLayouts can measure their full
        // heights; it hides them again afterwards. That order has to be kept.
        addInsulinLayout.setVisibility(View.VISIBLE);
        addMedicineLayout.setVisibility(View.VISIBLE);
        exercisedEntryLayout.setVisibility(View.VISIBLE);
        foodTags2.setVisibility(View.VISIBLE);

        exercisedEntryLayout.bindActivity(this);
        // The connection state is read once here, and the medicine and insulin layouts receive its
        // negation, true when offline. Later network checks in logic and on save query the
        // connection again.
        networkConnected = Method.isNetworkConnected(this);
        addMedicineLayout.bindActivity(this, !networkConnected);
        addInsulinLayout.bindActivity(this, !networkConnected);

        foodTags1.bindActivity(this);
        foodTags2.bindActivity(this);
        foodTags3.setActivity(this);
        foodTags4.setActivity(this);
        foodTags5.setActivity(this);

        // Zero-pads single digits so that 5 shows as "05". The minute picker uses the same
        // formatter.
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
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                hour = newVal;
            }
        });
        // Hours range from 0 to 23 and minutes from 0 to 59, so done2 can produce at most 23 × 60
        // + 59 = 1439 minutes.
        hourPicker.setMaxValue(23);
        hourPicker.setMinValue(0);
        hourPicker.setValue(hour);

        minPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                String tmpStr = String.valueOf(value);
                if (value < 10) {
                    tmpStr = "0" + tmpStr;
                }
                return tmpStr;
            }
        });
        minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                minute = newVal;
            }
        });
        minPicker.setMaxValue(59);
        minPicker.setMinValue(0);
        minPicker.setValue(minute);

        // Tapping the exercise duration text logs an event and opens the overlay and duration
        // picker through the static showOverlay.
        exercisedEntryLayout.getExercisedTime().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("click_event").setAction("Result_ExerciseDuration").build());
                PoorNetworkResultPage.showOverlay();
            }
        });
    }

    @Override
    protected void logic() {

        // Creates the database, cloud helper, handler and API client before anything reads them;
        // uploadRecord and the photo flows rely on all four.
        dataBase = new DataBaseTools(this);
        cloudBG = new CommCloudBG(this);
        handler = new PoorNetworkResultPage.ResultHandler(this);
        requestApi = NetManager.getInstance().getRequestApi();

        // Threshold values are read once per page. Changing the range elsewhere does not affect a
        // page that is already open.
        preMin = SPManager.getBgRange().getPreMin();
        preMax = SPManager.getBgRange().getPreMax();
        preLow = SPManager.getBgRange().getPreLow();
        postMin = SPManager.getBgRange().getPostMin();
        postMax = SPManager.getBgRange().getPostMax();
        postLow = SPManager.getBgRange().getPostLow();

        results = new ArrayList<>();
        // The order matters. loadMeasureData sets bgResult, the tag and the value text that the
        // following steps read. measureLayouts must record heights before the restore steps
        // animate sections. restoreTagStates fills the lists and flags that restoreMedsAndInsulin
        // and restoreExercise check.
        loadMeasureData();
        showMeasureTime();
        measureLayouts();
        initMealTypes();
        restoreTagStates();
        restoreMedsAndInsulin();
        restoreExercise();
        loadFoodPhotos();



        memoLayout.setNote(bgResult.getNote());

        // Voice loading runs only when the record has a local voice path.
        if (!bgResult.getVoiceAttachPath().equals("")) {
            loadVoice();
        }

        // Each tap reveals the next hidden food row, using the height measured from foodTags2, and
        // raises foodCount. At 5 the default branch ignores further taps; for example, at
        // foodCount 2 a tap reveals foodTags3 and sets it to 3.
        foodTags1.addFoodLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (foodCount) {

                    case 1:
                        HiddenAnimUtils.newInstance(PoorNetworkResultPage.this, foodTags2, Method.px2dip(context,
                                foodHeight)).toggle();
                        foodCount = 2;
                        break;

                    case 2:
                        HiddenAnimUtils.newInstance(PoorNetworkResultPage.this, foodTags3, Method.px2dip(context,
                                foodHeight)).toggle();
                        foodCount = 3;
                        break;

                    case 3:
                        HiddenAnimUtils.newInstance(PoorNetworkResultPage.this, foodTags4, Method.px2dip(context,
                                foodHeight)).toggle();
                        foodCount = 4;
                        break;

                    case 4:
                        HiddenAnimUtils.newInstance(PoorNetworkResultPage.this, foodTags5, Method.px2dip(context,
                                foodHeight)).toggle();
                        foodCount = 5;
                        break;

                    default:
                        break;
                }
            }
        });

        // The connection is checked again here. Offline, a placeholder replaces the first food row
        // and the memo gets status false.
        if (Method.isNetworkConnected(this)) {
            foodTag0Layout.setVisibility(View.GONE);
            foodTags1.setVisibility(View.VISIBLE);
            memoLayout.setStatus(true);
        } else {
            foodTag0Layout.setVisibility(View.VISIBLE);
            foodTags1.setVisibility(View.GONE);
            memoLayout.setStatus(false);
        }
    }

    private void loadMeasureData() {

        // The record is looked up by the client id passed in the intent. Every later step reads
        // bgResult, so the lookup has to return a record.
        Intent intent = getIntent();
        clientId = intent.getStringExtra("ClientId");

        bgResult = HistoryDataQuery.getInstance(this).getBgResultByClientId(clientId);

        // The cast truncates, so 123.7 becomes 123. Values under 20 show the low layout instead of
        // the number.
        bgValue = (int) bgResult.getMeasureValue();
        if (bgValue < 20) {
            lowLayout.setVisibility(View.VISIBLE);
            bgValueLayout.setVisibility(View.GONE);
        } else {
            lowLayout.setVisibility(View.GONE);
            bgValueLayout.setVisibility(View.VISIBLE);
        }

        measureTimeTag = bgResult.getMeasureTimeTag();
        // Tags 2, 4, 6 and 8 are after-meal (afterMeal 1), and every other listed tag uses the
        // pre-meal thresholds. An unlisted tag leaves mealTypeName and afterMeal at their current
        // values.
        switch (measureTimeTag) {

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

        // The unit string chooses how the value and range are written. Any unit other than mg/dL
        // or mmol/L returns here, leaving both texts unset and unitIndex at 0.
        String str = SPManager.getUnit().getBloodSugar();
        unitText.setText(str);
        if (str.equals("mg/dL")) {
            unitIndex = 0;
            bgValueText.setText("" + bgValue);

            if (afterMeal == 0) {
                rangeText.setText("(" + preMin + " - " + preMax + " mg/dL)");
            } else {
                rangeText.setText("(" + postMin + " - " + postMax + " mg/dL)");
            }

        } else if (str.equals("mmol/L")) {
            unitIndex = 1;
            bgValueText.setText("" + Method.getBgmgTommlo(bgValue));

            if (afterMeal == 0) {
                rangeText.setText("(" + Method.getBgmgTommlo(preMin) + " - "
                        + Method.getBgmgTommlo(preMax) + " mmol/L)");
            } else {
                rangeText.setText("(" + Method.getBgmgTommlo(postMin) + " - "
                        + Method.getBgmgTommlo(postMax) + " mmol/L)");
            }

        } else {
            return;
        }
    }

    private void showMeasureTime() {

        // The measure time is stored in seconds and multiplied by 1000 to get milliseconds. The
        // time uses a 12-hour clock with an AM/PM marker.
        measureDate = new Date(bgResult.getMeasureTime() * 1000L);
        dateString = Method.getDateString(measureDate, "MM/dd/yyyy");
        timeString = Method.getDateString(measureDate, "hh:mm aa");
        measureTimeText.setText(dateString+" "+timeString);

        refreshRangeStyle();

        mealTypeText.setText(mealTypeName);

    }

    private void measureLayouts() {

        AndroidBug5497Workaround.assistActivity(this);

        // UNSPECIFIED lets each section report the full height of its content. Only the measured
        // heights are kept; the sections are hidden again below.
        final int sweepSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        final int sweepSpec2 = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        final int sweepSpec3 = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        addInsulinLayout.measure(sweepSpec, sweepSpec2);

        insulinHeight = addInsulinLayout.getMeasuredHeight();

        addMedicineLayout.measure(sweepSpec, sweepSpec2);
        medsHeight = addMedicineLayout.getMeasuredHeight();

        exercisedEntryLayout.measure(sweepSpec, sweepSpec2);
        exercisedHeight = exercisedEntryLayout.getMeasuredHeight();

        foodTags2.measure(sweepSpec, sweepSpec2);
        foodHeight = foodTags2.getMeasuredHeight();

        // Hidden after measuring so that the restore steps and the tag toggles can expand them
        // from zero with the stored heights.
        addInsulinLayout.setVisibility(View.GONE);
        addMedicineLayout.setVisibility(View.GONE);
        exercisedEntryLayout.setVisibility(View.GONE);
        foodTags2.setVisibility(View.GONE);
    }

    private void initMealTypes(){

        // This order must match the tag numbers: position 0 is tag 1 and position 10 is tag 11.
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
        // The wheel opens on the stored tag, for example tag 6 at position 5, and does not wrap
        // past its ends.
        loopView.setCurrentPosition(measureTimeTag - 1);
        loopView.setNotLoop();
        loopView.setItemsVisibleCount(7);
        // Each selection updates the label, the tag and afterMeal at once, but the range text and
        // colors change only when tv_ok is pressed.
        loopView.setListener(new LoopItemListener() {
            @Override
            public void onItemSelected(int paramInt) {
                mealTypeName = mealTypeNames.get(paramInt);
                mealTypeText.setText(mealTypeName);
                measureTimeTag = paramInt + 1;
                // Positions 1, 3, 5 and 7, which are tags 2, 4, 6 and 8, are after-meal; this
                // matches loadMeasureData's switch.
                switch (paramInt) {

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

                    default:
                        break;
                }
            }
        });
    }

    public void refreshRangeStyle() {

        // Works from the displayed text, not bgValue, so in mmol/L the value is compared with
        // converted thresholds. A text of "0" or empty gets the neutral style with the range
        // hidden.
        if (bgValueText.getText().toString().equals("0") || bgValueText.getText().toString().equals("")) {

            showNoRangeStyle();

        } else {

            // For each threshold set: above max is high, max to min inclusive is in range, below
            // min down to low inclusive is low, and below low is very low. With preMin 70, preMax
            // 130 and preLow 50: 140 is high, 130 in range, 60 low and 45 very low.
            if (unitIndex == 0) {

                if (afterMeal == 1) {

                    if (Float.parseFloat(bgValueText.getText().toString()) > postMax) {
                        showHighStyle();
                    } else if (Float.parseFloat(bgValueText.getText().toString()) <= postMax && Float.parseFloat(bgValueText.getText().toString()) >= postMin) {
                        showInRangeStyle();
                    } else if (Float.parseFloat(bgValueText.getText().toString()) < postMin && Float.parseFloat(bgValueText.getText().toString()) >= postLow) {
                        showLowStyle();
                    } else if (Float.parseFloat(bgValueText.getText().toString()) < postLow) {
                        showVeryLowStyle();
                    }

                } else {

                    if (Float.parseFloat(bgValueText.getText().toString()) > preMax) {
                        showHighStyle();
                    } else if (Float.parseFloat(bgValueText.getText().toString()) <= preMax && Float.parseFloat(bgValueText.getText().toString()) >= preMin) {
                        showInRangeStyle();
                    } else if (Float.parseFloat(bgValueText.getText().toString()) < preMin && Float.parseFloat(bgValueText.getText().toString()) >= preLow) {
                        showLowStyle();
                    } else if (Float.parseFloat(bgValueText.getText().toString()) < preLow) {
                        showVeryLowStyle();
                    }
                }

            } else {

                if (afterMeal == 1) {
                    // Each threshold goes through the same Method.getBgmgTommlo conversion as the
                    // displayed value, so both sides of each comparison are in mmol/L.
                    if (Float.parseFloat(bgValueText.getText().toString()) > Method.getBgmgTommlo(postMax)) {
                        showHighStyle();

                    } else if (Float.parseFloat(bgValueText.getText().toString()) <= Method.getBgmgTommlo(postMax) &&
                            Float.parseFloat(bgValueText.getText().toString()) >= Method.getBgmgTommlo(postMin)) {
                        showInRangeStyle();

                    } else if (Float.parseFloat(bgValueText.getText().toString()) < Method.getBgmgTommlo(postMin) &&
                            Float.parseFloat(bgValueText.getText().toString()) >= Method.getBgmgTommlo(postLow)) {
                        showLowStyle();

                    } else if (Float.parseFloat(bgValueText.getText().toString()) < Method.getBgmgTommlo(postLow)) {
                        showVeryLowStyle();

                    }

                } else {
                    if (Float.parseFloat(bgValueText.getText().toString()) > Method.getBgmgTommlo(preMax)) {
                        showHighStyle();

                    } else if (Float.parseFloat(bgValueText.getText().toString()) <= Method.getBgmgTommlo(preMax) &&
                            Float.parseFloat(bgValueText.getText().toString()) >= Method.getBgmgTommlo(preMin)) {
                        showInRangeStyle();

                    } else if (Float.parseFloat(bgValueText.getText().toString()) < Method.getBgmgTommlo(preMin) &&
                            Float.parseFloat(bgValueText.getText().toString()) >= Method.getBgmgTommlo(preLow)) {
                        showLowStyle();

                    } else if (Float.parseFloat(bgValueText.getText().toString()) < Method.getBgmgTommlo(preLow)) {
                        showVeryLowStyle();

                    }
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private void showNoRangeStyle() {

        // The neutral style hides both range texts; every other style shows them.
        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.igluco_blue));
        titleLayout.setBackgroundColor(getResources().getColor(R.color.igluco_blue));
        ovalLayout.setBackground(getResources().getDrawable(R.drawable.shape_radius_blue));
        rangeMsgText.setVisibility(View.GONE);
        rangeText.setVisibility(View.GONE);
    }

    @SuppressLint("NewApi")
    private void showInRangeStyle() {

        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.igluco_green));
        titleLayout.setBackgroundColor(getResources().getColor(R.color.igluco_green));
        ovalLayout.setBackground(getResources().getDrawable(R.drawable.shape_radius_green));
        rangeMsgText.setVisibility(View.VISIBLE);
        rangeText.setVisibility(View.VISIBLE);
        rangeMsgText.setText(getResources().getString(R.string.within_target_range));
        rangeMsgText.setTextColor(getResources().getColor(R.color.igluco_green));
    }

    @SuppressLint("NewApi")
    private void showHighStyle() {

        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.igluco_yellow));
        titleLayout.setBackgroundColor(getResources().getColor(R.color.igluco_yellow));
        ovalLayout.setBackground(getResources().getDrawable(R.drawable.shape_radius_yellow));
        rangeMsgText.setVisibility(View.VISIBLE);
        rangeText.setVisibility(View.VISIBLE);
        rangeMsgText.setText(getResources().getString(R.string.higher_than_target));
        rangeMsgText.setTextColor(getResources().getColor(R.color.igluco_yellow));
    }

    @SuppressLint("NewApi")
    private void showLowStyle() {

        // Low and very low share the same message and differ only in colors and oval drawable.
        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.igluco_red));
        titleLayout.setBackgroundColor(getResources().getColor(R.color.igluco_red));
        ovalLayout.setBackground(getResources().getDrawable(R.drawable.shape_radius_lightred));
        rangeMsgText.setVisibility(View.VISIBLE);
        rangeText.setVisibility(View.VISIBLE);
        rangeMsgText.setText(getResources().getString(R.string.lower_than_target));
        rangeMsgText.setTextColor(getResources().getColor(R.color.igluco_red));
    }

    @SuppressLint("NewApi")
    private void showVeryLowStyle() {

        // Used below the low threshold, so it overrides the lighter low style.
        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.igluco_darkred));
        titleLayout.setBackgroundColor(getResources().getColor(R.color.igluco_darkred));
        ovalLayout.setBackground(getResources().getDrawable(R.drawable.shape_radius_red));
        rangeMsgText.setVisibility(View.VISIBLE);
        rangeText.setVisibility(View.VISIBLE);
        rangeMsgText.setText(getResources().getString(R.string.lower_than_target));
        rangeMsgText.setTextColor(getResources().getColor(R.color.igluco_darkred));
    }

    private void restoreTagStates() {

        // Type 1 rows go to medicines and every other type goes to insulins, the same split
        // uploadRecord uses when choosing a flag.
        ArrayList<Data_TB_RecordMeds> medsAndInsulins = bgResult.getMedMaps();
        for (int i = 0; i < medsAndInsulins.size(); i++) {

            if (medsAndInsulins.get(i).getType() == 1) {// med list
                medicines.add(medsAndInsulins.get(i));
            } else {// insulin list
                insulins.add(medsAndInsulins.get(i));
            }
        }
        // A tag is on if stored rows of that kind exist or the record's status says so. Exercise
        // depends only on its status.
        if (medicines.size() > 0 || bgResult.getTakeMedsStatus() == 1) {
            tookMeds = true;
            tookMedsLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue));
            medsImage.setImageDrawable(getResources().getDrawable(R.drawable.medicine1));
            tookMedsText.setTextColor(Color.parseColor("#22A0F9"));
        } else {
            tookMeds = false;
            tookMedsLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_gray));
            medsImage.setImageDrawable(getResources().getDrawable(R.drawable.medicine));
            tookMedsText.setTextColor(Color.parseColor("#9f9ea3"));
        }
        if (insulins.size() > 0 || bgResult.getTakeInsulinStatus() == 1) {
            tookInsulin = true;
            tookInsulinLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue));
            insulinImage.setImageDrawable(getResources().getDrawable(R.drawable.lnsulin1));
            tookInsulinText.setTextColor(Color.parseColor("#22A0F9"));
        } else {
            tookInsulin = false;
            tookInsulinLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_gray));
            insulinImage.setImageDrawable(getResources().getDrawable(R.drawable.lnsulin));
            tookInsulinText.setTextColor(Color.parseColor("#9f9ea3"));
        }
        // Turns the exercise tag on or off from the stored status. restoreExercise runs next and
        // reads the flag set here.
        if (bgResult.getExercisedStatus() == 1) {
            exercised = true;
            exercisedLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue));
            exercisedImage.setImageDrawable(getResources().getDrawable(R.drawable.exercised1));
            exercisedText.setTextColor(Color.parseColor("#22A0F9"));
        } else {
            exercised = false;
            exercisedLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_gray));
            exercisedImage.setImageDrawable(getResources().getDrawable(R.drawable.exercised));
            exercisedText.setTextColor(Color.parseColor("#9f9ea3"));
        }
    }

    private void restoreMedsAndInsulin() {

        // With stored rows, the section is opened directly at its final height. Otherwise it
        // expands through the animation using the measured height.
        if (tookMeds) {
            if (medicines.size() > 0) {
                addMedicineLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) addMedicineLayout.getLayoutParams();
                int baseHeight = (int) getResources().getDimension(R.dimen.y96);
                // Height is one y96 base plus one y142 row for each stored entry; three rows give
                // y96 + 3 × y142.
                int extendedHeight = (int) getResources().getDimension(R.dimen.y142) * medicines.size();
                params.height = baseHeight + extendedHeight;
                addMedicineLayout.setLayoutParams(params);
                addMedicineLayout.setMedicines(medicines);
                medsHeight = addMedicineLayout.getHeight();
            } else {
                HiddenAnimUtils.newInstance(PoorNetworkResultPage.this, addMedicineLayout, Method.px2dip(context,
                        medsHeight)).toggle();
            }
        }
        if (tookInsulin) {
            if (insulins.size() > 0) {
                addInsulinLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) addInsulinLayout.getLayoutParams();
                int baseHeight = (int) getResources().getDimension(R.dimen.y96);
                int extendedHeight = (int) getResources().getDimension(R.dimen.y142) * insulins.size();
                params.height = baseHeight + extendedHeight;
                addInsulinLayout.setLayoutParams(params);
                addInsulinLayout.setInsulins(insulins);
                insulinHeight = addInsulinLayout.getHeight();
            } else {
                // With the insulin tag on but no stored rows, the empty entry section expands
                // using the height measured in measureLayouts.
                HiddenAnimUtils.newInstance(PoorNetworkResultPage.this, addInsulinLayout, Method.px2dip(context,
                        insulinHeight)).toggle();
            }
        }
    }

    private void restoreExercise() {

        // Expands the exercise section, then loads the stored rows into the field that fillResult
        // later edits.
        if (exercised) {
            HiddenAnimUtils.newInstance(PoorNetworkResultPage.this, exercisedEntryLayout, Method.px2dip(context,
                    exercisedHeight)).toggle();

            exerciseds = bgResult.getExerciseds();
            if (exerciseds.size() > 0) {
                String strDuration = exerciseds.get(0).getDuration() + " min";
                exercisedEntryLayout.setExercisedTimeText(strDuration);
                exercisedEntryLayout.setIntensity(exerciseds.get(0).getIntensity());
                // Splits the stored minutes for the pickers; 95 gives hour 1 and minute 35.
                hour = exerciseds.get(0).getDuration() / 60;
                minute = exerciseds.get(0).getDuration() % 60;
                hourPicker.setValue(hour);
                minPicker.setValue(minute);
            }
        }
    }

    private void loadFoodPhotos() {

        // foodCount becomes the number of stored rows, and the switch reveals that many tag rows.
        // More than five rows matches no case, leaving foodCount above 5 with nothing shown.
        foodDatas = bgResult.getFoodDatas();
        foodCount = foodDatas.size();

        switch (foodCount) {

            // With no stored rows, one empty row is shown and foodCount is 1 so that saving and
            // the add button start from row 1.
            case 0:
                foodTags1.setVisibility(View.VISIBLE);
                foodCount = 1;
                break;

            case 1:
                foodTags1.setVisibility(View.VISIBLE);
                // Each stored row replaces the matching food object, so later edits and saves
                // update the stored objects themselves. Its URL is wrapped in a one-item list.
                food1 = foodDatas.get(0);
                ArrayList<String> list0 = new ArrayList<>();
                list0.add(foodDatas.get(0).getUrl());
                food1.setFoodUrl(list0);
                // Turns the literal text "null" into an empty name. food1 is the same object as
                // foodDatas.get(0), so the tag layout receives the cleaned name.
                if(food1.getFoodName().equals("null")){
                    food1.setFoodName("");
                }
                foodTags1.setFoodName(foodDatas.get(0).getFoodName());
                foodTags1.setFoodCarbs(foodDatas.get(0).getFoodWeight());
                // A local file that exists is shown directly. If the path is set but the file is
                // missing, or there is no path but there is a URL, the photo button is disabled
                // and the image is fetched from the attachment host, with the result sent to
                // handler.
                if (!foodDatas.get(0).getFoodPath().equals("")) {
                    if (new File(foodDatas.get(0).getFoodPath()).exists()) {
                        foodTags1.setPhotoPath(foodDatas.get(0).getFoodPath());
                    } else {
                        foodTags1.setPhotoBtnClickable(false);
                        foodTags1.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(0).getUrl(),
                                foodDatas.get(0).getUrl(), handler);
                    }
                } else if (!foodDatas.get(0).getUrl().equals("")) {
                    // Same download path as above for a row that has only a server URL.
                    foodTags1.setPhotoBtnClickable(false);
                    foodTags1.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(0).getUrl(),
                            foodDatas.get(0).getUrl(), handler);
                }
                break;

            case 2:
                foodTags1.setVisibility(View.VISIBLE);
                foodTags2.setVisibility(View.VISIBLE);

                food1 = foodDatas.get(0);
                if(food1.getFoodName().equals("null")){
                    food1.setFoodName("");
                }
                ArrayList<String> list01 = new ArrayList<>();
                list01.add(foodDatas.get(0).getUrl());
                food1.setFoodUrl(list01);
                foodTags1.setFoodName(foodDatas.get(0).getFoodName());
                foodTags1.setFoodCarbs(foodDatas.get(0).getFoodWeight());
                if (!foodDatas.get(0).getFoodPath().equals("")) {

                    if (new File(foodDatas.get(0).getFoodPath()).exists()) {

                        foodTags1.setPhotoPath(foodDatas.get(0).getFoodPath());

                    } else {
                        foodTags1.setPhotoBtnClickable(false);
                        foodTags1.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(0).getUrl(),
                                foodDatas.get(0).getUrl(), handler);
                    }
                } else if (!foodDatas.get(0).getUrl().equals("")) {

                    foodTags1.setPhotoBtnClickable(false);
                    foodTags1.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(0).getUrl(),
                            foodDatas.get(0).getUrl(), handler);
                }

                food2 = foodDatas.get(1);
                if(food2.getFoodName().equals("null")){
                    food2.setFoodName("");
                }
                ArrayList<String> list02 = new ArrayList<>();
                list02.add(foodDatas.get(1).getUrl());
                food2.setFoodUrl(list02);
                foodTags2.setFoodName(foodDatas.get(1).getFoodName());
                foodTags2.setFoodCarbs(foodDatas.get(1).getFoodWeight());
                if (!foodDatas.get(1).getFoodPath().equals("")) {

                    if (new File(foodDatas.get(1).getFoodPath()).exists()) {

                        foodTags2.setPhotoPath(foodDatas.get(1).getFoodPath());

                    } else {

                        foodTags2.setPhotoBtnClickable(false);
                        foodTags2.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(1).getUrl(),
                                foodDatas.get(1).getUrl(), handler);
                    }
                } else if (!foodDatas.get(1).getUrl().equals("")) {

                    foodTags2.setPhotoBtnClickable(false);
                    foodTags2.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(1).getUrl(),
                            foodDatas.get(1).getUrl(), handler);
                }
                break;

            case 3:
                foodTags1.setVisibility(View.VISIBLE);
                foodTags2.setVisibility(View.VISIBLE);
                foodTags3.setVisibility(View.VISIBLE);

                food1 = foodDatas.get(0);
                if(food1.getFoodName().equals("null")){
                    food1.setFoodName("");
                }
                ArrayList<String> list03 = new ArrayList<>();
                list03.add(foodDatas.get(0).getUrl());
                food1.setFoodUrl(list03);
                foodTags1.setFoodName(foodDatas.get(0).getFoodName());
                foodTags1.setFoodCarbs(foodDatas.get(0).getFoodWeight());
                if (!foodDatas.get(0).getFoodPath().equals("")) {

                    if (new File(foodDatas.get(0).getFoodPath()).exists()) {
                        foodTags1.setPhotoPath(foodDatas.get(0).getFoodPath());
                    } else {
                        foodTags1.setPhotoBtnClickable(false);
                        foodTags1.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(0).getUrl(),
                                foodDatas.get(0).getUrl(), handler);
                    }

                } else if (!foodDatas.get(0).getUrl().equals("")) {

                    foodTags1.setPhotoBtnClickable(false);
                    foodTags1.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(0).getUrl(),
                            foodDatas.get(0).getUrl(), handler);
                }

                food2 = foodDatas.get(1);
                if(food2.getFoodName().equals("null")){
                    food2.setFoodName("");
                }
                ArrayList<String> list04 = new ArrayList<>();
                list04.add(foodDatas.get(1).getUrl());
                food2.setFoodUrl(list04);
                foodTags2.setFoodName(foodDatas.get(1).getFoodName());
                foodTags2.setFoodCarbs(foodDatas.get(1).getFoodWeight());
                if (!foodDatas.get(1).getFoodPath().equals("")) {

                    if (new File(foodDatas.get(1).getFoodPath()).exists()) {

                        foodTags2.setPhotoPath(foodDatas.get(1).getFoodPath());

                    } else {
                        foodTags2.setPhotoBtnClickable(false);
                        foodTags2.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(1).getUrl(),
                                foodDatas.get(1).getUrl(), handler);
                    }
                } else if (!foodDatas.get(1).getUrl().equals("")) {

                    foodTags2.setPhotoBtnClickable(false);
                    foodTags2.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(1).getUrl(),
                            foodDatas.get(1).getUrl(), handler);
                }

                food3 = foodDatas.get(2);
                if(food3.getFoodName().equals("null")){
                    food3.setFoodName("");
                }
                ArrayList<String> list05 = new ArrayList<>();
                list05.add(foodDatas.get(2).getUrl());
                food3.setFoodUrl(list05);
                foodTags3.setFoodName(foodDatas.get(2).getFoodName());
                foodTags3.setFoodCarbs(foodDatas.get(2).getFoodWeight());
                if (!foodDatas.get(2).getFoodPath().equals("")) {

                    if (new File(foodDatas.get(2).getFoodPath()).exists()) {

                        foodTags3.setPhotoPath(foodDatas.get(2).getFoodPath());

                    } else {

                        foodTags3.setPhotoBtnClickable(false);
                        // Rows 3 and 4 start the same download through their layout's
                        // saveImageAsync, with the same host-plus-URL, file name and handler
                        // arguments.
                        foodTags3.saveImageAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(2).getUrl(),
                                foodDatas.get(2).getUrl(), handler);
                    }
                } else if (!foodDatas.get(2).getUrl().equals("")) {

                    foodTags3.setPhotoBtnClickable(false);
                    foodTags3.saveImageAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(2).getUrl(),
                            foodDatas.get(2).getUrl(), handler);
                }
                break;

            case 4:
                foodTags1.setVisibility(View.VISIBLE);
                foodTags2.setVisibility(View.VISIBLE);
                foodTags3.setVisibility(View.VISIBLE);
                foodTags4.setVisibility(View.VISIBLE);

                food1 = foodDatas.get(0);
                if(food1.getFoodName().equals("null")){
                    food1.setFoodName("");
                }
                ArrayList<String> list06 = new ArrayList<>();
                list06.add(foodDatas.get(0).getUrl());
                food1.setFoodUrl(list06);
                foodTags1.setFoodName(foodDatas.get(0).getFoodName());
                foodTags1.setFoodCarbs(foodDatas.get(0).getFoodWeight());
                if (!foodDatas.get(0).getFoodPath().equals("")) {

                    if (new File(foodDatas.get(0).getFoodPath()).exists()) {
                        foodTags1.setPhotoPath(foodDatas.get(0).getFoodPath());
                    } else {

                        foodTags1.setPhotoBtnClickable(false);
                        foodTags1.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(0).getUrl(),
                                foodDatas.get(0).getUrl(), handler);
                    }
                } else if (!foodDatas.get(0).getUrl().equals("")) {

                    foodTags1.setPhotoBtnClickable(false);
                    foodTags1.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(0).getUrl(),
                            foodDatas.get(0).getUrl(), handler);
                }

                food2 = foodDatas.get(1);
                if(food2.getFoodName().equals("null")){
                    food2.setFoodName("");
                }
                ArrayList<String> list07 = new ArrayList<>();
                list07.add(foodDatas.get(1).getUrl());
                food2.setFoodUrl(list07);
                foodTags2.setFoodName(foodDatas.get(1).getFoodName());
                foodTags2.setFoodCarbs(foodDatas.get(1).getFoodWeight());
                if (!foodDatas.get(1).getFoodPath().equals("")) {

                    if (new File(foodDatas.get(1).getFoodPath()).exists()) {

                        foodTags2.setPhotoPath(foodDatas.get(1).getFoodPath());

                    } else {

                        foodTags2.setPhotoBtnClickable(false);
                        foodTags2.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(1).getUrl(),
                                foodDatas.get(1).getUrl(), handler);
                    }
                } else if (!foodDatas.get(1).getUrl().equals("")) {

                    foodTags2.setPhotoBtnClickable(false);
                    foodTags2.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(1).getUrl(),
                            foodDatas.get(1).getUrl(), handler);
                }

                food3 = foodDatas.get(2);
                if(food3.getFoodName().equals("null")){
                    food3.setFoodName("");
                }
                ArrayList<String> list08 = new ArrayList<>();
                list08.add(foodDatas.get(2).getUrl());
                food3.setFoodUrl(list08);
                foodTags3.setFoodName(foodDatas.get(2).getFoodName());
                foodTags3.setFoodCarbs(foodDatas.get(2).getFoodWeight());
                if (!foodDatas.get(2).getFoodPath().equals("")) {

                    if (new File(foodDatas.get(2).getFoodPath()).exists()) {

                        foodTags3.setPhotoPath(foodDatas.get(2).getFoodPath());

                    } else {

                        foodTags3.setPhotoBtnClickable(false);
                        foodTags3.saveImageAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(2).getUrl(),
                                foodDatas.get(2).getUrl(), handler);
                    }
                } else if (!foodDatas.get(2).getUrl().equals("")) {

                    foodTags3.setPhotoBtnClickable(false);
                    foodTags3.saveImageAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(2).getUrl(),
                            foodDatas.get(2).getUrl(), handler);
                }

                food4 = foodDatas.get(3);
                if(food4.getFoodName().equals("null")){
                    food4.setFoodName("");
                }
                ArrayList<String> list09 = new ArrayList<>();
                list09.add(foodDatas.get(3).getUrl());
                food4.setFoodUrl(list09);
                foodTags4.setFoodName(foodDatas.get(3).getFoodName());
                foodTags4.setFoodCarbs(foodDatas.get(3).getFoodWeight());
                if (!foodDatas.get(3).getFoodPath().equals("")) {

                    if (new File(foodDatas.get(3).getFoodPath()).exists()) {

                        foodTags4.setPhotoPath(foodDatas.get(3).getFoodPath());

                    } else {

                        foodTags4.setPhotoBtnClickable(false);
                        foodTags4.saveImageAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(3).getUrl(),
                                foodDatas.get(3).getUrl(), handler);
                    }
                } else if (!foodDatas.get(3).getUrl().equals("")) {

                    foodTags4.setPhotoBtnClickable(false);
                    foodTags4.saveImageAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(3).getUrl(),
                            foodDatas.get(3).getUrl(), handler);
                }
                break;

            case 5:
                foodTags1.setVisibility(View.VISIBLE);
                foodTags2.setVisibility(View.VISIBLE);
                foodTags3.setVisibility(View.VISIBLE);
                foodTags4.setVisibility(View.VISIBLE);
                foodTags5.setVisibility(View.VISIBLE);

                food1 = foodDatas.get(0);
                if(food1.getFoodName().equals("null")){
                    food1.setFoodName("");
                }
                ArrayList<String> list10 = new ArrayList<>();
                list10.add(foodDatas.get(0).getUrl());
                food1.setFoodUrl(list10);
                foodTags1.setFoodName(foodDatas.get(0).getFoodName());
                foodTags1.setFoodCarbs(foodDatas.get(0).getFoodWeight());
                if (!foodDatas.get(0).getFoodPath().equals("")) {

                    if (new File(foodDatas.get(0).getFoodPath()).exists()) {

                        foodTags1.setPhotoPath(foodDatas.get(0).getFoodPath());

                    } else {

                        foodTags1.setPhotoBtnClickable(false);
                        foodTags1.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(0).getUrl(),
                                foodDatas.get(0).getUrl(), handler);
                    }
                } else if (!foodDatas.get(0).getUrl().equals("")) {

                    foodTags1.setPhotoBtnClickable(false);
                    foodTags1.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(0).getUrl(),
                            foodDatas.get(0).getUrl(), handler);
                }

                food2 = foodDatas.get(1);
                if(food2.getFoodName().equals("null")){
                    food2.setFoodName("");
                }
                ArrayList<String> list11 = new ArrayList<>();
                list11.add(foodDatas.get(1).getUrl());
                food2.setFoodUrl(list11);
                foodTags2.setFoodName(foodDatas.get(1).getFoodName());
                foodTags2.setFoodCarbs(foodDatas.get(1).getFoodWeight());
                if (!foodDatas.get(1).getFoodPath().equals("")) {

                    if (new File(foodDatas.get(1).getFoodPath()).exists()) {

                        foodTags2.setPhotoPath(foodDatas.get(1).getFoodPath());

                    } else {

                        foodTags2.setPhotoBtnClickable(false);
                        foodTags2.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(1).getUrl(),
                                foodDatas.get(1).getUrl(), handler);
                    }
                } else if (!foodDatas.get(1).getUrl().equals("")) {

                    foodTags2.setPhotoBtnClickable(false);
                    foodTags2.savePhotoAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(1).getUrl(),
                            foodDatas.get(1).getUrl(), handler);
                }

                food3 = foodDatas.get(2);
                if(food3.getFoodName().equals("null")){
                    food3.setFoodName("");
                }
                ArrayList<String> list12 = new ArrayList<>();
                list12.add(foodDatas.get(2).getUrl());
                food3.setFoodUrl(list12);
                foodTags3.setFoodName(foodDatas.get(2).getFoodName());
                foodTags3.setFoodCarbs(foodDatas.get(2).getFoodWeight());
                if (!foodDatas.get(2).getFoodPath().equals("")) {

                    if (new File(foodDatas.get(2).getFoodPath()).exists()) {

                        foodTags3.setPhotoPath(foodDatas.get(2).getFoodPath());

                    } else {

                        foodTags3.setPhotoBtnClickable(false);
                        foodTags3.saveImageAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(2).getUrl(),
                                foodDatas.get(2).getUrl(), handler);
                    }
                } else if (!foodDatas.get(2).getUrl().equals("")) {

                    foodTags3.setPhotoBtnClickable(false);
                    foodTags3.saveImageAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(2).getUrl(),
                            foodDatas.get(2).getUrl(), handler);
                }

                food4 = foodDatas.get(3);
                if(food4.getFoodName().equals("null")){
                    food4.setFoodName("");
                }
                ArrayList<String> list13 = new ArrayList<>();
                list13.add(foodDatas.get(3).getUrl());
                food4.setFoodUrl(list13);
                foodTags4.setFoodName(foodDatas.get(3).getFoodName());
                foodTags4.setFoodCarbs(foodDatas.get(3).getFoodWeight());
                if (!foodDatas.get(3).getFoodPath().equals("")) {

                    if (new File(foodDatas.get(3).getFoodPath()).exists()) {

                        foodTags4.setPhotoPath(foodDatas.get(3).getFoodPath());

                    } else {

                        foodTags4.setPhotoBtnClickable(false);
                        foodTags4.saveImageAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(3).getUrl(),
                                foodDatas.get(3).getUrl(), handler);
                    }
                } else if (!foodDatas.get(3).getUrl().equals("")) {

                    foodTags4.setPhotoBtnClickable(false);
                    foodTags4.saveImageAsync(UserSPUtil.getAttachhost(this) + foodDatas.get(3).getUrl(),
                            foodDatas.get(3).getUrl(), handler);
                }

                food5 = foodDatas.get(4);
                if(food5.getFoodName().equals("null")){
                    food5.setFoodName("");
                }
                ArrayList<String> list14 = new ArrayList<>();
                list14.add(foodDatas.get(4).getUrl());
                food5.setFoodUrl(list14);
                foodTags5.setFoodName(foodDatas.get(4).getFoodName());
                foodTags5.setFoodCarbs(foodDatas.get(4).getFoodWeight());
                if (!foodDatas.get(4).getFoodPath().equals("")) {

                    if (new File(foodDatas.get(4).getFoodPath()).exists()) {

                        foodTags5.setPhotoPath(foodDatas.get(4).getFoodPath());

                    } else {

                        foodTags5.setPhotoBtnClickable(false);
                        // Row 5 uses its layout's copyPhotoInBackground with the same arguments as
                        // the other rows' download calls.
                        foodTags5.copyPhotoInBackground(UserSPUtil.getAttachhost(this) + foodDatas.get(4).getUrl(),
                                foodDatas.get(4).getUrl(), handler);
                    }
                } else if (!foodDatas.get(4).getUrl().equals("")) {

                    foodTags5.setPhotoBtnClickable(false);
                    foodTags5.copyPhotoInBackground(UserSPUtil.getAttachhost(this) + foodDatas.get(4).getUrl(),
                            foodDatas.get(4).getUrl(), handler);
                }
                break;

            default:
                break;
        }
    }

    private void loadVoice() {

        // A voice file found locally is played from its path. If it is missing, nothing is loaded
        // when offline, and online the memo gets the file's URL on the attachment host.
        String url = bgResult.getVoiceAttachUrl();
        String path = bgResult.getVoiceAttachPath();

        if (!bgResult.getVoiceAttachPath().equals("")) {

            if (new File(bgResult.getVoiceAttachPath()).exists()) {
                memoLayout.setHaveRecord(bgResult.getVoiceAttachPath());
            } else {
                if (!Method.isNetworkConnected(this)) {
                    return;
                } else {
                    memoLayout.setHaveRecord(UserSPUtil.getAttachhost(this) + bgResult.getVoiceAttachUrl());
                }
            }
        }
    }

    private void deleteRecord() {

        // Deletes every row for this client id, whatever its server UUID, unlike the delete after
        // a successful upload. Success closes the page.
        if (dataBase.deleteData("TABLE_TB_BGRESULT",
                "BGRESULT_CLIENTID = '" + bgResult.getClientBgDataUUID() + "'")) {
            finish();
        } else {
            // Failure posts 1132 to the base class's handler, not to this page's ResultHandler.
            super.handler.sendEmptyMessage(1132);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(View v) {
        // Calls super first, so base-class click handling runs before the cases below.
        super.onClick(v);

        switch (v.getId()) {

            case R.id.save_rel:
                mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("click_event").setAction("BGResult_Save").build());
                // Saving is ignored while the memo is recording or playing.
                if (memoLayout.isRecording() || memoLayout.isPlaying()) {
                    return;
                }
                // fillResult runs before the connection check, so the edits are already copied
                // into bgResult and the shared lists even if the save stops offline.
                bgResult = fillResult(bgResult);
                results.clear();
                // The connection is checked again on every save. The loading dialog shown here
                // stays up until ResultHandler gets 1118 or 1119.
                if (Method.isNetworkConnected(this)) {
                    LoadingDialog.showLoading(this, "", false);
                    // With a recorded voice, the record is added to results only after the voice
                    // upload succeeds (the voice branch in ResultHandler). Without one, the voice
                    // attachment list is emptied and the upload starts at once.
                    if (!memoLayout.getVoicePath().equals("")) {
                        cloudBG.uploadVoice(memoLayout.getVoicePath(), handler);
                    } else {
                        ArrayList<String> voiceAttach = new ArrayList<>();
                        bgResult.setVoiceAttach(voiceAttach);
                        results.add(bgResult);
                        uploadRecord();
                    }
                } else {
                    // Offline, only an error dialog appears and nothing is sent or stored.
                    showErrorDialog(getResources().getString(R.string.no_connect_network));
                }
                break;

            case R.id.cancel_rel:
                // Leaves without saving; fillResult has not run, so the record is unchanged.
                finish();
                break;

            case R.id.delete_rel:
                mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("click_event").setAction("BGResult_delete").build());
                deleteRecord();
                break;

            case R.id.tookmeds_rel:
                mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("click_event").setAction("Result_TookMedsTag").build());
                // Each tag toggle flips its flag, swaps the button styling and animates the
                // section: a negated height collapses it and a positive height expands it.
                if (tookMeds) {
                    tookMeds = false;
                    tookMedsLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_gray));
                    medsImage.setImageDrawable(getResources().getDrawable(R.drawable.medicine));
                    tookMedsText.setTextColor(Color.parseColor("#9f9ea3"));
                    HiddenAnimUtils.newInstance(PoorNetworkResultPage.this, addMedicineLayout, -Method.px2dip(context,
                            medsHeight)).toggle();

                    // The height is read again right after the collapse starts and is used the
                    // next time the section opens. The insulin toggle does the same.
                    medsHeight = addMedicineLayout.getHeight();
                } else {
                    tookMeds = true;
                    tookMedsLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue));
                    medsImage.setImageDrawable(getResources().getDrawable(R.drawable.medicine1));
                    tookMedsText.setTextColor(Color.parseColor("#22A0F9"));
                    HiddenAnimUtils.newInstance(PoorNetworkResultPage.this, addMedicineLayout, Method.px2dip(context,
                            medsHeight)).toggle();
                }
                break;

            case R.id.tookinsulin_rel:
                mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("click_event").setAction("Result_TookInsulinTag").build());
                if (tookInsulin) {
                    tookInsulin = false;
                    tookInsulinLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_gray));
                    insulinImage.setImageDrawable(getResources().getDrawable(R.drawable.lnsulin));
                    tookInsulinText.setTextColor(Color.parseColor("#9f9ea3"));
                    HiddenAnimUtils.newInstance(PoorNetworkResultPage.this, addInsulinLayout, -Method.px2dip(context,
                            insulinHeight)).toggle();

                    insulinHeight = addInsulinLayout.getHeight();
                } else {
                    tookInsulin = true;
                    tookInsulinLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue));
                    insulinImage.setImageDrawable(getResources().getDrawable(R.drawable.lnsulin1));
                    tookInsulinText.setTextColor(Color.parseColor("#22A0F9"));
                    HiddenAnimUtils.newInstance(PoorNetworkResultPage.this, addInsulinLayout, Method.px2dip(context,
                            insulinHeight)).toggle();
                }
                break;

            case R.id.exercised_rel:
                mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("click_event").setAction("Result_ExercisedTag").build());
                // The exercise toggle uses the height from measureLayouts in both directions and
                // never reads it again.
                if (exercised) {
                    exercised = false;
                    exercisedLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_gray));
                    exercisedImage.setImageDrawable(getResources().getDrawable(R.drawable.exercised));
                    exercisedText.setTextColor(Color.parseColor("#9f9ea3"));
                    HiddenAnimUtils.newInstance(PoorNetworkResultPage.this, exercisedEntryLayout, -Method.px2dip(context,
                            exercisedHeight)).toggle();
                } else {
                    exercised = true;
                    exercisedLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue));
                    exercisedImage.setImageDrawable(getResources().getDrawable(R.drawable.exercised1));
                    exercisedText.setTextColor(Color.parseColor("#22A0F9"));
                    HiddenAnimUtils.newInstance(PoorNetworkResultPage.this, exercisedEntryLayout, Method.px2dip(context,
                            exercisedHeight)).toggle();
                }
                break;

            case R.id.changemealtype:
                mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("click_event").setAction("BGResult_MealTimes").build());
                // Opens or closes the meal-type wheel together with the overlay behind it.
                if (mealTypeShown) {
                    mealTypeShown = false;
                    overlayLayout.setVisibility(View.GONE);
                    mealTypeLoop.setVisibility(View.GONE);
                } else {
                    mealTypeShown = true;
                    overlayLayout.setVisibility(View.VISIBLE);
                    mealTypeLoop.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.tv_ok:
                // Confirms the wheel: closes it, shows the chosen label, rebuilds the range text
                // for the unit and afterMeal, then recolors through refreshRangeStyle.
                mealTypeShown = false;
                overlayLayout.setVisibility(View.GONE);
                mealTypeLoop.setVisibility(View.GONE);
                mealTypeText.setText(mealTypeName);

                // Uses the same range format as loadMeasureData, so choosing a new tag gives the
                // same text a reload would show.
                if (unitIndex == 0) {
                    if (afterMeal == 0) {
                        rangeText.setText("(" + preMin + " - " + preMax + " mg/dL)");
                    } else {
                        rangeText.setText("(" + postMin + " - " + postMax + " mg/dL)");
                    }
                } else {
                    if (afterMeal == 0) {
                        rangeText.setText("(" + Method.getBgmgTommlo(preMin) +
                                " - " + Method.getBgmgTommlo(preMax) + " mmol/L)");
                    } else {
                        rangeText.setText("(" + Method.getBgmgTommlo(postMin) +
                                " - " + Method.getBgmgTommlo(postMax) + " mmol/L)");
                    }
                }
                refreshRangeStyle();
                break;

            case R.id.done2:
                // Combines the pickers into minutes: 1 h 15 min gives 75, shown as "75 min". Zero
                // shows just "min", and exercisedDuration becomes 0, which fillResult treats as no
                // new value.
                int duration = hour * 60 + minute;
                if (duration == 0) {
                    exercisedEntryLayout.setExercisedTimeText("min");
                } else {
                    String strDuration = String.valueOf(duration) + " min";
                    exercisedEntryLayout.setExercisedTimeText(strDuration);
                }
                exercisedDuration = duration;

                hideOverlay();
                break;

            default:
                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {

        // An empty permissions array, for example from an interrupted request, is ignored.
        if (permissions.length == 0) {
            return;
        }

        // Request 1 is the camera request made by requestCameraPermission. If granted, the first
        // food row starts the camera.
        if (requestCode == 1) {
            if (permissions[0].equals(permission.CAMERA)) {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    foodTags1.launchPictureCapture();
                }
            }
        }

        // For request 4, index 0 must be read storage and index 1 write storage, and both must be
        // granted. The array needs at least two entries for this check.
        if (requestCode == 4) {
            if (permissions[0].equals(permission.READ_EXTERNAL_STORAGE)) {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (permissions[1].equals(permission.WRITE_EXTERNAL_STORAGE)) {

                        if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                            // The camera is requested next only when
                            // MyApplication.lastSelectedIndex equals the value checked here.
                            if (MyApplication.lastSelectedIndex == 4099) {
                                requestCameraPermission();
                            }
                        }
                    }
                }
            }
        }
    }

    private void requestCameraPermission() {

        // If the camera is already granted, capture starts at once. Otherwise it is requested with
        // code 1, and onRequestPermissionsResult starts capture once it is granted.
        if (ActivityCompat.checkSelfPermission(context, permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.CAMERA);
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA},
                    1);
        } else {
            foodTags1.launchPictureCapture();
        }
    }

    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);
        // Only RESULT_OK results are handled; a cancelled result changes nothing.
        if (arg1 == RESULT_OK) {

            String strDose;
            int insulinGroup;

            switch (arg0) {

                case 100:
                    // Builds a medication row from the extras. "Dose" must hold a numeric string,
                    // or parseFloat throws.
                    int intType = arg2.getIntExtra("type", 1);
                    String brandName = arg2.getStringExtra("BrandName");
                    String genericName = arg2.getStringExtra("GenericName");
                    strDose = arg2.getStringExtra("Dose");
                    float dose = Float.parseFloat(strDose);
                    int group = arg2.getIntExtra("Group", 1);
                    Data_TB_RecordMeds medValue = new Data_TB_RecordMeds();
                    medValue.setBrandName(brandName);
                    medValue.setGenericName(genericName);
                    medValue.setType(intType);
                    medValue.setNumber(dose);
                    medValue.setGroup(group);
                    medValue.setStatus(1);
                    medValue.setIsSelect(1);
                    newMedicines.add(medValue);
                    // With stored rows, the section grows by one y142 row and the new row is added
                    // to medicines. Otherwise the first new row goes through addMedicine, and each
                    // later one grows the section and resets the list to newMedicines; for
                    // example, the second add gives two rows and one extra y142.
                    if (medicines.size() > 0) {
                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) addMedicineLayout.getLayoutParams();
                        int baseHeight = addMedicineLayout.getHeight();
                        int extendedHeight = (int) getResources().getDimension(R.dimen.y142);
                        params2.height = baseHeight + extendedHeight;
                        addMedicineLayout.setLayoutParams(params2);
                        medicines.add(medValue);
                        addMedicineLayout.setMedicines(medicines);
                    } else if (newMedicines.size() > 1) {

                        // Grows the current height by one row before setting the full newMedicines
                        // list, which now holds two or more rows.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) addMedicineLayout.getLayoutParams();
                        int baseHeight = addMedicineLayout.getHeight();
                        int extendedHeight = (int) getResources().getDimension(R.dimen.y142);
                        params.height = baseHeight + extendedHeight;
                        addMedicineLayout.setLayoutParams(params);
                        addMedicineLayout.setMedicines(newMedicines);
                    } else {
                        // The first row added while no stored medicines exist goes through
                        // addMedicine without a height change here.
                        addMedicineLayout.addMedicine(medValue);
                    }

                    break;

                case 101:
                    int intType1 = arg2.getIntExtra("type", 0);

                    // Type 2 results add one row built from the extras (without status or group)
                    // and grow the section by one row. Any other type replaces the list with the
                    // serialized "meds" extra.
                    if (intType1 == 2) {
                        RelativeLayout.LayoutParams params0 = (RelativeLayout.LayoutParams) addMedicineLayout.getLayoutParams();
                        int baseHeight = addMedicineLayout.getHeight();
                        int extendedHeight = (int) getResources().getDimension(R.dimen.y142);
                        params0.height = baseHeight + extendedHeight;
                        addMedicineLayout.setLayoutParams(params0);

                        String brandName2 = arg2.getStringExtra("BrandName");
                        String genericName2 = arg2.getStringExtra("GenericName");
                        strDose = arg2.getStringExtra("Dose");
                        float dose2 = Float.parseFloat(strDose);
                        Data_TB_RecordMeds medValue2 = new Data_TB_RecordMeds();
                        medValue2.setBrandName(brandName2);
                        medValue2.setGenericName(genericName2);
                        medValue2.setType(intType1);
                        medValue2.setNumber(dose2);
                        medValue2.setIsSelect(1);
                        addMedicineLayout.addMedicine(medValue2);
                    } else {
                        addMedicineLayout.setMedicines((ArrayList<Data_TB_RecordMeds>) arg2.getSerializableExtra("meds"));
                    }

                    break;

                case 102:
                    // Insulin counterpart of the medication case: the type defaults to 2, a group
                    // and status 1 are set, and the same three paths are used for sizing and
                    // adding.
                    int intType2 = arg2.getIntExtra("type", 2);
                    String brandName3 = arg2.getStringExtra("BrandName");
                    String genericName3 = arg2.getStringExtra("GenericName");
                    strDose = arg2.getStringExtra("Dose");
                    float dose3 = Float.parseFloat(strDose);
                    Data_TB_RecordMeds insulinValue = new Data_TB_RecordMeds();
                    insulinValue.setBrandName(brandName3);
                    insulinValue.setGenericName(genericName3);
                    insulinValue.setType(intType2);
                    insulinValue.setNumber(dose3);
                    insulinValue.setIsSelect(1);
                    insulinGroup = arg2.getIntExtra("Group", 1);
                    insulinValue.setGroup(insulinGroup);
                    insulinValue.setStatus(1);

                    newInsulins.add(insulinValue);

                    if (insulins.size() > 0) {
                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) addInsulinLayout.getLayoutParams();
                        int baseHeight = addInsulinLayout.getHeight();
                        int extendedHeight = (int) getResources().getDimension(R.dimen.y142);
                        params2.height = baseHeight + extendedHeight;
                        addInsulinLayout.setLayoutParams(params2);
                        insulins.add(insulinValue);
                        addInsulinLayout.setInsulins(insulins);
                    } else if (newInsulins.size() > 1) {

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) addInsulinLayout.getLayoutParams();
                        int baseHeight = addInsulinLayout.getHeight();
                        int extendedHeight = (int) getResources().getDimension(R.dimen.y142);
                        params.height = baseHeight + extendedHeight;
                        addInsulinLayout.setLayoutParams(params);
                        addInsulinLayout.setInsulins(newInsulins);
                    } else {
                        addInsulinLayout.addInsulin(insulinValue);
                    }
                    break;

                case 103:
                    int intType3 = arg2.getIntExtra("type", 0);

                    // Type 4 results add one insulin row and grow the section by one row. Any
                    // other type replaces the list with the "insulins" extra.
                    if (intType3 == 4) {
                        RelativeLayout.LayoutParams params0 = (RelativeLayout.LayoutParams) addInsulinLayout.getLayoutParams();
                        int baseHeight = addInsulinLayout.getHeight();
                        int extendedHeight = (int) getResources().getDimension(R.dimen.y142);
                        params0.height = baseHeight + extendedHeight;
                        addInsulinLayout.setLayoutParams(params0);
                        String brandName4 = arg2.getStringExtra("BrandName");
                        String genericName4 = arg2.getStringExtra("GenericName");
                        strDose = arg2.getStringExtra("Dose");
                        float dose4 = Float.parseFloat(strDose);
                        Data_TB_RecordMeds insulinValue2 = new Data_TB_RecordMeds();
                        insulinValue2.setBrandName(brandName4);
                        insulinValue2.setGenericName(genericName4);
                        insulinValue2.setType(intType3);
                        insulinValue2.setNumber(dose4);
                        insulinValue2.setIsSelect(1);
                        addInsulinLayout.addInsulin(insulinValue2);
                    } else {
                        addInsulinLayout.setInsulins((ArrayList<Data_TB_RecordMeds>) arg2.getSerializableExtra("insulins"));
                    }
                    break;

                case 104:
                    // Photo result for food row 1. A loading dialog is shown, and the branch on
                    // the handler's photo-result code for this row dismisses it. Rows 2–5 below
                    // follow the same steps with their own objects and index.
                    LoadingDialog.showLoading(PoorNetworkResultPage.this, "", false);
                    String path0 = arg2.getStringExtra("path");
                    foodTags1.showRotatedPhoto(path0);
                    food1.setFoodPath("");
                    String decodeName0 = "";
                    Bitmap bitmap0;
                    // The image's rotation chooses the compressor: 0 degrees uses compressImage2
                    // and any other value uses compressImage. The result is saved under a
                    // timestamp name.
                    if (Method.readPictureDegree(path0) == 0) {
                        foodTags1.showPhoto(path0);
                        decodeName0 = Method.getTS() + "";
                        bitmap0 = BitmapFactory.decodeFile(path0);
                        bitmap0 = Method.compressImage2(bitmap0);
                    } else {
                        foodTags1.showRotatedPhoto(path0);
                        decodeName0 = Method.getTS() + "";
                        bitmap0 = BitmapFactory.decodeFile(path0);
                        bitmap0 = Method.compressImage(bitmap0);
                    }
                    // The saved copy's path is stored on the row before the upload. ResultHandler
                    // later renames that file to the server's name, so the path must be set before
                    // the upload reports back.
                    String absolutePath0 = Method.saveBitmapFile(decodeName0, bitmap0);
                    food1.setFoodPath(absolutePath0);
                    // The second argument is the row number (1 to 5) for cloudBG's upload.
                    cloudBG.upLoadPhoto(absolutePath0, 1, handler);

                    break;

                case 105:
                    // Clearing a photo empties the path, URL and URL list. The row is still saved
                    // if it has a name or a weight.
                    foodTags1.showDefaultImage();
                    food1.setFoodPath("");
                    food1.setUrl("");
                    food1.setFoodUrl(new ArrayList<String>());
                    break;

                case 106:
                    LoadingDialog.showLoading(PoorNetworkResultPage.this, "", false);
                    String path1 = arg2.getStringExtra("path");
                    foodTags2.showRotatedPhoto(path1);
                    food2.setFoodPath("");
                    String decodeName1 = "";
                    Bitmap bitmap1;
                    if (Method.readPictureDegree(path1) == 0) {
                        foodTags2.showPhoto(path1);
                        decodeName1 = Method.getTS() + "";
                        bitmap1 = BitmapFactory.decodeFile(path1);
                        bitmap1 = Method.compressImage2(bitmap1);
                    } else {
                        foodTags2.showRotatedPhoto(path1);
                        decodeName1 = Method.getTS() + "";
                        bitmap1 = BitmapFactory.decodeFile(path1);
                        bitmap1 = Method.compressImage(bitmap1);
                    }
                    String absolutePath1 = Method.saveBitmapFile(decodeName1, bitmap1);
                    food2.setFoodPath(absolutePath1);
                    cloudBG.upLoadPhoto(absolutePath1, 2, handler);

                    break;

                case 107:
                    foodTags2.showDefaultImage();
                    food2.setFoodPath("");
                    food2.setUrl("");
                    food2.setFoodUrl(new ArrayList<String>());
                    break;

                case 108:
                    LoadingDialog.showLoading(PoorNetworkResultPage.this, "", false);
                    String path2 = arg2.getStringExtra("path");
                    foodTags3.showRotatedPhoto(path2);
                    food3.setFoodPath("");
                    String decodeName2 = "";
                    Bitmap bitmap2;
                    if (Method.readPictureDegree(path2) == 0) {
                        foodTags3.showPhoto(path2);
                        decodeName2 = Method.getTS() + "";
                        bitmap2 = BitmapFactory.decodeFile(path2);
                        bitmap2 = Method.compressImage2(bitmap2);
                    } else {
                        foodTags3.showRotatedPhoto(path2);
                        decodeName2 = Method.getTS() + "";
                        bitmap2 = BitmapFactory.decodeFile(path2);
                        bitmap2 = Method.compressImage(bitmap2);
                    }

                    String absolutePath2 = Method.saveBitmapFile(decodeName2, bitmap2);
                    food3.setFoodPath(absolutePath2);
                    cloudBG.upLoadPhoto(absolutePath2, 3, handler);
                    break;

                case 109:
                    foodTags3.resetPhoto();
                    food3.setFoodPath("");
                    food3.setUrl("");
                    food3.setFoodUrl(new ArrayList<String>());
                    break;

                case 110:
                    LoadingDialog.showLoading(PoorNetworkResultPage.this, "", false);
                    String path3 = arg2.getStringExtra("path");
                    foodTags4.showRotatedPhoto(path3);
                    food4.setFoodPath("");
                    String decodeName3 = "";
                    Bitmap bitmap3;
                    if (Method.readPictureDegree(path3) == 0) {
                        foodTags4.showPhoto(path3);
                        decodeName3 = Method.getTS() + "";
                        bitmap3 = BitmapFactory.decodeFile(path3);
                        bitmap3 = Method.compressImage2(bitmap3);
                    } else {
                        foodTags4.showRotatedPhoto(path3);
                        decodeName3 = Method.getTS() + "";
                        bitmap3 = BitmapFactory.decodeFile(path3);
                        bitmap3 = Method.compressImage(bitmap3);
                    }
                    String absolutePath3 = Method.saveBitmapFile(decodeName3, bitmap3);
                    food4.setFoodPath(absolutePath3);
                    cloudBG.upLoadPhoto(absolutePath3, 4, handler);

                    break;

                case 111:
                    foodTags4.resetPhoto();
                    food4.setFoodPath("");
                    food4.setUrl("");
                    food4.setFoodUrl(new ArrayList<String>());
                    break;

                case 112:
                    LoadingDialog.showLoading(PoorNetworkResultPage.this, "", false);
                    String path4 = arg2.getStringExtra("path");
                    foodTags5.showRotatedPhoto(path4);
                    food5.setFoodPath("");
                    String decodeName4 = "";
                    Bitmap bitmap4;
                    if (Method.readPictureDegree(path4) == 0) {
                        foodTags5.showPhoto(path4);
                        decodeName4 = Method.getTS() + "";
                        bitmap4 = BitmapFactory.decodeFile(path4);
                        bitmap4 = Method.compressImage2(bitmap4);
                    } else {
                        foodTags5.showRotatedPhoto(path4);
                        decodeName4 = Method.getTS() + "";
                        bitmap4 = BitmapFactory.decodeFile(path4);
                        bitmap4 = Method.compressImage(bitmap4);
                    }
                    String absolutePath4 = Method.saveBitmapFile(decodeName4, bitmap4);
                    food5.setFoodPath(absolutePath4);
                    cloudBG.upLoadPhoto(absolutePath4, 5, handler);

                    break;

                case 113:
                    foodTags5.showDefaultImage();
                    food5.setFoodPath("");
                    food5.setUrl("");
                    food5.setFoodUrl(new ArrayList<String>());
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Static, and holds the page through a WeakReference, so pending messages do not keep a closed
     * page alive.
     */
    private static class ResultHandler extends Handler {

        private final WeakReference<PoorNetworkResultPage> page;

        public ResultHandler(PoorNetworkResultPage page) {
            this.page = new WeakReference<>(page);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Messages that arrive after the page has been garbage-collected are dropped.
            PoorNetworkResultPage mPage = page.get();
            if (mPage == null) {
                return;
            }

            // The uploaded or downloaded file's server name comes in the "url" entry of the
            // message bundle.
            Bundle bundle = msg.getData();
            String path = bundle.getString("path");
            String name = bundle.getString("url");

            // Directory on external storage where photos and voice files are moved once the server
            // has named them.
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/GlucoCareMedia/";


            switch (msg.what) {

                // Food row 1's photo finished: the server name becomes its URL and one-item URL
                // list, and the local file is moved into the media directory under that name. The
                // row and its layout then point to the new path. The next four cases do the same
                // for rows 2–5.
                case 1106:

                    mPage.food1.setUrl(name);
                    ArrayList<String> list0 = new ArrayList<>();
                    list0.add(name);
                    mPage.food1.setFoodUrl(list0);
                    Method.renameFile(mPage.food1.getFoodPath(), filePath + name);
                    mPage.food1.setFoodPath(filePath + name);
                    mPage.foodTags1.setPath(filePath + name);

                    break;

                case 1108:

                    mPage.food2.setUrl(name);
                    ArrayList<String> list1 = new ArrayList<>();
                    list1.add(name);
                    mPage.food2.setFoodUrl(list1);
                    Method.renameFile(mPage.food2.getFoodPath(), filePath + name);
                    mPage.food2.setFoodPath(filePath + name);
                    mPage.foodTags2.setPath(filePath + name);

                    break;

                case 1110:

                    mPage.food3.setUrl(name);
                    ArrayList<String> list2 = new ArrayList<>();
                    list2.add(name);
                    mPage.food3.setFoodUrl(list2);
                    Method.renameFile(mPage.food3.getFoodPath(), filePath + name);
                    mPage.food3.setFoodPath(filePath + name);
                    mPage.foodTags3.setPath(filePath + name);

                    break;

                case 1112:

                    mPage.food4.setUrl(name);
                    ArrayList<String> list3 = new ArrayList<>();
                    list3.add(name);
                    mPage.food4.setFoodUrl(list3);
                    Method.renameFile(mPage.food4.getFoodPath(), filePath + name);
                    mPage.food4.setFoodPath(filePath + name);
                    mPage.foodTags4.setPath(filePath + name);

                    break;

                case 1114:

                    mPage.food5.setUrl(name);
                    ArrayList<String> list4 = new ArrayList<>();
                    list4.add(name);
                    mPage.food5.setFoodUrl(list4);
                    Method.renameFile(mPage.food5.getFoodPath(), filePath + name);
                    mPage.food5.setFoodPath(filePath + name);
                    mPage.foodTags5.setPath(filePath + name);

                    break;

                // Voice upload finished: the server name is attached, the record is added to
                // results, and the voice file is moved and renamed before uploadRecord runs.
                case 1116:

                    ArrayList<String> strArr = new ArrayList<>();
                    strArr.add(name);
                    mPage.bgResult.setVoiceAttach(strArr);
                    mPage.bgResult.setVoiceAttachUrl(strArr.get(0));
                    mPage.results.add(mPage.bgResult);
                    Method.renameFile(mPage.memoLayout.getVoicePath(), filePath + name);
                    mPage.bgResult.setVoiceAttachPath(filePath + name);
                    // Returns without dismissing the loading dialog, which stays up until 1118 or
                    // 1119 arrives.
                    mPage.uploadRecord();

                    return;

                //upload result success
                case 1118:

                    // Upload and local save succeeded: the loading dialog closes, the task is
                    // cleared, and MainActivity starts as the new root.
                    LoadingDialog.dismissLoading();
                    MyApplication.loggedIn = true;
                    Intent intent = new Intent(mPage, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mPage.startActivity(intent);
                    mPage.finish();

                    return;

                //upload result failed
                case 1119:

                    // Upload failed: the loading dialog closes and a network error dialog is
                    // shown, with the page left as it is so the user can save again.
                    LoadingDialog.dismissLoading();
                    mPage.dialog = new MessageDialog(mPage);
                    mPage.dialog.setMessage(mPage.getResources().getString(R.string.Network_error));
                    mPage.dialog.setPositiveButton(mPage.getResources().getString(R.string.OK), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPage.dialog.dismiss();
                        }
                    });
                    mPage.dialog.show();

                    return;

                // Handled the same way as 1119: close the loading dialog and show the network
                // error dialog.
                case 1117:

                    LoadingDialog.dismissLoading();
                    mPage.dialog = new MessageDialog(mPage);
                    mPage.dialog.setMessage(mPage.getResources().getString(R.string.Network_error));
                    mPage.dialog.setPositiveButton(mPage.getResources().getString(R.string.OK), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPage.dialog.dismiss();
                        }
                    });
                    mPage.dialog.show();

                    return;

                // Closes the page without dismissing the loading dialog.
                case 1131:

                    mPage.finish();

                    return;

                default:
                    break;
            }

            // Reached by the photo cases and by any code not listed; each of them closes the
            // loading dialog.
            LoadingDialog.dismissLoading();
        }
    }

    /**
     * Static, so it can be called without an instance, as the exercise-time listener does. It acts
     * on the views stored by the most recent initLayout.
     */
    public static void showOverlay() {
        overlayLayout.setVisibility(View.VISIBLE);
        exercisedPicker.setVisibility(View.VISIBLE);
    }

    /**
     * Called by done2 after the duration is stored; it hides the same static views that
     * showOverlay revealed.
     */
    public static void hideOverlay() {
        overlayLayout.setVisibility(View.GONE);
        exercisedPicker.setVisibility(View.GONE);
    }
}
