/*
 * First-run screen with a login button and a sign-up button. Each button stores its choice and
 * then checks both storage permissions. If both are already granted, the matching login or
 * registration screen opens at once. Otherwise both permissions are requested, and the choice is
 * acted on in the permission callback when both come back granted.
 */
package com.ellelor.iglucopro.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.signin.UserLoginActivity;
import com.ellelor.iglucopro.activity.signin.WhereFromActicity;
import com.ellelor.iglucopro.common.BasicActivity;

//第一次安装软件登录界面
public class WelcomeActivity extends BasicActivity {
    private RelativeLayout loginLayout; // 登录图标
    private RelativeLayout signupLayout; // 注册图标

    /**
     * Remembers which button was pressed, 1 for login and 2 for sign-up, so the permission
     * callback can open the right screen later.
     */
    private int userType = 1;


    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_welcome);
        loginLayout = (RelativeLayout) findViewById(R.id.login_rel);
        signupLayout = (RelativeLayout) findViewById(R.id.Signup_rel);
    }

    @Override
    protected void logic() {
        loginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userType = 1;
                openNextPage(userType);
            }
        });
        signupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userType = 2;
                openNextPage(userType);
            }
        });
    }

    /*
     * 打开下一个活动
     */
    private void openNextPage(int type) {

        // If either storage permission is missing, both are requested together with request code
        // 4, and navigation waits for onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            boolean shouldProvideRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE);

            if (!shouldProvideRationale) {
                shouldProvideRationale = ActivityCompat
                        .shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
        } else {
            switch (type) {
                case 1:
                    Intent intent1 = new Intent(WelcomeActivity.this, UserLoginActivity.class);
                    startActivity(intent1);
                    break;
                case 2:
                    Intent intent2 = new Intent(WelcomeActivity.this, WhereFromActicity.class);
                    startActivity(intent2);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // An empty result means the request was interrupted, so nothing happens.
        if (permissions.length == 0) return;
        if (requestCode == 4) {
            // Both grants are checked by position, read first and write second, which is the order
            // requestPermissions used. Any denial shows a toast and no screen opens.
            if (permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && permissions[1]
                    .equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                switch (userType) {
                    case 1:
                        Intent intent1 = new Intent(WelcomeActivity.this, UserLoginActivity.class);
                        startActivity(intent1);
                        break;
                    case 2:
                        Intent intent2 = new Intent(WelcomeActivity.this, WhereFromActicity.class);
                        startActivity(intent2);
                        break;
                    default:
                        break;
                }
            } else {
                Toast.makeText(this,
                        getResources().getString(R.string.permission_access_photos),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
