package com.ellelor.iglucopro.activity.more.faq;

import android.os.Message;
import android.view.View;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.util.Method;

/**
 * Static FAQ page for an unresponsive meter whose only control is the back row.
 */
public class GlucometerNotRespondingActivity extends BasicActivity {


    @Override
    protected void initLayout() {
        // The content view is set first so the back row can be looked up.
        setContentView(R.layout.activity_glucometer_not_responding);
        findViewById(R.id.rel_back).setOnClickListener(this);

        Method.setWindowStatusBarColor(this,R.color.bg_trends_landscape);
    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, android.os.Message msg) {

    }

    @Override
    protected void logic() {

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
        // Runs after the switch, so on back the base handler sees an activity that is already
        // finishing.
        super.onClick(v);
    }
}
