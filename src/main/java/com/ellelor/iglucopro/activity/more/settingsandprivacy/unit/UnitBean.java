/*
 * Holds the three unit names as strings with plain getters and setters. The field names match the
 * keys inside the "Units" object, so Gson can map them. A key missing from a reply keeps its field
 * default.
 */
package com.ellelor.iglucopro.activity.more.settingsandprivacy.unit;

public class UnitBean {


    /**
     * Weight : lbs
     * BloodSugar : mg/dL
     * Height : feet
     */

    private String Weight = "lbs";
    private String BloodSugar = "mg/dL";
    private String Height = "feet";

    public String getBloodSugar() {
        return BloodSugar;
    }

    public String getHeight() {
        return Height;
    }

    public String getWeight() {
        return Weight;
    }

    public void setBloodSugar(String BloodSugar) {
        this.BloodSugar = BloodSugar;
    }

    public void setHeight(String Height) {
        this.Height = Height;
    }

    public void setWeight(String Weight) {
        this.Weight = Weight;
    }
}
