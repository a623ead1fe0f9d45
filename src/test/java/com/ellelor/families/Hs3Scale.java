/*
 * Answers the phone's frames on an RFCOMM link as an HS3 scale. hear reads the command byte and
 * replies through the inherited answer with one of three things: the channel, the record count, or
 * one packet of up to three records taken from records. Tests fill records before the phone asks.
 * They may set reportedCount or spoilNextPacket to make a reply differ from the stored data.
 * Afterwards they read heard for the commands in the order they arrived.
 */
package com.ellelor.families;

import com.ellelor.meters.RfcommDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for an HS3 scale (classic Bluetooth, an RfcommDevice of product 0xA6). It answers the
 * phone's frames with the sequence number after theirs: the channel (0x20), the count of
 * its stored weights (0x40) and the weights themselves, three a packet (0x46 [index] -> [index][n]
 * [n x year - 2000, month, day, hour, minute, second, weight in 0.1 kg hi, lo]).
 */
public class Hs3Scale extends RfcommDevice {

	/** Stored weighings: {year, month, day, hour, minute, second}, with the weight in kg. */
	public static class Weighing {
		/**
		 * Six fields, year first as a full year; hear subtracts 2000 from it when packing a
		 * record.
		 */
		final int[] time;
		final double kg;

		public Weighing(double kg, int... time) {
			this.kg = kg;
			this.time = time;
		}
	}

	/**
	 * Synchronized, since hear runs on the link's thread while a test may still be adding
	 * weighings.
	 */
	public final List<Weighing> records = Collections.synchronizedList(new ArrayList<Weighing>());
	/** The count the scale reports; null: the true count. */
	public volatile Integer reportedCount = null;
	/** The next record packet comes with one byte too many. */
	public volatile boolean spoilNextPacket = false;
	public final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	/** A scale named "iHealth HS3" on mac (12 hex digits, no colons). */
	public Hs3Scale(String mac) throws IOException {
		super(mac, "iHealth HS3", 0xA6);
	}

	@Override
	protected void hear(byte[] frame) throws IOException {
		// Byte 5 of the frame carries the command; masking turns the signed byte into 0..255 so
		// values such as 0x46 match their case.
		int cmd = frame[5] & 0xFF;
		heard.add(String.format("%02X", cmd));
		switch (cmd) {
			case 0x20:
				answer(0x20);
				break;
			case 0x40:
				// The count goes out high part first: 300 records give count >> 8 = 1, then 300.
				int count = reportedCount != null ? reportedCount : records.size();
				answer(0x40, count >> 8, count);
				break;
			case 0x46:
				int index = frame[6] & 0xFF;
				// Packet index n covers records 3n to 3n+2, with both ends clamped to the list
				// size; e.g. 7 records and index 2 give record 6 only, and an index past the end
				// gives an empty part with n = 0.
				List<Weighing> part = records.subList(Math.min(3 * index, records.size()), Math.min(3 * index + 3, records.size()));
				// 2 header bytes plus 8 per record, plus one zero byte when spoiling; the flag is
				// cleared at once, so only this one packet is spoiled.
				int[] data = new int[2 + 8 * part.size() + (spoilNextPacket ? 1 : 0)];
				spoilNextPacket = false;
				data[0] = index;
				data[1] = part.size();
				for (int i = 0; i < part.size(); i++) {
					Weighing w = part.get(i);
					// Weight in tenths: 72.35 kg rounds to 724, which goes out as 724 >> 8 = 2 and
					// then 724.
					int tenths = (int) Math.round(w.kg * 10);
					int[] record = {w.time[0] - 2000, w.time[1], w.time[2], w.time[3], w.time[4], w.time[5], tenths >> 8, tenths};
					System.arraycopy(record, 0, data, 2 + 8 * i, 8);
				}
				answer(0x46, data);
				break;
			default:
				break;
		}
	}
}
