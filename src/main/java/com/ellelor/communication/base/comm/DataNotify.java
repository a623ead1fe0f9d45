/*
 * Publisher side of unpacked frames: callbacks attach once, then each haveNewData call passes a
 * frame on to them.
 */
package com.ellelor.communication.base.comm;

public interface DataNotify {

    void attach(NewDataCallback callback);

    void haveNewData(int command, int sequence, byte[] data);
}
