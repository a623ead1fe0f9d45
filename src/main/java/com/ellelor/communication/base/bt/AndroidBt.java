/*
 * Opens the socket and reads it on one thread started by connect, so the connect and every read
 * block only that thread. Incoming chunks are copied and handed to whichever protocol is set at
 * that moment; sendData writes straight to the socket's stream from the caller's thread. Status 2
 * is reported once the thread ends, after a failed connect as well.
 */
package com.ellelor.communication.base.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The classic Bluetooth transport of one device: an RFCOMM socket to its serial port service,
 * opened and read on a thread of its own. The link is reported up (status 1) to the
 * BaseCommCallback once the socket is open, and down (2) when it closes or can't be opened; the
 * bytes read go to the protocol added with addCommNotify.
 */
public class AndroidBt implements BaseComm {

	private static final String TAG = "AndroidBt";
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Context context;
	private final String mac;
	private final String type;
	private final BaseCommCallback callback;
	private volatile BluetoothSocket socket;
	private volatile OutputStream out;
	private volatile BaseCommProtocol protocol;

	public AndroidBt(Context context, String mac, String type, BaseCommCallback callback) {
		this.context = context;
		this.mac = mac;
		this.type = type;
		this.callback = callback;
	}

	public void connect() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Puts the colons back into a 12-character mac, e.g. "AABBCCDDEEFF" becomes
					// "AA:BB:CC:DD:EE:FF".
					String address = mac.length() != 12 ? mac : mac.replaceAll("(..)(?!$)", "$1:");
					socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
							.createRfcommSocketToServiceRecord(SERIAL_PORT);
					// Blocks until the link is up or throws, in which case status 1 is never sent.
					socket.connect();
					out = socket.getOutputStream();
					InputStream in = socket.getInputStream();
					callback.onConnectionStateChange(mac, type, 1, 0, null);
					byte[] buffer = new byte[512];
					int read;
					// Ends at end of stream (-1); a closed socket ends it by throwing.
					while ((read = in.read(buffer)) > 0) {
						if (protocol != null) {
							// Copied because buffer is reused on the next read.
							protocol.unPackageData(Arrays.copyOf(buffer, read));
						}
					}
				} catch (IOException | RuntimeException e) {
					Log.w(TAG, "link to " + mac + " ended: " + e);
				}
				disconnect();
				callback.onConnectionStateChange(mac, type, 2, 0, null);
			}
		}, TAG + " " + mac).start();
	}

	@Override
	public void sendData(String mac, byte[] data) {
		try {
			// With no open link out is null, and the frame is logged and dropped.
			out.write(data);
			out.flush();
		} catch (IOException | NullPointerException e) {
			Log.w(TAG, "sendData() no link to " + this.mac + ": " + e);
		}
	}

	@Override
	public void sendData(String mac, String requestType, byte[] data) {
		sendData(mac, data);
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public void addCommNotify(String mac, BaseCommProtocol protocol) {
		this.protocol = protocol;
	}

	@Override
	public void addCommContinueNotify(String mac, BaseCommProtocol protocol) {
	}

	@Override
	public void addCommNotify(BaseCommProtocol protocol) {
		this.protocol = protocol;
	}

	@Override
	public void removeCommNotify(String mac) {
		protocol = null;
	}

	@Override
	public void removeCommNotify(BaseCommProtocol protocol) {
		if (this.protocol == protocol) {
			this.protocol = null;
		}
	}

	@Override
	public void disconnect(String mac) {
		disconnect();
	}

	@Override
	public void disconnect() {
		// Fields are cleared first, so sends fail fast; closing the socket wakes the blocked read,
		// and the thread then reports status 2.
		BluetoothSocket open = socket;
		socket = null;
		out = null;
		if (open != null) {
			try {
				open.close();
			} catch (IOException e) {
				Log.w(TAG, "disconnect() " + e);
			}
		}
	}
}
