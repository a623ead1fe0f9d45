/*
 * Runs a receive loop on a given DatagramSocket and passes a copy of each datagram to a
 * UdpSearchCallback. The multicast lock is taken when the loop starts and released when it ends
 * for any reason. The thread never closes the socket; closing it from outside is what unblocks
 * receive() and ends the loop through the IOException.
 */
package com.ellelor.communication.base.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.ellelor.communication.utils.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

/**
 * Receives the UDP replies on the given socket and hands each to the callback, holding a WiFi
 * multicast lock so broadcast replies get through. It ends on stopThread() or when the socket is
 * closed.
 */
public class WifiCommThread extends Thread {

    private final UdpSearchCallback callback;
    private final DatagramSocket socket;
    private final WifiManager.MulticastLock lock;
    /**
     * Volatile, so the loop sees a stopThread() call made on another thread.
     */
    private volatile boolean running = true;

    public WifiCommThread(UdpSearchCallback callback, Context context, DatagramSocket socket, WifiManager wifiManager) {
        super("WifiCommThread");
        this.callback = callback;
        this.socket = socket;
        this.lock = wifiManager == null ? null : wifiManager.createMulticastLock("WifiCommThread");
    }

    @Override
    public void run() {
        if (socket == null) {
            return;
        }
        if (lock != null) {
            lock.acquire();
        }
        // One buffer serves every packet; a datagram longer than 1024 bytes is cut to that size.
        byte[] buffer = new byte[1024];
        try {
            while (running) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // A datagram that arrives after stopThread() is dropped instead of reported.
                if (running) {
                    // The copy is trimmed to the datagram's length and does not share the reused
                    // buffer.
                    callback.searchUdpNotify(Arrays.copyOf(packet.getData(), packet.getLength()));
                }
            }
        } catch (IOException e) {
            Log.d("WifiCommThread", "receive ended: " + e);
        } finally {
            // isHeld() guards release(), which would throw on a lock that is not held.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }

    public void stopThread() {
        running = false;
        interrupt();
    }
}
