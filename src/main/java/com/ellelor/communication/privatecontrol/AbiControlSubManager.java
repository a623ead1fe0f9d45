/*
 * Pairs two blood pressure controls by mac so their measurements move in step. The create methods
 * build and initialise each control, the caller registers each mac as the up or down member, and
 * during a measurement each control marks a step with setZore or setPressure, then asks
 * notNeedWaitZore or notNneedWaitPressure whether it may go on. The shared state is one
 * singleton's two macs and two concurrent sets of macs that have reached a step.
 */
package com.ellelor.communication.privatecontrol;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.ins.InsCallback;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ABI set: one blood pressure monitor on the upper arm and one on the ankle, each an
 * AbiControlSub made here once its IDPS names its place. The two measure together: each step
 * (zeroing done, pressure reached) goes on only once both monitors of the set have reached it.
 */
public class AbiControlSubManager {

	private static final AbiControlSubManager INSTANCE = new AbiControlSubManager();

	/**
	 * Replaced by each addAbiControlSubUp call; null until then, and a mac matching neither field
	 * is treated as unpaired.
	 */
	private String upMac;
	private String downMac;
	/**
	 * Macs that have reported zeroing done and not yet been cleared by reachedByBoth; a concurrent
	 * set because both controls touch it.
	 */
	private final Set<String> zeroed = ConcurrentHashMap.newKeySet();
	private final Set<String> pressured = ConcurrentHashMap.newKeySet();

	private AbiControlSubManager() {
	}

	public static AbiControlSubManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Every create method ends here, so all three build identical controls; init runs before the
	 * control is handed back.
	 */
	private AbiControlSub create(Context context, BaseComm comm, BaseCommProtocol protocol, String userName, String mac,
			String type, String position, InsCallback callback, BaseCommCallback commCallback) {
		AbiControlSub control = new AbiControlSub(context, comm, protocol, userName, mac, type, position, callback, commCallback);
		control.init();
		return control;
	}

	/**
	 * Building a control does not pair it; only addAbiControlSubUp with its mac does that.
	 */
	public AbiControlSub createControlUp(Context context, BaseComm comm, BaseCommProtocol protocol, String userName, String mac,
			String type, String position, InsCallback callback, BaseCommCallback commCallback) {
		return create(context, comm, protocol, userName, mac, type, position, callback, commCallback);
	}

	public AbiControlSub createControlDown(Context context, BaseComm comm, BaseCommProtocol protocol, String userName, String mac,
			String type, String position, InsCallback callback, BaseCommCallback commCallback) {
		return create(context, comm, protocol, userName, mac, type, position, callback, commCallback);
	}

	/** A monitor whose place is not known: it measures on its own. */
	public AbiControlSub createControlUnkonwn(Context context, BaseComm comm, BaseCommProtocol protocol, String userName, String mac,
			String type, String position, InsCallback callback, BaseCommCallback commCallback) {
		return create(context, comm, protocol, userName, mac, type, position, callback, commCallback);
	}

	/** The identified upper-arm monitor of the set. */
	public void addAbiControlSubUp(String mac) {
		// Overwrites any earlier up mac; if the same mac is also the down mac, the up branch in
		// reachedByBoth wins.
		upMac = mac;
	}

	/** The identified ankle monitor of the set. */
	public void addAbiControlSubDown(String mac) {
		downMac = mac;
	}

	public void setZore(String mac) {
		zeroed.add(mac);
	}

	public void setPressure(String mac) {
		pressured.add(mac);
	}

	/**
	 * Up A, down B: setZore(A), then notNeedWaitZore(A) is false because B is not yet in the set;
	 * after setZore(B), notNeedWaitZore(B) is true and clears both.
	 */
	public boolean notNeedWaitZore(String mac) {
		return reachedByBoth(zeroed, mac);
	}

	public boolean notNneedWaitPressure(String mac) {
		return reachedByBoth(pressured, mac);
	}

	/**
	 * True when the other monitor of mac's set (if it has one) has reached the step too; the step
	 * is then cleared for the next measurement.
	 */
	private boolean reachedByBoth(Set<String> reached, String mac) {
		// Null when mac is neither registered place, so an unpaired monitor passes straight
		// through.
		String other = mac.equals(upMac) ? downMac : mac.equals(downMac) ? upMac : null;
		if (other != null && !reached.contains(other)) {
			return false;
		}
		// Clearing both marks makes the next measurement start from an empty step; only the first
		// of the pair to ask after both have arrived gets true.
		reached.remove(mac);
		if (other != null) {
			reached.remove(other);
		}
		return true;
	}
}
