/*
 * Holds one glucose reading: client id, time, type, value, time tag, timezone, device id, a check
 * flag and a selection state. It is a plain bean with no logic. MeasureValue is an int here, so a
 * value copied into Data_TB_BGResult widens to float.
 */
package com.ellelor.iglucopro.datebase;

public class Data_TB_OfflineData {

    private String ClientBgDataUUID = "";
    private long MeasureTime;
    private int MeasureType;
    private int MeasureValue;
    private int MeasureTimeTag;
    /**
     * Kept as an int, so only whole-number offsets fit, for example -8; the class stores the value
     * without converting it.
     */
    private int timezone;//时区  例如：-8  表示西八区
    private String mDeviceId = "";
    /**
     * Starts false, and only setProof changes it.
     */
    private boolean isProof = false;//是否通过最终校验 写入数据库
    /**
     * Starts at 0; setSelectStatus accepts any int without checking it.
     */
    private int SelectStatus = 0;//用户在历史列表中所选状态



    public String getClientBgDataUUID() {
        return ClientBgDataUUID;
    }


    public long getMeasureTime() {
        return MeasureTime;
    }

    public int getMeasureTimeTag() {
        return MeasureTimeTag;
    }

    public int getMeasureType() {
        return MeasureType;
    }

    public int getMeasureValue() {
        return MeasureValue;
    }

    public int getSelectStatus() {
        return SelectStatus;
    }

    public int getTimezone() {
        return timezone;
    }

    public String getmDeviceId() {
        return mDeviceId;
    }

    public boolean isProof() {
        return isProof;
    }

    public void setClientBgDataUUID(String clientBgDataUUID) {
        ClientBgDataUUID = clientBgDataUUID;
    }


    public void setMeasureTime(long measureTime) {
        MeasureTime = measureTime;
    }

    public void setMeasureTimeTag(int measureTimeTag) {
        MeasureTimeTag = measureTimeTag;
    }

    public void setMeasureType(int measureType) {
        MeasureType = measureType;
    }

    public void setMeasureValue(int measureValue) {
        MeasureValue = measureValue;
    }

    public void setProof(boolean isProof) {
        this.isProof = isProof;
    }

    public void setSelectStatus(int selectStatus) {
        SelectStatus = selectStatus;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public void setmDeviceId(String mDeviceId) {
        this.mDeviceId = mDeviceId;
    }
}
