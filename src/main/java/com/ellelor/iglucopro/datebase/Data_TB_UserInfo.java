/*
 * Holds one user's profile: identity strings, gender, nation, birthday, height, weight, diabetes
 * type, smoking, logo path and URL, and complication details. Getters and setters read and write
 * fields directly. The no-argument constructor keeps every default. The ten-argument constructor
 * fills the core profile and leaves smoking, the logo fields and complications at their initial
 * values.
 */
package com.ellelor.iglucopro.datebase;

import java.util.ArrayList;
import java.util.List;

public class Data_TB_UserInfo {

	private String UserUUID = "";// String
	private String UserName = "";// String
	private String NickName = "";// String
	private int Gender = 0;// int
	private String ProUserNation = "";// string
	/**
	 * Birthday has no initializer, so it is 0 until it is set.
	 */
	private long Birthday;// long
	private float Height;// float
	private float Weight;// float
	private int DiabetesType;// int
	/**
	 * Smoking starts at -1, while DiabetesType and HowLongTime start at 0 by the int default.
	 */
	private int Smoking = -1;
	private String LogoPath = "";
	private String LogoUrl = "";
	/**
	 * ComplicationStr and Complication are separate fields, and neither setter updates the other.
	 * ComplicationStr starts as "[]" and Complication as an empty list.
	 */
	private String ComplicationStr = "[]";//具体并发症详情
	private int HowLongTime;
	private List<String> Complication = new ArrayList<String>();//具体并发症详情

	public Data_TB_UserInfo() {

	}

	/**
	 * The Height parameter is declared int and is widened to the float field when it is assigned.
	 * The Nation parameter is stored in ProUserNation.
	 */
	public Data_TB_UserInfo(String UserName, String NickName, String UserUUID,
							int Gender, String Nation, long Birthday, int Height,
							float Weight, int DiabetesType, int HowLongTime) {
		this.UserName = UserName;
		this.NickName = NickName;
		this.UserUUID = UserUUID;
		this.Gender = Gender;
		this.ProUserNation = Nation;
		this.Birthday = Birthday;
		this.Height = Height;
		this.Weight = Weight;
		this.DiabetesType = DiabetesType;
		this.HowLongTime = HowLongTime;
	}

	public long getBirthday() {
		return Birthday;
	}

	/**
	 * This returns the list object held by this instance, so when a caller adds to or removes from
	 * it, the change shows in this object.
	 */
	public List<String> getComplication() {
		return Complication;
	}

	public String getComplicationStr() {
		return ComplicationStr;
	}

	public int getDiabetesType() {
		return DiabetesType;
	}

	public int getGender() {
		return Gender;
	}

	public float getHeight() {
		return Height;
	}

	public int getHowLongTime() {
		return HowLongTime;
	}

	public String getLogoPath() {
		return LogoPath;
	}

	public String getLogoUrl() {
		return LogoUrl;
	}

	public String getNickName() {
		return NickName;
	}

	public String getProUserNation() {
		return ProUserNation;
	}

	public int getSmoking() {
		return Smoking;
	}

	public String getUserName() {
		return UserName;
	}

	public String getUserUUID() {
		return UserUUID;
	}

	public float getWeight() {
		return Weight;
	}

	public void setBirthday(long Birthday) {
		this.Birthday = Birthday;
	}

	/**
	 * This stores the caller's list reference as given, null included. ComplicationStr is not
	 * touched.
	 */
	public void setComplication(List<String> Complication) {
		this.Complication = Complication;
	}

	public void setComplicationStr(String complicationStr) {
		ComplicationStr = complicationStr;
	}

	public void setDiabetesType(int DiabetesType) {
		this.DiabetesType = DiabetesType;
	}

	public void setGender(int Gender) {
		this.Gender = Gender;
	}

	public void setHeight(float Height) {
		this.Height = Height;
	}

	public void setHowLongTime(int HowLongTime) {
		this.HowLongTime = HowLongTime;
	}

	public void setLogoPath(String LogoPath) {
		this.LogoPath = LogoPath;
	}

	public void setLogoUrl(String LogoUrl) {
		this.LogoUrl = LogoUrl;
	}

	public void setNickName(String NickName) {
		this.NickName = NickName;
	}

	public void setProUserNation(String ProUserNation) {
		this.ProUserNation = ProUserNation;
	}

	public void setSmoking(int Smoking) {
		this.Smoking = Smoking;
	}

	public void setUserName(String UserName) {
		this.UserName = UserName;
	}

	public void setUserUUID(String UserUUID) {
		this.UserUUID = UserUUID;
	}

	public void setWeight(float Weight) {
		this.Weight = Weight;
	}

}
