/*
 * Carries the fields of one license: its id and type, bundle id or package name, app secret,
 * platform, expiry value, scheme, code type, two upload switches and the list of Device records it
 * covers. It is a DataSupport subclass with plain accessors. Nothing here checks or derives a
 * value; callers read and write the fields directly, and the device list is shared by reference.
 */
package com.ellelor.communication.base.auth.model;

import com.ellelor.communication.base.statistical.litepal.crud.DataSupport;

import java.util.ArrayList;
import java.util.List;

public class LicenseModel extends DataSupport {
    private int id;
    private String licenseId;
    private String licenseType;
    private String bundleIdOrPackageName;
    private String appSecret;
    private String platform;
    private long expireTime;
    /**
     * Starts as an empty ArrayList, so getDevices returns a non-null list unless setDevices is
     * later given null.
     */
    private List<Device> devices = new ArrayList<>();
    /**
     * Both upload switches stay false until their setters are called, the Java default for a
     * boolean field.
     */
    private boolean enableUploadLog;
    private boolean enableUploadData;
    private String scheme;
    private int codeType;

    public String getAppSecret() {
        return appSecret;
    }

    public String getBundleIdOrPackageName() {
        return bundleIdOrPackageName;
    }

    public int getCodeType() {
        return codeType;
    }

    /**
     * Returns the stored list itself, so adding or removing devices on the result changes this
     * model.
     */
    public List<Device> getDevices() {
        return devices;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public int getId() {
        return id;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public String getPlatform() {
        return platform;
    }

    public String getScheme() {
        return scheme;
    }

    public boolean isEnableUploadData() {
        return enableUploadData;
    }

    public boolean isEnableUploadLog() {
        return enableUploadLog;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public void setBundleIdOrPackageName(String bundleIdOrPackageName) {
        this.bundleIdOrPackageName = bundleIdOrPackageName;
    }

    public void setCodeType(int codeType) {
        this.codeType = codeType;
    }

    /**
     * Stores the given reference as is, so later changes the caller makes to that list show
     * through getDevices.
     */
    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    public void setEnableUploadData(boolean enableUploadData) {
        this.enableUploadData = enableUploadData;
    }

    public void setEnableUploadLog(boolean enableUploadLog) {
        this.enableUploadLog = enableUploadLog;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    @Override
    public String toString() {
        // Prints every field, appSecret included, and renders devices through each Device's
        // toString, which leaves out the MAC.
        return "LicenseModel{" +
                "id=" + id +
                ", licenseId='" + licenseId + '\'' +
                ", licenseType='" + licenseType + '\'' +
                ", bundleIdOrPackageName='" + bundleIdOrPackageName + '\'' +
                ", appSecret='" + appSecret + '\'' +
                ", platform='" + platform + '\'' +
                ", expireTime=" + expireTime +
                ", devices=" + devices +
                ", enableUploadLog=" + enableUploadLog +
                ", enableUploadData=" + enableUploadData +
                ", scheme='" + scheme + '\'' +
                ", codeType=" + codeType +
                '}';
    }
}
