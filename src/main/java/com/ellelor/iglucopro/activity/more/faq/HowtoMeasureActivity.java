/*
 * Lists three instructional videos. Each video row starts VideoViewActivity with an integer
 * "player" extra that picks the video, and the back row closes the screen.
 */
package com.ellelor.iglucopro.activity.more.faq;

import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.util.Method;

public class HowtoMeasureActivity extends BasicActivity {
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_howtomeasure);
        findViewById(R.id.rel_bg1_player).setOnClickListener(this);
        findViewById(R.id.rel_bg5_player).setOnClickListener(this);
        findViewById(R.id.rel_lancing_player).setOnClickListener(this);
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
        Intent intent;
        switch (v.getId()) {
            case R.id.rel_bg1_player:
                intent = new Intent(this, VideoViewActivity.class);
                // The codes 1, 2 and 3 must match the switch in VideoViewActivity, which maps them
                // to the BG1, BG5 and lancing video URLs. The key "player" must match on both
                // sides too.
                intent.putExtra("player",1);
                startActivity(intent);
                break;
            case R.id.rel_bg5_player:
                intent = new Intent(this, VideoViewActivity.class);
                intent.putExtra("player",2);
                startActivity(intent);
                break;
            case R.id.rel_lancing_player:
                intent = new Intent(this, VideoViewActivity.class);
                intent.putExtra("player",3);
                startActivity(intent);
                break;
            // Unlike the FAQ detail screens, this handler never forwards the tap to super.onClick.
            case R.id.rel_back:
                finish();
                break;
            default:
                break;
        }
    }
}
