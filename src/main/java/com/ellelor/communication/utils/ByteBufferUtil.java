/*
 * Static, stateless helpers the device code uses to slice and join frames, build command bytes,
 * convert hex text, and turn local times into seconds, text and data ids. Each time method makes a
 * new SimpleDateFormat, so no formatter instance is shared between threads.
 */
package com.ellelor.communication.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Byte-array cuts, hex text, and the "yyyy-MM-dd HH:mm:ss" local times and data ids the device
 * code builds its results from. Timestamps are in seconds.
 */
public class ByteBufferUtil {

	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** Upper-case hex, two digits a byte, no separators; null gives "". */
	public static String Bytes2HexString(byte[] data) {
		return data == null ? "" : Bytes2HexString(data, data.length);
	}

	/** The first len bytes as hex. */
	public static String Bytes2HexString(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			// Without & 0xff a negative byte would print as eight digits; 0xAB gives "AB". A len
			// beyond data.length throws.
			sb.append(String.format("%02X", data[i] & 0xff));
		}
		return sb.toString();
	}

	public static byte[] hexStringToByte(String hex) {
		// An odd length drops the last digit, so "ABC" gives the single byte 0xAB; a non-hex pair
		// throws NumberFormatException.
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}

	/** len bytes from start. */
	public static byte[] bufferCut(byte[] data, int start, int len) {
		// An end past the array pads the result with zero bytes; a start past the array throws.
		return Arrays.copyOfRange(data, start, start + len);
	}

	/** Bytes start to end, both included. */
	public static byte[] bytesCutt(int start, int end, byte[] data) {
		// end + 1 makes end inclusive: start 2, end 4 gives three bytes.
		return Arrays.copyOfRange(data, start, end + 1);
	}

	/** The payload of a product frame: from index from up to, not including, the checksum byte at the end. */
	public static byte[] bytesCuttForProductProtocol(int from, byte[] data) {
		// Math.max keeps the end from falling below from: a five-byte frame with from 5 gives an
		// empty array instead of throwing.
		return Arrays.copyOfRange(data, from, Math.max(from, data.length - 1));
	}

	/** A command to a device: [product][command][args], each argument one byte. */
	public static byte[] command(byte product, int command, int... args) {
		byte[] data = new byte[args.length + 2];
		data[0] = product;
		// Only the low byte of each value is kept: 0x1A3 becomes 0xA3.
		data[1] = (byte) command;
		for (int i = 0; i < args.length; i++) {
			data[i + 2] = (byte) args[i];
		}
		return data;
	}

	/** first followed by second; a null first (nothing gathered yet) gives second. */
	public static byte[] BufferMerger(byte[] first, byte[] second) {
		if (first == null) {
			// Returns second itself, not a copy, so the caller then shares that array.
			return second;
		}
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/** Local "yyyy-MM-dd HH:mm:ss" to seconds; text that doesn't parse gives 0. */
	public static long String2TS(String time) {
		try {
			// Parsed in the default time zone; milliseconds are cut to whole seconds.
			return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time).getTime() / 1000;
		} catch (ParseException e) {
			return 0;
		}
	}

	public static String TS2String(long ts) {
		return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date(ts * 1000));
	}

	public static long getTs() {
		return System.currentTimeMillis() / 1000;
	}

	public static long BirthdayToLong(String date) {
		return String2TS(date);
	}

	/** The id of a glucose result: MD5 of mac, time and value. */
	public static String getBgDataId(String mac, long ts, int value) {
		// Timestamp and value are joined with no separator before hashing.
		return MD5.md5String(mac + ts + value);
	}

	/** The source text of a blood-pressure result's id; callers hash it with MD5. */
	public static String getBPDataID(String mac, String value, long ts) {
		return mac + value + ts;
	}

	public static String getDataID(String mac, String value, long ts) {
		return mac + value + ts;
	}

	/** Two digits at least: 5 gives "05". */
	public static String int2String(int value) {
		return String.format(Locale.US, "%02d", value);
	}

	/** The low 32 bits, big-endian. */
	public static byte[] intTo4Byte(long value) {
		// Shifts the long and keeps each low byte, so bits above 32 are lost: 0x100000001 gives 00
		// 00 00 01.
		return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
	}

	/** Samples per second between two "yyyyMMddHHmmss" times. */
	public static float getSimplingRate(String startTime, int samples, String endTime) {
		// A time that fails to parse counts as 0. A zero or negative span gives rate 0 instead of
		// dividing by zero; 1000 samples over 4 seconds gives 250.
		long seconds = (parseCompact(endTime) - parseCompact(startTime)) / 1000;
		return seconds > 0 ? (float) samples / seconds : 0f;
	}

	/** The number of samples, at this rate, from the start of the day to a "yyyyMMddHHmmss" time. */
	public static int getSimpleNumber(String time, float rate) {
		// Reads digits 8 to 13 as hour, minute and second and ignores the date, so 01:00:10 at 250
		// per second gives 3610 × 250 = 902500.
		int seconds = Integer.parseInt(time.substring(8, 10)) * 3600 + Integer.parseInt(time.substring(10, 12)) * 60
				+ Integer.parseInt(time.substring(12, 14));
		return (int) (seconds * rate);
	}

	private static long parseCompact(String time) {
		try {
			return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(time).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
