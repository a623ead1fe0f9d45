/*
 * Checks that every text field is filled and a gender is chosen, then builds a Data_TB_UserInfo
 * from the form plus the stored user ID and name, and uploads it without a picture. The upload's
 * answer reaches handleMessage through handler. On 121 it saves the nickname locally, opens
 * MainActivity and finishes this screen. The loading dialog shown before the upload is dismissed
 * on every answer, whatever its code.
 */
package com.ellelor.iglucopro.activity.signin;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.datebase.Data_TB_UserInfo;
import com.ellelor.iglucopro.net.CommCloudUser;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

import java.util.Calendar;

/**
 * Fills the profile fields the splash screen checks (gender, height, weight, diabetes type and the
 * year it was diagnosed; none may stay -1), plus nickname and birthday. Extras "NickName" and
 * "Country" (the user's nation) come from login, sign-up or the splash screen. The upload answers
 * 121 when the profile is stored on the server and in TABLE_TB_USERINFO, 122 on failure.
 * Gender is 1 male, 2 female; height is kept in inches, weight in lbs and the birthday in seconds,
 * as HealthProfileActivity keeps them.
 */
public class ProfileSetupActivity extends BasicActivity {

    private EditText nickNameEdit;
    private RadioGroup genderGroup;
    private DatePicker birthdayPicker;
    private EditText heightEdit;
    private EditText weightEdit;
    private Spinner diabetesTypeSpinner;
    private EditText diagnosedEdit;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_profilesetup);
        nickNameEdit = (EditText) findViewById(R.id.et_setup_nickname);
        genderGroup = (RadioGroup) findViewById(R.id.rg_setup_gender);
        birthdayPicker = (DatePicker) findViewById(R.id.dp_setup_birthday);
        heightEdit = (EditText) findViewById(R.id.et_setup_height);
        weightEdit = (EditText) findViewById(R.id.et_setup_weight);
        diabetesTypeSpinner = (Spinner) findViewById(R.id.sp_setup_diabetestype);
        diagnosedEdit = (EditText) findViewById(R.id.et_setup_diagnosed);
        findViewById(R.id.btn_setup_done).setOnClickListener(this);
    }

    @Override
    protected void logic() {
        // A missing "NickName" extra gives null, which setText shows as an empty field.
        nickNameEdit.setText(getIntent().getStringExtra("NickName"));
        // Spinner positions start at 0, and onClick adds 1 when storing the type, so the first
        // entry of choose_diabetestypes is stored as type 1.
        ArrayAdapter<CharSequence> types = ArrayAdapter.createFromResource(this, R.array.choose_diabetestypes,
                android.R.layout.simple_spinner_item);
        types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        diabetesTypeSpinner.setAdapter(types);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_setup_done) {
            String height = heightEdit.getText().toString().trim();
            String weight = weightEdit.getText().toString().trim();
            String diagnosed = diagnosedEdit.getText().toString().trim();
            // The birthday needs no check because the date picker always holds a date.
            if (nickNameEdit.getText().toString().trim().equals("") || genderGroup.getCheckedRadioButtonId() == -1
                    || height.equals("") || weight.equals("") || diagnosed.equals("")) {
                showMessage(getString(R.string.signin_fill_all));
            } else {
                Calendar birthday = Calendar.getInstance();
                // clear() drops the current time of day, so the stored value is local midnight of
                // the picked date. The picker's month is 0-based, the same base Calendar.set
                // expects.
                birthday.clear();
                birthday.set(birthdayPicker.getYear(), birthdayPicker.getMonth(), birthdayPicker.getDayOfMonth());
                Data_TB_UserInfo userInfo = new Data_TB_UserInfo();
                // User ID and name come from the stored login, not from this form.
                userInfo.setUserUUID(UserSPUtil.getUserID(this));
                userInfo.setUserName(UserSPUtil.getUserName(this));
                userInfo.setNickName(nickNameEdit.getText().toString().trim());
                String country = getIntent().getStringExtra("Country");
                userInfo.setProUserNation(country == null ? "" : country);
                userInfo.setGender(genderGroup.getCheckedRadioButtonId() == R.id.rb_setup_male ? 1 : 2);
                userInfo.setBirthday(birthday.getTimeInMillis() / 1000);
                try {
                    // Text that is not a number, such as "5'8" for height or "1.5" for the year,
                    // throws here. The fill-all message is shown and the method returns before any
                    // dialog or upload.
                    userInfo.setHeight(Float.valueOf(height));
                    userInfo.setWeight(Float.valueOf(weight));
                    userInfo.setDiabetesType(diabetesTypeSpinner.getSelectedItemPosition() + 1);
                    userInfo.setHowLongTime(Integer.parseInt(diagnosed));
                } catch (NumberFormatException e) {
                    showMessage(getString(R.string.signin_fill_all));
                    // The early return skips the super.onClick at the end of the method, so it is
                    // called here instead.
                    super.onClick(v);
                    return;
                }
                // handleMessage dismisses this dialog as the first step for every answer code.
                LoadingDialog.show(this, getString(R.string.uploading), false);
                new CommCloudUser(this).uploadUserInfoWithoutLogo(userInfo, handler);
            }
        }
        super.onClick(v);
    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {
        LoadingDialog.dismiss();
        // The nickname saved locally is read from the field again rather than from the sent
        // userInfo.
        if (what == 121) {
            UserSPUtil.setUserNickName(this, nickNameEdit.getText().toString().trim());
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if (what != 1400 && what != 1401 && what != 1403) {
            showMessage(getString(R.string.signin_setup_failed));
        }
    }

    private void showMessage(String message) {
        MessageDialog.showMessage(this, message);
    }
}
