/*
 * Turns command packets from a blood-pressure device into JSON notifications and builds the
 * outgoing command frames for it. haveNewData is the single entry point: it cancels the pending
 * timeout for the code that arrived, dispatches to a parser, and often re-arms a timeout or echoes
 * the code with sendCommand. Measurement state lives in the inherited isStopMeasure flag and in
 * lastSequence, which orders the pulse-wave packets. The offlineDataOpen field links
 * setOffLineDataOpen, the reply to code 36, setBluetoothStatus and the reply to code 34 into one
 * chain. History transfer moves through onOfflineNum, getOfflineData and onHistoryChunk.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A1血压计
 *
 */
public class A1InsSet_Bp5s extends A1InsSetCommon implements GetBaseCommProtocolCallback {
	/**
	 * Starts at 255 so that a first pulse-wave packet numbered 0 counts as in sequence through the
	 * wrap-around test in onPulseWave.
	 */
	private int lastSequence = 255;
	/**
	 * Read when replies 34 and 36 arrive, so it must be set before the command that causes them is
	 * sent.
	 */
	private boolean offlineDataOpen = true;


	public A1InsSet_Bp5s(Context context2, BaseComm comm, String mac, String type, String user, InsCallback callback,BaseCommCallback baseCommCallback) {
		super(context2, comm, mac, type, user, callback,baseCommCallback);
		Log.p("", Log.Level.INFO, "", mac, type, user);
		// Registers with the protocol2 instance from the superclass; destroy undoes this with
		// unregisterReceiver2.
		initWithReceiver(callback, type, user, comm, this.protocol2, context2);
	}

	/**
	 * 处理脉搏波数据
	 * @param returnData
	 * @param isOnlinePressure
	 */
	private void onPulseWave(byte[] returnData, boolean isOnlinePressure) {
		int sequence = returnData[0] & 0xFF;
		int pressNow = (returnData[1] & 0xFF) * 256 + (returnData[2] & 0xFF);
		// Scales the 0..4095 raw reading to 0..300 with integer division, e.g. raw 2048 gives
		// (614400+150)/4096 = 150.
		pressNow = (pressNow * 300 + 150) / 4096;
		// Half of the bytes after the 3-byte header; an odd trailing byte is ignored.
		int j = (returnData.length - 3) / 2;
		String wave = "[";
		// A packet is in order if it follows the last one directly or wraps from 255 to 0; 256 can
		// never match, so the wrap needs its own test.
		if ((lastSequence == 0xFF && sequence == 0x00)
				|| sequence == lastSequence + 1) {
			// In order: only the first half of the samples (bytes 3..j+2) is sent.
			for (int i = 3; i < j + 3; i++) {
				wave += (returnData[i] & 0xFF);
				wave += ",";
			}

		} else {
			// java byte[]转int[]
			int[] tempWave = new int[j * 2];
			for (int i = 3; i < j * 2 + 3; i++) {
				tempWave[i - 3] = (returnData[i] & 0xFF);
			}

			// Out of order: both halves are sent with the second half first, e.g. for a 13-byte
			// packet (j=5), bytes 8..12 and then bytes 3..7.
			for (int i = j; i < j * 2; i++) {
				wave += tempWave[i];
				wave += ",";
			}
			for (int i = 0; i < j; i++) {
				wave += tempWave[i];
				wave += ",";
			}
		}

		wave += "]";
		JSONObject data = new JSONObject();
		try {
			data.put("pressure", pressNow);
			data.put("wave", wave);
			data.put("heartbeat", isOnlinePressure);
			callback.onNotify(mac, type, "online_pulsewave_bp", data.toString());
		} catch (Exception e) {
			Log.p("", Log.Level.WARN, "Exception", e.getMessage());
		}
		// Updated after notifying, so the next packet is checked against this one.
		lastSequence = sequence;
	}

	/**
	 * 处理袖带压信息
	 * @param returnData
	 *     袖带压力（高字节），袖带压力（低字节）
	 */
	private void swapNibbles(byte[] returnData) {
		// Same big-endian raw value and 0..300 scaling as in onPulseWave, without a sequence byte.
		int pressNow = (returnData[0] & 0xFF) * 256 + (returnData[1] & 0xFF);
		pressNow = (pressNow * 300 + 150) / 4096;
		JSONObject data = new JSONObject();
		try {
			data.put("pressure", pressNow);
			callback.onNotify(mac, type, "online_pressure_bp", data.toString());
		} catch (JSONException e) {
			Log.p("", Log.Level.WARN, "Exception", e.getMessage());
		}
	}

	/**
	 * 处理电池信息
	 * @param returnData
	 *     电池电量,电池电量状态
	 */
	private void onBattery(byte[] returnData) {
		int battery = (returnData[0] & 0xFF);
		// Values of 0 or above 100 are reported as 100, e.g. 0 or 150 both become 100.
		if (battery <= 0 || battery > 100) {
			battery = 100;
		}
		JSONObject data = new JSONObject();
		try {
			data.put("battery", battery);
			data.put("batteryStatus", returnData[1]&0xff);
			callback.onNotify(mac, type, "battery_bp", data.toString());
		} catch (JSONException e) {
			Log.p("", Log.Level.WARN, "Exception", e.getMessage());
		}
	}

	/**
	 * 处理功能信息
	 * @param returnData
	 * */

	private void onFunctionInfo(byte[] returnData) {
		// Expects at least 9 bytes; bytes 3 and 6 are not read.
		Log.v("","returnData:"+ByteBufferUtil.Bytes2HexString(returnData));
		final int function_operating_state = returnData[0] & 0xFF;
		final boolean function_have_power_switch = (returnData[1] & 1<<0) != 0;
		final boolean function_have_cuff_pressure = ((returnData[1]) & 1<<1) != 0;
		final boolean function_having_angle_sensor = ((returnData[1]) & 1<<2) != 0;
		final boolean function_have_pulse_wave = (returnData[1] & 1<<3) != 0;
		final boolean function_have_offline_bp = (returnData[1] & 1<<4) != 0;
		final boolean function_user_can_delete_memory = (returnData[1] & 1<<5) != 0;
		final boolean function_yes_if_same_time_zone = (returnData[1] & 1<<6) != 0;
		final boolean function_have_body_movement = (returnData[1] & 1<<7) != 0;

		// Byte 4 holds the setting flags, bits 0 to 6, and byte 5 holds the limb and machine
		// flags, bits 0 to 3.
		final int function_memory_group = returnData[2] & 0xFF;
		final boolean function_have_reconnect_setting = (returnData[4] & 1<<0)!=0;
		final boolean function_reconnect_open = (returnData[4] & 1<<1)!=0;
		final boolean function_have_measure_offline = (returnData[4] & 1<<2)!=0;
		final boolean function_measure_offline_open = (returnData[4] & 1<<3)!=0;
		final boolean function_have_show_unit_setting = (returnData[4] & 1<<4)!=0;
		final boolean function_show_unit = (returnData[4] & 1<<5)!=0;
		final boolean function_bluetooth_open_mode = (returnData[4] & 1<<6)!=0;

		final boolean function_if_abi_machine = (returnData[5] & 1<<0)!=0;
		final boolean function_lower_or_upper_machine = (returnData[5] & 1<<1)!=0;
		final boolean function_limbs_Simultaneous_MeasureFlg = (returnData[5] & 1<<2)!=0;
		final boolean function_right_or_left_limb_machine = (returnData[5] & 1<<3) != 0;

		/*7、8 离线存储空间大小*/
		final int function_max_memory_capacity = returnData[7] * 256 + (returnData[8] & 0xFF);

		JSONObject data = new JSONObject();
		try {

			data.put("function_operating_state", function_operating_state);
			data.put("", function_have_power_switch);
			data.put("", function_have_cuff_pressure);
			data.put("haveAngleSensor", function_having_angle_sensor);
			data.put("function_have_power_off", function_have_pulse_wave);
			data.put("haveOffline", function_have_offline_bp);
			data.put("function_user_can_delete_memory", function_user_can_delete_memory);
			data.put("", function_yes_if_same_time_zone);
			data.put("function_have_body_movement", function_have_body_movement);

			data.put("function_memory_group", function_memory_group);
			data.put("function_have_reconnect_setting", function_have_reconnect_setting);
			data.put("function_reconnect_open", function_reconnect_open);
			data.put("function_have_measure_offline", function_have_measure_offline);
			data.put("function_measure_offline_open", function_measure_offline_open);
			data.put("function_have_show_unit_setting", function_have_show_unit_setting);
			data.put("function_show_unit", function_show_unit);
			data.put("function_bluetooth_open_mode", function_bluetooth_open_mode);
			data.put("function_if_abi_machine", function_if_abi_machine);
			data.put("function_lower_or_upper_machine", function_lower_or_upper_machine);
			data.put("function_limbs_Simultaneous_MeasureFlg", function_limbs_Simultaneous_MeasureFlg);
			data.put("function_right_or_left_limb_machine", function_right_or_left_limb_machine);
			data.put("function_max_memory_capacity", function_max_memory_capacity);

			callback.onNotify(mac, type, "function_info_bp", data.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * [1,2] 离线包数量
	 */
	private void onOfflineNum(byte[] returnData) {
		// The count is big-endian in bytes 1 and 2; the inherited getOfflineData flag decides what
		// happens with it.
		int offLineNum = (returnData[1]) * 256 + (returnData[2] & 0xFF);
		JSONObject data = new JSONObject();
		// When fetching with nothing stored, an empty history and the end marker are sent right
		// away, so no transfer is started.
		if (offLineNum == 0 && getOfflineData) {
			callback.onNotify(mac, type, "historicaldata_bp", data.toString());
			callback.onNotify(mac, type, "get_historical_over_bp", null);
		} else if (offLineNum != 0 && getOfflineData) {
			getOfflineData();
		} else if (!getOfflineData) {
			try {
				data.put("offlinenum", offLineNum);
				callback.onNotify(mac, type, "offlinenum", data.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 处理收到每包历史数据记录的操作
	 *
	 * @param returnData
	 */
	private void onHistoryChunk(byte[] returnData) {
		// Takes the records out of the packet from index 2 up to the last byte via bytesCutt.
		byte[] receiveData = ByteBufferUtil.bytesCutt(2, returnData.length - 1, returnData);
		// A zero in byte 1 marks the final chunk; any other value parses the chunk and asks for
		// the next one, which again arrives as code 65.
		if ((returnData[1] & 0xFF) == 0) {
			parseHistoricalData(receiveData);
		} else {
			//处理收到的每包历史数据
			parseHistoricalData(receiveData);
			// 继续获取下包的数据
			requestTransferMemoryData();
		}
	}

	/*每组10字节：[2-5]时间戳，[6][7]血压，[8]心率，[9]：bit(7) 房颤,bit(6,5) 结果分级,bit(4) 体动标志*/
	private void parseHistoricalData(byte[] receiveData) {
		JSONArray dataArr = new JSONArray();
		int groupItemLength = 10;
		// Only whole 10-byte records are read; leftover bytes at the end are dropped.
		int groupCount = receiveData.length / groupItemLength;
		for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
			int groupBeginPos = groupIndex * groupItemLength;
			long high = ((long) receiveData[groupBeginPos + 0]);
			long higher = ((long) receiveData[groupBeginPos + 1]);

			long ts0 = receiveData[groupBeginPos + 2] & 0xff;
			long ts1 = receiveData[groupBeginPos + 3] & 0xff;
			long ts2 = receiveData[groupBeginPos + 4] & 0xff;
			long ts3 = receiveData[groupBeginPos + 5] & 0xff;
			if (ts0 < 0) {
				ts0 = (~ts0 | 0xffffffff80000000L) + 1;
			}
			if (ts1 < 0) {
				ts1 = (~ts1 | 0xffffffff80000000L) + 1;
			}
			if (ts2 < 0) {
				ts2 = (~ts2 | 0xffffffff80000000L) + 1;
			}
			if (ts3 < 0) {
				ts3 = (~ts3 | 0xffffffff80000000L) + 1;
			}
			// Big-endian 32-bit timestamp, e.g. bytes 00 01 00 00 give 65536.
			long TS = ts0 * 256 * 256 * 256 + ts1 * 256 * 256 + ts2 * 256 + ts3;

			int sys = receiveData[groupBeginPos + 6] & 0xFF;
			int dia = receiveData[groupBeginPos + 7] & 0xFF;
			int pressure = sys + dia;
			int pulse = receiveData[groupBeginPos + 8] & 0xFF;
			int flag1 = receiveData[groupBeginPos + 9] & 0xFF;

			boolean flag_have_ihb = (flag1 & (0x01 << 7)) == 0 ? false : true;

			// Bits 5 and 6 are kept in place, not shifted, so the stored value is 0, 32, 64 or 96.
			int hsd_status = flag1 & (0x03 << 5);
			boolean notice_body_movement = (flag1 & (0x01 << 4)) == 0 ? false
					: true;
			JSONObject data = new JSONObject();
			try {
				data.put("time", ByteBufferUtil.TS2String(TS));
				data.put("", pressure);
				data.put("", sys);
				data.put("heartbeat", pulse);
				data.put("flag_have_ihb", flag_have_ihb);
				data.put("flag_hsd_status", hsd_status);
				data.put("body_movement", notice_body_movement);
				// The ID is an MD5 of the address, the sum of sys, pulse and dia, and the record
				// timestamp.
				data.put("dataID", MD5.md5String(ByteBufferUtil.getBPDataID(mac, "" + (sys + pulse + dia), TS)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			dataArr.put(data);
		}
		JSONObject data = new JSONObject();
		try {
			data.put("data", dataArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// One notification per chunk, carrying every record in it under "data".
		callback.onNotify(mac, type, "historicaldata_bp", data.toString());
	}

	private void onError(byte[] returnData) {
		int errorNum = returnData[0] & 0xFF;
		JSONObject data = new JSONObject();
		try {
			data.put("error", errorNum);
			data.put("description", getErrorDescription(errorNum));
			callback.onNotify(mac, type, "error_bp", data.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void onOnlineResult(byte[] returnData) {
		// Each online result is counted with the statistics manager before it is parsed.
		StatisticalManager.getInstance().statisticalPoint(1, null,type,mac);

		// Expects 5 bytes: two pressure bytes, pulse, the irregular-heartbeat flag and the
		// movement flag.
		int sys = returnData[0] & 0xff;
		int systolic = returnData[1] & 0xff;
		int heartBeat = returnData[2] & 0xff;
		int flag_irregular_heartbeat = returnData[3] & 0xff;
		int flag_body_movement = returnData[4] & 0xff;

		int pressure = sys + systolic;

		try {
			JSONObject data = new JSONObject();
			data.put("", pressure);
			data.put("", systolic);
			data.put("heartRate", heartBeat);
			if (flag_irregular_heartbeat == 0)
				data.put("", false);
			else
				data.put("", true);
			if (flag_body_movement == 0)
				data.put("", false);
			else
				data.put("", true);
			// Unlike history records, the ID uses the current time from getTs, so the same reading
			// received twice gets different IDs.
			data.put("dataID", MD5.md5String(ByteBufferUtil.getBPDataID(mac,
					"" + (sys + heartBeat + systolic), ByteBufferUtil.getTs())));

			callback.onNotify(mac, type, "online_result_bp", data.toString());
		} catch (JSONException e) {
			Log.p("", Log.Level.WARN, "Exception", e.getMessage());
		}
	}

	@Override
	public void haveNewDataUuid(String macAddress, byte[] returnData) {
	}

	@Override
	public void haveNewData(int commandDataLength, int haveMoreData, byte[] returnData) {
		Log.p("", Log.Level.DEBUG, "haveNewData",
				String.format("", commandDataLength), haveMoreData,
				ByteBufferUtil.Bytes2HexString(returnData));
		// Cancelled before dispatch so the timeout for this code cannot fire while its reply is
		// handled; cases that expect more packets re-arm it.
		cancelTimeout(commandDataLength);
		switch (commandDataLength) {
			case 48:
				// After a result (54) or an interrupt (59) sets isStopMeasure, late progress
				// packets are dropped without re-arming timeouts or notifying.
				if (isStopMeasure) {
					return;
				}
				// Re-arms a 4000 timeout under this code with the codes listed after it.
				scheduleTimeout(48, 4000, 48, 50, 59, 56, 55);
				callback.onNotify(mac, type, "zoreing_bp", null);
				break;
			case 50:
				if (isStopMeasure) {
					return;
				}
				scheduleTimeout(50, 4000, 50, 62, 59, 56, 55);
				callback.onNotify(mac, type, "zoreover_bp", "Zero over");
				// Echoes the received code back to the device, as cases 54, 59, 56 and 68 also do.
				sendCommand((byte) 50);
				break;
			case 54:
				// Set before the result is parsed so that pulse or pressure packets arriving later
				// are ignored.
				isStopMeasure = true;
				onOnlineResult(returnData);
				sendCommand((byte) 54);
				break;
			case 55:
				callback.onNotify(mac, type, "interrupted_bp", "Stop Measure");
				break;
			case 59:
				isStopMeasure = true;
				sendCommand((byte) 59);
				callback.onNotify(mac, type, "interrupted_bp", "Interrupt Measure");
				break;
			case 60:
				if (isStopMeasure) {
					return;
				}
				scheduleTimeout(60, 4000, 60, 61, 62, 54, 59, 56, 55, 255);
				// Codes 60 and 61 share the parser and differ only in the heartbeat flag, false
				// for 60 and true for 61.
				onPulseWave(returnData, false);
				break;
			case 61:
				if (isStopMeasure) {
					return;
				}
				scheduleTimeout(61, 4000, 61, 60, 62, 54, 59, 56, 55, 255);
				onPulseWave(returnData, true);
				break;
			case 62:
				if (isStopMeasure) {
					return;
				}
				scheduleTimeout(62, 4000, 62, 60, 61, 59, 56, 55, 255);
				swapNibbles(returnData);
				break;
			case 56:
				onError(returnData);
				sendCommand((byte) 56);
				break;
			case 64:
				onOfflineNum(returnData);
				break;
			case 65:
				onHistoryChunk(returnData);
				break;
			case 68:
				callback.onNotify(mac, type, "action_delete_all_memory_success", "Delete history OK");
				sendCommand((byte) 68);
				break;
			case 69:
				callback.onNotify(mac, type, "action_delete_all_memory_success", "delete ok");
				break;
			case 32:
				onBattery(returnData);
				break;
			case 35:
				callback.onNotify(mac, type, "action_power_off", "Power off");
				break;
			case 33:
				onFunctionInfo(returnData);
				break;
			case 34:


				// Reply to the frame from setBluetoothStatus; the mode text follows the flag last
				// stored by setOffLineDataOpen.
				if (offlineDataOpen)
					callback.onNotify(mac, type, "action_set_mode", "set mode to c successful");
				else
					callback.onNotify(mac, type, "action_set_mode", "set mode to b successful");
				break;
			case 36:
				// Reply to setOffLineDataOpen; the next step in the chain sends the Bluetooth
				// status that matches the stored flag.
				if (offlineDataOpen) {
					setBluetoothStatus(1);
				} else {
					setBluetoothStatus(0);
				}
				break;
			default:
				// Any code not handled here goes to A1InsSetCommon.
				super.haveNewData(commandDataLength, haveMoreData, returnData);
				break;
		}
	}

	/**
	 * 删除所有记录
	 */
	public void deleteMemoryData() {
		Log.p("", Log.Level.INFO, "deleteMemoryData");
		// Sends an empty payload, then waits under timeout 67 for reply 69 or error 56.
		byte[] data = {};
		protocol2.packageData(mac, data);
		scheduleTimeout(67, 4000, 69, 56);
	}

	@Override
	public void destroy() {
		Log.p("", Log.Level.INFO, "destroy");

		// Removes the receiver registered in the constructor before the superclass releases its
		// own resources.
		unregisterReceiver2(context2);
		super.destroy();
	}

	@Override
	public BaseCommProtocol getBaseCommProtocol() {
		// Gives GetBaseCommProtocolCallback users the protocol instance this class sends through.
		return this.protocol2;
	}

	/**
	 * 获取功能设置信息命令
	 */
	@Override
	public void getFunctionInfo() {
		Log.p("", Log.Level.INFO, "getFunctionInfo");

		// Frame layout: 0xa1, command 0x21 (33), four bytes of UTC seconds and two bytes of
		// time-zone offset in minutes.
		byte[] data = new byte[8];
		Long utcTime = System.currentTimeMillis() / 1000;
		Log.p("", Log.Level.INFO, "getFunctionInfo", utcTime);

		int utcLength = 4;
		byte[] dataTime = new byte[utcLength];
		for (int i = 0; i < utcLength; i++) {
			// Shifts 24, 16, 8 and 0 write the low 32 bits of the seconds, big-endian.
			dataTime[i] = (byte) ((utcTime >> (32 - (i + 1) * 8)) & 0xFF);
		}

		if (dataTime.length < utcLength) {
			return;
		}
		data[0] = (byte) 0xa1;
		data[1] = 0x21;
		data[2] = dataTime[0];
		data[3] = dataTime[1];
		data[4] = dataTime[2];
		data[5] = dataTime[3];
		// getRawOffset leaves out daylight saving, so the offset sent is the standard one.
		int timeZone = (short) (TimeZone.getDefault().getRawOffset() / 1000 / 60);
		if(timeZone < 0){
			// Negative offsets are sent as sign and magnitude: -480 gives ~(-480)=479, then
			// 479|0x8000=0x81DF, plus 1 is 0x81E0, sent as bytes 81 E0.
			timeZone = ((~timeZone | 0x8000) + 1);
		}
		int moenLength = 2;
		byte[] dataMoen = new byte[moenLength];
		for (int i = 0; i < moenLength; i++) {
			dataMoen[i] = (byte) ((timeZone >> (16 - (i + 1) * 8)) & 0xFF);
		}

		if (dataMoen.length < moenLength) {
			return;
		}
		data[6] = dataMoen[0];
		data[7] = dataMoen[1];
		// The timeout is armed before sending so that a fast reply 33 or error 56 can cancel it.
		scheduleTimeout(33, 4000, 33, 56);
		protocol2.packageData(mac, data);
	}

	/**
	 * 获取离线数据
	 */
	@Override
	public void getOfflineData() {
		Log.p("", Log.Level.INFO, "getOfflineData");
		byte[] data = {};
		// Starts the history transfer; each chunk with a non-zero byte 1 makes onHistoryChunk call
		// requestTransferMemoryData.
		scheduleTimeout(65, 4000, 65, 56);
		protocol2.packageData(mac, data);
	}

	/**
	 * request transfer next chunk of history data
	 */
	public void requestTransferMemoryData() {
		Log.p("", Log.Level.INFO, "requestTransferData");
		byte[] data = {};
		protocol2.packageData(mac, data);
		scheduleTimeout(65, 4000, 65, 56);
	}

	public void setBluetoothStatus(int status) {
		Log.p("", Log.Level.INFO, "setBluetoothStatus");

		// Java zero-fills the array, so a status other than 0 or 1 still sends 0 in byte 2.
		byte[] data = new byte[5];
		data[0] = (byte) 0xa1;
		data[1] = 34;
		if (status == 0) {//关
			data[2] = 0;
		} else if (status == 1) {//开
			data[2] = 1;
		}
		data[3] = 0;
		data[4] = 0;
		// The reply is code 34, handled in haveNewData, which reports the mode with
		// offlineDataOpen.
		scheduleTimeout(34, 4000, 34, 36, 56);
		protocol2.packageData(mac, data);
	}

	public void setOffLineDataOpen(boolean offLineDataOpen) {
		// Stored first, because the replies 36 and 34 read it to pick the Bluetooth status and the
		// mode text.
		this.offlineDataOpen = offLineDataOpen;
		Log.p("", Log.Level.INFO, "setOffLineDataOpen");
		byte[] data = new byte[5];
		data[0] = (byte) 0xa1;
		// Command 0x24 is 36, which matches the reply code that starts setBluetoothStatus.
		data[1] = 0x24;
		if (offLineDataOpen) {//开
			data[2] = 85;
		} else {//关
			data[2] = 0;
		}
		data[3] = 0;
		data[4] = 0;
		scheduleTimeout(36, 4000, 34, 36, 56);
		protocol2.packageData(mac, data);
	}




}
