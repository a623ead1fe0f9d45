/*
 * Wraps a response as an error number, an error message and a data payload. The payload holds an
 * attachments host string and a TargetRangeBean of glucose range limits. Reading the low
 * thresholds through getPreLow or getPostLow on that bean always gives 54, whatever value the
 * payload held.
 */
package com.ellelor.iglucopro.datebase;

import java.io.Serializable;

public class TargetRange implements Serializable {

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

    /**
     * DataBean is a static nested class, so it can be created on its own, unlike the inner
     * DataBean in SmbgPlanData.
     */
    public static class DataBean {

        private String AttachsHost;
        /**
         * BgRanges stays null until it is set, so callers reading limits through getBgRanges must
         * handle a missing range object.
         */
        private TargetRangeBean BgRanges;

        public String getAttachsHost() {
            return AttachsHost;
        }

        public void setAttachsHost(String AttachsHost) {
            this.AttachsHost = AttachsHost;
        }

        public TargetRangeBean getBgRanges() {
            return BgRanges;
        }

        public void setBgRanges(TargetRangeBean BgRanges) {
            this.BgRanges = BgRanges;
        }

    }
}
