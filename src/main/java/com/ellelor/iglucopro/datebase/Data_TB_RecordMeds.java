/*
 * Holds one medication entry linked to other records by string UUIDs, with group and type codes, a
 * float amount, a long ts value and integer status and flag fields. Unlike Data_TB_Prescription,
 * the string fields start as "" rather than null. Getters and setters only copy values.
 */
package com.ellelor.iglucopro.datebase;

import java.io.Serializable;

public class Data_TB_RecordMeds implements Serializable {
	/**
	 * Each string field starts as "", so a getter returns "" rather than null unless a setter
	 * stores null.
	 */
	private String UserID = "";
	private String ClientMedMapUUID = "";
	private String ServiceMedMapUUID = "";
	private String BgDateUUID = "";
	private int Group;
	private int Type;
	private float Number;
	/**
	 * The ts field is stored as a long and stays 0 until setTs is called; nothing here converts or
	 * checks it.
	 */
	private long ts;
	/**
	 * Status is set to 0 explicitly, which is the same value an int field would get by default.
	 */
	private int Status = 0;
	private int IsActive;
	/**
	 * IsSelect starts at 1, while IsActive has no initializer and starts at 0, so a new instance
	 * reports the two flags differently until they are set.
	 */
	private int IsSelect = 1;
	private String BrandName = "";
	private String GenericName = "";

	public String getBgDateUUID() {
		return BgDateUUID;
	}

	public String getBrandName() {
		return BrandName;
	}

	public String getClientMedMapUUID() {
		return ClientMedMapUUID;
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

	public int getIsSelect() {
		return IsSelect;
	}

	public float getNumber() {
		return Number;
	}

	public String getServiceMedMapUUID() {
		return ServiceMedMapUUID;
	}

	public int getStatus() {
		return Status;
	}

	public long getTs() {
		return ts;
	}

	public int getType() {
		return Type;
	}

	public String getUserID() {
		return UserID;
	}

	public void setBgDateUUID(String BgDateUUID) {
		this.BgDateUUID = BgDateUUID;
	}

	public void setBrandName(String BrandName) {
		this.BrandName = BrandName;
	}

	public void setClientMedMapUUID(String ClientMedMapUUID) {
		this.ClientMedMapUUID = ClientMedMapUUID;
	}

	public void setGenericName(String GenericName) {
		this.GenericName = GenericName;
	}

	public void setGroup(int Group) {
		this.Group = Group;
	}

	public void setIsActive(int IsActive) {
		this.IsActive = IsActive;
	}

	public void setIsSelect(int IsSelect) {
		this.IsSelect = IsSelect;
	}

	public void setNumber(float Number) {
		this.Number = Number;
	}

	public void setServiceMedMapUUID(String ServiceMedMapUUID) {
		this.ServiceMedMapUUID = ServiceMedMapUUID;
	}

	public void setStatus(int Status) {
		this.Status = Status;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

	public void setType(int Type) {
		this.Type = Type;
	}

	public void setUserID(String UserID) {
		this.UserID = UserID;
	}
}
