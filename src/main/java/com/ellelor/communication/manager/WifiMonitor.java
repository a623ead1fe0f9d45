/*
 * Forwards WifiUtil search replies to whichever listener is set at that moment. There is one
 * shared instance. It registers with WifiUtil once, in its constructor, so swapping the listener
 * never needs a new registration.
 */
package com.ellelor.communication.manager;

/**
 * Watches the WiFi network for HS5 scales during a discovery: start() and stop() run WifiUtil's UDP
 * search, and each reply goes to the listener with the scale's serial number (its mac) and data.
 */
class WifiMonitor {

    interface Listener {
        void onDataReceived(String serialNumber, byte[] idData);
    }

    private static final WifiMonitor INSTANCE = new WifiMonitor();

    /**
     * Volatile because it is set by the discovery code and read on the thread that delivers
     * WifiUtil's replies.
     */
    private volatile Listener listener;

    private WifiMonitor() {
        WifiUtil.getInstance().addListener(new WifiUtil.WifiSearchListener() {
            @Override
            public void onDeviceFound(String mac, byte[] data) {
                // The value is read once into a local, so a listener cleared between the null
                // check and the call cannot cause a null call; while no listener is set, replies
                // are dropped.
                Listener current = listener;
                if (current != null) {
                    current.onDataReceived(mac, data);
                }
            }
        });
    }

    static WifiMonitor getInstance() {
        return INSTANCE;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    void start() {
        WifiUtil.getInstance().startDiscovery2();
    }

    void stop() {
        WifiUtil.getInstance().stopDiscovery2();
    }
}
