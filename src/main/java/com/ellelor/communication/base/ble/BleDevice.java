/*
 * Wraps one BluetoothGatt, fixed at construction, with mutable connection state: a Status that
 * starts at NotConnected, a ready flag kept apart from that status, and a public retryCount
 * starting at 0 that callers update directly.
 */
package com.ellelor.communication.base.ble;

import android.bluetooth.BluetoothGatt;

class BleDevice {
    private final BluetoothGatt gatt;

    public enum Status {
        NotConnected,
        Connecting,
        Connected,
        Disconnected,
    }

    private Status status;

    BleDevice(BluetoothGatt gatt) {
        this.gatt = gatt;
        this.status = Status.NotConnected;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    private boolean ready = false;
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    BluetoothGatt getGatt() {
        return gatt;
    }

    public boolean isReady() {
        return ready;
    }

    public int retryCount = 0;
}
