/*
 * Drives the audio-jack glucose meter from a single instance. init stores the context and tone
 * choice, connect and sendCode send frames, and onFrame turns the meter's frames into broadcasts.
 * The audio line opens on the first send and is closed by disconnect. Each sent command arms one
 * 4-second timer on the main looper; an identify or code answer cancels it, and otherwise the
 * command's failure broadcast goes out. init must come before the other calls, since every
 * broadcast needs the context.
 */
package com.ellelor.communication.control;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ellelor.communication.base.audio.AudioTrackManager;
import com.ellelor.communication.base.auth.SDKAuthPermissions;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BG1 glucose meter on the audio jack (AudioTrackManager). It reports by broadcasts:
 * action_device_ready_for_bg1, action_idps_for_bg1 {idps_for_bg1}, action_connect_result_for_bg1
 * {connect_result_for_bg1: 0 connected, 5 not authorised, 32 no answer},
 * action_sendcode_result_for_bg1 {sendcode_result_for_bg1: 0 done, 19 no answer},
 * action_measure_strip_in / get_blood / strip_out / standby _for_bg1,
 * action_measure_result_for_bg1 {measure_result_for_bg1}, action_measure_error_for_bg1
 * {error_num_for_bg1}.
 * Frames: the phone sends 0x01 identify, answered 0x81 [device id, 6][firmware, 3][hardware, 3];
 * 0x02 code [strip type][measure type][bottle code], answered 0x82 [result]. The meter sends 0x83
 * strip in, 0x84 blood taken, 0x85 result [mg/dL BE], 0x86 strip out, 0x87 error [number], 0x88
 * standby.
 */
public class Bg1Control {

	private static final String TYPE = "BG1";
	private static final long TIMEOUT_MS = 4000;
	/**
	 * Created on the first getInstance(); the class lock keeps it to one instance.
	 */
	private static Bg1Control instance;

	private Context context;
	private boolean isPlayStandardWave;
	private AudioTrackManager audio;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Runnable timeout;

	public static synchronized Bg1Control getInstance() {
		if (instance == null) {
			instance = new Bg1Control();
		}
		return instance;
	}

	/**
	 * @param mode the app passes 0, the only mode there is
	 * @param isPlayStandardWave which tone table the meter answers with (ToneCodec)
	 */
	public void init(Context context, String userName, int mode, boolean isPlayStandardWave) {
		Log.p("Bg1Control", Log.Level.INFO, "init", userName, mode, isPlayStandardWave);
		// The application context is kept, so the singleton holds no activity.
		this.context = context.getApplicationContext();
		this.isPlayStandardWave = isPlayStandardWave;
	}

	public void connect() {
		broadcast(new Intent("action_device_ready_for_bg1"));
		// Identify frame; its 0x81 answer carries the ids and leads to the connect result.
		send("action_connect_result_for_bg1", "connect_result_for_bg1", 32, new byte[]{0x01});
	}

	/**
	 * @param qrCode the strip bottle's code, "" for the meter's own table of that strip type
	 * @param stripType 1 GOD, 2 GDH
	 * @param measureType 1 blood, 2 control solution
	 */
	public void sendCode(String qrCode, int stripType, int measureType) {
		byte[] code = ByteBufferUtil.hexStringToByte(qrCode);
		// Three header bytes come before the code: command, strip type and measure type.
		byte[] frame = new byte[code.length + 3];
		frame[0] = 0x02;
		frame[1] = (byte) stripType;
		frame[2] = (byte) measureType;
		System.arraycopy(code, 0, frame, 3, code.length);
		send("action_sendcode_result_for_bg1", "sendcode_result_for_bg1", 19, frame);
	}

	public void disconnect() {
		handler.removeCallbacks(timeout);
		if (audio != null) {
			audio.stop();
			audio = null;
		}
	}

	/** Sends a frame, opening the line first if needed; without an answer, failAction goes out. */
	private void send(final String failAction, final String failKey, final int failCode, byte[] frame) {
		// The line opens once and stays open across commands until disconnect().
		if (audio == null) {
			audio = new AudioTrackManager(isPlayStandardWave, new AudioTrackManager.FrameListener() {
				@Override
				public void onFrame(byte[] frame) {
					Bg1Control.this.onFrame(frame);
				}
			});
			audio.start();
		}
		// Only one timer is ever pending, so a new command replaces the previous command's
		// failure.
		handler.removeCallbacks(timeout);
		timeout = new Runnable() {
			@Override
			public void run() {
				broadcast(new Intent(failAction).putExtra(failKey, failCode));
			}
		};
		// The timer is armed before the frame goes out, so an answer that comes straight back
		// still finds it to cancel.
		handler.postDelayed(timeout, TIMEOUT_MS);
		audio.send(frame);
	}

	private void broadcast(Intent intent) {
		context.sendBroadcast(intent);
	}

	private void onFrame(byte[] frame) {
		Log.p("Bg1Control", Log.Level.DEBUG, "onFrame", ByteBufferUtil.Bytes2HexString(frame));
		switch (frame[0] & 0xFF) {
			case 0x81:
				handler.removeCallbacks(timeout);
				// Bytes 1 to 6 in hex make the device id, which also keys the licence check below.
				String deviceId = ByteBufferUtil.Bytes2HexString(Arrays.copyOfRange(frame, 1, 7));
				try {
					JSONObject idps = new JSONObject().put("DeviceId", deviceId)
							.put("FirmWare", version(frame, 7)).put("HardWare", version(frame, 10));
					broadcast(new Intent("action_idps_for_bg1").putExtra("idps_for_bg1",
							new JSONObject().put("IDPS", new JSONArray().put(idps)).toString()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// An answered identify still gives result 5 when the licence does not cover this
				// meter.
				boolean authorised = SDKAuthPermissions.isAuthenticated(context, TYPE, deviceId);
				broadcast(new Intent("action_connect_result_for_bg1").putExtra("connect_result_for_bg1", authorised ? 0 : 5));
				break;
			case 0x82:
				handler.removeCallbacks(timeout);
				broadcast(new Intent("action_sendcode_result_for_bg1").putExtra("sendcode_result_for_bg1", frame[1] & 0xFF));
				break;
			case 0x83:
				broadcast(new Intent("action_measure_strip_in_for_bg1"));
				break;
			case 0x84:
				broadcast(new Intent("action_measure_get_blood_for_bg1"));
				break;
			case 0x85:
				broadcast(new Intent("action_measure_result_for_bg1").putExtra("measure_result_for_bg1",
						((frame[1] & 0xFF) << 8) + (frame[2] & 0xFF)));
				break;
			case 0x86:
				broadcast(new Intent("action_measure_strip_out_for_bg1"));
				break;
			case 0x87:
				broadcast(new Intent("action_measure_error_for_bg1").putExtra("error_num_for_bg1", frame[1] & 0xFF));
				break;
			case 0x88:
				broadcast(new Intent("action_measure_standby_for_bg1"));
				break;
			// Other command bytes are ignored.
			default:
				break;
		}
	}

	/** Three version digits, e.g. 1 0 2 gives "1.0.2". */
	private static String version(byte[] frame, int at) {
		return frame[at] + "." + frame[at + 1] + "." + frame[at + 2];
	}
}
