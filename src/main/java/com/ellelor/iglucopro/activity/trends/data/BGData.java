/*
 * Holds one blood glucose reading as a plain Serializable value: an integer result, the
 * measurement time as a long and an integer time tag. The fields are public and are also reachable
 * through getters and setters, so callers may use either form.
 */
package com.ellelor.iglucopro.activity.trends.data;

import java.io.Serializable;

/**
 * 血糖检测数据实体类
 */

public class BGData implements Serializable {
    public int value;                       //test result血糖值
    public int measureTimeTag;
    public long measureTime;                //记录检测时间


    public BGData()
    {
        super();
    }

    /**
     * Leaves measureTimeTag at the int default of 0; use the three-argument constructor when the
     * tag must be set.
     */
    public BGData(int value,long measureTime)
    {
        this.value=value;
        this.measureTime=measureTime;
    }

    public BGData(int value, long measureTime, int measureTimeTag) {
        this.value = value;
        this.measureTime = measureTime;
        this.measureTimeTag = measureTimeTag;
    }

    public long getMeasureTime() {
        return measureTime;
    }

    public int getMeasureTimeTag() {
        return measureTimeTag;
    }

    public int getValue() {
        return value;
    }

    public void setMeasureTime(long measureTime) {
        this.measureTime = measureTime;
    }

    public void setMeasureTimeTag(int measureTimeTag) {
        this.measureTimeTag = measureTimeTag;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
