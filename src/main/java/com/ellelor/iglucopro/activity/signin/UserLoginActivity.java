/*
 * Checks the form in order (empty e-mail, e-mail format, empty password, network) and shows only
 * the first problem in a MessageDialog. Only when every check passes does it show a loading dialog
 * and call CommCloudUser.login with handler. handleMessage dismisses that dialog and routes by the
 * answer code. Both success routes finish this screen, so Back does not lead to it again.
 */
package com.ellelor.iglucopro.activity.signin;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.net.CommCloudUser;
import com.ellelor.iglucopro.util.Method;

/**
 * Log in with e-mail and password. CommCloudUser.login answers 117 (profile complete: main screen),
 * 1133 (profile incomplete: profile setup with the nickname and country), 120 (no answer) or the
 * server's errno.
 */
public class UserLoginActivity extends BasicActivity {

    private EditText emailEdit;
    private EditText passwordEdit;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_userlogin);
        emailEdit = (EditText) findViewById(R.id.et_login_email);
        passwordEdit = (EditText) findViewById(R.id.et_login_password);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.txt_login_back).setOnClickListener(this);
    }

    @Override
    protected void logic() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                String email = emailEdit.getText().toString().trim();
                // The password is not trimmed, so leading or trailing spaces are part of it; the
                // e-mail is trimmed.
                String password = passwordEdit.getText().toString();
                if (email.equals("")) {
                    showMessage(getString(R.string.enter_email_address));
                } else if (!Method.checkEmail(email)) {
                    showMessage(getString(R.string.enter_valid_email));
                } else if (password.equals("")) {
                    showMessage(getString(R.string.signin_enter_password));
                } else if (!Method.isNetworkConnected(this)) {
                    showMessage(getString(R.string.Network_error));
                } else {
                    LoadingDialog.show(this, getString(R.string.loading), false);
                    // The server keeps the MD5 of the password that sign-up sent; the app key goes
                    // in the Sign header.
                    new CommCloudUser(this).login(MyApplication.appKey, email, Method.MD5(password), handler);
                }
                break;
            case R.id.txt_login_back:
                finish();
                break;
        }
        // Runs for every click, after the switch has handled it.
        super.onClick(v);
    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {
        LoadingDialog.dismiss();
        switch (what) {
            case 117:
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            case 1133:
                Intent intent = new Intent(this, ProfileSetupActivity.class);
                // The nickname and nation are read from the message's Bundle. Either may be null,
                // which ProfileSetupActivity turns into an empty field or an empty nation.
                intent.putExtra("NickName", msg.getData().getString("NickName"));
                intent.putExtra("Country", msg.getData().getString("UserNation"));
                startActivity(intent);
                finish();
                break;
            // Only 120 counts as a network error; every other code, server errno values included,
            // gets the generic login-failed message.
            case 120:
                showMessage(getString(R.string.Network_error));
                break;
            default:
                showMessage(getString(R.string.signin_login_failed));
                break;
        }
    }

    private void showMessage(String message) {
        MessageDialog.showMessage(this, message);
    }
}
