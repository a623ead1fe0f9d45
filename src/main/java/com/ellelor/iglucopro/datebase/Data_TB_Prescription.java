/*
 * Holds one prescription entry as plain data: string identifiers for the client, user and service,
 * integer group and type codes, brand and generic names, a float amount, and two integer flags.
 * Every field is read and written only through its getter and setter, with no checks or derived
 * values. It implements Serializable, so instances can go through Java object serialization.
 */
package com.ellelor.iglucopro.datebase;

import java.io.Serializable;

public class Data_TB_Prescription implements Serializable {
    /**
     * None of the fields has an initializer, so each string getter returns null and each numeric
     * getter returns 0 until its setter is called.
     */
    private String Client_UUID;
    private String UserID;
    private int Group;
    private int Type;
    private String ServiceUUID;// string
    /**
     * This flag is stored as an int rather than a boolean, so any integer passes through
     * unchanged.
     */
    private int IsActive;//是否有效
    private String BrandName;
    private String GenericName;
    private float Number;//float
    /**
     * This field is spelled isSelete with a lower-case first letter, unlike the capitalised fields
     * above, and its accessors keep that spelling as getIsSelete and setIsSelete.
     */
    private int isSelete;//是否选中
    public String getBrandName() {
        return BrandName;
    }

    public String getClient_UUID() {
        return Client_UUID;
    }

    public String getGenericName() {
        return GenericName;
    }

    public int getGroup() {
        return Group;
    }

    public int getIsActive() {
        return IsActive;
    }

    public int getIsSelete() {
        return isSelete;
    }

    public float getNumber() {
        return Number;
    }

    public String getServiceUUID() {
        return ServiceUUID;
    }

    public int getType() {
        return Type;
    }

    public String getUserID() {
        return UserID;
    }

    public void setBrandName(String brandName) {
        BrandName = brandName;
    }

    public void setClient_UUID(String client_UUID) {
        Client_UUID = client_UUID;
    }

    public void setGenericName(String genericName) {
        GenericName = genericName;
    }

    public void setGroup(int group) {
        Group = group;
    }

    public void setIsActive(int isActive) {
        IsActive = isActive;
    }

    public void setIsSelete(int isSelete) {
        this.isSelete = isSelete;
    }

    public void setNumber(float number) {
        Number = number;
    }

    public void setServiceUUID(String serviceUUID) {
        ServiceUUID = serviceUUID;
    }

    public void setType(int type) {
        Type = type;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }
}
