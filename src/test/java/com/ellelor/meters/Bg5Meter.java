package com.ellelor.meters;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for a BG5 glucose meter (classic Bluetooth). Registered on this machine's (Robolectric's)
 * Bluetooth under its address, it sits at the far end of the serial port (RFCOMM) link the SDK's
 * AndroidBt opens: it reads the phone's frames [0xB0][len][0x00][seq][0xA2][cmd][args][checksum] and answers as the meter does,
 * [0xA0][len][0x00][seq + 1][0xA2][cmd][data][checksum]. Its battery, records and result are
 * computed from the fields a test sets.
 */
public class Bg5Meter {

	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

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

	private final BluetoothDevice device;
	private final BluetoothSocket socket;
	private int sequence;

	/** A meter named "BG5 " and the last six digits of mac (12 hex digits, no colons). */
	public Bg5Meter(String mac) throws IOException {
		this.mac = mac;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(mac.replaceAll("(..)(?!$)", "$1:"));
		shadowOf(device).setName("BG5 " + mac.substring(6));
		socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
		Thread listening = new Thread(this::listen, "Bg5Meter");
		listening.setDaemon(true);
		listening.start();
	}

	/** The meter goes off: the link ends. */
	public void switchOff() throws IOException {
		shadowOf(socket).getInputStreamFeeder().close();
	}

	private void listen() {
		InputStream in = shadowOf(socket).getOutputStreamSink();
		byte[] buffer = new byte[0];
		byte[] chunk = new byte[256];
		try {
			int read;
			while ((read = in.read(chunk)) > 0) {
				byte[] joined = new byte[buffer.length + read];
				System.arraycopy(buffer, 0, joined, 0, buffer.length);
				System.arraycopy(chunk, 0, joined, buffer.length, read);
				buffer = joined;
				while (buffer.length >= 6 && buffer.length >= (buffer[1] & 0xFF) + 3) {
					int length = (buffer[1] & 0xFF) + 3;
					byte[] frame = new byte[length];
					System.arraycopy(buffer, 0, frame, 0, length);
					buffer = java.util.Arrays.copyOfRange(buffer, length, buffer.length);
					hear(frame);
				}
			}
		} catch (IOException e) {
			// the link is gone
		}
	}

	private void hear(byte[] frame) throws IOException {
		int cmd = frame[5] & 0xFF;
		sequence = (frame[3] + 1) & 0xFF;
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
				answer(0x40, records.size() >> 8, records.size());
				break;
			case 0x4B:
				int idx = frame[6] & 0xFF;
				List<int[]> part = records.subList(Math.min(idx * 19, records.size()), Math.min(idx * 19 + 19, records.size()));
				int[] data = new int[2 + 7 * part.size()];
				data[0] = part.size();
				data[1] = idx;
				for (int i = 0; i < part.size(); i++) {
					int[] r = part.get(i);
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
		sequence = (sequence + 2) & 0xFF;
		answer(cmd, data);
	}

	private void answer(int cmd, int... data) throws IOException {
		byte[] frame = new byte[data.length + 7];
		frame[0] = (byte) 0xA0;
		frame[1] = (byte) (frame.length - 3);
		frame[3] = (byte) sequence;
		frame[4] = (byte) 0xA2;
		frame[5] = (byte) cmd;
		int sum = 0;
		for (int i = 0; i < data.length; i++) {
			frame[6 + i] = (byte) data[i];
		}
		for (int i = 2; i < frame.length - 1; i++) {
			sum += frame[i];
		}
		frame[frame.length - 1] = (byte) sum;
		OutputStream out = shadowOf(socket).getInputStreamFeeder();
		out.write(frame);
		out.flush();
	}
}
