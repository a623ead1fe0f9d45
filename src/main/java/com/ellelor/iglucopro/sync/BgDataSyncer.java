/*
 * Downloads blood-glucose records from the cloud in pages of 50, sorted ascending, starting from
 * the last stored sync timestamp.
 */
package com.ellelor.iglucopro.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.net.CommCloudBG;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

public class BgDataSyncer {

    private Context context;
    private CommCloudBG cloud;

    public BgDataSyncer(Context context) {
        this.context = context;
        cloud = new CommCloudBG(context);
    }

    /**
     * Returns true only when paging reaches its end. In that case it stores now as the new
     * timestamp and marks the app connected, and fewer than 3000 records in total also sends 1120.
     * The page counters are read back from cloud after each download.
     */
    public boolean syncData(Handler handler) {
        long long_ts = UserSPUtil.getLastTS(context);
        Log.e("hss","get ts ---------------------> "+long_ts);
        boolean syncSuccess = false;
        int download_per_request = 50;// 每次下载50条，自定义

        int total_pages = 1, current_pages = 0;

        int sync_indexPage = 1;

        // While Bluetooth is ready, total_pages is set to 0 and the loop stops without
        // downloading.
        while (current_pages <= total_pages) {
            // 蓝牙就绪时不下载
            if (MyApplication.bluetoothReady) {
                total_pages = 0;
                break;
            }
            int previous_pages = current_pages;
            cloud.downloadBGDatas(long_ts, "asc", sync_indexPage, download_per_request, handler);
            total_pages = cloud.total_pages;
            current_pages = cloud.current_pages;
            int total_data = cloud.total_data;
            // The next request asks for the page after the one cloud reports as current. With 3
            // pages, requests go 1, 2, 3 and the third ends the loop.
            sync_indexPage = current_pages + 1;
            if (total_pages != 0 && total_pages != current_pages) {
                // A failed page leaves the counters as they were, and the sync stops there.
                if (current_pages == previous_pages) {
                    break;
                }
                continue;
            }

            if (total_data < 3000) {
                handler.sendEmptyMessage(1120);
            }
            MyApplication.connected = true;
            UserSPUtil.setLastTs(context, System.currentTimeMillis());
            syncSuccess = true;
            break;
        }

        return syncSuccess;
    }
}
