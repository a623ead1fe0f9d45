/*
 * Implemented by instruction sets to receive decoded payloads from the framing layer, in one of
 * two forms depending on the protocol.
 */
package com.ellelor.communication.base.comm;

/**
 * Receives unpacked device data: haveNewData(command, sequence or 0, payload) from the framed
 * protocols, haveNewDataUuid(characteristic uuid, value) from the characteristic ones.
 */
public interface NewDataCallback {

    void haveNewData(int command, int sequence, byte[] data);

    void haveNewDataUuid(String uuid, byte[] data);
}
