/*
 * Sets up the device SDK for BG5 meters and holds the single BG5Callback that receives its events.
 * Each constructor initialises the SDK and builds the callback, which starts scanning at once. It
 * then registers the callback with a filter for TYPE_BG5 and TYPE_BG5S and authorises the SDK with
 * license.pem read from assets. destroy undoes this by unregistering the saved callback id and
 * destroying the SDK.
 */
package com.ellelor.iglucopro.util.bgmanager.bg5;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;

import com.ellelor.communication.manager.iHealthDevicesManager;

import java.io.IOException;
import java.io.InputStream;

public class BG5Manager
{
	
	/**
	 * Static, so the most recently built manager replaces the callback for every caller; destroy
	 * sets it to null.
	 */
	public static BG5Callback mBg5Callback;
	
	/**
	 * Id returned by registerClientCallback and used by the type filter and by
	 * unregisterClientCallback; -1 until registration.
	 */
	private int mBG5CallbackId = -1;

	/**
	 * Not a stored singleton: it returns the instance passed in, or a new manager when that is
	 * null, so callers must keep the returned reference themselves.
	 */
	public static BG5Manager getInstance(Context context, BG5Manager instance, Handler mHandler) 
	{
		if (instance == null) {
			instance = new BG5Manager(context,mHandler);
		}
		return instance;
	}
	
	/**
	 * @param context
	 * @param instance
	 * @param mHandler
	 * @param isNeedGetOffline
	 * @param mIsCoupleBG5
	 */
	public static BG5Manager getInstance(Context context, BG5Manager instance,Handler mHandler,boolean isNeedGetOffline,int mIsCoupleBG5){
		if (instance == null) {
			instance = new BG5Manager(context, mHandler, isNeedGetOffline, mIsCoupleBG5);
		}
		return instance;
	}
	
	/**
	 * @param context
	 * @param instance
	 * @param mHandler
	 * @param isNeedGetOffline
	 * @param isCouple
	 * @param isCTL
	 * @return
	 */
	public static BG5Manager getInstance(Context context, BG5Manager instance,
			Handler mHandler, boolean isNeedGetOffline, int isCouple, boolean isCTL) {
		if (instance == null) {
			instance = new BG5Manager(context, mHandler, isNeedGetOffline,
					isCouple, isCTL);
		}
		return instance;
	}
	
	public BG5Manager(Context context,Handler mHandler)
	{
	
		iHealthDevicesManager.getInstance().init(context, 2, 2);
		// The callback constructor starts discovery, so scanning begins before the callback is
		// registered and before license authorisation.
		mBg5Callback = new BG5Callback(mHandler,context);
		mBG5CallbackId = iHealthDevicesManager.getInstance().registerClientCallback(mBg5Callback);
		iHealthDevicesManager.getInstance().addCallbackFilterForDeviceType(mBG5CallbackId, iHealthDevicesManager.TYPE_BG5,iHealthDevicesManager.TYPE_BG5S);
		try {
			//获取assets目录下的license
			AssetManager assetManager = context.getAssets(); 
			InputStream open = assetManager.open("license.pem");
			// available() sets the buffer size and one read fills it before the bytes go to
			// sdkAuthWithLicense. If the asset cannot be opened, the error is only logged and
			// sdkAuthWithLicense is not called.
			int available = open.available();
			byte[] b = new byte[available];
			open.read(b);
			open.close();
			iHealthDevicesManager.getInstance().sdkAuthWithLicense(b);	
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public BG5Manager(Context context,Handler handler, boolean isNeedGetOffline,int isSetupBg5)
	{
		iHealthDevicesManager.getInstance().init(context, 2, 2);
		// Same sequence as the two-argument constructor, passing the offline and setup flags on to
		// the callback.
		mBg5Callback = new BG5Callback(handler,context,isNeedGetOffline,isSetupBg5);
		iHealthDevicesManager.getInstance().init(context, 2, 2);
		mBG5CallbackId = iHealthDevicesManager.getInstance().registerClientCallback(mBg5Callback);
		iHealthDevicesManager.getInstance().addCallbackFilterForDeviceType(mBG5CallbackId, iHealthDevicesManager.TYPE_BG5,iHealthDevicesManager.TYPE_BG5S);
		try {
			//获取assets目录下的license
			AssetManager assetManager = context.getAssets(); 
			InputStream open = assetManager.open("license.pem");
			int available = open.available();
			byte[] b = new byte[available];
			open.read(b);
			open.close();
			iHealthDevicesManager.getInstance().sdkAuthWithLicense(b);	
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * 注册，监听血糖仪的所有状态
	 * @param context
	 * @param handler
	 * @param isNeedGetOffline
	 * @param isSetupBg5
	 * @param isCTL
	 */
	public BG5Manager(Context context, Handler handler,
			boolean isNeedGetOffline, int isSetupBg5, boolean isCTL) {
		iHealthDevicesManager.getInstance().init(
				context,
				2,
				2);
		// Also passes isCTL, which changes the callback's bottle message and measure mode.
		mBg5Callback = new BG5Callback(handler, context, isNeedGetOffline,
				isSetupBg5, isCTL);
		iHealthDevicesManager.getInstance().init(
				context,
				2,
				2);
		mBG5CallbackId = iHealthDevicesManager.getInstance()
				.registerClientCallback(mBg5Callback);
		iHealthDevicesManager.getInstance().addCallbackFilterForDeviceType(
				mBG5CallbackId, iHealthDevicesManager.TYPE_BG5,
				iHealthDevicesManager.TYPE_BG5S);
		try {
			// 获取assets目录下的license
			AssetManager assetManager = context.getAssets();
			InputStream open = assetManager.open("license.pem");
			int available = open.available();
			byte[] b = new byte[available];
			open.read(b);
			open.close();
			iHealthDevicesManager.getInstance().sdkAuthWithLicense(b);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the shared static callback, unregisters it by the saved id, then destroys the SDK. A
	 * new BG5Manager re-runs init and registration.
	 */
	public void destroy() {
		if (mBg5Callback != null) {
			mBg5Callback.destroy();
			mBg5Callback = null;
		}
		iHealthDevicesManager.getInstance().unRegisterClientCallback(mBG5CallbackId);
		iHealthDevicesManager.getInstance().destroy();
	}

}
