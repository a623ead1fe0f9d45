/*
 * Turns outbound payloads into checksummed frames of at most 20 bytes and checks inbound frames
 * before passing them on. The constructor registers this protocol with the BaseComm for its mac
 * and attaches the callback to a BleUnpackageData, which reads the checked frames; destroy()
 * undoes the registration. Every outbound frame takes the next value of one sequence counter under
 * the object's lock, so the frames of a split send are never interleaved with another send's.
 */
package com.ellelor.communication.base.protocol;

import android.content.Context;

import com.ellelor.communication.base.ble.BleUnpackageData;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.utils.Log;

/**
 * Framing of the private BLE protocol, one frame per 20-byte write:
 * [head 0xB0][len = frame length - 3][type][seq][payload][checksum = low byte of the sum of bytes
 * 2 .. n-2]. The payload starts with the product byte and the command. Type 0x00 is a single
 * frame; a longer payload is split over up to ten frames of type ((count - 1) << 4) | position,
 * sent from the highest position down, the first carrying product and command (6-byte header), the
 * rest the product byte only (5-byte header). The sequence steps by 2 per frame. Inbound frames of
 * the same layout are checked (length, checksum) and read by BleUnpackageData.
 */
public class BleCommProtocol implements BaseCommProtocol {

    private static final String TAG = "BleCommProtocol";
    private static final int MAX_FRAME = 20;
    /**
     * Caps a split send at 15 + 9 * 14 = 141 payload bytes.
     */
    private static final int MAX_COUNT = 10;

    private final BaseComm comm;
    private final String mac;
    private final byte productCode;
    private final BleUnpackageData unpackageData = new BleUnpackageData();
    /**
     * Starts at 1 and steps by 2 modulo 256, so it stays odd: 1, 3, ..., 255, then 1 again.
     */
    private int sequence = 0x01;

    public BleCommProtocol(Context context, BaseComm comm, String mac, byte productCode, NewDataCallback callback) {
        this.comm = comm;
        this.mac = mac;
        this.productCode = productCode;
        unpackageData.addBleCommCallback(callback);
        comm.addCommNotify(mac, this);
    }

    /**
     * Adds the bytes as signed values; the low byte of that sum equals the low byte of the
     * unsigned sum, so the masked result is the protocol's checksum.
     */
    private static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 2; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        return (byte) (sum & 0xff);
    }

    /**
     * The caller's bytes are copied into a new frame, so the caller may reuse its array for the
     * next frame.
     */
    private synchronized void sendFrame(int type, byte[] data, int from, int length) {
        byte[] frame = new byte[length + 5];
        frame[0] = (byte) 0xB0;
        // Length field = frame length - 3: for example, 12 payload bytes make a 17-byte frame with
        // 14 here.
        frame[1] = (byte) (length + 2);
        frame[2] = (byte) type;
        frame[3] = (byte) sequence;
        System.arraycopy(data, from, frame, 4, length);
        frame[frame.length - 1] = checksum(frame);
        sequence = (sequence + 2) & 0xff;
        comm.sendData(mac, frame);
    }

    @Override
    public void packageData(byte[] data) {
        packageData(mac, data);
    }

    /**
     * The frames always go to this protocol's device, whatever mac is passed (callers pass null).
     */
    @Override
    public synchronized void packageData(String mac, byte[] data) {
        // Payloads of up to 15 bytes fit in one frame of type 0x00.
        if (data.length + 5 <= MAX_FRAME) {
            sendFrame(0x00, data, 0, data.length);
            return;
        }
        // first frame: product + command + 13 payload bytes; the others: product + 14 bytes
        int first = MAX_FRAME - 5;
        int rest = MAX_FRAME - 6;
        // One frame plus the ceiling of the remaining bytes over 14: for example, 40 bytes give 1
        // + (25 + 13) / 14 = 3 frames.
        int count = 1 + (data.length - first + rest - 1) / rest;
        if (count > MAX_COUNT || data.length < 2) {
            Log.w(TAG, "packageData() payload too long: " + data.length);
            return;
        }
        // With 3 frames, this one goes out as type 0x22 with bytes 0 to 14, then the loop sends
        // 0x21 with bytes 15 to 28 and 0x20 with bytes 29 to 39.
        sendFrame(((count - 1) << 4) | (count - 1), data, 0, first);
        // Reused for every following frame: byte 0 repeats the product byte, and only length + 1
        // bytes are sent, so stale bytes left from the previous round never go out.
        byte[] part = new byte[rest + 1];
        part[0] = data[0];
        for (int position = count - 2, from = first; position >= 0; position--, from += rest) {
            int length = Math.min(rest, data.length - from);
            System.arraycopy(data, from, part, 1, length);
            sendFrame(((count - 1) << 4) | position, part, 0, length + 1);
        }
    }

    @Override
    public void packageDataAsk(byte[] data) {
        sendFrame(0xA0, data, 0, data.length);
    }

    @Override
    public void packageDataFinish() {
    }

    @Override
    public void unPackageData(byte[] data) {
        // Drops anything shorter than the 6-byte minimum or whose length field does not match the
        // bytes received; this method never joins a frame split over two reads.
        if (data == null || data.length < 6 || (data[1] & 0xff) != data.length - 3) {
            Log.w(TAG, "unPackageData() not a full frame");
            return;
        }
        if (checksum(data) != data[data.length - 1]) {
            Log.w(TAG, "unPackageData() checksum is wrong");
            return;
        }
        unpackageData.unPackageData(data);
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
        comm.removeCommNotify(mac);
    }

    @Override
    public void setInsSet(NewDataCallback callback) {
        unpackageData.addBleCommCallback(callback);
    }
}
