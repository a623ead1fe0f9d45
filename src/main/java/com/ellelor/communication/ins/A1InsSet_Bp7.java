/*
 * Adds arm-angle handling on top of A1InsSet_Bp5. Code 58 packets are reported as angle_bp while
 * the isGet flag is clear. angleYes sends the confirmation and sets isGet, and a result (54), an
 * error (56), a 58 reply or interruptMeasure clears it again. Every other code passes on to the
 * parent class.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class A1InsSet_Bp7 extends A1InsSet_Bp5 {
	private String TAG = "";
	private boolean isGet = false;

	public A1InsSet_Bp7(Context context2, BaseComm comm, String mac, String type, String user,
			InsCallback callback,BaseCommCallback baseCommCallback) {
		super(context2, comm, mac, type, user, callback,baseCommCallback);
		Log.p(TAG, Log.Level.INFO, "", mac, type, user);
		init(callback, type, user, comm);
	}

	/**
	 * Reports the angle only while no confirmation is pending, and re-arms timeout 58 for the next
	 * packet.
	 */
	private void swapNibbles(byte[] returnData) {
		if (!isGet) {
			scheduleTimeout(58, 4000, 58, 48, 62, 60, 61, 59, 56, 55);
			int value = returnData[0] & 0xFF;
			int type = 0;
			// Byte 1 below 90 gives arm 0, otherwise arm 1; the local type hides the field, so
			// this.type is used for the notification.
			if ((returnData[1] & 0xFF) < 90)
				type = 0;
			else
				type = 1;
			JSONObject data = new JSONObject();
			try {
				data.put("which_arm", type);
				data.put("value", value);
				callback.onNotify(mac, this.type, "angle_bp", data.toString());
			} catch (JSONException e) {
				Log.p(TAG, Log.Level.WARN, "Exception", e.getMessage());
			}
		}
	}

	public void angleYes() {
		Log.p(TAG, Log.Level.INFO, "angleYes");
		byte[] data = {};

		protocol2.packageData(mac, data);
		isGet = true;
		// The pending angle timeout is replaced by one that waits for the measurement codes.
		cancelTimeout(58);
		scheduleTimeout(58, 4000, 48, 50, 55, 56, 59);
	}

	@Override
	public String getCommandDescription(int ins) {
		switch (ins) {
			case 58:
				return "conformAngle()";
			default:
				return super.getCommandDescription(ins);
		}
	}
	@Override
	public void haveNewData(int commandDataLength, int haveMoreData, byte[] returnData) {
		Log.p(TAG, Log.Level.DEBUG, "haveNewData",String.format("", commandDataLength), haveMoreData, ByteBufferUtil.Bytes2HexString(returnData));
		cancelTimeout(commandDataLength);
        switch (commandDataLength) {
			case 54:
				// Returns right after delegating so that code 54 reaches the parent only once.
				isGet = false;
				super.haveNewData(commandDataLength, haveMoreData, returnData);
				return;
			case 58:
				swapNibbles(returnData);
				isGet = false;
				break;
			case 56:
				isGet = false;
				break;
		}
		super.haveNewData(commandDataLength, haveMoreData, returnData);
	}

	@Override
	public void interruptMeasure() {
		super.interruptMeasure();
		isGet = false;
	}

}
