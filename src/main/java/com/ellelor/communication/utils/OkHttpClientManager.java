/*
 * A single shared OkHttpClient for JSON POSTs. The callback is invoked on the thread that called
 * postJson, before postJson returns.
 */
package com.ellelor.communication.utils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The SDK's one HTTP client. postJson blocks until the answer is in, so callers run it off the
 * main thread; a 2xx answer goes to onSuccess with its body, anything else to onError.
 */
public class OkHttpClientManager {

	/**
	 * Created eagerly when the class loads, so every caller shares one client.
	 */
	private static final OkHttpClientManager INSTANCE = new OkHttpClientManager();
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	private final OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

	public static OkHttpClientManager getInstance() {
		return INSTANCE;
	}

	public void postJson(String url, String json, HttpCallback callback) {
		// The JSON media type supplies the content type and UTF-8 charset for the string body.
		Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
		// try-with-resources closes the response after the callback returns, so the body is read
		// into a String first.
		try (Response response = client.newCall(request).execute()) {
			// A missing body is passed on as "".
			String body = response.body() == null ? "" : response.body().string();
			if (response.isSuccessful()) {
				callback.onSuccess(body);
			} else {
				// For example, a 404 with body "x" reaches onError as "404 x".
				callback.onError(response.code() + " " + body);
			}
		} catch (IOException e) {
			// Connection failures and timeouts arrive here; onSuccess is not called for them.
			callback.onError(e.toString());
		}
	}

	public abstract static class HttpCallback {

		public abstract void onSuccess(String response);

		/**
		 * By default this only logs a warning. Subclasses override it to react.
		 */
		public void onError(String msg) {
			Log.w("OkHttpClientManager", "request failed: " + msg);
		}
	}
}
