/*
 * Frames outbound payloads and rebuilds inbound frames from a byte stream for one classic
 * Bluetooth link. Sending and receiving share the sequence counter under the object's lock: each
 * accepted inbound frame resets it to its own sequence plus one, and each send uses it and then
 * adds two. The constructor registers with the BaseComm, destroy() unregisters, and setInsSet
 * swaps the callback that receives decoded frames.
 */
package com.ellelor.communication.base.protocol;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.utils.Log;

import java.util.Arrays;

/**
 * Framing over a classic Bluetooth (SPP) stream, in the layout of ECGUSBCommProtocol: outbound
 * [0xB0][len = payload + 2][0x00][seq][payload][checksum of bytes 2 .. n-2], inbound
 * [0xA0][len][type][seq][product][command][data][checksum]. Inbound bytes may arrive in any chunks;
 * they are collected until a whole frame is there. A reply carries our sequence plus one, and the
 * next frame goes out with the sequence after it.
 */
public class BtCommProtocol implements BaseCommProtocol {

    private static final String TAG = "BtCommProtocol";

    private final BaseComm comm;
    private NewDataCallback callback;
    private int sequence = 0x01;
    /**
     * -1 never equals a byte value, so the first inbound frame is always accepted.
     */
    private int lastSequence = -1;
    /**
     * Bytes received but not yet part of a whole frame; they are kept between calls.
     */
    private byte[] buffer = new byte[0];

    public BtCommProtocol(BaseComm comm, NewDataCallback callback) {
        this.comm = comm;
        this.callback = callback;
        comm.addCommNotify(this);
    }

    private static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 2; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        return (byte) (sum & 0xff);
    }

    private synchronized void send(int type, byte[] data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = (byte) 0xB0;
        frame[1] = (byte) (data.length + 2);
        frame[2] = (byte) type;
        frame[3] = (byte) sequence;
        System.arraycopy(data, 0, frame, 4, data.length);
        frame[frame.length - 1] = checksum(frame);
        sequence = (sequence + 2) & 0xff;
        // The mac is passed as null, since this protocol holds none.
        comm.sendData(null, frame);
    }

    @Override
    public void packageData(byte[] data) {
        send(0x00, data);
    }

    @Override
    public void packageData(String mac, byte[] data) {
        send(0x00, data);
    }

    @Override
    public void packageDataAsk(byte[] data) {
        send(0xA0, data);
    }

    @Override
    public void packageDataFinish() {
    }

    @Override
    public synchronized void unPackageData(byte[] data) {
        byte[] joined = Arrays.copyOf(buffer, buffer.length + data.length);
        System.arraycopy(data, 0, joined, buffer.length, data.length);
        buffer = joined;
        // At least six bytes must be buffered before the length field is read.
        while (buffer.length >= 6) {
            // Total frame length from the length field: for example, a length byte of 5 means an
            // 8-byte frame.
            int length = (buffer[1] & 0xff) + 3;
            if ((buffer[0] & 0xff) != 0xA0 || length < 6) {
                // not at a frame head: skip a byte
                buffer = Arrays.copyOfRange(buffer, 1, buffer.length);
                continue;
            }
            if (buffer.length < length) {
                // A partial frame stays buffered until more bytes arrive.
                return;
            }
            byte[] frame = Arrays.copyOf(buffer, length);
            // The frame's bytes are consumed before the check, so a frame with a bad checksum is
            // discarded rather than scanned again.
            buffer = Arrays.copyOfRange(buffer, length, buffer.length);
            if (checksum(frame) != frame[length - 1]) {
                Log.w(TAG, "unPackageData() checksum is wrong");
                continue;
            }
            int seq = frame[3] & 0xff;
            // A frame with the same sequence as the last accepted one is dropped, so a device's
            // resend is delivered once.
            if (seq == lastSequence) {
                Log.w(TAG, "unPackageData() repeat command");
                continue;
            }
            lastSequence = seq;
            // The next outbound frame uses the reply's sequence plus one: we send 1, the reply
            // carries 2, and our next frame goes out as 3.
            sequence = (seq + 1) & 0xff;
            // The payload passed on is the bytes after the command, up to but not including the
            // checksum.
            callback.haveNewData(frame[5] & 0xff, frame[2] & 0xff, Arrays.copyOfRange(frame, 6, length - 1));
        }
    }

    @Override
    public void unPackageDataUuid(String uuid, byte[] data) {
    }

    @Override
    public boolean isIdentified() {
        return false;
    }

    @Override
    public void destroy() {
        comm.removeCommNotify(this);
    }

    @Override
    public void setInsSet(NewDataCallback callback) {
        this.callback = callback;
    }
}
