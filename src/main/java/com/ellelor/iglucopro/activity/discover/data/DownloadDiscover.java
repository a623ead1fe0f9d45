/*
 * Fetches discover articles through DiscoverRepository and hands them to a registered CallBack as
 * one list. setCallback must run before downloadArticles, because results and errors are reported
 * only when a callback is set; the repository call is made either way. downloadArticles uses the
 * returned Data_Download at once, so that call has to return the finished response.
 */
package com.ellelor.iglucopro.activity.discover.data;

import android.content.Context;
import android.util.Log;

import com.ellelor.iglucopro.activity.discover.DiscoverRepository;

import java.util.ArrayList;
import java.util.List;

public class DownloadDiscover {

    private Context context;
    private CallBack callBack;
    private DiscoverRepository commCloudDiscover;

    public DownloadDiscover(Context context) {
        this.context = context;
        commCloudDiscover = new DiscoverRepository(context);
    }

    public void downloadArticles() {
        // The returned response must not be null, since getErrno() is called on it directly.
        Data_Download dataDownload = commCloudDiscover.downloadArticles(callBack);
        if (callBack != null) {
            if (dataDownload.getErrno() == 0) {

                if (dataDownload.getData() != null) {
                    // Top articles come first, then recommended ones, each in the order received.
                    // For example, 2 top and 3 recommended articles give a list of 5, with the top
                    // ones at indices 0 and 1.
                    List<Data_Discover> dataDiscoverList = new ArrayList<>();
                    int topSize = dataDownload.getData().getTopArticles().size();
                    if(topSize > 0){
                        for (int i = 0; i < dataDownload.getData().getTopArticles().size(); i++) {
                            dataDiscoverList.add(dataDownload.getData().getTopArticles().get(i));
                        }
                    }

                    int recSize = dataDownload.getData().getRecommonedArticles().size();
                    if(recSize > 0){
                        for (int i = 0; i < dataDownload.getData().getRecommonedArticles().size(); i++) {
                            dataDiscoverList.add(dataDownload.getData().getRecommonedArticles().get(i));
                        }
                    }

                    callBack.onNewData(dataDiscoverList);
                } else {
                    // errno is 0 in this branch, so onError receives 0 along with whatever errmsg
                    // the response carried.
                    callBack.onError(dataDownload.getErrno(), dataDownload.getErrmsg());
                }

                // This log runs after either callback in the errno 0 branch, including the case
                // with no data.
                Log.e("hss", "dataDownload.getErrno() == 0");
            } else {
                Log.e("hss", "dataDownload.getErrno()==" + dataDownload.getErrno());
                callBack.onError(dataDownload.getErrno(), dataDownload.getErrmsg());
            }
        }
    }

    public void setCallback(CallBack callBack) {
        this.callBack = callBack;
    }

    public interface CallBack {
        void onNewData(List<Data_Discover> dataList);

        void onError(int errcode, String errMsg);
    }
}
