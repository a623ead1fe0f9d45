/*
 * The meter is driven entirely by play. Each burst of frequencies from the phone is mapped to tone
 * indexes, decoded into a byte frame and answered according to its first byte. Answers go through
 * say, which encodes them with the meter's tone table and posts them to the main looper. They
 * therefore reach the phone's ear only after play returns, in the order they were said. The ear
 * arrives through listen, and answers are dropped until it is set.
 */
package com.ellelor.communication.base.audio;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for a BG1 glucose meter on the audio jack. Plugged in on this machine (it takes the
 * jack's place in AudioTrackManager and the phone hears the headset plug), it reads the tones the
 * phone plays as ToneCodec frames and answers in its own tones: identify 0x01 with 0x81 [device id,
 * 6][firmware, 3][hardware, 3]; code 0x02 with 0x82 [0], after which it measures: 0x83 strip in,
 * 0x84 blood, 0x85 [mg/dL BE] or 0x87 [error], 0x86 strip out, 0x88 standby. Its id, result and
 * error are what a test sets.
 */
public class Bg1Meter implements AudioTrackManager.Jack {

	public String deviceId = "A1B2C3000001";
	public int bloodValue = 100;
	public int errorNum = -1;
	/** Strips the user has to hand: each code sent starts a measurement with one. */
	public int strips = 1;
	/** The measure type of the last code (1 blood, 2 control solution). */
	public int measureType = 0;

	private final Handler line = new Handler(Looper.getMainLooper());
	private final Map<Integer, Integer> phoneTones = new HashMap<>();
	private final int[] meterTones = new int[19];
	private AudioTrackManager.Ear ear;

	public Bg1Meter() {
		// Phone tones: each of the 19 frequencies from ToneCodec.indexToFrequency is keyed to its
		// index.
		int[] frequencies = ToneCodec.indexToFrequency(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18});
		for (int i = 0; i < frequencies.length; i++) {
			phoneTones.put(frequencies[i], i);
		}
		// the meter's own tones, the standard wave's
		for (int f = 20000; f > 500; f--) {
			ArrayList<Integer> one = new ArrayList<>();
			one.add(f);
			int index = ToneCodec.frequencyToIndex(one, true)[0];
			// The scan runs downward and a later hit overwrites an earlier one, so each index
			// keeps the lowest frequency that maps to it; index 0 takes only 6944.
			if (index != 0 || f == 6944) {
				meterTones[index] = f;
			}
		}
	}

	/** Into the jack: the phone hears the headset plugged in. */
	public void plugIn(Context context) {
		AudioTrackManager.plugIn(this);
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
	}

	@Override
	public void listen(AudioTrackManager.Ear ear) {
		this.ear = ear;
	}

	@Override
	public void play(int[] frequencies) {
		int[] tones = new int[frequencies.length];
		for (int i = 0; i < frequencies.length; i++) {
			// Every frequency must be one of the 19 phone tones; an unknown one has no entry, and
			// unboxing the missing value throws.
			tones[i] = phoneTones.get(frequencies[i]);
		}
		byte[] frame = ToneCodec.decodeNibbles(tones);
		switch (frame[0]) {
			case 0x01:
				byte[] answer = new byte[13];
				answer[0] = (byte) 0x81;
				for (int i = 0; i < 6; i++) {
					// deviceId must be twelve hex digits, read two at a time: A1B2C3000001 gives
					// A1 B2 C3 00 00 01.
					answer[1 + i] = (byte) Integer.parseInt(deviceId.substring(2 * i, 2 * i + 2), 16);
				}
				System.arraycopy(new byte[]{1, 0, 2, 1, 0, 1}, 0, answer, 7, 6);
				say(answer);
				break;
			case 0x02:
				measureType = frame[2];
				say((byte) 0x82, (byte) 0);
				// With no strips left, only the 0x82 acknowledgement is sent and no measurement
				// follows.
				if (strips > 0) {
					strips--;
					say((byte) 0x83);
					if (errorNum >= 0) {
						say((byte) 0x87, (byte) errorNum);
					} else {
						say((byte) 0x84);
						// Big-endian: 300 mg/dL is sent as 0x01 0x2C.
						say((byte) 0x85, (byte) (bloodValue >> 8), (byte) bloodValue);
					}
					say((byte) 0x86);
					say((byte) 0x88);
				}
				break;
			default:
				break;
		}
	}

	/** One frame in the meter's tones, after the line's delay. */
	private void say(byte... frame) {
		final List<Integer> tones = new ArrayList<>();
		for (int index : ToneCodec.encodeNibbles(frame)) {
			tones.add(meterTones[index]);
		}
		line.post(() -> {
			if (ear != null) {
				for (int frequency : tones) {
					ear.hear(frequency);
				}
			}
		});
	}
}
