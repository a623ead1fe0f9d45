/*
 * Turns live measurement replies from one device model into JSON notifications: cuff pressure,
 * pulse wave, battery, result, error, stop and interrupted. haveNewData cancels the timeout keyed
 * by each incoming command; during a measurement it re-arms a new timeout for the packets that can
 * follow. Zeroing, pressure and wave packets are ignored while isStopMeasure is true, and error,
 * result and stop replies set that flag. Commands not handled here fall through to the handshake
 * handling in A1InsSetCommon.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import org.json.JSONException;
import org.json.JSONObject;

public class A1InsSet_Bp3l extends A1InsSetCommon
{

    private String logTag = "";
    
    /**
     * Sequence byte of the previous pulse-wave packet, compared by parsePulseWave. It starts at 0
     * and is not reset between measurements.
     */
    private int lastSeq = 0;
    
    public A1InsSet_Bp3l(Context context, BaseComm comm, String userName, String mac, String type, InsCallback callback, BaseCommCallback commCallback)
    {
        super(context, comm, userName, mac, type, callback, commCallback);

        Log.p(logTag, Log.Level.INFO, "", userName, mac, type);

        init(callback, mac, type, comm);
    }

    private void parsePulseWave(byte[] param, boolean haveHeartbeat)
    {
        String pulseWaveData = "";

        // Byte 0 is the sequence, bytes 1-2 a big-endian raw pressure, and the wave points follow
        // from byte 3.
        int bpSequence = param[0] & 0xff;
        int cuffPressure = param[1] & 0xff;
        cuffPressure = cuffPressure * 256 + (param[2] & 0xff);
        // Scales the raw reading to 0..299 with rounding. Example: raw 2048 gives
        // (614400+150)/4096 = 150, and raw 4095 gives 299.
        cuffPressure = (cuffPressure * 300 + 150) / 4096;// 袖带压值计算

        // sequential packets (255 wrapping to 0 included) carry five wave points, all others ten
	if( (bpSequence == 0x00 && lastSeq != 0xff) || (bpSequence == ((lastSeq + 1) & 0xff))){
	    int[] wavedata = new int[5];// 一包数据有5个波形
	    for (int i = 3; i < 8; ++i)
            {
                wavedata[i - 3] = param[i] & 0xff;
            }
            pulseWaveData = "[" + (wavedata[0] & 0xff) + "," + (wavedata[1] & 0xff) + "," + (wavedata[2] & 0xff) + "," + (wavedata[3] & 0xff) + "," + (wavedata[4] & 0xff) + "]";
	}
	else{
	    // A packet that is out of sequence carries ten points. Example: with lastSeq 7, sequence
	    // 10 reads bytes 3-12 and emits bytes 8-12 before bytes 3-7.
	    int[] wavedata = new int[10];
	    for (int i = 3; i < 13; ++i)
            {
                wavedata[i - 3] = param[i] & 0xff;
            }
	    pulseWaveData = "[" + (wavedata[5] & 0xff) + "," + (wavedata[6] & 0xff) + "," + (wavedata[7] & 0xff) + "," + (wavedata[8] & 0xff) + "," + (wavedata[9] & 0xff) + "," + (wavedata[0] & 0xff) + "," + (wavedata[1] & 0xff) + "," + (wavedata[2] & 0xff) + "," + (wavedata[3] & 0xff) + "," + (wavedata[4] & 0xff) + "]";
	}
	  
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("pressure", cuffPressure);
            obj.put("wave", pulseWaveData);
            obj.put("heartbeat", haveHeartbeat);
            callback.onNotify(mac, type, "online_pulsewave_bp", obj.toString());

        }
        catch (Exception e)
        {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }
        // Updated after the notification, even if building the JSON failed.
        lastSeq = bpSequence;
    }

    // 电池电量
    private void swapNibbles(byte[] param)
    {
        // A battery byte of 0 or above 100 is reported as 100. Example: 0 or 150 gives 100, and 57
        // stays 57.
        int battery = param[0] & 0xff;
        if (battery <= 0 || battery > 100){
            	battery = 100;
        }
       
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("battery", battery);
            callback.onNotify(mac, type, "battery_bp", obj.toString());
        }
        catch (JSONException e)
        {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    // 袖带压值
    private void parsePressure(byte[] param)
    {
        int cuffPressure = param[0] & 0xff;
        // Same two-byte big-endian scaling as in parsePulseWave: raw 2048 gives 150.
        cuffPressure = cuffPressure * 256 + (param[1] & 0xff);
        cuffPressure = (cuffPressure * 300 + 150) / 4096;// 袖带压值计算

        JSONObject obj = new JSONObject();
        try
        {
            obj.put("pressure", cuffPressure);
            callback.onNotify(mac, type, "online_pressure_bp", obj.toString());
        }
        catch (JSONException e)
        {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    // 测量结果
    private void parseResult(byte[] param)
    {
    	StatisticalManager.getInstance().statisticalPoint(1, null, type, mac);
        int high = param[0] & 0xff;
        int diff = param[1] & 0xff;
        int heartRate = param[2] & 0xff;
        int irr = param[3] & 0xff;
        int mov = param[4] & 0xff;
        // The device sends the first value and a difference, so the reported value is their sum.
        // Example: 80 and 40 give 120.
        int measure_result = high + diff;

        try
        {
            JSONObject report = new JSONObject();

            report.put("", measure_result);
            report.put("", diff);
            report.put("heartRate", heartRate);

            // Any non-zero flag byte becomes true.
            if (irr == 0x00)
            {
                report.put("", false);
            }
            else
            {
                report.put("", true);
            }
            if (mov == 0x00)
            {
                report.put("", false);
            }
            else
            {
                report.put("", true);
            }
            // Integer addition runs before the string concatenation. Example: 80 + 72 + 40 gives
            // "192". That string, the mac and a timestamp are then hashed with MD5.
            String dataID = high + heartRate + diff + "";
            String id= MD5.md5String(ByteBufferUtil.getBPDataID(mac, dataID, ByteBufferUtil.getTs()));
            report.put("dataID", id);
            callback.onNotify(mac, type, "online_result_bp", report.toString());
        }
        catch (JSONException e)
        {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }

    }

    // 测量错误
    private void parseError(byte[] param)
    {
        // Masked to 0..255, so the internal codes 0x190 and 0x191 are never produced here.
        int errorType = param[0] & 0xff;

        JSONObject obj = new JSONObject();
        try
        {
            obj.put("type", type);
            obj.put("error", errorType);
            obj.put("description", getErrorDescription(errorType));
            callback.onNotify(mac, type, "error_bp", obj.toString());
        }
        catch (JSONException e)
        {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    @Override
    public void destroy()
    {
        Log.p(logTag, Log.Level.INFO, "destroy");

        super.destroy();
    }

    @Override
    public void haveNewData(int cmd, int ins, byte[] param)
    {
        Log.p(logTag, Log.Level.DEBUG, "haveNewData", String.format("", cmd), ins,
                ByteBufferUtil.Bytes2HexString(param));
        // Every reply first cancels the timeout keyed by its own command id, including replies
        // that are later ignored.
        cancelTimeout(cmd);

        switch (cmd)
        {
            // battery level
            case 32:
                swapNibbles(param);
                break;

            // zeroing started
            case 48:
                // Late packets after a stop or interrupt are dropped and arm no new timeout.
                if (isStopMeasure)
                {
                    break;
                }
                scheduleTimeout(48, 4000, new int[]{48, 50, 59, 56, 55});

                callback.onNotify(mac, type, "zoreing_bp", new JSONObject().toString());

                break;

            // zeroing finished
            case 50:
                if (isStopMeasure)
                {
                    break;
                }
                // Command 50 is echoed back to the device before listeners hear that zeroing is
                // over.
                scheduleTimeout(50, 4000, new int[]{50, 62, 59, 56, 55});

                sendCommand((byte) cmd);

                callback.onNotify(mac, type, "zoreover_bp", new JSONObject().toString());

                break;

            // cuff pressure
            case 62:
                if (isStopMeasure)
                {
                    break;
                }
                // Besides the measurement replies, 255 is also accepted, so a handshake restart
                // cancels this timeout.
                scheduleTimeout(62, 4000, new int[]{62, 60, 61, 59, 56, 55, 255});
                
                
                parsePressure(param);
                break;

            // pulse wave with heartbeat
            case 61:
                if (isStopMeasure)
                {
                    break;
                }
                scheduleTimeout(61, 4000, new int[]{60, 61, 62, 54, 59, 56, 55, 255});
                parsePulseWave(param,true);

                break;

            // pulse wave without heartbeat
            case 60:
                if (isStopMeasure)
                {
                    break;
                }
                scheduleTimeout(60, 4000, new int[]{60, 61, 62, 54, 59, 56, 55, 255});
                parsePulseWave(param,false);

                break;

            // device error
            case 56:
                // An error ends the measurement and is echoed back to the device with the same
                // command id.
                isStopMeasure=true;
                parseError(param);
                sendCommand((byte) cmd);
                break;

            // measurement result
            case 54:
                isStopMeasure=true;
                parseResult(param);
                break;

            // measurement stopped
            case 59:
                isStopMeasure=true;
                callback.onNotify(mac, type, "stop", null);
                break;
            // measurement interrupted
            case 55:
                // Leaves isStopMeasure unchanged; interruptMeasure already set it before this
                // reply arrives.
                callback.onNotify(mac, type, "interrupted_bp", null);
                break;

            default:
                // Handshake replies (251, 253, 254, 255) and any other ids go to A1InsSetCommon.
                super.haveNewData(cmd, ins, param);
                break;
        }
    }

}
