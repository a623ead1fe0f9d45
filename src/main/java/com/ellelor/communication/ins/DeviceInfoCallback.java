/*
 * Receives a device's upgrade information as one JSON object.
 */
package com.ellelor.communication.ins;

import org.json.JSONObject;

/**
 * Receives the upgrade information a device reports (IdentifyIns.queryInformation).
 */
public interface DeviceInfoCallback {

    void setData(JSONObject info);
}
