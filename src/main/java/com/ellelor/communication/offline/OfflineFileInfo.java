/*
 * Holds one stored ECG record's pair of files and two copies of its start and end times, one as
 * text and one as a byte per field. It has no logic of its own, so nothing keeps the text and byte
 * forms in agreement, and every value is whatever the caller last set.
 */
package com.ellelor.communication.offline;

import java.io.File;

/**
 * One ECG record stored on the phone: its data and mark files, and the start and end times read
 * from the mark file, as "yyyyMMddHHmmss" and as the mark file's bytes (the year in two bytes, high
 * first).
 */
public class OfflineFileInfo {

    /**
     * Null until setDataFile is called; nothing here checks that the file exists or belongs with
     * markFile.
     */
    private File dataFile;
    private File markFile;
    /**
     * Fourteen digits in yyyyMMddHHmmss form, the same form ByteBufferUtil.getSimplingRate and
     * getSimpleNumber parse; null until set.
     */
    private String startTime;
    private String endTime;
    /**
     * Java bytes are signed, so mask each with 0xff before use; the full year is ((high & 0xff) <<
     * 8) | (low & 0xff), so high 0x01 and low 0x02 give 258. Every field is 0 until set.
     */
    private byte startYearHigh, startYearLow, startMonth, startDay, startHour, startMinute, startSecond;
    /**
     * Same layout as the start fields; set independently, so nothing here keeps the end after the
     * start.
     */
    private byte endYearHigh, endYearLow, endMonth, endDay, endHour, endMinute, endSecond;

    public File getDataFile() {
        return dataFile;
    }

    public void setDataFile(File dataFile) {
        this.dataFile = dataFile;
    }

    public File getMarkFile() {
        return markFile;
    }

    public void setMarkFile(File markFile) {
        this.markFile = markFile;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * The raw signed byte; combine it with getStartYearLow as described above to get the year.
     */
    public byte getStartYearHigh() {
        return startYearHigh;
    }

    public void setStartYearHigh(byte startYearHigh) {
        this.startYearHigh = startYearHigh;
    }

    public byte getStartYearLow() {
        return startYearLow;
    }

    public void setStartYearLow(byte startYearLow) {
        this.startYearLow = startYearLow;
    }

    public byte getStartMonth() {
        return startMonth;
    }

    public void setStartMonth(byte startMonth) {
        this.startMonth = startMonth;
    }

    public byte getStartDay() {
        return startDay;
    }

    public void setStartDay(byte startDay) {
        this.startDay = startDay;
    }

    public byte getStartHour() {
        return startHour;
    }

    public void setStartHour(byte startHour) {
        this.startHour = startHour;
    }

    public byte getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(byte startMinute) {
        this.startMinute = startMinute;
    }

    public byte getStartSecond() {
        return startSecond;
    }

    public void setStartSecond(byte startSecond) {
        this.startSecond = startSecond;
    }

    /**
     * The raw signed byte; combine it with getEndYearLow in the same way as the start year.
     */
    public byte getEndYearHigh() {
        return endYearHigh;
    }

    public void setEndYearHigh(byte endYearHigh) {
        this.endYearHigh = endYearHigh;
    }

    public byte getEndYearLow() {
        return endYearLow;
    }

    public void setEndYearLow(byte endYearLow) {
        this.endYearLow = endYearLow;
    }

    public byte getEndMonth() {
        return endMonth;
    }

    public void setEndMonth(byte endMonth) {
        this.endMonth = endMonth;
    }

    public byte getEndDay() {
        return endDay;
    }

    public void setEndDay(byte endDay) {
        this.endDay = endDay;
    }

    public byte getEndHour() {
        return endHour;
    }

    public void setEndHour(byte endHour) {
        this.endHour = endHour;
    }

    public byte getEndMinute() {
        return endMinute;
    }

    public void setEndMinute(byte endMinute) {
        this.endMinute = endMinute;
    }

    public byte getEndSecond() {
        return endSecond;
    }

    public void setEndSecond(byte endSecond) {
        this.endSecond = endSecond;
    }
}
