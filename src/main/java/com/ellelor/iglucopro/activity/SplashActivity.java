/*
 * Launch screen that chooses where the app goes first. With no stored user id, it opens the
 * welcome screen after one second. With a user whose profile has any field still at -1, it posts
 * message 1133. Its handler then either sends the user to profile setup, when the transfer status
 * is 2 or 4, or shows the syncing dialog. Otherwise it opens the main screen after one second.
 */
package com.ellelor.iglucopro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.userinfo.UserInfoHelper;
import com.ellelor.iglucopro.activity.signin.ProfileSetupActivity;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.SyncingDialog;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_UserInfo;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

import java.lang.ref.WeakReference;

//启动页
public class SplashActivity extends BasicActivity {

    private SplashHandler handler;

    private DataBaseTools dbTools;

    /**
     * Holds the activity only through a WeakReference, so a queued message never keeps a finished
     * splash screen alive. A message that arrives after the activity is collected is dropped.
     */
    private static class SplashHandler extends Handler {
        private final WeakReference<SplashActivity> activityRef;

        public SplashHandler(SplashActivity activity) {
            super();
            activityRef = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            SplashActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case 1133:
                    // Transfer status 2 or 4 sends the user to profile setup. The nickname and
                    // nation come from the message bundle, where the nation is stored under
                    // "UserNation" and passed on as "Country".
                    if (UserSPUtil.getTransferStatus(activity) == 2 || UserSPUtil.getTransferStatus(activity) == 4) {
                        Intent intent = new Intent(activity, ProfileSetupActivity.class);
                        intent.putExtra("NickName", msg.getData().getString("NickName"));
                        intent.putExtra("Country", msg.getData().getString("UserNation"));
                        activity.startActivity(intent);
                        activity.finish();
                    } else {
                        // For any other status the splash screen stays open and shows the syncing
                        // dialog.
                        SyncingDialog syncingDialog = new SyncingDialog(activity);
                        syncingDialog.setTarget(activity, true);
                        syncingDialog.show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void logic() {
        handler = new SplashHandler(this);
        final String userID = UserSPUtil.getUserID(this);

        dbTools = new DataBaseTools(context);

        // An empty stored user id means nobody is signed in, so the welcome screen follows.
        if (!userID.equals("")) {
            Data_TB_UserInfo info = UserInfoHelper.getInstance(this).loadUserInfo(this);
            // A value of -1 in gender, height, weight, diabetes type or duration counts as an
            // incomplete profile.
            if ((info.getGender() == -1) || (info.getHeight() == -1) || (info.getWeight() == -1) || (info.getDiabetesType() == -1) || (info.getHowLongTime() == -1)) {
                Bundle bundle = new Bundle();
                bundle.putString("NickName", UserSPUtil.getUserNicName(this));
                bundle.putString("UserNation", UserSPUtil.getUserNation(this));
                Message msg = new Message();
                msg.setData(bundle);
                msg.what = 1133;
                handler.sendMessage(msg);
            } else {
                handler.postDelayed((new Runnable() {
                    public void run() {

                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);
                        SplashActivity.this.finish();

                    }
                }), 1000L);
            }
        } else {
            handler.postDelayed((new Runnable() {
                public void run() {
                    Intent intent = new Intent();
                    intent.setClass(SplashActivity.this, WelcomeActivity.class);
                    startActivity(intent);
                    SplashActivity.this.finish();
                }
            }), 1000L);
        }
    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {
    }

}
