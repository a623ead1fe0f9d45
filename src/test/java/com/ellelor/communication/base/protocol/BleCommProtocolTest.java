/*
 * Two BleCommProtocol instances stand on either side of one link. app packs a payload, a fresh
 * peer unpacks the captured frames, and the shared NewDataCallback records each delivery as
 * command:data. The BaseComm is a dynamic proxy that only captures the last argument of each
 * sendData call into sent. checksumOk restates the frame rules independently of the class under
 * test.
 */
package com.ellelor.communication.base.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.NewDataCallback;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The private BLE framing: what one side packs (sequence, checksum, split into 20-byte frames), the
 * other side's BleCommProtocol and BleUnpackageData read back; bad and repeated frames are dropped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleCommProtocolTest {

	private final List<byte[]> sent = new ArrayList<>();
	private final List<String> received = new ArrayList<>();

	private final BaseComm comm = (BaseComm) Proxy.newProxyInstance(BaseComm.class.getClassLoader(),
			new Class<?>[]{BaseComm.class}, (proxy, method, args) -> {
				if (method.getName().equals("sendData")) {
					sent.add((byte[]) args[args.length - 1]);
				}
				return null;
			});

	private final NewDataCallback device = new NewDataCallback() {
		@Override
		public void haveNewData(int command, int sequence, byte[] data) {
			received.add(Integer.toHexString(command) + ":" + Arrays.toString(data));
		}

		@Override
		public void haveNewDataUuid(String uuid, byte[] data) {
		}
	};

	private static boolean checksumOk(byte[] frame) {
		int sum = 0;
		// Sums the signed bytes from the one after the length up to the one before the checksum.
		// For B0 07 00 01 A2 26 01 02 03 CF the sum is 0+1-94+38+1+2+3 = -49, which is 0xCF, and 7
		// is the length 10 minus 3.
		for (int i = 2; i < frame.length - 1; i++) {
			sum += frame[i];
		}
		return (byte) sum == frame[frame.length - 1] && (frame[1] & 0xff) == frame.length - 3;
	}

	@Test
	public void longPayloadIsSplitIntoSequencedFramesAndReassembled() {
		BleCommProtocol app = new BleCommProtocol(null, comm, "AABBCCDDEEFF", (byte) 0xA2, device);
		byte[] payload = new byte[127]; // a BG5S code table: A2 25 + 125 bytes
		payload[0] = (byte) 0xA2;
		payload[1] = 0x25;
		for (int i = 2; i < payload.length; i++) {
			payload[i] = (byte) (i * 7);
		}
		app.packageData(null, payload);

		assertEquals(9, sent.size());
		for (int i = 0; i < sent.size(); i++) {
			byte[] frame = sent.get(i);
			assertTrue(frame.length <= 20 && checksumOk(frame));
			// The third byte counts the frames still to come, from 8 down to 0, with the top bit
			// set; the fourth is a sequence number that rises by 2 per frame.
			assertEquals(0x80 | (8 - i), frame[2] & 0xff);
			assertEquals(1 + 2 * i, frame[3] & 0xff);
			assertEquals((byte) 0xA2, frame[4]);
		}

		BleCommProtocol peer = new BleCommProtocol(null, comm, "AABBCCDDEEFF", (byte) 0xA2, device);
		// A copy is walked because peer shares comm, and anything it sends while reading would be
		// appended to sent during the loop.
		for (byte[] frame : new ArrayList<>(sent)) {
			peer.unPackageData(frame);
		}
		// All nine frames make a single delivery: command 0x25 and the 125 bytes after it, without
		// the leading A2.
		assertEquals(Arrays.asList("25:" + Arrays.toString(Arrays.copyOfRange(payload, 2, 127))), received);
	}

	@Test
	public void badChecksumAndRepeatedFramesAreDropped() {
		BleCommProtocol app = new BleCommProtocol(null, comm, "AABBCCDDEEFF", (byte) 0xA2, device);
		app.packageData(null, new byte[]{(byte) 0xA2, 0x26, 1, 2, 3});
		app.packageData(null, new byte[]{(byte) 0xA2, 0x23, 2, 0, 0});
		assertArrayEquals(new byte[]{(byte) 0xB0, 7, 0, 1, (byte) 0xA2, 0x26, 1, 2, 3, (byte) 0xCF}, sent.get(0));

		BleCommProtocol peer = new BleCommProtocol(null, comm, "AABBCCDDEEFF", (byte) 0xA2, device);
		byte[] corrupt = sent.get(1).clone();
		// Changing one data byte breaks that frame's checksum, so the peer must drop it.
		corrupt[6] = 9;
		peer.unPackageData(sent.get(0));
		// The same frame arrives twice; the repeat carries a sequence number already seen and is
		// not delivered again.
		peer.unPackageData(sent.get(0));
		peer.unPackageData(corrupt);
		// The intact frame is still accepted after the corrupt one was dropped.
		peer.unPackageData(sent.get(1));
		assertEquals(Arrays.asList("26:[1, 2, 3]", "23:[2, 0, 0]"), received);
	}
}
