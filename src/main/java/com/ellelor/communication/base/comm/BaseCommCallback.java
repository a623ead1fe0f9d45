/*
 * Single callback through which the connection layer reports each change in a device's link, with
 * its type, an error id and any IDPS data.
 */
package com.ellelor.communication.base.comm;

import java.util.Map;

/**
 * Connection state of a device, up to the manager. Status as iHealthDevicesManager.DEVICE_STATE_*:
 * 1 connected, 2 disconnected. manufacturerData holds the IDPS values keyed as iHealthDevicesIDPS, or
 * is null.
 */
public interface BaseCommCallback {

    void onConnectionStateChange(String mac, String type, int status, int errorId, Map manufacturerData);
}
