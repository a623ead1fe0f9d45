/*
 * Final screen of meter setup, built from four tappable panels that all route to onClick. Close
 * restarts MainActivity as the only activity in its task and passes isFromSetup; the two tutorial
 * panels open VideoViewActivity with different player values; start-measure opens
 * BG5SMeasureActivity. logic() copies the DeviceId extra into deviceId, and onClick hands that
 * value on to the measure screen.
 */
package com.ellelor.iglucopro.activity.setup;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.measure.BG5SMeasureActivity;
import com.ellelor.iglucopro.activity.more.faq.VideoViewActivity;
import com.ellelor.iglucopro.common.BasicActivity;

/**
 * 功能：设置完成页面
 */
public class BG5SSetupCompleteActivity extends BasicActivity {

    /**
     * initLayout registers this activity as the click listener for all four panels, so every tap
     * reaches onClick.
     */
    private RelativeLayout closeRel = null, bg5PlayerRel = null,
            lancingPlayerRel = null, startMeasureRel = null;

    /**
     * Holds the empty string until logic() replaces it; the start-measure branch forwards whatever
     * value it has at that moment.
     */
    private String deviceId = "";

    @Override
    protected void handleMessage(int threadId, int action, int status, Object obj, Message msg) {
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_bg5setupcomplete);

        closeRel = (RelativeLayout) findViewById(R.id.close);
        bg5PlayerRel = (RelativeLayout) findViewById(R.id.rel_bg5_player);
        lancingPlayerRel = (RelativeLayout) findViewById(R.id.rel_lancing_player);
        startMeasureRel = (RelativeLayout) findViewById(R.id.startmeasure_rel);

        closeRel.setOnClickListener(this);
        bg5PlayerRel.setOnClickListener(this);
        lancingPlayerRel.setOnClickListener(this);
        startMeasureRel.setOnClickListener(this);
    }

    @Override
    protected void logic() {
        // getStringExtra returns null when the launching intent has no DeviceId extra, and that
        // null is what would be forwarded.
        deviceId = getIntent().getStringExtra("DeviceId");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        Intent intent = null;
        switch (v.getId()) {
            case R.id.close:
                intent = new Intent(BG5SSetupCompleteActivity.this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity in the current task, so
                // MainActivity starts as the only one; finish() then also ends this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("isFromSetup", true);
                startActivity(intent);
                finish();
                break;
            case R.id.rel_bg5_player:
                // The two tutorial panels differ only in the player extra: this one sends 2, and
                // the lancing panel sends 3.
                intent = new Intent(BG5SSetupCompleteActivity.this, VideoViewActivity.class)
                        .putExtra("player", 2);
                startActivity(intent);
                break;
            case R.id.rel_lancing_player:
                intent = new Intent(BG5SSetupCompleteActivity.this, VideoViewActivity.class)
                        .putExtra("player", 3);
                startActivity(intent);
                break;
            case R.id.startmeasure_rel:
                //开始测量
                intent = new Intent(BG5SSetupCompleteActivity.this, BG5SMeasureActivity.class).putExtra
                        ("DeviceId", deviceId);
                startActivity(intent);
                break;
        }
    }
}
