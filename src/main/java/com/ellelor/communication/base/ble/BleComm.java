package com.ellelor.communication.base.ble;

import java.util.UUID;

/**
 * The GATT side of a BLE transport.
 */
public interface BleComm {

    /**
     * Subscribes to the characteristics first and second (either may be null) of the service:
     * indications when indicate is set, notifications otherwise. Each subscription that succeeds is
     * reported to the device's continue protocol as unPackageDataUuid(characteristic, null); later
     * values come the same way with their data. The characteristics of infoService are read and
     * reported too.
     */
    void getService(String mac, String service, String first, String second, String infoService, boolean indicate);

    /** Reads one characteristic; false when the device or characteristic is not there. */
    boolean Obtain(String mac, UUID service, UUID characteristic);

    /** Starts or stops the scan for advertising devices, reported through BtleCallback.onScanResult. */
    void scan(boolean start);
}
