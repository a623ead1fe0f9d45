/*
 * Posts a JSON body with the token and type (and, for upload, the time) to the sync-time endpoint
 * and reads status and ts from the answer. Both public calls go through post(). post() returns
 * whatever status the callback has written by the time postJson returns, and stores ts for
 * getSyncTime().
 */
package com.ellelor.communication.cloud;

import android.content.Context;

import com.ellelor.communication.utils.OkHttpClientManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sync time (seconds) the SDK's cloud keeps for a device token and type. Each call blocks and
 * returns the cloud's status, 100 on success; a failed request gives 0. The cloud answers
 * {"status":100,"ts":...}.
 */
public class CommCloudSyncTime {

	private static final String URL = "https://sdk-cloud.example/api/synctime/";

	private long syncTime;

	public CommCloudSyncTime(Context context) {
	}

	public int uploadSyncTime(String token, String type, long ts) throws JSONException {
		return post("upload", new JSONObject().put("token", token).put("type", type).put("ts", ts));
	}

	public int downloadSyncTime(String token, String type) throws JSONException {
		return post("download", new JSONObject().put("token", token).put("type", type));
	}

	public long getSyncTime() {
		return syncTime;
	}

	private int post(String path, JSONObject body) {
		// A one-element array, so the anonymous callback can write a result back into this method.
		final int[] status = {0};
		OkHttpClientManager.getInstance().postJson(URL + path, body.toString(), new OkHttpClientManager.HttpCallback() {
			@Override
			public void onSuccess(String response) {
				try {
					// A body that is not JSON throws here before the status is set, which leaves
					// the status at 0.
					JSONObject answer = new JSONObject(response);
					status[0] = answer.optInt("status");
					// An answer without ts keeps the previous value.
					syncTime = answer.optLong("ts", syncTime);
				} catch (JSONException e) {
					onError(e.toString());
				}
			}
		});
		return status[0];
	}
}
