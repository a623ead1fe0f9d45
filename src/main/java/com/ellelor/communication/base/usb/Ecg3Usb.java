/*
 * Drives a USB device through one bulk IN and one bulk OUT endpoint. It runs as a thread whose
 * read loop hands each packet to a UsbUnpackageData, which rebuilds frames for the protocol
 * registered through addCommNotify(protocol). The constructor finds and claims the interface
 * straight away, and start() begins reading. sendData writes on the caller's thread. Read and
 * write exceptions and every disconnect call go through close(), which frees the connection and
 * reports the state change to the callback at most once.
 */
package com.ellelor.communication.base.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

public class Ecg3Usb extends Thread implements BaseComm {
    /**
     * When true, each packet read and each command sent is logged as hex.
     */
    private boolean debugLogging = false;
    private Context context = null;
    private UsbDevice usbDevice = null;
    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;
    private UsbInterface usbInterface = null;
    private UsbDeviceConnection usbConnection = null;
    /**
     * Lets close() report the disconnection once, even when both the read thread and a disconnect
     * call reach it.
     */
    private boolean closed = false;
    private BaseCommCallback callback = null;
    /**
     * Sized to the IN endpoint's max packet size, so one bulkTransfer fills it with at most one
     * packet; it stays null if no interface matched.
     */
    private byte[] readBuffer = null;
    private int readLength;
    private String macAddress;
    private String deviceType;
    private UsbUnpackageData unpackager;

    public Ecg3Usb(Context context, String macAddress, String deviceType, UsbDevice usbDevice, BaseCommCallback callback) {
        super();
        this.context = context;
        this.usbDevice = usbDevice;
        this.callback = callback;
        this.macAddress = macAddress;
        this.deviceType = deviceType;
        this.unpackager = new UsbUnpackageData();
        openUsbInterface();
    }

    /**
     * Takes the first interface, in index order, that has id 0 or vendor-specific class 255 and
     * has both a bulk IN and a bulk OUT endpoint. It then opens the device and force-claims that
     * interface. A candidate that lacks either endpoint has its fields reset, so the next
     * interface starts clean.
     */
    private void openUsbInterface() {

        int interfaceCount = usbDevice.getInterfaceCount();

        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface ui = usbDevice.getInterface(i);
            if (ui.getId() == 0 || 255 == ui.getInterfaceClass()) {
                int endpointCount = ui.getEndpointCount();
                for (int j = 0; j < endpointCount; j++) {
                    UsbEndpoint ep = ui.getEndpoint(j);
                    // Type 2 is a bulk endpoint. If several bulk endpoints share a direction, the
                    // last one found is kept.
                    if (ep.getType() == 2) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            outEndpoint = ep;
                        } else {
                            inEndpoint = ep;
                        }
                    }
                }
                if (inEndpoint == null || outEndpoint == null) {
                    Log.w("Ecg3Usb", "endpoint is null\n");
                    inEndpoint = null;
                    outEndpoint = null;
                    usbInterface = null;
                    continue;
                } else {
                    Log.v("Ecg3Usb", "endpoint out: " + outEndpoint + ",endpoint in: " + inEndpoint);

                    usbInterface = ui;
                    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    usbConnection = usbManager.openDevice(usbDevice);

                    // A failed claim is only logged, and the connection is kept and used anyway.
                    if (usbConnection.claimInterface(ui, true) != true)
                        Log.w("Ecg3Usb", "could not claim interface!");
                    break;
                }
            }
        }

        // usbConnection is set only when an interface matched. Otherwise the first read or send
        // throws and leads into close().
        if (usbConnection != null) {
            Log.v("Ecg3Usb", "mUsbInterface.toString() " + usbInterface.toString());
            readBuffer = new byte[inEndpoint.getMaxPacketSize()];
        }
    }

    /**
     * Synchronized because the read thread and the callers of sendData or disconnect can all call
     * it. Later calls find a null connection, and closed skips the callback.
     */
    public synchronized void close() {
        if (usbConnection != null) {
            if (usbConnection.releaseInterface(usbInterface) != true) {
                Log.w("Ecg3Usb", "could not release interface!");
            }
            usbConnection.close();
        }
        usbConnection = null;
        inEndpoint = null;
        outEndpoint = null;
        usbInterface = null;

        Log.v("Ecg3Usb", "flag = " + closed);
        if (closed == false) {
            closed = true;
            notifyConnectionState();
        }
    }

    private void notifyConnectionState() {
        callback.onConnectionStateChange(macAddress, deviceType, 2, 0, null);
    }

    @Override
    public void run() {

        // Loops until an exception. A read that times out after 5000 ms returns a negative length
        // and is skipped, so an idle device keeps the thread alive. Once close() nulls the
        // connection, the next read throws and the thread ends.
        while (true) {
            try {
                readLength = usbConnection.bulkTransfer(inEndpoint, readBuffer, readBuffer.length, 5000);
                if (readLength > 0) {
                    if (debugLogging)
                        Log.p("Ecg3Usb", Log.Level.VERBOSE, "Read", readLength, ByteBufferUtil.Bytes2HexString(readBuffer, readLength));

                    // Only the first readLength bytes are valid, because the buffer is reused for
                    // the next read.
                    unpackager.addReadUsbData(readBuffer, readLength);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("Ecg3Usb", "Read() -- Exception: " + e);
                close();
                return;
            }
        }
    }

    /**
     * Blocking write with a 5000 ms timeout. mac is only logged, and the transfer result is
     * ignored, so only an exception calls close().
     */
    @Override
    public void sendData(String mac, byte[] command) {

        try {
            if (debugLogging)
                Log.p("Ecg3Usb", Log.Level.VERBOSE, "sendData", mac, ByteBufferUtil.Bytes2HexString(command, command.length));
            usbConnection.bulkTransfer(outEndpoint, command, command.length, 5000);
        } catch (Exception e) {
            Log.w("Ecg3Usb", "sendData() -- IOException: " + e);
            close();
        }
    }

    @Override
    public void sendData(String mac, String requestType, byte[] command) {

    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void addCommNotify(String deviceMac, BaseCommProtocol protocol) {

    }

    @Override
    public void addCommContinueNotify(String deviceMac, BaseCommProtocol protocol) {
    }

    /**
     * Replaces any protocol set earlier; the unpackager passes every frame to this single
     * receiver.
     */
    @Override
    public void addCommNotify(BaseCommProtocol protocol) {
        unpackager.addBtCommProtocol(protocol);
    }

    @Override
    public void removeCommNotify(String deviceMac) {

    }

    @Override
    public void removeCommNotify(BaseCommProtocol protocols) {

    }

    /**
     * The mac is ignored because each instance serves one device.
     */
    @Override
    public void disconnect(String deviceMac) {
        close();
    }

    @Override
    public void disconnect() {
        close();
    }
}
