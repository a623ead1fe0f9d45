/*
 * A thin wrapper around a Bg5InsSet built in the constructor. Each delegate call is passed
 * unchanged to that instruction set, which does the work and replies through the InsCallback. Only
 * disconnect bypasses it, asking the BaseComm to drop this mac's link.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.ins.Bg5InsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.utils.Log;

/**
 * The BG5 (classic Bluetooth) glucose meter, through Bg5InsSet; see IBGDelegate for the answers.
 */
public class Bg5Control implements IBGDelegate, DeviceControl {

	private final Bg5InsSet insSet;
	private final BaseComm comm;
	private final String mac;

	public Bg5Control(Context context, BaseComm comm, String userName, String mac, String type, InsCallback insCallback, BaseCommCallback commCallback) {
		// userName goes only to the log; the instruction set is built without it.
		Log.p("Bg5Control", Log.Level.INFO, "Bg5Control", userName, mac, type);
		this.comm = comm;
		this.mac = mac;
		insSet = new Bg5InsSet(context, comm, mac, type, insCallback, commCallback);
	}

	/** Starts the handshake; the manager calls it once the link is up. */
	@Override
	public void init() {
		insSet.identify();
	}

	@Override
	public void setTime() {
		insSet.setTime();
	}

	@Override
	public void setUnit(int unit) {
		insSet.setUnit(unit);
	}

	@Override
	public void getBattery() {
		insSet.getBattery();
	}

	@Override
	public void setBottleMessageWithInfo(int stripType, int measureType, String qrCode, int stripNum, String overDate) {
		insSet.setBottleMessage(stripType, measureType, qrCode, stripNum, overDate);
	}

	@Override
	public void getOfflineData() {
		insSet.getOfflineData();
	}

	@Override
	public void deleteOfflineData() {
		insSet.deleteOfflineData();
	}

	@Override
	public void startMeasure(int measureType) {
		insSet.startMeasure(measureType);
	}

	@Override
	public void disconnect() {
		// Ends only the link; the instruction set stays until destroy().
		comm.disconnect(mac);
	}

	@Override
	public void destroy() {
		// Releases the instruction set; disconnect() is the separate call that ends the link.
		insSet.destroy();
	}
}
