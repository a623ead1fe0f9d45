/*
 * Wraps a response as an error number, an error message and a data payload. The payload holds a
 * list of MyPlan entries.
 */
package com.ellelor.iglucopro.datebase;

import java.io.Serializable;
import java.util.List;

public class SmbgPlanData implements Serializable {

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
     * DataBean is an inner, non-static class here. Each instance is bound to an enclosing
     * SmbgPlanData, so code outside has to create it through an existing outer instance.
     */
    public class DataBean implements Serializable {
        /**
         * This list has package-private access and stays null until setSmbgPlan is called.
         */
        List<MyPlan> SmbgPlan;

        public List<MyPlan> getSmbgPlan() {
            return SmbgPlan;
        }

        public void setSmbgPlan(List<MyPlan> smbgPlan) {
            SmbgPlan = smbgPlan;
        }
    }
}
