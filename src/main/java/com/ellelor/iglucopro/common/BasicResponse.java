/*
 * Generic envelope that pairs an errno code and errmsg text with a payload of type T, so one class
 * can wrap any response body.
 */
package com.ellelor.iglucopro.common;

import java.io.Serializable;

/**
 * App中与网络交互的基础数据结构
 */

public class BasicResponse<T> implements Serializable {
    private int errno;
    private String errmsg;
    private T data;


    public T getData() {
        return data;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public int getErrno() {
        return errno;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }
}
