/*
 * A read cursor over a byte array. Each call takes its bytes from the current position and moves
 * past them, so fields must be read in the order they sit in the value. Multi-byte integers are
 * assembled low byte first. Both float readers hand a raw mantissa and exponent to value(), which
 * builds the double.
 */
package com.ellelor.communication.utils;

import java.util.Locale;

/**
 * Reads the fields of a Bluetooth GATT (Continua / IEEE 11073) characteristic value in order:
 * little-endian integers, SFLOAT and FLOAT, and the 7-byte Date Time. Reading past length throws.
 */
public class ContinuaDataAnalysis {

	private final byte[] data;
	/**
	 * Reads stop at this length, not at data.length, so only the first length bytes of a larger
	 * buffer are read.
	 */
	private final int length;
	private int position = 0;

	public ContinuaDataAnalysis(byte[] data, int length) {
		this.data = data;
		this.length = length;
	}

	private int next() {
		if (position >= length) {
			throw new IndexOutOfBoundsException("read past " + length + " bytes");
		}
		// The & 0xff gives an int from 0 to 255, so the shifts and ORs built on it never pick up
		// sign bits.
		return data[position++] & 0xff;
	}

	public byte read8ByteValue() {
		return (byte) next();
	}

	public int readUInt8Value() {
		return next();
	}

	public short read16ByteValue() {
		return (short) readUInt16Value();
	}

	public int readUInt16Value() {
		// Java evaluates the left operand first, so the first byte is the low one. For example,
		// bytes 0x34 then 0x12 give 0x1234.
		return next() | (next() << 8);
	}

	public int read24ByteValue() {
		return readUInt16Value() | (next() << 16);
	}

	/** 16 bits: 4-bit signed exponent over a 12-bit signed mantissa, value = mantissa * 10^exponent. */
	public double readSFloatValue() {
		int raw = readUInt16Value();
		// Casting to short makes bit 15 the sign, so the shift yields an exponent from -8 to 7.
		// For example, raw 0xF07B gives exponent -1 and mantissa 0x07B = 123, which is 12.3.
		return value(raw & 0x0fff, (short) raw >> 12, 12);
	}

	/** 32 bits: 8-bit signed exponent over a 24-bit signed mantissa. */
	public double readFloatValue() {
		int raw = readUInt16Value() | (next() << 16) | (next() << 24);
		// The shift on an int is arithmetic, so the top byte becomes an exponent from -128 to 127.
		return value(raw & 0xffffff, raw >> 24, 24);
	}

	/** Year (16 bits), month, day, hours, minutes, seconds as "yyyy-MM-dd HH:mm:ss". */
	public String readDateValue() {
		// Format arguments are evaluated left to right, so this consumes seven bytes in wire
		// order.
		return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", readUInt16Value(), next(), next(), next(), next(), next());
	}

	private static double value(int mantissa, int exponent, int bits) {
		// The largest positive mantissa: 2047 for 12 bits, 0x7FFFFF for 24 bits.
		int max = (1 << (bits - 1)) - 1;
		// With exponent 0, the mantissas max - 1 to max + 3 are the reserved values: +INFINITY,
		// NaN, NRes, reserved, -INFINITY.
		if (exponent == 0 && mantissa >= max - 1 && mantissa <= max + 3) {
			return mantissa == max - 1 ? Double.POSITIVE_INFINITY : mantissa == max + 3 ? Double.NEGATIVE_INFINITY : Double.NaN;
		}
		// Two's complement: a 12-bit 0xFFF is 4095 - 4096 = -1.
		int signed = mantissa > max ? mantissa - (1 << bits) : mantissa;
		return exponent < 0 ? signed / Math.pow(10, -exponent) : signed * Math.pow(10, exponent);
	}
}
