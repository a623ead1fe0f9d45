/*
 * Save checks the input in order: empty address, address format, empty password. It then sends
 * NewUserName and the hashed password with the common headers through Retrofit's enqueue. Both
 * callbacks only post an errno to the handler, and handleMessage dismisses the loading dialog and
 * acts on that code. newEmail holds the address between the click and the answer, so the name
 * stored on success is the one that was sent.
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
 * Changes the account e-mail (the user name) with PUT "username", confirmed by the password. The
 * answer's errno comes back through the handler: 0 stores the new name, 1400/1401/1403 are handled
 * by BasicActivity, 1101 means no answer, anything else is a refusal.
 */
public class ChangeEmailActivity extends BasicActivity {

    private EditText emailEdit;
    private EditText passwordEdit;
    /**
     * Set on each save click and read by handleMessage when errno is 0.
     */
    private String newEmail;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_changeemail);
        emailEdit = (EditText) findViewById(R.id.et_changeemail_email);
        passwordEdit = (EditText) findViewById(R.id.et_changeemail_password);
        findViewById(R.id.btn_changeemail_save).setOnClickListener(this);
        findViewById(R.id.txt_changeemail_back).setOnClickListener(this);
    }

    @Override
    protected void logic() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_changeemail_save:
                // Trimmed, so spaces around the address are neither checked nor sent.
                newEmail = emailEdit.getText().toString().trim();
                if (newEmail.equals("")) {
                    showMessage(getString(R.string.enter_email_address));
                } else if (!Method.checkEmail(newEmail)) {
                    showMessage(getString(R.string.enter_valid_email));
                } else if (passwordEdit.getText().toString().equals("")) {
                    showMessage(getString(R.string.signin_enter_password));
                } else {
                    Map<String, String> params = new HashMap<>();
                    params.put("NewUserName", newEmail);
                    // The typed password is sent only as Method.MD5 of its text.
                    params.put("Password", Method.MD5(passwordEdit.getText().toString()));
                    LoadingDialog.show(this, getString(R.string.uploading), false);
                    NetManager.getInstance().getRequestApi().updateUserName(headers(), params).enqueue(new Callback<ResponseBody>() {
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
                            // A transport failure gets the same 1101 as an unreadable answer.
                            handler.sendEmptyMessage(1101);
                        }
                    });
                }
                break;
            case R.id.txt_changeemail_back:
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
        if (what == 0) {
            // Only a 0 updates the stored name. Until then the UserName header keeps the old name.
            UserSPUtil.setUserName(this, newEmail);
            Toast.makeText(this, getString(R.string.account_email_changed), Toast.LENGTH_SHORT).show();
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
        // The default locale's language code, such as "en".
        headers.put("PhoneLanguage", Locale.getDefault().getLanguage());
        return headers;
    }

    private void showMessage(String message) {
        MessageDialog.showMessage(this, message);
    }
}
