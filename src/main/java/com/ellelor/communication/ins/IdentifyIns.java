/*
 * Runs a firmware-upgrade exchange with a device and builds the key packets for its identification
 * handshake. Upgrade commands go out as frames that start with packetHead and are handed to
 * protocol.packageData. Replies come back through onDeviceData, which cancels the pending wait if
 * the reply code is one it expects, acts on the code and usually arms the next wait. A single
 * Timer and a single timeoutTask are shared, and each scheduleTimeout replaces the previous task,
 * so at most one wait is pending. The normal order is queryInformation, then startUpdate, then
 * device-driven ready, block and finish replies, and stopUpdate can interrupt at any point;
 * setInfo and setFirmWare must be called before the ready and block steps.
 */
package com.ellelor.communication.ins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ellelor.communication.base.ble.AndroidBle;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.cloud.install.CloudService;
import com.ellelor.communication.control.UpDeviceControl;
import com.ellelor.communication.control.UpgradeControl;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.FirmWare;
import com.ellelor.communication.utils.Log;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentifyIns {

	private String macAddress;
	private String deviceType;
	private Context context;

	/**
	 * randomA is filled by generateRandomKey; randomB, randomD and deviceId are filled from
	 * 48-byte device data in buildKeyPacket, and cipherB keeps randomB after encryption.
	 */
	private byte[] randomA = new byte[16];
	private byte[] randomB = new byte[16];
	private byte[] cipherB = new byte[16];
	private byte[] randomD = new byte[16];
	private byte[] deviceId = new byte[16];
	/**
	 * One timer thread serves every wait of this instance; tasks are cancelled and replaced, but
	 * the timer itself is never cancelled in this class.
	 */
	private final Timer timer = new Timer();
	
	/**
	 * Payload appended after the command bytes in sendReadyUpdate; it must be set through setInfo
	 * before an Upgrade_Ready reply arrives.
	 */
	private List<Byte> infoBytes;
	private FirmWare firmWare;
	/**
	 * Firmware blocks indexed by the block number the device requests; its size is the divisor of
	 * the progress percentage.
	 */
	private List<byte[]> blocks;

	// made when a key is first needed: that loads the native library
	private GenerateKap kapGenerator;
	private BaseCommProtocol protocol;
	private BaseComm comm;
	/**
	 * Blocks per frame for the device type that takes several blocks at once, read from the third
	 * byte of each progress reply.
	 */
	private int packetBlockCount;
	/**
	 * Raw low and high bytes of the block number reported in the upgrade info.
	 */
	private byte[] blockNum;
	protected InsCallback insCallback;
	private DeviceInfoCallback deviceInfoCallback;

	/**
	 * Command whose wait is pending; the timer task reads it to choose how to report the timeout.
	 */
	private int commandId;
	/**
	 * Reply codes that end the pending wait; stays null until the first scheduleTimeout, which
	 * makes cancelTimeout a no-op.
	 */
	private int[] expectedCommands;
	private TimerTask timeoutTask;

	/**
	 * Upgrade mode string per address, written by parseUpgradeInfo and read by sendFirmwareBlock
	 * to choose block timeouts.
	 */
	private Map<String, String> deviceModes = new HashMap<>();
	/**
	 * Raw map from address to Boolean; getCurrentState casts the value back.
	 */
	private Map currentStates = new ConcurrentHashMap<>();

	/**
	 * Guards unregistering, because Android throws IllegalArgumentException when a receiver that
	 * is not registered is unregistered.
	 */
	private boolean receiverRegistered = false;
	// key material placeholder
	private byte[] secretKey = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};


	/**
	 * Clears the flag before unregistering, so a second call does nothing; it uses the application
	 * context so it matches the registration in initWithReceiver.
	 */
	synchronized void unregisterReceiver2(Context context) {
		if (this.disconnectReceiver != null) {
			if (this.receiverRegistered) {
				this.receiverRegistered = false;
				context.getApplicationContext().unregisterReceiver(this.disconnectReceiver);
			}
		}
	}
	/**
	 * On the disconnect action it cancels the pending wait by passing Upgrade_Stop's code, 214,
	 * which every wait armed in this class lists. It then unregisters itself.
	 */
	private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ihealth_disconnect".equals(action)) {
				cancelTimeout(IdentifyIns.Command.Upgrade_Stop.code);
				unregisterReceiver2(context);
			}
		}
	};

	/**
	 * Records the command and the replies that may end it, cancels any earlier task, and schedules
	 * a new one for delay milliseconds. When it fires, the task clears itself and reports by
	 * commandId. At 240 or above it disconnects and reports under "certification". From 208 to 214
	 * it marks the address as not upgrading, notifies error 301 and reports under "upgrade". Any
	 * other value gets a generic timeout notice reported under "product". For example, a stop wait
	 * (214) that expires yields error 301. The task does nothing while insCallback is null.
	 */
	protected synchronized void scheduleTimeout(int commandId, long delay, int... expectedCommands) {
		this.expectedCommands = expectedCommands;
		this.commandId = commandId;
		if (this.timeoutTask != null) {
			this.timeoutTask.cancel();
		}
		this.timeoutTask = new TimerTask() {
			public void run() {
				if (IdentifyIns.this.insCallback != null) {
					if (IdentifyIns.this.timeoutTask != null) {
						IdentifyIns.this.timeoutTask.cancel();
					}
					IdentifyIns.this.timeoutTask = null;

					// Either specific branch sets this, so the generic notice covers only codes
					// below 208 and codes 215 to 239.
					boolean isTimeoutReported = false;

					if (IdentifyIns.this.commandId >= 240) {
						if(comm != null){
							comm.disconnect(IdentifyIns.this.macAddress);
						}
						isTimeoutReported = true;
						try {
							CloudService.getInstance().report(IdentifyIns.this.macAddress, IdentifyIns.this.deviceType,
									"1011", "failed commandId = " + IdentifyIns.this.commandId, "certification");
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (IdentifyIns.this.commandId >= 208 && IdentifyIns.this.commandId <= 214) {
						// This writes to this instance's currentStates map, not to the shared
						// control that clearUpgradingState updates.
						IdentifyIns.this.setCurrentState(IdentifyIns.this.macAddress, false);
						JSONObject errorMessage = new JSONObject();
						try {
							errorMessage.put("device.up.error", 301);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						IdentifyIns.this.insCallback.onNotify(IdentifyIns.this.macAddress, IdentifyIns.this.deviceType,
								"action.device.error", errorMessage.toString());

						isTimeoutReported = true;
						try {
							CloudService.getInstance().report(IdentifyIns.this.macAddress, IdentifyIns.this.deviceType,
									"1012", String.format("%s's %s method is timeout.", new Object[]{IdentifyIns.this.deviceType,
											IdentifyIns.this.getCommandDescription(IdentifyIns.this.commandId)}),
									"upgrade");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (!isTimeoutReported) {
						if (IdentifyIns.this.insCallback != null) {
							JSONObject m = new JSONObject();
							try {
								m.put("communication_timeout_description",
										String.format("%s's %s method is timeout.",
												new Object[]{IdentifyIns.this.deviceType,
												IdentifyIns.this.getCommandDescription(IdentifyIns.this.commandId)}));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							IdentifyIns.this.insCallback.onNotify(IdentifyIns.this.macAddress,
									IdentifyIns.this.deviceType, "action_communication_timeout", m.toString());
						}

						try {
							CloudService.getInstance().report(IdentifyIns.this.macAddress, IdentifyIns.this.deviceType,
									"1012", String.format("%s's %s method is timeout.", new Object[]{IdentifyIns.this.deviceType,
											IdentifyIns.this.getCommandDescription(IdentifyIns.this.commandId)}),
									"product");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		this.timer.schedule(this.timeoutTask, delay);
	}

	/**
	 * Reply codes the device sends. fromCode scans the values and returns Unknown for unlisted
	 * codes such as 212. toString prints the name and the code in hex, for example
	 * GetUpgradeInfo(0xD0) for 208.
	 */
	private enum Command {
		Unknown(0),
		GetUpgradeInfo(208),
		FirmwareTransmission_Start(209),
		Upgrade_Ready(210),
		FirmwareTransmission_InProgress(211),
		FirmwareTransmission_Finish(213),
		Upgrade_Stop(214),
		Communicate_Timeout(500);

		int code;

		private Command(int code) {
			this.code = code;
		}

		static Command fromCode(int code) {
			Command[] values = Command.values();
			for (Command command : values) {
				if (command.code == code) {
					return command;
				}
			}
			return Unknown;
		}

		@Override
		public String toString() {
			return String.format("%s(0x%02X)", name(), code);
		}
	}

	/**
	 * First byte of every upgrade frame; the key packets from buildPacket start with their
	 * instruction byte instead.
	 */
	private byte packetHead = (byte) 0xf0;

	/**
	 * Set by stopUpdate and cleared by startUpdate. While it is set, progress replies are ignored
	 * and a stop reply is not answered with another stop frame.
	 */
	private boolean stopped = false;

	/**
	 * Does not set protocol or context, so the methods that send frames need initWithReceiver to
	 * have been called.
	 */
	protected void init(InsCallback insCallback, String macAddress, String deviceType, BaseComm comm) {
		this.insCallback = insCallback;
		this.macAddress = macAddress;
		this.deviceType = deviceType;
		this.comm = comm;
	}

	/**
	 * Registers the disconnect receiver on the application context and records that, so
	 * unregisterReceiver2 can later remove it.
	 */
	void initWithReceiver(InsCallback insCallback, String macAddress, String deviceType, BaseComm comm, BaseCommProtocol protocol, Context context) {
		this.insCallback = insCallback;
		this.macAddress = macAddress;
		this.deviceType = deviceType;
		this.comm = comm;
		this.protocol = protocol;
		this.context = context;

		IntentFilter filter = new IntentFilter();
		filter.addAction("ihealth_disconnect");
		context.getApplicationContext().registerReceiver(this.disconnectReceiver, filter);

		this.receiverRegistered = true;
	}

	/**
	 * Code 500 cancels the wait whatever it was; any other code cancels it only if it is in
	 * expectedCommands. For example, while waiting after startUpdate for {209, 210, 214}, a 208
	 * reply leaves the timer running.
	 */
	protected void cancelTimeout(int commandId) {
		if (this.expectedCommands == null) {
			return;
		}
		if (commandId == 500) {
			if (this.timeoutTask != null) {
				this.timeoutTask.cancel();
			}
			this.timeoutTask = null;
		} else {
			for (int i = 0; i < this.expectedCommands.length; i++) {
				if (this.expectedCommands[i] == commandId) {
					if (this.timeoutTask != null) {
						this.timeoutTask.cancel();
					}
					this.timeoutTask = null;
					break;
				}
			}
		}
	}

	/**
	 * action selects the branch; originAction is used only to name the timed-out method in the
	 * Communicate_Timeout notice.
	 */
	void onDeviceData(int action, int originAction, byte[] data) {
		Command action1 = Command.fromCode(action);
		Log.p("IdentifyIns", Log.Level.DEBUG, "haveNewData", action1, Integer.valueOf(originAction),
				ByteBufferUtil.Bytes2HexString(data));
		// The cancel runs first, so any branch that arms a new wait starts from a cleared task.
		cancelTimeout(action);
		JSONObject message = new JSONObject();
		switch (action1) {
			case GetUpgradeInfo:
				if (data != null) {
					parseUpgradeInfo(data, message);
				}
				break;
			case FirmwareTransmission_Start:
				// The device's status byte is reported only for BG5S, which also gets a 10 s wait;
				// every other type reports status 0 and gets an 8 s wait.
				int status = data[0] & 0xff;
				if (deviceType.equals("BG5S")) {
					scheduleTimeout(210, 10 * 1000, IdentifyIns.Command.Upgrade_Ready.code,
							IdentifyIns.Command.Upgrade_Stop.code);
				} else {
					status = 0;
					scheduleTimeout(210, 8 * 1000, IdentifyIns.Command.Upgrade_Ready.code,
							IdentifyIns.Command.Upgrade_Stop.code);
				}
				try {
					message.put("status", status);

					insCallback.onNotify(macAddress, deviceType, "action.device.start.up", message.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case Upgrade_Ready:
				sendReadyUpdate();
				break;
			case FirmwareTransmission_InProgress:
				if (stopped) {
					return;
				}
				// Needs the two index bytes, plus the block-count byte for the multi-block type. A
				// shorter reply is dropped, and since its wait was already cancelled, no new wait
				// is armed.
				if (data == null || data.length < (deviceType.equals("ECGUSB") ? 3 : 2)) {
					break;
				}
				// The index is little-endian: bytes {0x05, 0x01} give 1*256+5 = 261. With 300
				// blocks, 100*261/300 is 87 by integer division, and the value is capped at 100.
				int index = (data[1] & 0xff) * 256 + (data[0] & 0xff);
				int percent = 100 * index / blocks.size();
				percent = percent > 100 ? 100 : percent;
				if(deviceType.equals("ECGUSB"))
				    this.packetBlockCount = data[2] & 0xff;
				// The requested block is sent before the progress notice, and sendFirmwareBlock
				// arms the next wait.
				sendFirmwareBlock(index, macAddress, percent);
				try {
					message.put("progress", percent);
					insCallback.onNotify(macAddress, deviceType, "com.device.up.progress", message.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case FirmwareTransmission_Finish:
				// The finish reply is acknowledged with 0xd5 before its fields are read.
				sendCommand((byte) 0xd5);

				int success = data[0] & 0xff;
				try {
					JSONObject result = new JSONObject();
					result.put("device.finish.up.flag", success);
					if (!deviceType.equals("BG5S") && !deviceType.equals("ECGUSB")&& !deviceType.equals("BP5S")) {
						// Burn rate is a 3-byte little-endian value: bytes 0x10, 0x27, 0x00 give
						// 16+39*256 = 10000.
						result.put("device.burning.rate",
								(data[1] & 0xff) + (data[2] & 0xff) * 256 + (data[3] & 0xff) * 256 * 256);
					}
					if (deviceType.equals("BG5S") || deviceType.equals("BP5S")) {
						result.put("pause.reason", data[1] & 0xff);
						result.put("pause.time", data[2] & 0xff);
					}
					insCallback.onNotify(macAddress, deviceType, "action.up.device.finish.up", result.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				clearUpgradingState();
				// These types go through refresh, so comm must be an AndroidBle or the cast throws
				// ClassCastException.
				if (!deviceType.equals("HS4S") && !deviceType.equals("ECGUSB")){
					AndroidBle blueComm = (AndroidBle) comm;
					blueComm.refresh(macAddress);
				}
				break;
			case Upgrade_Stop:
				// When stopUpdate has already sent the stop frame, the device's stop reply is not
				// echoed back.
				if (!stopped) {
					sendCommand((byte) 0xd6);
				}
				if (insCallback != null) {
					insCallback.onNotify(macAddress, deviceType, "action.up.device.stop.up", null);
				}
				clearUpgradingState();
				break;
			case Communicate_Timeout:
				if (insCallback != null) {
					JSONObject m = new JSONObject();
					try {
						m.put("communication_timeout_description",
								String.format("%s's %s method is timeout.",
										new Object[]{this.deviceType, getCommandDescription(originAction)}));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					this.insCallback.onNotify(this.macAddress, this.deviceType,
							"action_communication_timeout", m.toString());
				}
				break;
			case Unknown:
			default:
				break;
		}
	}

	

	/**
	 * Layout read here: bytes 0–1 block number (little-endian), 2 protocol version, 3–18
	 * NUL-terminated name, 19–21 hardware digits, 22–24 firmware digits, 25–27 total size
	 * (little-endian), 28 update status, 29–31 optional mode string, 32 flag for other modes. Data
	 * under 29 bytes produces no notice, and its wait is already cancelled.
	 */
	private void parseUpgradeInfo(byte[] data, JSONObject message) {
		if (data.length < 29) {
			return;
		}
		this.blockNum = new byte[2];
		this.blockNum[0] = data[0];
		this.blockNum[1] = data[1];
		int blockNum = (this.blockNum[0] & 0xff) + ((this.blockNum[1] & 0xff) << 8);

		byte[] protocolVersionArray = new byte[]{data[2]};
		String protocolVersionString = ByteBufferUtil.Bytes2HexString(protocolVersionArray);
		String protocolVersion = "0x"
				+ (protocolVersionString.length() < 2 ? "0" + protocolVersionString : protocolVersionString);

		byte[] deviceNameArray = new byte[16];
		System.arraycopy(data, 3, deviceNameArray, 0, deviceNameArray.length);
		// index stops at the first NUL, or reaches 16 when the name fills the field.
		int index = 0;
		for (byte b : deviceNameArray) {
			if (b == '\0') {
				break;
			}
			index++;
		}
		String deviceName = "";
		try {
			deviceName = new String(ByteBufferUtil.bufferCut(deviceNameArray, 0, index), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] hardwareVersionArray0 = new byte[3];
		System.arraycopy(data, 19, hardwareVersionArray0, 0, hardwareVersionArray0.length);
		String hardwareVersionString = new String(hardwareVersionArray0);

		byte[] firmwareVersionArray0 = new byte[3];
		System.arraycopy(data, 22, firmwareVersionArray0, 0, firmwareVersionArray0.length);
		String firmwareVersionString = new String(firmwareVersionArray0);

		// Each of the three characters becomes a dotted part: bytes for "123" become "1.2.3". new
		// String uses the platform default charset.
		String hardwareVersion = hardwareVersionString.substring(0, 1) + "."
				+ hardwareVersionString.substring(1, 2) + "." + hardwareVersionString.substring(2, 3);

		String firmwareVersion = firmwareVersionString.substring(0, 1) + "."
				+ firmwareVersionString.substring(1, 2) + "." + firmwareVersionString.substring(2, 3);

		int isNeedUpdated = data[28] & 0xff;

		String deviceUpMode = "100";
		byte[] deviceUpModeArray = new byte[3];
		// The mode defaults to "100" when the reply is shorter than 32 bytes.
		if (data.length >= 32) {
			System.arraycopy(data, 29, deviceUpModeArray, 0, deviceUpModeArray.length);
			deviceUpMode = new String(deviceUpModeArray);
		}
		this.deviceModes.put(this.macAddress, deviceUpMode);

		// Two hardware byte patterns, a zero byte followed by ASCII '1','0' or '5','0', replace
		// the dotted hardware version with fixed strings.
		if (data[19] == 0 && data[20] == 49 && data[21] == 48) {
			hardwareVersion = "5.0.1";
		}
		if (data[19] == 0 && data[20] == 53 && data[21] == 48) {
			hardwareVersion = "5.0.3";
		}
		int deviceUpgradeFlag;
		if ("100".equals(deviceUpMode) || "101".equals(deviceUpMode)) {
			int totalSize = (data[25] & 0xff) + (data[26] & 0xff) * 256 + (data[27] & 0xff) * 256 * 256;
			// Block count is the total size divided by 128, rounded up: 300 bytes give 2 remainder
			// 44, so 3 blocks. The flag is 1 when the device reports a nonzero block number below
			// that, such as 2 of 3.
			int totalBlockNum = totalSize % 128 == 0 ? totalSize / 128 : totalSize / 128 + 1;
			if (blockNum != 0 && blockNum < totalBlockNum) {
				deviceUpgradeFlag = 1;
			} else {
				deviceUpgradeFlag = 0;
			}
		} else {
			// Modes other than "100" and "101" read their flag from byte 32; shorter data returns
			// without any notice.
			if (data.length < 33) {
				return;
			}
			deviceUpgradeFlag = data[32] & 0xff;
		}
		try {
			message.put("up.device.up.type", this.deviceType);
			message.put("up.device.up.mac.address", this.macAddress);
			message.put("up.device.mode", deviceName);
			message.put("up.device.hardware.version", hardwareVersion);
			message.put("up.device.firmware.version", firmwareVersion);
			message.put("status", isNeedUpdated);
			message.put("up.device.up.mode", deviceUpMode);
			message.put("up.device.upgrade.flag", deviceUpgradeFlag);
			insCallback.onNotify(macAddress, deviceType, "action.up.device.up.info", message.toString());

			// The block number is added after onNotify, so only deviceInfoCallback sees it and the
			// notice string does not include it.
			message.put("up.device.block.num", blockNum);
			clearUpgradingState();

			if (deviceInfoCallback != null) {
				deviceInfoCallback.setData(message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the callback, arms a 208 wait (10 s for BG5S, 4 s otherwise), sends the query frame,
	 * and only then reports the action.
	 */
	public void queryInformation(DeviceInfoCallback deviceInfoCallback) {
		log("queryInformation");
		this.deviceInfoCallback = deviceInfoCallback;
		byte[] result = new byte[]{packetHead, (byte) 0xd0};
		if (deviceType.equals("BG5S")) {
			scheduleTimeout(208, 10 * 1000, IdentifyIns.Command.GetUpgradeInfo.code,
					IdentifyIns.Command.Upgrade_Stop.code);
		} else {
			scheduleTimeout(208, 4 * 1000, IdentifyIns.Command.GetUpgradeInfo.code,
					IdentifyIns.Command.Upgrade_Stop.code);
		}
		protocol.packageData(macAddress, result);
		insCallback.onAction("action.up.device.up.info");

	}

	public void setInfo(List<Byte> infoBytes) {
		log("setInfo", infoBytes);
		this.infoBytes = infoBytes;
	}

	public void setFirmWare(FirmWare firmWare, List<byte[]> blocks) {
		log("setFirmWare", firmWare, blocks);
		this.firmWare = firmWare;
		this.blocks = blocks;
	}

	/**
	 * Updates the shared UpDeviceControl for this address and type, not this instance's
	 * currentStates map.
	 */
	private void clearUpgradingState() {
		UpDeviceControl control = UpgradeControl.getInstance().getUpDeviceControl(macAddress, deviceType);
		if (control != null) {
			control.setCurrentState(false);
		}
	}

	public void setCurrentState(String address, boolean isUpgrading) {
		log("setCurrentState", address, isUpgrading);
		currentStates.put(address, isUpgrading);
	}

	/**
	 * Returns false for an address that was never set.
	 */
	public boolean getCurrentState(String address) {
		log("getCurrentState", address);
		if (!currentStates.isEmpty() && currentStates.get(address) != null) {
			return (Boolean) currentStates.get(address);
		} else {
			return false;
		}
	}

	private void sendCommand(byte command) {
		byte[] result = new byte[]{packetHead, command};
		protocol.packageData(macAddress, result);
	}

	/**
	 * Frame is head, 0xd2, then every info byte. The wait for progress (211) or stop (214) is
	 * armed before sending, so a fast reply always finds it in place.
	 */
	private void sendReadyUpdate() {
		log("readyUpdate");
		byte[] data = new byte[infoBytes.size() + 2];
		data[0] = packetHead;
		data[1] = (byte) 0xd2;
		for (int i = 0; i < infoBytes.size(); i++) {
			data[i + 2] = infoBytes.get(i);
		}
		scheduleTimeout(210, 8 * 1000, IdentifyIns.Command.FirmwareTransmission_InProgress.code,
				IdentifyIns.Command.Upgrade_Stop.code);
		protocol.packageData(macAddress, data);
	}

	/**
	 * A single-block frame is head, 0xd3, the index (little-endian), two CRC bytes, then the
	 * block. The multi-block frame holds packetBlockCount records of 132 bytes each (index, CRC,
	 * 128 data bytes), so a count of 4 gives 2+528 = 530 bytes. An index beyond the lists, or a
	 * block too long for its record, throws; it is caught and reported as error 406.
	 */
	private void sendFirmwareBlock(int index, String address, int rate) {
		log("queryData", index, address, rate);
		try {
			byte[] result;
			if (deviceType.equals("ECGUSB")) {
				//index 两个字节表示下发固件包的编号。
				byte[] payload = new byte[packetBlockCount * 132];
				for (int j = 0; j < packetBlockCount; j++) {
					//当前发送的包
					byte[] tmpindex = new byte[2];
					tmpindex[0] = (byte) ((index + j) & 0xff);
					tmpindex[1] = (byte) ((index + j >> 8) & 0xff);
					byte[] crc = firmWare.getCrcList().get(j + index);

					byte[] firmwareBlock = blocks.get(j + index);

					//每个包序号(2)+包校验(2)+包数据(128)
					System.arraycopy(tmpindex, 0, payload, j * 132, tmpindex.length);
					System.arraycopy(crc, 0, payload, j * 132 + tmpindex.length, crc.length);
					System.arraycopy(firmwareBlock, 0, payload, j * 132 + tmpindex.length + 2, firmwareBlock.length);
				}
				//2+包数*(2+2+128)
				result = new byte[payload.length + 2];
				result[0] = packetHead;
				result[1] = (byte) 0xd3;
				System.arraycopy(payload, 0, result, 2, payload.length);
			} else {
				byte[] data = blocks.get(index);

				byte[] crc = firmWare.getCrcList().get(index);
				result = new byte[data.length + 6];
				result[0] = packetHead;
				result[1] = (byte) 0xd3;
				result[2] = (byte) (index & 0xff);
				result[3] = (byte) ((index >> 8) & 0xff);
				result[4] = crc[0];
				result[5] = crc[1];
				System.arraycopy(data, 0, result, 6, data.length);
			}

			// The wait depends on mode and progress: mode "100" past 90% waits 16 s, mode "101"
			// past 90% waits 8 s, and everything else waits 10 s. All three accept progress,
			// finish or stop replies.
			String deviceUpMode = deviceModes.get(address);
			long timeout;
			int[] commands;
			if (deviceUpMode != null && deviceUpMode.equals("100") && rate > 90) {
				timeout = 16 * 1000;
				commands = new int[]{IdentifyIns.Command.FirmwareTransmission_InProgress.code,
						IdentifyIns.Command.FirmwareTransmission_Finish.code, IdentifyIns.Command.Upgrade_Stop.code};
			} else if (deviceUpMode != null && deviceUpMode.equals("101") && rate > 90) {
				timeout = 8 * 1000;
				commands = new int[]{IdentifyIns.Command.FirmwareTransmission_InProgress.code,
						IdentifyIns.Command.FirmwareTransmission_Finish.code, IdentifyIns.Command.Upgrade_Stop.code};
			} else {
				timeout = 10 * 1000;
				commands = new int[]{IdentifyIns.Command.FirmwareTransmission_InProgress.code,
						IdentifyIns.Command.FirmwareTransmission_Finish.code, IdentifyIns.Command.Upgrade_Stop.code};
			}
			scheduleTimeout(211, timeout, commands);
			protocol.packageData(macAddress, result);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				JSONObject message = new JSONObject();
				message.put("device.up.error", 406);
				insCallback.onNotify(address, deviceType, "action.device.error", message.toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * stopped is set before sending, so progress replies already in flight are ignored. A 214 wait
	 * guards the device's answer.
	 */
	public void stopUpdate() {
		log("stopUpdate");
		stopped = true;
		byte[] result = new byte[]{packetHead, (byte) 0xd6};
		scheduleTimeout(214, 4 * 1000, IdentifyIns.Command.Upgrade_Stop.code);
		protocol.packageData(macAddress, result);
		cancelTimeout(211);
	}

	/**
	 * Clears stopped, arms a 209 wait that ends on the start, ready or stop reply, and sends the
	 * start frame.
	 */
	public void startUpdate() {
		log("startUpdate");
		stopped = false;
		byte[] result = new byte[]{packetHead, (byte) 0xd1};
		if (deviceType.equals("BG5S")) {
			scheduleTimeout(209, 10 * 1000, IdentifyIns.Command.FirmwareTransmission_Start.code,
					IdentifyIns.Command.Upgrade_Ready.code, IdentifyIns.Command.Upgrade_Stop.code);
		} else {
			scheduleTimeout(209, 8 * 1000, IdentifyIns.Command.FirmwareTransmission_Start.code,
					IdentifyIns.Command.Upgrade_Ready.code, IdentifyIns.Command.Upgrade_Stop.code);
		}
		protocol.packageData(macAddress, result);
	}

	private static void log(String message, Object... objects) {
		Log.p("IdentifyIns", Log.Level.INFO, message, objects);
	}

	/**
	 * Only 208, 209, 210 and 214 have names; any other code comes back as its decimal string, for
	 * example "211".
	 */
	public String getCommandDescription(int commandId) {
		String description = String.valueOf(commandId);
		switch (commandId) {
			case 208 :
				description = "queryUpgradeInfoFromDeviceAndCloud()";
				break;
			case 209 :
				description = "startUpdate()";
				break;
			case 210 :
				description = "readyUpdate()";
				break;
			case 214 :
				description = "stopUpgrade()";
				break;
		}

		return description;
	}

	public byte[] getDeviceId() {
		return deviceId;
	}

	/**
	 * GenerateKap is created lazily on the first call. Both its per-mac result and the secretKey
	 * field are nibble-swapped before XXTEA.encrypt combines them.
	 */
	public byte[] getKa(String mac){
		if (kapGenerator == null) {
			kapGenerator = new GenerateKap();
		}
		byte[] encrypt = XXTEA.encrypt(swapNibbles(kapGenerator.getKa(mac)), swapNibbles(secretKey));
		return encrypt;
	}

	/**
	 * Negative bytes are negated, so every byte ends in 0 to 127 except -128, because 0 - (-128)
	 * wraps back to -128. randomA keeps this byte order, while the returned copy is word-reversed.
	 */
	private byte[] generateRandomKey() {
		new SecureRandom().nextBytes(randomA);
		for (int i = 0; i < randomA.length; i++) {
			if (randomA[i] < 0) {
				randomA[i] = (byte) (0 - randomA[i]);
			}
		}
		return reverseWords(randomA);
	}

	/**
	 * Layout is instruction byte, 0xfc, then the parameters, so the result is two bytes longer
	 * than the input.
	 */
	private byte[] buildPacket(byte[] paramArray, byte instruct) {
		byte[] result = new byte[paramArray.length + 2];
		result[0] = instruct;
		result[1] = (byte) 0xfc;
		for (int i = 2; i < result.length; i++) {
			result[i] = paramArray[i - 2];
		}
		return result;
	}

	/**
	 * Layout is instruction byte, 0xfa, then the 16 word-reversed random bytes, for 18 bytes in
	 * all.
	 */
	protected byte[] buildRandomPacket(byte instruct) {
		byte[] result = generateRandomKey();
		byte[] paramArray = new byte[result.length + 2];
		paramArray[0] = instruct;
		paramArray[1] = (byte) 0xfa;
		for (int i = 2; i < paramArray.length; i++) {
			paramArray[i] = result[i - 2];
		}
		return paramArray;
	}
	// data=deviceId+randomB+randomD
	byte[] buildKeyPacket(byte[] data,String uuid, byte instruction) {
		//为了讲设备端获取的data分开
		if (data.length == 48) {
			// The fields are refilled only when data is exactly 48 bytes; otherwise the values
			// already held in deviceId, randomB and randomD are used.
			for (int i = 0; i < 16; i++) {
				deviceId[i] = data[i];
				randomB[i] = data[i + 16];
				randomD[i] = data[i + 32];
			}
		}
		// A session key is derived from the reversed deviceId under Ka. randomB and randomD are
		// both encrypted under that key, and the randomD result is reversed again and framed with
		// the instruction byte.
		byte[] key = XXTEA.encrypt(reverseWords(deviceId), getKa(uuid));

		cipherB = XXTEA.encrypt(reverseWords(randomB), key);
		byte[] encryptData = XXTEA.encrypt(reverseWords(randomD), key);

		return buildPacket(reverseWords(encryptData), instruction);
	}

	// 依次交换每个字节的高四位和低四位
	private byte[] swapNibbles(byte[] b) {

		byte[] swapNibbles = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			// Swaps the high and low four bits of each byte, for example 0x3A becomes 0xA3.
			swapNibbles[i] = (byte) (((b[i] & 0x0f) << 4) | ((b[i] & 0xf0) >> 4));
		}
		return swapNibbles;
	}

	/**
	 * Reverses the byte order inside each of four 4-byte groups, so {0,1,2,3,4,...} becomes
	 * {3,2,1,0,7,...}. Only the first 16 bytes are read, and input shorter than 16 bytes throws.
	 */
	private byte[] reverseWords(byte[] paramArray) {
		byte[] result = new byte[16];
		for (int i = 0; i < 4; i++) {
			result[i] = paramArray[3 - i];
			result[i + 4] = paramArray[7 - i];
			result[i + 8] = paramArray[11 - i];
			result[i + 12] = paramArray[15 - i];
		}
		return result;
	}
}
