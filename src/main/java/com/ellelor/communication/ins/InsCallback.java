package com.ellelor.communication.ins;

/**
 * Events of an instruction set, up to the manager, which passes them to the client callbacks
 * (iHealthDevicesCallback.onDeviceNotify) and to the device's command queue.
 */
public interface InsCallback {

    /** A result or event; it also ends a queued command that waits for this action. */
    void onNotify(String mac, String type, String action, String message);

    /** A result that goes to the clients only, not to the command queue. */
    void onNotifyDirect(String mac, String type, String action, String message);

    /**
     * The command that waits for this action is done as soon as it is sent; its answer, if any,
     * comes later.
     */
    void onAction(String action);
}
