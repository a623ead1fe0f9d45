/*
 * A proxy BaseCommProtocol that reports itself identified records each frame that UsbUnpackageData
 * hands to unPackageDataUuid. The test feeds one packet holding two whole frames and the start of
 * a third, then the remainder. This checks that a frame split across reads is reassembled.
 */
package com.ellelor.communication.base.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ellelor.communication.base.protocol.BaseCommProtocol;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The ECG3 cable's framing once identified: 0xC0, a two-byte payload length, the payload and one
 * trailing byte, read back from USB packets that split and join frames as they come.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsbUnpackageDataTest {

	private final List<byte[]> frames = new ArrayList<>();

	private final BaseCommProtocol protocol = (BaseCommProtocol) Proxy.newProxyInstance(BaseCommProtocol.class.getClassLoader(),
			new Class<?>[]{BaseCommProtocol.class}, (proxy, method, args) -> {
				if (method.getName().equals("unPackageDataUuid")) {
					frames.add((byte[]) args[1]);
				}
				// isIdentified must answer true for data to take the framed path; every other call
				// returns null.
				return method.getName().equals("isIdentified") ? true : null;
			});

	@Test
	public void everyWholeFrameOfAPacketIsReadAndAPendingStartWaits() {
		UsbUnpackageData usb = new UsbUnpackageData();
		usb.addBtCommProtocol(protocol);
		// A payload length of 0x0004 makes each frame 3 + 4 + 1 = 8 bytes, so the 19 bytes hold
		// two frames with 3 bytes left over.
		byte[] first = {(byte) 0xC0, 0, 4, 1, 2, 3, 4, 9, (byte) 0xC0, 0, 4, 5, 6, 7, 8, 9, (byte) 0xC0, 0, 4};
		usb.addReadUsbData(first, first.length);
		assertEquals(2, frames.size());
		assertArrayEquals(new byte[]{(byte) 0xC0, 0, 4, 5, 6, 7, 8, 9}, frames.get(1));
		// the third frame's first 3 bytes waited for the rest
		byte[] rest = {10, 11, 12, 13, 9};
		// Five more bytes complete the 8-byte frame together with the 3 bytes held back.
		usb.addReadUsbData(rest, rest.length);
		assertEquals(3, frames.size());
		assertArrayEquals(new byte[]{(byte) 0xC0, 0, 4, 10, 11, 12, 13, 9}, frames.get(2));
	}
}
