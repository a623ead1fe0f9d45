/*
 * Holds one selected medicine as plain data. Each field has a getter and setter with no checks.
 * Unlike the prescription and record classes, it does not implement Serializable.
 */
package com.ellelor.iglucopro.datebase;

public class Data_TB_SelectedMedicine {

	/**
	 * This field is named UserId with a lower-case d, and its accessors are getUserId and
	 * setUserId, unlike the UserID spelling in the other classes.
	 */
	private String UserId;
	private String BgDataServiceUUID;
	private String BrandName;
	/**
	 * Number is a float and stays 0 until setNumber is called.
	 */
	private float Number;
	private String ServiceUUID;
	private String GenericName;// string
	private int Type;

	public String getBgDataServiceUUID() {
		return BgDataServiceUUID;
	}

	public String getBrandName() {
		return BrandName;
	}

	public String getGenericName() {
		return GenericName;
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

	public String getUserId() {
		return UserId;
	}

	public void setBgDataServiceUUID(String BgDataServiceUUID) {
		this.BgDataServiceUUID = BgDataServiceUUID;
	}

	public void setBrandName(String BrandName) {
		this.BrandName = BrandName;
	}

	public void setGenericName(String GenericName) {
		this.GenericName = GenericName;
	}

	public void setNumber(float number) {
		Number = number;
	}

	public void setServiceUUID(String ServiceUUID) {
		this.ServiceUUID = ServiceUUID;
	}

	public void setType(int type) {
		Type = type;
	}

	public void setUserId(String userId) {
		UserId = userId;
	}
}
