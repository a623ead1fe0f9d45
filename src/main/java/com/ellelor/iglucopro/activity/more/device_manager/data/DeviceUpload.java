/*
 * Holds one device record in the shape used both for the local device table and for JSON sent to
 * and read from the server. Gson uses the field names as JSON keys, so renaming a field changes
 * the wire format. Getters and setters do no checks.
 */
package com.ellelor.iglucopro.activity.more.device_manager.data;

import java.io.Serializable;

public class DeviceUpload implements Serializable {

    /**
     * String fields start as empty strings. Gson skips null fields by default, so each key is
     * still written unless a setter stores null, as one can when a database column holds NULL.
     */
    private String mDeviceId = "";
    private String DeviceType = "";
    private String FwVer = "";
    private String ModelNumber = "";
    private String Manufacture = "";
    private String ProtocolString = "";
    private String BTFirmwareVersion = "";
    private String HwVer = "";
    /**
     * getDevicesListFromDB does not fill this field, so objects read there keep 0 even though only
     * active rows are selected.
     */
    private int IsActive;
    private String UserID = "";
    /**
     * getDevices and updateDevice write this value to the local DEVICE_LAST_CONNECTTIME column,
     * and the local readers sort by that column, newest first.
     */
    private long LastConnectTime;

    public String getBTFirmwareVersion() {
        return BTFirmwareVersion;
    }

    public String getDeviceType() {
        return DeviceType;
    }

    public String getFwVer() {
        return FwVer;
    }

    public String getHwVer() {
        return HwVer;
    }

    public int getIsActive() {
        return IsActive;
    }

    public long getLastConnectTime() {
        return LastConnectTime;
    }

    public String getManufacture() {
        return Manufacture;
    }

    public String getModelNumber() {
        return ModelNumber;
    }

    public String getProtocolString() {
        return ProtocolString;
    }

    public String getUserID() {
        return UserID;
    }

    public String getmDeviceId() {
        return mDeviceId;
    }

    public void setBTFirmwareVersion(String BTFirmwareVersion) {
        this.BTFirmwareVersion = BTFirmwareVersion;
    }

    public void setDeviceType(String DeviceType) {
        this.DeviceType = DeviceType;
    }

    public void setFwVer(String FwVer) {
        this.FwVer = FwVer;
    }

    public void setHwVer(String HwVer) {
        this.HwVer = HwVer;
    }

    public void setIsActive(int IsActive) {
        this.IsActive = IsActive;
    }

    public void setLastConnectTime(long LastConnectTime) {
        this.LastConnectTime = LastConnectTime;
    }

    public void setManufacture(String Manufacture) {
        this.Manufacture = Manufacture;
    }

    public void setModelNumber(String ModelNumber) {
        this.ModelNumber = ModelNumber;
    }

    public void setProtocolString(String ProtocolString) {
        this.ProtocolString = ProtocolString;
    }

    public void setUserID(String UserID) {
        this.UserID = UserID;
    }

    public void setmDeviceId(String mDeviceId) {
        this.mDeviceId = mDeviceId;
    }
}
