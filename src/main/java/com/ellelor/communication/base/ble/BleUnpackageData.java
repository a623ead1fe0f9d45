/*
 * Turns raw BLE packets into payloads and hands each one to a NewDataCallback, together with a
 * type code read from byte 5. unPackageData treats byte 2 as a header. Values 0x00 and 0xf0 mark
 * single-packet frames, deduplicated by the id in byte 3. Other values below 0xa0 give a
 * multi-packet count (high nibble plus one) and a position (low nibble). For these, checkState,
 * buildSequence and storePacket share expectedIds, receivedPackets and packageType, and
 * deliverAssembled joins the stored pieces once every expected id has arrived. addBleCommCallback
 * must be called before data arrives.
 */
package com.ellelor.communication.base.ble;

import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class BleUnpackageData {

    /**
     * Payload slices of the current multi-packet sequence, keyed by the id from byte 3.
     */
    private final Map<Integer, byte[]> receivedPackets = new HashMap<Integer, byte[]>();
    private NewDataCallback callback;
    /**
     * Ids of the current sequence in assembly order; stays null until the first multi-packet frame
     * arrives.
     */
    private int[] expectedIds = null;

    /**
     * Starts at -1, which no byte-3 id (0 to 255) can equal, so the first single-packet frame is
     * never taken as a repeat.
     */
    private int lastSequence = -1;
    private int packageType;

    public BleUnpackageData() {
        receivedPackets.clear();
    }

    public void addBleCommCallback(NewDataCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns 101 when no sequence exists yet, 103 when the id belongs to the current sequence,
     * and 102 otherwise.
     */
    private int checkState(int index) {
        if (expectedIds == null) {
            return 101;//重置
        }
        for (int seq : expectedIds) {
            if (seq == index) {
                return 103;//当前ID在序列中
            }
        }
        return 102;//当前ID是一个新的包序列ID
    }

    /**
     * Ids in a sequence step by 2 modulo 256, and the given id lands at index count-1-position.
     * Example: count 3, position 0, id 10 gives [6, 8, 10]; position 2, id 6 gives the same array;
     * id 1 at position 0 wraps to [253, 255, 1].
     */
    private void buildSequence(int count, int position, int id) {
        expectedIds = null;
        expectedIds = new int[count];
        expectedIds[position] = id;

        // 构建前面的id
        for (int i = 0; i <= count - position - 1; i ++) {
            int front_value = id - (2 * (count - position - 1 - i));
            if (front_value < 0) {
                front_value += 256;
            }
            expectedIds[i] = front_value;
        }

        // 构建后面的id
        int post = count - position - 1;
        for (int i = post + 1; i < count; i ++) {
            int post_value = id + (2 * (i - post));
            if (post_value > 255) {
                post_value -= 256;
            }
            expectedIds[i] = post_value;
        }
    }

    private void initSequence(int count, int position, int id) {
        expectedIds = new int[count];

        buildSequence(count, position, id);
    }

    /**
     * Returns without calling back if any expected id has no slice; otherwise it copies the slices
     * in expectedIds order.
     */
    private void deliverAssembled() {
        for (int i = 0; i < expectedIds.length; i += 1) {
            if (receivedPackets.get(expectedIds[i]) == null) {
                Log.w("AndroidBle_Unpackage","incomplete sequence");
                return;
            }
        }
        int length = 0;
        for (Map.Entry<Integer, byte[]> entry : receivedPackets.entrySet()) {
            length += entry.getValue().length;
        }

        byte[] assembled = new byte[length];
        int position = 0;
        for (int i = 0; i < expectedIds.length; i += 1) {
            int index = expectedIds[i];
            byte[] bytes = receivedPackets.get(index);
            for (int j = 0; j < bytes.length; j += 1) {
                assembled[position] = bytes[j];
                position += 1;
            }
        }

        // The map is not cleared here, so a repeated id of this sequence is ignored by storePacket
        // until a new sequence id arrives.
        callback.haveNewData(packageType , 0, assembled);
    }

    private void storePacket(int count, int position, int id, byte[] data) {
        byte[] portion;
        byte[] temp = receivedPackets.get(id);
        // A duplicate id is dropped so a resent packet cannot overwrite or double a slice.
        if (temp != null) {
            return;
        }

        // The packet at position count-1 is first in assembly order and carries the type byte at
        // index 5, so its header is cut with 6 instead of 5.
        if (count - 1 == position) {
            if (data.length < 6) {
                Log.w("AndroidBle_Unpackage","invalid packet length");
                return;
            }
            packageType = 0xff & (int)data[5];
            portion = ByteBufferUtil.bytesCuttForProductProtocol(6, data);
        } else {
            portion = ByteBufferUtil.bytesCuttForProductProtocol(5, data);
        }
        receivedPackets.put (id, portion);
        // Delivery is tried as soon as the slice count matches; deliverAssembled still checks each
        // expected id.
        if (receivedPackets.size() == count) {
            deliverAssembled();
        }
    }

    /**
     * 解析数据
     */
    public synchronized void unPackageData(byte[] data){
        // Bytes 2 and 3 are read unconditionally, so shorter frames are rejected.
        if (data == null || data.length < 4) {
            Log.w("AndroidBle_Unpackage","invalid packet length");
            return;
        }
        // Example: byte 0x21 gives head 2, count 3 and position 1.
        int pType = 0xff & (int)data[2];
        int head = pType >> 4;
        int position = pType & 0x0f;
        int count = head + 1;
        int id = 0xff & (int) data[3];

        int data_type ;
        int state;
        byte[] bleData;
        NewDataCallback tmpcallback;
        // 0x00 and 0xf0 are matched as whole bytes, so 0xf0 is never treated as a 16-packet
        // sequence.
        switch(pType){
            //老产品00
            case 0x00:
                if (data.length < 6) {
                    Log.w("AndroidBle_Unpackage","invalid packet length");
                    return;
                }
                data_type = 0xff & (int)data[5];
                int bleDataId = 0xff & (int)data[3];
                //收包去重逻辑
                if(bleDataId != lastSequence){
                    lastSequence = bleDataId;
                    bleData = ByteBufferUtil.bytesCuttForProductProtocol(6, data);
                    tmpcallback = callback;
                    // The second callback argument is 0 here, while the 0xf0 branch passes the
                    // sequence id.
                    tmpcallback.haveNewData(data_type,0,bleData);
                }else{
                    Log.w("AndroidBle_Unpackage","repeat command");
                }
                break;
            //以前的包f0
            case 0xf0:
                if (data.length < 6) {
                    Log.w("AndroidBle_Unpackage","invalid packet length");
                    return;
                }
                data_type = 0xff & (int)data[5];
                int bleDataSeq = 0xff & (int)data[3];
                //收包去重逻辑
                if(bleDataSeq != lastSequence){
                    lastSequence = bleDataSeq;
                    bleData = ByteBufferUtil.bytesCuttForProductProtocol(6, data);
                    tmpcallback = callback;
                    tmpcallback.haveNewData(data_type,lastSequence,bleData);
                }else{
                    Log.w("AndroidBle_Unpackage","repeat command");
                }
                break;
            //分包协议,低于a0
            default:
                // Other header values of 0xa0 and above are dropped without a log.
                if (pType < 0xa0) {
                    // Rejects headers such as 0x12, where position 2 is outside count 2.
                    if (position >= count) {
                        Log.w("AndroidBle_Unpackage","invalid packet position");
                        return;
                    }
                    state = checkState(id);
                    switch (state) {
                        case 101:
                            // 重置
                            initSequence(count, position, id);
                            break;
                        case 102:
                            // 新的包
                            packageType = 0;
                            receivedPackets.clear();
                            initSequence(count, position, id);
                            break;
                        // Known id: go straight to storePacket, which drops it if it is already
                        // stored.
                        case 103:
                            break;
                        default:
                            return;
                    }

                    storePacket(count, position, id, data);
                }
                break;
        }

    }
}
