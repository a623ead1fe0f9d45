/*
 * Maps a model name to the control for its device family, built on the device's link with the
 * manager's callbacks. The manager stores the returned control and calls init, then calls destroy
 * when the device ends. For the families that have only an instruction set, the set is wrapped in
 * an InsSetControl. That wrapper's start either sends the set's identify command or reports the
 * link connected at once.
 */
package com.ellelor.communication.manager;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.control.ABPMControl;
import com.ellelor.communication.control.BsControl;
import com.ellelor.communication.control.DeviceControl;
import com.ellelor.communication.control.ECG3Control;
import com.ellelor.communication.control.ECG3USBControl;
import com.ellelor.communication.control.Hs2Control;
import com.ellelor.communication.control.Hs3Control;
import com.ellelor.communication.control.HsControl;
import com.ellelor.communication.control.UpgradeControl;
import com.ellelor.communication.ins.A1InSet_KN550BT;
import com.ellelor.communication.ins.A1InsSet_Bp3l;
import com.ellelor.communication.ins.A1InsSet_Bp3m;
import com.ellelor.communication.ins.A1InsSet_Bp5;
import com.ellelor.communication.ins.A1InsSet_Bp5s;
import com.ellelor.communication.ins.A1InsSet_Bp7;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.ins.PoInsSet;
import com.ellelor.communication.ins.TS28BInsSet;

/**
 * The controls of the device families beside the glucose meters, by model name, on the device's
 * link: blood pressure (the A1 monitors, ABPM; the ABI pair comes out of the A1 identification),
 * scales, ECG, pulse oximeter and thermometer. A family with only an instruction set gets it in an
 * InsSetControl. Null for a type none of them is.
 */
final class FamilyControls {

    /**
     * All members are static; no instance is ever made.
     */
    private FamilyControls() {
    }

    /**
     * The type must match a case exactly, including case and hyphens. Every call builds a new
     * control.
     */
    static DeviceControl create(Context context, String mac, String type, BaseComm comm, BleComm ble, String userName,
                                InsCallback insCallback, final BaseCommCallback commCallback) {
        // a standard-service device needs no identification: its link is its connection
        Runnable linked = () -> commCallback.onConnectionStateChange(mac, type, 1, 0, null);
        // The constructors take their arguments in different orders; compare, for example,
        // Hs2Control and Hs3Control. Check each signature when editing a case.
        switch (type) {
            case "ABP100":
                return new ABPMControl(context, comm, userName, mac, type, insCallback, commCallback);
            case "CBS":
                return new BsControl(context, comm, ble, userName, mac, type, insCallback, commCallback);
            case "CHS":
                return new HsControl(context, comm, ble, userName, mac, type, insCallback, commCallback);
            case "HS2": {
                Hs2Control control = new Hs2Control(userName, context, comm, mac, type, commCallback, insCallback);
                // Registers the update control under the mac; the manager's closeDevice clears
                // this with null when the device ends.
                UpgradeControl.getInstance().setUpDeviceControl(mac, control.getUpDeviceControl());
                return control;
            }
            case "HS3":
                return new Hs3Control(userName, comm, context, mac, type, commCallback, insCallback);
            case "ECG3":
                return new ECG3Control(context, comm, userName, mac, type, insCallback, commCallback);
            case "ECGUSB": {
                ECG3USBControl control = new ECG3USBControl(userName, comm, context, mac, type, commCallback, insCallback);
                UpgradeControl.getInstance().setUpDeviceControl(mac, control.getUpDeviceControl());
                return control;
            }
            case "CPO": {
                PoInsSet insSet = new PoInsSet(context, comm, ble, userName, mac, type, insCallback, commCallback);
                // linked becomes init, so the device is reported connected as soon as the control
                // starts, without any exchange with the device; destroy runs the set's destroy.
                return new InsSetControl(insSet, linked, insSet::destroy, comm, mac);
            }
            case "TS28B": {
                TS28BInsSet insSet = new TS28BInsSet(context, comm, ble, userName, mac, type, insCallback, commCallback);
                return new InsSetControl(insSet, linked, insSet::destroy, comm, mac);
            }
            case "BP3L": {
                A1InsSet_Bp3l insSet = new A1InsSet_Bp3l(context, comm, userName, mac, type, insCallback, commCallback);
                // init sends the monitor's identify command; the connected report only comes
                // later, from the set, once identification succeeds.
                return new InsSetControl(insSet, insSet::identify, insSet::destroy, comm, mac);
            }
            case "BP3M": {
                A1InsSet_Bp3m insSet = new A1InsSet_Bp3m(context, comm, userName, mac, type, insCallback, commCallback);
                return new InsSetControl(insSet, insSet::identify, insSet::destroy, comm, mac);
            }
            case "BP5": {
                A1InsSet_Bp5 insSet = new A1InsSet_Bp5(context, comm, userName, mac, type, insCallback, commCallback);
                return new InsSetControl(insSet, insSet::identify, insSet::destroy, comm, mac);
            }
            case "BP5S": {
                A1InsSet_Bp5s insSet = new A1InsSet_Bp5s(context, comm, userName, mac, type, insCallback, commCallback);
                return new InsSetControl(insSet, insSet::identify, insSet::destroy, comm, mac);
            }
            case "BP7": {
                A1InsSet_Bp7 insSet = new A1InsSet_Bp7(context, comm, userName, mac, type, insCallback, commCallback);
                return new InsSetControl(insSet, insSet::identify, insSet::destroy, comm, mac);
            }
            case "KN-550BT": {
                A1InSet_KN550BT insSet = new A1InSet_KN550BT(context, comm, userName, mac, type, insCallback, commCallback);
                return new InsSetControl(insSet, insSet::identify, insSet::destroy, comm, mac);
            }
            default:
                // With null, the manager logs the type and closes the device as a failed
                // connection.
                return null;
        }
    }
}
