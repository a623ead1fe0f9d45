/*
 * Holds a new HbA1c entry, made of a Client_UUID string, the measurement time and the float value,
 * in a Serializable form that can be passed in a Bundle.
 */
package com.ellelor.iglucopro.activity.trends.data;

import java.io.Serializable;

public class HbA1cAdd implements Serializable {

    private String Client_UUID;
    private long MeasureDateTime;
    private float AoneCValue;

    public float getAoneCValue() {
        return AoneCValue;
    }

    public String getClient_UUID() {
        return Client_UUID;
    }

    public long getMeasureDateTime() {
        return MeasureDateTime;
    }

    public void setAoneCValue(float aoneCValue) {
        AoneCValue = aoneCValue;
    }

    public void setClient_UUID(String client_UUID) {
        Client_UUID = client_UUID;
    }

    public void setMeasureDateTime(long measureDateTime) {
        MeasureDateTime = measureDateTime;
    }
}
