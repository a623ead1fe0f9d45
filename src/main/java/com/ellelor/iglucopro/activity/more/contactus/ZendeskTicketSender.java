/*
 * Creates a help-desk ticket from a user's email, subject and description by posting JSON to the
 * tickets endpoint with ZendeskHttpsClient. The constructor fixes the host and a device summary,
 * and createTicket reports success only when the reply contains a ticket id.
 */
package com.ellelor.iglucopro.activity.more.contactus;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ellelor.iglucopro.application.MyApplication;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ZendeskTicketSender {
	private Context context = null;
	public int ticketId;
	public String responseBody = "";
	private final String logTag = "ZendeskComm";
	private String subdomain = "";
	private String country = "";
	private String language = "";
	private String deviceInfo = "";

	/**
	 * The device summary holds the brand, model, Android release, app version tag,
	 * language_country and battery level, with backslashes between the last three fields; it is
	 * appended to each ticket body. The host depends on MyApplication.syncing.
	 */
	public ZendeskTicketSender(Context activity, String bteryLevel) {
		this.context = activity;
		this.language = Locale.getDefault().getLanguage();
		this.country = Locale.getDefault().getCountry();
		if(MyApplication.debugEnabled)
			Log.e(logTag, "locale = " + country);
		this.deviceInfo = Build.BRAND + "  " + Build.MODEL + "\nAndroid  " + Build.VERSION.RELEASE + "\n" + MyApplication.appVersionTag + "\\" + language
				+ "_" + country + "\\" + bteryLevel;

		if (MyApplication.syncing) {
			this.subdomain = "helpdesk-test.example";
			if(MyApplication.debugEnabled)
				Log.e(logTag, "this.subdomain取测试服务器：" + this.subdomain);
		} else {
			this.subdomain = "helpdesk.example";
			if(MyApplication.debugEnabled)
				Log.e(logTag, "this.subdomain取美国服务器：" + this.subdomain);
		}
	}

	/**
	 * Sends {"ticket":{requester, subject, tags, comment:{body}, custom_fields:[]}}, where the
	 * email is used as both requester name and address and the body is the description, a blank
	 * line, then deviceInfo.
	 */
	public boolean createTicket(String email, String subject, String description) {
		JSONObject content = new JSONObject();
		JSONObject ticketData = new JSONObject();
		JSONObject requester = new JSONObject();
		JSONObject commentBody = new JSONObject();
		JSONArray tags = new JSONArray();
		JSONArray customField = new JSONArray();

		try {
			tags.put("feedback");
			tags.put("android");
			tags.put("igluco");
			commentBody.put("body", description + "\n\n" + deviceInfo);

			requester.put("name", email);
			requester.put("email", email);

			ticketData.put("requester", requester);
			ticketData.put("subject", "[iGlucose APP Ticket]  " + subject);
			ticketData.put("tags", tags);
			ticketData.put("comment", commentBody);

			ticketData.put("custom_fields", customField);
			content.put("ticket", ticketData);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String url = "https://" + this.subdomain + "/api/v2/tickets.json";
		try {
			responseBody = new ZendeskHttpsClient().post(url, content);// 发送
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Empty means the request failed, since the client returns an empty string on any
		// exception.
		if (responseBody.length() == 0) {
			if(MyApplication.debugEnabled)
				Log.d(logTag, "messageReturn = null");
			return false;
		}
		// A reply that is not a JSON object, has no "ticket" object or has no integer "id" throws
		// inside this block and is reported as false; ticketId is set only on success.
		try {
			JSONTokener jsonParser = new JSONTokener(responseBody);
			JSONObject responseJSONObject = (JSONObject) jsonParser
					.nextValue();
			JSONObject ticketJSONObject = responseJSONObject
					.optJSONObject("ticket");
			ticketId = ticketJSONObject.getInt("id");
			if(MyApplication.debugEnabled)
				Log.e(logTag, "this.ticketId = " + ticketId);
		} catch (Exception e) {
			return false;
		}
		return true;

	}

}
