/*
 * Runs a classic Bluetooth test device's end of an RFCOMM link under Robolectric. A daemon thread
 * reads what the phone writes and cuts it into frames. For each frame it sets sequence to the
 * heard frame's plus one and calls the subclass's hear, whose answer calls write replies into the
 * phone's input stream. hear therefore runs on that thread, not the test's.
 */
package com.ellelor.meters;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * A classic Bluetooth stand-in device. Registered on this machine's (Robolectric's) Bluetooth under
 * its address, it sits at the far end of the serial port (RFCOMM) link the SDK's AndroidBt opens: it
 * cuts the phone's frames [0xB0][len][0x00][seq][product][cmd][args][checksum] out of the stream for
 * hear, and answers [0xA0][len][0x00][sequence][product][cmd][data][checksum], the sequence number
 * after the last frame heard unless the device moves it on.
 */
public abstract class RfcommDevice {

	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final byte product;
	private final BluetoothSocket socket;
	/** The sequence number of the next answer: the one after the last frame heard's. */
	protected int sequence;

	/** A device named name on mac (12 hex digits, no colons), answering as product. */
	protected RfcommDevice(String mac, String name, int product) throws IOException {
		this.product = (byte) product;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// The regex puts a colon after each pair but the last: 001122334455 becomes
		// 00:11:22:33:44:55.
		BluetoothDevice device = adapter.getRemoteDevice(mac.replaceAll("(..)(?!$)", "$1:"));
		shadowOf(device).setName(name);
		socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
		// Daemon, so a thread still blocked in read does not keep the test JVM from exiting.
		Thread listening = new Thread(this::listen, getClass().getSimpleName());
		listening.setDaemon(true);
		listening.start();
	}

	/** The device goes off: the link ends. */
	public void switchOff() throws IOException {
		// Closing the feeder ends the stream the phone reads from.
		shadowOf(socket).getInputStreamFeeder().close();
	}

	/** One whole frame from the phone. */
	protected abstract void hear(byte[] frame) throws IOException;

	private void listen() {
		InputStream in = shadowOf(socket).getOutputStreamSink();
		byte[] buffer = new byte[0];
		byte[] chunk = new byte[256];
		try {
			for (int read; (read = in.read(chunk)) > 0; ) {
				buffer = Arrays.copyOf(buffer, buffer.length + read);
				System.arraycopy(chunk, 0, buffer, buffer.length - read, read);
				// A frame is its len byte plus 3 bytes long (len 4 makes the 7-byte frame of a
				// command with no arguments). Every whole frame in the buffer is taken, and a
				// partial tail waits for the next read.
				while (buffer.length >= 6 && buffer.length >= (buffer[1] & 0xFF) + 3) {
					int length = (buffer[1] & 0xFF) + 3;
					sequence = (buffer[3] + 1) & 0xFF;
					hear(Arrays.copyOf(buffer, length));
					buffer = Arrays.copyOfRange(buffer, length, buffer.length);
				}
			}
		} catch (IOException e) {
			// the link is gone
		}
	}

	protected void answer(int cmd, int... data) throws IOException {
		byte[] frame = new byte[data.length + 7];
		frame[0] = (byte) 0xA0;
		// len is the frame length less 3, and frame[2] stays 0. The checksum is the low byte of
		// the sum from frame[2] to the byte before it: answer(0x24, 80) makes 8 bytes with len 5.
		frame[1] = (byte) (frame.length - 3);
		frame[3] = (byte) sequence;
		frame[4] = product;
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
