/*
 * Holds one glucose history entry as plain mutable fields and lets it be passed between Android
 * components as a Parcelable. A second set of accessors reads and writes the same fields under
 * query names, so each value has two names. The Parcel constructor and writeToParcel must keep one
 * shared field order. The unit, dataType and clientBgDataUUID fields are outside that order, so a
 * copy rebuilt from a Parcel has them back at their initial values.
 */
package com.ellelor.iglucopro.activity.history.model;

import android.os.Parcel;
import android.os.Parcelable;

public class History_Data implements Parcelable {

    /**
     * Strings start as empty rather than null, so getters return a usable value before any setter
     * runs; a setter or a Parcel read can still store null.
     */
    private String recordId = "";
    private int count;
    private String date = "";
    private int index;
    private String time = "";
    private long timestamp ;
    private String result = "";
    private int glucose = 0;
    private int flag = 0;
    private int mode= 0;
    private int status = 0;
    private int dataType;
    private String note = "";

    /**
     * Not parcelled, like dataType.
     */
    private String unit = "";
    /**
     * Kept apart from recordId, which the bgDataUUID accessors also use. It is neither written nor
     * read in the Parcel, so an object made from a Parcel always has it empty.
     */
    private String clientBgDataUUID = "";

    public History_Data() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; swapping two reads of the same
     * type, for example glucose and flag, would silently exchange those values. Fields not read
     * here keep their initializer values.
     */
    protected History_Data(Parcel in) {
        recordId = in.readString();
        count = in.readInt();
        date = in.readString();
        index = in.readInt();
        time = in.readString();
        timestamp = in.readLong();
        glucose = in.readInt();
        flag = in.readInt();
        mode = in.readInt();
        status = in.readInt();
        // The two remaining strings come last, after all the numbers, matching their position at
        // the end of writeToParcel.
        result = in.readString();
        note = in.readString();

    }

    public String getNote() {
    	return note;
    }
    
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getDataType() {
        return dataType;
    }

    public void setCount(int index) {
        this.count = index;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setIndex(int indrx) {
        this.index = indrx;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getCount() {
        return count;
    }

    public void setGlucose(int glucose) {
        this.glucose = glucose;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getIndex() {
        return index;
    }

    public String getTime() {
        return time;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getGlucose() {
        return glucose;
    }

    public int getFlag() {
        return flag;
    }

    public int getStatus() {
        return status;
    }

    public String getResult() {
        return result;
    }

    // The query names of the fields above: the value is count, the server id recordId, the
    // measure time timestamp, the meal tag index, the item type status (1 day header, 2 reading),
    // the measure type mode, the day of the week dataType, the medicine and insulin marks glucose
    // and flag.
    public int getMeasureValue() {
        return count;
    }

    /**
     * Writes count, so this and setCount overwrite each other.
     */
    public void setMeasureValue(int measureValue) {
        this.count = measureValue;
    }

    public String getBgDataUUID() {
        return recordId;
    }

    /**
     * Overwrites recordId, the same value that setRecordId sets and getRecordId returns.
     */
    public void setBgDataUUID(String bgDataUUID) {
        this.recordId = bgDataUUID;
    }

    public String getClientBgDataUUID() {
        return clientBgDataUUID;
    }

    public void setClientBgDataUUID(String clientBgDataUUID) {
        this.clientBgDataUUID = clientBgDataUUID;
    }

    public long getMeasureTime() {
        return timestamp;
    }

    public void setMeasureTime(long measureTime) {
        this.timestamp = measureTime;
    }

    public void setMeasureTimeTag(int measureTimeTag) {
        this.index = measureTimeTag;
    }

    public void setItemType(int itemType) {
        this.status = itemType;
    }

    public void setMeasureType(int measureType) {
        this.mode = measureType;
    }

    /**
     * Writes dataType, the same field that setDataType writes and getDataType reads.
     */
    public void setDayOfWeek(int dayOfWeek) {
        this.dataType = dayOfWeek;
    }

    /**
     * Stores into glucose, so getGlucose returns whatever was last passed here or to setGlucose.
     */
    public void setTakeMedsStatus(int takeMedsStatus) {
        this.glucose = takeMedsStatus;
    }

    public void setTakeInsulinStatus(int takeInsulinStatus) {
        this.flag = takeInsulinStatus;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Same order as the Parcel constructor reads
        parcel.writeString(recordId);
        parcel.writeInt(count);
        parcel.writeString(date);
        parcel.writeInt(index);
        parcel.writeString(time);
        parcel.writeLong(timestamp);
        parcel.writeInt(glucose);
        parcel.writeInt(flag);
        parcel.writeInt(mode);
        parcel.writeInt(status);
        parcel.writeString(result);
        parcel.writeString(note);
    }

    /**
     * Used by the Android Parcelable machinery to rebuild single objects and arrays; newArray
     * returns an array of nulls for the caller to fill.
     */
    public static final Creator<History_Data> CREATOR = new Creator<History_Data>() {

        @Override
        public History_Data createFromParcel(Parcel parcel) {
            return new History_Data(parcel);
        }

        @Override
        public History_Data[] newArray(int size) {
            return new History_Data[size];
        }
    };
}
