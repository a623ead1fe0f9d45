/*
 * Carries one HbA1c record: a server identifier, a user identifier, the measurement time as a
 * long, the float value and an integer active flag. Two further fields hold display state beside
 * the record data. The class does not implement Serializable, so, unlike the other record classes
 * here, it cannot be put into a Bundle as a Serializable.
 */
package com.ellelor.iglucopro.activity.trends.data;

public class HBA1CData {


    private String Server_UUID;
    private long MeasureDateTime;
    private float AoneCValue;
    private String UserID;
    private int IsActive;

    /**
     * titleValue and isShowTitle are set by the caller through their setters. Nothing here derives
     * them from the other fields.
     */
    private String titleValue;
    private boolean isShowTitle;

    public float getAoneCValue() {
        return AoneCValue;
    }

    public int getIsActive() {
        return IsActive;
    }

    public long getMeasureDateTime() {
        return MeasureDateTime;
    }

    public String getServer_UUID() {
        return Server_UUID;
    }

    public String getTitleValue() {
        return titleValue;
    }

    public String getUserID() {
        return UserID;
    }

    public boolean isShowTitle() {
        return isShowTitle;
    }

    public void setAoneCValue(float aoneCValue) {
        AoneCValue = aoneCValue;
    }

    public void setIsActive(int isActive) {
        IsActive = isActive;
    }

    public void setMeasureDateTime(long measureDateTime) {
        MeasureDateTime = measureDateTime;
    }

    public void setServer_UUID(String server_UUID) {
        Server_UUID = server_UUID;
    }

    public void setShowTitle(boolean showTitle) {
        isShowTitle = showTitle;
    }

    public void setTitleValue(String titleValue) {
        this.titleValue = titleValue;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }
}
