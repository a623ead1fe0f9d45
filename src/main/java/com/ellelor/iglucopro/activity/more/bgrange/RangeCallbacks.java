/*
 * Holds a nested listener interface for reporting a result code with a message.
 */
package com.ellelor.iglucopro.activity.more.bgrange;

public class RangeCallbacks {

    /**
     * 结果监听
     */
    public static interface ResultListener {
        public abstract void onResult(int code, String message);
    }


}
