/*
 * Keeps one BG5S callback registered with the iHealth SDK's shared device manager for as long as
 * the manager lives. Each constructor initializes the SDK, builds the callback for its mode and
 * then runs register. register subscribes the callback, limits it to BG5S events and hands the
 * licence bytes to the SDK. The static getInstance methods reuse a manager until destroy has set
 * destroyed; after that, the next call builds a fresh one.
 */
package com.ellelor.iglucopro.util.bgmanager.bg5s;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;

import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.iglucopro.datebase.Data_TB_DeviceBG5S;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Wires a BG5SCallback into the iHealth SDK, filtered to BG5S, and authorizes the SDK using
 * assets/license.pem, as BG5Manager does for the BG5.
 */
public class BG5SManager
{
	private BG5SCallback mBg5sCallback;

	private int mBG5SCallbackId = -1;

	private boolean destroyed = false;

	/**
	 * Scanning for meters to add: each BG5S found is posted as HANDLER_BG5S_DISCOVERIED. A manager
	 * that was destroyed is replaced, a live one kept.
	 */
	public static BG5SManager getInstance(Context context, BG5SManager instance, Handler handler, boolean isAdd, boolean isOfflineData)
	{
		// A live instance is returned as it is, so the handler and flags passed to this call are
		// ignored.
		if (instance == null || instance.destroyed) {
			instance = new BG5SManager(context, handler, isAdd, isOfflineData);
		}
		return instance;
	}

	/**
	 * Connecting to the given meters and measuring: blood, or control solution when isCTL.
	 */
	public static BG5SManager getInstance(Context context, BG5SManager instance, Handler handler, boolean isOfflineData, boolean isCTL, ArrayList<Data_TB_DeviceBG5S> devices)
	{
		if (instance == null || instance.destroyed) {
			instance = new BG5SManager(context, handler, isOfflineData, isCTL, devices);
		}
		return instance;
	}

	public BG5SManager(Context context, Handler handler, boolean isAdd, boolean isOfflineData)
	{
		iHealthDevicesManager.getInstance().init(context, 2, 2);
		mBg5sCallback = new BG5SCallback(context, handler, isAdd, isOfflineData);
		register(context);
	}

	public BG5SManager(Context context, Handler handler, boolean isOfflineData, boolean isCTL, ArrayList<Data_TB_DeviceBG5S> devices)
	{
		iHealthDevicesManager.getInstance().init(context, 2, 2);
		mBg5sCallback = new BG5SCallback(context, handler, isOfflineData, isCTL, devices);
		register(context);
	}

	private void register(Context context)
	{
		mBG5SCallbackId = iHealthDevicesManager.getInstance().registerClientCallback(mBg5sCallback);
		// The filter needs the id returned just above, so these two calls must stay in this order.
		iHealthDevicesManager.getInstance().addCallbackFilterForDeviceType(mBG5SCallbackId, iHealthDevicesManager.TYPE_BG5S);
		try {
			AssetManager assetManager = context.getAssets();
			InputStream open = assetManager.open("license.pem");
			int available = open.available();
			// The buffer is sized from available() and filled by a single read before the bytes go
			// to sdkAuthWithLicense.
			byte[] b = new byte[available];
			open.read(b);
			open.close();
			iHealthDevicesManager.getInstance().sdkAuthWithLicense(b);
		} catch (IOException e) {
			// On an IOException the callback stays registered, but the SDK is given no licence.
			e.printStackTrace();
		}
	}

	/**
	 * Also destroys the shared SDK manager, as BG5Manager.destroy does.
	 */
	public void destroy()
	{
		// Set first, so any later getInstance call builds a new manager.
		destroyed = true;
		if (mBg5sCallback != null) {
			mBg5sCallback.destory();
			mBg5sCallback = null;
		}
		iHealthDevicesManager.getInstance().unRegisterClientCallback(mBG5SCallbackId);
		iHealthDevicesManager.getInstance().destroy();
	}

}
