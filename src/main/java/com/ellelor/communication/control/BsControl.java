/*
 * Forwards feature, battery and measurement requests to a BsInsSet built once in the constructor.
 * Each request first checks that the instruction set still exists, since destroy clears it.
 * Disconnect goes straight to the shared BaseComm by MAC.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.ins.BsInsSet;
import com.ellelor.communication.ins.InsCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class BsControl implements DeviceControl {

    private BaseComm comm;
    private BsInsSet insSet;
    private InsCallback insCallback;
    private BaseCommCallback commCallback;
    private String mac;
    private String deviceType;

    /**
     * Context, bleComm and accessToken are only handed on to the instruction set; the control
     * keeps the rest for its own calls.
     */
    public BsControl(Context context, BaseComm comm, BleComm bleComm, String accessToken, String mac, String deviceType, InsCallback insCallback, BaseCommCallback commCallback) {
        this.comm = comm;
        this.mac = mac;
        this.deviceType = deviceType;
        this.commCallback = commCallback;
        this.insCallback = insCallback;
        insSet = new BsInsSet(context, this.comm, bleComm, accessToken, mac, deviceType, insCallback,commCallback);
    }

    public void getFeature(){
        if(insSet != null){
            insSet.getFeature();
       }else{
            notifyInvalidState();
        }
    }

    public void getBattery(){
        if(insSet != null){
            insSet.getBattery();
       }else{
            notifyInvalidState();
        }
    }

    public void getMeasurement(){
        if(insSet != null){
            insSet.getMeasurement();
       }else{
            notifyInvalidState();
        }
    }

    @Override
    @Deprecated
    public void destroy() {
        // Clearing insSet makes a second destroy a no-op and sends every later request to
        // notifyInvalidState.
        if(insSet != null){
            insSet.destroy();
            insSet = null;
        }
    }

    @Override
    public void disconnect(){
        comm.disconnect(mac);
    }

    @Override
    public void init() {
        // Answers init by calling commCallback directly with fixed arguments, sending nothing to
        // the device.
        commCallback.onConnectionStateChange(mac, deviceType, 1, 0, null);
    }

    /**
     * 状态无效时统一弹出异常
     */
    private void notifyInvalidState() {
        // Sends {"error_num":101,"description":"Invalid state."} under action_error_cbs; the try
        // exists because put declares JSONException.
        JSONObject object = new JSONObject();
        try {
            object.put("error_num", 101);
            object.put("description", "Invalid state.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        insCallback.onNotify(mac, deviceType, "action_error_cbs", object.toString());
    }
}
