/*
 * Stores what is known about one meter: its id, last-use time, firmware, hardware and model
 * strings, and an update flag. Four constructors fill progressively more of these fields, and
 * anything a constructor leaves out keeps its empty-string or zero default. Setters can change
 * each field afterwards. It implements Serializable so the whole object can be passed in
 * serialized form.
 */
package com.ellelor.iglucopro.datebase;

import java.io.Serializable;

public class Data_TB_DeviceBG5S implements Serializable {


    private String DeviceID="";

    /**
     * A long with no initializer, so it is 0 until a constructor or setLastusetime fills it.
     */
    private long lastusetime;

    private String firmwareVersion = "";

    private String hardwareVersion = "";

    private String modelNumber = "";

    /**
     * Starts at 0; the setter and the six-argument constructor accept any int without checking it.
     */
    private int updateFlag=0;  //更新状态  0  1 2 3 .....




    public Data_TB_DeviceBG5S() {
        super();
    }

    /**
     * Leaves the firmware, hardware and model strings empty and updateFlag at 0.
     */
    public Data_TB_DeviceBG5S(String deviceID, long lastusetime) {
        super();
        DeviceID = deviceID;
        this.lastusetime = lastusetime;
    }

    /**
     * The single version argument goes into firmwareVersion only; hardwareVersion and modelNumber
     * stay empty.
     */
    public Data_TB_DeviceBG5S(String deviceID, long lastusetime, String version) {
        super();
        DeviceID = deviceID;
        this.lastusetime = lastusetime;
        this.firmwareVersion=version;
    }

    /**
     * Sets every field; passing null for a string argument replaces its empty default with null.
     */
    public Data_TB_DeviceBG5S(String deviceID, long lastusetime,
                              String firmwareVersion, String hardwareVersion,
                              String modelNumber,int updateFlag) {
        super();
        DeviceID = deviceID;
        this.lastusetime = lastusetime;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
        this.modelNumber = modelNumber;
        this.updateFlag=updateFlag;
    }

    public String getDeviceID() {
        return DeviceID;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public long getLastusetime() {
        return lastusetime;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public int getUpdateFlag() {
        return updateFlag;
    }

    public void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setLastusetime(long lastusetime) {
        this.lastusetime = lastusetime;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setUpdateFlag(int updateFlag) {
        this.updateFlag = updateFlag;
    }
}
