/*
 * Lets the user edit the doses of the active type-1 prescriptions, delete them and add new ones,
 * with at most ten allowed. The list loaded from MedicineQuery is the same object the adapter
 * shows, so dose edits and deletions land in it directly. A dose change is written into the list
 * as it is typed, but it reaches the cloud only when the user leaves with the back button or back
 * key. The local database is written only when ActivityHandler receives the cloud's reply. Message
 * 1102 saves the rows and returns them to the caller, 1104 finishes a delete, and any other reply
 * shows an error.
 */
package com.ellelor.iglucopro.activity.more;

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
import com.ellelor.iglucopro.activity.resultpage.AddMedicineActivity;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MyMedicinePrescriptionActivity extends BasicActivity {
    private ListView listView = null;
    private TextView addButton = null, titleText = null;
    private RelativeLayout addLayout = null, backLayout = null;
    private MessageDialog dialog;
    /**
     * The adapter holds this same list object, so dose edits and the removals done for message
     * 1104 change what updatePrescription later sends.
     */
    private ArrayList<Data_TB_Prescription> prescriptions = new ArrayList<Data_TB_Prescription>();
    private PrescriptionAdapter adapter = null;
    /**
     * Notice shown once ten or more prescriptions exist, when the add row is disabled.
     */
    private TextView maxText;
    private DataBaseTools dbTools;
    private CommCloudConfig cloudConfig;
    private ActivityHandler handler;
    /**
     * Service UUIDs queued for a cloud delete; the rows are removed only when message 1104
     * arrives, and the list is cleared then or when the request fails.
     */
    private List<String> uuidsToDelete = new ArrayList<String>();

    @Override
    protected void initLayout() {
        // Pans the window instead of resizing it, so the keyboard opened for a dose field slides
        // the layout up.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_medicineprescription);
        listView = (ListView) findViewById(R.id.medslist);
        titleText = (TextView) findViewById(R.id.title);
        addButton = (TextView) findViewById(R.id.addmedicine);
        addLayout = (RelativeLayout) findViewById(R.id.add_medicine);
        backLayout = (RelativeLayout) findViewById(R.id.back);
        maxText = (TextView) findViewById(R.id.max_txt);
        titleText.setTypeface(MyApplication.typefaceMedium);
        addButton.setTypeface(MyApplication.typefaceMedium);
        addLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);
    }

    @Override
    protected void logic() {
        prescriptions = MedicineQuery.getInstance(MyMedicinePrescriptionActivity.this)
                .getActivePrescriptionsType1();
        // Below ten rows the add row is active in blue; at ten or more the limit notice shows, the
        // label turns grey and the row stops taking clicks.
        if (prescriptions.size() < 10) {
            maxText.setVisibility(View.GONE);
            addButton.setTextColor(Color.parseColor("#22A0F9"));
            addLayout.setClickable(true);
        } else {
            maxText.setVisibility(View.VISIBLE);
            addButton.setTextColor(Color.parseColor("#cccccc"));
            addLayout.setClickable(false);
        }
        // The click handlers and the delete listener use cloudConfig and handler, so this method
        // must have run before any click arrives.
        cloudConfig = new CommCloudConfig(MyMedicinePrescriptionActivity.this);
        dbTools = new DataBaseTools(MyMedicinePrescriptionActivity.this);
        handler = new ActivityHandler(MyMedicinePrescriptionActivity.this);
        adapter = new PrescriptionAdapter(prescriptions);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // -1 is Activity.RESULT_OK and 101 is the request code used for AddMedicineActivity, so
        // after a successful add the list is reloaded, a new adapter is set and the ten-row limit
        // is checked again.
        if (resultCode == -1 && requestCode == 101) {
            prescriptions = MedicineQuery.getInstance(MyMedicinePrescriptionActivity.this)
                    .getActivePrescriptionsType1();
            adapter = new PrescriptionAdapter(prescriptions);
            listView.setAdapter(adapter);
            if (prescriptions.size() < 10) {
                maxText.setVisibility(View.GONE);
                addButton.setTextColor(Color.parseColor("#22A0F9"));
                addLayout.setClickable(true);
            } else {
                maxText.setVisibility(View.VISIBLE);
                addButton.setTextColor(Color.parseColor("#cccccc"));
                addLayout.setClickable(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.add_medicine:
                Intent i = new Intent();
                i.putExtra("type", 2);
                i.setClass(context, AddMedicineActivity.class);
                // Request 101 is matched in onActivityResult to reload the list.
                startActivityForResult(i, 101);
                break;
            case R.id.back:
                // Hides the keyboard first so an open dose field does not keep it on screen while
                // the update runs or the activity closes.
                View view = MyMedicinePrescriptionActivity.this.getWindow().peekDecorView();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // With rows present, the edited doses go to the cloud and the activity stays open
                // until ActivityHandler gets a reply. With no rows it returns RESULT_OK at once,
                // with type 1 and an empty meds list.
                if (prescriptions.size() > 0) {
                    LoadingDialog.show(MyMedicinePrescriptionActivity.this,
                            "Updating", false);
                    cloudConfig.updatePrescription(prescriptions, handler);
                } else {
                    ArrayList<Data_TB_RecordMeds> prescriptiontype1 = new ArrayList<Data_TB_RecordMeds>();
                    Intent intent = new Intent();
                    intent.putExtra("type", 1);
                    intent.putExtra("meds", prescriptiontype1);
                    setResult(-1, intent);
                    finish();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key takes the same path as the on-screen back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            View view = MyMedicinePrescriptionActivity.this.getWindow().peekDecorView();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            if (prescriptions.size() > 0) {
                LoadingDialog.show(MyMedicinePrescriptionActivity.this, "Updating", false);
                cloudConfig.updatePrescription(prescriptions, handler);
            } else {
                ArrayList<Data_TB_RecordMeds> prescriptiontype1 = new ArrayList<Data_TB_RecordMeds>();
                Intent intent = new Intent();
                intent.putExtra("type", 1);
                intent.putExtra("meds", prescriptiontype1);
                setResult(-1, intent);
                finish();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {

    }

    /**
     * Inflates a new row view on every getView call without reusing convertView. Each dose field
     * is recorded in list, and text watchers clamp what is typed and write the value back into the
     * shared prescription.
     */
    class PrescriptionAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private ArrayList<Data_TB_Prescription> prescriptions = null;
        /**
         * Dose fields in the order getView created them; an index here is not a row position,
         * which is why each field carries its position as a tag.
         */
        private ArrayList<EditText> list = new ArrayList<EditText>();
        private TextView unitText, brandNameText, genericNameText;
        private RelativeLayout deleteLayout;
        private EditText doseEdit;

        public PrescriptionAdapter(ArrayList<Data_TB_Prescription> prescriptions) {
            this.prescriptions = prescriptions;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return prescriptions.size();
        }

        @Override
        public Object getItem(int arg0) {
            return prescriptions.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int position, View arg1, ViewGroup arg2) {
            View v = inflater.inflate(R.layout.item_editmedicines, arg2, false);
            deleteLayout = (RelativeLayout) v.findViewById(R.id.del_rel);
            brandNameText = (TextView) v.findViewById(R.id.brandname_txt);
            genericNameText = (TextView) v.findViewById(R.id.genericname_txt);
            doseEdit = (EditText) v.findViewById(R.id.dose);
            unitText = (TextView) v.findViewById(R.id.mg);
            unitText.setText("mg");
            // The row position is stored on the field, and the watchers below use this tag to pick
            // the prescription.
            doseEdit.setTag(position);
            list.add(doseEdit);
            brandNameText.setTypeface(MyApplication.typefaceLight);
            genericNameText.setTypeface(MyApplication.typefaceLight);
            doseEdit.setTypeface(MyApplication.typefaceLight);
            unitText.setTypeface(MyApplication.typefaceLight);
            brandNameText.setText(prescriptions.get(position).getBrandName());
            // Whole doses print without a fraction: 5.0 shows as "5", while 2.5 shows as "2.5".
            doseEdit.setText(prescriptions.get(position).getNumber() == (int) prescriptions.get(position).getNumber()
                    ? String.valueOf((int) prescriptions.get(position).getNumber())
                    : String.valueOf(prescriptions.get(position).getNumber()));
            // Puts the cursor after the last character so typing continues at the end.
            doseEdit.setSelection(doseEdit.getText().toString().length());
            genericNameText.setText(prescriptions.get(position)
                    .getGenericName());
            deleteLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Reads the activity's list by row position; this matches the row shown
                    // because the adapter holds that same list.
                    uuidsToDelete.add(MyMedicinePrescriptionActivity.this.prescriptions.get(position)
                            .getServiceUUID());
                    LoadingDialog.show(MyMedicinePrescriptionActivity.this, "Updating",
                            false);
                    cloudConfig.deletePrescription(uuidsToDelete, handler);
                }
            });
            // Adds a watcher to every dose field recorded so far, not only this row's; list is
            // emptied only by notifyDataSetChanged.
            for (int i = 0; i < list.size(); i++) {
                final int position_ = i;
                list.get(position_).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                        // Keeps at most one digit after the point, so "2.55" becomes "2.5". The
                        // setText call runs the watchers again on the shortened text.
                        if (s.toString().contains(".")) {
                            if (s.length() - 1 - s.toString().indexOf(".") > 1) {
                                s = s.toString().subSequence(0,
                                        s.toString().indexOf(".") + 2);
                                list.get(position_).setText(s);
                                list.get(position_).setSelection(s.length());
                            }
                        }
                        // A lone "." becomes "0." with the cursor after the point.
                        if (s.toString().trim().substring(0).equals(".")) {
                            s = "0" + s;
                            list.get(position_).setText(s);
                            list.get(position_).setSelection(2);
                        }
                        // A leading zero may be followed only by a point, so "05" is reset to "0"
                        // and the rest of this pass is skipped.
                        if (s.toString().startsWith("0")
                                && s.toString().trim().length() > 1) {
                            if (!s.toString().substring(1, 2).equals(".")) {
                                list.get(position_).setText(s.subSequence(0, 1));
                                list.get(position_).setSelection(1);
                                return;
                            }
                        }
                        // Runs only when the change starts past the second character. The integer
                        // part, with any trailing point dropped, is capped at 3000, so "3500"
                        // becomes "3000". Text with decimals fails to parse and leaves temp at 0.
                        if (start > 1) {
                            String tempString = s.toString();
                            int temp = 0;
                            try {
                                if (tempString.endsWith(".")) {
                                    temp = Integer.parseInt(tempString
                                            .substring(0, tempString.length() - 1));
                                } else {
                                    temp = Integer.parseInt(s.toString());
                                }
                            } catch (NumberFormatException e) {
                                // decimal values are handled in afterTextChanged
                            }
                            if (temp > 3000) {
                                String str = String.valueOf(3000);
                                list.get(position_).setText(str);
                                list.get(position_).setSelection(
                                        list.get(position_).getText().toString()
                                                .length());
                            } else if (temp < 0) {
                                String str = String.valueOf(0);
                            }

                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1,
                                                  int arg2, int arg3) {
                    }

                    @Override
                    public void afterTextChanged(Editable arg0) {

                        // Parses the whole text as an integer, first dropping a trailing point.
                        // Text with decimals fails to parse, so d becomes 0 and only whole numbers
                        // above 3000 are capped here.
                        if (arg0 != null && !arg0.equals("")) {
                            int d = 0;
                            try {
                                String string = arg0.toString();
                                if (string.endsWith(".")) {
                                    d = Integer.parseInt(arg0.toString().substring(0,
                                            arg0.toString().length() - 1));
                                } else {
                                    d = Integer.parseInt(arg0.toString());
                                }

                            } catch (NumberFormatException e) {
                                d = 0;
                            }

                            if (d > 3000) {
                                list.get(position_).setText(String.valueOf(3000));
                                list.get(position_)
                                        .setSelection(
                                                list.get(position_).getText().toString()
                                                        .length());
                            }
                            // The field's tag picks the prescription. Empty text stores 0;
                            // otherwise the text is read as a float, so "12." stores 12.0 and
                            // "12.5" stores 12.5.
                            if (list.get(position_).getText().toString()
                                    .equals("")) {
                                // The row position stored in the field's tag selects the
                                // prescription.
                                MyMedicinePrescriptionActivity.this.prescriptions.get(
                                        (Integer) list.get(position_).getTag()).setNumber(0);
                            } else {
                                MyMedicinePrescriptionActivity.this.prescriptions.get(
                                        (Integer) list.get(position_).getTag()).setNumber(
                                        Float.parseFloat(list.get(position_)
                                                .getText().toString()));
                            }
                        }
                    }
                });
            }
            return v;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Clears the recorded fields so the rebuild that follows fills list with fresh row
            // views only.
            list.clear();
        }

    }

    /**
     * Writes each prescription to the local database and stops at the first failed write. It
     * returns true only if every write succeeded, and false for an empty list.
     */
    private boolean updatePrescriptions(
            ArrayList<Data_TB_Prescription> prescriptions2) {
        boolean isOk = false;
        for (int i = 0; i < prescriptions2.size(); i++) {
            isOk = dbTools.updatePerscripiton(prescriptions2.get(i));
            if (!isOk) {
                break;
            }
        }
        return isOk;
    }

    /**
     * Deletes each queued row whose PRESCRIPTION_UUID equals a service UUID and stops at the first
     * failure. It returns false when the list is empty or dbTools is null.
     */
    private boolean deletePrescriptions(List<String> uuidsToDelete) {
        boolean isDelete = false;
        if (null != dbTools) {
            for (int i = 0; i < uuidsToDelete.size(); i++) {
                isDelete = dbTools.deleteData("TABLE_TB_PRESCRIPTION",
                        "PRESCRIPTION_UUID='"
                                + uuidsToDelete.get(i) + "'");
                if (!isDelete) {
                    break;
                }
            }
        }
        return isDelete;
    }

    /**
     * Builds a new dialog on each call and keeps it in dialog so the OK listener dismisses that
     * one.
     */
    public void showMessage(String msg) {
        dialog = new MessageDialog(MyMedicinePrescriptionActivity.this);
        dialog.setMessage(msg);
        dialog.setPositiveButton(getResources().getString(R.string.OK), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Holds the activity only weakly, so a cloud reply that arrives late does not keep a finished
     * activity alive; such replies are dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<MyMedicinePrescriptionActivity> activityRef;

        public ActivityHandler(MyMedicinePrescriptionActivity activity) {
            activityRef = new WeakReference<MyMedicinePrescriptionActivity>(
                    activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyMedicinePrescriptionActivity mActivity = activityRef.get();
            if (null == mActivity) {
                return;
            }
            String msg_ = "";
            switch (msg.what) {
                // Cloud update accepted. The rows are saved locally; if a local write fails, a
                // network error shows and the activity stays open. Otherwise each row is copied
                // into a type-1 record with the user's ID and returned with RESULT_OK. With an
                // empty list the activity finishes without setting a result.
                case 1102:
                    LoadingDialog.dismiss();
                    if (mActivity.prescriptions.size() > 0) {
                        if (!mActivity.updatePrescriptions(mActivity.prescriptions)) {
                            msg_ = mActivity.getResources().getString(
                                    R.string.Network_error);
                            mActivity.showMessage(msg_);
                            break;
                        }
                        ArrayList<Data_TB_RecordMeds> prescriptiontype1 = new ArrayList<Data_TB_RecordMeds>();
                        for (int i = 0; i < mActivity.prescriptions.size(); i++) {
                            Data_TB_RecordMeds data = new Data_TB_RecordMeds();
                            data.setUserID(UserSPUtil.getUserID(mActivity));
                            data.setType(1);
                            data.setBrandName(mActivity.prescriptions.get(i)
                                    .getBrandName());
                            data.setIsSelect(mActivity.prescriptions.get(i)
                                    .getIsSelete());
                            data.setGenericName(mActivity.prescriptions.get(i)
                                    .getGenericName());
                            data.setGroup(mActivity.prescriptions.get(i).getGroup());
                            data.setNumber(mActivity.prescriptions.get(i)
                                    .getNumber());
                            prescriptiontype1.add(data);
                        }
                        Intent intent = new Intent();
                        intent.putExtra("type", 1);
                        intent.putExtra("meds", prescriptiontype1);
                        mActivity.setResult(-1, intent);
                    }
                    mActivity.finish();
                    break;
                // Cloud delete accepted. The queued rows are removed from the database and from
                // the shared list, the view is refreshed, the queue is cleared, and the ten-row
                // limit is checked again.
                case 1104:
                    mActivity.deletePrescriptions(mActivity.uuidsToDelete);
                    // Walks backwards so removing an entry does not shift the indices still to be
                    // visited.
                    for (int i = mActivity.prescriptions.size() - 1; i >= 0; i--) {
                        if (mActivity.uuidsToDelete.contains(mActivity.prescriptions.get(i).getServiceUUID())) {
                            mActivity.prescriptions.remove(i);
                        }
                    }
                    LoadingDialog.dismiss();
                    // Also empties the adapter's dose field list through its override.
                    mActivity.adapter.notifyDataSetChanged();
                    mActivity.uuidsToDelete.clear();
                    if (mActivity.prescriptions.size() < 10) {
                        mActivity.maxText.setVisibility(View.GONE);
                        mActivity.addButton
                                .setTextColor(Color.parseColor("#22A0F9"));
                        mActivity.addLayout.setClickable(true);
                    } else {
                        mActivity.maxText.setVisibility(View.VISIBLE);
                        mActivity.addButton
                                .setTextColor(Color.parseColor("#cccccc"));
                        mActivity.addLayout.setClickable(false);
                    }
                    break;
                // Shows the same-dose message and leaves the activity open so the doses can be
                // changed.
                case 1205:
                    LoadingDialog.dismiss();
                    msg_ = mActivity.getResources().getString(
                            R.string.same_medicine_dose);
                    mActivity.showMessage(msg_);
                    break;
                // Any other reply clears the delete queue, so UUIDs from a failed delete are not
                // sent again with the next one, and shows a network error.
                default:
                    LoadingDialog.dismiss();
                    mActivity.uuidsToDelete.clear();
                    msg_ = mActivity.getResources().getString(
                            R.string.Network_error);
                    mActivity.showMessage(msg_);
                    break;
            }
        }
    }

}
