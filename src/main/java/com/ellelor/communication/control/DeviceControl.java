/*
 * Lifecycle of one device's link: init starts the session, while disconnect and destroy end it.
 */
package com.ellelor.communication.control;

/**
 * The control of one connected device, made by iHealthDevicesManager once the link is up.
 */
public interface DeviceControl {

    /** Starts the device session (identification), which ends in the connected state. */
    void init();

    void disconnect();

    void destroy();
}
