/*
 * Java entry points for native routines in the ECGOnline library; all the work runs in native
 * code.
 */
package com.ellelor.communication.base.ecg;

import com.ellelor.communication.utils.Log;

public class ECGOnline {

    private final static String logTag = ECGOnline.class.getSimpleName();

    static{
        // Runs once when the class initializes, so every native method is bound before it can be
        // called.
        System.loadLibrary("ECGOnline");
        Log.v(logTag,"loadLibrary");
    }

    public final native boolean onlineInit();

    public final native int onlineDataFiltering(byte[] dataBit);

    public final native float[] getOnlineData();

    public final native int getOnlineHR();

}
