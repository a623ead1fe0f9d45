/*
 * Connects BG5S glucose meters through the device SDK and reports their events to a UI Handler as
 * Message codes. Each constructor starts a scan. onScanDevice either forwards each found meter
 * (add-device mode) or connects to a saved one, and onScanFinish keeps rescanning while the static
 * discovery flag is set. On connection the device is read, stored locally and synced to the cloud
 * on a background thread, and getStatusInfo starts a command chain. In that chain the notify for
 * one command sends the next: status info, then offline data, then delete offline data, delete
 * used strip, set time, set unit and start measure.
 */
package com.ellelor.iglucopro.util.bgmanager.bg5s;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ellelor.communication.control.Bg5sControl;
import com.ellelor.communication.manager.iHealthDevicesCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.iglucopro.activity.more.device_manager.data.CommCloudDevice;
import com.ellelor.iglucopro.activity.more.device_manager.data.DeviceUpload;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_DeviceBG5S;
import com.ellelor.iglucopro.datebase.Data_TB_OfflineData;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;
import com.orhanobut.logger.Logger;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructors differ only in which modes they set, and every one of them calls
 * startDiscoveryBG5S before returning.
 */
public class BG5SCallback extends iHealthDevicesCallback {

	/** BG5 发现 */
	public static final int HANDLER_BG5S_DISCOVERIED = 0;
	/** BG5 断开连接 */
	public static final int HANDLER_BG5S_DISCONNECT = 2;
	/** BG5S 开始测量 */
	public static final int HANDLER_BG5S_START_MEASURE = 3;
	/** 试纸插入 */
	public static final int HANDLER_BG5S_STRIP_IN = 4;
	/** 试纸拔出 */
	public static final int HANDLER_BG5S_STRIP_OUT = 5;
	/** 血糖仪滴血 */
	public static final int HANDLER_BG5S_BLOODING = 6;
	/** BG5S测量结果 */
	public static final int HANDLER_BG5S_MEASURE_RESULT = 7;
	/** BG5S 错误弹出框 */
	public static final int HANDLER_BG5S_ERROR = 8;
	/** BG5S 获取最新的血糖记录值 */
	public static final int HANDLER_BG5S_DOWNLOAD_BG_HISTORY = 9;
	/** BG5S 盖开弹出框 */
	public static final int HANDLER_BG5S_DIALOG_SHOW = 10;
	/** BG5S 电池电量显示 */
	public static final int HANDLER_BG5S_BATTERY_SHOW = 1;
	/** BG5S 充电 */
	public static final int HANDLER_BG5S_CHARGING = 11;
	/** BG5S 离开充电 */
	public static final int HANDLER_BG5S_LEAVE_CHARGED = 12;
	/** BG5S 获取离线血糖 */
	public static final int HANDLER_BG5S_OFFLINEDATA = 13;
	/** BG5S 获取设备信息 */
	public static final int HANDLER_BG5S_INFO = 14;
	/** BG5S 接受到强制更新 */
	public static final int HANDLER_BG5S_MANDATORYUPDATE = 15;
	/** BG5S 进入充电 */
	public static final int HANDLER_BG5S_ENTER_CHARGED = 16;
	/** BG5S 设备连接失败 */
	public static final int HANDLER_BG5S_CONNECTIONFAIL = 17;
	/** BG5S 连接成功 */
	public static final int HANDLER_BG5S_CONNECTED = 18;
	/** BG 离线血糖保存完后返回 **/
	public static final int HANDLER_BG5S_OFFLINESAVED = 19;
	/** BG5S 是否需要扫描设备 **/
	public static boolean IS_NEED_DISCOVERY_BG5S = true;

	/**
	 * Receives every event this callback reports, with the HANDLER_BG5S_* codes above as msg.what.
	 */
	private Handler mHandler;
	private Context mContext;
	/**
	 * Set only when a connection is reported, so it is null until then, which is why most notify
	 * steps check it before sending the next command.
	 */
	private com.ellelor.communication.control.Bg5sControl mBg5sControl = null;
	/**
	 * Filled from the IDPS JSON on connection, then sent to the Handler and copied into the device
	 * upload record.
	 */
	private String firmwareVersion_device = "";
	private String hardwareVersion = "";
	private String firmwareVersion_cloud = "";
	private String modelNumber = "";
	/** 需要自动连接的设备列表 **/
	private ArrayList<Data_TB_DeviceBG5S> mDevices;
	/** 是否下载离线血糖 **/
	private boolean isNeedOfflineData = true;
	/** 测量模式标识，true 时以模式 2 开始测量，否则以模式 1 **/
	private boolean isCTL = false;
	/** 添加设备模式：扫描到的设备交给界面处理，不自动连接 **/
	private boolean isAddDevice = false;
	/** 收到测量结果后 4 秒内忽略重复的结果 **/
	private boolean is_get_result_bg5 = false;

	private boolean isMandatoryUpdate = false;
	private int mSDKstep = 0;

	/** 扫描完成的次数 **/
	private int mScanTimes = 0;
	/**
	 * Device clock as reported by the last status info, later passed to adjustOfflineData when
	 * offline records need their times corrected.
	 */
	private String deviceTimeString = null;
	private DataBaseTools mDataBaseTool;
	/**
	 * Adds or updates the device on the cloud, called from a background thread after a local table
	 * write succeeds.
	 */
	private CommCloudDevice commCloudDevice;
	private DeviceUpload deviceUoload;
	/**
	 * Static, so it is shared by all instances: the last MAC given to connectBTDevices or the
	 * static connectBTDevicesWithMac, reused to reconnect on connection status 3.
	 */
	private static String mAddDeviceMac = "";

	/**
	 * Auto-connect mode with an empty device list, so onScanDevice connects nothing; it only
	 * scans.
	 */
	public BG5SCallback(Context mContext, Handler mHandler) {
		mDevices = new ArrayList<Data_TB_DeviceBG5S>();
		this.mContext = mContext;
		this.mHandler = mHandler;
		mDataBaseTool = new DataBaseTools(mContext);
		commCloudDevice = new CommCloudDevice(mContext);
		startDiscoveryBG5S();
	}

	/**
	 * With isAdd true, every scanned BG5S MAC goes to the Handler as HANDLER_BG5S_DISCOVERIED
	 * instead of being connected.
	 */
	public BG5SCallback(Context mContext, Handler mHandler, boolean isAdd) {
		mDevices = new ArrayList<Data_TB_DeviceBG5S>();
		this.mContext = mContext;
		this.mHandler = mHandler;
		this.isAddDevice = isAdd;
		mDataBaseTool = new DataBaseTools(mContext);
		commCloudDevice = new CommCloudDevice(mContext);
		startDiscoveryBG5S();
	}

	public BG5SCallback(Context mContext, Handler mHandler, boolean isAdd,
			boolean isOfflineData) {
		mDevices = new ArrayList<Data_TB_DeviceBG5S>();
		this.mContext = mContext;
		this.mHandler = mHandler;
		this.isAddDevice = isAdd;
		this.isNeedOfflineData = isOfflineData;
		mDataBaseTool = new DataBaseTools(mContext);
		commCloudDevice = new CommCloudDevice(mContext);
		startDiscoveryBG5S();
	}

	/**
	 * Keeps the caller's list as given, and onScanDevice calls size() on it, so a null list throws
	 * there.
	 */
	public BG5SCallback(Context mContext, Handler mHandler,
			boolean isOfflineData, boolean isCTL,
			ArrayList<Data_TB_DeviceBG5S> devices) {
		this.mContext = mContext;
		this.mHandler = mHandler;
		this.isNeedOfflineData = isOfflineData;

		this.isCTL = isCTL;
		this.mDevices = devices;
		mDataBaseTool = new DataBaseTools(mContext);
		commCloudDevice = new CommCloudDevice(mContext);
		startDiscoveryBG5S();
	}

	/**
	 * Clearing the shared flag stops onScanFinish from restarting discovery once a connection has
	 * been requested.
	 */
	public void connectBTDevices(String mac) {
		IS_NEED_DISCOVERY_BG5S = false;
		mAddDeviceMac = mac;
		iHealthDevicesManager.getInstance().connectDevice("", mac, "BG5S");
	}

	/**
	 * Sets isCTL, which picks measure mode 2 rather than 1 at the set-unit step; unlike the other
	 * connect methods it leaves mAddDeviceMac unchanged.
	 */
	public void connectBTDevicesWithMac(String mac, boolean isCTL) {
		this.isCTL = isCTL;
		IS_NEED_DISCOVERY_BG5S = false;
		iHealthDevicesManager.getInstance().connectDevice("", mac, "BG5S");
	}

	public static void connectBTDevicesWithMac(String mac) {
		IS_NEED_DISCOVERY_BG5S = false;
		mAddDeviceMac = mac;
		iHealthDevicesManager.getInstance().connectDevice("", mac, "BG5S");
	}

	public void disconnectBG5S() {
		if (mBg5sControl != null) {
			mBg5sControl.disconnect();
		}
	}

	public static void stopDiscoveryBG5S() {
		iHealthDevicesManager.getInstance().stopDiscovery();
	}

	@Override
	public void onDeviceConnectionStateChange(String mac, String deviceType,
			int status, int errorID) {
		super.onDeviceConnectionStateChange(mac, deviceType, status, errorID);
		// Status 1 is handled as a connection, 2 as a disconnect and 3 as a reconnect to
		// mAddDeviceMac; other statuses do nothing.
		switch (status) {
		case 1:
			switch (deviceType) {
			case "BG5S":
				// Restarts the count that onScanDevice uses for its fifth-scan switch to the
				// second saved device.
				mScanTimes = 0;// 连接上设备后就置为0
				iHealthDevicesManager.getInstance().getBg5sDevices();
				String info = iHealthDevicesManager.getInstance()
						.getDevicesIDPS(mac);
				// If a key is missing, the INFO message is skipped, but the connection work below
				// still runs using whatever version fields were already set.
				try {
					JSONObject obj = new JSONObject(info);
					hardwareVersion = obj.getString("hardwareversion");
					firmwareVersion_device = obj.getString("firmwareversion");
					modelNumber = obj.getString("modenumber");
					
					Message msg = new Message();
					msg.what = HANDLER_BG5S_INFO;
					Bundle bundle = new Bundle();
					bundle.putString("deviceId", mac);
					bundle.putString("firmwareVersion",firmwareVersion_device);
					bundle.putString("hardwareVersion", hardwareVersion);
					bundle.putString("modelNumber", modelNumber);
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}	
				// getStatusInfo starts the command chain, and its reply arrives in onDeviceNotify
				// as action_get_status_info.
				mBg5sControl = iHealthDevicesManager.getInstance()
						.getBg5sControl(mac);
			     mBg5sControl.getStatusInfo();
			Message	msg = mHandler.obtainMessage();
				msg.what = HANDLER_BG5S_CONNECTED;
				mHandler.sendMessage(msg);
			     deviceUoload = new DeviceUpload();
				// Stored in seconds since the epoch, not milliseconds.
				long lastConnectTime = System.currentTimeMillis() / 1000l;
				deviceUoload.setLastConnectTime(lastConnectTime);
				deviceUoload.setModelNumber(modelNumber);
				deviceUoload.setFwVer(firmwareVersion_device);
				deviceUoload.setHwVer(hardwareVersion);
				deviceUoload.setDeviceType("BG5S");
				deviceUoload.setmDeviceId(mac);
				deviceUoload.setIsActive(1);
				deviceUoload.setUserID(UserSPUtil.getUserID(mContext));
				// Looks up the row by MAC: no row means insert and then cloud addDevice; an
				// existing row gets only its last-connect time updated and then cloud
				// updateDevice. The cloud call runs only if the local write returned true.
				Cursor cursor = mDataBaseTool.selectData("TABLE_TB_DEVICE",
						null, "DEVICE_ID = " + "'"
								+ deviceUoload.getmDeviceId() + "'");
				if (cursor != null) {
					Thread thread;
					if (cursor.getCount() == 0) {
						if (mDataBaseTool.addData("TABLE_TB_DEVICE", deviceUoload)) {
							thread = new Thread(new Runnable() {
								@Override
								public void run() {
									commCloudDevice.addDevice(deviceUoload,mHandler);
								}
							});
							thread.start();
						}
					} else {
						String values = "DEVICE_LAST_CONNECTTIME = "
								+ deviceUoload.getLastConnectTime();
						if (mDataBaseTool.updateData("TABLE_TB_DEVICE", values,
								"DEVICE_ID=" + "'"
										+ deviceUoload.getmDeviceId() + "'")) {
							thread = new Thread(new Runnable() {
								@Override
								public void run() {
									commCloudDevice.updateDevice(deviceUoload, mHandler);
								}
							});
							thread.start();
						}
					}
					cursor.close();
				}
				break;
			default:
				break;
			}
			break;
		case 2:
			// Turns discovery back on and starts a scan before telling the UI, so auto-connect can
			// find the meter again.
			IS_NEED_DISCOVERY_BG5S = true;
			startDiscoveryBG5S();
			Message msg = mHandler.obtainMessage();
			msg.what = HANDLER_BG5S_DISCONNECT;
			mHandler.sendMessage(msg);
			break;
		case 3:
			// connectBTDevicesWithMac clears the flag again right away, so in the end discovery
			// stays off while reconnecting.
			IS_NEED_DISCOVERY_BG5S = true;
			connectBTDevicesWithMac(mAddDeviceMac);
			break;
		}
	}

	@Override
	public void onDeviceNotify(String mac, String deviceType, String action,
			String message) {
		super.onDeviceNotify(mac, deviceType, action, message);
		Message msg;
		int nAction = -1;
		switch (action) {
		case "action_get_status_info":
			nAction = 1;
			break;
		case "action.device.cloud.firmware_version":
			nAction = 0;
			break;
		case "action_get_offline_data":
			nAction = 2;
			break;
		case "action_delete_offline_data":
			nAction = 3;
			break;
		case "action_delete_used_strip":
			nAction = 4;
			break;
		case "action_set_time":
			nAction = 5;
			break;
		case "action_set_unit":
			nAction = 6;
			break;
		case "action_start_measure":
			nAction = 7;
			break;
		case "action_strip_in":
			nAction = 8;
			break;
		case "action_get_blood":
			nAction = 9;
			break;
		case "action_result":
			nAction = 10;
			break;
		case "action_strip_out":
			nAction = 11;
			break;
		case "action_error":
			nAction = 12;
			break;
		case "action_keep_link":
			nAction = 13;
			break;
		case "action_enter_charged_state":
			nAction = 14;
			break;
		case "action_leave_charged_state":
			nAction = 15;
			break;
		case "action_communication_timeout":
			nAction = 16;
			break;
		case "action.device.error":
			nAction = 17;
			break;
		}

		switch (nAction) {
		// A cloud firmware-version notify is handled exactly like status info: same parsing and
		// same next command.
		case 0:
		case 1:
			Logger.d("ACTION_GET_STATUS_INFO");
			Logger.d("ACTION_GET_STATUS_INFO  message = " + message);
			try {
				JSONObject obj = new JSONObject(message);
				deviceTimeString = obj.getString("info_time");
				String infoBattery = obj.getString("info_battery_level");
				int batteryValue = Integer.parseInt(infoBattery);
				// 255 is reported as charging and 0 to 254 as a battery level; for example, "80"
				// gives BATTERY_SHOW with arg1 80, and negative values send nothing.
				if (batteryValue >= 0 && batteryValue != 255) {
					msg = new Message();
					msg.what = HANDLER_BG5S_BATTERY_SHOW;
					msg.arg1 = batteryValue;
					mHandler.sendMessage(msg);
				} else if (batteryValue == 255) {
					msg = new Message();
					msg.what = HANDLER_BG5S_CHARGING;
					mHandler.sendMessage(msg);
				}
				// Picks the next command: download offline data when it is wanted, otherwise skip
				// ahead to the strip delete.
				if (mBg5sControl != null) {
					if (isNeedOfflineData) {
						mBg5sControl.getOfflineData();
					} else {
						mBg5sControl.deleteUsedStrip();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 2:// 获取离线血糖数据
			Logger.d("ACTION_GET_OFFLINE_DATA");
			try {
				// Round-tripping through JSONObject throws if the message isn't JSON; that skips
				// this whole case, so no further command is sent and the chain stops.
				String offLineDatainfo = "" + new JSONObject(message);
				/** 解析离线血糖值 **/
				ArrayList<Data_TB_OfflineData> mBG_offlineDatas = getOffLineData(offLineDatainfo, mac);
				/** 判断是否有需要校正的时间 **/
				boolean isNeedProof = false;
				if (mBG_offlineDatas.size() > 0) {
					for (int i = 0; i < mBG_offlineDatas.size(); i++) {
						if (mBG_offlineDatas.get(i).isProof()) {
							isNeedProof = true;
							break;
						}
					}
				}
				// If any record says its time needs correcting, the device's own adjust step
				// rewrites the raw message using the device time from the last status info, and
				// the result is parsed again.
				if (isNeedProof) {
					/** 调用 校正 方法跟换时间 **/
					String adjustString = mBg5sControl.adjustOfflineData(deviceTimeString, message);
					String string = "" + new JSONObject(adjustString);
					ArrayList<Data_TB_OfflineData> adjustedDatas = getOffLineData(string, mac);
					boolean saved = true;
					if (adjustedDatas.size() > 0) {
						saved = saveOfflineDatas(adjustedDatas, mContext);
						if (saved) {
							msg = new Message();
							msg.what = HANDLER_BG5S_OFFLINESAVED;
							// arg1 is the count from the list parsed before adjustment.
							msg.arg1 = mBG_offlineDatas.size();
							mHandler.sendMessage(msg);
						}
					}
					// Offline data is deleted on the device only if the save succeeded, which
					// moves the chain to case 3; otherwise the chain continues at the strip delete.
					if (saved) {
						mBg5sControl.deleteOfflineData();
					} else {
						mBg5sControl.deleteUsedStrip();
					}
				} else {
					// With no records, saved stays true, so deleteOfflineData is still sent and
					// the chain moves on to case 3.
					boolean saved = true;
					if (mBG_offlineDatas.size() > 0) {
						saved = saveOfflineDatas(mBG_offlineDatas, mContext);
						if (saved) {
							msg = new Message();
							msg.what = HANDLER_BG5S_OFFLINESAVED;
							msg.arg1 = mBG_offlineDatas.size();
							mHandler.sendMessage(msg);
						}
					}
					if (saved) {
						mBg5sControl.deleteOfflineData();
					} else {
						mBg5sControl.deleteUsedStrip();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 3:
			Logger.d("ACTION_DELETE_OFFLINE_DATA");
			if (mBg5sControl != null) {
				mBg5sControl.deleteUsedStrip();
			}
			break;
		case 4:
			Logger.d("ACTION_DELETE_USED_STRIP");
			if (mBg5sControl != null) {
				// Sends the phone's current time and time zone; the reply continues the chain at
				// case 5.
				mBg5sControl.setTime(new Date(), Method.getTimeZone());
			}
			break;
		case 5:
			Logger.d("ACTION_SET_TIME");
			if (mBg5sControl != null) {
				SPManager.getUnit().getBloodSugar();
				// "mg/dL" sends unit 2 and any other setting sends unit 1; the reply continues at
				// case 6, which starts the measurement.
				if (SPManager.getUnit().getBloodSugar().equals("mg/dL")) {
					mBg5sControl.setUnit(2);
				} else {
					mBg5sControl.setUnit(1);
				}
			}
			break;
		case 6:
			Logger.d("ACTION_SET_UNIT");
			if (mBg5sControl != null) {
				if (isCTL) {
					mBg5sControl.startMeasure(2);
				} else {
					mBg5sControl.startMeasure(1);
				}

			}
			break;
		case 7:
			Logger.d("ACTION_START_MEASURE");
			Logger.d("ACTION_START_MEASURE  message = " + message);
			if (mBg5sControl != null) {
				msg = new Message();
				msg.what = HANDLER_BG5S_START_MEASURE;
				msg.obj = mac;
				mHandler.sendMessage(msg);
			}
			break;
		case 8:
			Logger.d("ACTION_STRIP_IN");
			Logger.d("ACTION_STRIP_IN  message = " + message);
			msg = new Message();
			msg.what = HANDLER_BG5S_STRIP_IN;
			mHandler.sendMessage(msg);
			break;
		case 9:
			Logger.d("ACTION_GET_BLOOD");
			Logger.d("ACTION_GET_BLOOD  message = " + message);
			if (mBg5sControl != null) {
				msg = new Message();
				msg.what = HANDLER_BG5S_BLOODING;
				mHandler.sendMessage(msg);
			}
			break;
		case 10:
			try {
				// Only the first result in a 4-second window is forwarded; later ones are dropped
				// until the delayed Runnable clears the flag on the Handler's thread.
				if (!is_get_result_bg5) {
					is_get_result_bg5 = true;

					JSONObject obj = new JSONObject(message);
					// Parsed as an int and sent as a boxed Integer in msg.obj. Any exception in
					// this case returns without sending anything.
					int data = Integer.parseInt(obj.getString("result_value"));
					msg = mHandler.obtainMessage();
					msg.what = HANDLER_BG5S_MEASURE_RESULT;
					msg.obj = data;
					mHandler.sendMessage(msg);
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							is_get_result_bg5 = false;
						}
					}, 4000);

				}
			} catch (Exception e) {
				return;
			}
			break;
		case 11:
			if (mBg5sControl != null) {
				msg = new Message();
				msg.what = HANDLER_BG5S_STRIP_OUT;
				mHandler.sendMessage(msg);
			}
			break;

		case 12:
			Logger.d("ACTION_ERROR");
			try {
				JSONObject obj = new JSONObject(message);
				// The meter's error number goes to the UI in arg1, so the UI can choose which
				// message to show.
				int errorNum = Integer.parseInt(obj.getString("error_num"));
				msg = new Message();
				msg.what = HANDLER_BG5S_ERROR;
				msg.arg1 = errorNum;
				mHandler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 14:
			msg = new Message();
			msg.what = HANDLER_BG5S_ENTER_CHARGED;
			mHandler.sendMessage(msg);
			break;
		case 15:
			msg = new Message();
			msg.what = HANDLER_BG5S_LEAVE_CHARGED;
			mHandler.sendMessage(msg);
			break;
		case 16:
			// A communication timeout restarts the whole command chain from status info.
			Logger.d("IHEALTH_COMM_TIMEOUT");
			mBg5sControl.getStatusInfo();
			break;
		case 17:
			try {
				JSONObject obj = new JSONObject(message);
				obj.getString("device.up.error");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}

	}

	@Override
	public void onScanDevice(String mac, String deviceType, int rssi) {
		super.onScanDevice(mac, deviceType, rssi);
		Logger.d("onScanDevice - mac:" + mac + " - deviceType:" + deviceType);
		switch (deviceType) {
		case "BG5S":
				if (isAddDevice) {
					Message msg = new Message();
					msg.what = HANDLER_BG5S_DISCOVERIED;
					msg.obj = mac;
					mHandler.sendMessage(msg);
				} else {
					if (mDevices.size() >= 2) {
						// 第五次扫描完成时改连第二台设备
						if (mScanTimes == 5) {
							if (mac.equals(mDevices.get(1).getDeviceID())) {
								connectBTDevices(mDevices.get(1).getDeviceID());
							} else {
								return;
							}
							// 否则连接第一台设备
						} else {
							if (mac.equals(mDevices.get(0).getDeviceID())) {
								connectBTDevices(mDevices.get(0).getDeviceID());
							}else{
								return;
							}
						}
					} else {
						// With no saved devices, nothing is connected outside add-device mode.
						if (!mDevices.isEmpty() && mac.equals(mDevices.get(0).getDeviceID())) {
							connectBTDevices(mDevices.get(0).getDeviceID());
						}else{
							return;
						}
					}
				}
			break;
		}
	}

	@Override
	public void onScanFinish() {
		super.onScanFinish();
			// Counts every finished scan, and the count is reset to 0 only when a connection is
			// reported.
			mScanTimes = mScanTimes + 1;
		// Scanning repeats itself until a connect request clears the shared flag.
		if (IS_NEED_DISCOVERY_BG5S) {
			startDiscoveryBG5S();
		}
	}

	/**
	 * 清理缓存 SDK 使用完时 执行
	 */
	public void destory() {
		if (mBg5sControl != null) {
			mBg5sControl.destroy();
		}
	}

	/**
	 * Builds one record per entry of the offline_data array, with measure type 3 and the given
	 * MAC. A missing or null array returns an empty list, and any exception stops parsing and
	 * returns the records collected so far.
	 */
	public static ArrayList<Data_TB_OfflineData> getOffLineData(String value,
			String mac) {
		// 容器
		ArrayList<Data_TB_OfflineData> mBG_offlineDatas = new ArrayList<Data_TB_OfflineData>();
		try {
			JSONObject object = new JSONObject(value);
			if (!object.isNull("offline_data")) {
				String offlineString = object.getString("offline_data");
				JSONArray jsonArray = new JSONArray(offlineString);
				int count = jsonArray.length();
				for (int i = 0; i < count; i++) {
					JSONObject jsonObject2 = jsonArray.getJSONObject(i);
					String dataMeasureTime = jsonObject2.getString("data_measure_time");// 测量时间
					String dataMeasureValue = jsonObject2.getString("data_value");// 测量值
					String dataID = jsonObject2.getString("dataID");
					int dataMeasureTimezone = jsonObject2.getInt("data_measure_timezone");
					boolean data_time_proof = jsonObject2.getBoolean("data_time_proof");
					// 血糖仪会返回时区情况，如果时区不是0，用时区和时间戳计算真正的时间
					if (dataMeasureTimezone != 0) {
						long timeS = Method.BirthdayToLong(dataMeasureTime)
								+ dataMeasureTimezone * 3600;
						dataMeasureTime = Method.getStringFromTS(timeS * 1000);
					}
					Data_TB_OfflineData bg_offlineData;
					bg_offlineData = new Data_TB_OfflineData();
					// 血糖数据 UUID
					bg_offlineData.setClientBgDataUUID(dataID);
					// 测量类型
					bg_offlineData.setMeasureType(3);
					// 测量血糖值
					bg_offlineData.setMeasureValue(Integer
							.parseInt(dataMeasureValue));
					// 本地设备ID
					bg_offlineData.setmDeviceId(mac);
					// 校正标识 , 是否校正过时间
					bg_offlineData.setProof(data_time_proof);
					// 设备时区
					bg_offlineData.setTimezone(dataMeasureTimezone);
					// 测量时间 ,年月日时分
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm");
					// If parsing fails, the measure time falls back to the moment of parsing.
					Date time = new Date();
					try {
						time = df.parse(dataMeasureTime);
					} catch (ParseException e) {
						try {
							time = df.parse(dataMeasureTime);
						} catch (ParseException e1) {
							e1.printStackTrace();
						}

						e.printStackTrace();
					}

					long dataTime = time.getTime() / 1000;
					bg_offlineData.setMeasureTime(dataTime);
					// 测量标签
					Date date = null;
					// The meal tag comes from the time of day only: the formatted timestamp is
					// parsed as HH:mm:ss in GMT and passed in milliseconds to getMealTypeBytime;
					// it stays 0 if parsing fails.
					int sdzdjk = 0;
					SimpleDateFormat timeSdf = new SimpleDateFormat("HH:mm:ss");
					timeSdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					try {
						String formatDateTime = Method
								.LongToDate1(dataTime);
						date = timeSdf.parse(formatDateTime);

						sdzdjk = SPManager.getMealTypeBytime(date.getTime());

					} catch (ParseException e) {
						e.printStackTrace();
					}
					bg_offlineData.setMeasureTimeTag(sdzdjk);
					// Values of 0 or above 600 are dropped; for example, 600 is kept and 601 is
					// skipped.
					if (bg_offlineData.getMeasureValue() != 0
							&& bg_offlineData.getMeasureValue() <= 600) {
						mBG_offlineDatas.add(bg_offlineData);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mBG_offlineDatas;
	}

	/**
	 * The ParsePosition overload returns null on a failed parse instead of throwing.
	 */
	public static Date strToDateLong(String strDate) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ParsePosition pos = new ParsePosition(0);
		Date strtodate = formatter.parse(strDate, pos);
		return strtodate;
	}

	public void startDiscoveryBG5S() {
		iHealthDevicesManager.getInstance().startDiscovery(4096L);
	}

	/**
	 * Inserts records in order and stops at the first failed insert, returning that insert's
	 * result; rows saved before a failure stay saved, and an empty list returns false.
	 */
	private boolean saveOfflineDatas(ArrayList<Data_TB_OfflineData> mBG_offlineDatas,Context mContext){
		
		DataBaseTools db;
		boolean save = false;
		db = new DataBaseTools(mContext);
		
		for (int i = 0; i < mBG_offlineDatas.size(); i++) {
			save = db.addData("TABLE_TB_OFFLINEDATA", mBG_offlineDatas
					.get(i));
			if (!save) {
				break;
			}
		}
		
		return save;
	}

}
