/*
 * Holds a response's numeric error code, error message and a single string payload, each read and
 * written only through plain getters and setters; the class is Serializable so instances can go
 * through Java serialization.
 */
package com.ellelor.iglucopro.net.Model;

import java.io.Serializable;

/**
 * @Description: 返回错误码、错误信息和data的model
 * @Destination: 使用getter和setter进行具体信息的获取
 */
public class BasicErrorModel implements Serializable {

    /**
     * 错误码
     */
    private int errno = 0;

    /**
     * 错误信息
     */
    private String errmsg = "";

    /**
     * data，默认为空
     */
    private String data = "";

    /**
     * 获取data
     */
    public String getData() {
        // Returns an empty string unless setData was called, because the field starts as "" rather
        // than null.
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
        // Starts at 0, so an unset model reads the same as one whose code was explicitly set to 0.
        return errno;
    }

    /**
     * 设置data
     */
    public void setData(String data) {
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
