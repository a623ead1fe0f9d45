/*
 * Holds the list exactly as given: it is stored by reference and returned without a copy.
 */
package com.ellelor.communication.utils;

import java.util.List;

/**
 * A firmware image's per-block checks: element i is the two CRC bytes sent with block i.
 */
public class FirmWare {

	private final List<byte[]> crcList;

	public FirmWare(List<byte[]> crcList) {
		this.crcList = crcList;
	}

	public List<byte[]> getCrcList() {
		return crcList;
	}
}
