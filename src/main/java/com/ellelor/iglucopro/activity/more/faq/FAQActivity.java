/*
 * Acts as the hub of the help section: each row in the layout opens one detail screen, and the
 * back row closes this one. initLayout() hooks all rows to onClick. onClick first passes the tap
 * to the base handler, then maps the row id to a target activity and starts it with a plain Intent
 * that carries no extras.
 */
package com.ellelor.iglucopro.activity.more.faq;

import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.util.Method;

public class FAQActivity extends BasicActivity {

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_faq);
        findViewById(R.id.rel_Smart_BG5).setOnClickListener(this);
        findViewById(R.id.rel_Align_BG1).setOnClickListener(this);
        // The BG5S row is hidden with GONE but keeps its listener, so it starts BG5SFAQActivity
        // only if something makes it visible again. A GONE view takes no taps.
        findViewById(R.id.rel_BG5S).setVisibility(View.GONE);
        findViewById(R.id.rel_BG5S).setOnClickListener(this);
        findViewById(R.id.rel_Glucometer_not_respond).setOnClickListener(this);
        findViewById(R.id.rel_Test_strip).setOnClickListener(this);
        findViewById(R.id.rel_How_to_measure).setOnClickListener(this);
        findViewById(R.id.rel_Test_result_accuracy).setOnClickListener(this);
        findViewById(R.id.rel_back).setOnClickListener(this);

        Method.setWindowStatusBarColor(this,R.color.bg_trends_landscape);
    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj,
                                 Message msg) {

    }

    @Override
    protected void logic() {

    }

    @Override
    public void onClick(View v) {
        // Here the base handler runs before the switch, while the detail screens call it last.
        super.onClick(v);
        // A single local Intent is reused: each case builds a new one and starts it, and the back
        // case never touches it.
        Intent intent;
        switch (v.getId()) {
            case R.id.rel_Smart_BG5:
                intent = new Intent(this, SmartFAQActivity.class);
                startActivity(intent);
                break;
            case R.id.rel_Align_BG1:
                intent = new Intent(this, AlignFAQActivity.class);
                startActivity(intent);
                break;
            case R.id.rel_BG5S:
                intent = new Intent(this, BG5SFAQActivity.class);
                startActivity(intent);
                break;
            case R.id.rel_Glucometer_not_respond:
                intent = new Intent(this, GlucometerNotRespondingActivity.class);
                startActivity(intent);
                break;
            case R.id.rel_Test_strip:
                intent = new Intent(this, TestStripPrecautionsActivity.class);
                startActivity(intent);
                break;
            // The test-result-accuracy row opens the control-solution guide screen, not a separate
            // accuracy page.
            case R.id.rel_Test_result_accuracy:
                intent = new Intent(this, HowtoCSTActivity.class);
                startActivity(intent);
                break;
            case R.id.rel_How_to_measure:
                intent = new Intent(this, HowtoMeasureActivity.class);
                startActivity(intent);
                break;
            // The back row only finishes this screen and starts nothing.
            case R.id.rel_back:
                finish();
                break;
            default:
                break;
        }
    }

}
