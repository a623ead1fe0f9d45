/*
 * Computes a 16-bit checksum over an int array: the register starts at 0xFFFF, each element is
 * XORed into its low byte, then eight right shifts follow, XORing 0x1021 whenever the shifted-out
 * bit was 1.
 */
package com.ellelor.communication.utils;

public class CrcCheck {
	
	private int[] crcstr;
	
	int[] CRCY;
	
	int i;
	
	int CRCX;
	
	int j;
	
	public CrcCheck(int[] crcstr) {
		CRCY = new int[2];
		this.crcstr = crcstr;
	}

	public int getCRCValue(){
		CRCX = 0xFFFF;
		CRCY[0] = CRCX & 0xFF;
		CRCY[1] = CRCX & 0xFF;
		i = 0;

		while (i < crcstr.length) {

			CRCY[0] = CRCY[0] ^ crcstr[i];
			CRCX = CRCY[0] + (CRCY[1] << 8);
			j = 0;
			while (j < 8) {
				int tempCrc = CRCX;
				j++;
				if ((tempCrc & 0x01) == 0x01) {
					CRCX = (CRCX >> 1) ^ 0x1021;
				} else {
					CRCX = CRCX >> 1;
				}
			}
			CRCY[0] = CRCX & 0xFF;
			CRCY[1] = (CRCX & 0xFF00) >> 8;
			i++;
		}

		// An empty array leaves the result at 0xFFFF.
		return CRCX;
	}

	public int[] getCrcstr() {
		return crcstr;
	}

	public void setCrcstr(int[] crcstr) {
		this.crcstr = crcstr;
	}
	
}
