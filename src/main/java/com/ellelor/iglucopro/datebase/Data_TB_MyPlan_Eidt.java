/*
 * Holds one slot of a plan being edited: a list of glucose records, an int tag, a has-data flag
 * and an int planned marker. Only isPlaned is set by the constructor, so dataList stays null and
 * tag and the flag keep their defaults until their setters are called.
 */
package com.ellelor.iglucopro.datebase;

import java.util.List;

public class Data_TB_MyPlan_Eidt {

    private List<Data_TB_BGResult> dataList;//时间点list集合

    private int tag;
    private boolean isHasMeasureData;
    private int isPlaned;

    public Data_TB_MyPlan_Eidt(int isPlaned) {
        super();
        this.isPlaned = isPlaned;
    }

    public List<Data_TB_BGResult> getDataList() {
        return dataList;
    }

    public int getTag() {
        return tag;
    }

    public boolean isHasMeasureData() {
        return isHasMeasureData;
    }

    /**
     * Although the name has an is-prefix, this returns the int passed to the constructor or
     * setPlaned, not a boolean.
     */
    public int isPlaned() {
        return isPlaned;
    }

    public void setDataList(List<Data_TB_BGResult> dataList) {
        this.dataList = dataList;
    }


    public void setHasMeasureData(boolean isHasMeasureData) {
        this.isHasMeasureData = isHasMeasureData;
    }

    public void setPlaned(int isPlaned) {
        this.isPlaned = isPlaned;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }
}
