/*
 * Builds a UsbDevice with one configuration that holds one vendor-specific interface, with a bulk
 * OUT and a bulk IN endpoint. It registers the device with Robolectric's shadow UsbManager, so app
 * code that lists USB devices sees it attached. Constructing it is all a test has to do; device is
 * kept for tests that need to refer to the device.
 */
package com.ellelor.families;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Stands in for the ECG3 recorder on its USB cable: plugged into this machine's (Robolectric's) USB
 * host, it shows as the device "ECG3 cable" with a vendor-specific interface of two bulk endpoints
 * (out 0x01, in 0x81, 64-byte packets), which the SDK's discovery finds by its product name and its
 * Ecg3Usb link claims. Robolectric's USB connection carries data outward only, so the recorder
 * answers nothing; the ECG3 USB control stops at its native library before any exchange.
 */
public class UsbEcg3 {

	public final UsbDevice device;

	public UsbEcg3(Context context) {
		// Interface 0 with no subclass or protocol; its endpoints are set next.
		UsbInterface bulk = new UsbInterface(0, 0, "ECG3 data", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		bulk.setEndpoints(new UsbEndpoint[]{
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "ECG3", 0, 50);
		configuration.setInterfaces(new UsbInterface[]{bulk});
		// The builder's serial and the reader's getSerial both give "0001", so the serial reads
		// the same whichever way code asks for it.
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x10c4, 0xea60, 0, 0, 0, "Stand-in", "ECG3 cable", "1.0",
				new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		// The second argument gives the app permission for the device, so access checks pass
		// without a permission dialog.
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
	}
}
