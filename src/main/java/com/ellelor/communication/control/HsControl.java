/*
 * Wraps one device connection in a HsInsSet, which does the instruction work, and a CommandCache,
 * which is stored in the manager's shared commandCacheControlMap under the device address. Public
 * requests either queue a task through that cache under a command name, or call the instruction
 * set directly. After destroy has cleared the instruction set, each request instead sends error
 * 101 on the "error_hs" action.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.command.CommandCache;
import com.ellelor.communication.command.CommandTask;
import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.ins.HsInsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HsControl implements DeviceControl {

    private final String className = getClass().getName();

	private CommandCache commandCache;
    private Context context;
    private BaseComm baseComm;
    private InsCallback insCallback;
    private BaseCommCallback commCallback;
    private HsInsSet insSet;

    private String address;
    private String deviceType;

    public HsControl(Context context,
                     BaseComm baseComm,
                     BleComm bleComm,
                     String mClientID,
                     String address,
                     String deviceType,
                     InsCallback insCallback,
                     BaseCommCallback commCallback) {
        this.baseComm = baseComm;
        this.context = context;
        this.address = address;
        this.deviceType = deviceType;
        this.insCallback = insCallback;
        this.commCallback = commCallback;
        this.insSet = new HsInsSet(context, baseComm, bleComm, mClientID, address, deviceType, insCallback, commCallback);

        // The cache is given "error_hs", the same action that notifyInvalidState reports on, and
        // it is stored by address so the manager can reach it.
        this.commandCache = new CommandCache(address, deviceType, "error_hs");
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(address, commandCache);
    }

    /**
     * Sends {"error":101,"description":"Invalid state."} through insCallback; a JSONException is
     * only printed, and the callback still fires.
     */
    private void notifyInvalidState() {
        JSONObject callbackJson = new JSONObject();
        try {
            callbackJson.put("error", 101);
            callbackJson.put("description", "Invalid state.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        insCallback.onNotify(address, deviceType, "error_hs", callbackJson.toString());
    }

	// Queues a command that times out after 4.5 seconds
	private void sendCommandTimed(CommandTask callback, String command, String... param) {
		// Builds [command, params...]; for example, "battery_chs" with no params gives a
		// one-element list, and the capacity of 1 is only the starting size.
		List<String> commandList = new ArrayList<String>(1);
		commandList.add(command);
		commandList.addAll(Arrays.asList(param));
		commandCache.executeCommand(commandList, 4500L, callback);
	}

	// Queues a command without a timeout
	private void sendCommand(CommandTask callback, String command, String... param) {
		List<String> commandList = new ArrayList<String>(1);
		commandList.add(command);
		commandList.addAll(Arrays.asList(param));
		commandCache.executeCommand(commandList, -1L, callback);
	}

	@Override
	public void init() {
		// Reports state 1 with previous state 0 right away, without any exchange with the device.
		commCallback.onConnectionStateChange(address, deviceType, 1, 0, null);
	}

    @Override
    public void destroy() {
        if (insSet != null) {
            insSet.destroy();
            // Nulling insSet makes every later request fall through to notifyInvalidState, and a
            // second destroy call does nothing.
            insSet = null;
        }
    }

    @Override
    public void disconnect() {
        baseComm.disconnect(address);
    }

    // ******************************************************************
    // Interface
    // ******************************************************************
    public void getBattery() {
        if (insSet != null) {
            // The task's execute runs when the cache dispatches it, so the battery request waits
            // behind any commands already queued.
            sendCommand(new CommandTask() {
                @Override
                public void execute() {
                    insSet.getBattery();
                }
            }, "battery_chs");
        } else {
            notifyInvalidState();
        }
    }

    public void getFeature() {
        if (insSet != null) {
            // The feature request skips the cache, so it is neither queued nor timed out.
            insSet.getFeature();
        } else {
            notifyInvalidState();
        }
    }

    public void getMeasurement() {
        if (insSet != null) {
            // Unlike battery, the measurement request is given the 4500 ms timeout.
            sendCommandTimed(new CommandTask() {
                @Override
                public void execute() {
                    insSet.getMeasurement();
                }
            }, "com.msg.chs.measurement");
        } else {
            notifyInvalidState();
        }
    }

}
