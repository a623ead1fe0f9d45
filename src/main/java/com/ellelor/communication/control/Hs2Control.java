/*
 * Controls an HS-type device over a BaseComm link by delegating the instruction exchange to an
 * A6InsSet and running each request as a CommandTask through a per-MAC CommandCache. The cache
 * runs the task and waits for one of a listed set of callback actions, with a 4500 ms timeout or
 * none at all. The measurement, battery, history and upgrade operations first check that the
 * instruction set still exists. Once destroy() has cleared it, those operations report error 101
 * through insCallback. A separate UpDeviceControl view gives the upgrade flow access to the same
 * instruction set and the same command cache.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.command.CommandCache;
import com.ellelor.communication.command.CommandTask;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.ins.A6InsSet;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.manager.iHealthDevicesUpgradeManager;
import com.ellelor.communication.utils.FirmWare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Hs2Control implements DeviceControl {
    private final String clientId;

    private BaseComm comm;
    private A6InsSet a6InsSet;
    private InsCallback insCallback;
    private String mac;

    private CommandCache commandCache;

    /**
     * Gives the upgrade flow its view of this device. currentMac is stored only here. Upgrade
     * state is read and written under the outer mac field, not under currentMac.
     */
    private UpDeviceControl upDeviceControl = new UpDeviceControl() {
        String currentMac;

        @Override
        public String getCurrentMac() {
            return currentMac;
        }

        @Override
        public void setCurrentMac(String mac) {
            this.currentMac = mac;
        }

        @Override
        public boolean isUpgradeState() {
            // Returns false once destroy() has nulled the instruction set, so a destroyed control
            // never reports that it is upgrading.
            return a6InsSet != null && a6InsSet.getCurrentState(mac);
        }

        @Override
        public void setCurrentState(boolean isUpgrade) {
            if (a6InsSet != null)
                a6InsSet.setCurrentState(mac, isUpgrade);
            else
                notifyInvalidState();
        }

        @Override
        public void setInformation(List<Byte> informationList) {
            if (a6InsSet != null)
                a6InsSet.setInfo(informationList);
            else
                notifyInvalidState();
        }

        @Override
        public void setData(FirmWare firmWare, List<byte[]> dataList) {
            if (a6InsSet != null)
                a6InsSet.setFirmWare(firmWare, dataList);
            else
                notifyInvalidState();
        }

        @Override
        public void judgeUpgrade(final DeviceInfoCallback callback) {
            if (a6InsSet != null)
                startCommand(new CommandTask() {
                    @Override
                    public void execute() {
                        a6InsSet.queryInformation(callback);
                    }
                }, "action.up.device.up.info", "action.device.error");
            else
                notifyInvalidState();
        }

        @Override
        public void startUpgrade() {
            if (a6InsSet != null)
                startCommandWithoutTimeout(new CommandTask() {
                    @Override
                    public void execute() {
                        a6InsSet.startUpdate();
                    }
                }, "action.up.device.finish.up", "action.up.device.stop.up", "action.device.error");
            else
                notifyInvalidState();
        }

        @Override
        public void stopUpgrade() {
            if (a6InsSet != null)
                a6InsSet.stopUpdate();
            else
                notifyInvalidState();
        }
    };

    public Hs2Control(String name, Context ctx, BaseComm comm,  String mac,String clientId, BaseCommCallback callback, InsCallback insCallback) {
        this.comm = comm;
        this.mac = mac;
        this.clientId = clientId;
        this.insCallback = insCallback;

        // The instruction set receives the same comm, mac, clientId and callbacks as this control,
        // so its results reach the same listeners.
        a6InsSet = new A6InsSet(name, ctx, this.comm, mac,clientId, callback, insCallback);

        commandCache = new CommandCache(mac,clientId, "error_hs");
        // Registers the cache by MAC so the manager can find the pending command for this device.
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
        // Invalid-state errors go out under the same "error_hs" action that the command cache is
        // built with.
        insCallback.onNotify(mac, clientId, "error_hs", json.toString());
    }

    /**
     * Builds the list of actions that end the command: the first action, then the varargs in
     * order. For example, ("battery_hs", "error_hs") gives a list of two entries. The command then
     * times out after 4500 ms if none of them arrives.
     */
    private void startCommand(CommandTask task, String callbackAction, String... more) {
        List<String> callbackActionList = new ArrayList<>(1);
        callbackActionList.add(callbackAction);
        callbackActionList.addAll(Arrays.asList(more));
        commandCache.executeCommand(callbackActionList, 4500L, task);
    }

    // A timeout of -1 means the command waits for its callback without limit
    private void startCommandWithoutTimeout(CommandTask task, String callbackAction, String... more) {
        List<String> callbackActionList = new ArrayList<>(1);
        callbackActionList.add(callbackAction);
        callbackActionList.addAll(Arrays.asList(more));
        commandCache.executeCommand(callbackActionList, -1L, task);
    }

    public UpDeviceControl getUpDeviceControl() {
        return upDeviceControl;
    }

    @Override
    public void init() {
        a6InsSet.identify();
    }

    @Override
    public void disconnect() {
        // During an upgrade, disconnecting stops the upgrade through the upgrade manager and does
        // not drop the link directly. Otherwise the link for this MAC is closed.
        if (iHealthDevicesUpgradeManager.getInstance().isUpgradeState(mac,clientId)) {
            iHealthDevicesUpgradeManager.getInstance().stopUpgrade(mac,clientId);
        } else
            comm.disconnect(mac);
    }

    public void measureOnline(final int unit, final int userId) {
        if (a6InsSet != null)
            startCommand(new CommandTask() {
                @Override
                public void execute() {
                    // Both calls run inside one task, so unit and user id are set before
                    // stopLink(1). The task finishes on the ready-to-measure, online-result or
                    // error action.
                    a6InsSet.setUnitAndUserId(unit, userId);
                    a6InsSet.stopLink(1);
                }
            }, "ready_measure_hs", "online_result_hs", "error_hs");
        else
            notifyInvalidState();
    }

    public void getBattery() {
        if (a6InsSet != null)
            startCommand(new CommandTask() {
                @Override
                public void execute() {
                    a6InsSet.getBattery();
                }
            }, "battery_hs", "error_hs");
        else
            notifyInvalidState();
    }

    public void getOfflineData() {
        if (a6InsSet != null)
            startCommand(new CommandTask() {
                @Override
                public void execute() {
                    // This is the same stopLink call as in measureOnline, but with 2. The task
                    // ends when the history completes, when the device reports no history, or on
                    // an error.
                    a6InsSet.stopLink(2);
                }
            }, "history_data_complete", "noHistoryData", "error_hs");
        else
            notifyInvalidState();
    }

    @Override
    @Deprecated
    public void destroy() {
        // The null check makes repeated calls harmless. Nulling the field sends later guarded
        // operations to notifyInvalidState.
        if (a6InsSet != null) {
            a6InsSet.destroy();
            a6InsSet = null;
        }
    }
}
