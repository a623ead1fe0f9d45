/*
 * Encrypts a byte array with XXTEA. The bytes are packed into words, mixed over 6 + 52/n rounds,
 * and unpacked again. The input array is never modified.
 */
package com.ellelor.communication.ins;

/**
 * The XXTEA block cipher (corrected block TEA). Data and the 16-byte key are read as little-endian
 * 32-bit words; data is a whole number of words, at least two, and comes back the same length.
 */
public class XXTEA {

	private static final int DELTA = 0x9E3779B9;

	public static byte[] encrypt(byte[] data, byte[] key) {
		int[] v = toInts(data);
		int[] k = toInts(key);
		int n = v.length;
		int sum = 0;
		// z always holds the word updated last; it starts as the final word because the mixing
		// wraps around the block.
		int z = v[n - 1];
		// With 2 words this gives 32 rounds; with 4 words it gives 19.
		for (int rounds = 6 + 52 / n; rounds > 0; rounds--) {
			sum += DELTA;
			int e = (sum >>> 2) & 3;
			for (int p = 0; p < n; p++) {
				int y = v[(p + 1) % n];
				v[p] += (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
				z = v[p];
			}
		}
		byte[] result = new byte[n * 4];
		for (int i = 0; i < result.length; i++) {
			// The words are written back least significant byte first, the same order toInts reads
			// them in.
			result[i] = (byte) (v[i >>> 2] >>> ((i & 3) << 3));
		}
		return result;
	}

	private static int[] toInts(byte[] b) {
		// Any trailing bytes beyond a multiple of four are dropped; 10 bytes become 2 words.
		int[] result = new int[b.length >>> 2];
		for (int i = 0; i < result.length * 4; i++) {
			result[i >>> 2] |= (b[i] & 0xff) << ((i & 3) << 3);
		}
		return result;
	}
}
