/*
 * Sends a JSON body by HTTP POST with Basic authentication and returns the reply body as a string,
 * or an empty string if any step throws. The account used is picked on each call from
 * MyApplication.syncing. The connection and both streams are instance fields that are reused by
 * each call, so one instance should run one post at a time.
 */
package com.ellelor.iglucopro.activity.more.contactus;

import android.util.Base64;
import android.util.Log;

import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.net.NetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class ZendeskHttpsClient {

	// 认证所使用到的用户名和密码
	String authorization = "test-user@example.com/token:TEST_API_TOKEN_PLACEHOLDER";

	private HttpURLConnection conn = null;
	private InputStream inStream = null;// 与服务器通讯的输入流
	private OutputStream os = null;// 与服务器通信的输出流

	/**
	 * Replies with status codes above 400 are read from the error stream, so their body is still
	 * returned; exceptions are caught and logged, which leaves the empty return string.
	 */
	public String post(String stringUrl, JSONObject jsonObject) throws Exception {
		String returnString = "";

		if(MyApplication.syncing)
			authorization = "test-user@example.com/token:TEST_API_TOKEN_PLACEHOLDER";
		else
			authorization = "support-user@example.com/token:API_TOKEN_PLACEHOLDER";
		try {
			// 设置编码为base64
			String base64userAuthorization = Base64.encodeToString(
					authorization.getBytes(), Base64.NO_WRAP);
			String parameter = jsonObject.toString();
			byte[] mydata = parameter.getBytes();
			if(MyApplication.debugEnabled)
			{
				Log.i("ZendeskHttpsPost", "发送参数   " + stringUrl + " \n" + parameter);
			}
			
			// The host may be replaced by the stand-in server setting (NetManager.serverUrl).
			URL url = new URL(NetManager.serverUrl(stringUrl));
			java.net.URLConnection connURLConnection = url.openConnection();
			conn = (HttpURLConnection) connURLConnection;

			// The custom SSLContext applies only to HTTPS URLs; the plain HTTP of a stand-in server
			// on this machine goes without it.
			if (connURLConnection instanceof HttpsURLConnection) {
				SSLContext ctx = SSLContext.getInstance("TLS");// 声明安全套接层
				// 使用系统默认的证书校验
				ctx.init(new KeyManager[0], null, new SecureRandom());// 初始化安全套接字层
				
				((HttpsURLConnection) conn).setSSLSocketFactory(ctx.getSocketFactory());
			}

			conn.setRequestMethod("POST");
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			conn.setDoInput(true);// 允许输入信息
			conn.setDoOutput(true);// 允许输出下载数据

			conn.setRequestProperty("Content-Type", "application/json");// 设置请求的Content-Type字段
			conn.setRequestProperty("Authorization", "Basic " + base64userAuthorization);// 为https请求设置认证用户名
			// Uses the byte count instead of the string length, so characters that take more than
			// one byte are counted correctly.
			conn.setRequestProperty("Content-Length", String.valueOf(mydata.length));// 设置发送信息的长度
			
			os = conn.getOutputStream();// 获取输出流对象
			os.write(mydata);// 提交参数
			os.flush();
			
			int nResponseCode = conn.getResponseCode();// 获取服务器返回的状态码
			Log.e("ZendeskHttpsPost", "conn.getResponseCode() = " + conn.getResponseCode());
			if (nResponseCode > 400) {
				inStream = conn.getErrorStream();
			} else {
				inStream = conn.getInputStream();
			}

			// Chunks of up to 1024 bytes are collected first and decoded once at the end, so a
			// multibyte character split across two reads stays whole.
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			outStream.close();
			byte[] data = outStream.toByteArray();
			returnString = new String(data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on both success and failure, so streams are closed and the connection is
			// released even when the request throws.
			try {
				if (os != null) {
					os.close();
				}
				if (inStream != null) {
					inStream.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		Log.i("ZendeskHttpsPost", "return = " + returnString);
		return returnString;
	}
	
}
