/*
 * Holds the mac, IDPS and IP address of one discovered scale, each filled by its own setter.
 */
package com.ellelor.communication.base.wifi;

import com.ellelor.communication.utils.IDPS;

/**
 * An HS5 scale found on the WiFi network.
 */
public class Hs5Device {

    private String mac;
    private IDPS idps;
    private String ip;

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setIdps(IDPS idps) {
        this.idps = idps;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
