/*
 * Fans each unpacked frame out to a list of callbacks that may still be attached while frames are
 * being delivered.
 */
package com.ellelor.communication.base.comm;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Relays each unpacked frame to every attached callback; a callback attached twice hears it once.
 */
public class DataNotifyImpl implements DataNotify {

    /**
     * Copy-on-write, so haveNewData iterates a snapshot: attaching during a delivery neither
     * throws nor reaches the frame already in flight.
     */
    private final CopyOnWriteArrayList<NewDataCallback> callbacks = new CopyOnWriteArrayList<>();

    @Override
    public void attach(NewDataCallback callback) {
        // Null callbacks are ignored rather than stored.
        if (callback != null) {
            callbacks.addIfAbsent(callback);
        }
    }

    @Override
    public void haveNewData(int command, int sequence, byte[] data) {
        for (NewDataCallback callback : callbacks) {
            callback.haveNewData(command, sequence, data);
        }
    }
}
