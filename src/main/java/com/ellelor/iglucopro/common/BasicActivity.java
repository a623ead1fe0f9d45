/*
 * Base class for the app's screens. onCreate runs them through a fixed sequence: get the analytics
 * tracker, set up the window and a message Handler, run the subclass's initLayout and logic, apply
 * status bar flags, then register with ExitApplication. Messages sent to the Handler go first to
 * the subclass's handleMessage. After that, auth codes 1400 and 1403 raise a dialog that clears
 * the account and goes back to login, and code 1401 starts a token refresh on a worker thread.
 * onDestroy unregisters the screen and hides the soft keyboard.
 */
package com.ellelor.iglucopro.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.Tracker;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.account.AccountDataCleaner;
import com.ellelor.iglucopro.activity.signin.UserLoginActivity;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.net.CommCloudUser;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

public abstract class BasicActivity extends FragmentActivity implements View.OnClickListener {

    protected MyApplication app = null;
    protected Context context = null;
    protected Tracker mTracker;
    protected Handler handler = null;

    /**
     * Kept in a field so the OK listener can dismiss the same dialog that showLoginFailedDialog
     * created.
     */
    private MessageDialog mMaterialDialog;
    // 状态栏颜色是否随ThemeColor变化
    protected boolean useThemestatusBarColor = false;
    protected boolean useStatusBarColor = true;

    /**
     * Runs before initLayout because requestWindowFeature must be called before content is added
     * to the window.
     */
    private void init() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        app = (MyApplication) getApplication();
        app.addActivity(this);
        context = getApplicationContext();
        Method.fullScreen(this);
        // Created on the main thread during onCreate, so the Handler uses the main looper, and
        // messages posted to it from worker threads are handled on the UI thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The subclass sees every message first, including the auth codes, before the base
                // class reacts to them.
                BasicActivity.this.handleMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg);
                // 1400/1403: token invalid, log in again; 1401: fetch a new access token
                if ((msg.what == 1403) ||
                        (msg.what == 1400)) {
                    showLoginFailedDialog(getResources().getString(R.string.log_in_again));
                } else if (msg.what == 1401) {

                    // getAccessToken is run on a new thread because Android does not allow network
                    // calls on the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CommCloudUser commCloudUse=new CommCloudUser(BasicActivity.this);
                            commCloudUse.getAccessToken();
                        }
                    }).start();

                }
            }
        };
        // Passes false, so the else branch applies. setStatusBar runs later in onCreate and, on
        // API 23 and above, replaces these flags with its own value.
        setAndroidNativeLightStatusBar(this, false);
    }

    private static void setAndroidNativeLightStatusBar(Activity activity, boolean dark) {
        View decor = activity.getWindow().getDecorView();
        if (dark) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * Shows a one-button dialog. On OK it closes the loading dialog, wipes the local account data
     * and returns the user to the login screen.
     */
    private void showLoginFailedDialog(String msg) {
        mMaterialDialog = new MessageDialog(this);
        mMaterialDialog.setMessage(msg);
        mMaterialDialog.setPositiveButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMaterialDialog.dismiss();
                LoadingDialog.dismiss();
                // The database, shared preferences and stored tokens and user fields are all
                // cleared before the login screen is started.
                AccountDataCleaner.clearDatabase(BasicActivity.this);
                AccountDataCleaner.clearSharedPreference(BasicActivity.this);
                UserSPUtil.setAccesstoken(context, "");
                UserSPUtil.setRefreshtoken(context, "");
                UserSPUtil.setUserName(context, "");
                UserSPUtil.setUserID(context, "");
                UserSPUtil.setUserID(BasicActivity.this, "");
                Intent intent = new Intent(
                        BasicActivity.this, UserLoginActivity.class);
                startActivity(intent);
                // Finishes the tracked MainActivity instances and then this screen, so Back from
                // the login screen cannot return to them.
                ExitApplication.getInstance().finishMainActivities();
                BasicActivity.this.finish();
            }
        });
        mMaterialDialog.show();
    }

    protected abstract void initLayout();

    protected abstract void logic();

    protected abstract void handleMessage(int what, int arg1, int arg2, Object obj,
                                          Message message);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tracker is fetched before init and the subclass hooks, so initLayout and logic can
        // use mTracker.
        super.onCreate(savedInstanceState);
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getTracker();
        init();
        initLayout();
        logic();
        setStatusBar();
        ExitApplication.getInstance().registerActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addActivity in init.
        app.removeActivity(this);
        // peekDecorView returns null when no decor view exists, and then there is no window token
        // to hide the keyboard from.
        View localView = getWindow().peekDecorView();
        if (localView != null) {
            InputMethodManager localInputMethodManager = (InputMethodManager) this
                    .getSystemService("input_method");
            localInputMethodManager.hideSoftInputFromWindow(
                    localView.getWindowToken(), 0);
        }
        System.gc();
        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    protected void setStatusBar() {
        // Applies only on API 23 and above; on older devices the flags set in init stay in place.
        // Subclasses can override this to change the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(9216);
        }
    }

    /**
     * Calls setTypeface by reflection on each view. getDeclaredMethod looks only at methods
     * declared on the view's own class, so a view whose class does not declare
     * setTypeface(Typeface), and any null entry, throws and is skipped by the empty catch.
     */
    protected void setTypefaces(Typeface typeface, View... views) {
        if (views == null)
            return;
        for (View view : views) {
            try {
                java.lang.reflect.Method method = view.getClass().getDeclaredMethod("setTypeface", Typeface.class);
                method.invoke(view, typeface);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Empty default, so subclasses only need to override it when they register this activity as a
     * click listener.
     */
    @Override
    public void onClick(View view) {
    }
}
