/*
 * Save requires the old and new passwords to be non-empty and the confirmation to match exactly.
 * It then sends both passwords hashed, with the common headers, through Retrofit's enqueue. Both
 * callbacks only post an errno to the handler; handleMessage dismisses the loading dialog, then
 * closes the screen on success or shows a dialog. Unlike the e-mail change, nothing is stored
 * locally on success.
 */
package com.ellelor.iglucopro.activity.more.account;

import android.os.Build;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.net.NetManager;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Changes the password with PUT "password" (old and new, both as MD5 like sign-up sends them). The
 * answer's errno comes back through the handler: 0 is done, 1400/1401/1403 are handled by
 * BasicActivity, 1101 means no answer, anything else is a refusal (e.g. a wrong old password).
 */
public class ChangePasswordActivity extends BasicActivity {

    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_changepassword);
        oldPasswordEdit = (EditText) findViewById(R.id.et_changepassword_old);
        newPasswordEdit = (EditText) findViewById(R.id.et_changepassword_new);
        confirmPasswordEdit = (EditText) findViewById(R.id.et_changepassword_confirm);
        findViewById(R.id.btn_changepassword_save).setOnClickListener(this);
        findViewById(R.id.txt_changepassword_back).setOnClickListener(this);
    }

    @Override
    protected void logic() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_changepassword_save:
                // Not trimmed, so spaces count as characters in the new password.
                String newPassword = newPasswordEdit.getText().toString();
                // Either field empty gives the same prompt.
                if (oldPasswordEdit.getText().toString().equals("") || newPassword.equals("")) {
                    showMessage(getString(R.string.signin_enter_password));
                } else if (!newPassword.equals(confirmPasswordEdit.getText().toString())) {
                    showMessage(getString(R.string.account_passwords_differ));
                } else {
                    Map<String, String> params = new HashMap<>();
                    // Both passwords are sent only as Method.MD5 of their text.
                    params.put("OldPassword", Method.MD5(oldPasswordEdit.getText().toString()));
                    params.put("NewPassword", Method.MD5(newPassword));
                    LoadingDialog.show(this, getString(R.string.uploading), false);
                    NetManager.getInstance().getRequestApi().updatePassword(headers(), params).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                // A null body (which Retrofit gives for a non-2xx response),
                                // unparseable JSON or a missing errno all land in the catch and
                                // count as 1101.
                                handler.sendEmptyMessage(new JSONObject(response.body().string()).getInt("errno"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(1101);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // A transport failure is reported the same way as an unreadable
                            // answer.
                            handler.sendEmptyMessage(1101);
                        }
                    });
                }
                break;
            case R.id.txt_changepassword_back:
                finish();
                break;
        }
        // Runs after the switch for every click, even after finish() has been called.
        super.onClick(v);
    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {
        // Dismissed for every code, including those that BasicActivity handles.
        LoadingDialog.dismiss();
        // On success the screen closes with a toast and stores nothing locally.
        if (what == 0) {
            Toast.makeText(this, getString(R.string.account_password_changed), Toast.LENGTH_SHORT).show();
            finish();
        } else if (what == 1101) {
            showMessage(getString(R.string.Network_error));
        } else if (what != 1400 && what != 1401 && what != 1403) {
            showMessage(getString(R.string.account_change_failed));
        }
    }

    /** The headers every call of the app server carries. */
    private Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        // The name and token are read from preferences at the moment of the call.
        headers.put("UserName", UserSPUtil.getUserName(this));
        headers.put("AccessToken", UserSPUtil.getAccesstoken(this));
        headers.put("AppVersion", MyApplication.appVersionTag);
        headers.put("PhoneOS", Build.VERSION.RELEASE);
        headers.put("PhoneModel", Build.MODEL);
        headers.put("PhoneID", Method.getDeviceID(this));
        headers.put("PhoneLanguage", Locale.getDefault().getLanguage());
        return headers;
    }

    private void showMessage(String message) {
        MessageDialog.showMessage(this, message);
    }
}
