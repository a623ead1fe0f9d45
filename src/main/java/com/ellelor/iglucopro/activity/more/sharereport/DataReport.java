/*
 * Serializable holder for a report request: a start and end time as longs, a format string, a
 * recipient string and a float time-zone value, each set and read through plain accessors with no
 * checks.
 */
package com.ellelor.iglucopro.activity.more.sharereport;

import java.io.Serializable;

public class DataReport implements Serializable {

    public DataReport() {

    }

    private long EndDateTime;
    private String Format;
    private String SendTo;

    public void setEndDateTime(long endDateTime) {
        EndDateTime = endDateTime;
    }

    public void setFormat(String format) {
        Format = format;
    }

    public void setSendTo(String sendTo) {
        SendTo = sendTo;
    }

    public void setStartDateTime(long startDateTime) {
        StartDateTime = startDateTime;
    }

    public void setTimeZoneVal(float timeZoneVal) {
        TimeZoneVal = timeZoneVal;
    }

    public long getEndDateTime() {
        return EndDateTime;
    }

    public String getFormat() {
        return Format;
    }

    public String getSendTo() {
        return SendTo;
    }

    public long getStartDateTime() {
        return StartDateTime;
    }

    public float getTimeZoneVal() {
        return TimeZoneVal;
    }

    /**
     * The start time and time zone are declared after the accessors but are ordinary fields like
     * the others.
     */
    private long StartDateTime;
    private float TimeZoneVal;
}
