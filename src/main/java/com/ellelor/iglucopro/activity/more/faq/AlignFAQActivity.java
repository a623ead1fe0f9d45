/*
 * Shows a fixed help page with a back button. All of the setup happens in logic(): it sets the
 * layout, routes back-row taps to onClick and tints the status bar. initLayout() and
 * handleMessage() are left empty.
 */
package com.ellelor.iglucopro.activity.more.faq;

import android.os.Message;
import android.view.View;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.util.Method;

public class AlignFAQActivity extends BasicActivity {

    @Override
    protected void initLayout() {

    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj,
                                 Message msg) {

    }

    @Override
    protected void logic() {
        // setContentView has to run before findViewById, because the back-row lookup on the next
        // line returns null without a layout.
        setContentView(R.layout.activity_alignfaq);
        findViewById(R.id.rel_back).setOnClickListener(this);

        Method.setWindowStatusBarColor(this,R.color.bg_trends_landscape);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rel_back:
                finish();
                break;
            default:
                break;
        }
        // The tap is handed on to the base class after the local switch, even when finish() has
        // just been called.
        super.onClick(v);

    }
}
