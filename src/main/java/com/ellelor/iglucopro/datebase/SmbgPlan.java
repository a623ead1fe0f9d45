/*
 * Wraps a list of MyPlan entries under a field that shares the class name.
 */
package com.ellelor.iglucopro.datebase;

import java.io.Serializable;
import java.util.List;

public class SmbgPlan implements Serializable {

	private List<MyPlan> SmbgPlan;

	public List<MyPlan> getSmbgPlan() {
		return SmbgPlan;
	}

	public void setSmbgPlan(List<MyPlan> smbgPlan) {
		SmbgPlan = smbgPlan;
	}
}
