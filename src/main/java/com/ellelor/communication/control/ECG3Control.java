/*
 * Drives an ECG device through an ECG3InsSet. Each request is queued in a CommandCache that this
 * control creates and registers with the devices manager under the device's MAC. Every public
 * request wraps one instruction-set call in a CommandTask and names the notification actions that
 * settle it, always with the same 4500L timeout. Disconnecting stops an upgrade when one is
 * running for this device, and otherwise closes the link through BaseComm.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.command.CommandCache;
import com.ellelor.communication.command.CommandTask;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.ins.ECG3InsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.manager.iHealthDevicesUpgradeManager;
import com.ellelor.communication.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ECG3Control implements DeviceControl {

    private BaseComm comm;
    private ECG3InsSet insSet;
    private String mac = "";
    private String deviceType = "";
    private InsCallback insCallback = null;
    private CommandCache cacheControl;

    /**
     * Registering the cache in the manager's map keyed by mac makes this device's command queue
     * reachable through the manager.
     */
    public ECG3Control(Context mContext, BaseComm comm, String accessToken, String mac, String deviceType, InsCallback insCallback, BaseCommCallback commCallback){

        Log.p("ECG3Control", Log.Level.INFO, "ECG3Control", accessToken, mac, deviceType);
        this.comm = comm;
        this.insCallback = insCallback;
        this.mac = mac;
        this.deviceType = deviceType;
        insSet = new ECG3InsSet(accessToken, comm, mContext, mac, deviceType, commCallback, insCallback);

        cacheControl = new CommandCache(mac, deviceType, "action_error");
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, cacheControl);
    }

    public void getBattery(){
        if(insSet!=null) {
            // The task body runs only when the cache executes it, so insSet is read at that
            // moment, not when getBattery is called.
            sendCommand(new CommandTask() {
                @Override
                public void execute() {
                    insSet.getBattery();
                }
            }, "action_get_battery", "action_error");
        }else{
            notifyInvalidState();
        }
    }

    /**
     * 发送命令之后,没有服务器/硬件监听,该函数一律进行超时清除
     */
    private void sendCommand(CommandTask task, String verify, String ... spareVerify) {
        // The verify name goes first, then the spares, so setTime yields [action_set_time,
        // action_error]; the initial capacity 1 is only a hint and the list grows as needed.
        List<String> verifyList = new ArrayList<>(1);
        verifyList.add(verify);
        verifyList.addAll(Arrays.asList(spareVerify));
        cacheControl.executeCommand(verifyList, 4500L, task);
    }

    @Override
    @Deprecated
    public void destroy() {
        // Unlike BsControl, insSet is kept, so requests made after destroy still reach the
        // instruction set.
        disconnect();
    }

    @Override
    public void disconnect(){
        // While the upgrade manager reports an upgrade for this MAC and type, disconnect stops
        // that upgrade and does not call comm.disconnect.
        if (iHealthDevicesUpgradeManager.getInstance().isUpgradeState(mac, deviceType)) {
            iHealthDevicesUpgradeManager.getInstance().stopUpgrade(mac, deviceType);
        }else{
            comm.disconnect(mac);
        }
    }

    @Deprecated
    @Override
    public void init(){
        // Sends the identify instruction directly, outside the command cache.
        insSet.identify();
    }

    public void setTime(){
        if(insSet!=null){
            sendCommand(new CommandTask() {
                @Override
                public void execute() {
                    insSet.setTime();
                }
            },"action_set_time","action_error");
        }else{
            notifyInvalidState();
        }
    }

    public void startMeasure(){
        if(insSet!=null){
            sendCommand(new CommandTask() {
                @Override
                public void execute() {
                    insSet.startMeasure();
                }
            },"action_start_online_measurement","action_error");
        }else{
            notifyInvalidState();
        }
    }

    public void stopMeasure(){
        if(insSet!=null){
            sendCommand(new CommandTask() {
                @Override
                public void execute() {
                    insSet.stopMeasure();
                }
            },"action_stop_online_measurement","action_error");
        }else{
            notifyInvalidState();
        }
    }

    /**
     * 状态无效时统一弹出异常
     */
    private void notifyInvalidState() {
        // Payload is {"error_number":101,"description":"Invalid state."} under action_error, the
        // same action every request lists as a spare verify.
        JSONObject object = new JSONObject();
        try {
            object.put("error_number", 101);
            object.put("description", "Invalid state.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        insCallback.onNotify(mac, deviceType, "action_error", object.toString());
    }
}
