/*
 * Serializable holder for an access-token reply: an error number and message plus a nested
 * DataBean carrying access and refresh tokens, an ID, an API name and a region flag and host.
 * Every member is a plain getter or setter, so each value is only what was last set.
 */
package com.ellelor.iglucopro.net;

import java.io.Serializable;

public class AccessTokenData implements Serializable {
    private DataBean data;
    private String errmsg;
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
     * DataBean is an inner, not static, class, so each instance is bound to an enclosing
     * AccessTokenData; creating one needs an outer instance, and Java serialization of a DataBean
     * also writes that outer object.
     */
    public class DataBean implements Serializable {
        private String APIName;
        private String AccessToken;
        private int ID;
        private String RefreshToken;
        private int RegionFlag;
        private String RegionHost;

        public String getAPIName() {
            return APIName;
        }

        public String getAccessToken() {
            return AccessToken;
        }

        public int getID() {
            return ID;
        }

        public String getRefreshToken() {
            return RefreshToken;
        }

        public int getRegionFlag() {
            return RegionFlag;
        }

        public String getRegionHost() {
            return RegionHost;
        }

        public void setAPIName(String APIName) {
            this.APIName = APIName;
        }

        public void setAccessToken(String AccessToken) {
            this.AccessToken = AccessToken;
        }

        public void setID(int ID) {
            this.ID = ID;
        }

        public void setRefreshToken(String RefreshToken) {
            this.RefreshToken = RefreshToken;
        }

        public void setRegionFlag(int RegionFlag) {
            this.RegionFlag = RegionFlag;
        }

        public void setRegionHost(String RegionHost) {
            this.RegionHost = RegionHost;
        }
    }
}
