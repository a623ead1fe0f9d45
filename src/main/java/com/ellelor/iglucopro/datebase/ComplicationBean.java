/*
 * Mutable holder for one complication entry: a full title, a short title and an int check state.
 * All three are set in the constructor and can be changed later through setters.
 */
package com.ellelor.iglucopro.datebase;

public class ComplicationBean {
    private String title;
    private String short_title;
    /**
     * Kept as an int, not a boolean; nothing in this class gives meaning to particular values.
     */
    private int isChecked;

    public ComplicationBean(String title, String short_title, int isChecked) {
        this.title = title;
        this.short_title = short_title;
        this.isChecked = isChecked;
    }

    public int getIsChecked() {
        return isChecked;
    }

    public String getShort_title() {
        return short_title;
    }

    public String getTitle() {
        return title;
    }

    public void setIsChecked(int isChecked) {
        this.isChecked = isChecked;
    }

    public void setShort_title(String short_title) {
        this.short_title = short_title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
