/*
 * Shows the guide layout and closes on its OK button. The guide flag is cleared in logic rather
 * than on the button, so leaving by Back still counts as having seen the guide.
 */
package com.ellelor.iglucopro.activity.signin;

import android.os.Message;
import android.view.View;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

/**
 * First-run guide over the main screen. MainActivity opens it while the user's guide status is 1
 * (the default); it stores 0 as soon as it opens, so it shows once per user.
 */
public class GuideActivity extends BasicActivity {

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_guide);
        findViewById(R.id.btn_guide_ok).setOnClickListener(this);
    }

    @Override
    protected void logic() {
        UserSPUtil.setGuideStuts(this, 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_guide_ok) {
            finish();
        }
        // The base onClick runs for every click, even after finish has been requested.
        super.onClick(v);
    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {
    }
}
