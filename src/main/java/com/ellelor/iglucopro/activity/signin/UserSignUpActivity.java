/*
 * Maps the country extra to a nation code once, in logic. The form is checked field by field
 * before the sign-up is sent with the nickname, e-mail, password, nation and a newsletter flag of
 * "1" or "0". On 116 it passes the trimmed nickname and the same nation code to
 * ProfileSetupActivity and finishes. 115 is shown as a network error, and any other code as a
 * sign-up failure.
 */
package com.ellelor.iglucopro.activity.signin;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.net.CommCloudUser;
import com.ellelor.iglucopro.util.Method;

/**
 * Sign up with the country chosen in WhereFromActicity ("country": 1 USA, 2 Canada, 3 other).
 * CommCloudUser.Signup answers 116 on success (the account is signed in and the profile is set up
 * next), 114 or 115 on failure, or the server's errno.
 */
public class UserSignUpActivity extends BasicActivity {

    /**
     * Indexed by the country extra: 0 (the default when the extra is missing) gives an empty
     * nation, 1 "US", 2 "CA" and 3 "Others". The extra has to be within 0 to 3 for the lookup in
     * logic.
     */
    private static final String[] NATIONS = {"", "US", "CA", "Others"};

    private EditText nickNameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    private CheckBox newsLetterBox;
    private String nation;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_usersignup);
        nickNameEdit = (EditText) findViewById(R.id.et_signup_nickname);
        emailEdit = (EditText) findViewById(R.id.et_signup_email);
        passwordEdit = (EditText) findViewById(R.id.et_signup_password);
        newsLetterBox = (CheckBox) findViewById(R.id.cb_signup_newsletter);
        findViewById(R.id.btn_signup).setOnClickListener(this);
        findViewById(R.id.txt_signup_back).setOnClickListener(this);
    }

    @Override
    protected void logic() {
        // Example: country 2 gives "CA", which is sent at sign-up and later passed as the
        // profile's "Country".
        nation = NATIONS[getIntent().getIntExtra("country", 0)];
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_signup:
                String nickName = nickNameEdit.getText().toString().trim();
                String email = emailEdit.getText().toString().trim();
                // The password is taken untrimmed, as on the login screen, so the same text
                // produces the same hash in both places.
                String password = passwordEdit.getText().toString();
                if (nickName.equals("")) {
                    showMessage(getString(R.string.signin_enter_nickname));
                } else if (email.equals("")) {
                    showMessage(getString(R.string.enter_email_address));
                } else if (!Method.checkEmail(email)) {
                    showMessage(getString(R.string.enter_valid_email));
                } else if (password.equals("")) {
                    showMessage(getString(R.string.signin_enter_password));
                } else if (!Method.isNetworkConnected(this)) {
                    showMessage(getString(R.string.Network_error));
                } else {
                    LoadingDialog.show(this, getString(R.string.loading), false);
                    // The app key goes in the Sign header; Signup sends the password's MD5.
                    new CommCloudUser(this).Signup(MyApplication.appKey, nickName, email, password, nation,
                            newsLetterBox.isChecked() ? "1" : "0", handler);
                }
                break;
            case R.id.txt_signup_back:
                finish();
                break;
        }
        super.onClick(v);
    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {
        LoadingDialog.dismiss();
        if (what == 116) {
            Intent intent = new Intent(this, ProfileSetupActivity.class);
            // The nickname is read from the field again rather than kept from the request.
            intent.putExtra("NickName", nickNameEdit.getText().toString().trim());
            intent.putExtra("Country", nation);
            startActivity(intent);
            finish();
        } else if (what == 115) {
            showMessage(getString(R.string.Network_error));
        } else {
            showMessage(getString(R.string.signin_signup_failed));
        }
    }

    private void showMessage(String message) {
        MessageDialog.showMessage(this, message);
    }
}
