/*
 * Lets the user enter a medicine dose for a brand passed in the launching intent, then either
 * hands the dose straight back to the caller or first stores it as a prescription. The dose field
 * is corrected as it is typed: one decimal place at most, no leading zeros, and a cap of 3000 that
 * is checked with an integer parse. On save, when the screen was not opened from the result page,
 * it checks for a network connection and then looks up a local record with the same brand and
 * dose. A new prescription is uploaded, and the reply arrives asynchronously in UploadHandler,
 * which inserts the record locally and returns the result. The prescription field carries state
 * between the two steps: onClick fills type, brand, group and dose, and the handler adds the
 * remaining fields.
 */
package com.ellelor.iglucopro.activity.resultpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.customview.SameMedicineDialog;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_Prescription;
import com.ellelor.iglucopro.net.CommCloudConfig;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.lang.ref.WeakReference;

/**
 * Registered in initLayout as the click listener for the back and save areas; the dose goes back
 * to the caller through setResult under the keys BrandName, GenericName, type, Dose and Group.
 */
public class SelectMedicineActivity extends BasicActivity {

    private TextView medicineTxt = null;
    private TextView medicineNameTxt = null;
    private TextView nameTxt = null;
    private TextView unitTxt = null;
    private EditText doseEdit = null;
    private TextView mgTxt = null;
    private TextView saveTxt = null;
    private RelativeLayout backRel, saveRel;
    /**
     * Copied from the launching intent in logic and echoed back in the result; brandName also keys
     * the duplicate lookup and the upload.
     */
    private String brandName = "";
    private String genericName = "";
    /**
     * Defaults to 1 and is only passed back to the caller; the saved prescription is always given
     * type 1 in onClick.
     */
    private int type = 0;
    /**
     * Defaults to 0 when the launching intent has no Group extra; it is used for the upload, the
     * local insert and the result.
     */
    private int group = 0;
    // database tools
    private DataBaseTools dataBaseTools;
    /**
     * Created in logic; it performs the upload and reports back through uploadHandler.
     */
    private CommCloudConfig cloudConfig = null;
    /**
     * One object is reused for every save attempt, so values set by an earlier attempt stay in
     * place until they are overwritten.
     */
    Data_TB_Prescription prescription = new Data_TB_Prescription();
    /**
     * Holds the latest dialog so its own OK listener can dismiss it; each new dialog replaces the
     * reference.
     */
    private MessageDialog messageDialog;
    /**
     * True when launched with isFromResultPage; save then returns the dose without the network
     * check, the lookup or the upload.
     */
    private boolean fromResultPage = false;

    /**
     * Shows a one-button message dialog and writes a debug log entry each time; here it is used
     * for the no-network message.
     */
    public void showDialog(String msg) {
        Log.d("zw", "-----dialogShow1-----");
        messageDialog = new MessageDialog(this);
        messageDialog.setMessage(msg);
        messageDialog.setPositiveButton(getResources().getString(R.string.OK),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        messageDialog.dismiss();
                    }
                });
        messageDialog.show();
    }

    /**
     * Left empty; upload replies are handled by UploadHandler instead.
     */
    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {
    }

    /**
     * Binds the views, sets their fonts and makes this activity the click listener for back and
     * save; logic depends on these views being bound first.
     */
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_selectmedicine);
        backRel = (RelativeLayout) findViewById(R.id.back_rel);
        medicineTxt = (TextView) findViewById(R.id.medicine_txt);
        medicineNameTxt = (TextView) findViewById(R.id.medicinename_txt);
        nameTxt = (TextView) findViewById(R.id.name_txt);
        unitTxt = (TextView) findViewById(R.id.unit);
        doseEdit = (EditText) findViewById(R.id.medicine_edit);
        mgTxt = (TextView) findViewById(R.id.mg);
        saveTxt = (TextView) findViewById(R.id.save);
        saveRel = (RelativeLayout) findViewById(R.id.save_rel);
        medicineTxt.setTypeface(MyApplication.typefaceMedium);
        medicineNameTxt.setTypeface(MyApplication.typefaceLight);
        nameTxt.setTypeface(MyApplication.typefaceLight);
        unitTxt.setTypeface(MyApplication.typefaceLight);
        doseEdit.setTypeface(MyApplication.typefaceLight);
        mgTxt.setTypeface(MyApplication.typefaceLight);
        saveTxt.setTypeface(MyApplication.typefaceMedium);
        saveRel.setOnClickListener(this);
        backRel.setOnClickListener(this);
    }
    /**
     * Created in logic and passed to uploadPrescription, which reports the outcome to it as a
     * Message.
     */
    private UploadHandler uploadHandler;
    /**
     * Static, with only a weak reference to the activity, so a pending reply does not keep a
     * closed screen alive; if the activity has already been collected, the reply is dropped.
     */
    private static class UploadHandler extends Handler {
        private final WeakReference<SelectMedicineActivity> activityRef;

        public UploadHandler(SelectMedicineActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SelectMedicineActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            String serviceUUID;
            switch (msg.what) {
                // Code 200 means the upload succeeded. The result is returned and the screen
                // closed only if the local insert also succeeds. If addData returns false, the
                // loading dialog is closed and the screen stays open.
                case 200:
                    // The server id for the new prescription arrives in the message data under
                    // Prescription_ServiceUUID.
                    Bundle bundle = msg.getData();
                    serviceUUID = bundle.getString("Prescription_ServiceUUID");

                    activity.prescription.setServiceUUID(serviceUUID);
                    // Records created here are stored as active (1) with an empty Client_UUID, and
                    // the user id is read from shared preferences.
                    activity.prescription.setIsActive(1);
                    activity.prescription.setClient_UUID("");
                    activity.prescription.setUserID(UserSPUtil
                            .getUserID(activity));
                    activity.prescription.setGenericName(activity.genericName);
                    activity.prescription.setGroup(activity.group);
                    // The insert combines the fields set in onClick (type 1, brand, group, dose)
                    // with those set just above.
                    boolean isSuccess = activity.dataBaseTools.addData("TABLE_TB_PRESCRIPTION", activity.prescription);
                    if (isSuccess) {
                        // The loading dialog is dismissed only while the activity is not
                        // finishing; any exception from dismissing it is printed and ignored, so
                        // the result is still returned.
                        if(!activity.isFinishing()){
                            try {
                                LoadingDialog.dismissLoadingDialog();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        Intent intent = new Intent();
                        intent.putExtra("BrandName", activity.brandName);
                        intent.putExtra("GenericName", activity.genericName);
                        intent.putExtra("type", activity.type);
                        // Dose is sent back as the text in the field, not as the parsed number, so
                        // 250 stays the string 250.
                        intent.putExtra("Dose", activity.doseEdit.getText().toString());
                        intent.putExtra("Group", activity.group);
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    } else {
                        LoadingDialog.dismissLoadingDialog();
                    }

                    break;
                // Codes 999, 11031 and any other code besides 200 all take the same path: close
                // the loading dialog and show the network error dialog, leaving the screen open so
                // the user can press save again.
                case 999:
                    if(!activity.isFinishing()){
                        try {
                            LoadingDialog.dismissLoadingDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    activity.messageDialog = new MessageDialog(activity);
                    activity.messageDialog.setMessage(activity.getResources().getString(R.string.Network_error));
                    activity.messageDialog.setPositiveButton(activity.getResources().getString(R.string.OK), v -> activity.messageDialog.dismiss());
                    activity.messageDialog.show();
                    break;
                case 11031:
                    if(!activity.isFinishing()){
                        try {
                            LoadingDialog.dismissLoadingDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    activity.messageDialog = new MessageDialog(activity);
                    activity.messageDialog.setMessage(activity.getResources().getString(R.string.Network_error));
                    activity.messageDialog.setPositiveButton(activity.getResources().getString(R.string.OK), v -> activity.messageDialog.dismiss());
                    activity.messageDialog.show();
                    break;
                default:
                    if(!activity.isFinishing()){
                        try {
                            LoadingDialog.dismissLoadingDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    activity.messageDialog = new MessageDialog(activity);
                    activity.messageDialog.setMessage(activity.getResources().getString(R.string.Network_error));
                    activity.messageDialog.setPositiveButton(activity.getResources().getString(R.string.OK), v -> activity.messageDialog.dismiss());
                    activity.messageDialog.show();
                    break;
            }
        }
    }
    /**
     * Uses medicineNameTxt and doseEdit, so initLayout must have bound them first; type defaults
     * to 1 and Group to 0 when those extras are missing.
     */
    @Override
    protected void logic() {
        fromResultPage = getIntent().getBooleanExtra("isFromResultPage", false);
        uploadHandler = new UploadHandler(SelectMedicineActivity.this);
        dataBaseTools = new DataBaseTools(this);
        cloudConfig = new CommCloudConfig(this);
        Intent intent = getIntent();
        // The brand name is shown as the screen's title and kept for the lookup, the upload and
        // the result.
        medicineNameTxt.setText(intent.getStringExtra("BrandName"));
        brandName = intent.getStringExtra("BrandName");
        genericName = intent.getStringExtra("GenericName");
        type = intent.getIntExtra("type", 1);
        group = intent.getIntExtra("Group", 0);

        // Each setText below fires this watcher again with the new text, so every rule is
        // reapplied to the corrected value.
        doseEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Keeps at most one digit after the point: 12.34 has two digits after index 2, so
                // it is cut to its first four characters, 12.3.
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 1) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 2);
                        doseEdit.setText(s);
                        doseEdit.setSelection(s.length());
                    }
                }
                // A lone point becomes 0. with the cursor placed after it.
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    doseEdit.setText(s);
                    doseEdit.setSelection(2);
                }

                // A leading zero may only be followed by a point: 05 is reduced to 0 while 0.5
                // passes, and the return skips the cap check.
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        doseEdit.setText(s.subSequence(0, 1));
                        doseEdit.setSelection(1);
                        return;
                    }
                }
                // Runs only when the change starts past index 1, and parses as an integer after
                // dropping a trailing point. Typing 3500 becomes 3000, but text with a decimal
                // part, such as 3500.5, fails to parse, is read as 0 and is left as typed.
                if (start > 1) {
                    int mise;
                    try {
                        mise = Integer.parseInt(s.toString().endsWith(".")
                                ?s.toString().substring(0,s.toString().length()-1)
                                :s.toString());
                    } catch (NumberFormatException e) {
                        mise = 0;
                    }
                    if (mise > 3000) {
                        s = String.valueOf(3000);
                        doseEdit.setText(s);
                        doseEdit.setSelection(doseEdit.getText().toString()
                                .length());
                    } else if (mise < 0) {
                        s = String.valueOf(0);
                    }
                }

            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count,
                                           int after) {

            }

            // Caps at 3000 after every change, including changes starting at index 0 or 1 that the
            // check above skips, such as pasting 5000 into an empty field; text that does not
            // parse as an integer is read as 0 and left unchanged.
            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && !s.equals("")) {
                    int number;
                    try {
                        number = Integer.parseInt(s.toString().endsWith(".")
                                ?s.toString().substring(0,s.toString().length()-1)
                                :s.toString());
                    } catch (NumberFormatException e) {
                        number = 0;
                    }
                    if (number > 3000) {
                        // 3000 has no point and no leading zero, so the watcher leaves it
                        // unchanged when it runs again.
                        doseEdit.setText(String.valueOf(3000));
                        doseEdit.setSelection(doseEdit.getText().toString()
                                .length());
                    }
                }
            }
        });
    }

    /**
     * Back closes without a result; save hides the keyboard, rejects an empty dose, and then
     * either saves the prescription or returns straight to the caller.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.back_rel:
                finish();
                break;
            case R.id.save_rel:
                // 隐藏软键盘
                View view = getWindow().peekDecorView();
                // peekDecorView returns null when the window has no decor view yet, and then there
                // is no window token to hide the keyboard from.
                if (view != null) {
                    InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(view.getWindowToken(),
                            0);
                }
                // Only an empty field is rejected; any other text goes on to the save path.
                if (doseEdit.getText().toString().equals("")) {
                    Toast.makeText(this,
                            "Please enter the amount of medicine", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Outside the result page the dose has to be stored before it is returned, and
                // storing it needs a network connection.
                if (!fromResultPage) {
                    boolean hasNetwork = Method
                            .isNetworkConnected(SelectMedicineActivity.this);
                    if (hasNetwork) {
                        // There is network.
                        String selection = "PRESCRIPTION_BRANDNAME = '" + String.valueOf(brandName).replace("'", "''")
                                + "' AND PRESCRIPTION_NUMBER = "
                                + doseEdit.getText().toString() + " AND PRESCRIPTION_TYPE = 1";
                        // Matches a medicine record (type 1) with the same brand and dose. Quotes
                        // in the brand are doubled, so A'B is written as 'A''B'; a null brand
                        // becomes the text null; the dose text is written as a number, as in
                        // PRESCRIPTION_NUMBER = 250.
                        Cursor cursor = dataBaseTools.selectData("TABLE_TB_PRESCRIPTION",
                                null, selection, true);
                        // A null cursor or an error while counting leaves hasCache false, so the
                        // upload goes ahead; a non-null cursor is closed in every case.
                        boolean hasCache = false;
                        if (cursor != null) {
                            try {
                                if (cursor.getCount() != 0) {
                                    hasCache = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                        // With no matching record, the Saving dialog is shown and the prescription
                        // is uploaded; the dose is stored as a float, so 2.5 is kept as 2.5 even
                        // though the cap check reads it as 0.
                        if (!hasCache) {
                            LoadingDialog.show(SelectMedicineActivity.this, "Saving", false);
                            prescription.setType(1);
                            prescription.setBrandName(brandName);
                            prescription.setGroup(group);
                            prescription.setNumber(Float.parseFloat(doseEdit
                                    .getText().toString()));
                            cloudConfig
                                    .uploadPrescription(prescription,
                                            uploadHandler);
                        } else {
                            // A matching record means this brand and dose is already stored
                            // locally, so this dialog is shown and nothing is uploaded.
                            new SameMedicineDialog(brandName,
                                    SelectMedicineActivity.this,
                                    1,
                                    getResources().getString(
                                            R.string.same_prescription_medicine),
                                    getResources().getString(
                                            R.string.back_to_medicine),
                                    SelectMedicineActivity.this).show();
                        }
                    } else {
                        // Without a connection nothing is stored and the screen stays open.
                        showDialog(getResources().getString(
                                R.string.no_connect_network));
                    }
                    // Returning here keeps the screen open; on this path only UploadHandler
                    // finishes the activity, after a successful upload and insert.
                    return;
                } else {
                    // From the result page the dose is passed back without being stored, using the
                    // same keys as the upload success path.
                    Intent intent = new Intent();
                    intent.putExtra("BrandName", brandName);
                    intent.putExtra("GenericName", genericName);
                    intent.putExtra("type", type);
                    intent.putExtra("Dose", doseEdit.getText().toString());
                    intent.putExtra("Group", group);
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
                break;
        }
    }

}
