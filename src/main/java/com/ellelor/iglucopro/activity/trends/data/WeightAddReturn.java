/*
 * Models an add-weight response as an errno code, an errmsg text and a nested DataBean payload.
 * DataBean carries a total count and a map_data object. It has the same errno/errmsg/data shape as
 * BasicResponse, with the payload type written out in full.
 */
package com.ellelor.iglucopro.activity.trends.data;

import java.io.Serializable;

public class WeightAddReturn implements Serializable {
    private int errno;
    private String errmsg;
    private DataBean data;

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
     * DataBean is a non-static inner class, so each instance holds a reference to a
     * WeightAddReturn, and creating one with new needs an enclosing object, as in outer.new
     * DataBean().
     */
    public class DataBean implements Serializable {

        private int data_total;
        private MapData map_data;

        public int getData_total() {
            return data_total;
        }

        public MapData getMap_data() {
            return map_data;
        }

        public void setData_total(int data_total) {
            this.data_total = data_total;
        }

        public void setMap_data(MapData map_data) {
            this.map_data = map_data;
        }

        /**
         * MapData declares no fields, so an instance carries no values. It is also a non-static
         * inner class and needs a DataBean instance to be created.
         */
        public class MapData implements Serializable {
        }
    }
}
