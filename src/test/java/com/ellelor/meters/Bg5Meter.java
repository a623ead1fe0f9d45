/*
 * Plays the BG5 meter's side of the RFCOMM link. RfcommDevice's listening thread calls hear for
 * each phone frame, and hear switches on the command byte. Each reply sent through answer carries
 * the sequence number after the phone's. A test sets the public fields first and reads unit and
 * measureMode afterwards. A 0x31 start also pushes measure's unasked-for frames straight after its
 * acknowledgement.
 */
package com.ellelor.meters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for a BG5 glucose meter (classic Bluetooth, an RfcommDevice of product 0xA2). It answers
 * the phone's frames as the meter does, with the sequence number after theirs. Its battery, records and result are
 * computed from the fields a test sets.
 */
public class Bg5Meter extends RfcommDevice {

	public final String mac;
	public int battery = 80;
	/** 1 mmol/L, 2 mg/dL: as the phone last set it. */
	public int unit = 0;
	/** Stored readings: {year, month, day, hour, minute, mg/dL}, local time. */
	public final List<int[]> records = Collections.synchronizedList(new ArrayList<int[]>());
	/** What a measurement gives: the blood value in mg/dL, or, when errorNum is 0 or more, that error. */
	public int bloodValue = 100;
	public int errorNum = -1;
	/** Strips the user has to hand: each start of a measurement takes one. */
	public int strips = 1;
	/** The mode of the last start (1 blood, 2 control solution). */
	public volatile int measureMode = 0;

	/** A meter named "BG5 " and the last six digits of mac (12 hex digits, no colons). */
	public Bg5Meter(String mac) throws IOException {
		super(mac, "BG5 " + mac.substring(6), 0xA2);
		this.mac = mac;
	}

	@Override
	protected void hear(byte[] frame) throws IOException {
		int cmd = frame[5] & 0xFF;
		switch (cmd) {
			case 0xFA:
				// the phone's challenge: accepted at once, as the meter does for a phone it knows
				answer(0xFD);
				break;
			case 0x49:
				answer(0x49);
				break;
			case 0x23:
				unit = frame[6];
				answer(0x23);
				break;
			case 0x24:
				answer(0x24, battery);
				break;
			case 0x2A:
				// the meter's start mode: measuring is started by the phone
				answer(0x2A, 2);
				break;
			case 0x40:
				// The count goes high byte then low, since answer keeps only the low 8 bits of
				// each int: 300 records give 1, 44.
				answer(0x40, records.size() >> 8, records.size());
				break;
			case 0x4B:
				int idx = frame[6] & 0xFF;
				// Packet idx holds records idx*19 to idx*19+18; an idx past the end gives an empty
				// packet whose count is 0.
				List<int[]> part = records.subList(Math.min(idx * 19, records.size()), Math.min(idx * 19 + 19, records.size()));
				int[] data = new int[2 + 7 * part.size()];
				data[0] = part.size();
				data[1] = idx;
				for (int i = 0; i < part.size(); i++) {
					int[] r = part.get(i);
					// Each record is 7 bytes: year less 2000, month, day, hour, minute, then mg/dL
					// high and low byte.
					System.arraycopy(new int[]{r[0] - 2000, r[1], r[2], r[3], r[4], r[5] >> 8, r[5]}, 0, data, 2 + 7 * i, 7);
				}
				answer(0x4B, data);
				break;
			case 0x43:
				records.clear();
				answer(0x43);
				break;
			case 0x31:
				measureMode = frame[6];
				answer(0x31);
				// With no strips left, the start is still acknowledged but nothing is measured.
				if (strips > 0) {
					strips--;
					measure();
				}
				break;
			default:
				// the phone's acknowledgements of what the meter pushed
				break;
		}
	}

	/** The strip goes in, then blood, then the result (or the error), then the strip comes out. */
	private void measure() throws IOException {
		push(0x33);
		if (errorNum >= 0) {
			push(0x2C, errorNum);
		} else {
			push(0x34);
			push(0x36, bloodValue >> 8, bloodValue);
			push(0x35);
		}
	}

	private void push(int cmd, int... data) throws IOException {
		// Each push moves the sequence 2 past the last frame sent. After a 0x31 with sequence s,
		// the acknowledgement carries s+1 and the pushes s+3, s+5 and so on.
		sequence = (sequence + 2) & 0xFF;
		answer(cmd, data);
	}
}
