/*
 * Holds one device record (id, model, MAC address, a total count and a used count) with plain
 * getters and setters. It extends DataSupport from the bundled litepal crud package, and
 * LicenseModel keeps a list of these records.
 */
package com.ellelor.communication.base.auth.model;

import com.ellelor.communication.base.statistical.litepal.crud.DataSupport;

public class Device extends DataSupport{
    private int id;
    private String model;
    private String mac;
    private int totalNumber;
    private int deviceUsedNumber;

    public int getDeviceUsedNumber() {
        return deviceUsedNumber;
    }

    public int getId() {
        return id;
    }

    public String getMac() {
        return mac;
    }

    public String getModel() {
        return model;
    }

    public int getTotalNumber() {
        return totalNumber;
    }

    public void setDeviceUsedNumber(int deviceUsedNumber) {
        this.deviceUsedNumber = deviceUsedNumber;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setTotalNumber(int totalNumber) {
        this.totalNumber = totalNumber;
    }

    @Override
    public String toString() {
        // The mac field is left out of this string; every other field is printed.
        return "Device{" +
                "id=" + id +
                ", model='" + model + '\'' +
                ", totalNumber=" + totalNumber +
                ", deviceUsedNumber=" + deviceUsedNumber +
                '}';
    }
}
