package com.ellelor.communication.manager;

import java.util.Map;

/**
 * Every method has an empty body, so a subclass overrides only the events it needs. The overloads
 * with and without manufacturerData are separate methods, and overriding one leaves the other a
 * no-op. The keys of manufacturerData are the constants in iHealthDevicesIDPS, and the values are
 * typed as Object, so the caller casts them.
 */
public abstract class iHealthDevicesCallback {
    /**
     * 
     * @param mac
     * @param deviceType
     * @param rssi
     * @param manufacturerData
     *            the value for iHealthDevicesIDPS; <br/>
     *            key is iHealthDevicesIDPS.SYSTEMID; <br/>
     *            key is iHealthDevicesIDPS.MODENUMBER; <br/>
     *            key is iHealthDevicesIDPS.SERIALNUMBER; <br/>
     *            key is iHealthDevicesIDPS.FIRMWAREVERSION; <br/>
     *            key is iHealthDevicesIDPS.HARDWAREVERSION; <br/>
     *            key is iHealthDevicesIDPS.BLEFIRMWAREVERSION; <br/>
     *            key is iHealthDevicesIDPS.MANUFACTURER; <br/>
     *            key is iHealthDevicesIDPS.REGULATORYCERTIFICATION; <br/>
     *            key is iHealthDevicesIDPS.PROTOCOLSTRING; <br/>
     *            key is iHealthDevicesIDPS.ACCESSORYNAME; <br/>
     */
    public void onScanDevice(String mac, String deviceType, int rssi,Map<String, Object> manufacturerData) {
    }
    
    /**
     * 
     * @param mac
     * @param deviceType
     * @param rssi
     */
    public void onScanDevice(String mac, String deviceType,int rssi) {
    }

    /**
     * 
     * @param mac
     * @param deviceType
     * @param status
     * @param errorID
     */
    public void onDeviceConnectionStateChange(String mac, String deviceType,int status, int errorID) {
    }

    /**
     * 
     * @param mac
     * @param deviceType
     * @param status
     * @param errorID
     * @param manufacturerData
     *            the value for iHealthDevicesIDPS; <br/>
     *            key is iHealthDevicesIDPS.SYSTEMID; <br/>
     *            key is iHealthDevicesIDPS.MODENUMBER; <br/>
     *            key is iHealthDevicesIDPS.SERIALNUMBER; <br/>
     *            key is iHealthDevicesIDPS.FIRMWAREVERSION; <br/>
     *            key is iHealthDevicesIDPS.HARDWAREVERSION; <br/>
     *            key is iHealthDevicesIDPS.BLEFIRMWAREVERSION; <br/>
     *            key is iHealthDevicesIDPS.MANUFACTURER; <br/>
     *            key is iHealthDevicesIDPS.REGULATORYCERTIFICATION; <br/>
     *            key is iHealthDevicesIDPS.PROTOCOLSTRING; <br/>
     *            key is iHealthDevicesIDPS.ACCESSORYNAME; <br/>
     */
    public void onDeviceConnectionStateChange(String mac, String deviceType,int status, int errorID,Map manufacturerData) {
    }

    /**
     * the device notify message
     * 
     * @param mac
     * @param deviceType
     * @param action
     *            the action in device.
     * @param message
     *            in different device, the message is different.
     */
    public void onDeviceNotify(String mac, String deviceType, String action,
            String message) {
    }

    /**
     * Called with the user's status.
     */
    public void onUserStatus(String userStatue, int userstatus) {
    }

    /**
     * Called when scanning fails.
     */
    public void onScanError(String mac, long errorID) {
    }
    
    /**
     * Takes no arguments, unlike onScanError. It is empty by default like every other method here,
     * so ignoring it needs no override.
     */
    public void onScanFinish(){
    }
}
