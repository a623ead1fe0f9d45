/*
 * Every registered instance receives each event from AndroidBle, on whatever thread Android
 * delivers it, so an implementation must not assume the main thread.
 */
package com.ellelor.communication.base.ble;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Events of the Android BLE stack, as AndroidBle passes them on.
 */
public interface BtleCallback {

    /** state and status as BluetoothGattCallback.onConnectionStateChange gives them. */
    void onConnectionStateChange(BluetoothDevice device, int state, int status);

    /** scanRecord: the advertised service uuids, in the full 128-bit form, comma-separated. */
    void onScanResult(BluetoothDevice device, int rssi, String scanRecord, Map<String, Object> extras);

    void onScanError(String error, long code);

    void onServicesDiscovered(BluetoothDevice device, List<UUID> uuids, int status);

    /** The services are set up (subscriptions and device information read); the link is usable. */
    void onServicesObtain();

    void onCharacteristicChanged(BluetoothDevice device, byte[] data);

    /**
     * Sent for failed reads too, with status as given; service is the uuid of the characteristic's
     * service.
     */
    void onCharacteristicRead(byte[] value, UUID service, int status);
}
