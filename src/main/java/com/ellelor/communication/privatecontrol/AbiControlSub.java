/*
 * Drives one device over a BaseComm by delegating to an AbiInsSet built with the same protocol,
 * credentials and callbacks. Requests that await a reply go through a CommandCache registered with
 * the manager under callbackId, and each names the actions that end it and a timeout.
 */
package com.ellelor.communication.privatecontrol;

import android.content.Context;

import com.ellelor.communication.command.CommandCache;
import com.ellelor.communication.command.CommandTask;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.control.DeviceControl;
import com.ellelor.communication.ins.AbiInsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.Arrays;

public class AbiControlSub implements DeviceControl {

	private AbiInsSet insSet;
	private Context context;
	private BaseComm comm;
	private String deviceId;
	private CommandCache commandCache;

	public AbiControlSub(Context context, BaseComm comm,
			BaseCommProtocol protocol, String username,
			String callbackId, String address,
			String password, InsCallback calllback, BaseCommCallback commcallback) {
		this.context = context;
		this.comm = comm;
		this.deviceId = callbackId;
		insSet = new AbiInsSet(context, comm, protocol, username,
				callbackId, address, password, calllback, commcallback);
		// The cache is stored in the manager's commandCacheControlMap under callbackId, and the
		// action names given to executeCommand are matched against it.
		commandCache = new CommandCache(callbackId, null, "error_abi");
		// A later controller with the same callbackId replaces this cache in the map.
		iHealthDevicesManager.getInstance().commandCacheControlMap.put(callbackId, commandCache);
	}

	@Override
	public void init() {
		insSet.identify();
	}

	public void getBattery() {
		// Finishes on a battery reply, an error_abi action or a communication timeout, or after
		// 4500 ms.
		commandCache.executeCommand(Arrays.asList(new String[]{"battery_abi", "error_abi", "action_communication_timeout"}), 4500L, new CommandTask() {
			@Override
			public void execute() {
				insSet.getBatteryLevel();
			}
		});
	}

	@Override
	public void disconnect() {
		comm.disconnect();
	}

	@Override
	public void destroy() {

	}

	public void startMeasure() {
		// Finishes on the online result, a stop from app or device, or an error; it is passed -1
		// rather than a millisecond timeout.
		commandCache.executeCommand(Arrays.asList(new String[] {"online_result_bp", "stop_app", "stop_device", "error_abi"}), -1L, new CommandTask() {
			@Override
			public void execute() {
				insSet.startMeasure();
			}
		});
	}

	public void interruptMeasure() {
		// Sent straight through insSet, not through commandCache.
		insSet.interruptMeasure();
	}
}
