/*
 * Pairs a week index with a list of integer measurement-plan values.
 */
package com.ellelor.iglucopro.datebase;

import java.io.Serializable;
import java.util.List;

public class MyPlan implements Serializable {

	private int weekIndex;
	/**
	 * This field has package-private access, and it stays null until setMeasurePlan is called.
	 */
	List<Integer> measurePlan;

	public List<Integer> getMeasurePlan() {
		return measurePlan;
	}

	public int getWeekIndex() {
		return weekIndex;
	}

	public void setMeasurePlan(List<Integer> measurePlan) {
		this.measurePlan = measurePlan;
	}

	public void setWeekIndex(int weekIndex) {
		this.weekIndex = weekIndex;
	}
}
