/*
 * Firmware-upgrade contract for one device, keyed by its mac: it keeps the upgrading flag, the
 * device's reported information and the firmware blocks to send, and it starts or stops the
 * transfer.
 */
package com.ellelor.communication.control;

import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.utils.FirmWare;

import java.util.List;

/**
 * The firmware-upgrade side of a device control.
 */
public interface UpDeviceControl {

    String getCurrentMac();

    void setCurrentMac(String mac);

    boolean isUpgradeState();

    void setCurrentState(boolean isUpgrading);

    void setInformation(List<Byte> information);

    void setData(FirmWare firmWare, List<byte[]> blocks);

    void judgeUpgrade(DeviceInfoCallback callback);

    void startUpgrade();

    void stopUpgrade();
}
