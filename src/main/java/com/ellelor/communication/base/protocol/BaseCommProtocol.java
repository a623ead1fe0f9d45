/*
 * Common interface for the framing layers. Instruction sets call packageData* to send, transports
 * call unPackageData* with what they receive, and setInsSet picks the callback that gets the
 * decoded payloads.
 */
package com.ellelor.communication.base.protocol;

import com.ellelor.communication.base.comm.NewDataCallback;

/**
 * Framing between an instruction set and its transport: packageData* frame outbound payloads,
 * unPackageData* take inbound frames and hand the payloads to the instruction set.
 */
public interface BaseCommProtocol {

    void packageData(byte[] data);

    void packageData(String mac, byte[] data);

    /** An acknowledgement frame. */
    void packageDataAsk(byte[] data);

    void packageDataFinish();

    void unPackageData(byte[] data);

    void unPackageDataUuid(String uuid, byte[] data);

    boolean isIdentified();

    void destroy();

    void setInsSet(NewDataCallback callback);
}
