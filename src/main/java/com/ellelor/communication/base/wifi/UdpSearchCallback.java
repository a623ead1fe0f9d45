/*
 * Callback interface through which each received UDP discovery reply is handed on.
 */
package com.ellelor.communication.base.wifi;

/**
 * Receives each UDP reply to the discovery probe.
 */
public interface UdpSearchCallback {

    void searchUdpNotify(byte[] response);
}
