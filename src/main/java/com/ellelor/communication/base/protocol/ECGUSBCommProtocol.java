/*
 * Frames outgoing payloads into byte packets and unpacks incoming ones. Outgoing packets carry a
 * head byte, length, type, a 0–255 sequence number and a trailing additive checksum, and are sent
 * through the BaseComm. Incoming packets are checked for length and checksum, and the sequence
 * counter is taken from the peer's. Payloads that are not repeats go to the DataNotify callbacks.
 * The senders and receivers share the sequence counter, the sent-packet cache keyed by sequence,
 * and the lastCmd/lastType pair used for repeat detection.
 */
package com.ellelor.communication.base.protocol;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.DataNotify;
import com.ellelor.communication.base.comm.DataNotifyImpl;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.utils.Log;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class ECGUSBCommProtocol implements BaseCommProtocol {

    private DataNotify notify;
    private BaseComm comm;
    /**
     * First byte of frames built by packageData(byte[]).
     */
    private byte headByte = (byte) (0xB0 & 0xff);
    /**
     * Changed only through setIdentified; nothing in this class sets it itself.
     */
    private boolean identified = false;

    /**
     * Senders write it into each frame and add 2. Receivers overwrite it with the peer's sequence
     * and add 1, so receiving 5 makes the next send use 6 and leaves 8.
     */
    private int sequence = 0x01;
    /**
     * Holds each cached frame under its masked sequence byte; receivers remove the entry one below
     * the sequence they get.
     */
    private ConcurrentHashMap<Integer, byte[]> sentPackets;

    /**
     * The -1 initial values cannot equal a masked byte, so the first valid frame is always
     * delivered.
     */
    private int lastCmd = -1;
    private int lastType = -1;

    /**
     * Registers this instance with comm and attaches the callback to a new notifier that receives
     * decoded payloads.
     */
    public ECGUSBCommProtocol(BaseComm comm, NewDataCallback callback) {
        this.sentPackets = new ConcurrentHashMap<Integer, byte[]>();
        this.comm = comm;
        this.comm.addCommNotify(this);
        this.notify = new DataNotifyImpl();
        this.notify.attach(callback);
    }

    @Override public void destroy() {}

    @Override
    public boolean isIdentified() {
        return identified;
    }

    public void setIdentified(boolean identified) {
        this.identified = identified;
    }

    /**
     * Sums from index 2 up to the byte before the last, which is the checksum slot, keeping the
     * low 8 bits; signed bytes give the same low byte, e.g. 0x10 + 0xF5 yields 0x05.
     */
    private byte computeChecksumFrom2(byte[] data) {
        int checksum = 0x00;
        for (int i = 2; i < data.length - 1; i++) {
            checksum += data[i];
        }
        checksum = (byte) (checksum & 0xff);
        return (byte) checksum;
    }

    /**
     * Same sum starting at index 3, skipping the head byte and the two length bytes.
     */
    private byte computeChecksumFrom3(byte[] data) {
        int checksum = 0x00;
        for (int i = 3; i < data.length - 1; i++) {
            checksum += data[i];
        }
        checksum = (byte) (checksum & 0xff);
        return (byte) checksum;
    }

    /**
     * Sums data[start..end] inclusive, masking each step to 0–255, and compares the result with
     * unsigned data[end + 1]; callers pass end = length - 2 so the final byte is the checksum.
     */
    private boolean verifyChecksum(int start, int end, byte[] data) {
        int dataCheckSekSum = 0x00;
        int calculatedCheckSum = 0x00;
        for (int j = start; j < end + 1; j++) {
            calculatedCheckSum += data[j];
            calculatedCheckSum = 0xff & calculatedCheckSum;
        }
        dataCheckSekSum = 0xff & data[end + 1];
        boolean result = true;
        if (calculatedCheckSum != dataCheckSekSum) {
            result = false;
        }
        return result;
    }

    private void advanceSequence() {
        if (sequence == 255) {
            sequence = 0;
        } else {
            sequence++;
        }
    }

    private void setSequence(int pSeq) {
        this.sequence = pSeq;
    }

    /**
     * Both ends are inclusive; copyRange(6, 5, ...) returns an empty array.
     */
    private byte[] copyRange(int start, int end, byte[] data) {

        byte[] result = new byte[end - start + 1];
        System.arraycopy(data, start, result, 0, result.length);
        return result;
    }

    /**
     * Builds D0, big-endian length (payload + 2), type A0, sequence, payload, checksum. A 3-byte
     * payload gives 9 bytes: D0 00 05 A0 seq p0 p1 p2 cs. Unlike packageData, the frame is not
     * cached.
     */
    @Override public void packageDataAsk(byte[] data) {
        int dataLength = data.length + 2;
        byte[] pkgData = new byte[dataLength + 4];
        pkgData[0] = (byte) (0xD0 & 0xff);
        pkgData[1] = (byte) ((dataLength >> 8) & 0xff);
        pkgData[2] = (byte) (dataLength & 0xff);
        pkgData[3] = (byte) (0xA0 & 0xff);
        pkgData[4] = (byte) (sequence & 0xff);
        System.arraycopy(data, 0, pkgData, 5, data.length);
        pkgData[pkgData.length - 1] = computeChecksumFrom3(pkgData);
        // Two steps per sent frame; from 255 this wraps to 0, then 1.
        advanceSequence();
        advanceSequence();
        comm.sendData(null, pkgData);
    }

    @Override
    public void packageData(byte[] data) {
        // Single-byte length variant: a 2-byte payload gives B0 04 00 seq p0 p1 cs. Lengths above
        // 255 keep only their low byte.
        int dataLength = data.length + 2;
        byte[] pkgData = new byte[dataLength + 3];
        pkgData[0] = headByte;
        pkgData[1] = (byte) (dataLength & 0xff);
        pkgData[2] = (byte) (0x00);
        pkgData[3] = (byte) (sequence & 0xff);
        System.arraycopy(data, 0, pkgData, 4, data.length);
        pkgData[pkgData.length - 1] = computeChecksumFrom2(pkgData);
        // Cached before advancing, so the key matches byte 3 of the frame.
        sentPackets.put(sequence & 0xff, pkgData);
        advanceSequence();
        advanceSequence();
        comm.sendData(null, pkgData);
    }

    @Override public void packageData(String uuid, byte[] data) {
        int dataLength = data.length + 2;
        byte[] pkgData = new byte[dataLength + 4];
        // Same layout as packageDataAsk except that the type byte is 0x00 and the frame is cached.
        pkgData[0] = (byte) (0xD0 & 0xff);
        pkgData[1] = (byte) ((dataLength >> 8) & 0xff);
        pkgData[2] = (byte) (dataLength & 0xff);
        pkgData[3] = (byte) (0x00);
        pkgData[4] = (byte) (sequence & 0xff);
        System.arraycopy(data, 0, pkgData, 5, data.length);
        pkgData[pkgData.length - 1] = computeChecksumFrom3(pkgData);
        sentPackets.put(sequence & 0xff, pkgData);
        advanceSequence();
        advanceSequence();
        comm.sendData(null, pkgData);
    }

    @Override public void packageDataFinish() {

    }

    /**
     * Expects A0, length byte (total - 3), type byte, sequence, a byte at 4, payload-type byte,
     * payload, checksum. A 9-byte frame must carry 6 in byte 1.
     */
    @Override public void unPackageData(byte[] dataPackage) {
        if (notify == null) {
            Log.e("ECGUSBCommProtocol >>>", "btNotify is null ");
            return;
        }
        if (dataPackage == null || dataPackage.length < 6) {
            Log.w("ECGUSBCommProtocol >>>", "This is not full command");
            return;
        }
        if ((dataPackage[0] & 0xff) != 0xA0) {// head byte is not A0
            Log.w("ECGUSBCommProtocol >>>", "head byte is not A0");
            return;
        }
        int type_dataLength = dataPackage[1] & 0xff;
        int jsonLength = dataPackage.length - 3;
        // Exactly 6 bytes is an acknowledgment and is dropped before any cache or sequence change.
        if (dataPackage.length == 6) {
            Log.v("ECGUSBCommProtocol >>>", "ACK");
            return;
        }

        int seq = dataPackage[3];
        // drop the previously sent packet from the cache
        int key = dataPackage[3] & 0xff;
        // The key is the received sequence minus one, wrapping: 0x07 removes 6 and 0x00 removes
        // 255.
        if (key != 0) {
            key--;
        } else {
            key = 255;
        }

        sentPackets.remove(key);

        // pass sequence number to the next step in communication protocol
        // layer
        setSequence(seq);

        if (type_dataLength != jsonLength) {// this is fullpackage is wrong
            Log.w("ECGUSBCommProtocol >>>", "This is not full command");
            return;
        }
        if (!verifyChecksum(2, dataPackage.length - 2, dataPackage)) {
            Log.w("ECGUSBCommProtocol >>>", "checksum is wrong");
            return;
        }
        byte[] data = copyRange(6, dataPackage.length - 2, dataPackage);

        advanceSequence();

        // The sequence byte serves as the command id. A frame is delivered when it differs from
        // the last delivered one or when the last delivered type was 240. A second frame with
        // sequence 9 and type 1 is logged as a repeat.
        int cmd = dataPackage[3] & 0xff;
        if (lastType == 240 || lastCmd != cmd) {
            lastCmd = cmd;
            int type = dataPackage[5];
            type &= 0xff;
            notify.haveNewData(type, dataPackage[2] & 0xff, data);
            lastType = dataPackage[2] & 0xff;// check if repeat
        } else {
            Log.w("ECGUSBCommProtocol >>>", "repeat command");
        }
    }

    /**
     * Two-byte-length layout: byte 3 is the type, byte 4 the sequence, byte 6 the payload type,
     * and the payload runs from 7. The head and length bytes are not checked, and 7-byte frames
     * are acknowledgments.
     */
    @Override public void unPackageDataUuid(String uuid, byte[] dataPackage) {
        if (notify == null) {
            Log.e("ECGUSBCommProtocol >>>", "btNotify is null ");
            return;
        }
        if (dataPackage == null || dataPackage.length < 7) {
            Log.w("ECGUSBCommProtocol >>>", "This is not full command");
            return;
        }
        if (dataPackage.length == 7) {
            Log.v("ECGUSBCommProtocol >>>", "ACK");
            return;
        }
        int seq = dataPackage[4];
        // drop the previously sent packet from the cache
        int key = dataPackage[4] & 0xff;
        if (key != 0) {
            key--;
        } else {
            key = 255;
        }

        sentPackets.remove(key);
        // pass sequence number to the next step in communication protocol layer
        setSequence(seq);
        // A checksum failure is still reported, with type -1, so callbacks receive the corrupt
        // payload.
        if (!verifyChecksum(3, dataPackage.length - 2, dataPackage)) {
            Log.w("ECGUSBCommProtocol >>>", "checksum is wrong");
            notify.haveNewData(-1, dataPackage[3] & 0xff, copyRange(7, dataPackage.length - 2, dataPackage));
            return;
        }
        byte[] data = copyRange(7, dataPackage.length - 2, dataPackage);

        advanceSequence();

        int cmd = dataPackage[4] & 0xff;
        if (lastType == 240 || lastCmd != cmd) {
            lastCmd = cmd;
            int type = dataPackage[6] & 0xff;
            notify.haveNewData(type, dataPackage[3] & 0xff, data);
            lastType = dataPackage[3] & 0xff;// check if repeat
        } else {
            Log.w("ECGUSBCommProtocol >>>", "repeat command");
        }
    }

    /**
     * Adds another callback to the same notifier rather than replacing the existing ones.
     */
    @Override public void setInsSet(NewDataCallback cb) {
        this.notify.attach(cb);
    }

    /**
     * 字节数组转16进制字符串
     */
    public String Bytes2HexString(byte[] b) {
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            // Pads single digits, so 0x0A becomes "0A".
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            // Every byte is followed by a space, so {0x0A, 0xFF} yields "0A FF " and an empty
            // array yields "".
            ret += hex.toUpperCase(Locale.US) + " ";
        }
        return ret;
    }
}
