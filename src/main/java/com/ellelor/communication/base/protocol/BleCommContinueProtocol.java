/*
 * Registers itself with a comm under a key when constructed, then forwards UUID-tagged incoming
 * data to a callback. The only method with behaviour is unPackageDataUuid.
 */
package com.ellelor.communication.base.protocol;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.NewDataCallback;

public class BleCommContinueProtocol implements BaseCommProtocol {
    private BaseComm comm;
    private String commKey;
    private NewDataCallback callback;

    public BleCommContinueProtocol(BaseComm comm, String key, NewDataCallback callback) {
        this.comm = comm;
        this.commKey = key;
        this.callback = callback;
        // Fields are assigned before registering, so a notification that arrives at once finds
        // them set.
        comm.addCommContinueNotify(commKey, this);
    }

    @Override
    public void packageData(byte[] data) {

    }

    @Override
    public void packageData(String uuid, byte[] data) {

    }

    @Override
    public void packageDataAsk(byte[] data) {

    }

    @Override
    public void packageDataFinish() {

    }

    @Override
    public void unPackageData(byte[] data) {

    }

    @Override
    public void unPackageDataUuid(String uuid, byte[] data) {
        // Hands on the uuid and bytes unchanged.
        callback.haveNewDataUuid(uuid, data);

    }

    @Override
    public boolean isIdentified() {
        // Always false.
        return false;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void setInsSet(NewDataCallback mNewDataCallback) {

    }


}
