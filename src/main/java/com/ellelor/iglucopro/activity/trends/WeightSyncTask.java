/*
 * Downloads every weight page since the mark saved under "weight_download". It calls
 * TrendsDataSync.downloadWeight for 50-record pages in ascending order and reads that object's
 * paging fields after each request; it returns true once the last page is reached.
 */
package com.ellelor.iglucopro.activity.trends;

import android.content.Context;

import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.application.MyApplication;

public class WeightSyncTask {
    private TrendsDataSync dataSync;
    private Context context;

    public WeightSyncTask(Context context) {
        this.context = context;
        dataSync = new TrendsDataSync(context);
    }

    public boolean syncWeights() {
        boolean isSuccess = false;
        long weight_download = SPManager.getLongValue("weight_download", 0);
        int totalPage = 1;
        int currentPage = 0;
        int pageNum = 1;
        // Stops without success when MyApplication.bluetoothReady is set or when a request leaves
        // currentPage unchanged. With totalPages 3, pages 1, 2 and 3 bring currentPage to 3 and
        // end with true.
        while (currentPage <= totalPage) {
            if (MyApplication.bluetoothReady) {
                totalPage = 0;
                break;
            }
            int previousPage = currentPage;
            dataSync.downloadWeight(weight_download, "asc", pageNum, 50);
            totalPage = dataSync.totalPages;
            currentPage = dataSync.currentPage;
            pageNum++;
            if (totalPage == 0 || totalPage == currentPage) {
                isSuccess = true;
                break;
            }
            if (currentPage == previousPage) {
                break;
            }
        }
        return isSuccess;
    }
}
