/*
 * Loads the native ECGOffline library when the class is first initialised and exposes its offline
 * analysis as native methods. All results are computed and held on the native side.
 */
package com.ellelor.communication.base.ecg;

import com.ellelor.communication.utils.Log;

/**
 * The offline ECG analysis of the native library "ECGOffline": filters a day's samples, then hands
 * out the filtered data, the hourly heart rates, the features and the lead-off points.
 */
public class ECGOffline {

    private final static String logTag = ECGOffline.class.getSimpleName();

    static{
        // Native methods below need this library; if absent, class initialization throws
        // UnsatisfiedLinkError.
        System.loadLibrary("ECGOffline");
        Log.v(logTag,"loadLibrary");
    }

    /** Bit mask of what the filtering gave: 1 data, 2 heart rates, 4 features, 8 lead-off; 0 none. */
    public final native int offlineDataFiltering(byte[] data, int startSample);

    /**
     * Call offlineDataFiltering first, and check its bit for a result before calling the matching
     * getter.
     */
    public final native byte[] getOfflineData();

    public final native int[] getOfflineHR();

    public final native int[] getOfflineFeature();

    public final native int[] getOfflineLeadoff();

}
