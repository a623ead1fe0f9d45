/*
 * Gson target for the device list reply: errno and errmsg at the top level, with data holding the
 * device list and a total count. getDevices in CommCloudDevice treats errno 0 as success, stops
 * when data is null and otherwise walks data's inner list.
 */
package com.ellelor.iglucopro.activity.more.device_manager.data;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceDownload  implements Serializable {

    private DataBean data;
    private String errmsg;
    private int errno;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public int getErrno() {
        return errno;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }

    class DataBean implements Serializable {

        /**
         * Entries are DeviceUpload objects, so download and upload share one device shape.
         */
        private ArrayList<DeviceUpload> data = new ArrayList<>();
        private int data_total;

        public ArrayList<DeviceUpload> getData() {
            return data;
        }

        public void setData(ArrayList<DeviceUpload> data) {
            this.data = data;
        }

        public int getData_total() {
            return data_total;
        }

        public void setData_total(int data_total) {
            this.data_total = data_total;
        }
    }
}
