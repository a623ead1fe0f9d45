/*
 * Lets the user review the doses of the active type-1 prescriptions, edit them, delete entries or
 * open the add screen, then hands the edited list back to the caller. logic() loads the
 * prescriptions, copies selection flags from the incoming "meds" extra and binds the list to
 * MedicineAdapter, whose dose editors write straight into that same list. Leaving through the back
 * row or the back key sends the list to the cloud through CommCloudConfig, and a delete tap sends
 * the collected UUIDs. Replies arrive as message codes on ResultHandler, which updates the local
 * database and then either returns a Data_TB_RecordMeds list as the result, refreshes the rows, or
 * shows an error. logic() reads views found in initLayout(), so initLayout() has to run first.
 */
package com.ellelor.iglucopro.activity.resultpage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.resultpage.medicine.MedicineQuery;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_Prescription;
import com.ellelor.iglucopro.datebase.Data_TB_RecordMeds;
import com.ellelor.iglucopro.net.CommCloudConfig;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MedicinePrescriptionActivity extends BasicActivity {
    private ListView medicineListView = null;
    private TextView addMedicineTextView = null, titleTextView = null, maxTextView;
    private RelativeLayout addMedicineLayout = null, backLayout = null;
    /**
     * Same ArrayList object the adapter holds, so dose edits made in the rows and removals made by
     * the 1104 reply are both seen here and in what is sent to the cloud.
     */
    private ArrayList<Data_TB_Prescription> prescriptions = new ArrayList<Data_TB_Prescription>();
    private ArrayList<Data_TB_RecordMeds> selectedMeds = new ArrayList<Data_TB_RecordMeds>();
    private MedicineAdapter medicineAdapter = null;
    private CommCloudConfig cloudConfig;
    private DataBaseTools dataBaseTools;
    private MessageDialog dialog;
    private ResultHandler resultHandler;
    /**
     * UUIDs sent with a delete request; the 1104 and 1105 replies both clear it, so between
     * requests it is empty.
     */
    private List<String> deletedUuids = new ArrayList<String>();
    /**
     * Brand name and dose of the row whose delete icon was last tapped, passed to
     * AddMedicineLayout.removeMedicine once the delete succeeds.
     */
    private String selectedBrandName = "";
    private float selectedNumber;
    /**
     * Writes each prescription to the local database in order and stops at the first failed write,
     * so earlier rows stay updated; an empty list returns false because flag starts false.
     */
    private boolean updatePrescriptions(ArrayList<Data_TB_Prescription> data) {
        boolean flag = false;
        for (int k = 0; k < data.size(); k++) {
            flag = dataBaseTools.updatePerscripiton(data.get(k));
            if (!flag) {
                return flag;
            }
        }

        return flag;
    }

    /**
     * Deletes local rows one UUID at a time and returns false at the first failure; it also
     * returns false for an empty list or when dataBaseTools is not yet created. A quote is
     * doubled, e.g. a'b becomes a''b, before it is placed in the SQL text.
     */
    private boolean deletePrescriptions(List<String> uuids) {
        if (dataBaseTools != null) {
            boolean flag = false;
            for (int i = 0; i < uuids.size(); i++) {
                // escape quotes so the uuid cannot break out of the where clause
                String uuid = String.valueOf(uuids.get(i)).replace("'", "''");
                flag = dataBaseTools.deleteData("TABLE_TB_PRESCRIPTION", "PRESCRIPTION_UUID='" + uuid + "'");
                if (!flag) {
                    return flag;
                }
            }

            return flag;
        }

        return false;
    }

    /**
     * No BasicActivity message is used here; cloud replies go to ResultHandler instead.
     */
    @Override
    protected void handleMessage(int tag, int what, int BleMsg, Object obj, Message msg) {

    }

    /**
     * Each call replaces the dialog field, so the OK listener dismisses the dialog built in that
     * call.
     */
    public void showMessage(String msg) {

        dialog = new MessageDialog(this);
        dialog.setMessage(msg);
        dialog.setButton(getResources().getString(R.string.OK),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Same as showMessage, but OK also closes the screen; used when a reply code is not one the
     * handler expects.
     */
    public void showMessageAndFinish(String msg) {

        dialog = new MessageDialog(this);
        dialog.setMessage(msg);
        dialog.setButton(getResources().getString(R.string.OK),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        finish();
                    }
                });
        dialog.show();
    }

    @Override
    protected void initLayout() {
        // Pan mode moves the window so the focused dose editor stays visible above the keyboard
        // instead of resizing the list.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_medicineprescription);

        medicineListView = (ListView) findViewById(R.id.medslist);
        titleTextView = (TextView) findViewById(R.id.title);
        addMedicineTextView = (TextView) findViewById(R.id.addmedicine);
        addMedicineLayout = (RelativeLayout) findViewById(R.id.add_medicine);
        backLayout = (RelativeLayout) findViewById(R.id.back);
        maxTextView = (TextView) findViewById(R.id.max_txt);

        titleTextView.setTypeface(MyApplication.typefaceMedium);
        addMedicineTextView.setTypeface(MyApplication.typefaceMedium);
        // Both rows dispatch to this activity's onClick, which switches on the view id.
        addMedicineLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);

    }

    @Override
    protected void logic() {
        // The caller must put a "meds" ArrayList in the intent, because the loop below reads its
        // size.
        selectedMeds = (ArrayList<Data_TB_RecordMeds>) getIntent().getSerializableExtra("meds");
        prescriptions = MedicineQuery.getInstance(this).getActivePrescriptionsType1();
        // Flags are copied by position, so the j-th incoming med is taken to be the j-th active
        // prescription, and prescriptions must hold at least as many entries as selectedMeds.
        for (int j = 0; j < selectedMeds.size(); j++) {
            prescriptions.get(j).setIsSelete(selectedMeds.get(j).getIsSelect());
        }

        // At most 10 prescriptions: with 9 the add row stays blue and clickable; with 10 or more
        // it turns gray, ignores taps and the max note shows.
        if (prescriptions.size() < 10) {
            maxTextView.setVisibility(View.GONE);
            addMedicineTextView.setTextColor(Color.parseColor("#22A0F9"));
            addMedicineLayout.setClickable(true);
        } else {
            maxTextView.setVisibility(View.VISIBLE);
            addMedicineTextView.setTextColor(Color.parseColor("#cccccc"));
            addMedicineLayout.setClickable(false);

        }
        // Created only here, after the list is built, so the click and key handlers that use them
        // depend on logic() having run.
        cloudConfig = new CommCloudConfig(this);
        dataBaseTools = new DataBaseTools(this);
        resultHandler = new ResultHandler(this);
        medicineAdapter = new MedicineAdapter(prescriptions);
        medicineListView.setAdapter(medicineAdapter);


    }

    //add a medicine
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 101 is the AddMedicineActivity launch below; other results are ignored.
        if (resultCode == RESULT_OK && requestCode == 101) {
            boolean isSame = data.getBooleanExtra("isSame", false);
            // When the add screen reports isSame false, its intent is passed on unchanged as this
            // screen's result and the screen closes; with isSame true the user stays here.
            if (!isSame) {
                setResult(RESULT_OK, data);
                finish();
            }

        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.back:

                //收起软键盘
                View view = getWindow().peekDecorView();
                if (view != null)
                {
                    InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // A non-empty list is uploaded first, and the screen closes only when the 1102
                // reply arrives; this path does not check connectivity.
                if (prescriptions.size() > 0) {
                    LoadingDialog.show(this, "Updating", false);
                    cloudConfig.updatePrescription(prescriptions, resultHandler);
                } else {
                    // With nothing left there is nothing to upload, so an empty meds list with
                    // type 1 is returned at once.
                    ArrayList<Data_TB_RecordMeds> list = new ArrayList<Data_TB_RecordMeds>();
                    Intent intent = new Intent();
                    intent.putExtra("type", 1);
                    intent.putExtra("meds", list);
                    setResult(RESULT_OK, intent);
                    finish();
                }

                break;
            case R.id.add_medicine:
                Intent intent1 = new Intent();
                intent1.putExtra("type", 2);
                // Type 2 is passed to the add screen, and its reply comes back through
                // onActivityResult with request code 101.
                intent1.setClass(context, AddMedicineActivity.class);
                startActivityForResult(intent1, 101);


                break;
            default:
                break;
        }
    }

    /**
     * Builds one row per prescription, each with a brand name, generic name, dose editor and
     * delete icon; edits are written back into the shared prescriptions list.
     */
    class MedicineAdapter extends BaseAdapter {
        private ArrayList<Data_TB_Prescription> prescriptions;
        /**
         * Editors in creation order; each text watcher captures its editor's index in this list.
         */
        private ArrayList<EditText> doseEdits = new ArrayList<EditText>();
        private LayoutInflater inflater = LayoutInflater.from(context);
        private TextView brandNameView, genericNameView, mgTextView;
        private EditText doseEdit;
        private RelativeLayout deleteLayout = null;


        public MedicineAdapter(ArrayList<Data_TB_Prescription> g) {
            prescriptions = g;
        }

        @Override
        public int getCount() {
            return prescriptions.size();
        }

        @Override
        public Object getItem(int position) {
            return prescriptions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // convertView is never reused, so every call builds a fresh row and editor, and
            // doseEdits grows with each getView call, not with the row count.
            convertView = inflater.inflate(R.layout.item_editmedicines, parent, false);
            deleteLayout = (RelativeLayout) convertView.findViewById(R.id.del_rel);
            brandNameView = (TextView) convertView.findViewById(R.id.brandname_txt);
            genericNameView = (TextView) convertView.findViewById(R.id.genericname_txt);
            doseEdit = (EditText) convertView.findViewById(R.id.dose);
            mgTextView = (TextView) convertView.findViewById(R.id.mg);
            mgTextView.setText("mg");

            // Each new dose editor is added to doseEdits; the watcher below uses its position in
            // that list to reach the editor and the row position to store the dose.
            doseEdit.setTag(Integer.valueOf(position));
            doseEdits.add(doseEdit);

            brandNameView.setTypeface(MyApplication.typefaceLight);
            genericNameView.setTypeface(MyApplication.typefaceLight);
            doseEdit.setTypeface(MyApplication.typefaceLight);
            mgTextView.setTypeface(MyApplication.typefaceLight);


            brandNameView.setText(prescriptions.get(position).getBrandName());
            // A whole dose is shown without a decimal, e.g. 12.0 as "12", and 12.5 as "12.5".
            doseEdit.setText(prescriptions.get(position).getNumber() == (int) prescriptions.get(position).getNumber()
                    ? String.valueOf((int) prescriptions.get(position).getNumber())
                    : String.valueOf(prescriptions.get(position).getNumber()));
            doseEdit.setSelection(doseEdit.getText().toString().length());
            genericNameView.setText(prescriptions.get(position).getGenericName());

            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Remembered on the activity because the matching AddMedicineLayout entry is
                    // removed only after the server confirms the delete.
                    selectedBrandName = prescriptions.get(position).getBrandName();
                    selectedNumber = prescriptions.get(position).getNumber();
                    // The row is dropped from the list and the local database on the 1104 reply.
                    deletedUuids.add(prescriptions.get(position).getServiceUUID());
                    LoadingDialog.show(MedicinePrescriptionActivity.this, "Updating", false);
                    // The whole deletedUuids list is sent, which normally holds just this row's
                    // UUID because each reply clears it.
                    cloudConfig.deletePrescription(deletedUuids, resultHandler);

                }
            });

            // Runs exactly once, with i equal to the index of the editor just added, so each
            // editor gets one watcher.
            for (int i = doseEdits.size() - 1; i < doseEdits.size(); i++) {
                final int getdedditpos = i;
                doseEdits.get(i).addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Keeps one digit after the point: for "12.345" the point is at 2 and 3
                        // digits follow, so the text is cut to 4 characters, "12.3". setText runs
                        // this watcher again on the shorter text.
                        if (s.toString().contains(".")) {
                            if (s.length() - 1 - s.toString().indexOf(".") > 1) {
                                s = s.toString().subSequence(0,
                                        s.toString().indexOf(".") + 2);
                                doseEdits.get(getdedditpos).setText(s);
                                doseEdits.get(getdedditpos).setSelection(s.length());
                            }
                        }
                        // A lone point becomes "0.", with the caret placed after the point.
                        if (s.toString().trim().substring(0).equals(".")) {
                            s = "0" + s;
                            doseEdits.get(getdedditpos).setText(s);
                            doseEdits.get(getdedditpos).setSelection(2);
                        }

                        // A leading zero may only be followed by a point: "05" is reset to "0",
                        // while "0.5" passes. The return ends this pass, since setText has already
                        // started a new one.
                        if (s.toString().startsWith("0")
                                && s.toString().trim().length() > 1) {
                            if (!s.toString().substring(1, 2).equals(".")) {
                                doseEdits.get(getdedditpos).setText(s.subSequence(0, 1));
                                doseEdits.get(getdedditpos).setSelection(1);
                                return;
                            }
                        }

                        // start is where the change began, so edits at index 0 or 1 skip the clamp
                        // below; a value pasted whole, such as "5000", is still clamped in
                        // afterTextChanged.
                        if (start <= 1) {
                            return;
                        }
                        int value;
                        try {
                            // A trailing point is dropped before parsing, so "3001." parses as
                            // 3001. Text such as "12.5" or an empty field fails to parse and ends
                            // the pass.
                            value = Integer.parseInt(s.toString().endsWith(".") ? s.toString().substring(0, s.toString().length() - 1) : s.toString());
                        } catch (NumberFormatException e) {
                            // decimal values are not clamped here
                            return;
                        }
                        // Values above 3000 are replaced by "3000" with the caret at the end;
                        // typing "3500" digit by digit is clamped when the last digit arrives at
                        // start 3.
                        if (value > 3000) {//如果大于3000
                            String temp = String.valueOf(3000);
                            doseEdits.get(getdedditpos).setText(temp);
                            doseEdits.get(getdedditpos).setSelection(doseEdits.get(getdedditpos).getText().toString().length());
                        } else if (value < 0) {
                            String temp = String.valueOf(0);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Runs after every change, including those made by setText in
                        // onTextChanged.
                        if (s != null && !s.equals("")) {
                            int value = 0;
                            try {
                                // If parsing fails, value stays 0 and the clamp below is skipped.
                                value = Integer.parseInt(s.toString().endsWith(".") ? s.toString().substring(0, s.toString().length() - 1) : s.toString());
                            } catch (NumberFormatException e) {

                            }

                            if (value > 3000) {//如果大于3000
                                String temp = String.valueOf(3000);
                                doseEdits.get(getdedditpos).setText(temp);
                                doseEdits.get(getdedditpos).setSelection(doseEdits.get(getdedditpos).getText().toString().length());
                            }

                            // Re-reads the editor after any clamp. An empty field stores 0, and
                            // Float.parseFloat reads "12." as 12.0. The value goes into the shared
                            // list, so the next upload carries it.
                            float value1 = doseEdits.get(getdedditpos).getText().toString().equals("") ? 0 : Float.parseFloat(doseEdits.get(getdedditpos).getText().toString());
                            // The dose is stored on the row this editor was built for.
                            prescriptions.get(position).setNumber(value1);
                        }
                    }
                });
            }


            return convertView;
        }

        /**
         * doseEdits is emptied after each refresh so it holds only editors built from then on; a
         * watcher still finds its editor because it captures the index at the moment the editor is
         * added.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            doseEdits.clear();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //收起软键盘
            View view = getWindow().peekDecorView();
            if (view != null) {
                InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            // The back key path, unlike the back row, checks connectivity first; offline it posts
            // 1103, which the handler's default branch turns into an error dialog and finish.
            if (prescriptions.size() > 0) {
                if (Method.isNetworkConnected(this)) {
                    LoadingDialog.show(this, "Updating", false);
                    cloudConfig.updatePrescription(prescriptions, resultHandler);
                } else {
                    resultHandler.sendEmptyMessage(1103);
                }
            } else {
                ArrayList<Data_TB_RecordMeds> list = new ArrayList<Data_TB_RecordMeds>();
                Intent intent = new Intent();
                intent.putExtra("type", 1);
                intent.putExtra("meds", list);
                setResult(RESULT_OK, intent);
                finish();
            }


            // Back is handled here without calling super; the screen closes only through the reply
            // handling or the empty-list branch.
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }


    /**
     * Static and holding the activity through a WeakReference, so a pending cloud reply does not
     * keep a closed screen reachable; if it has been collected, the message is dropped.
     */
    private static class ResultHandler extends Handler {

        private final WeakReference<MedicinePrescriptionActivity> activityRef;
        public ResultHandler(MedicinePrescriptionActivity activity) {
            this.activityRef = new WeakReference<MedicinePrescriptionActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MedicinePrescriptionActivity activity = this.activityRef.get();
            if (activity != null) {
                String errorString = null;
                switch (msg.what) {
                    // Update reply: the screen closes only if every local write succeeds,
                    // otherwise a network error is shown and the user stays.
                    case 1102:
                        LoadingDialog.dismiss();
                        if (activity.updatePrescriptions(activity.prescriptions)) {
                            ArrayList<Data_TB_RecordMeds> list = new ArrayList<Data_TB_RecordMeds>();
                            // One Data_TB_RecordMeds per prescription, with type 1 and the current
                            // user's ID, carrying the selection flag and the edited dose back to
                            // the caller.
                            for (int i = 0; i < activity.prescriptions.size(); i++) {
                                Data_TB_RecordMeds meds = new Data_TB_RecordMeds();
                                meds.setUserID(UserSPUtil.getUserID(activity));
                                meds.setType(1);
                                meds.setBrandName(activity.prescriptions.get(i).getBrandName());
                                meds.setIsSelect(activity.prescriptions.get(i).getIsSelete());
                                meds.setGenericName(activity.prescriptions.get(i).getGenericName());
                                meds.setGroup(activity.prescriptions.get(i).getGroup());
                                meds.setNumber(activity.prescriptions.get(i).getNumber());
                                list.add(meds);
                            }
                            Intent intent = new Intent();
                            intent.putExtra("type", 1);
                            intent.putExtra("meds", list);
                            activity.setResult(RESULT_OK, intent);
                            activity.finish();
                        } else {
                            errorString = activity.getResources().getString(R.string.Network_error);
                        }
                        break;
                    // Delete reply: local rows go first, then the in-memory rows with the same
                    // UUIDs.
                    case 1104:
                        activity.deletePrescriptions(activity.deletedUuids);
                        // Walks backwards so removing index i does not shift entries not yet
                        // checked; removing index 1 of 3 still leaves index 0 to test.
                        for (int i = activity.prescriptions.size() - 1; i >= 0; i--) {
                            if (activity.deletedUuids.contains(activity.prescriptions.get(i).getServiceUUID())) {
                                activity.prescriptions.remove(i);
                            }
                        }
                        LoadingDialog.dismiss();
                        // The adapter holds this same list, so the refresh shows the removal, and
                        // the override also empties doseEdits.
                        activity.medicineAdapter.notifyDataSetChanged();
                        AddMedicineLayout.removeMedicine(activity.selectedBrandName, activity.selectedNumber);
                        activity.deletedUuids.clear();
                        // The 10-row limit is rechecked because a delete can drop the count from
                        // 10 to 9 and re-enable the add row.
                        if (activity.prescriptions.size() < 10) {
                            activity.maxTextView.setVisibility(View.GONE);
                            activity.addMedicineTextView.setTextColor(Color.parseColor("#22A0F9"));
                            activity.addMedicineLayout.setClickable(true);
                        } else {
                            activity.maxTextView.setVisibility(View.VISIBLE);
                            activity.addMedicineTextView.setTextColor(Color.parseColor("#cccccc"));
                            activity.addMedicineLayout.setClickable(false);

                        }
                        // Returns so the shared error-message step below is skipped on success.
                        return;
                    case 1205:
                        LoadingDialog.dismiss();
                        errorString = activity.getResources().getString(R.string.same_medicine_dose);
                        break;
                    // The pending UUIDs are cleared so a later delete does not resend this one.
                    case 1105:
                        LoadingDialog.dismiss();
                        activity.deletedUuids.clear();
                        errorString = activity.getResources().getString(R.string.Network_error);
                        break;
                    // Any other code, including 1103 posted locally when offline, shows a network
                    // error and closes the screen without setting a result here.
                    default:
                        LoadingDialog.dismiss();
                        activity.showMessageAndFinish(activity.getResources().getString(R.string.Network_error));
                        return;
                }

                if (errorString != null) {
                    activity.showMessage(errorString);
                }
            }
        }
    }
}
