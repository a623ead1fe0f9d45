/*
 * Holds a user's chosen units for height, weight and blood glucose as strings. The defaults are
 * "feet", "lbs" and "mg/dL", and the setters replace them without any check.
 */
package com.ellelor.iglucopro.datebase;

public class Data_TB_Units {

	private String UserID = "";
	private String HeightUnit = "feet";
	private String WeightUnit = "lbs";
	private String BgUnit = "mg/dL";

	public Data_TB_Units() {
	}

	/**
	 * This constructor sets only the three units, so UserID stays "" until setUserID is called.
	 */
	public Data_TB_Units(String HeightUnit, String WeightUnit, String BgUnit) {
		this.HeightUnit = HeightUnit;
		this.WeightUnit = WeightUnit;
		this.BgUnit = BgUnit;
	}

	public String getBgUnit() {
		return BgUnit;
	}

	public String getHeightUnit() {
		return HeightUnit;
	}

	public String getUserID() {
		return UserID;
	}

	public String getWeightUnit() {
		return WeightUnit;
	}

	public void setBgUnit(String BgUnit) {
		this.BgUnit = BgUnit;
	}

	public void setHeightUnit(String HeightUnit) {
		this.HeightUnit = HeightUnit;
	}

	public void setUserID(String UserID) {
		this.UserID = UserID;
	}

	public void setWeightUnit(String WeightUnit) {
		this.WeightUnit = WeightUnit;
	}
}
