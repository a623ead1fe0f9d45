/*
 * Checks ToneCodec's nibble tones: 17 opens a frame, 18 closes it, and 16 marks a nibble equal to
 * the one before it.
 */
package com.ellelor.communication.base.audio;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ToneCodecTest {

	@Test
	public void nibblesRoundTripWithRepeatsMarked() {
		byte[] frame = {(byte) 0x55, (byte) 0x55, (byte) 0xA3, 0x00, (byte) 0xFF};
		int[] tones = ToneCodec.encodeNibbles(frame);
		// The nibbles 5 5 5 5 A 3 0 0 F F become 5 16 5 16 10 3 0 16 15 16, each repeat replaced
		// by 16.
		assertArrayEquals(new int[]{17, 5, 16, 5, 16, 10, 3, 0, 16, 15, 16, 18}, tones);
		assertArrayEquals(frame, ToneCodec.decodeNibbles(tones));
	}

	@Test
	public void oddNibbleCountPadsTheLastByte() {
		// Three nibbles, A, 3 and B: the last byte's low half is padded with 0, giving 0xB0.
		assertArrayEquals(new byte[]{(byte) 0xA3, (byte) 0xB0}, ToneCodec.decodeNibbles(new int[]{17, 10, 3, 11, 18}));
	}
}
