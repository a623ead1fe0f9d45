/*
 * Process-wide registry that maps a device's mac to its upgrade control, reached through the
 * single static instance. Entries are added, replaced or removed with setUpDeviceControl.
 */
package com.ellelor.communication.control;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The upgrade controls of the connected devices, one per mac.
 */
public class UpgradeControl {

    private static final UpgradeControl INSTANCE = new UpgradeControl();

    /**
     * A ConcurrentHashMap rejects null keys, so setUpDeviceControl with a null mac throws
     * NullPointerException.
     */
    private final Map<String, UpDeviceControl> controls = new ConcurrentHashMap<>();

    public static UpgradeControl getInstance() {
        return INSTANCE;
    }

    /** Null when the device has no upgrade control. */
    public UpDeviceControl getUpDeviceControl(String mac, String type) {
        return mac == null ? null : controls.get(mac);
    }

    /** A null control removes the device's entry. */
    public void setUpDeviceControl(String mac, UpDeviceControl control) {
        if (control == null) {
            controls.remove(mac);
        } else {
            controls.put(mac, control);
        }
    }
}
