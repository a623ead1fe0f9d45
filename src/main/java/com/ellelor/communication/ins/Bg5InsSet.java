/*
 * Drives the BG5 meter over classic Bluetooth. Requests are framed with the product byte, and each
 * arms a timeout that waits for its own code; haveNewData turns answers and pushed events into
 * actions on the client callback. identify runs the random/key handshake before any request.
 * Stored results are read in two steps: a count (0x40), then numbered packets (0x4B) requested one
 * after another, while offlineNum, packageIndex and history track progress. destroy drops both
 * callbacks, so later answers are ignored.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol.BtCommProtocol;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BG5 (classic Bluetooth) glucose meter's commands, over BtCommProtocol. Every command is
 * [0xA2][cmd][args]; the meter answers with the same cmd:
 * 0x49 set time (yy-2000 MM dd hh mm ss, local), 0x23 set unit (1 mmol/L, 2 mg/dL), 0x24 battery
 * ([0] level, 0xFF charging), 0x2A bottle info (strip type, measure type, strips left, expiry yy MM
 * dd, then the bottle code if any; answer [0] start mode), 0x40 record count ([0..1] BE), 0x4B
 * record packet idx (answer [0] count, [1] idx, then 7 bytes a record: yy-2000 MM dd hh mm value
 * BE), 0x43 delete records, 0x31 start measure (1 blood, 2 control solution).
 * The meter pushes 0x33 strip in, 0x34 blood taken, 0x36 result (mg/dL BE), 0x35 strip out, 0x2C
 * error ([0] number) and 0x45 keep link; the first four and the error are acknowledged with
 * [0xA2][cmd].
 */
public class Bg5InsSet extends IdentifyIns implements NewDataCallback {

	private static final byte PRODUCT = (byte) 0xA2;
	/** Records in a full packet. */
	private static final int PACKET_RECORDS = 19;

	private BaseCommProtocol protocol;
	private final BaseComm comm;
	private final String mac;
	private final String type;
	private InsCallback callback;
	private BaseCommCallback commCallback;

	/**
	 * Progress of one stored-result read: the count the meter gave, the packet being asked for,
	 * and the records parsed so far; each 0x40 answer resets all three.
	 */
	private int offlineNum;
	private int packageIndex;
	private JSONArray history;

	public Bg5InsSet(Context context, BaseComm comm, String mac, String type, InsCallback callback, BaseCommCallback commCallback) {
		this.comm = comm;
		this.mac = mac;
		this.type = type;
		this.callback = callback;
		this.commCallback = commCallback;
		protocol = new BtCommProtocol(comm, this);
		initWithReceiver(callback, mac, type, comm, protocol, context);
	}

	private void send(int cmd, int... args) {
		// The timeout's only expected answer is the command's own code.
		scheduleTimeout(cmd, 4000, cmd);
		protocol.packageData(mac, ByteBufferUtil.command(PRODUCT, cmd, args));
	}

	public void identify() {
		scheduleTimeout(0xFA, 4000, 0xFB, 0xFD, 0xFE);
		protocol.packageData(mac, buildRandomPacket(PRODUCT));
	}

	public void setTime() {
		Calendar now = Calendar.getInstance();
		Log.p("Bg5InsSet", Log.Level.INFO, "setTime", now.getTime());
		// Calendar months are zero-based, hence the +1; the year goes as an offset, so 2031 is
		// sent as 31.
		send(0x49, now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
				now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
	}

	public void setUnit(int unit) {
		Log.p("Bg5InsSet", Log.Level.INFO, "setUnit", unit);
		send(0x23, unit);
	}

	public void getBattery() {
		Log.p("Bg5InsSet", Log.Level.INFO, "getBattery");
		send(0x24);
	}

	public void setBottleMessage(int stripType, int measureType, String qrCode, int stripNum, String overDate) {
		Log.p("Bg5InsSet", Log.Level.INFO, "setBottleMessage", stripType, measureType, qrCode, stripNum, overDate);
		// overDate must split into three numbers (year, month, day); anything else throws on
		// parsing or indexing.
		String[] date = overDate.split("-");
		byte[] code = ByteBufferUtil.hexStringToByte(qrCode);
		// Six fixed values, then one value per bottle-code byte, in that order.
		int[] args = new int[6 + code.length];
		args[0] = stripType;
		args[1] = measureType;
		args[2] = stripNum;
		args[3] = Integer.parseInt(date[0]) - 2000;
		args[4] = Integer.parseInt(date[1]);
		args[5] = Integer.parseInt(date[2]);
		for (int i = 0; i < code.length; i++) {
			args[6 + i] = code[i];
		}
		send(0x2A, args);
	}

	/** Asks the record count first; the records follow packet by packet. */
	public void getOfflineData() {
		Log.p("Bg5InsSet", Log.Level.INFO, "getOfflineData");
		send(0x40);
	}

	public void deleteOfflineData() {
		Log.p("Bg5InsSet", Log.Level.INFO, "deleteOfflineData");
		send(0x43);
	}

	public void startMeasure(int measureType) {
		Log.p("Bg5InsSet", Log.Level.INFO, "startMeasure", measureType);
		send(0x31, measureType);
	}

	private void report(String action, Object... keyValues) {
		JSONObject json = new JSONObject();
		try {
			// Arguments alternate key and value. An odd count throws
			// ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException, and
			// neither is caught here.
			for (int i = 0; i < keyValues.length; i += 2) {
				json.put((String) keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		callback.onNotify(mac, type, action, json.toString());
	}

	private void acknowledge(int cmd) {
		// Sent without a timeout, so nothing waits for a reply.
		protocol.packageData(mac, new byte[]{PRODUCT, (byte) cmd});
	}

	@Override
	public void haveNewData(int cmd, int sequence, byte[] data) {
		Log.p("Bg5InsSet", Log.Level.DEBUG, "haveNewData", String.format("0x%02X", cmd), ByteBufferUtil.Bytes2HexString(data));
		cancelTimeout(cmd);
		// After destroy the callback is null, so everything except the timeout cancel is skipped.
		if (callback == null) {
			return;
		}
		switch (cmd) {
			case 0xFB:
				scheduleTimeout(0xFC, 4000, 0xFD, 0xFE);
				protocol.packageData(mac, buildKeyPacket(data, "BG5", PRODUCT));
				break;
			case 0xFD:
				commCallback.onConnectionStateChange(mac, type, 1, 0, null);
				break;
			case 0xFE:
				comm.disconnect(mac);
				break;
			case 0x49:
				report("action_set_time");
				break;
			case 0x23:
				report("action_set_unit");
				break;
			case 0x24:
				report("action_battery_bg", "battery", data[0] & 0xFF);
				break;
			case 0x2A:
				report("action_set_bottle_message_success", "start_mode", data[0] & 0xFF);
				break;
			case 0x40:
				// Big-endian count: bytes 0x00 0x28 give 40 records.
				offlineNum = ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);
				report("action_historicalnum_bg", "num", offlineNum);
				// History and the packet index restart with each count, so a new read never mixes
				// with an earlier one.
				history = new JSONArray();
				packageIndex = 0;
				// With no records, the empty history is reported at once and no 0x4B request is
				// sent.
				if (offlineNum == 0) {
					finishOfflineData();
				} else {
					send(0x4B, packageIndex);
				}
				break;
			case 0x4B:
				readRecords(data);
				break;
			case 0x43:
				report("action_delete_historical_data");
				break;
			case 0x31:
				report("action_start_measure");
				break;
			case 0x33:
				// Pushed events are acknowledged before they are reported.
				acknowledge(cmd);
				report("action_measure_strip_in");
				break;
			case 0x34:
				acknowledge(cmd);
				report("action_measure_get_blood");
				break;
			case 0x36:
				acknowledge(cmd);
				StatisticalManager.getInstance().statisticalPoint(1, null, type, mac);
				// Bytes 0x00 0x78 give 120, and the dataID ties the result to the mac and the
				// current time.
				int value = ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);
				report("action_value_bg", "result", value, "dataID", ByteBufferUtil.getBgDataId(mac, ByteBufferUtil.getTs(), value));
				break;
			case 0x35:
				acknowledge(cmd);
				report("action_measure_strip_out");
				break;
			case 0x2C:
				acknowledge(cmd);
				report("action_measure_error", "error_num", data[0] & 0xFF);
				break;
			case 0x45:
				report("action_keep_link");
				break;
			default:
				onDeviceData(cmd, sequence, data);
				break;
		}
	}

	private void readRecords(byte[] data) {
		int count = data[0] & 0xFF;
		// The loop is bounded by both the packet's count and its length, so a packet shorter than
		// 2 + 7 * count bytes yields only its whole records.
		for (int i = 0; i < count && 2 + 7 * i + 6 < data.length; i++) {
			int at = 2 + 7 * i;
			String date = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:00", (data[at] & 0xFF) + 2000,
					data[at + 1], data[at + 2], data[at + 3], data[at + 4]);
			int value = ((data[at + 5] & 0xFF) << 8) + (data[at + 6] & 0xFF);
			StatisticalManager.getInstance().statisticalPoint(2, date, type, mac);
			try {
				history.put(new JSONObject().put("date", date).put("value", value)
						.put("dataID", ByteBufferUtil.getBgDataId(mac, ByteBufferUtil.String2TS(date), value)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// A short packet is the last one, whatever the count said.
		if (count == PACKET_RECORDS && history.length() < offlineNum) {
			// Each further request carries the next index: with offlineNum 40, packets 0 and 1
			// bring 19 each (38 < 40), and packet 2 brings 2, which ends the read.
			send(0x4B, ++packageIndex);
		} else {
			finishOfflineData();
		}
	}

	private void finishOfflineData() {
		try {
			// The history sits nested as his_data_bg.history in the reported object.
			callback.onNotify(mac, type, "action_historicaldata_bg",
					new JSONObject().put("his_data_bg", new JSONObject().put("history", history)).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void haveNewDataUuid(String uuid, byte[] data) {
	}

	public void destroy() {
		// Nulling the callback makes haveNewData return early for any late packet.
		callback = null;
		commCallback = null;
		if (protocol != null) {
			protocol.destroy();
		}
		protocol = null;
	}
}
