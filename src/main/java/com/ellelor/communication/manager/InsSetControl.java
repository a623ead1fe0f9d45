/*
 * Wraps an instruction set so the manager can treat it like any other control. The start and end
 * Runnables carry the family-specific behaviour, chosen in FamilyControls. The set stays reachable
 * through the insSet field.
 */
package com.ellelor.communication.manager;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.control.DeviceControl;

/**
 * The control of a device family that has only an instruction set (the A1 blood pressure monitors,
 * the pulse oximeter, the thermometer): it starts the set's session, ends the set and drops the
 * link. The set itself is what the client calls (iHealthDevicesManager.getControl).
 */
class InsSetControl implements DeviceControl {

    /**
     * Package-visible so the manager's getControl can unwrap it and return the set to the client.
     */
    final Object insSet;
    private final Runnable start;
    private final Runnable end;
    private final BaseComm comm;
    private final String mac;

    InsSetControl(Object insSet, Runnable start, Runnable end, BaseComm comm, String mac) {
        this.insSet = insSet;
        this.start = start;
        this.end = end;
        this.comm = comm;
        this.mac = mac;
    }

    @Override
    public void init() {
        start.run();
    }

    @Override
    public void disconnect() {
        // Drops only the link; the set lives on until destroy.
        comm.disconnect(mac);
    }

    @Override
    public void destroy() {
        end.run();
    }
}
