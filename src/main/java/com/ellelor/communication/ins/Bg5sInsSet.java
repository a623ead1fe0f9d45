/*
 * Drives one blood-glucose meter over a BLE protocol object: it builds command packets, sends
 * them, and turns each reply or unsolicited event into a JSON notification for the InsCallback.
 * Every outgoing method arms a timeout with scheduleTimeout before calling packageData, and
 * haveNewData cancels the timeout for whatever code arrives. It then dispatches on the Command
 * enum. Connection starts with identify(), whose random packet is answered by 0xFB, then a key
 * packet, then 0xFD or 0xFE. Offline records are fetched by getStatusInfo(true), which turns the
 * next 0x26 reply into a chain of 0x4B packet requests. Those packets are parsed into BGData,
 * accumulated in offlineData and reported once the last packet arrives.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol.BleCommProtocol;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.cloud.install.CloudService;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.CrcCheck;
import com.ellelor.communication.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bg5sInsSet extends IdentifyIns implements NewDataCallback
{
	/**
	 * Created in the constructor with this object as its data callback, so every decoded device
	 * packet comes back through haveNewData; it is null after destroy().
	 */
	private BaseCommProtocol  protocol4;

	private String macAddress2 = "";
	private String userId = "";

	private BaseCommCallback commCallback;
	private InsCallback callback;
	private BaseComm comm4;
	private Context context4;

	private long UINT32_MAX = 0xFFFFFFFFL;

	private String deviceName = "";
	/**
	 * Record count from the latest 0x26 status reply; stays -1 until one arrives. The offline sync
	 * uses it both to size the packet chain and to check the final total.
	 */
	private int offlineDataNum = - 1;
	/**
	 * Set by getStatusInfo; when true, the next 0x26 reply starts the offline download instead of
	 * producing a status notification.
	 */
	private boolean offlineFetching = false;

	/// offline ///
	private JSONArray offlineData = null;
	/**
	 * Packets still to request in the current offline sync, and the index the next request will
	 * carry; packageIndex - 1 is the index the next reply must echo.
	 */
	private int remainPakcage = 0;
	private int packageIndex = 0;

	/**
	 * Maps the second byte of each device packet to a named case; codes not listed become Unknown
	 * and fall through to onDeviceData in haveNewData.
	 */
	private enum Command
	{
		Unknown(0x00),
		Verification_Feedback (0xFB),
		Verification_Success(0xFD),
		Verification_Failed(0xFE),
		SetUnit_Success(0x23),
		SendCode_Success(0x25),
		GetStatusInfo_Success(0x26),
		GetErrorCode(0x2C),
		StartMeasure_Success(0x31),
		Strip_In(0x33),
		Blood_In(0x34),
		Strip_Out(0x35),
		Measure_Result(0x36),
		Charging_Enter(0x37),
		Changing_Quit(0x38),
		DeleteOfflineData_Success(0x43),
		KeepLink_Success (0x45),
		DeleteUsedStrip_Success(0x47),
		SetTime_Success(0x49),
		SyncOfflineData_Data(0x4B);

		int code;
		private Command(int codeIn)
		{
			code = codeIn;
		}

		@Override
		public String toString()
		{
			return String.format("%s(0x%02X)", name(), code);
		}

		/**
		 * Linear search over all values; the first match wins and unmatched codes return Unknown
		 * rather than null, so the switch in haveNewData never sees null.
		 */
		static Command fromCode(int codeIn)
		{
			Command retval = Unknown;
			for(Command c : Command.values())
			{
				if(c.code == codeIn )
				{
					retval = c;
					break;
				}
			}
			return retval;
		}
	};



	public Bg5sInsSet(String typeNameIn, BaseComm commIn, Context contextIn, String macAddressIn, String clientIdIn, BaseCommCallback commCallbackIn, InsCallback callbackIn)
	{
		deviceName = typeNameIn;
		comm4 = commIn;
		// The protocol is given the same 0xA2 header byte that every outgoing packet in this class
		// starts with.
		protocol4 = new BleCommProtocol(contextIn, commIn, macAddressIn, (byte) 0xA2, this);
		context4 = contextIn;
		macAddress2 = macAddressIn;
		userId = clientIdIn;
		callback = callbackIn;
		commCallback = commCallbackIn;
		
		// Hands the same receiver, address, client id, link and protocol to the base class, which
		// owns scheduleTimeout, cancelTimeout and the identification packet builders.
		initWithReceiver(callbackIn, macAddressIn, clientIdIn, commIn, protocol4, context4);
	}

	@Override
	public String getCommandDescription(int cmd)
	{
		String retval;
		switch (cmd)
		{	
		case 0x25:
			retval = "sendCode()";
			break;
		case 0x23:
			retval = "setUnit()";
			break;
		case 0x26:
			// 0x26 serves two purposes, so the description follows offlineFetching: after
			// getStatusInfo(true) the status request is the first step of an offline download.
			retval = (offlineFetching ? "getOfflineData()" : "getStatusInfo()");
			break;
		case 0x31:
			retval = "startMeasure()";
			break;
		case 0x47:
			retval = "deleteUsedStrip()";
			break;
		case 0x49:
			retval = "setTime()";
			break;
		case 0x43:
			retval = "deleteOfflineData()";
			break;
		case 0x4B:
			retval = "getOfflineData()";
			break;
		default:
			retval = super.getCommandDescription(cmd);
		}
		
		return retval;
	}

	public void identify()
	{
		// The timeout is armed before sending so a fast reply cannot arrive first; its trailing
		// codes are the verification replies handled in haveNewData.
		scheduleTimeout(0xFA, 4000, 0xFB, 0xFD, 0xFE);
		protocol4.packageData(macAddress2, buildRandomPacket((byte) 0xA2));
	}

///////Description: Set unit for BG device
	public void setUnit(int type)
	{
		Log.p("Bg5sInsSet", Log.Level.INFO, "setUnit",type);
		// Packet layout is header 0xA2, command 0x23, then the unit type in byte 2; the remaining
		// bytes stay zero.
		byte[] sendCmd = new byte[5];
		sendCmd[0] = (byte) 0xA2;
		sendCmd[1] = (byte) 0x23;
		sendCmd[2] = (byte) type;
		scheduleTimeout(0x23, 4000, 0x23);
		protocol4.packageData(macAddress2, sendCmd);
	}

//////// Description: Send code to BG device
	public void sendCode(int type)
	{
		Log.p("Bg5sInsSet", Log.Level.INFO, "sendCode",type);
		// Of the 124 payload bytes, 122 come from a fixed table chosen by type and the last two
		// hold the CRC, giving a 127-byte packet with the 3-byte header.
		byte[] packetOriData = new byte[124];
		byte[] sendCmd = new byte[127];
		sendCmd[0] = (byte) 0xA2;
		sendCmd[1] = (byte) 0x25;
		sendCmd[2] = (byte) type;

		byte[] oldData = null;

		if (type == 1)
		{
			oldData = ByteBufferUtil.hexStringToByte("02323C46323C01006400FA00E102016800F000F001F4025814015E3200A0005A00A0032000320046005A006E0082009600AA00B400E60104011801400168017C0190019A04CA04B10497047D046304490430042303E203BB03A2036E033A0321030702FA10273D464E6F2E4D6577B6144E6B91FA03FF02130617149D");
		}
		else if (type == 2)
		{
			oldData = ByteBufferUtil.hexStringToByte("0E323C46323C01006400FA00E102016800F000F001F4025814015E3200A0005A00A0032000320046005A006E0082009600AA00B400E60104011801400168017C0190019A0584054F051C04EB04BC04900467045303E803C903AD037B035303430335032F10273D464E6F2E4D6577B6144E6B91FA03FF021306171E41");
		}

		// Only the first 122 table bytes are copied; bytes 122 and 123 are then overwritten with
		// the freshly computed CRC.
		System.arraycopy(oldData, 0, packetOriData, 0, 122);

		// The CRC routine takes unsigned ints, so the signed bytes are widened to 0..255 first.
		CrcCheck crccheck = new CrcCheck(toUnsignedInts(packetOriData, 122));
        int crcdata = crccheck.getCRCValue();
        // The CRC is stored high byte first, for example 0x1A2B becomes 0x1A then 0x2B.
        packetOriData[122] = (byte) ((crcdata & 0xff00) >> 8);
        packetOriData[123] = (byte) (crcdata & 0xff);


		// Shifts the payload past the three header bytes, so packetOriData[0] lands at sendCmd[3].
		for(int i = 0; i < 124;i++)
		{
			sendCmd[i+3] = packetOriData[i];
		}
		scheduleTimeout(0x25, 4000, 0x25);
		protocol4.packageData(macAddress2, sendCmd);
	}

/////// Description: handles a packet received from the device
	@Override
	public void haveNewData(int dataType, int len, byte[] returnData)
	{
		// dataType is the command code of the received packet; returnData holds only its payload
		// bytes, which all the index arithmetic below assumes.
		Command c = Command.fromCode(dataType);

		if(c == Command.Unknown)
		{
			Log.p("Bg5sInsSet", Log.Level.DEBUG, "haveNewData", String.format("Command(0x%02X)", dataType), len, ByteBufferUtil.Bytes2HexString(returnData));
		}
		else
		{
			Log.p("Bg5sInsSet", Log.Level.DEBUG, "haveNewData", c,len,ByteBufferUtil.Bytes2HexString(returnData));
		}
		
		// Cancels the timeout keyed by the incoming code before any handling, so even an
		// unexpected or failing reply stops its pending timer.
		cancelTimeout(dataType);

		JSONObject jsonObject = new JSONObject();

		switch (c)
		{
		case Verification_Feedback:
		{
			// Second verification step: the device's challenge is turned into a key packet, and a
			// new timeout waits for success (0xFD) or failure (0xFE).
			byte[] outData = buildKeyPacket(returnData, "BG5L", (byte) 0xA2);
			scheduleTimeout(0xFC, 4000, 0xFD, 0xFE);
			protocol4.packageData(null, outData);
			break;
		}
		case Verification_Success:

			// Connection state 1 is only reported after verification succeeds, not when the BLE
			// link opens.
			commCallback.onConnectionStateChange(macAddress2, userId, 1, 0, null);
			break;
			
		case Verification_Failed:
			// On failed verification the link is dropped first, and the error is then reported to
			// the cloud service.
			comm4.disconnect();
			uploadError(1011,"FE","certification");
			break;

		case SetUnit_Success:
		//////// PUSH packet(setUnit):return 0x23(Byte)
			callback.onNotify(macAddress2, userId, "action_set_unit", jsonObject.toString());
			break;

		case SendCode_Success:
	////////// PUSH packet(sendCode):ruturn pakcage:0x25(Byte)
			try
			{
				int sendCodeResult = 0;
				// Only bit 0 of the first payload byte is tested: set gives 1, clear gives 0.
				if ((returnData[0] &  (byte) 0x01) == (byte) 0x01)
				{
					sendCodeResult = 1;	// 1 means successful.
				}
				else if ((returnData[0] &  (byte) 0x01) != (byte) 0x00)
				{
					sendCodeResult = -1;
				}
				else
				{
					sendCodeResult = 0;
				}
				jsonObject.put("send_code_result", sendCodeResult);

				callback.onNotify(macAddress2, userId, "action_send_code", jsonObject.toString());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			break;

		case GetStatusInfo_Success:
////////// PUSH packet(getStatusInfo):ruturn 0x26(Byte)
			int battery = returnData[0] & 0xFF;
			if (battery <= 0 || battery > 100)
			{
				battery = 0xFF;
			}

			// The device sends the year as an offset from 2000 and each field as one byte, so 0x18
			// becomes 2024.
			String time = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
					returnData[1] + 2000, returnData[2], returnData[3],
					returnData[4], returnData[5], returnData[6]);

			float timeZone = 0;

			// Bit 7 is a sign and the low 7 bits count quarter hours: 0x16 gives +5.5 and 0x88
			// gives -2.0.
			if ((returnData[7] & 0x80) == 0x00)
			{
				timeZone = (float) returnData[7] / 4;
			}
			else
			{
				timeZone = 0.0f - (float) (returnData[7] & 0x7F) / 4;
			}

			int usedStrip = 0;
			// Used-strip and offline-record counts are 16-bit big-endian pairs, for example 0x01
			// 0x2C gives 300.
			usedStrip = (returnData[8] & 0xFF) * 256 + (returnData[9] & 0xFF);
			offlineDataNum = (returnData[10] & 0xFF) * 256 + (returnData[11] & 0xFF);

			int codeVersionBlood = returnData[12] & 0xFF;
			int codeVersionCtl = returnData[13] & 0xFF;
			
			int unit = returnData[14] & 0xFF;
			
			// Any unit code other than 0, 1 or 2 is reported as -1.
			if (unit != 0 && unit != 1 && unit != 2)
			{
				unit = -1;
			}

			Log.v("Bg5sInsSet",
					"GET STATUS INFO : battery = "+ battery + " time = " + time + " timeZone = " + timeZone
							+ " usedStrip = " + usedStrip + " offlineDataNum = " + offlineDataNum
							+ " codeVersionBlood = " + codeVersionBlood + " codeVersionCTL = "
							+ codeVersionCtl + " unit = " + unit);
			
			// In fetch mode no status notification is sent; the counters are reset and the first
			// packet is requested.
			if (offlineFetching)
			{
				// 19 records fit in one packet, and one packet is always added, so 40 records give
				// 40 / 19 + 1 = 3 packets and 0 records still give 1.
				remainPakcage = offlineDataNum / 19 + 1;
				packageIndex = 0;
				offlineData = null;
				// After a request, remainPakcage counts the packets still unrequested and
				// packageIndex is the next index to ask for.
				if (0 != remainPakcage)
				{
					requestOfflineDataPacket(packageIndex);
					remainPakcage--;
					packageIndex++;
				}
			}
			else
			{
				try
				{
					jsonObject.put("info_battery_level", battery);
					jsonObject.put("info_time", time);
					jsonObject.put("info_timezone", timeZone);
					jsonObject.put("info_used_strip", usedStrip);
					jsonObject.put("info_offline_data_num", offlineDataNum);
					jsonObject.put("info_code_version_blood", codeVersionBlood);
					jsonObject.put("info_code_version_ctl", codeVersionCtl);
					jsonObject.put("info_unit", unit);

					callback.onNotify(macAddress2, userId, "action_get_status_info", jsonObject.toString());
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			break;
		
		case GetErrorCode:
//////////// PUSH packet(getErrorCode):return 0x2C(1 Byte)			
			sendCommand((byte) dataType);
			Log.v("Bg5sInsSet", "GET ERROR CODE :" + returnData[0]);

			try
			{
				int errorNum = returnData[0] & 0xFF;
				jsonObject.put("error_num", errorNum);
				jsonObject.put("error_description", getErrMessageFromErrNum(errorNum));
				callback.onNotify(macAddress2, userId, "action_error", jsonObject.toString());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			break;
		
		case  StartMeasure_Success:
///////////// PUSH packet(startMeasure):return 0x31(Byte)
			callback.onNotify(macAddress2, userId, "action_start_measure", jsonObject.toString());

			break;
			
		case Strip_In:
//////////// PUSH packet(actionStripIn):return 0x33
			sendCommand((byte) dataType);
			callback.onNotify(macAddress2, userId, "action_strip_in", jsonObject.toString());
			break;
		case Blood_In:
//////////// PUSH packet(actionGetBlood):return 0x34
			callback.onNotify(macAddress2, userId, "action_get_blood", jsonObject.toString());
			break;
		
		case Strip_Out:
			sendCommand((byte) dataType);
			
			callback.onNotify(macAddress2, userId, "action_strip_out", jsonObject.toString());
			break;
			
		case Measure_Result:
/////////// PUSH packet(actionResult):return 0x36
			StatisticalManager.getInstance().statisticalPoint(1, null, userId, macAddress2);
			sendCommand((byte) dataType);
			int measureResult = 0;

			// The reading is big-endian across payload bytes 0 and 1, so 0x00 0x78 gives 120.
			measureResult = (returnData[1] & 0xFF) + (returnData[0] & 0xFF) * 256;
			Log.v("Bg5sInsSet", "GET VALUE :"+ measureResult);

			try
			{
				jsonObject.put("result_value", measureResult);
				// The ID is derived from the device address, the current timestamp and the value,
				// so identical readings taken at different times get different IDs.
				String dataId = ByteBufferUtil.getBgDataId(macAddress2, ByteBufferUtil.getTs(), measureResult);
				jsonObject.put("dataID", dataId);

				callback.onNotify(macAddress2, userId, "action_result", jsonObject.toString());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}				
			break;
			
		case Charging_Enter:
//////////// PUSH packet(actionOnCharge):return 0x37
			sendCommand((byte) dataType);
			
			callback.onNotify(macAddress2, userId, "action_enter_charged_state", jsonObject.toString());
			break;

		case Changing_Quit:
/////////// PUSH packet(actionOffCharge):return 0x38
			sendCommand((byte) dataType);
			
			callback.onNotify(macAddress2, userId, "action_leave_charged_state", jsonObject.toString());
			break;
			

		case DeleteUsedStrip_Success:
/////////// PUSH packet(deleteUsedStrip):return 0x47(Byte);
			callback.onNotify(macAddress2, userId, "action_delete_used_strip", jsonObject.toString());
			break;
		

			
		case SetTime_Success:
//////////// PUSH packet(setTime):return 0x49
			callback.onNotify(macAddress2, userId, "action_set_time", jsonObject.toString());
			break;
			
			
		case SyncOfflineData_Data:
	////////// PUSH packet(syncOfflineData):return 0x4B
			Log.v("Bg5sInsSet", "Packet of returnData[0] = "+ returnData[0] +" returnData[1] = "+ returnData[1]);
			
			// With no records on the device the single requested packet is not parsed, and an
			// empty offline_data array is reported.
			if (offlineDataNum < 1)
			{
				try
				{
					jsonObject.put("offline_data", new JSONArray());
					callback.onNotify(macAddress2, userId, "action_get_offline_data", jsonObject.toString());
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				break;
			}
			
			// Byte 0 is the record count; every packet except the last must carry 0x13 (19)
			// records, matching the divisor used when the chain was sized.
			if (remainPakcage > 0 && returnData[0] != 0x13)
			{
				Log.w("Bg5sInsSet", "Packet of offline data is not full.");
				try
				{
					jsonObject.put("error_num", 402);
					jsonObject.put("error_description", "Packet of offline data is not full.");
					callback.onNotify(macAddress2, userId, "action_error", jsonObject.toString());
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				break;
			}
			
			// Byte 1 must echo the index of the last request. Errors 402 and 403 both break out
			// without requesting another packet, so the sync stops there.
			if (packageIndex - 1 != returnData[1])
			{
				Log.w("Bg5sInsSet", "Packet index not match.");
				try
				{
					jsonObject.put("error_num", 403);
					jsonObject.put("error_description", "Packet index not match.");
					callback.onNotify(macAddress2, userId, "action_error", jsonObject.toString());
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				break;
			}
			
			// The copy drops only the count byte and keeps the index byte at position 0, which is
			// why parseBgData reads each field at offset 1 + byteIndex.
			byte[] offlineDataArray = new byte[returnData.length - 1];
			System.arraycopy(returnData, 1, offlineDataArray, 0, returnData.length - 1);
			
			ArrayList<BGData> offlineBgdatas = parseBgData(returnData[0], offlineDataArray);

			// The first packet creates the array and later packets append to it in request order.
			if (offlineData == null)
			{
				offlineData = toJsonArray(offlineBgdatas);
			}
			else
			{
				offlineData = appendToJsonArray(offlineData, offlineBgdatas);
			}
			
			// Each reply triggers the next request, so only one packet is ever outstanding at a
			// time.
			if (remainPakcage > 0)
			{
				requestOfflineDataPacket(packageIndex);
				remainPakcage--;
				packageIndex++;
			}
			else
			{
				// 结束
				int offlineDataRecordNum = offlineDataNum;
				// The sync succeeds only if the parsed total equals the count from the status
				// reply; for example, 40 expected and 38 parsed gives error 401.
				int offlineDataRecordNum2 = offlineData.length();
				
				try
				{
					if (offlineDataRecordNum == offlineDataRecordNum2)
					{
						jsonObject.put("offline_data", offlineData);
						callback.onNotify(macAddress2, userId, "action_get_offline_data", jsonObject.toString());
					}
					else
					{
						jsonObject.put("error_num", 401);
						jsonObject.put("error_description", "Record total number not match transfer total number of offline data.");
						callback.onNotify(macAddress2, userId, "action_error", jsonObject.toString());
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				// Cleared so the next sync starts from an empty array.
				offlineData = null;
			}
			break;
			
		case DeleteOfflineData_Success:
			////////// PUSH packet(deleteOfflineData):return 0x43(Byte)
			callback.onNotify(macAddress2, userId, "action_delete_offline_data", jsonObject.toString());
			break;
			
		case KeepLink_Success:
			////////// PUSH packet(keepLink):return 0x45(Byte)
			callback.onNotify(macAddress2, userId, "action_keep_link", jsonObject.toString());
			break;
			
		default:
			// Unknown and unlisted codes are passed to the base-class handler unchanged.
			onDeviceData(dataType, len, returnData);
			break;
		}
	}

	
	/**
	 * Any exception from the cloud report is caught and printed, so a failed report does not
	 * escape haveNewData.
	 */
	private void uploadError(int errorCodeIn, String respTypeIn, String errorNameIn)
	{
		try
		{
			CloudService.getInstance().report(macAddress2, userId, errorCodeIn + "", respTypeIn, errorNameIn);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Data tagged by UUID is ignored; all device traffic is handled through haveNewData.
	 */
	@Override
	public void haveNewDataUuid(String uuid, byte[] value)
	{

	}

	/**
	 * Maps the byte from a 0x2C error packet to text; 5 and 6 share one message, and every
	 * unlisted value gets a generic one.
	 */
	public String getErrMessageFromErrNum(int data)
	{
		String errorMessage;

		switch (data)
		{
			case 0:
				errorMessage = "Battery is low.";
			break;
			case 1:
				errorMessage = "Pull out strip during measurement.";
			break;
			case 2:
				errorMessage = "Invalid reference voltage.";
			break;
			case 3:
				errorMessage = "Strip is used, discard the test strip and repeat the test with a new strip.";
			break;
			case 4:
				errorMessage = "EEPROM data error occurred.";
			break;
			case 5:
			case 6:
				errorMessage = "The environmental temperature is beyond normal range, place the meter at room temperature for at least 30 minutes, then repeat the test.";
			break;
			case 7:
				errorMessage = "Bluetooth module failure.";
			break;
			case 8:
				errorMessage = "Measurement result is low.";
			break;
			case 9:
				errorMessage = "Measurement result is high.";
			break;
			case 10:
				errorMessage = "EProduction leak checked.";
			break;
			default:
				errorMessage = "unKnow error message";
			break;
		}
		return errorMessage;
	}

	/**
	 * No timeout is armed here; these echoes expect no reply. Exceptions are caught so a send
	 * failure does not abort the event handling that follows.
	 */
	private void sendCommand(byte cmd)
	{
		try
		{
			byte[] sendCmd = new byte[2];
			sendCmd[0] = (byte) 0xA2;
			sendCmd[1] = cmd;

			protocol4.packageData(macAddress2, sendCmd);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void deleteOfflineData()
	{
		Log.p("Bg5sInsSet", Log.Level.INFO, "deleteOfflineData");

		// Delete requests carry only the header and command byte; byte 2 stays zero.
		byte[] sendCmd = new byte[3];
		sendCmd[0] = (byte) 0xA2;
		sendCmd[1] = (byte) 0x43;
		scheduleTimeout(0x43,4000,0x43);
		protocol4.packageData(macAddress2, sendCmd);
	}

	public void deleteUsedStrip()
	{
		Log.p("Bg5sInsSet", Log.Level.INFO, "deleteUsedStrip");

		byte[] sendCmd = new byte[3];
		sendCmd[0] = (byte) 0xA2;
		sendCmd[1] = (byte) 0x47;
		scheduleTimeout(0x47,4000,0x47);
		protocol4.packageData(macAddress2, sendCmd);
	}

	/**
	 * The range value is truncated to one byte in byte 2.
	 */
	public void startMeasure(int range)
	{
		Log.p("Bg5sInsSet", Log.Level.INFO, "startMeasure",range);
		byte[] sendCmd = new byte[3];
		sendCmd[0] = (byte) 0xA2;
		sendCmd[1] = (byte) 0x31;
		sendCmd[2] = (byte) range;
		scheduleTimeout(0x31,4000,0x31);
		
		protocol4.packageData(macAddress2, sendCmd);
	}	

	public void setTime(Date time, float timeZone)
	{
		byte[] sendCmd = new byte[9];

		// The date is formatted in UTC, so the fields sent are UTC clock fields; the timeZone
		// argument only fills byte 8.
		SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String timeString = sdf.format(time);
		Log.p("Bg5sInsSet", Log.Level.INFO, "setTime",timeString,timeZone);
		
		// The year is sent as an offset from 2000 in one byte, for example 2024 becomes 24.
		Integer year = Integer.parseInt((timeString.split(" ")[0].split("-")[0]))-2000;
		Integer month = Integer.parseInt(timeString.split(" ")[0].split("-")[1]);
		Integer day = Integer.parseInt(timeString.split(" ")[0].split("-")[2]);
		Integer hour = Integer.parseInt(timeString.split(" ")[1].split(":")[0]);
		Integer minute = Integer.parseInt(timeString.split(" ")[1].split(":")[1]);
		Integer second = Integer.parseInt(timeString.split(" ")[1].split(":")[2]);

		// The cast truncates toward zero to whole quarter hours: 5.5 gives 22, -3.5 gives -14, and
		// 5.6 also gives 22.
		int timezone = (int) (timeZone * 4);

		sendCmd[0] = (byte) 0xA2;
		sendCmd[1] = (byte) 0x49;
		sendCmd[2] = year.byteValue();
		sendCmd[3] = month.byteValue();
		sendCmd[4] = day.byteValue();
		sendCmd[5] = hour.byteValue();
		sendCmd[6] = minute.byteValue();
		sendCmd[7] = second.byteValue();

		// Byte 8 uses sign-and-magnitude rather than two's complement, matching how the status
		// reply is decoded: -14 becomes 0x8E and 22 becomes 0x16.
		if (timezone < 0)
		{
			sendCmd[8] = (byte) (0x80 | Math.abs(timezone));
		}
		else
		{
			sendCmd[8] = (byte) (0x7F & Math.abs(timezone));
		}
		
		scheduleTimeout(0x49,4000,0x49);
		protocol4.packageData(macAddress2, sendCmd);
	}
	
	public void getStatusInfo(boolean isInitData)
	{
		Log.p("Bg5sInsSet", Log.Level.INFO, "getStatusInfo",isInitData);
		
		// Stored before sending because the handling of the 0x26 reply depends on it.
		this.offlineFetching = isInitData;

		byte[] sendCmd = new byte[5];
		sendCmd[0] = (byte) 0xA2;
		sendCmd[1] = (byte) 0x26;
		
		scheduleTimeout(0x26,4000,0x26);
		protocol4.packageData(macAddress2, sendCmd);
	}

	/**
	 * Requests one packet of offline data by its index.
	 */
    private void requestOfflineDataPacket(int packetIndex)
    {
		Log.p("Bg5sInsSet", Log.Level.INFO, "getOfflineData",packetIndex);

        byte[] sendCmd = new byte[5];
        sendCmd[0] = (byte) 0xA2;
        sendCmd[1] = (byte) 0x4B;
        
        // Only the low 8 bits of the index are sent.
        sendCmd[2] = (byte) packetIndex;
		
		scheduleTimeout(0x4B,4000,0x4B);
		protocol4.packageData(macAddress2, sendCmd);
    }

	/**
	 * Drops the callbacks and context, destroys the protocol, then releases it.
	 */
	public void destroy()
	{
		commCallback = null;
		callback = null;
		context4 = null;
		
		if (protocol4 != null)
		{
			protocol4.destroy();
		}
		
		protocol4 = null;
	}

	/**
	 * Converts the first len bytes to unsigned int values.
	 */
    private static int[] toUnsignedInts(byte[] bytes, int len)
    {
        int[] ints = new int[len];
        for (int index = 0; index < ints.length; index++)
        {
            ints[index] = bytes[index];
            // Java bytes are signed, so negatives are shifted up by 256: 0xFA is read as -6 and
            // becomes 250.
            if (ints[index] < 0)
            {
                ints[index] += 0x100;
            }
        }
        return ints;
    }

	private ArrayList<Bg5sInsSet.BGData> parseBgData(int bgDataCount, byte[] rawData)
    {
    	ArrayList<BGData> offlineData = new ArrayList<Bg5sInsSet.BGData>();
    	
    	int byteStep = 7;
    	// Each record is 7 bytes after the leading index byte, and the count is capped by what the
    	// buffer can hold: 21 bytes fit only 2 records even if 19 are claimed.
    	int recordCount = Math.min(bgDataCount, (rawData.length - 1) / byteStep);
    	int index = 0;
    	while (index < recordCount)
    	{
        	String year = "";
        	String month = "";
        	String day = "";
        	String hour = "";
        	String minute = "";
        	String second = "";
			
        	int byteIndex = index * byteStep;

			boolean timeProofing = false;
			float timeZone = 0;
			byte timeZoneOrigin = 0;
			int bgValue = 0;

			// Bit 7 of the first record byte is a flag and the low 7 bits are the year offset from
			// 2000.
			year = (rawData[1 + byteIndex] & 0x7F) + 2000 + "";
			month = (rawData[2 + byteIndex] & 0x0F) < 10 ? "0" + ((rawData[2 + byteIndex] & 0x0F) + "") : (rawData[2 + byteIndex] & 0x0F) + "";
			day = (rawData[3 + byteIndex] & 0x1F) < 10 ? "0" + ((rawData[3 + byteIndex] & 0x1F) + "") : (rawData[3 + byteIndex] & 0x1F) + "";
			hour = (rawData[4 + byteIndex] & 0xFF) < 10 ? "0" + ((rawData[4 + byteIndex] & 0xFF) + "") : (rawData[4 + byteIndex] & 0xFF) + "";
			minute = (rawData[5 + byteIndex] & 0x3F) < 10 ? "0" + ((rawData[5 + byteIndex] & 0x3F) + "") : (rawData[5 + byteIndex] & 0x3F) + "";
			// Seconds are split across two bytes: the high nibble of byte 2 times 4 plus the top
			// two bits of byte 5. For example, 0x35 and 0x8A give month 5, minute 10 and second 12
			// + 2 = 14.
			second = ((rawData[2 + byteIndex] & 0xF0) >> 2) + ((rawData[5 + byteIndex] & 0xC0) >> 6) < 10 ? "0" + (((rawData[2 + byteIndex] & 0xF0) >> 2) + ((rawData[5 + byteIndex] & 0xC0) >> 6) + "") : ((rawData[2 + byteIndex] & 0xF0) >> 2) + ((rawData[5 + byteIndex] & 0xC0) >> 6) + "";

			// upper 3 bits from byte 3, lower 5 bits from byte 6
			timeZoneOrigin = (byte) ((rawData[3 + byteIndex] & 0xE0) | ((rawData[6 + byteIndex] & 0xF8) >> 3));
			// The same sign-and-quarter-hour rule as the status reply: 0x88 gives -2.0.
			if ((timeZoneOrigin & 0x80) == 0x00)
			{
				timeZone = (float) ((timeZoneOrigin & 0x7F) / 4.0);
			}
			else
			{
				timeZone = 0.0f - (float) ((timeZoneOrigin & 0x7F) / 4.0);
			}
			String time = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
			// The value is 10 bits, made of the low two bits of byte 6 and all of byte 7, so the
			// range is 0..1023.
			bgValue = ((rawData[6 + byteIndex] & 0x03) * 256) + (rawData[7 + byteIndex] & 0xFF);

			// A clear flag bit in the year byte marks the record's time as proofed.
			if ((rawData[1 + byteIndex] & 0x80) >> 7 == 0x00)
			{
				timeProofing = true;
			}

			BGData bgData = new BGData();
			bgData.setBGData_TimeProofing(timeProofing);
			bgData.setBGData_TimeZone(timeZone);
			bgData.setBGData_Date(time);
			bgData.setDataID(ByteBufferUtil.getBgDataId(macAddress2, ByteBufferUtil.String2TS(time), bgValue));
			bgData.setBGData_Value(bgValue);
			
			offlineData.add(bgData);
			index++;
    	}
    	
    	return offlineData;
    }
	
	/**
	 * Holds one parsed offline record until it is converted to JSON; only the no-argument
	 * constructor and setters are used by parseBgData.
	 */
	private class BGData
	{
		String date;
		boolean timeProofing;
		float timeZone;
		int value;
		String dataId;
		
		public BGData()
		{
			super();
		}

		public BGData(String date, int value, boolean timeProofing)
		{
			super();
			this.date = date;
			this.value = value;
			this.timeProofing = timeProofing;
		}

		public String getBGData_Date()
		{
			return date;
		}

		public boolean getBGData_TimeProofing()
		{
			return timeProofing;
		}

		public float getBGData_TimeZone()
		{
			return timeZone;
		}

		public int getBGData_Value()
		{
			return value;
		}

		public String getDataID()
		{
			return dataId;
		}

		public void setBGData_Date(String date)
		{
			this.date = date;
		}

		public void setBGData_TimeProofing(boolean timeProofing)
		{
			this.timeProofing = timeProofing;
		}

		public void setBGData_TimeZone(float timeZone)
		{
			this.timeZone = timeZone;
		}

		public void setBGData_Value(int value)
		{
			this.value = value;
		}
		
		public void setDataID(String dataId)
		{
			this.dataId = dataId;
		}
	}

	/**
	 * Builds a new array with one object per record and logs a statistics point for each. On a
	 * JSONException it returns null instead of a partial array.
	 */
	private JSONArray toJsonArray(ArrayList<Bg5sInsSet.BGData> datalist)
    {
    	JSONArray jsonArray = null;
		try
		{
			jsonArray = new JSONArray();
			for (int i = 0; i < datalist.size(); i++)
			{
				StatisticalManager.getInstance().statisticalPoint(2, datalist.get(i).getBGData_Date(), userId, macAddress2);
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("data_time_proof", datalist.get(i).getBGData_TimeProofing());
				jsonObj.put("data_value", datalist.get(i).getBGData_Value());
				jsonObj.put("data_measure_time", datalist.get(i).getBGData_Date());
				jsonObj.put("data_measure_timezone", datalist.get(i).getBGData_TimeZone());
				jsonObj.put("dataID", datalist.get(i).getDataID());

				jsonArray.put(jsonObj);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			jsonArray = null;
		}
		
    	return jsonArray;
    }
    
	/**
	 * Appends to the array passed in, which is modified in place and returned. On a JSONException
	 * the result is null, not the partly appended array.
	 */
	private JSONArray appendToJsonArray(JSONArray oldObj,ArrayList<Bg5sInsSet.BGData> newObj)
    {
		try
		{
			for (int i = 0; i < newObj.size(); i++)
			{
				StatisticalManager.getInstance().statisticalPoint(2, newObj.get(i).getBGData_Date(), userId, macAddress2);
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("data_time_proof", newObj.get(i).getBGData_TimeProofing());
				jsonObj.put("data_value", newObj.get(i).getBGData_Value());
				jsonObj.put("data_measure_time", newObj.get(i).getBGData_Date());
				jsonObj.put("data_measure_timezone", newObj.get(i).getBGData_TimeZone());
				jsonObj.put("dataID", newObj.get(i).getDataID());

				oldObj.put(jsonObj);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			oldObj = null;
		}
		
    	return oldObj;
    }
}
