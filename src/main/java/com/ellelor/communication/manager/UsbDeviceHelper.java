/*
 * Looks through the attached USB devices and returns the first one whose reported product name
 * contains a given text.
 */
package com.ellelor.communication.manager;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Finds an attached cable device among the USB devices, by the product name it reports.
 */
class UsbDeviceHelper {

    private static UsbDevice find(Context context, String name) {
        // With no USB service, the result is null, as if nothing were attached.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return null;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            String productName = device.getProductName();
            // The match is a substring test, and the map gives no set order, so with two matching
            // devices either one may be returned; a device that reports no product name is
            // skipped.
            if (productName != null && productName.contains(name)) {
                return device;
            }
        }
        return null;
    }

    static UsbDevice findEcg3Device(Context context) {
        return find(context, "ECG");
    }

    static UsbDevice findBp3mDevice(Context context) {
        return find(context, "BP3M");
    }
}
