/*
 * Reports whether one device is upgrading and asks it to stop, looking up that device's
 * UpDeviceControl by mac and type through the UpgradeControl singleton on every call. A device
 * with no control counts as not upgrading, and a stop request for it does nothing.
 */
package com.ellelor.communication.manager;

import com.ellelor.communication.control.UpDeviceControl;
import com.ellelor.communication.control.UpgradeControl;

/**
 * Firmware upgrades of the connected devices, through each device's UpDeviceControl.
 */
public class iHealthDevicesUpgradeManager {

    private static final iHealthDevicesUpgradeManager INSTANCE = new iHealthDevicesUpgradeManager();

    public static iHealthDevicesUpgradeManager getInstance() {
        return INSTANCE;
    }

    public boolean isUpgradeState(String mac, String type) {
        UpDeviceControl control = UpgradeControl.getInstance().getUpDeviceControl(mac, type);
        return control != null && control.isUpgradeState();
    }

    public void stopUpgrade(String mac, String type) {
        UpDeviceControl control = UpgradeControl.getInstance().getUpDeviceControl(mac, type);
        if (control != null) {
            control.stopUpgrade();
        }
    }
}
