package com.ellelor.families;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for an HS3 scale (classic Bluetooth). Registered on this machine's (Robolectric's)
 * Bluetooth under its address, it sits at the far end of the serial port (RFCOMM) link the SDK's
 * AndroidBt opens: it reads the phone's frames [0xB0][len][0x00][seq][0xA6][cmd][args][checksum]
 * and answers [0xA0][len][0x00][seq + 1][0xA6][cmd][data][checksum]: the channel (0x20), the count of
 * its stored weights (0x40) and the weights themselves, three a packet (0x46 [index] -> [index][n]
 * [n x year - 2000, month, day, hour, minute, second, weight in 0.1 kg hi, lo]).
 */
public class Hs3Scale {

	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** Stored weighings: {year, month, day, hour, minute, second}, with the weight in kg. */
	public static class Weighing {
		final int[] time;
		final double kg;

		public Weighing(double kg, int... time) {
			this.kg = kg;
			this.time = time;
		}
	}

	public final List<Weighing> records = Collections.synchronizedList(new ArrayList<Weighing>());
	/** The count the scale reports; null: the true count. */
	public volatile Integer reportedCount = null;
	/** The next record packet comes with one byte too many. */
	public volatile boolean spoilNextPacket = false;
	public final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	private final BluetoothSocket socket;
	private int sequence;

	/** A scale named "iHealth HS3" on mac (12 hex digits, no colons). */
	public Hs3Scale(String mac) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(mac.replaceAll("(..)(?!$)", "$1:"));
		shadowOf(device).setName("iHealth HS3");
		socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
		Thread listening = new Thread(this::listen, "Hs3Scale");
		listening.setDaemon(true);
		listening.start();
	}

	/** The scale goes off: the link ends. */
	public void switchOff() throws IOException {
		shadowOf(socket).getInputStreamFeeder().close();
	}

	private void listen() {
		InputStream in = shadowOf(socket).getOutputStreamSink();
		byte[] buffer = new byte[0];
		byte[] chunk = new byte[256];
		try {
			for (int read; (read = in.read(chunk)) > 0; ) {
				buffer = Arrays.copyOf(buffer, buffer.length + read);
				System.arraycopy(chunk, 0, buffer, buffer.length - read, read);
				while (buffer.length >= 6 && buffer.length >= (buffer[1] & 0xFF) + 3) {
					int length = (buffer[1] & 0xFF) + 3;
					hear(Arrays.copyOf(buffer, length));
					buffer = Arrays.copyOfRange(buffer, length, buffer.length);
				}
			}
		} catch (IOException e) {
			// the link is gone
		}
	}

	private void hear(byte[] frame) throws IOException {
		int cmd = frame[5] & 0xFF;
		heard.add(String.format("%02X", cmd));
		sequence = (frame[3] + 1) & 0xFF;
		switch (cmd) {
			case 0x20:
				answer(0x20);
				break;
			case 0x40:
				int count = reportedCount != null ? reportedCount : records.size();
				answer(0x40, count >> 8, count);
				break;
			case 0x46:
				int index = frame[6] & 0xFF;
				List<Weighing> part = records.subList(Math.min(3 * index, records.size()), Math.min(3 * index + 3, records.size()));
				int[] data = new int[2 + 8 * part.size() + (spoilNextPacket ? 1 : 0)];
				spoilNextPacket = false;
				data[0] = index;
				data[1] = part.size();
				for (int i = 0; i < part.size(); i++) {
					Weighing w = part.get(i);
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

	private void answer(int cmd, int... data) throws IOException {
		byte[] frame = new byte[data.length + 7];
		frame[0] = (byte) 0xA0;
		frame[1] = (byte) (frame.length - 3);
		frame[3] = (byte) sequence;
		frame[4] = (byte) 0xA6;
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
