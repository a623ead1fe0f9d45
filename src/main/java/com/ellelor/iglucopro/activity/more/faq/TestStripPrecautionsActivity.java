package com.ellelor.iglucopro.activity.more.faq;

import android.os.Message;
import android.view.View;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.util.Method;

public class TestStripPrecautionsActivity extends BasicActivity {
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_teststripprecautions);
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
        super.onClick(v);
    }
}
