/*
 * Splits raw USB chunks into frames: bytes go onto a queue that persists across calls, and each
 * complete frame goes to the registered protocol. The protocol must be set with addBtCommProtocol
 * first, because its isIdentified() picks the format. Once identified, frames start with 0xC0 and
 * a two-byte length; before that, they start with 0xA0 and a one-byte length. Without a protocol
 * the call throws inside, and the exception is only logged, so the chunk is lost.
 */
package com.ellelor.communication.base.usb;

import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.utils.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class UsbUnpackageData {

    private Queue<Byte> byteQueue = new LinkedList<Byte>();
    private BaseCommProtocol protocol;
    private byte[] buf = new byte[64];
    private byte[] frameData;
    /**
     * Set once the 0xA0 head has been removed, so a later pass, which sees the length byte at the
     * front, still treats it as the same frame.
     */
    private boolean inFrame = false;
    /**
     * Payload length of the 0xC0 frame being waited for. Zero means it is read again from the
     * queue head.
     */
    int uuidPayloadLength=0;

    UsbUnpackageData() {
    }

    public void addBtCommProtocol(BaseCommProtocol protocol) {
        this.protocol = protocol;
    }

    public void addReadUsbData(byte[] data, int length) {
        try {
            if(protocol.isIdentified()) {
                for (int i = 0; i < length; i++) {
                    byteQueue.offer(data[i]);
                }
                // Parses again while a pass removed bytes and some remain, so a chunk holding
                // several frames is fully split. It stops when a pass waits for more data or the
                // queue empties.
                int before;
                do {
                    before = byteQueue.size();
                    parseUuidFrame(data);
                } while (byteQueue.size() > 0 && byteQueue.size() < before);
            }else {
                // The parser runs count+1 times, three more than the number of 0xA0 bytes in the
                // chunk; two heads give five passes. Extra passes return early on a short queue.
                int count=2;
                for (int i = 0; i < length; i++) {
                    if (data[i] == (byte) 0xa0)
                        count++;
                    byteQueue.offer(data[i]);
                }
                for (int i = 0; i <= count; i++) {
                    parseStandardFrame();
                }
            }

        } catch (Exception e) {
            Log.w("UsbUnpackageData", "uncaughtException:" + e.toString());
        }


    }

    private void parseStandardFrame(){
        // HEAD + LENGTH(PAYLOADLENGTH + 3) + TYPE
        if (byteQueue.size() < 6) {
            return;
        }
        // check frame head
        int head = byteQueue.peek() & 0xFF;
        if (0xa0 == head) {
            inFrame = true;
            byteQueue.poll();
        }
        // Outside a frame, bytes before the next 0xA0 are dropped one per pass.
        if (!inFrame) {
            byteQueue.poll();
            return;
        }
        // get length
        int length = byteQueue.peek() & 0xff;
        // The frame is the head, the length byte and length+1 more bytes. For example, a length
        // byte of 5 gives an 8-byte frame and needs 7 queued bytes after the head.
        int frameLength = length + 3;
        if (byteQueue.size() < length + 2) {
            return;
        }
        byte buf[] = new byte[frameLength];
        buf[0] = (byte) 0xa0;
        for (int i = 1; i < frameLength; i++) {
            Byte poll = byteQueue.poll();
            if (poll != null) {
                buf[i] = poll.byteValue();
            }
        }
        // A length byte of 0 makes a 3-byte frame, which is consumed but not delivered, and
        // inFrame stays set.
        if (buf.length <= 3) {
            return;
        }
        frameData = new byte[buf.length];
        for (int i = 0; i < buf.length; i++) {
            frameData[i] = buf[i];
        }

        inFrame = false;

        if (protocol != null) {
            protocol.unPackageData(frameData);
        }

    }

    /**
     * Takes at most one 0xC0 frame off the queue. The header is 0xC0 plus a big-endian 16-bit
     * length n, followed by n+1 bytes, so the frame is n+4 bytes.
     */
    private synchronized void parseUuidFrame(byte[] data) {
        // A queue that does not start with 0xC0 is discarded entirely; a shorter one waits for
        // more data.
        if (byteQueue.isEmpty() || byteQueue.peek() != (byte) 0xC0) {
            byteQueue.clear();
            return;
        }
        if (byteQueue.size() < 7) {
            return;
        }
        if (uuidPayloadLength == 0) {
            // The length is taken from the header at the front of the queue.
            Iterator<Byte> it = byteQueue.iterator();
            it.next();
            // Peeks at bytes two and three without removing them. For example, 0x00 0x05 gives 5,
            // so 9 bytes must be queued.
            uuidPayloadLength = ((it.next() & 0xFF) << 8) + (it.next() & 0xFF);
        }
        if (uuidPayloadLength + 4 > byteQueue.size()) {
            return;
        }
        byteQueue.poll();
        byte b2 = byteQueue.poll().byteValue();
        byte b3 = byteQueue.poll().byteValue();

        uuidPayloadLength = ((b2 & 0xFF) << 8) + (b3 & 0xFF);
        // Frames shorter than 7 bytes are dropped whole.
        if (uuidPayloadLength + 4 < 7) {
            for (int i = 0; i < uuidPayloadLength + 1; i++) {
                byteQueue.poll();
            }
            uuidPayloadLength = 0;
            Log.e("UsbUnpackageData", "length error");
            return;
        }
        if (uuidPayloadLength + 1 > byteQueue.size()) {
            // incomplete frame: put the header back in front of the remaining bytes
            int size = byteQueue.size();
            byte[] array = new byte[size + 3];
            array[0] = (byte) 0xC0;
            array[1] = b2;
            array[2] = b3;
            int index = 3;
            while (byteQueue.size() > 0) {
                array[index++] = byteQueue.poll().byteValue();
            }
            byteQueue.clear();
            for (byte b : array) {
                byteQueue.offer(b);
            }
            Log.e("UsbUnpackageData", "length error");
            return;
        }

        // Rebuilds the full frame, header included, before delivery and resets the length, so the
        // next pass reads a fresh header.
        byte[] buf = new byte[uuidPayloadLength + 4];
        buf[0] = (byte) 0xC0;
        buf[1] = b2;
        buf[2] = b3;
        for (int i = 3; i < buf.length; i++) {
            buf[i] = byteQueue.poll().byteValue();
        }

        uuidPayloadLength = 0;

        if (protocol != null) {
            protocol.unPackageDataUuid(null, buf);
        }
    }
}
