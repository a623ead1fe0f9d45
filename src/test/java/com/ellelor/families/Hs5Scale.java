/*
 * Answers the SDK's UDP search probe as an HS5 scale. The constructor binds loopback port 10000
 * and starts a daemon thread in listen. That thread loops on receive and ignores any datagram that
 * is not byte-equal to PROBE. For a match it builds a reply of a 6-byte head, a 122-byte identity
 * block, the mac's 6 bytes and a checksum, and sends it to the sender. close ends the loop by
 * closing the socket, which makes receive throw; until then the port stays bound, so a second
 * instance fails to bind.
 */
package com.ellelor.families;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stands in for an HS5 scale on the WiFi network: it listens on this machine's UDP port 10000 (where
 * src/test/resources/wifi-search.properties points the SDK's search probe) and answers each probe
 * [B0 04 00 00 FF D0 CF] as the scale does: [0xA0][len][0][0][0xFF][0xD0], its identity (protocol
 * string, firmware and hardware digits, manufacturer, model, name, and its IP address, the one it
 * listens on), its mac (6 bytes) and a checksum byte.
 */
public class Hs5Scale implements Closeable {

	/**
	 * Compared whole against each received datagram; anything else gets no reply.
	 */
	private static final byte[] PROBE = {(byte) 0xb0, 0x04, 0x00, 0x00, (byte) 0xff, (byte) 0xd0, (byte) 0xcf};

	public final String mac;
	public final String name;
	private final DatagramSocket socket;

	/** A scale called name, on mac (12 hex digits). */
	public Hs5Scale(String mac, String name) throws IOException {
		this.mac = mac;
		this.name = name;
		// Bound before the thread starts, so a probe sent right after construction is already
		// queued on the socket.
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 10000));
		Thread listening = new Thread(this::listen, "Hs5Scale");
		// Daemon, so a scale that is never closed does not keep the JVM running after the tests.
		listening.setDaemon(true);
		listening.start();
	}

	/**
	 * Each identity field starts at a fixed offset; bytes after a shorter text stay zero.
	 */
	private static void put(byte[] into, int at, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(bytes, 0, into, at, bytes.length);
	}

	private void listen() {
		byte[] buffer = new byte[64];
		try {
			while (true) {
				DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
				socket.receive(probe);
				// Compares only the received length, because the reused buffer can still hold
				// bytes from an earlier, longer datagram.
				if (!Arrays.equals(PROBE, Arrays.copyOf(probe.getData(), probe.getLength()))) {
					continue;
				}
				// Fields start at 0, 32, 38, 54, 86 and 118; the name gets the 32 bytes from 86,
				// and the last 4 bytes hold the IP address.
				byte[] identity = new byte[122];
				put(identity, 0, "HS5 stand-in");
				put(identity, 32, "102100");
				put(identity, 38, "StandIn");
				put(identity, 54, "HS5 11070");
				put(identity, 86, name);
				// The IP is the socket's own local address, so the reply names the address the
				// scale listens on.
				System.arraycopy(socket.getLocalAddress().getAddress(), 0, identity, 118, 4);
				byte[] reply = new byte[6 + identity.length + 7];
				// The length byte counts everything after the first three bytes: the reply is 6 +
				// 122 + 7 = 135 bytes, so 132.
				byte[] head = {(byte) 0xA0, (byte) (reply.length - 3), 0, 0, (byte) 0xFF, (byte) 0xD0};
				System.arraycopy(head, 0, reply, 0, 6);
				System.arraycopy(identity, 0, reply, 6, identity.length);
				for (int i = 0; i < 6; i++) {
					// Two hex digits of mac at a time become the six bytes at reply offsets 128 to
					// 133; mac must hold 12 hex digits or parseInt and substring throw.
					reply[reply.length - 7 + i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
				}
				int sum = 0;
				// The checksum is the low byte of the sum of bytes 2 up to the mac's last byte,
				// leaving out 0xA0 and the length. Adding the bytes as signed values leaves the
				// same low 8 bits as adding them unsigned.
				for (int i = 2; i < reply.length - 1; i++) {
					sum += reply[i];
				}
				reply[reply.length - 1] = (byte) sum;
				// The reply goes to the probe's source address and port.
				socket.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
			}
		} catch (IOException e) {
			// switched off
		}
	}

	/** The scale goes off. */
	@Override
	public void close() {
		// Closing makes the blocked receive throw, which ends the listening thread through its
		// catch.
		socket.close();
	}
}
