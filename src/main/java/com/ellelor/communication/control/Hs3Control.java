/*
 * Controls an HS-type device through an Hs3InsSet, which exchanges instructions over BaseComm.
 * Like the other controls, it registers a per-MAC CommandCache with the device manager.
 * Offline-data retrieval runs through that cache as a task with a 50-second timeout. init()
 * creates the channel. After destroy() clears the instruction set, getOfflineData reports error
 * 101 through insCallback.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.command.CommandCache;
import com.ellelor.communication.command.CommandTask;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.ins.Hs3InsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Hs3Control implements DeviceControl {
    private String clientId;

    private BaseComm comm;
    private Hs3InsSet insSet;
    private InsCallback insCallback;
    private String mac;

    private CommandCache commandCache;

    public Hs3Control(String name, BaseComm comm, Context ctx, String mac,String clientId, BaseCommCallback callback, InsCallback insCallback) {
        this.comm = comm;
        this.mac = mac;
        this.clientId = clientId;
        this.insCallback = insCallback;

        // The instruction set receives the comm, mac, clientId and both callbacks, so its results
        // go to the same listeners as this control's errors.
        insSet = new Hs3InsSet(name, this.comm, ctx, mac,clientId, callback, insCallback);

        commandCache = new CommandCache(mac,clientId, "error_hs");
        // Registered by MAC so the manager can look up this device's pending command.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCache);
    }

    private void notifyInvalidState() {
        JSONObject json = new JSONObject();
        try {
            json.put("error", 101);
            json.put("description", "Invalid state.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        insCallback.onNotify(mac, clientId, "error_hs", json.toString());
    }

    /**
     * Combines the first action and the varargs into the list of actions that end the command. The
     * 50000 ms timeout is much longer than in the other controls.
     */
    private void startCommand(CommandTask task, String callbackAction, String... more) {
        List<String> callbackActionList = new ArrayList<>(1);
        callbackActionList.add(callbackAction);
        callbackActionList.addAll(Arrays.asList(more));
        commandCache.executeCommand(callbackActionList, 50000L, task);
    }

    @Override
    public void init() {
        insSet.createChannel();
    }

    @Override
    public void disconnect() {
        // Unlike the per-MAC disconnect elsewhere, this calls disconnect with no argument on the
        // comm.
        comm.disconnect();
    }

    public void getOfflineData() {
        if (insSet != null)
            startCommand(new CommandTask() {
                @Override
                public void execute() {
                    // The task starts with a count request. It ends on the historical-data,
                    // no-history or error action.
                    insSet.getOffLineDataNum();
                }
            }, "historicaldata_hs", "noHistoryData", "error_hs");
        else
            notifyInvalidState();
    }

    @Override
    @Deprecated
    public void destroy() {
        if (insSet != null) {
            // Nulling the field makes later getOfflineData calls report the invalid-state error,
            // and the guard makes repeated destroy() calls no-ops.
            insSet.destroy();
            insSet = null;
        }
    }
}
