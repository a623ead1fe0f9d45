/*
 * Holds a new weight entry, made of a Client_UUID string, the measurement time and the float
 * weight value, as a Serializable object that can travel in a Bundle.
 */
package com.ellelor.iglucopro.activity.trends.data;

import java.io.Serializable;

public class WeightAdd implements Serializable {

    private String Client_UUID;
    private long MeasureDateTime;
    private float WeightValue;

    public String getClient_UUID() {
        return Client_UUID;
    }

    public long getMeasureDateTime() {
        return MeasureDateTime;
    }

    public float getWeightValue() {
        return WeightValue;
    }

    public void setClient_UUID(String client_UUID) {
        Client_UUID = client_UUID;
    }

    public void setMeasureDateTime(long measureDateTime) {
        MeasureDateTime = measureDateTime;
    }

    public void setWeightValue(float weightValue) {
        WeightValue = weightValue;
    }
}
