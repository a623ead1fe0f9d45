/*
 * Receives scan, connection and notification events from the device SDK for a BG5 meter and turns
 * them into numbered Handler messages. A scan hit connects once. A connected state sets the meter
 * clock, and the set-time, set-unit, battery and bottle-message acknowledgements each send the
 * next command, so the meter is configured step by step. The start_mode in the bottle-message
 * acknowledgement decides whether offline history is fetched, saved locally and deleted from the
 * meter before a measurement starts. Fields startMode, isCTL and isSetupBg5 steer that chain, and
 * a disconnect or connection failure restarts scanning.
 */
package com.ellelor.iglucopro.util.bgmanager.bg5;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ellelor.communication.control.IBGDelegate;
import com.ellelor.communication.manager.iHealthDevicesCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.iglucopro.activity.more.device_manager.data.CommCloudDevice;
import com.ellelor.iglucopro.activity.more.device_manager.data.DeviceUpload;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_OfflineData;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;
import com.orhanobut.logger.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BG5Callback extends iHealthDevicesCallback 
{
	/**
	 * Message.what codes posted to mHandler, so the receiver can tell which meter event occurred.
	 */
	public static final int HANDLER_BG5_DISCONNECT = 1;
	public static final int HANDLER_BG5_START_MEASURE = 2;
	public static final int HANDLER_BG5_STRIP_IN = 3;
	public static final int HANDLER_BG5_STRIP_OUT = 4;
	public static final int HANDLER_BG5_BLOODING = 5;
	public static final int HANDLER_BG5_MEASURE_RESULT = 6;
	public static final int HANDLER_BG5_MEASURE_ERROR = 7;
	public static final int HANDLER_BG5_DOWNLOAD_BG_HISTORY = 8;
	public static final int HANDLER_BG5_MENU_RED = 12;
	public static final int HANDLER_BG5_SET_BOTTLE_MESSAGE_SUCCESS = 16;
	public static final int HANDLER_BG5_BATTERY_SHOW = 15;
	public static final int HANDLER_BG5_CONNECTING = 17;
	public static final int HANDLER_BG5_CONNECTFAILED = 19;
	public static final int HANDLER_BG5_CONNECTSUCCESS = 18;
	public static final int HANDLER_BG5_OFFLINESAVED = 20;
	public static final int HANDLER_BG5_CHARGING = 21;

	public static final int MEASURE_TYPE_BLOOD = 1;
	public static final int MEASURE_TYPE_CTL = 2;
	
	public static final int STRIP_TYPE_GDH = 2;

	/**
	 * Start mode reported in action_set_bottle_message_success and 0 until then. With 2 this class
	 * starts measuring (or fetches offline data first) by itself; with 1, inserting a strip
	 * triggers an offline-data fetch.
	 */
	private int startMode;
	/**
	 * Set when a reading is forwarded and cleared by a runnable posted four seconds later, so
	 * repeated action_value_bg notifications inside that window are dropped.
	 */
	private boolean is_get_result_bg5 = false;
	
	private Context mContext = null;
	private Handler mHandler = null;
	private boolean isBlooding = false;
	/**
	 * Read by onScanFinish: while true, each finished scan starts another. connectBTDevices clears
	 * it, and a disconnect or connection failure sets it again.
	 */
	public boolean IS_NEED_DISCOVERY_BG5 = true;
	/**
	 * Lets only the first BG5 found by scanning be connected. onScanDevice clears it when
	 * connecting, and a connect success or failure sets it back to true.
	 */
	private boolean mIsSingleConnect = true;
	private boolean isNeedGetOffline = false;
	/**
	 * When true, the bottle message uses different arguments and measuring uses startMeasure(2)
	 * instead of startMeasure(1). After a reading in this mode, the non-isCTL bottle message is
	 * sent.
	 */
	private boolean isCTL = false;
	
	private int isSetupBg5 = 0; //是否是设置中进入的, 1是, 0否
	/**
	 * Assigned only on DEVICE_STATE_CONNECTED; onDeviceNotify ignores every action until then.
	 */
	private IBGDelegate mBg5Control = null;

	private DataBaseTools mDataBaseTool;// 数据库操作类
	private DeviceUpload deviceUoload;
	private CommCloudDevice commCloudDevice;
	
	/**
	 * Besides creating the database and cloud helpers, construction immediately starts discovery;
	 * BG5Manager initialises the SDK before building this object.
	 */
	public BG5Callback(Handler handler,Context context) {
		mHandler = handler;
		mContext = context;
		mDataBaseTool=new DataBaseTools(mContext);
		commCloudDevice=new CommCloudDevice(mContext);
		startDiscoveryBG5();
	}
	
	/**
	 * @param handler
	 * @param context
	 * @param isNeedGetOffline 是否需要获取离线数据
	 * @param isSetupBg5 是否是设置中进入的, 1是, 0否
	 */
	public BG5Callback(Handler handler,Context context,boolean isNeedGetOffline,int isSetupBg5){
		// The chained constructor has already started discovery; the flags assigned next are read
		// only inside the event callbacks.
		this(handler, context);
		this.isNeedGetOffline = isNeedGetOffline;
		this.isSetupBg5 = isSetupBg5;
	}
	
	public BG5Callback(Handler handler, Context context,
			boolean isNeedGetOffline, int isSetupBg5, boolean isCTL) {
		this(handler, context);
		this.isNeedGetOffline = isNeedGetOffline;
		this.isSetupBg5 = isSetupBg5;
		this.isCTL = isCTL;
	}

	/**
	 * 连接BT设备
	 */
	public void connectBTDevices(String mac) {
		IS_NEED_DISCOVERY_BG5 = false;// 连接时停止继续搜寻
		iHealthDevicesManager.getInstance().connectDevice("", mac, iHealthDevicesManager.TYPE_BG5);
	}

	public void destroy() {
	}

	/**
	 * 在连接状态改变时会被调用 DEVICE_STATE_CONNECTING = 0;设备连接中 DEVICE_STATE_CONNECTED = 1;
	 * 设备连接成功 DEVICE_STATE_RECONNECTING = 4; 设备正在重连 DEVICE_STATE_DISCONNECTED = 2;
	 * 设备正常断开 DEVICE_STATE_CONNECTIONFAIL = 3; 设备连接失败
	 * 连接成功后先设置时间，并记录设备信息
	 */
	@Override
	public void onDeviceConnectionStateChange(String mac, String deviceType, int status, int errorID)
	{
		// A new Message is needed for each send because a sent Message belongs to the Handler
		// queue; the connected branch builds its own.
		Message msg = new Message();
		
		switch (status) {
		 
		case iHealthDevicesManager.DEVICE_STATE_CONNECTING:
			Logger.d("DEVICE_STATE_CONNECTING");
			break;

		case iHealthDevicesManager.DEVICE_STATE_CONNECTED:
			// Lets a later scan connect again once this session ends.
			mIsSingleConnect = true;
			mBg5Control = iHealthDevicesManager.getInstance().getBg5Control(mac);
			// Setting the clock starts the configuration chain. Its action_set_time
			// acknowledgement sets the unit, that acknowledgement reads the battery, and the
			// battery report sends the bottle message.
			mBg5Control.setTime();
			Bundle bundle = new Bundle();
			bundle.putString("mac", mac);
			msg = new Message();
			msg.what = HANDLER_BG5_CONNECTSUCCESS;
			msg.setData(bundle);
			mHandler.sendMessage(msg);
			
			// Records the device locally. An unknown MAC is inserted and then added on the cloud;
			// a known one only gets its last-connect time (epoch seconds) updated and synced. The
			// cloud calls run on a separate thread.
			deviceUoload = new DeviceUpload();
			deviceUoload.setLastConnectTime(System.currentTimeMillis()/1000);
			deviceUoload.setDeviceType(iHealthDevicesManager.TYPE_BG5);
			deviceUoload.setmDeviceId(mac);
			deviceUoload.setIsActive(1);
			deviceUoload.setUserID(UserSPUtil.getUserID(mContext));

			Cursor tempcCursor = mDataBaseTool.selectData("TABLE_TB_DEVICE", null,"DEVICE_ID = '"+deviceUoload.getmDeviceId()+"'");
			if (tempcCursor!=null) {
				if (tempcCursor.getCount()==0) {
					if (mDataBaseTool.addData("TABLE_TB_DEVICE", deviceUoload)) {
						new Thread(new Runnable() {  
							@Override
							public void run() {
								commCloudDevice.addDevice(deviceUoload,mHandler);
							}
						}).start();
					}
				}else {

					StringBuilder values = new StringBuilder();
					values.append("DEVICE_LAST_CONNECTTIME = " + deviceUoload.getLastConnectTime());

					if (mDataBaseTool.updateData("TABLE_TB_DEVICE", values.toString(), "DEVICE_ID='" + deviceUoload.getmDeviceId() + "'")) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								commCloudDevice.updateDevice(deviceUoload, mHandler);
							}
						}).start();
					}
				}
				// A null cursor skips both the insert and the update.
				tempcCursor.close();
			}
			
			break;
			
		case iHealthDevicesManager.DEVICE_STATE_RECONNECTING:
			Logger.d("DEVICE_STATE_RECONNECTING");
			break;

		case iHealthDevicesManager.DEVICE_STATE_DISCONNECTED:
			Logger.d("DEVICE_STATE_DISCONNECTED: errorID "+errorID);
			MyApplication.accountName = mac;
			msg.what = HANDLER_BG5_DISCONNECT;
			mHandler.sendMessage(msg);
			
			// Resumes scanning; onScanFinish keeps restarting it until a BG5 is found and
			// connected again.
			IS_NEED_DISCOVERY_BG5 = true;
			startDiscoveryBG5();
			
			break;
		case iHealthDevicesManager.DEVICE_STATE_CONNECTIONFAIL:

			Logger.d("DEVICE_STATE_CONNECTIONFAIL: "+errorID);
			// No handler message is sent for a failure; single-connect is re-armed and scanning
			// restarts, so the next scan hit retries the connection.
			mIsSingleConnect = true;
			
			IS_NEED_DISCOVERY_BG5 = true;
			startDiscoveryBG5();
		
			break;

		default:
			break;
		}
	}
	
	/**
	 * 设备通知回调 action_battery_bg 设备端上传电池电量
	 * action_measure_get_blood 设备端采样完成取走血样 action_measure_error 设备端采样错误，根据errorID做相应提示
	 * action_set_bottle_message_success
	 * 设备端收到APP设置的存放时间并设置成功 action_setbottleid_success
	 * 设备端收到APP设置的瓶号ID并设置成功 action_measure_strip_in: 设备端插入试纸成功，可以开始采样
	 * action_measure_strip_out: 设备端拔出试纸成功，结束本次测量
	 */
	@Override
	public void onDeviceNotify(String mac, String deviceType, String action, String message) {
		// Every action needs the control object from a successful connection, so notifications
		// arriving earlier are dropped.
		if (null == mBg5Control) {
			Logger.d("mBg5Control = null");
			return ;
		}
		switch (action) {
		case "action_measure_get_blood":
			Logger.d("ACTION_GET_BLOOD");
			mHandler.sendEmptyMessage(HANDLER_BG5_BLOODING);
			
			break;

		case "action_battery_bg":

			Logger.d("ACTION_BATTERY_BG");
			try {
				JSONObject json = new JSONObject(message);
				
				int battery = Integer.parseInt(json.getString("battery"));
				Logger.d("getBattery_BluetoothConnectCallback----电池电量----" + battery);
				
				// A level of 80 sends HANDLER_BG5_BATTERY_SHOW with arg1 80 and goes on to the
				// bottle message, while 255 returns before it. A negative level sends nothing but
				// still reaches the bottle message.
				if(battery >= 0){
					if(battery == 255){
						// 充电中，不再设置试纸信息
						Message msg = new Message();
						msg.what = HANDLER_BG5_CHARGING;
						msg.arg1 = battery;
						mHandler.sendMessage(msg);
						return;
					}else {
						Message msg = new Message();
						msg.what = HANDLER_BG5_BATTERY_SHOW;
						msg.arg1 = battery;
						mHandler.sendMessage(msg);
					}
				}

			} catch (JSONException e) {
				Logger.d(e.toString());
			}
			// The bottle message is the last configuration step, and its acknowledgement carries
			// start_mode. A JSON parse failure above still reaches this step.
			if(isCTL){
				mBg5Control.setBottleMessageWithInfo(2, 2, "", 1, "2099-12-16");
			}else{
				mBg5Control.setBottleMessageWithInfo(2, 1, "", 255, "2099-12-16");
			}
			break;

		case "action_measure_error":

			isBlooding = false;
			try {
				JSONObject jsonObject = new JSONObject(message);
				int ERROR_ID = jsonObject.getInt("error_num");
				Logger.d("ACTION_ERROR_BG ERROR_ID = " + ERROR_ID);
				Message msg = new Message();
				msg.what = HANDLER_BG5_MEASURE_ERROR;
				msg.arg1 = ERROR_ID;
				mHandler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.d(e.toString());
			}
			break;

		case "action_measure_strip_in":
			Logger.d("ACTION_STRIP_IN");
			mHandler.sendEmptyMessage(HANDLER_BG5_STRIP_IN);
			// With start mode 1, strip insertion is where offline history is fetched, except in
			// the flow entered from setup.
			if(isSetupBg5 != 1 && startMode == 1){
				mBg5Control.getOfflineData();
			}
			break;

		case "action_measure_strip_out":
			Logger.d("ACTION_STRIP_OUT");
			isBlooding = false;
			mHandler.sendEmptyMessage(HANDLER_BG5_STRIP_OUT);
			break;

		case "action_set_bottle_message_success":
			Logger.d("ACTION_SET_BOTTLE_MESSAGE_SUCCESS");
			try {
				JSONObject json = new JSONObject(message);
				// On a parse failure startMode keeps its previous value, which is 0 on first use.
				startMode = json.getInt("start_mode");
				Logger.d("START_MODE_EXTRA = " + startMode);
				
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.d(e.toString());
			}
			// For start mode 2 without isCTL, the setup flow measures at once and other flows
			// fetch offline history first; the history handlers below then start the measurement.
			// With isCTL, measuring starts at once with mode 2.
			if (startMode == 2) {
				if(!isCTL){
					if(isSetupBg5 == 1){
						mBg5Control.startMeasure(1);
					}else {
						mBg5Control.getOfflineData();
					}
				}else {
					mBg5Control.startMeasure(2);
				}
			}
			// Sent in every case, after any command above has been issued.
			mHandler.sendEmptyMessage(HANDLER_BG5_SET_BOTTLE_MESSAGE_SUCCESS);
			break;

		case "action_start_mode":
			Logger.d("ACTION_START_MODE");
			break;

		case "action_start_measure":
			Logger.d("ACTION_START_MEASURE");
			mHandler.sendEmptyMessage(HANDLER_BG5_START_MEASURE);
			break;

		case "action_value_bg":

			isBlooding = false;
			try {
				Logger.d("ACTION_ONLINE_RESULT_BG: " + message);
				// Only the first result in a four-second window is forwarded. The result string is
				// parsed to an int, e.g. "112" gives 112, and sent boxed in msg.obj.
				if (!is_get_result_bg5) {
					is_get_result_bg5 = true;
					JSONObject result = new JSONObject(message);
					int measureValue = Integer.parseInt(result
							.getString("result"));
					Message msg = mHandler.obtainMessage();
					msg.what = HANDLER_BG5_MEASURE_RESULT;
					msg.obj = measureValue;
					mHandler.sendMessage(msg);
					if(isCTL)
					{
						mBg5Control.setBottleMessageWithInfo(2, 1, "", 255, "2099-12-16"); 
					}
				}
				
				// 4秒内只处理一次测量结果
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						is_get_result_bg5 = false;
					}
				}, 4000);

			} catch (Exception e) {
				Logger.d(e.toString());
			}
			break;

		case "action_keep_link":

			Logger.d("ACTION_KEEP_LINK");
			 break;
			
		case "action_set_time":

			Logger.d("set time successfully");
			// Copies the app's blood-sugar unit to the meter: "mg/dL" maps to setUnit(2) and
			// anything else to setUnit(1). The action_set_unit acknowledgement then requests the
			// battery level.
			String bg = SPManager.getUnit().getBloodSugar();
			if (bg.equals("mg/dL")) {
				mBg5Control.setUnit(2);
			} else {
				mBg5Control.setUnit(1);
			}
			
			break;
		case "action_set_unit":
			
			Logger.d("set unit successfully");
			mBg5Control.getBattery();
			
			break;
		case "action_historicaldata_bg":

			Logger.d("ACTION_HISTORICAL_DATA_BG");
			try {
				JSONObject json = new JSONObject(message);
				String result = json + "";
				
				// getOffLineData already drops invalid values. An empty list saves nothing, sends
				// no message and leaves the meter records in place.
				ArrayList<Data_TB_OfflineData> DataList = getOffLineData(result, mac);

				if (DataList.size() > 0) {
					// arg1 is the count of saved records, e.g. 5 readings give arg1 5. If any
					// insert fails, nothing is reported and the meter keeps its records.
					if (saveOfflineDatas(DataList, mContext)) {
						Message msg = new Message();
						msg.what = HANDLER_BG5_OFFLINESAVED;
						msg.arg1 = DataList.size();
						mHandler.sendMessage(msg);
						// Records on the meter are deleted only once the local save succeeded.
						mBg5Control.deleteOfflineData();
					}
				}

				// For start mode 2 the measurement starts here, whether or not anything was saved.
				if (startMode == 2) {
					if(!isCTL){
						mBg5Control.startMeasure(1);
					}else {
						mBg5Control.startMeasure(2);
					}
				}
			} catch (JSONException e) {
				Log.e("hss", "DataList.size()=="+e.toString());
				e.printStackTrace();
			}
			
			break;

		case "action_delete_historical_data":

			Logger.d("ACTION_DELETE_HISTORICAL_DATA");
			if (startMode == 2) {
				if(!isCTL){
					mBg5Control.startMeasure(1);
				}else {
					mBg5Control.startMeasure(2);
				}
			}
			
			break;

		case "action_historicalnum_bg":

			Logger.d("ACTION_HISTORICAL_NUM_BG");
			try {
				// The history count is only logged.
				JSONObject json = new JSONObject(message);
				String result = json + "";
				Logger.d("ACTION_HISTORICAL_NUM_BG = " + result);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		case "action_setbottleid_success":

			Logger.d("ACTION_SET_BOTTLE_ID_SUCCESS");
			
			break;
		}
	}
	
	/**
	 * 在扫描到设备时会被调用 mac：扫描到的设备地址 deviceType：对应的设备型号
	 * rssi：设备信号强度
	 * 
	 * @param mac
	 * @param deviceType
	 * @param rssi
	 */
	@Override
	public void onScanDevice(String mac, String deviceType, int rssi) {
		super.onScanDevice(mac, deviceType, rssi);
		int handler_type = -1;
		
		Logger.d("onScanDevice - mac:"+mac+" - deviceType:"+deviceType);
		
		switch (deviceType) {//有新添加的设备，请把设备型号添加
			case iHealthDevicesManager.TYPE_BG5:

				handler_type = HANDLER_BG5_CONNECTING;
				break;
				
			default:
				break;
		}
		// handler_type stays -1 for every type other than TYPE_BG5, so other devices are only
		// logged.
		if (handler_type != -1) {
			// Only the first BG5 seen while the flag is true is connected. Later hits are ignored
			// until a connection success or failure resets it.
			if (mIsSingleConnect) {
				Logger.d("mIsSingleConnect = true; ");
				connectBTDevices(mac);
				mIsSingleConnect = false;
				Message msg = new Message();
				msg.what = handler_type;
				mHandler.sendMessage(msg);
			} else {
				Logger.d("mIsSingleConnect = false;");
			}
		}
	}

	/**
	 * 在扫描结束时被调用
	 */
	@Override
	public void onScanFinish() {
		// Keeps discovery looping until connectBTDevices clears the flag.
		if (IS_NEED_DISCOVERY_BG5) {
			startDiscoveryBG5();
		}
	}


	/**
	 * 开始扫描BG5设备
	 */
	public void startDiscoveryBG5() {
		iHealthDevicesManager.getInstance().startDiscovery(4294967296L);
	}

	/**
	 * 获得离线数据
	 * @param result
	 * @param deviceid
	 * @return
	 */
	public static ArrayList<Data_TB_OfflineData> getOffLineData(String result, String deviceid){
		
		ArrayList<Data_TB_OfflineData> dataList = new ArrayList<Data_TB_OfflineData>();
		try {
			// Reads the nested payload his_data_bg, then history, then an array of objects with
			// date, value and dataID. A missing key yields an empty list, and any exception ends
			// parsing but keeps the records already added.
			JSONObject integerdata_bg = new JSONObject(result);

			if (!integerdata_bg.isNull("his_data_bg")) {
				String historicalBG = integerdata_bg.getString("his_data_bg");

				JSONObject bloodGlucoseHistory = new JSONObject(historicalBG);
				if (!bloodGlucoseHistory.isNull("history")) {
					String history = bloodGlucoseHistory.getString("history");
					JSONArray jsonArray = new JSONArray(history);
					int i = 0;
					for (i = 0; i < jsonArray.length(); i++) {

						JSONObject jsonobj = jsonArray.getJSONObject(i);
						String date = jsonobj.getString("date");
						String value = jsonobj.getString("value");
						String dataID = jsonobj.getString("dataID");

						Data_TB_OfflineData offlineBG = new Data_TB_OfflineData();
						offlineBG.setClientBgDataUUID(dataID);
						offlineBG.setMeasureType(3);
						offlineBG.setMeasureValue(Integer.parseInt(value));
						offlineBG.setmDeviceId(deviceid);

						// Dates are read as "yyyy-MM-dd HH:mm" in the default time zone. If
						// parsing fails, mdate keeps the current time, so the record is stamped
						// with the moment of parsing.
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						Date mdate = new Date();
						try {
							mdate = format.parse(date);
						} catch (ParseException e) {
							try {
								mdate = format.parse(date);
							} catch (ParseException e1) {
								e1.printStackTrace();
							}
							e.printStackTrace();
						}
						long m = mdate.getTime() / 1000;
						offlineBG.setMeasureTime(m);
						
						/**
						 * 计算测量时间段
						 */
						SimpleDateFormat formatTemp = new SimpleDateFormat("HH:mm:ss");
						formatTemp.setTimeZone(TimeZone.getTimeZone("GMT"));//时区
						int measureTimeTag = 0;
						try {
							measureTimeTag = SPManager.getMealTypeBytime(
									formatTemp.parse(Method.LongToDate1(m)).getTime());
						} catch (ParseException e) {
							e.printStackTrace();
						}
						offlineBG.setMeasureTimeTag(measureTimeTag);

						// Values of 0 or above 600 are dropped; others, e.g. 112, are kept.
						if (offlineBG.getMeasureValue() != 0 && offlineBG.getMeasureValue() <= 600) {
							dataList.add(offlineBG);
						}
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		return dataList;
	}
	
	/**
	 * 保存离线数据
	 * 
	 * @param data_TB_OfflineData
	 * @param context
	 * @return
	 */
	private boolean saveOfflineDatas(
			ArrayList<Data_TB_OfflineData> data_TB_OfflineData, Context context) {

		// Inserts records in list order and stops at the first failed insert, returning false. An
		// empty list also returns false.
		DataBaseTools dataBaseTools = new DataBaseTools(context);
		boolean result = false;
		
		for (int i = 0; i < data_TB_OfflineData.size(); i++) {
			
			result = dataBaseTools.addData("TABLE_TB_OFFLINEDATA", data_TB_OfflineData.get(i));

			if (!result) {
				break;
			}
		}
		return result;
	}
	
}
