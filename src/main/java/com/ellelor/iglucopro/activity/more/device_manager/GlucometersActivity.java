/*
 * Lists the user's meters and lets them pick one, or choose to enter readings without a meter.
 * loadDevices reads every device from the local database and keeps the first BG5, the first BG1
 * and all other devices. It sorts them newest connection first and hands them to a DeviceAdapter.
 * Tapping a row clears the manual-entry flag, stamps the device's connect time in the database and
 * uploads it on a background thread, with replies going to handleMessage, which reloads the list
 * or shows a network error. Tapping the "not use meter" row sets the flag to 1, locally and on the
 * server.
 */
package com.ellelor.iglucopro.activity.more.device_manager;

import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.device_manager.data.CommCloudDevice;
import com.ellelor.iglucopro.activity.more.device_manager.data.DeviceUpload;
import com.ellelor.iglucopro.activity.setup.SelectDeviceActivity;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.ListViewFitter;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.net.CommCloudConfig;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GlucometersActivity extends BasicActivity{

	private CommCloudDevice commCloudDevice;
	private TextView noDeviceText;
	private ListView deviceList;
	private DeviceAdapter adapter;
	private DeviceUpload uploadDevice;
	private DataBaseTools dbTools;

	private ArrayList<DeviceUpload>allDevices;
	private ArrayList<DeviceUpload>bg1Devices;
	private ArrayList<DeviceUpload>bg5Devices;
	private ArrayList<DeviceUpload>otherDevices;
	private DeviceUpload latestBg1Device;
	private DeviceUpload latestBg5Device;
	
	private CommCloudConfig commCloudConfig;
	private RelativeLayout notUseMeterLayout;
	private ImageView chooseImage;
	private MessageDialog messageDialog;
	
	/**
	 * Mirrors the stored preference and is passed into every new DeviceAdapter, so the flag must
	 * be set before loadDevices runs for the row highlight to match.
	 */
	private int manualStatus = 0;//1 can manual enter,0 is not.
	@Override
	protected void handleMessage(int what, int arg1, int arg2, Object obj,
			Message msg) {
		switch (what) {
		// Both handled codes dismiss the loading dialog opened in onItemClick; 1137 rebuilds the
		// list from the database so the freshly stamped device sorts to the top.
		case 1137:
			LoadingDialog.dismiss();
			loadDevices();
			break;
		case 1101:
			LoadingDialog.dismiss();
			showMessage("", getString(R.string.Network_error));
		break;
		default:
			break;
		}
	}

	/**
	 * Rebuilds all four lists and the adapter from scratch on each call, so it can be rerun after
	 * an upload or a flag change without clearing anything first.
	 */
	private void loadDevices(){
		allDevices = new ArrayList<DeviceUpload>();
		bg1Devices = new ArrayList<DeviceUpload>();
		bg5Devices = new ArrayList<DeviceUpload>();
		otherDevices = new ArrayList<DeviceUpload>();
		allDevices = commCloudDevice.getDevicesListFromDB();
		//从数据库取出所有设备数据
		if (allDevices.size() > 0) {
			ArrayList<DeviceUpload>list=new ArrayList<DeviceUpload>();
			for (DeviceUpload deviceUpload : allDevices) {
				//遍历列表，将设备类型进行区分
				if (deviceUpload.getDeviceType().equals("BG5")) {
					//判断是否是BG5
					//如果是BG5，则存入bg5Devices列表中
					bg5Devices.add(deviceUpload);
				} else if (deviceUpload.getDeviceType().equals("BG1")) {
					//判断是否是BG1
					//如果是BG1，则存入bg1Devices列表中
					bg1Devices.add(deviceUpload);
				} else {
					//其他设备，直接存入显示列表
					list.add(deviceUpload);
				}
			}
			// Only the BG5 at index 0 in database order is shown, not necessarily the most
			// recently connected one; further BG5 records stay only in bg5Devices.
			if (bg5Devices.size()>0) {
				//如果bg5Devices列表不为空
				//取第一个bg5设备，存入latestBg5Device
				latestBg5Device =bg5Devices.get(0);
				list.add(latestBg5Device);
				Log.e("hss", "latestBG5.getmDeviceId()=="+latestBg5Device.getmDeviceId());
			}
			if (bg1Devices.size()>0) {
				//如果bg1Devices列表不为空
				//取第一个bg1设备，存入latestBg1Device
				latestBg1Device=bg1Devices.get(0);
				list.add(latestBg1Device);
			}
			// Orders rows by later last connect time first; for A at 100, X at 300 and Y at 200,
			// o2 minus o1 yields the order X, Y, A.
			Collections.sort(list, new Comparator() {
				public int compareByLastConnect(DeviceUpload o1,DeviceUpload o2) {
					return (int) (o2.getLastConnectTime()-o1.getLastConnectTime());
				}
				@Override
				public int compare(Object lhs, Object rhs) {
					return compareByLastConnect((DeviceUpload)lhs, (DeviceUpload)rhs);
				}
			});
			//按设备连接时间降序排列，最后连接的设备排在首位
			noDeviceText.setVisibility(View.GONE);
			deviceList.setVisibility(View.VISIBLE);
			// The listener below reads this same local list by tapped position, so it must not be
			// reordered after the adapter is set.
			adapter = new DeviceAdapter(GlucometersActivity.this, list, handler, manualStatus);
			deviceList.setAdapter(adapter);
			// Sizes the ListView to its rows, presumably so it can sit inside a scrolling layout
			// without its own scrolling.
			ListViewFitter.fitHeight(deviceList);
			deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						final int arg2, long arg3) {
					// Choosing a meter turns manual entry off: saved to preferences at once, and
					// sent to the server off the UI thread because that call may block on the
					// network.
					manualStatus = 0;
					UserSPUtil.setManualStatus(GlucometersActivity.this, manualStatus);
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							commCloudConfig.updateManualStatus(manualStatus);
						}
					}).start();
					notUseMeterLayout.setBackgroundResource(R.drawable.shape_device_choose_gray);
					chooseImage.setImageResource(R.drawable.offlinedata_select_0);
					LoadingDialog.dismiss();
					LoadingDialog.show(GlucometersActivity.this, getString(R.string.uploading), false);
					uploadDevice = new DeviceUpload();
					// Connect time is stored in whole seconds; a tap at 1,700,000,000,500 ms
					// stores 1,700,000,000.
					uploadDevice.setLastConnectTime(System.currentTimeMillis()/1000);
					uploadDevice.setDeviceType(list.get(arg2).getDeviceType());
					uploadDevice.setmDeviceId(list.get(arg2).getmDeviceId());
					uploadDevice.setIsActive(1);
					if (!list.get(0).equals("BG5")&&uploadDevice.getDeviceType().equals("BG5")) {
						UserSPUtil.setPairBg5Status(GlucometersActivity.this, 1);
					}
					if (list.get(arg2).getDeviceType().equals("BG5")) {
						mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("MyMeters_BG5").build());
						Log.e("hss", "点击了BG5");
					}else if(list.get(arg2).getDeviceType().equals("BG1")){
						mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("MyMeter_BG1").build());
						Log.e("hss", "点击了BG1");
					}
					String deviceId = uploadDevice.getmDeviceId();
					// Doubles single quotes so the ID stays inside the quoted SQL literal below;
					// "O'K" becomes "O''K".
					if (deviceId != null) {
						//转义单引号，防止SQL注入
						deviceId = deviceId.replace("'", "''");
					}
					// The upload starts only when the local update reports success, and its result
					// comes back through handler into handleMessage.
					if(dbTools.updateData("TABLE_TB_DEVICE", "DEVICE_LAST_CONNECTTIME = "+uploadDevice.getLastConnectTime(), "DEVICE_ID = '"+deviceId+"'")){
						new Thread(new Runnable() {
							@Override
							public void run() {
								commCloudDevice.updateDevice(uploadDevice,handler);
							}
						}).start();
					}
				}
			});
		}else{
			noDeviceText.setVisibility(View.VISIBLE);
			deviceList.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_glucometers);
		findViewById(R.id.rel_back).setOnClickListener(this);
		noDeviceText = (TextView) findViewById(R.id.txt_no_device);
		deviceList = (ListView) findViewById(R.id.list_devices);
		notUseMeterLayout = (RelativeLayout) findViewById(R.id.rel_not_use_meter);
		chooseImage = (ImageView) findViewById(R.id.image_choose);
		findViewById(R.id.rel_add_device).setOnClickListener(this);
		commCloudDevice = new CommCloudDevice(this);
		commCloudConfig = new CommCloudConfig(this);
		// Any stored value other than 0 is treated as manual entry on, drawing the "not use meter"
		// row as selected.
		if (UserSPUtil.getManualStatus(this)==0) {
			manualStatus = 0;
			notUseMeterLayout.setBackgroundResource(R.drawable.shape_device_choose_gray);
			chooseImage.setImageResource(R.drawable.offlinedata_select_0);
		} else {
			manualStatus = 1;
			notUseMeterLayout.setBackgroundResource(R.drawable.shape_device_choose_blue);
			chooseImage.setImageResource(R.drawable.carry_out_blue);
		}
	}

	@Override
	protected void logic() {
		// Builds the database helper the row click listener depends on before the list and its
		// listener are created.
		dbTools = new DataBaseTools(this);
		loadDevices();
		notUseMeterLayout.setOnClickListener(this);
	}
	
	private void showMessage(String title, String messageString){
		messageDialog=new MessageDialog(GlucometersActivity.this);
		messageDialog.setMessage(messageString);
		messageDialog.setButton("OK", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				messageDialog.dismiss();
			}
		});
		messageDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rel_back:
			finish();
			break;
		case R.id.rel_add_device:
			mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("MyMeters_add").build());
			Intent intent = new Intent(GlucometersActivity.this, SelectDeviceActivity.class);
			startActivity(intent);
			break;
		case R.id.rel_not_use_meter:
			mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("MyMeters_null").build());
			// Only switches the flag from 0 to 1; tapping again while already on does nothing, and
			// only choosing a meter row turns it back off.
			if (manualStatus==0) {
				manualStatus = 1;
				UserSPUtil.setManualStatus(GlucometersActivity.this, manualStatus);
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						commCloudConfig.updateManualStatus(manualStatus);
					}
				}).start();
				// Reloading with the flag now 1 makes the adapter draw every meter row gray,
				// dropping the highlight on the first one.
				loadDevices();
				notUseMeterLayout.setBackgroundResource(R.drawable.shape_device_choose_blue);
				chooseImage.setImageResource(R.drawable.carry_out_blue);
			}
			break;
		default:
			break;
		}
		// Runs after the local cases, so the base activity also sees every click.
		super.onClick(v);
	}

}
