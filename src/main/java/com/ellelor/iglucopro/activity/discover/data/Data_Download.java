/*
 * Wraps a discover download result: an error number, an error message and a Data payload holding
 * two article lists. DownloadDiscover reads errno first and treats 0 as success, then merges the
 * top list ahead of the recommended list.
 */
package com.ellelor.iglucopro.activity.discover.data;

import java.io.Serializable;
import java.util.List;

public class Data_Download implements Serializable {
    private Data data;
    private String errmsg;
    private int errno;

    public Data getData() {
        return data;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public int getErrno() {
        return errno;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }

    /**
     * Non-static inner class, Serializable like its outer class.
     */
    class Data implements Serializable {
        /**
         * DownloadDiscover calls size() on both lists without a null check, so a successful
         * response needs both lists set, even if they are empty.
         */
        private List<Data_Discover> RecommonedArticles;
        private List<Data_Discover> TopArticles;

        public List<Data_Discover> getRecommonedArticles() {
            return RecommonedArticles;
        }

        public List<Data_Discover> getTopArticles() {
            return TopArticles;
        }

        public void setRecommonedArticles(List<Data_Discover> recommonedArticles) {
            RecommonedArticles = recommonedArticles;
        }

        public void setTopArticles(List<Data_Discover> topArticles) {
            TopArticles = topArticles;
        }
    }
}
