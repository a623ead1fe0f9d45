/*
 * Wraps a response as an error number, an error message and a data payload. The payload carries an
 * attachments host string and a UnitBean of unit settings. Every accessor is a plain getter or
 * setter.
 */
package com.ellelor.iglucopro.datebase;

import com.ellelor.iglucopro.activity.more.settingsandprivacy.unit.UnitBean;

import java.io.Serializable;

public class ReturnMessageBean implements Serializable {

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
     * DataBean is a static nested class, so an instance can be created without an enclosing
     * ReturnMessageBean.
     */
    public static class DataBean {

        private String AttachsHost;
        /**
         * The Units field uses UnitBean from the settings unit package rather than Data_TB_Units
         * from this package.
         */
        private UnitBean Units;

        public String getAttachsHost() {
            return AttachsHost;
        }

        public void setAttachsHost(String AttachsHost) {
            this.AttachsHost = AttachsHost;
        }

        public UnitBean getUnits() {
            return Units;
        }

        public void setUnits(UnitBean Units) {
            this.Units = Units;
        }

    }
}
