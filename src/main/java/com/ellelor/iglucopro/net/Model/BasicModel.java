/*
 * Generic response holder that pairs an error code and message with a list payload of element type
 * T, filled and read through setters and getters.
 */
package com.ellelor.iglucopro.net.Model;

import java.io.Serializable;
import java.util.List;

/**
 * @Description: 返回BasicModel的model
 * @Destination: 使用getter和setter进行具体信息的获取
 */
public class BasicModel<T> implements Serializable {

    /**
     * 错误码
     */
    private int errno = 0;

    /**
     * 错误信息
     */
    private String errmsg = "";

    /**
     * Unlike errno and errmsg, this list has no initializer, so getData returns null until setData
     * is called and callers must check before iterating.
     */
    private List<T> data;

    /**
     * 获取data
     */
    public List<T> getData() {
       return data;
    }

    /**
     * 获取错误信息
     */
    public String getErrmsg() {
        return errmsg;
    }

    /**
     * 获取错误代码
     */
    public int getErrno() {
        return errno;
    }
    /**
     * 设置data
     */
    public void setData(List<T> data) {
        this.data = data;
    }

    /**
     * 设置错误信息
     */
    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    /**
     * 设置错误代码
     */
    public void setErrno(int errno) {
        this.errno = errno;
    }

}
