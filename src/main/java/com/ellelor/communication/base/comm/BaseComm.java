/*
 * An instance may serve one link or many, which is why most calls take a mac. A protocol added
 * here gets that device's inbound data until it is removed, and disconnect() with no mac closes
 * every link.
 */
package com.ellelor.communication.base.comm;

import android.content.Context;

import com.ellelor.communication.base.protocol.BaseCommProtocol;

/**
 * A transport (BLE, USB, ...). Outbound frames go through sendData; inbound frames are handed to the
 * protocol registered for the device: unPackageData for framed data, unPackageDataUuid for data
 * read from or pushed by a characteristic (the "continue" protocols).
 */
public interface BaseComm {

    void sendData(String mac, byte[] data);

    void sendData(String mac, String requestType, byte[] data);

    Context getContext();

    void addCommNotify(String mac, BaseCommProtocol protocol);

    void addCommContinueNotify(String mac, BaseCommProtocol protocol);

    /** For a transport that serves one device only. */
    void addCommNotify(BaseCommProtocol protocol);

    void removeCommNotify(String mac);

    void removeCommNotify(BaseCommProtocol protocol);

    void disconnect(String mac);

    void disconnect();
}
