/*
 * Lets the user pick weight (lbs or kg), height (feet or cm) and blood-sugar (mg/dL or mmol/L)
 * units, uploads the choice and keeps a local copy. setData loads the stored units into the three
 * selection fields and into unitBean, which holds the last committed values. onClick compares each
 * new pick against unitBean. Weight and height changes upload at once through saveSP_upService.
 * Glucose changes first need confirmation in showConfrimdDialog. handleMessage handles the reply:
 * it writes the units to SPManager on success and shows an error dialog otherwise.
 */
package com.ellelor.iglucopro.activity.more.settingsandprivacy.unit;

import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.lang.reflect.Type;

public class UnitsActivty extends BasicActivity {

    /**
     * The three rows whose background drawable shows which of their two options is picked;
     * unit_left marks the first option and unit_right the second.
     */
    private LinearLayout lin_weight, lin_height, lin_glucose;
    private TextView txt_lbs, txt_kg, txt_cm, txt_mmol, txt_ft, txt_mg;
    /**
     * Current selection, starting at the first option of each group; saveSP_upService uploads all
     * three together, and handleMessage saves all three.
     */
    private String Weight = "lbs", BloodSugar = "mg/dL", Height = "feet";
    private MessageDialog mMaterialDialog;
    /**
     * Values last loaded or sent; onClick compares the new pick with these, so tapping the option
     * that is already committed starts no upload.
     */
    private UnitBean unitBean;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_unit);
        txt_mg = (TextView) findViewById(R.id.txt_mg);
        txt_mmol = (TextView) findViewById(R.id.txt_mmol);
        txt_ft = (TextView) findViewById(R.id.txt_ft);
        txt_cm = (TextView) findViewById(R.id.txt_cm);
        txt_lbs = (TextView) findViewById(R.id.txt_lbs);
        txt_kg = (TextView) findViewById(R.id.txt_kg);
        lin_weight = (LinearLayout) findViewById(R.id.lin_weight);
        lin_height = (LinearLayout) findViewById(R.id.lin_height);
        lin_glucose = (LinearLayout) findViewById(R.id.lin_glucose);

        findViewById(R.id.rel_back).setOnClickListener(this);
        findViewById(R.id.lin_mg).setOnClickListener(this);
        findViewById(R.id.lin_mmol).setOnClickListener(this);
        findViewById(R.id.lin_ft).setOnClickListener(this);
        findViewById(R.id.lin_cm).setOnClickListener(this);
        findViewById(R.id.lin_lbs).setOnClickListener(this);
        findViewById(R.id.lin_kg).setOnClickListener(this);

    }

    /**
     * The local copy is written only when requestNo is zero, so SPManager holds only units the
     * server call accepted; on failure nothing is saved locally.
     */
    @Override
    protected void handleMessage(int requestNo, int responseNo, int statusCode, Object info,
                                 Message msg) {
        // Any non-zero result means the upload failed
        if (requestNo == 1101 || requestNo != 0) {
            LoadingDialog.dismiss();
            showLoginFailedDialog("", getString(R.string.Network_error));
        } else {
            LoadingDialog.dismiss();
            UnitBean unitBean = new UnitBean();
            unitBean.setBloodSugar(BloodSugar);
            unitBean.setHeight(Height);
            unitBean.setWeight(Weight);
            // Gson needs the full type from the TypeToken to serialise the bean into the JSON
            // string kept under "unit" for the current user ID.
            Type type = new TypeToken<UnitBean>() {
            }.getType();
            Gson gson = new Gson();
            SPManager.setValue("unit", UserSPUtil.getUserID(this), gson.toJson(unitBean, type));
        }

    }

    @Override
    protected void logic() {

        // Starts empty; setData fills it only when stored units exist.
        unitBean = new UnitBean();
        setData();
    }

    /**
     * Does nothing when no units are stored or the stored blood-sugar unit is empty, so the
     * defaults and the layout's own look stay. In each group only the first option's exact string
     * selects the left style; any other stored value selects the right one.
     */
    private void setData() {

        if (SPManager.getUnit() != null
                && !SPManager.getUnit().getBloodSugar().equals("")) {
            Weight = SPManager.getUnit().getWeight();
            BloodSugar = SPManager.getUnit().getBloodSugar();
            Height = SPManager.getUnit().getHeight();
            unitBean.setWeight(Weight);
            unitBean.setHeight(Height);
            unitBean.setBloodSugar(BloodSugar);
            // Example: a stored weight of "kg" fails this test, so the row gets unit_right and the
            // kg label turns white while lbs takes the unselected colour.
            if (Weight.equals("lbs")) {
                lin_weight.setBackgroundResource(R.drawable.unit_left);
                txt_lbs.setTextColor(Color.parseColor("#ffffff"));
                txt_kg.setTextColor(Color.parseColor("#39C5A2"));
            } else {
                lin_weight.setBackgroundResource(R.drawable.unit_right);
                txt_kg.setTextColor(Color.parseColor("#ffffff"));
                txt_lbs.setTextColor(Color.parseColor("#39C5A2"));
            }
            if (BloodSugar.equals("mg/dL")) {
                lin_glucose.setBackgroundResource(R.drawable.unit_left);
                txt_mg.setTextColor(Color.parseColor("#ffffff"));
                txt_mmol.setTextColor(Color.parseColor("#39C5A2"));
            } else {
                lin_glucose.setBackgroundResource(R.drawable.unit_right);
                txt_mmol.setTextColor(Color.parseColor("#ffffff"));
                txt_mg.setTextColor(Color.parseColor("#39C5A2"));
            }
            if (Height.equals("feet")) {
                lin_height.setBackgroundResource(R.drawable.unit_left);
                txt_ft.setTextColor(Color.parseColor("#ffffff"));
                txt_cm.setTextColor(Color.parseColor("#39C5A2"));
            } else {
                lin_height.setBackgroundResource(R.drawable.unit_right);
                txt_cm.setTextColor(Color.parseColor("#ffffff"));
                txt_ft.setTextColor(Color.parseColor("#39C5A2"));
            }

        }

    }

    /**
     * Every toggle first sets its field and restyles its row, then compares with unitBean. Weight
     * and height changes upload right away, while glucose changes wait for the confirm dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rel_back:
                finish();
                break;
            case R.id.lin_lbs:
                Weight = "lbs";
                lin_weight.setBackgroundResource(R.drawable.unit_left);
                txt_lbs.setTextColor(Color.parseColor("#ffffff"));
                txt_kg.setTextColor(Color.parseColor("#39C5A2"));
                // Example: with "lbs" committed, tapping lbs again matches and nothing is sent;
                // tapping kg differs, shows the loading dialog and starts the upload, and unitBean
                // becomes "kg" so a second kg tap is ignored.
                if (!unitBean.getWeight().equals(Weight)) {
                    LoadingDialog.show(this, getString(R.string.uploading), false);
                    saveSP_upService();
                    // The background thread reads the Weight field, not unitBean, so updating the
                    // bean after starting the thread does not change what is sent.
                    unitBean.setWeight(Weight);
                }
                break;
            case R.id.lin_kg:
                Weight = "kg";
                lin_weight.setBackgroundResource(R.drawable.unit_right);
                txt_kg.setTextColor(Color.parseColor("#ffffff"));
                txt_lbs.setTextColor(Color.parseColor("#39C5A2"));
                if (!unitBean.getWeight().equals(Weight)) {
                    LoadingDialog.show(this, getString(R.string.uploading), false);
                    saveSP_upService();
                    unitBean.setWeight(Weight);
                }
                break;

            case R.id.lin_cm:
                lin_height.setBackgroundResource(R.drawable.unit_right);
                txt_cm.setTextColor(Color.parseColor("#ffffff"));
                txt_ft.setTextColor(Color.parseColor("#39C5A2"));
                Height = "cm";
                if (!unitBean.getHeight().equals(Height)) {
                    LoadingDialog.show(this, getString(R.string.uploading), false);
                    saveSP_upService();
                    unitBean.setHeight(Height);
                }
                break;
            case R.id.lin_ft:
                Height = "feet";
                lin_height.setBackgroundResource(R.drawable.unit_left);
                txt_ft.setTextColor(Color.parseColor("#ffffff"));
                txt_cm.setTextColor(Color.parseColor("#39C5A2"));
                if (!unitBean.getHeight().equals(Height)) {
                    LoadingDialog.show(this, getString(R.string.uploading), false);
                    saveSP_upService();
                    unitBean.setHeight(Height);
                }
                break;
            case R.id.lin_mg:
                BloodSugar = "mg/dL";
                lin_glucose.setBackgroundResource(R.drawable.unit_left);
                txt_mg.setTextColor(Color.parseColor("#ffffff"));
                txt_mmol.setTextColor(Color.parseColor("#39C5A2"));
                // No upload happens here. The row already shows the new unit; confirming sends it,
                // and cancelling switches the row back.
                if (!unitBean.getBloodSugar().equals(BloodSugar)) {
                    showConfrimdDialog(getString(R.string.warning), getString(R.string.molTomg));
                }

                break;
            case R.id.lin_mmol:
                BloodSugar = "mmol/L";
                lin_glucose.setBackgroundResource(R.drawable.unit_right);
                txt_mmol.setTextColor(Color.parseColor("#ffffff"));
                txt_mg.setTextColor(Color.parseColor("#39C5A2"));

                if (!unitBean.getBloodSugar().equals(BloodSugar)) {
                    showConfrimdDialog(getString(R.string.warning), getString(R.string.mgTomol));

                }

                break;
        }
        super.onClick(view);
    }

    /**
     * Sends the current values of all three fields, not only the one that changed, on a new thread
     * so the network call stays off the UI thread. The fields are read when run executes, so a
     * change made before then is what gets sent.
     */
    private void saveSP_upService() {
        Thread thread = (new Thread(new Runnable() {
            public void run() {

                CommCloudUnit commCloudUnit = new CommCloudUnit(
                        context);
                commCloudUnit.updateUnit(Weight, BloodSugar, Height, handler);

            }
        }));
        thread.start();
    }

    /**
     * Builds a two-button dialog for changing the glucose unit and stores it in mMaterialDialog so
     * both button handlers can dismiss it.
     */
    private void showConfrimdDialog(String Title, String Content) {

        mMaterialDialog = new MessageDialog(this);
        mMaterialDialog.setTitle(Title);
        mMaterialDialog.setMessage(Content);
        mMaterialDialog.setPositiveButton(getString(R.string.confirm), new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                LoadingDialog.show(UnitsActivty.this, getString(R.string.uploading), false);

                // When offline, the loading dialog is closed and unitBean keeps the old glucose
                // unit, so tapping the new unit again will reopen this dialog.
                if (Method.isNetworkConnected(UnitsActivty.this)) {
                    saveSP_upService();
                    unitBean.setBloodSugar(BloodSugar);
                } else {
                    LoadingDialog.dismiss();
                    showLoginFailedDialog("", getString(R.string.Network_error));
                }

                mMaterialDialog.dismiss();

            }
        });
        mMaterialDialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Cancel flips the selection to the other unit. That is the committed one, because
                // this dialog only opens when the pick differs from unitBean.
                if (BloodSugar == "mg/dL") {
                    BloodSugar = "mmol/L";
                    lin_glucose.setBackgroundResource(R.drawable.unit_right);
                    txt_mmol.setTextColor(Color.parseColor("#ffffff"));
                    txt_mg.setTextColor(Color.parseColor("#39C5A2"));
                } else {
                    BloodSugar = "mg/dL";
                    lin_glucose.setBackgroundResource(R.drawable.unit_left);
                    txt_mg.setTextColor(Color.parseColor("#ffffff"));
                    txt_mmol.setTextColor(Color.parseColor("#39C5A2"));
                }
                mMaterialDialog.dismiss();
            }
        });
        mMaterialDialog.show();
    }

    /**
     * Shows a one-button message dialog. It replaces the dialog held in mMaterialDialog, which is
     * how the network-error paths report failure.
     */
    private void showLoginFailedDialog(String title, String detail) {
        mMaterialDialog = new MessageDialog(this);
        mMaterialDialog.setTitle(title);
        mMaterialDialog.setMessage(detail);
        mMaterialDialog.setPositiveButton("OK", new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mMaterialDialog.dismiss();
            }
        });
        mMaterialDialog.show();
    }
}
