/*
 * Shows a centered, non-cancelable dialog that greets the stored user by nickname, built from the
 * dialog_syncing layout. The user info is loaded in onCreate before the views are bound. Tapping
 * OK closes the dialog, starts either the profile setup screen or a fresh main screen, and
 * finishes the target activity. Call setTarget before the dialog can be tapped, because the click
 * handler starts and finishes the activity stored there.
 */
package com.ellelor.iglucopro.customview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.userinfo.UserInfoHelper;
import com.ellelor.iglucopro.activity.signin.ProfileSetupActivity;
import com.ellelor.iglucopro.datebase.Data_TB_UserInfo;

public class SyncingDialog extends Dialog {
    /**
     * Set only by the single-argument constructor. onCreate and bindViews both read it.
     */
    private Context context;
    private RelativeLayout okLayout;
    private TextView messageText;
    private Data_TB_UserInfo userInfo;
    private Activity activity;
    private boolean openProfileSetup=false;

    public SyncingDialog(@NonNull Context context) {
        this(context, R.style.Dialog);
        this.context = context;
    }

    public SyncingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }


    private void bindViews() {

        okLayout = (RelativeLayout) findViewById(R.id.ok_rel);
        messageText= (TextView) findViewById(R.id.tex1);
        // The greeting is the nickname followed by a localized string. For example, a nickname of
        // Sam gives "Hello Sam, " plus that text.
        String str="Hello "+userInfo.getNickName()+", "+context.getResources().getString(R.string.syncing_txt1);
        messageText.setText(str);


        okLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent=null;
                // Profile setup receives the loaded nickname and country so they can be prefilled.
                if(openProfileSetup){
                    intent=new Intent(activity, ProfileSetupActivity.class);
                    intent.putExtra("NickName",userInfo.getNickName());
                    intent.putExtra("Country",userInfo.getProUserNation());
                }else{
                    intent =new Intent(context, MainActivity.class);
                    // These flags start MainActivity as the root of a new task and clear the back
                    // stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }

                activity.startActivity(intent);
                activity.finish();
            }
        });
    }
    /**
     * Chooses which activity is finished after OK, and whether profile setup or the main screen
     * follows.
     */
    public void setTarget(Activity activity,boolean openProfileSetup){
        this.activity=activity;
        this.openProfileSetup=openProfileSetup;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_syncing);
        // Loaded before bindViews, because the greeting and the click handler both read userInfo.
        userInfo= UserInfoHelper.getInstance(context).loadUserInfo(context);
        bindViews();

        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        window.setAttributes(wl);
        // Not cancelable, so the dialog stays until OK is tapped.
        setCancelable(false);

    }

    public void show() {
        super.show();
    }
}
