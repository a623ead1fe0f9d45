package com.ellelor.iglucopro.datebase;

public class TargetRangeBean {
	/**
	 * PostLow and PreLow have no setters, and their getters return 54 regardless. These two fields
	 * are never read here.
	 */
	private int PostLow;
	private int PreLow;
	private int PreMax;
	private int PreMin;
	private int PostMax;
	private int PostMin;

	public int getPreMax() {
		return PreMax;
	}

	public void setPreMax(int preMax) {
		PreMax = preMax;
	}

	public int getPreMin() {
		return PreMin;
	}

	public void setPreMin(int preMin) {
		PreMin = preMin;
	}

	public int getPostMax() {
		return PostMax;
	}

	public void setPostMax(int postMax) {
		PostMax = postMax;
	}

	public int getPostMin() {
		return PostMin;
	}

	public void setPostMin(int postMin) {
		PostMin = postMin;
	}

	// Fixed low threshold; the stored field value is ignored
	public int getPreLow() {
		return 54;
	}

	// Fixed low threshold; the stored field value is ignored
	public int getPostLow() {
		return 54;
	}
}
