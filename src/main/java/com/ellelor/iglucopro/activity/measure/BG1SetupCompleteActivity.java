/*
 * Runs right after a BG1 meter is bound. It resets the manual status to 0, locally and then in the
 * cloud on a background thread. It then records the device in the local device table and mirrors
 * that change to the cloud. A new row leads to a cloud add; an existing row only gets its
 * last-connect time refreshed and leads to a cloud update. Four clickable layouts lead to two
 * videos, the measuring screen, or back to the main screen.
 */
package com.ellelor.iglucopro.activity.measure;

import android.content.Intent;
import android.database.Cursor;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.device_manager.data.CommCloudDevice;
import com.ellelor.iglucopro.activity.more.device_manager.data.DeviceUpload;
import com.ellelor.iglucopro.activity.more.faq.VideoViewActivity;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.net.CommCloudConfig;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

public class BG1SetupCompleteActivity extends BasicActivity implements View.OnClickListener {

    private RelativeLayout bg1PlayerLayout;
    private RelativeLayout lancingPlayerLayout;
    private RelativeLayout startMeasureLayout;
    private RelativeLayout closeLayout;

    private DeviceUpload deviceUpload;
    private CommCloudDevice cloudDevice;
    private DataBaseTools dataBaseTools;
    private CommCloudConfig cloudConfig;

    /**
     * Left empty, so messages routed here change nothing on this screen.
     */
    @Override
    protected void handleMessage(int what, int error, int action, Object message, Message msg) {

    }

    @Override
    protected void initLayout() {
        // The layout must be set before the lookups below, or findViewById returns null and
        // setOnClickListener throws.
        setContentView(R.layout.activity_bg1setup);
        bg1PlayerLayout = (RelativeLayout) findViewById(R.id.rel_bg1_player);
        lancingPlayerLayout = (RelativeLayout) findViewById(R.id.rel_lancing_player);
        startMeasureLayout = (RelativeLayout) findViewById(R.id.startmeasure_rel);
        closeLayout = (RelativeLayout) findViewById(R.id.close);

        bg1PlayerLayout.setOnClickListener(BG1SetupCompleteActivity.this);
        lancingPlayerLayout.setOnClickListener(BG1SetupCompleteActivity.this);
        startMeasureLayout.setOnClickListener(BG1SetupCompleteActivity.this);
        closeLayout.setOnClickListener(BG1SetupCompleteActivity.this);
    }

    @Override
    protected void logic() {
        cloudDevice = new CommCloudDevice(BG1SetupCompleteActivity.this);
        cloudConfig = new CommCloudConfig(BG1SetupCompleteActivity.this);
        dataBaseTools = new DataBaseTools(BG1SetupCompleteActivity.this);

        // 绑定，返回到0
        UserSPUtil.setManualStatus(BG1SetupCompleteActivity.this, 0);
        // The cloud call runs off the UI thread; the local value is set first, so the log line
        // below shows 0 whatever the network result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                cloudConfig.updateManualStatus(0);
            }
        }).start();
        Log.d("zw", "ManualStatus = " + UserSPUtil.getManualStatus(BG1SetupCompleteActivity.this));
        // 绑定成功,需要将设备的信息添加到本地数据库，并且上传到云端
        deviceUpload = new DeviceUpload();
        // Stored in seconds: 1700000000123 ms becomes 1700000000.
        deviceUpload.setLastConnectTime(System.currentTimeMillis() / 1000);
        deviceUpload.setDeviceType("BG1");
        // The id is per user, so user id 42 gives "BG142" and each user has at most one BG1 row.
        deviceUpload.setmDeviceId("BG1" + UserSPUtil.getUserID(BG1SetupCompleteActivity.this));
        deviceUpload.setIsActive(1);
        Cursor deviceCursor = dataBaseTools.selectData("TABLE_TB_DEVICE", null, "DEVICE_ID = '" + deviceUpload.getmDeviceId() + "'");
        // If the query returns null, neither the local write nor the cloud call happens.
        if (deviceCursor != null) {
            if (deviceCursor.getCount() == 0) { // 没有数据
                // A failed local insert skips the cloud add, so the two stores stay in step.
                if (dataBaseTools.addData("TABLE_TB_DEVICE", deviceUpload)) {
                    // 添加成功，同时添加到云端
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            cloudDevice.addDevice(deviceUpload, handler);
                        }
                    }).start();
                }
            } else {
                // Only the connect-time column is rewritten, while the cloud update below sends
                // the whole deviceUpload object, including type and active flag.
                String lastConnectTime = "DEVICE_LAST_CONNECTTIME = " + deviceUpload.getLastConnectTime();
                if (dataBaseTools.updateData("TABLE_TB_DEVICE", lastConnectTime, "DEVICE_ID='" + deviceUpload.getmDeviceId() + "'")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            cloudDevice.updateDevice(deviceUpload, handler);
                        }
                    }).start();
                }
            }
            // Closed on both branches; the threads started above use deviceUpload, not the cursor.
            deviceCursor.close();
        }
    }

    @Override
    public void onClick(View v) {
        // Base-class click handling runs before the cases below.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rel_bg1_player:
                Intent bg1Intent = new Intent(BG1SetupCompleteActivity.this, VideoViewActivity.class);
                // The "player" extra picks which clip VideoViewActivity plays; this button sends 1
                // and the lancing button sends 3.
                bg1Intent.putExtra("player", 1);
                startActivity(bg1Intent);
                break;

            case R.id.rel_lancing_player:
                Intent lancingIntent = new Intent(BG1SetupCompleteActivity.this, VideoViewActivity.class);
                lancingIntent.putExtra("player", 3);
                startActivity(lancingIntent);
                break;

            case R.id.startmeasure_rel:
                Intent measureIntent = new Intent(BG1SetupCompleteActivity.this, BG1MeasureActivity.class);
                startActivity(measureIntent);
                break;
            case R.id.close:
                Intent intent = new Intent(BG1SetupCompleteActivity.this, MainActivity.class);
                // Clearing the task makes MainActivity the only screen on the back stack, and
                // finish() ends this one too.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
        }
    }
}
