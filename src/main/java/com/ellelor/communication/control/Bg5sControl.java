/*
 * Wraps a Bg5sInsSet for the BLE meter and adds one local step, adjustOfflineData, which corrects
 * the record times from a meter whose clock was off. getStatusInfo and getOfflineData use the same
 * instruction set call and differ only in its flag. destroy releases the instruction set and drops
 * the reference.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.ins.Bg5sInsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.utils.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BG5S (BLE) glucose meter: each call sends one command through Bg5sInsSet, whose reply comes
 * back as an action on the InsCallback (action_get_status_info, action_get_offline_data, ...).
 */
public class Bg5sControl implements DeviceControl {

	private Bg5sInsSet insSet;
	private BaseComm comm;
	private String mac;

	public Bg5sControl(Context context, BaseComm comm, String userName, String mac, String type, InsCallback insCallback, BaseCommCallback commCallback) {
		Log.p("Bg5sControl", Log.Level.INFO, "Bg5sControl", userName, mac, type);
		this.comm = comm;
		this.mac = mac;
		// Bg5sInsSet reports under its client id, so the type goes there.
		insSet = new Bg5sInsSet(userName, comm, context, mac, type, commCallback, insCallback);
	}

	/** Starts the handshake; the manager calls it once the link is up. */
	@Override
	public void init() {
		insSet.identify();
	}

	public void getStatusInfo() {
		insSet.getStatusInfo(false);
	}

	/** The status reply gives the record count, then the records are read packet by packet. */
	public void getOfflineData() {
		insSet.getStatusInfo(true);
	}

	public void deleteOfflineData() {
		insSet.deleteOfflineData();
	}

	public void deleteUsedStrip() {
		insSet.deleteUsedStrip();
	}

	public void setTime(Date date, float timeZone) {
		insSet.setTime(date, timeZone);
	}

	/** 1 mmol/L, 2 mg/dL. */
	public void setUnit(int unit) {
		insSet.setUnit(unit);
	}

	/** 1 blood, 2 control solution. */
	public void startMeasure(int mode) {
		insSet.startMeasure(mode);
	}

	/**
	 * Moves the records flagged data_time_proof by the meter clock's error: the gap between the
	 * meter's time (deviceTime, from action_get_status_info, UTC like the records) and now. The
	 * moved records lose the flag; the others are kept as they are.
	 */
	public String adjustOfflineData(String deviceTime, String offlineData) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// The meter time and the record times are all read and written in UTC, so the phone's time
		// zone does not shift them.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// Positive when the meter's clock is behind: a meter reading 10:00:00 when it is
			// 10:05:00 gives +300000 ms, so a flagged record at 09:30:00 becomes 09:35:00.
			long offset = System.currentTimeMillis() - format.parse(deviceTime).getTime();
			JSONObject json = new JSONObject(offlineData);
			JSONArray records = json.getJSONArray("offline_data");
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.getJSONObject(i);
				// getBoolean throws when a record lacks the flag, which sends the whole call to
				// the catch.
				if (record.getBoolean("data_time_proof")) {
					long time = format.parse(record.getString("data_measure_time")).getTime() + offset;
					record.put("data_measure_time", format.format(new Date(time)));
					record.put("data_time_proof", false);
				}
			}
			return json.toString();
		} catch (JSONException | ParseException e) {
			Log.w("Bg5sControl", "adjustOfflineData " + e);
			// Any parse or JSON error returns the input unchanged, even if some records were
			// already moved in the parsed copy.
			return offlineData;
		}
	}

	@Override
	public void disconnect() {
		comm.disconnect(mac);
	}

	@Override
	public void destroy() {
		// The null check makes a second destroy() do nothing.
		if (insSet != null) {
			insSet.destroy();
		}
		insSet = null;
	}
}
