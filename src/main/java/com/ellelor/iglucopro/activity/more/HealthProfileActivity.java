/*
 * Shows and edits the signed-in user's health profile: name, gender, birthday, year of diagnosis,
 * diabetes type, height, weight, smoking, complications and a round profile photo. logic fills
 * each row from the stored user record and the unit setting. Most rows open a picker dialog whose
 * save button writes the choice into userInfo and calls uploadProfile, which sends the whole
 * record on a worker thread and reports back through ProfileHandler. Weight is handled apart: a
 * change is posted as a new weight record through TrendsDataSync, and its replies reach the
 * handleMessage override instead. Height is held in inches and weight in pounds, converted for
 * display when the units are centimetres or kilograms. The photo path runs through storage and
 * camera permission requests, a capture screen, compression and then upload.
 */
package com.ellelor.iglucopro.activity.more;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.account.AccountDataCleaner;
import com.ellelor.iglucopro.activity.more.userinfo.UserInfoHelper;
import com.ellelor.iglucopro.activity.more.util.DateChooseDialog;
import com.ellelor.iglucopro.activity.more.util.DoubleNumberChooseDialog;
import com.ellelor.iglucopro.activity.more.util.NumberChooseDialog;
import com.ellelor.iglucopro.activity.resultpage.FoodPictureActivity;
import com.ellelor.iglucopro.activity.signin.UserLoginActivity;
import com.ellelor.iglucopro.activity.trends.TrendsDataManager;
import com.ellelor.iglucopro.activity.trends.TrendsDataSync;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.activity.trends.data.Weight;
import com.ellelor.iglucopro.activity.trends.data.WeightAdd;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.common.ExitApplication;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_UserInfo;
import com.ellelor.iglucopro.fragment.SettingsFragment;
import com.ellelor.iglucopro.net.AccessTokenData;
import com.ellelor.iglucopro.net.CommCloudUser;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Registers itself as the click listener for the editable rows, so every tap lands in onClick; it
 * overrides the initLayout, logic, onClick and handleMessage hooks of BasicActivity.
 */
public class HealthProfileActivity extends BasicActivity {
    /**
     * Tappable rows; all except nameLayout get this activity as click listener in initLayout,
     * while nameLayout only takes the initial focus.
     */
    private RelativeLayout nameLayout, genderLayout, birthdayLayout, diagnosedInLayout, diabetesTypeLayout, weightLayout, heightLayout, smokingLayout, complicationLayout;

    private LinearLayout datePickerLayout;

    private EditText nameEdit;

    /**
     * Value labels for each row. The gender, diagnosis year, diabetes type and smoking pickers
     * preselect their item by matching a label's text against the option list, so a label must
     * equal an option string exactly to be found.
     */
    private TextView genderView, birthdayView, diagnosedInView, diabetesTypeView, complicationView, heightView, weightView, smokingView, saveView, cancelView;

    private DateChooseDialog datePicker;

    /**
     * Single-column picker dialogs built once in initPickerData and reused; their save and cancel
     * listeners are set again on every open of a row.
     */
    private NumberChooseDialog genderPicker, yearPicker, diabetesTypePicker, smokingPicker, heightCmPicker;

    /**
     * Two-column picker dialogs: the first column holds whole feet or whole weight units, the
     * second inches or the tenths digit.
     */
    private DoubleNumberChooseDialog feetInchPicker, weightKgPicker, weightLbPicker;

    private MessageDialog messageDialog;

    //用户信息
    private Data_TB_UserInfo userInfo;

    /**
     * Option lists whose list position equals the picker index; the save handlers turn that index
     * back into stored values, for example gender and diabetes type store index + 1.
     */
    private ArrayList<String> genderOptions, yearOptions, diabetesTypeOptions, smokingOptions, feetOptions, inchOptions, heightCmOptions, weightKgIntOptions,
            weightKgDecOptions, weightLbIntOptions, weightLbDecOptions;

    /**
     * Picker seeds kept as strings between openings: birthday as the "M d,yyyy" text given to
     * parseBirthdayToSeconds, height as feet and inches or centimetres, weight as whole and tenth
     * digits in the active unit. logic seeds them and each save overwrites them.
     */
    private String birthdayText, heightFeetText, heightInchText, heightCmText, weightKgIntText, weightKgDecText, weightLbIntText, weightLbDecText;

    /**
     * Complication keys taken from typeArr, either parsed from the stored JSON in logic or rebuilt
     * from ComplicationActivity's result.
     */
    private List<String> complicationList;

    private int pickerState = 0;

    /**
     * Client for profile uploads; uploadProfile hands it callbackHandler, so its replies arrive in
     * ProfileHandler.
     */
    private CommCloudUser cloudUser;

    private DataBaseTools dbTools;

    /**
     * Created in logic; uploadProfile passes it to cloudUser, so an upload before logic has run
     * would carry a null handler.
     */
    private ProfileHandler callbackHandler;
    
    /**
     * Holds the activity through a WeakReference so a pending reply does not keep a finished
     * activity in memory; a reply that arrives after the activity is collected is dropped at the
     * null check.
     */
    private static class ProfileHandler extends Handler {
    private final WeakReference<HealthProfileActivity> activityRef;
        public ProfileHandler(HealthProfileActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HealthProfileActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Dispatches on the reply code posted by CommCloudUser; any code not listed here is
            // treated as a failure.
            switch (msg.what) {
                // Both codes end the session: the dialog's OK clears stored account data and
                // returns to the login screen.
                case 1400:
                case 1403: // Login again
                    activity.showLoginAgainDialog(activity.getString(R.string.log_in_again));
                    break;
                // A new token is fetched on a worker thread because the call goes over the
                // network, which must not run on the main thread. Once the token is renewed, the
                // failed upload is sent again on the main thread.
                case 1401: // Request a new access token
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A fresh CommCloudUser is built here rather than reusing cloudUser;
                            // its result is read on the UI thread so the dialog and views are only
                            // touched there.
                            final AccessTokenData token = new CommCloudUser(activity).getAccessToken();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingDialog.dismiss();
                                    // Only a successful token reply, errno 0 with data, retries
                                    // the upload; otherwise the loading dialog just closes and the
                                    // edit stays in memory.
                                    if (token.getErrno() == 0 && token.getData() != null) {
                                        activity.uploadProfile();
                                    }
                                }
                            });
                        }
                    }).start();
                    break;

                // When the upload was started by leaving the screen with a changed name,
                // pendingSaveFlag is 1 and the activity closes now; for uploads from the pickers
                // only the loading dialog closes.
                case 121:
                    if (activity.pendingSaveFlag == 1) {
                        activity.finish();
                    } else {
                        LoadingDialog.dismiss();
                    }
                    break;

                // Every other code closes the loading dialog and shows a titled network error
                // message.
                default:
                    LoadingDialog.dismiss();
                    activity.showMessageDialog("Setup Failed", activity.getString(R.string.Network_error));
                    break;
            }
        }
    }

    /**
     * Sends the whole userInfo record, not just the changed field, so every edit held in memory
     * goes out together. The nickname is copied from the edit box first, which is how a name edit
     * reaches the server. An empty logo path selects the call without a photo; once a photo has
     * been taken the path is set and later uploads take the call with the logo.
     */
    private void uploadProfile() {
        // The dialog is not cancelable, so it stays up until ProfileHandler dismisses it or
        // finishes the activity.
        LoadingDialog.show(this, this.getString(R.string.uploading), false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                userInfo.setNickName(nameEdit.getText().toString());
                if (userInfo.getLogoPath().equals("")) {
                    cloudUser.uploadUserInfoWithoutLogo(userInfo, callbackHandler);
                } else {
                    cloudUser.uploadUserInfo(userInfo, callbackHandler);
                }
            }
        }).start();
    }

    /**
     * Builds a new one-button dialog with a title each time it is called and stores it in
     * messageDialog, which the OK listener dismisses.
     */
    private void showMessageDialog(String title, String message) {
        messageDialog = new MessageDialog(HealthProfileActivity.this);
        messageDialog.setTitle(title);
        messageDialog.setMessage(message);
        messageDialog.setPositiveButton("OK", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }

        });
        messageDialog.show();
    }

    /**
     * Same as showMessageDialog but without a title; handleMessage uses it for failed weight
     * uploads.
     */
    private void showErrorDialog(String message) {
        messageDialog = new MessageDialog(HealthProfileActivity.this);
        messageDialog.setMessage(message);
        messageDialog.setPositiveButton("OK", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }

        });
        messageDialog.show();
    }

    /**
     * Used for the re-login reply codes; nothing happens until the user presses OK.
     */
    private void showLoginAgainDialog(String message) {
        messageDialog = new MessageDialog(HealthProfileActivity.this);
        messageDialog.setMessage(message);
        messageDialog.setPositiveButton("OK", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
                // Wipes local account data in turn: database, shared preferences, access and
                // refresh tokens, user name and user ID, before opening the login screen and
                // closing the main activities and this one.
                AccountDataCleaner.clearDatabase(HealthProfileActivity.this);
                AccountDataCleaner.clearSharedPreference(HealthProfileActivity.this);
                UserSPUtil.setAccesstoken(context, "");
                UserSPUtil.setRefreshtoken(context, "");
                UserSPUtil.setUserName(context, "");
                UserSPUtil.setUserID(context, "");
                UserSPUtil.setUserID(HealthProfileActivity.this, "");
                Intent i = new Intent(HealthProfileActivity.this, UserLoginActivity.class);
                startActivity(i);
                ExitApplication.getInstance().finishMainActivities();
                finish();
            }

        });
        messageDialog.show();
    }

    /**
     * Second step of the photo flow, reached from onRequestPermissionsResult after storage access
     * is granted. Without camera permission it asks with request code 1, whose grant opens the
     * camera in onRequestPermissionsResult; with it, the camera opens at once.
     */
    private void requestCameraPermission() {
        int checkSelfCamera = ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA);
        if (checkSelfCamera != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            openCamera();
        }

    }

    /**
     * Starts the capture screen with request code 104; onActivityResult reads the captured image's
     * file path from its "path" extra.
     */
    public void openCamera() {
        Intent intent = new Intent();
        intent.setClass(context, FoodPictureActivity.class);

        startActivityForResult(intent, 104);
    }

    /**
     * Shows the image at path cropped to a circle in the header; Glide loads it asynchronously.
     */
    public void loadPhoto(final String path) {

        Glide.with(HealthProfileActivity.this).load(path).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(photoView);
    }

    /**
     * Round profile photo in the header, filled by logic from the stored logo and by loadPhoto
     * after a capture.
     */
    private ImageView photoView;

    /**
     * Binds views, registers this activity as click listener on the editable rows and builds the
     * picker dialogs through initPickerData. logic reads diabetesTypeOptions and smokingOptions,
     * so this method must run before it.
     */
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_healthprofile);

        nameLayout = (RelativeLayout) findViewById(R.id.rel_name);

        nameLayout.requestFocus();

        genderLayout = (RelativeLayout) findViewById(R.id.rel_gender);

        birthdayLayout = (RelativeLayout) findViewById(R.id.rel_birthday);

        diagnosedInLayout = (RelativeLayout) findViewById(R.id.rel_diagnosein);

        diabetesTypeLayout = (RelativeLayout) findViewById(R.id.rel_diabetestype);

        weightLayout = (RelativeLayout) findViewById(R.id.rel_weight);

        heightLayout = (RelativeLayout) findViewById(R.id.rel_height);

        smokingLayout = (RelativeLayout) findViewById(R.id.rel_smoking);

        complicationLayout = (RelativeLayout) findViewById(R.id.rel_complication);

        datePickerLayout = (LinearLayout) findViewById(R.id.datetime_picker);

        nameEdit = (EditText) findViewById(R.id.txt_name);

        genderView = (TextView) findViewById(R.id.txt_gender);

        birthdayView = (TextView) findViewById(R.id.txt_birthday);

        diagnosedInView = (TextView) findViewById(R.id.txt_diagnosed_in);

        diabetesTypeView = (TextView) findViewById(R.id.txt_diagnosed_type);

        complicationView = (TextView) findViewById(R.id.txt_complication);

        heightView = (TextView) findViewById(R.id.txt_height);

        weightView = (TextView) findViewById(R.id.txt_weight);

        smokingView = (TextView) findViewById(R.id.txt_smoking);

        saveView = (TextView) findViewById(R.id.save);

        cancelView = (TextView) findViewById(R.id.cancle);

        // One date dialog shared by every birthday edit; its range and start date are set each
        // time the row is opened.
        datePicker = new DateChooseDialog(this);

        genderLayout.setOnClickListener(this);

        birthdayLayout.setOnClickListener(this);

        diagnosedInLayout.setOnClickListener(this);

        diabetesTypeLayout.setOnClickListener(this);

        weightLayout.setOnClickListener(this);

        heightLayout.setOnClickListener(this);

        smokingLayout.setOnClickListener(this);

        complicationLayout.setOnClickListener(this);

        // The header area starts the photo flow, and the back row behaves like the back key; both
        // are handled in onClick.
        findViewById(R.id.lin_head).setOnClickListener(this);

        photoView = (ImageView) findViewById(R.id.image_photo);
        findViewById(R.id.rel_back).setOnClickListener(this);

        initPickerData();

    }

    /**
     * Fills every row from the stored profile. Height is held in inches and weight in pounds; the
     * unit setting from SPManager chooses what is shown and how the picker seeds are set. When
     * getUnit returns null, the height and weight rows and their seed strings are left unset.
     */
    @Override
    protected void logic() {

        callbackHandler = new ProfileHandler(this);
        cloudUser = new CommCloudUser(this);

        userInfo = new Data_TB_UserInfo();
        if (userInfo != null) {
            // Loads the saved profile; every later row reads from this object and each edit writes
            // back into it.
            userInfo = UserInfoHelper.getInstance(this).loadUserInfo(this);
            nameEdit.setText(userInfo.getNickName());
            nameEdit.setSelection(nameEdit.getText().length());
            // Gender 1 shows as male; any other stored value shows as female.
            genderView.setText(userInfo.getGender() == 1 ? getString(R.string.male) : getString(R.string.female));

            birthdayView.setText(formatBirthday(userInfo.getBirthday()));

            // Shows the stored diagnosis year as a plain number; the year picker later preselects
            // by matching this text, so a year outside its 101 options preselects nothing.
            diagnosedInView.setText(userInfo.getHowLongTime() + "" );

            // Stored types 1 to 5 map to options 0 to 4, matching the index + 1 the save handler
            // stores; other values leave the label as laid out.
            switch (userInfo.getDiabetesType()) {
                case 1:
                    diabetesTypeView.setText(diabetesTypeOptions.get(0));
                    break;
                case 2:
                    diabetesTypeView.setText(diabetesTypeOptions.get(1));
                    break;
                case 3:
                    diabetesTypeView.setText(diabetesTypeOptions.get(2));
                    break;
                case 4:
                    diabetesTypeView.setText(diabetesTypeOptions.get(3));
                    break;
                case 5:
                    diabetesTypeView.setText(diabetesTypeOptions.get(4));
                    break;
                default:
                    break;
            }

            Log.e("hss", "userInfo.getComplicationStr()==" + userInfo.getComplicationStr());
            // Complications are kept as a JSON array of typeArr keys, for example
            // ["Eye_problems","Depression"] shows a count of 2; an empty list leaves the label as
            // laid out.
            if (userInfo.getComplicationStr()!=null){
                complicationList = new Gson().fromJson(userInfo.getComplicationStr(), new TypeToken<List<String>>() {
                }.getType());
                userInfo.setComplication(complicationList);
                if (complicationList != null && complicationList.size() > 0) {
                    complicationView.setText(complicationList.size() + "");
                    complicationView.setTextColor(Color.parseColor("#333333"));
                }
            }
        }

        dbTools = new DataBaseTools(this);
        // Saved weight records, in pounds; when any exist the first one is shown instead of the
        // profile weight.
        weightList = TrendsDataManager.loadWeightRecords();
        if (SPManager.getUnit() != null) {
            if (SPManager.getUnit().getHeight().equals("feet")) {
                // Splits stored inches into feet and inches: 70 in gives feet "5" and inches "10",
                // shown as "5 ft 10 in". 8 in shows "8 in", 72 in shows "6 ft", and 0 leaves the
                // label as laid out.
                heightFeetText = (int) userInfo.getHeight() / 12 + "";
                heightInchText = Math.round(userInfo.getHeight() % 12) + "";

                Log.e("hss", "height2==" + heightInchText);
                Log.e("hss", "height1==" + heightFeetText);

                if (((int) userInfo.getHeight() /12 > 0 )&& Math.round(userInfo.getHeight() % 12) > 0){
                    heightView.setText((int) userInfo.getHeight() / 12 + " ft " + Math.round(userInfo.getHeight() % 12) + " in");
                }else if (((int) userInfo.getHeight() /12 == 0 ) && Math.round(userInfo.getHeight() % 12) > 0){
                    heightView.setText(Math.round(userInfo.getHeight() % 12) + " in");
                }else if (((int) userInfo.getHeight() /12 > 0 ) && Math.round(userInfo.getHeight() % 12) == 0){
                    heightView.setText((int) userInfo.getHeight() / 12 + " ft");
                }

                
            } else {
                // Centimetres come from inches × 2.54, rounded: 70 in gives 177.8, shown and
                // seeded as 178.
                heightCmText = Math.round(userInfo.getHeight() * 2.54) + "";
                heightView.setText(Math.round(userInfo.getHeight() * 2.54) + " cm");
            }

            // Only "lbs" selects pounds here; any other weight unit falls through to kilograms.
            if (SPManager.getUnit().getWeight().equals("lbs")) {
                if (weightList.size() > 0) {
                    // Whole and tenth digits for the pound picker: 150.5 gives "150" and "5",
                    // because ×10/10 then the int cast truncates and ×10 % 10 isolates the tenths
                    // digit. The label shows the float as it is.
                    weightLbIntText = (int) (weightList.get(0).getWeightValue() * 10 / 10) + "";
                    weightLbDecText = (int) (weightList.get(0).getWeightValue() * 10 % 10) + "";
                    weightView.setText(weightList.get(0).getWeightValue() + " lbs");
                } else {
                    weightLbIntText = (int) (userInfo.getWeight() * 10 / 10) + "";
                    weightLbDecText = (int) (userInfo.getWeight() * 10 % 10) + "";
                    weightView.setText(userInfo.getWeight() + " lbs");
                }

            } else {
                if (weightList.size() > 0) {
                    // Same digit split after converting pounds to kilograms with
                    // Method.getWeight_formLbtoKg, for both the latest record and the profile
                    // weight.
                    weightKgIntText = (int) (Method.getWeight_formLbtoKg(weightList.get(0).getWeightValue()) * 10 / 10) + "";
                    weightKgDecText = (int) (Method.getWeight_formLbtoKg(weightList.get(0).getWeightValue()) * 10 % 10) + "";
                    weightView.setText(Method.getWeight_formLbtoKg(weightList.get(0).getWeightValue()) + " kg");
                } else {
                    weightKgIntText = (int) (Method.getWeight_formLbtoKg(userInfo.getWeight()) * 10 / 10) + "";
                    weightKgDecText = (int) (Method.getWeight_formLbtoKg(userInfo.getWeight()) * 10 % 10) + "";
                    weightView.setText(Method.getWeight_formLbtoKg(userInfo.getWeight()) + " kg");
                }
            }
        }

        // Smoking 0 and 1 select options 0 and 1 and darken the label; other stored values leave
        // the label as laid out.
        if (userInfo.getSmoking() == 0) {

            smokingView.setText(smokingOptions.get(0));

            smokingView.setTextColor(Color.parseColor("#333333"));
        } else if (userInfo.getSmoking() == 1) {
            smokingView.setText(smokingOptions.get(1));

            smokingView.setTextColor(Color.parseColor("#333333"));
        }

        // A photo is shown only when a logo URL exists; a local file at logoPath is preferred over
        // the URL as long as that file still exists.
        if (!userInfo.getLogoUrl().equals("")) {
            if (!userInfo.getLogoPath().equals("")) {
                File logoFile = new File(userInfo.getLogoPath());
                if (logoFile.exists()) {
                    Glide.with(HealthProfileActivity.this).load(userInfo.getLogoPath()).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(photoView);
                } else {
                    Glide.with(HealthProfileActivity.this).load(userInfo.getLogoUrl()).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(photoView);
                }
            } else {
                Glide.with(HealthProfileActivity.this).load(userInfo.getLogoUrl()).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(photoView);
            }
        }
    }

    /**
     * Builds option lists and the reusable dialogs. Ranges: years from this year back 100 (101
     * entries, index 0 is this year), feet 0 to 8, inches 0 to 11, centimetres 3 to 254 (index =
     * value − 3), kilograms 0 to 254 and pounds 0 to 562 in whole units, each with a tenths list 0
     * to 9.
     */
    private void initPickerData() {
        genderOptions = new ArrayList<>();
        // The options keep the resource array's order, which fixes what each saved index means for
        // gender, diabetes type and smoking.
        for (int i = 0; i < getResources().getStringArray(R.array.choose_sex).length; i++) {
            genderOptions.add(getResources().getStringArray(R.array.choose_sex)[i]);
        }
        genderPicker = new NumberChooseDialog(this, genderOptions);

        yearOptions = new ArrayList<>();

        // Counts down so the newest year comes first; the range is 101 years including the current
        // one.
        for (int i = Calendar.getInstance().get(Calendar.YEAR); i >= (Calendar.getInstance().get(Calendar.YEAR) - 100); i--) {
            yearOptions.add(i + "");
        }
        yearPicker = new NumberChooseDialog(this, yearOptions);

        diabetesTypeOptions = new ArrayList<>();

        for (int i = 0; i < getResources().getStringArray(R.array.choose_diabetestypes).length; i++) {
            diabetesTypeOptions.add(getResources().getStringArray(R.array.choose_diabetestypes)[i]);
        }
        diabetesTypePicker = new NumberChooseDialog(this, diabetesTypeOptions);

        smokingOptions = new ArrayList<>();

        for (int i = 0; i < getResources().getStringArray(R.array.choose_smoking).length; i++) {
            smokingOptions.add(getResources().getStringArray(R.array.choose_smoking)[i]);
        }
        smokingPicker = new NumberChooseDialog(this, smokingOptions);

        feetOptions = new ArrayList<>();

        for (int i = 0; i < 9; i++) {
            feetOptions.add(i + "");
        }

        inchOptions = new ArrayList<>();

        for (int i = 0; i < 12; i++) {
            inchOptions.add(i + "");
        }

        feetInchPicker = new DoubleNumberChooseDialog(this, feetOptions, inchOptions);

        heightCmOptions = new ArrayList<>();

        // Starts at 3, so 178 cm sits at index 175; onClick preselects by string match, not by
        // arithmetic.
        for (int i = 3; i < 255; i++) {
            heightCmOptions.add(i + "");
        }

        heightCmPicker = new NumberChooseDialog(this, heightCmOptions);

        weightKgIntOptions = new ArrayList<>();

        for (int i = 0; i < 255; i++) {
            weightKgIntOptions.add(i + "");
        }

        weightKgDecOptions = new ArrayList<>();

        for (int i = 0; i < 10; i++) {
            weightKgDecOptions.add(i + "");
        }

        weightKgPicker = new DoubleNumberChooseDialog(this, weightKgIntOptions, weightKgDecOptions);

        weightLbIntOptions = new ArrayList<>();

        for (int i = 0; i < 563; i++) {
            weightLbIntOptions.add(i + "");
        }

        weightLbDecOptions = new ArrayList<>();

        for (int i = 0; i < 10; i++) {
            weightLbDecOptions.add(i + "");
        }

        weightLbPicker = new DoubleNumberChooseDialog(this, weightLbIntOptions, weightLbDecOptions);
    }

    /**
     * Formats epoch seconds in the default time zone with the given pattern and parses the result
     * as an int: pattern "MM" on a March date gives "03", which returns 3. Only patterns that
     * yield plain digits can be parsed.
     */
    public static int formatDateField(Long time, String format) {

        String dateTeString = "1987-01-01 00:00:00";

        Date currentTime = new Date(time * 1000);

        SimpleDateFormat formatter = new SimpleDateFormat(format);

        formatter.setTimeZone(TimeZone.getDefault());

        try {

            dateTeString = formatter.format(currentTime);

        } catch (Exception e) {

            e.printStackTrace();

        }

        return Integer.parseInt(dateTeString);

    }

    /**
     * Reverses the birthday save text: "M d,yyyy" is read as local midnight and returned as epoch
     * seconds. The save handler builds "3 7,1990" for 7 March 1990. A parse failure is logged and
     * returns 0.
     */
    public static long parseBirthdayToSeconds(String dateString) {

        String format = "MM dd,yyyy";

        SimpleDateFormat sdf = new SimpleDateFormat(format);

        sdf.setTimeZone(TimeZone.getDefault());

        Date date = new Date();

        long dateSec = 0l;

        try {

            dateSec = sdf.parse(dateString).getTime() / 1000;

        } catch (Exception e) {
            e.printStackTrace();

        }
        Log.e("hss", "BirthLong==" + dateSec);
        return dateSec;

    }

    /**
     * Label text for a birthday held in epoch seconds: full month name, two-digit day and
     * four-digit year in the default locale and time zone, for example "March 07,1990".
     */
    public static String formatBirthday(Long time) {


        String dateTeString = "1987-01-01 00:00:00";

        Date currentTime = new Date(time * 1000);

        SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd,yyyy");

        formatter.setTimeZone(TimeZone.getDefault());

        try {

            dateTeString = formatter.format(currentTime);

        } catch (Exception e) {

            e.printStackTrace();

        }

        return dateTeString;

    }


    /**
     * Set to 1 only when leaving with an unsaved name change; ProfileHandler then finishes the
     * activity when the upload reply arrives instead of only closing the loading dialog.
     */
    private int pendingSaveFlag = 0;

    /**
     * Back saves a changed nickname before leaving, and the screen stays open until the upload
     * reply. Picker edits were uploaded when saved, so an unchanged name closes at once.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!userInfo.getNickName().equals(nameEdit.getText().toString())) {
                pendingSaveFlag = 1;
                uploadProfile();
            } else {
                finish();
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Maps month 1 to 12 to its string resource for the birthday label; any other number gives an
     * empty string.
     */
    private String getMonthName(int month) {
        String string = "";
        switch (month) {
            case 1:
                string = getString(R.string.month_1);
                break;
            case 2:
                string = getString(R.string.month_2);
                break;
            case 3:
                string = getString(R.string.month_3);
                break;
            case 4:
                string = getString(R.string.month_4);
                break;
            case 5:
                string = getString(R.string.month_5);
                break;
            case 6:
                string = getString(R.string.month_6);
                break;
            case 7:
                string = getString(R.string.month_7);
                break;
            case 8:
                string = getString(R.string.month_8);
                break;
            case 9:
                string = getString(R.string.month_9);
                break;
            case 10:
                string = getString(R.string.month_10);
                break;
            case 11:
                string = getString(R.string.month_11);
                break;
            case 12:
                string = getString(R.string.month_12);
                break;
        }
        return string;

    }

    /**
     * Each picker row shows its dialog, preselects the current value and installs fresh save and
     * cancel listeners; save writes into userInfo and uploads only when the value really changed.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.rel_name: {

                nameEdit.setFocusable(false);
            }

            break;

            // On save stores index + 1, so the first option is 1; choosing the current gender
            // closes the dialog without uploading.
            case R.id.rel_gender: {
                genderPicker.show();
                for (int i = 0; i < genderOptions.size(); i++) {
                    if (genderView.getText().equals(genderOptions.get(i))) {
                        genderPicker.getPicker().setValue(i);
                    }
                }
                genderPicker.getSaveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        genderPicker.cancel();

                        if (userInfo.getGender() == genderPicker.getSelectedIndex() + 1) {
                            return;
                        }

                        // An empty selected value leaves the label and stored gender unchanged,
                        // yet the upload below still runs.
                        if (!genderPicker.getSelectedValue().equals("")) {
                            genderView.setText(genderPicker.getSelectedValue());
                            userInfo.setGender(genderPicker.getSelectedIndex() + 1);
                        }

                        uploadProfile();


                    }
                });
                genderPicker.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        genderPicker.cancel();
                    }
                });
            }

            break;


            // Limits the date to between 100 and 16 years before today: the minimum is now − 100
            // years, then adding 84 to the same Calendar gives now − 16 for the maximum.
            case R.id.rel_birthday: {

                datePicker.show();

                //设定范围
                Calendar minTime = Calendar.getInstance();
                minTime.add(Calendar.YEAR, -100);
                datePicker.getDatePicker().setMinDate(minTime.getTimeInMillis());

                minTime.add(Calendar.YEAR, 84);

                datePicker.getDatePicker().setMaxDate(minTime.getTimeInMillis());
                datePicker.getDatePicker().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                // Opens on the stored birthday; DatePicker months are 0-based, hence the − 1 on
                // the parsed "MM" value.
                datePicker.getDatePicker().init(formatDateField(userInfo
                        .getBirthday(), "yyyy"), formatDateField(userInfo.getBirthday(), "MM") - 1,
                        formatDateField(
                                userInfo
                                        .getBirthday(),
                                "dd"), null);
                datePicker.getSaveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        datePicker.cancel();
                        // Builds "M d,yyyy" with the 1-based month, for example "3 7,1990", which
                        // parseBirthdayToSeconds turns into seconds for both the comparison and
                        // the stored value.
                        birthdayText = (datePicker.getDatePicker().getMonth() + 1) + " " + datePicker.getDatePicker().getDayOfMonth() + "," + datePicker.getDatePicker().getYear();
                        Log.e("hss", "mDateStr==" + birthdayText);
                        if (userInfo.getBirthday() == parseBirthdayToSeconds(birthdayText)) {
                            return;
                        }

                        Log.e("hss", "不等于！=");

                        // The label uses the localized month name from getMonthName rather than
                        // formatBirthday, so its day is not zero-padded.
                        birthdayView.setText(getMonthName(datePicker.getDatePicker().getMonth() + 1) + " " + datePicker.getDatePicker().getDayOfMonth() + "," + datePicker.getDatePicker().getYear());
                        userInfo.setBirthday(parseBirthdayToSeconds(birthdayText));
                        uploadProfile();
                    }
                });
                datePicker.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        datePicker.cancel();
                    }
                });

            }

            break;

            // The label updates before the comparison, and only a different year is stored and
            // uploaded.
            case R.id.rel_diagnosein: {
                yearPicker.show();
                for (int i = 0; i < yearOptions.size(); i++) {
                    if (diagnosedInView.getText().toString().equals(yearOptions.get(i))) {
                        yearPicker.getPicker().setValue(i);
                    }
                }
                yearPicker.getSaveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        yearPicker.cancel();
                        if (!yearPicker.getSelectedValue().equals("")) {
                            diagnosedInView.setText(yearOptions.get(yearPicker.getSelectedIndex()));
                        }

                        // The stored value is the year itself as an int, parsed from the option
                        // string, e.g. "2010" stores 2010.
                        if (userInfo.getHowLongTime() == Integer.parseInt(yearOptions.get(yearPicker.getSelectedIndex()))) {
                            return;
                        }

                        userInfo.setHowLongTime(Integer.parseInt(yearOptions.get(yearPicker.getSelectedIndex())));

                        uploadProfile();
                    }
                });
                yearPicker.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        yearPicker.cancel();
                    }
                });

            }

            break;

            // Same index + 1 rule as gender, matching the 1 to 5 mapping in logic.
            case R.id.rel_diabetestype: {
                diabetesTypePicker.show();
                for (int i = 0; i < diabetesTypeOptions.size(); i++) {
                    if (diabetesTypeView.getText().toString().equals(diabetesTypeOptions.get(i))) {
                        diabetesTypePicker.getPicker().setValue(i);
                    }
                }
                diabetesTypePicker.getSaveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        diabetesTypePicker.cancel();
                        if (!diabetesTypePicker.getSelectedValue().equals("")) {
                            diabetesTypeView.setText(diabetesTypePicker.getSelectedValue());
                        }
                        if (userInfo.getDiabetesType() == diabetesTypePicker.getSelectedIndex() + 1) {
                            return;
                        }
                        userInfo.setDiabetesType(diabetesTypePicker.getSelectedIndex() + 1);
                        uploadProfile();
                    }
                });
                diabetesTypePicker.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        diabetesTypePicker.cancel();
                    }
                });

            }

            break;

            // A weight change is not sent with the profile: it is posted as a new dated weight
            // record through TrendsDataSync, and only the local userInfo weight is updated.
            // Replies go to the inherited handler and the handleMessage override, not
            // ProfileHandler.
            case R.id.rel_weight: {

                // "kg" opens the kilogram picker; any other weight unit opens the pound picker.
                if (SPManager.getUnit().getWeight().equals("kg")) {
                    weightKgPicker.show();

                    for (int i = 0; i < weightKgIntOptions.size(); i++) {
                        if (weightKgIntText.equals(weightKgIntOptions.get(i))) {
                            weightKgPicker.getFirstPicker().setValue(i);
                        }
                    }
                    for (int i = 0; i < weightKgDecOptions.size(); i++) {
                        if (weightKgDecText.equals(weightKgDecOptions.get(i))) {
                            weightKgPicker.getSecondPicker().setValue(i);
                        }
                    }
                    // Whenever either wheel's scroll state changes, 0.0 is moved to 0.1 so the two
                    // wheels cannot rest on zero.
                    weightKgPicker.getSecondPicker().setOnScrollListener(new NumberPicker.OnScrollListener() {
                        @Override
                        public void onScrollStateChange(NumberPicker view, int scrollState) {
                            if(weightKgPicker.getFirstPicker().getValue() ==0 && weightKgPicker.getSecondPicker().getValue() == 0){
                                weightKgPicker.getSecondPicker().setValue(1);
                            }

                        }
                    });

                    weightKgPicker.getFirstPicker().setOnScrollListener(new NumberPicker.OnScrollListener() {
                        @Override
                        public void onScrollStateChange(NumberPicker view, int scrollState) {
                            if(weightKgPicker.getFirstPicker().getValue() ==0 && weightKgPicker.getSecondPicker().getValue() == 0){
                                weightKgPicker.getSecondPicker().setValue(1);
                            }

                        }
                    });
                    weightKgPicker.getUnitView1().setText(".");
                    weightKgPicker.getUnitView2().setText("kg");
                    weightKgPicker.getSaveButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            weightKgPicker.cancel();
                            weightKgIntText = weightKgIntOptions.get(weightKgPicker.getFirstPicker().getValue());
                            weightKgDecText = weightKgDecOptions.get(weightKgPicker.getSecondPicker().getValue());
                            // The label drops a zero part: 0 and 5 show "0.5 kg", 70 and 0 show
                            // "70 kg", 70 and 5 show "70.5 kg".
                            if (!weightKgIntText.equals("") || !weightKgDecText.equals("")) {
                                if (weightKgIntText.equals("0") || weightKgIntText.equals("")) {
                                    weightView.setText("0." + weightKgDecText + " kg");
                                } else if (weightKgDecText.equals("0") || weightKgDecText.equals("")) {
                                    weightView.setText(weightKgIntText + " kg");
                                } else {
                                    weightView.setText(weightKgIntText + "." + weightKgDecText + " kg");
                                }
                            }

                            // Kilograms are converted to pounds before comparing and storing, so
                            // userInfo holds pounds in both unit branches.
                            if (userInfo.getWeight() == Method.getWeight_formKgtoLb(Float.valueOf(weightKgIntText + "." + weightKgDecText))) {
                                return;
                            }

                            WeightAdd weightAdd = new WeightAdd();
                            weightAdd.setWeightValue(Method.getWeight_formKgtoLb(Float.valueOf(weightKgIntText + "." + weightKgDecText)));
                            weightAdd.setMeasureDateTime(System.currentTimeMillis() / 1000);
                            // The client id joins, as text, the current epoch seconds, the device
                            // ID and a random number from 0 to 99.
                            weightAdd.setClient_UUID(System.currentTimeMillis() / 1000 + Method
                                    .getDeviceID(context) + (int) (Math.random() * 100));

                            LoadingDialog.show(HealthProfileActivity.this, getString(R.string.uploading), false);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // addWeight runs on a worker thread because it goes over the
                                    // network; handleMessage closes the loading dialog when the
                                    // reply arrives.
                                    new TrendsDataSync(HealthProfileActivity.this).addWeight(weightAdd, handler);
                                }
                            }).start();

                            // userInfo is updated without waiting for the reply, so later
                            // comparisons use the new value.
                            userInfo.setWeight(Method.getWeight_formKgtoLb(Float.valueOf(weightKgIntText + "." + weightKgDecText)));


                        }
                    });
                    weightKgPicker.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            weightKgPicker.cancel();
                        }
                    });
                } else {

                    weightLbPicker.show();

                    for (int i = 0; i < weightLbIntOptions.size(); i++) {
                        if (weightLbIntText.equals(weightLbIntOptions.get(i))) {
                            weightLbPicker.getFirstPicker().setValue(i);
                        }
                    }
                    for (int i = 0; i < weightLbDecOptions.size(); i++) {
                        if (weightLbDecText.equals(weightLbDecOptions.get(i))) {
                            weightLbPicker.getSecondPicker().setValue(i);
                        }
                    }

                    // Pound limits: 0.0 is moved to 0.1, and anything above 562.7 is pulled back
                    // to 562.7 at the top of the range.
                    weightLbPicker.getFirstPicker().setOnScrollListener(new NumberPicker.OnScrollListener() {
                        @Override
                        public void onScrollStateChange(NumberPicker view, int scrollState) {
                            if(weightLbPicker.getFirstPicker().getValue() == 0 && weightLbPicker.getSecondPicker().getValue() == 0){
                                weightLbPicker.getSecondPicker().setValue(1);
                            }

                            if(weightLbPicker.getFirstPicker().getValue() == 562 && weightLbPicker.getSecondPicker().getValue() >= 8){
                                weightLbPicker.getSecondPicker().setValue(7);
                            }

                        }
                    });

                    weightLbPicker.getSecondPicker().setOnScrollListener(new NumberPicker.OnScrollListener() {
                        @Override
                        public void onScrollStateChange(NumberPicker view, int scrollState) {
                            if(weightLbPicker.getFirstPicker().getValue() == 0 && weightLbPicker.getSecondPicker().getValue() == 0){
                                weightLbPicker.getSecondPicker().setValue(1);
                            }

                            if(weightLbPicker.getFirstPicker().getValue() == 562 && weightLbPicker.getSecondPicker().getValue() >= 8){
                                weightLbPicker.getSecondPicker().setValue(7);
                            }

                        }
                    });

                    weightLbPicker.getUnitView1().setText(".");
                    weightLbPicker.getUnitView2().setText("lbs");


                    weightLbPicker.getSaveButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            weightLbPicker.cancel();
                            weightLbIntText = weightLbIntOptions.get(weightLbPicker.getFirstPicker().getValue());
                            weightLbDecText = weightLbDecOptions.get(weightLbPicker.getSecondPicker().getValue());
                            if (!weightLbIntText.equals("") || !weightLbDecText.equals("")) {
                                if (weightLbIntText.equals("0") || weightLbIntText.equals("")) {
                                    weightView.setText("0." + weightLbDecText + " lbs");
                                } else if (weightLbDecText.equals("0") || weightLbDecText.equals("")) {
                                    weightView.setText(weightLbIntText + " lbs");
                                } else {
                                    weightView.setText(weightLbIntText + "." + weightLbDecText + " lbs");
                                }
                            }

                            // Pounds are compared and stored directly, with no conversion.
                            if (userInfo.getWeight() == Float.valueOf(weightLbIntText + "." + weightLbDecText)) {
                                return;
                            }

                            WeightAdd weightAdd = new WeightAdd();

                            weightAdd.setWeightValue(Float.valueOf(weightLbIntText + "." + weightLbDecText));
                            weightAdd.setMeasureDateTime(System.currentTimeMillis() / 1000);
                            weightAdd.setClient_UUID(System.currentTimeMillis() / 1000 + Method
                                    .getDeviceID(context) + (int) (Math.random() * 100));

                            LoadingDialog.show(HealthProfileActivity.this, getString(R.string.uploading), false);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    new TrendsDataSync(HealthProfileActivity.this).addWeight(weightAdd, handler);
                                }
                            }).start();

                            userInfo.setWeight(Float.valueOf(weightLbIntText + "." + weightLbDecText));

                        }
                    });
                    weightLbPicker.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            weightLbPicker.cancel();
                        }
                    });
                }
            }

            break;
            case R.id.rel_height: {
                // Only "cm" opens the centimetre picker; any other height unit opens feet and
                // inches.
                if (SPManager.getUnit().getHeight().equals("cm")) {
                    heightCmPicker.show();
                    heightCmPicker.getUnitView().setVisibility(View.VISIBLE);
                    heightCmPicker.getUnitView().setText("cm");

                    heightCmPicker.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            heightCmPicker.cancel();
                        }
                    });

                    // Preselects by matching heightCmText, the rounded value seeded in logic or
                    // saved last.
                    for (int i = 0; i < heightCmOptions.size(); i++) {
                        if (heightCmText.equals(heightCmOptions.get(i))) {
                            heightCmPicker.getPicker().setValue(i);
                        }
                    }

                    heightCmPicker.getSaveButton().setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            heightCmPicker.cancel();

                            heightCmText = heightCmOptions.get(heightCmPicker.getPicker().getValue());
                            heightView.setText(heightCmText + " cm");
                            // Centimetres are stored as inches: 178 cm gives 178 / 2.54 ≈ 70.08
                            // in.
                            if (userInfo.getHeight() == Float.valueOf(heightCmText) / 2.54f) {
                                return;
                            }
                            userInfo.setHeight(Float.valueOf(heightCmText) / 2.54f);

                            uploadProfile();


                        }


                    });
                } else {
                    feetInchPicker.show();
                    // Feet and inch options both start at 0, so the seeded number doubles as the
                    // picker index.
                    feetInchPicker.getFirstPicker().setValue(Integer.valueOf(heightFeetText));
                    feetInchPicker.getSecondPicker().setValue(Integer.valueOf(heightInchText));

                    // Caps height at 8 ft 4 in (100 in) and moves 0 ft 0 in to 0 ft 1 in whenever
                    // either wheel's scroll state changes.
                    feetInchPicker.getSecondPicker().setOnScrollListener(new NumberPicker.OnScrollListener() {
                        @Override
                        public void onScrollStateChange(NumberPicker view, int scrollState) {
                            if (feetInchPicker.getFirstPicker().getValue() == 8) {
                                if (feetInchPicker.getSecondPicker().getValue() > 4) {
                                    feetInchPicker.getSecondPicker().setValue(4);
                                }
                            }

                            if(feetInchPicker.getFirstPicker().getValue() ==0 && feetInchPicker.getSecondPicker().getValue() == 0){
                                feetInchPicker.getSecondPicker().setValue(1);
                            }

                        }
                    });

                    feetInchPicker.getFirstPicker().setOnScrollListener(new NumberPicker.OnScrollListener() {
                        @Override
                        public void onScrollStateChange(NumberPicker view, int scrollState) {
                            if (feetInchPicker.getFirstPicker().getValue() == 8) {
                                if (feetInchPicker.getSecondPicker().getValue() > 4) {
                                    feetInchPicker.getSecondPicker().setValue(4);
                                }
                            }

                            if(feetInchPicker.getFirstPicker().getValue() ==0 && feetInchPicker.getSecondPicker().getValue() == 0){
                                feetInchPicker.getSecondPicker().setValue(1);
                            }

                        }
                    });

                    feetInchPicker.getSaveButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            feetInchPicker.cancel();

                            heightFeetText = feetOptions.get(feetInchPicker.getFirstPicker().getValue());
                            heightInchText = inchOptions.get(feetInchPicker.getSecondPicker().getValue());

                            if (!heightFeetText.equals("") || !heightInchText.equals("")) {
                                if (heightFeetText.equals("0") || heightFeetText.equals("")) {
                                    heightView.setText(heightInchText + " in");
                                } else if (heightInchText.equals("0") || heightInchText.equals("")) {
                                    heightView.setText(heightFeetText + " ft");
                                } else {
                                    heightView.setText(heightFeetText + " ft " + heightInchText + " in");
                                }

                                // Stored as total inches: 5 ft 10 in gives 5 × 12 + 10 = 70.
                                if (userInfo.getHeight() == Math.round(Integer.parseInt(heightFeetText) * 12 + Integer.parseInt(heightInchText))) {
                                    return;
                                }

                                userInfo.setHeight(Math.round(Integer.parseInt(heightFeetText) * 12 + Integer.parseInt(heightInchText)));

                                uploadProfile();
                            }

                        }
                    });

                    feetInchPicker.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            feetInchPicker.cancel();
                        }
                    });

                }

            }

            break;
            case R.id.rel_smoking: {
                smokingPicker.show();


                // Preselects by label text, which logic set from smokingOptions for stored values
                // 0 and 1.
                for (int i = 0; i < smokingOptions.size(); i++) {

                    if (smokingView.getText().toString().equals(smokingOptions.get(i))) {
                        smokingPicker.getPicker().setValue(i);
                    }
                }

                smokingPicker.getSaveButton().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        smokingPicker.cancel();

                        // An empty selection shows the first option.
                        if (smokingPicker.getSelectedValue().equals("")) {
                            smokingView.setText(smokingOptions.get(0));
                        } else {
                            smokingView.setText(smokingPicker.getSelectedValue());
                        }

                        smokingView.setTextColor(Color.parseColor("#333333"));

                        if (userInfo.getSmoking() == smokingPicker.getSelectedIndex()) {
                            return;
                        }

                        // Options 0 to 2 store their index and option 3 stores 0, while the check
                        // above compares the raw index.
                        userInfo.setSmoking(smokingPicker.getSelectedIndex() == 3 ? 0 : smokingPicker.getSelectedIndex());

                        uploadProfile();


                    }

                });

                smokingPicker.getCancelButton().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        smokingPicker.cancel();
                    }

                });

            }

            break;
            // Opens the complication checklist with request code 1; its result is handled in
            // onActivityResult.
            case R.id.rel_complication:

                Intent cIntent = new Intent(this, ComplicationActivity.class);

                startActivityForResult(cIntent, 1);

                overridePendingTransition(R.anim.activity_down_to_up, R.anim.activity_up_to_down);


                break;

            // Photo flow, first step: storage read and write must both be granted. If not, both
            // are requested with code 4 and 4099 is saved in MyApplication.lastSelectedIndex so
            // the permission result goes on to the camera request; if granted, it goes straight to
            // the camera check.
            case R.id.lin_head: {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                    MyApplication.lastSelectedIndex = 4099;
                    return;
                } else {
                    int checkSelfCamera = ActivityCompat.checkSelfPermission(context, Manifest.permission
                            .CAMERA);
                    // Without camera permission it asks with code 1, whose grant opens the camera
                    // in onRequestPermissionsResult.
                    if (checkSelfCamera != PackageManager.PERMISSION_GRANTED) {
                        com.ellelor.communication.utils.Log.e("hss", "没有权限");
                        boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                        return;
                    } else {
                        openCamera();
                    }
                }
            }
            break;
            // Same rule as the back key: a changed nickname is uploaded first and the activity
            // closes on the upload reply.
            case R.id.rel_back:
                if (!userInfo.getNickName().equals(nameEdit.getText().toString())) {
                    pendingSaveFlag = 1;
                    uploadProfile();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
        // BasicActivity's onClick runs after the switch for each click, except on the permission
        // paths that return early.
        super.onClick(v);
    }

    /**
     * Weight records loaded in logic; only the first entry is read.
     */
    private ArrayList<Weight> weightList;

    /**
     * Complication keys indexed by position in ComplicationActivity's list; index n from its
     * result is stored as typeArr[n], and there are 11 keys.
     */
    private String[] typeArr = {"Eye_problems", "Foot_problems", "Skin_problems", "Dental_problems", "Hypoglycemia", "Depression", "Nerve_damage_Diabetic_Neuropathy", "Heart_and_blood_vessel_disease_Cardiovascular",
            "Kidney_damage_or_failure_Diabetic_Nephropathy", "Diabetic_Ketoacidosis_DKA", "Hyperosmolar_Hyperglycemic_State_HHS"};

    /**
     * Receives replies for weight records posted with the inherited handler: code 1122 only closes
     * the loading dialog, while any other code also shows the network error.
     */
    @Override
    protected void handleMessage(int what, int whatChild, int whatGrandSon, Object obj, Message msg) {
        if (what == 1122) {
            LoadingDialog.dismiss();
        } else {
            LoadingDialog.dismiss();
            showErrorDialog(getString(R.string.Network_error));
        }
    }

    /**
     * Indexes into typeArr returned by ComplicationActivity under "complications".
     */
    private ArrayList<Integer> selectedComplicationIndexes = new ArrayList<>();

    /**
     * An empty permissions array means the request was interrupted, so nothing is done. Code 1
     * opens the camera when grantResults[0] is 0, which is PERMISSION_GRANTED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissions.length == 0) {
            return;
        }
        if (requestCode == 1) {

            if (permissions[0].equals(Manifest.permission.CAMERA)) {
                switch (grantResults[0]) {
                    case 0:
                        openCamera();
                        break;
                }
            }
        }
        if (requestCode == 4) {

            // Code 4 needs both storage permissions granted, checked in the order they were
            // requested, before the camera step can follow.
            if (permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    && permissions[1].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    (grantResults[1] == PackageManager.PERMISSION_GRANTED)
                   ) {

                // The camera is requested only when lastSelectedIndex still holds 4099, the value
                // set by the header click.
                switch (MyApplication.lastSelectedIndex) {
                    case 4099://head icon

                        requestCameraPermission();
                        break;
                }

            }
        }

    }

    /**
     * Only RESULT_OK results are handled, so a cancelled checklist or capture changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 1: // Complication

                        // The count text and the index list come from ComplicationActivity. The
                        // indexes are mapped through typeArr and then stored both as a list and as
                        // a JSON string, and then the profile is uploaded.
                        complicationView.setText(data.getStringExtra("checknumber"));
                        complicationView.setTextColor(Color.parseColor("#333333"));
                        selectedComplicationIndexes = data.getIntegerArrayListExtra("complications");
                        complicationList = new ArrayList<String>();

                        // With no selected index the list stays empty and "[]" is stored, which
                        // logic later reads as no complications.
                        if (selectedComplicationIndexes.size() > 0) {
                            for (int i = 0; i < selectedComplicationIndexes.size(); i++) {
                                complicationList.add(typeArr[selectedComplicationIndexes.get(i)]);
                            }
                        }

                        userInfo.setComplication(complicationList);

                        // Both forms are kept: the list for this session and the JSON string that
                        // logic parses on the next open.
                        userInfo.setComplicationStr(new Gson().toJson(userInfo.getComplication()));
                        uploadProfile();
                        break;
                    case 104://camera
                        String path = data.getStringExtra("path");
                        String headPath;
                        Bitmap bitmap;
                        // Decodes the captured file and compresses it, with compressImage2 when
                        // readPictureDegree reports 0 and compressImage otherwise; both branches
                        // name the file by Method.getTS.
                        if (Method.readPictureDegree(path) == 0) {
                            headPath = Method.getTS() + "";
                            bitmap = Method.compressImage2(BitmapFactory.decodeFile(path));

                        } else {
                            headPath = Method.getTS() + "";
                            bitmap = Method.compressImage(BitmapFactory.decodeFile(path));
                        }


                        // The saved path becomes logoPath and updates this screen and the settings
                        // header, and the following upload takes the call with the logo because
                        // logoPath is no longer empty.
                        headPath = Method.saveBitmapFile(headPath, bitmap);
                        userInfo.setLogoPath(headPath);

                        loadPhoto(headPath);
                        SettingsFragment.loadHeadImage(headPath);

                        uploadProfile();
                        break;
                }

                break;
        }
    }
}
