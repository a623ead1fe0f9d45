/*
 * Gson target for the unit-update reply, holding an error number, a message and a data object with
 * AttachsHost and the units. Of these, updateUnit reads only the error number.
 */
package com.ellelor.iglucopro.activity.more.settingsandprivacy.unit;

import java.io.Serializable;

public class UnitCloudReturn implements Serializable {

    private DataBean data;
    private String errmsg;
    /**
     * A primitive, so a reply with no errno key leaves it 0, and updateUnit forwards that 0 as the
     * message code.
     */
    private int errno;

    public DataBean getData() {
        return data;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public int getErrno() {
        return errno;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }

    /**
     * Maps the reply's "data" object. Its field names must match the JSON keys exactly, because
     * Gson matches by name.
     */
    public static class DataBean {

        private String AttachsHost;
        private UnitBean Units;

        public String getAttachsHost() {
            return AttachsHost;
        }

        public UnitBean getUnits() {
            return Units;
        }

        public void setAttachsHost(String AttachsHost) {
            this.AttachsHost = AttachsHost;
        }

        public void setUnits(UnitBean Units) {
            this.Units = Units;
        }

    }
}
