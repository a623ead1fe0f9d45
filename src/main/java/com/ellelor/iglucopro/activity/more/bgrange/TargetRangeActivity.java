/*
 * Lets the user pick before-meal and after-meal glucose target ranges in the unit chosen in
 * settings, then uploads the ranges and stores them. logic() reads the unit and any saved range,
 * builds the pick lists and shows the current values. Each expand row opens a two-column picker
 * whose Done button commits a min-max pair only when min is below max. Save asks for confirmation,
 * converts mmol/L strings to mg/dL when needed, and uploads mg/dL on a worker thread through
 * BgRangeUploader. handleMessage receives the result code and, on 0, saves the mg/dL range under
 * the user's ID and closes the screen.
 */
package com.ellelor.iglucopro.activity.more.bgrange;

import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.util.DoubleNumberChooseDialog;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.datebase.TargetRangeBean;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 描述：目标范围
 */

public class TargetRangeActivity extends BasicActivity {

    /**
     * The Low pickers edit the before-meal range and the High pickers edit the after-meal range,
     * with one of each per unit. Only the pair that matches unitType is ever shown.
     */
    private DoubleNumberChooseDialog bloodSugarPickerMgLow;
    private DoubleNumberChooseDialog bloodSugarPickerMgHigh;
    private DoubleNumberChooseDialog bloodSugarPickerMmolLow;
    private DoubleNumberChooseDialog bloodSugarPickerMmolHigh;
    private MessageDialog dialog;
    /**
     * String option lists for the picker columns. After initRangeValues, both mmol fields name one
     * shared list and both mg fields name another.
     */
    private ArrayList<String> mmolLowOptions;
    private ArrayList<String> mmolHighOptions;
    private ArrayList<String> mgLowOptions;
    private ArrayList<String> mgHighOptions;
    private TextView beforeLowText;
    private TextView beforeUnitText;
    private TextView beforeHighText;
    private TextView beforeUnitHighText;
    private TextView afterLowText;
    private TextView afterUnitText;
    private TextView afterHighText;
    private TextView afterUnitHighText;
    private TextView warningValueText;
    private TextView warningUnitText;
    private TargetRangeBean rangeBean;
    /**
     * Inclusive mg/dL bounds of the pick list, giving 331 entries from "70" to "400".
     */
    private int maxMgValue = 400;
    private int minMgValue = 70;

    /**
     * The mmol/L pick list starts at 3.9 and rises in 0.1 steps to about 22.
     */
    private double maxMmolValue = 22;
    private double minMmolValue = 3.9;

    /**
     * 1 means mg/dL and 0 means mmol/L. logic() sets it from the saved unit setting.
     */
    private int unitType = 1;


    /**
     * Current range values are kept as strings so they can be matched with equals() against the
     * option lists. These defaults stay in use when no range is saved. While editing, only the set
     * for the active unit is updated; save refreshes the mg set from the mmol set.
     */
    private String preMinMmol = "4.4";
    private String preMaxMmol = "7.2";
    private String postMinMmol = "4.4";
    private String postMaxMmol = "10.0";
    private String preMinMg = "80";
    private String preMaxMg = "130";
    private String postMinMg = "80";
    private String postMaxMg = "180";

    /**
     * Binds the value and unit labels. Clicks on save, delete and both expand rows are routed to
     * this activity's onClick.
     */
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_targetrange);
        beforeLowText = (TextView) findViewById(R.id.txt_befor_low);
        beforeUnitText = (TextView) findViewById(R.id.txt_befor_unit);
        beforeHighText = (TextView) findViewById(R.id.txt_befor_high);
        beforeUnitHighText = (TextView) findViewById(R.id.txt_befor_unit_high);
        afterLowText = (TextView) findViewById(R.id.txt_after_low);
        afterUnitText = (TextView) findViewById(R.id.txt_after_unit);
        afterHighText = (TextView) findViewById(R.id.txt_after_high);
        afterUnitHighText = (TextView) findViewById(R.id.txt_after_unit_high);
        warningValueText = (TextView) findViewById(R.id.warning_value);
        warningUnitText = (TextView) findViewById(R.id.warning_unit);

        findViewById(R.id.rel_save).setOnClickListener(this);
        findViewById(R.id.rel_delete).setOnClickListener(this);
        findViewById(R.id.rel_before_expend).setOnClickListener(this);
        findViewById(R.id.rel_after_expend).setOnClickListener(this);
    }


    @Override
    protected void logic() {
        // A fresh bean is made on each run. It is filled only when a saved range exists.
        rangeBean = new TargetRangeBean();
        // Any unit string other than exactly "mg/dL" is treated as mmol/L.
        unitType = (SPManager.getUnit().getBloodSugar().equals("mg/dL") ? 1 : 0);
        //初始化随餐前、随餐后的值
        initRangeValues();
    }

    //初始化随餐前、随餐后的值
    private void initRangeValues() {
        // A saved range counts only when its PostMax is nonzero; otherwise the default strings
        // stay. Saved values are always mg/dL, because handleMessage stores the mg strings.
        if (SPManager.getBgRange() != null && SPManager.getBgRange().getPostMax() != 0) {
            rangeBean.setPreMin(SPManager.getBgRange().getPreMin());
            rangeBean.setPostMin(SPManager.getBgRange().getPostMin());
            rangeBean.setPreMax(SPManager.getBgRange().getPreMax());
            rangeBean.setPostMax(SPManager.getBgRange().getPostMax());

            // Only the strings for the active unit are overwritten. The other set keeps its
            // defaults.
            if (unitType == 1) {
                preMinMg = String.valueOf(SPManager.getBgRange().getPreMin());
                preMaxMg = String.valueOf(SPManager.getBgRange().getPreMax());
                postMinMg = String.valueOf(SPManager.getBgRange().getPostMin());
                postMaxMg = String.valueOf(SPManager.getBgRange().getPostMax());
            } else {
                // mg/dL is divided by 18 and rounded half-up to one decimal. For example, 80 gives
                // 4.44 then "4.4", 130 gives 7.22 then "7.2", and 180 gives "10.0". The result
                // always has one decimal, so it can match a pick-list entry by string.
                preMinMmol = String.valueOf(new BigDecimal(SPManager.getBgRange().getPreMin() / 18.0F + "").setScale(1, BigDecimal.ROUND_HALF_UP));
                preMaxMmol = String.valueOf(new BigDecimal(SPManager.getBgRange().getPreMax() / 18.0F + "").setScale(1, BigDecimal.ROUND_HALF_UP));
                postMinMmol = String.valueOf(new BigDecimal(SPManager.getBgRange().getPostMin() / 18.0F + "").setScale(1, BigDecimal.ROUND_HALF_UP));
                postMaxMmol = String.valueOf(new BigDecimal(SPManager.getBgRange().getPostMax() / 18.0F + "").setScale(1, BigDecimal.ROUND_HALF_UP));
            }
        }

        mgLowOptions = new ArrayList<>();
        // Adds one string per integer, from "70" to "400".
        for (int i = minMgValue; i <= maxMgValue; i++) {
            mgLowOptions.add(i + "");
        }
        mgHighOptions = new ArrayList<>();
        // The new empty list is thrown away. The high list becomes the same object as the low
        // list, so both columns of each mg picker offer identical values.
        mgHighOptions = mgLowOptions;

        bloodSugarPickerMgLow = new DoubleNumberChooseDialog(this,
                mgHighOptions, mgLowOptions);
        bloodSugarPickerMgHigh = new DoubleNumberChooseDialog(this,
                mgHighOptions, mgLowOptions);
        DecimalFormat df = new DecimalFormat("#.0");

        mmolHighOptions = new ArrayList<>();
        // Each entry is 3.9 + i*0.1, passed through a string-built BigDecimal and rounded to one
        // decimal, which strips float noise. For example, i = 6 gives a value near 4.5 that
        // becomes "4.5".
        for (double i = 0; i <= (maxMmolValue - minMmolValue) * 10; i++) {
            mmolHighOptions.add(String.valueOf(new BigDecimal((minMmolValue + i * 0.1) + "").setScale(1, BigDecimal.ROUND_HALF_UP)));
        }
        mmolLowOptions = new ArrayList<>();
        // As with mg, both mmol names end up referring to the one list built above.
        mmolLowOptions = mmolHighOptions;
        bloodSugarPickerMmolLow = new DoubleNumberChooseDialog(this,
                mmolLowOptions, mmolHighOptions);
        bloodSugarPickerMmolHigh = new DoubleNumberChooseDialog(this,
                mmolLowOptions, mmolHighOptions);
        // Labels show the active unit's strings. The warning label also switches to a
        // unit-specific string resource.
        if (unitType == 0) {
            beforeLowText.setText(preMinMmol);
            beforeUnitText.setText("mmol/L");
            beforeHighText.setText(preMaxMmol);
            beforeUnitHighText.setText("mmol/L");
            afterLowText.setText(postMinMmol);
            afterUnitText.setText("mmol/L");
            afterHighText.setText(postMaxMmol);
            afterUnitHighText.setText("mmol/L");
            warningValueText.setText(getString(R.string.below_3));
            warningUnitText.setText("mmol/L");
        } else {
            beforeLowText.setText(preMinMg);
            beforeUnitText.setText("mg/dL");
            beforeHighText.setText(preMaxMg);
            beforeUnitHighText.setText("mg/dL");
            afterLowText.setText(postMinMg);
            afterUnitText.setText("mg/dL");
            afterHighText.setText(postMaxMg);
            afterUnitHighText.setText("mg/dL");
            warningValueText.setText(getString(R.string.below_54));
            warningUnitText.setText("mg/dL");
        }
    }

    /**
     * Shows content in a message box whose OK button closes it. The box is stored in the shared
     * dialog field, replacing any earlier reference.
     */
    private void showErrorDialog(String title, String content) {
        dialog = new MessageDialog(TargetRangeActivity.this);
        dialog.setMessageText(content);
        dialog.setPositiveButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismissDialog();
            }
        });

        dialog.showDialog();
    }


    /**
     * Called by the save row. All upload work happens in the confirm button's handler in
     * showConfirmDialog.
     */
    private void showTargetConfirm() {
        showConfirmDialog(getString(R.string.warning), getString(R.string.target_confrim));
    }

    private void showConfirmDialog(String title, String content) {
        dialog = new MessageDialog(TargetRangeActivity.this);
        dialog.setTitleText(title);
        dialog.setMessageText(content);
        // Confirm runs the save flow: refresh the mg strings in mmol/L mode, show loading, then
        // either upload or report that there is no network.
        dialog.setPositiveButton(getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (unitType == 0) {//设置mg的值
                    // In mmol mode the mg strings are stale, so they are rebuilt from the mmol
                    // values by multiplying by 18 and rounding to an integer, e.g. 7.2 * 18 =
                    // 129.6 becomes 130, before they are sent and saved.
                    postMaxMg = String.valueOf(new BigDecimal((Double.parseDouble(postMaxMmol) * 18) + "").setScale(0, BigDecimal.ROUND_HALF_UP));
                    preMaxMg = String.valueOf(new BigDecimal((Double.parseDouble(preMaxMmol) * 18) + "").setScale(0, BigDecimal.ROUND_HALF_UP));
                    postMinMg = String.valueOf(new BigDecimal(Double.parseDouble(postMinMmol) * 18 + "").setScale(0, BigDecimal.ROUND_HALF_UP));
                    preMinMg = String.valueOf(new BigDecimal(Double.parseDouble(preMinMmol) * 18 + "").setScale(0, BigDecimal.ROUND_HALF_UP));
                }
                // Shown as non-cancelable. It is dismissed either in the offline branch below or
                // in handleMessage once the upload reports back.
                LoadingDialog.showLoading(TargetRangeActivity.this, getString(R.string.uploading), false);
                // Checking connectivity first lets an offline save fail at once, without starting
                // a thread.
                if (Method.isNetworkConnected(TargetRangeActivity.this)) {
                    // A separate thread is needed because uploadRange blocks on the HTTP call. Its
                    // result code reaches handleMessage through handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The upload always sends the mg strings. Integer.valueOf throws if a
                            // string is not an integer.
                            new BgRangeUploader(context).uploadRange(Integer.valueOf(preMinMg), Integer.valueOf(preMaxMg),
                                    Integer.valueOf(postMinMg), Integer.valueOf(postMaxMg), handler);
                        }
                    }).start();
                } else {
                    LoadingDialog.dismissLoading();
                    showErrorDialog("", getString(R.string.Network_error));
                }
                dialog.dismissDialog();
            }
        });
        // Cancel only closes the box. The picked values stay in the fields, so the user can save
        // again.
        dialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismissDialog();
            }
        });

        dialog.showDialog();
    }

    /**
     * Receives the upload outcome. 0 is success, 1101 is the uploader's code for a failed or
     * non-200 request, and any other value is the server's errno.
     */
    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {
        // Every nonzero code, 1101 included, gets the same network error dialog and leaves the
        // screen open with the picked values intact.
        if (what == 1101 || what != 0) {
            LoadingDialog.dismissLoading();
            showErrorDialog("", getString(R.string.Network_error));
        } else {
            switch (what) {
                case 0://成功
                    LoadingDialog.dismissLoading();
                    // The mg/dL strings are saved even in mmol/L mode, since the confirm handler
                    // refreshed them from the mmol strings before uploading. initRangeValues
                    // divides them by 18 again the next time the screen opens.
                    TargetRangeBean param = new TargetRangeBean();
                    param.setPostMax(Integer.valueOf(postMaxMg));
                    param.setPreMax(Integer.valueOf(preMaxMg));
                    param.setPostMin(Integer.valueOf(postMinMg));
                    param.setPreMin(Integer.valueOf(preMinMg));
                    Type type = new TypeToken<TargetRangeBean>() {
                    }.getType();
                    Gson gson = new Gson();
                    // Serialized with Gson and stored under the key "bgrange" for the current user
                    // ID.
                    SPManager.setValue("bgrange", UserSPUtil.getUserID(this), gson.toJson(param, type));
                    // The screen closes only after a successful upload and local save.
                    finish();
                    break;
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Delete leaves without uploading or saving. The expand rows open the picker for the
        // current unit.
        switch (v.getId()) {
            case R.id.rel_save:
                showTargetConfirm();
                break;
            case R.id.rel_delete:
                finish();
                break;
            case R.id.rel_before_expend:
                // Each time a picker is shown, its buttons get new listeners, which replace those
                // set on earlier openings.
                if (unitType == 0) {
                    bloodSugarPickerMmolLow.show();
                    bloodSugarPickerMmolLow.getSaveButton().setText(getString(R.string.done));
                    bloodSugarPickerMmolLow.getUnitView1().setText("-");
                    bloodSugarPickerMmolLow.getUnitView2().setText("mmol/l");
                    bloodSugarPickerMmolLow.getCancelButton().setText(getString(R.string.reset));
                    // Preselects each column by finding the current string in the list. If a
                    // string is not found, no setValue call is made for that column.
                    for (int i = 0; i < mmolLowOptions.size(); i++) {
                        if (preMinMmol.equals(mmolLowOptions.get(i))) {
                            bloodSugarPickerMmolLow.getFirstPicker().setValue(i);
                        }
                    }
                    for (int i = 0; i < mmolLowOptions.size(); i++) {
                        if (preMaxMmol.equals(mmolLowOptions.get(i))) {
                            bloodSugarPickerMmolLow.getSecondPicker().setValue(i);
                        }
                    }
                    // Reset only moves the columns to the before-meal defaults 4.4 and 7.2 and
                    // saves nothing; Done must still be pressed.
                    bloodSugarPickerMmolLow.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            for (int i = 0; i < mmolLowOptions.size(); i++) {
                                if ("4.4".equals(mmolLowOptions.get(i))) {
                                    bloodSugarPickerMmolLow.getFirstPicker().setValue(i);
                                }
                            }
                            for (int i = 0; i < mmolHighOptions.size(); i++) {
                                if ("7.2".equals(mmolHighOptions.get(i))) {
                                    bloodSugarPickerMmolLow.getSecondPicker().setValue(i);
                                }
                            }

                        }
                    });

                    bloodSugarPickerMmolLow.getSaveButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View js) {


                            // Accepts a pair only when min is strictly below max, so 5.0 and 5.0
                            // is rejected with a reminder and the picker stays open.
                            if (Double.parseDouble(mmolLowOptions.get(bloodSugarPickerMmolLow.getFirstPicker().getValue())) >=
                                    Double.parseDouble(mmolLowOptions.get(bloodSugarPickerMmolLow.getSecondPicker().getValue()))) {
                                Log.e("hss", "最小值大于最大值了！！");

                                showErrorDialog("", getString(R.string.target_reminder));
                            } else {

                                // Commits the pair to the strings that save will use, updates the
                                // labels, then closes the picker.
                                preMinMmol = mmolLowOptions.get(bloodSugarPickerMmolLow.getFirstPicker().getValue());
                                preMaxMmol = mmolLowOptions.get(bloodSugarPickerMmolLow.getSecondPicker().getValue());
                                beforeLowText.setText(preMinMmol);
                                beforeHighText.setText(preMaxMmol);
                                bloodSugarPickerMmolLow.cancel();

                            }
                        }
                    });
                } else {
                    bloodSugarPickerMgLow.show();
                    bloodSugarPickerMgLow.getSaveButton().setText(getString(R.string.done));
                    bloodSugarPickerMgLow.getUnitView1().setText("-");
                    bloodSugarPickerMgLow.getUnitView2().setText("mg/dl");
                    bloodSugarPickerMgLow.getCancelButton().setText(getString(R.string.reset));

                    // Same string-match preselection for mg/dL, using the before-meal mg strings.
                    for (int i = 0; i < mgLowOptions.size(); i++) {
                        if (preMinMg.equals(mgLowOptions.get(i))) {
                            bloodSugarPickerMgLow.getFirstPicker().setValue(i);
                        }
                    }
                    for (int i = 0; i < mgHighOptions.size(); i++) {
                        if (preMaxMg.equals(mgHighOptions.get(i))) {
                            bloodSugarPickerMgLow.getSecondPicker().setValue(i);
                        }
                    }
                    // Reset for the before-meal mg/dL picker moves the columns to 80 and 130
                    // without committing them.
                    bloodSugarPickerMgLow.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            for (int i = 0; i < mgLowOptions.size(); i++) {
                                if ("80".equals(mgLowOptions.get(i))) {
                                    bloodSugarPickerMgLow.getFirstPicker().setValue(i);
                                }
                            }
                            for (int i = 0; i < mgHighOptions.size(); i++) {
                                if ("130".equals(mgHighOptions.get(i))) {
                                    bloodSugarPickerMgLow.getSecondPicker().setValue(i);
                                }
                            }


                        }
                    });
                    bloodSugarPickerMgLow.getSaveButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View js) {

                            // Compared as integers, so min 130 with max 120 is rejected because
                            // 130 >= 120.
                            if (Integer.parseInt(mgLowOptions.get(bloodSugarPickerMgLow.getFirstPicker().getValue())) >=
                                    Integer.parseInt(mgHighOptions.get(bloodSugarPickerMgLow.getSecondPicker().getValue()))) {
                                Log.e("hss", "最小值大于最大值了！！");
                                showErrorDialog("", getString(R.string.target_reminder));
                            } else {

                                // Only a valid pair reaches here. The committed strings come
                                // straight from the list, so they always parse as integers at save
                                // time.
                                preMinMg = mgLowOptions.get(bloodSugarPickerMgLow.getFirstPicker().getValue());
                                preMaxMg = mgHighOptions.get(bloodSugarPickerMgLow.getSecondPicker().getValue());
                                beforeLowText.setText(preMinMg);
                                beforeHighText.setText(preMaxMg);
                                bloodSugarPickerMgLow.cancel();

                            }
                        }
                    });
                }
                break;
            // The after-meal row repeats the before-meal flow with the post strings, the High
            // pickers and the after-meal defaults.
            case R.id.rel_after_expend:
                if (unitType == 0) {
                    bloodSugarPickerMmolHigh.show();
                    bloodSugarPickerMmolHigh.getSaveButton().setText(getString(R.string.done));
                    bloodSugarPickerMmolHigh.getUnitView1().setText("-");
                    bloodSugarPickerMmolHigh.getUnitView2().setText("mmol/l");
                    bloodSugarPickerMmolHigh.getCancelButton().setText(getString(R.string.reset));
                    // Preselects the after-meal columns from postMinMmol and postMaxMmol.
                    for (int i = 0; i < mmolLowOptions.size(); i++) {
                        if (postMinMmol.equals(mmolLowOptions.get(i))) {
                            bloodSugarPickerMmolHigh.getFirstPicker().setValue(i);
                        }
                    }
                    for (int i = 0; i < mmolHighOptions.size(); i++) {
                        if (postMaxMmol.equals(mmolHighOptions.get(i))) {
                            bloodSugarPickerMmolHigh.getSecondPicker().setValue(i);
                        }
                    }
                    // Reset moves the after-meal columns to 4.4 and 10.0 without committing them.
                    bloodSugarPickerMmolHigh.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            for (int i = 0; i < mmolLowOptions.size(); i++) {
                                if ("4.4".equals(mmolLowOptions.get(i))) {
                                    bloodSugarPickerMmolHigh.getFirstPicker().setValue(i);
                                }
                            }
                            for (int i = 0; i < mmolHighOptions.size(); i++) {
                                if ("10.0".equals(mmolHighOptions.get(i))) {
                                    bloodSugarPickerMmolHigh.getSecondPicker().setValue(i);
                                }
                            }


                        }
                    });
                    bloodSugarPickerMmolHigh.getSaveButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View js) {

                            // Same strict min-below-max rule as the before-meal picker; for
                            // example, 10.0 and 8.0 is rejected.
                            if (Double.parseDouble(mmolLowOptions.get(bloodSugarPickerMmolHigh.getFirstPicker().getValue())) >=
                                    Double.parseDouble(mmolHighOptions.get(bloodSugarPickerMmolHigh.getSecondPicker().getValue()))) {
                                Log.e("hss", "最小值大于最大值了！！");

                                showErrorDialog("", getString(R.string.target_reminder));
                            } else {

                                // Commits the after-meal pair, closes the picker, then updates the
                                // labels.
                                postMinMmol = mmolLowOptions.get(bloodSugarPickerMmolHigh.getFirstPicker().getValue());
                                postMaxMmol = mmolHighOptions.get(bloodSugarPickerMmolHigh.getSecondPicker().getValue());
                                bloodSugarPickerMmolHigh.cancel();
                                afterLowText.setText(postMinMmol);
                                afterHighText.setText(postMaxMmol);
                            }
                        }
                    });
                } else {
                    bloodSugarPickerMgHigh.show();
                    bloodSugarPickerMgHigh.getSaveButton().setText(getString(R.string.done));
                    bloodSugarPickerMgHigh.getUnitView1().setText("-");
                    bloodSugarPickerMgHigh.getUnitView2().setText("mg/dl");
                    bloodSugarPickerMgHigh.getCancelButton().setText(getString(R.string.reset));

                    // Preselects the after-meal mg/dL columns from postMinMg and postMaxMg.
                    for (int i = 0; i < mgLowOptions.size(); i++) {
                        if (postMinMg.equals(mgLowOptions.get(i))) {
                            bloodSugarPickerMgHigh.getFirstPicker().setValue(i);
                        }
                    }
                    for (int i = 0; i < mgHighOptions.size(); i++) {
                        if (postMaxMg.equals(mgHighOptions.get(i))) {
                            bloodSugarPickerMgHigh.getSecondPicker().setValue(i);
                        }
                    }
                    // Reset moves the after-meal mg/dL columns to 80 and 180 without committing
                    // them.
                    bloodSugarPickerMgHigh.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            for (int i = 0; i < mgLowOptions.size(); i++) {
                                if ("80".equals(mgLowOptions.get(i))) {
                                    bloodSugarPickerMgHigh.getFirstPicker().setValue(i);
                                }
                            }
                            for (int i = 0; i < mgHighOptions.size(); i++) {
                                if ("180".equals(mgHighOptions.get(i))) {
                                    bloodSugarPickerMgHigh.getSecondPicker().setValue(i);
                                }
                            }

                        }
                    });
                    bloodSugarPickerMgHigh.getSaveButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View js) {
                            // Integer check as in the before-meal mg picker; equal values such as
                            // 150 and 150 are rejected.
                            if (Integer.parseInt(mgLowOptions.get(bloodSugarPickerMgHigh.getFirstPicker().getValue())) >=
                                    Integer.parseInt(mgHighOptions.get(bloodSugarPickerMgHigh.getSecondPicker().getValue()))) {
                                Log.e("hss", "最小值大于最大值了！！");
                                showErrorDialog("", getString(R.string.target_reminder));
                            } else {

                                // Commits the after-meal mg/dL pair that save will upload.
                                postMinMg = mgLowOptions.get(bloodSugarPickerMgHigh.getFirstPicker().getValue());
                                postMaxMg = mgHighOptions.get(bloodSugarPickerMgHigh.getSecondPicker().getValue());
                                bloodSugarPickerMgHigh.cancel();
                                afterLowText.setText(postMinMg);
                                afterHighText.setText(postMaxMg);
                            }
                        }
                    });
                }
                break;
        }


        // Every click is passed on to the base activity after the local handling.
        super.onClick(v);
    }
}
