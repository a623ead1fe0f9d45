/*
 * Holds one weight record: server and user identifiers, the measurement time, the float weight
 * value and an integer active flag. Beside these it keeps display state (a title string and a show
 * flag) and a reference to another Weight. Every field is private and reached only through its
 * getter and setter, and nothing is checked or derived on the way in.
 */
package com.ellelor.iglucopro.activity.trends.data;

import java.io.Serializable;

public class Weight implements Serializable{



    private String titleValue;  //标题值
    private int IsActive;
    private long MeasureDateTime;
    private String Server_UUID;
    private String UserID;
    private float WeightValue;
    /**
     * Refers to a second Weight object. It stays null until setWeight is called, and the setter
     * keeps the exact object it is given.
     */
    private Weight weight;
    /**
     * Works together with titleValue; both are set by the caller and never computed from the
     * record fields.
     */
    private boolean isShowTitle;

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

    public Weight getWeight() {
        return weight;
    }

    public float getWeightValue() {
        return WeightValue;
    }

    public boolean isShowTitle() {
        return isShowTitle;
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

    public void setWeight(Weight weight) {
        this.weight = weight;
    }

    public void setWeightValue(float weightValue) {
        WeightValue = weightValue;
    }
}
