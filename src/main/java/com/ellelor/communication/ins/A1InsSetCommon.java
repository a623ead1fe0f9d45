/*
 * Drives one blood pressure device whose command frames start with the type byte 0xA1, over a BLE
 * or classic Bluetooth protocol object picked in the constructor. Each request method first arms a
 * timeout with scheduleTimeout, naming the command it waits on and the reply commands that cancel
 * it, then hands a payload to protocol2.packageData. Replies arrive through haveNewData, which
 * runs the authentication handshake (random packet, key packet, success or failure) and passes any
 * other command to onDeviceData; the subclass overrides haveNewData for live measurement traffic.
 * reverseWords decodes the identity block, broadcasts it inside the app, then either hands the
 * link to an AbiControlSubManager controller or starts identify here. After destroy, protocol2 and
 * comm2 are null, so no send method may be called again.
 */
package com.ellelor.communication.ins;

import android.content.Context;
import android.content.Intent;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol.BleCommProtocol;
import com.ellelor.communication.base.protocol.BtCommProtocol;
import com.ellelor.communication.cloud.install.CloudService;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.privatecontrol.AbiControlSubManager;
import com.ellelor.communication.utils.IDPS;
import com.ellelor.communication.utils.Log;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

class A1InsSetCommon extends IdentifyIns implements NewDataCallback
{
    private String tag = "";

    /**
     * Type byte that opens the frames built by sendCommand, getFunctionInfo and sendReadyUpdate;
     * it is also passed to the BLE protocol and to the random and key packet builders.
     */
    public static final byte deviceType = (byte) 0xA1;

    private BaseCommCallback commCallback;
    private BaseComm comm2;
    /**
     * Shared with the subclass and passed on to the controllers created in reverseWords; set to
     * null by destroy.
     */
    BaseCommProtocol protocol2;
    protected String type;
    protected String mac;
    protected InsCallback callback;
    protected Context context2;
    String userName;
    /**
     * Set once in the constructor from the cached IDPS of this mac. When true, the key packet in
     * haveNewData case 251 is built with a different name argument, and that choice overrides the
     * protocolString check.
     */
    public boolean isSupportDisplayConfig = false;
    public boolean getOfflineData = false;
    /**
     * Starts true. startMeasure clears it; interruptMeasure and the subclass's error, result and
     * stop replies set it again. While it is true, the subclass drops zeroing, pressure and wave
     * packets.
     */
    public boolean isStopMeasure=true;
    /**
     * Only written by setMemory_Size; defaults to 1.
     */
    int memorySize=1;

    // 设备协议
    private String protocolString;

    A1InsSetCommon(Context context, BaseComm comm, String userName, String mac, String type, InsCallback callback, BaseCommCallback commCallback)
    {

        this.context2 = context;
        this.comm2 = comm;
        this.mac = mac;
        this.type = type;
        this.callback = callback;
        this.commCallback = commCallback;
        this.userName = userName;

        // A type that matches none of the four compared values gets the BLE protocol, with this
        // object as its data callback. A type that matches any of them gets the classic Bluetooth
        // protocol.
        if (!type.equals("") &&
                !type.equals("") &&
                !type.equals("") &&
                !type.equals(""))
        {
            protocol2 = new BleCommProtocol(context, comm, mac, deviceType, this);
        }
        else
        {
            protocol2 = new BtCommProtocol(comm, this);
        }

        // If the manager has no IDPS cached for this mac, isSupportDisplayConfig keeps its false
        // default.
        IDPS tempIdps = iHealthDevicesManager.getInstance().getIdps(mac);
        if (tempIdps != null)
        {
            isSupportDisplayConfig = tempIdps.getProtoclString().equals("");
        }
    }

    /**
     * Counts non-zero bytes from start until a zero byte or the end of the array. The counter is
     * bumped before the check, so the result tops out at 16. Example: 'A','B',0 gives 2, while 20
     * non-zero bytes give 16, which matches the 16-byte text fields in reverseWords.
     */
    private int readStringLength(byte[] temp, int start)
    {
        int reallHowLong = 0;
        for (int i = start; i < temp.length; )
        {
            if (temp[i] != 0x00)
            {
                if (++reallHowLong > 15)
                    break;
                i++;
            }
            else
                break;
        }
        return reallHowLong;
    }

    private void report(int step, String typeIn, String phase)
    {
        // Any exception from the cloud report is printed and swallowed, so a reporting failure
        // never stops the caller, such as the disconnect in haveNewData case 254.
        try
        {
            CloudService.getInstance().report(mac, type, step + "", typeIn, phase);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Maps a device error code to text. Code 0x0F and any unlisted code fall to the default. 0x190
     * and 0x191 lie above one byte, so a code masked to 0..255 by a caller can never reach them.
     */
    String getErrorDescription(int index)
    {
        String s;

        switch (index)
        {
            case 0x00:
                s = "Not find a suitable zero in 20s.";
                break;

            case 0x01:
                s = "Not find high pressure.";
                break;

            case 0x02:
                s = "Not find low pressure or the high pressure value is lower than the low pressure value.";
                break;

            case 0x03:
                s = "Pressurization fast.";
                break;

            case 0x04:
                s = "Pressurization slow.";
                break;

            case 0x05:
                s = "Pressure exceeds 300mmHg.";
                break;

            case 0x06:
                s = "Time of pressure greater than 15 mmHg exceeds 160s.";
                break;

            case 0x07:
                s = "EE read and write error.";
                break;

            case 0x08:
                s = "EE three backup data error.";
                break;

            case 0x09:
                s = "Retention";
                break;

            case 0x0A:
                s = "SPAN value error.";
                break;

            case 0x0B:
                s = "CRC errors.";
                break;

            case 0x0C:
                s = "Connect error.";
                break;

            case 0x0D:
                s = "Low power tips.";
                break;

            case 0x0E:
                s = "High or low pressure value of measurement exceeds the set upper limit.";
                break;

            case 0x10:
                s = "High or low pressure value of measurement exceeds the set lower limit.";
                break;

            case 0x11:
                s = "Arm movement during the measurement over the machine set point.";
                break;

            // internal codes:
            case 0x190:
                s = "the argument of method is illegal.";
                break;

            case 0x191:
                s = "the operation is illegal.";
                break;

            case 0x20:
                s = "device is measuring, can't respond directive";
                break;

            default:
                s = "UNKNOWN ERROR";
                break;
        }

        return s;
    }

    void generateRandomKey()
    {
        Log.p(tag, Log.Level.INFO, "getOfflineDataOver");

        // The timeout keyed 71 is cancelled by reply 71 or by error reply 56.
        scheduleTimeout(71, 4000, new int[]{71, 56});

        byte[] data = new byte[]{};

        protocol2.packageData(mac, data);
    }

    /**
     * Builds a two-byte frame: type byte, then command id. The subclass uses it to echo commands
     * 50 and 56 back to the device.
     */
    void sendCommand(byte commandID)
    {

        byte[] data = new byte[2];
        data[0] = deviceType;
        data[1] = commandID;

        protocol2.packageData(mac, data);
    }

    void reverseWords(byte[] temp)
    {
        // Identity block layout: bytes 0-15 protocol string, 16-31 accessory name, 32-34 firmware
        // digits, 35-37 hardware digits, 38-53 manufacturer, 54 onward model number. Each text
        // field runs up to its first zero byte, with at most 16 bytes.
        byte[] reallBytes1 = new byte[readStringLength(temp, 0)];
        byte[] reallBytes2 = new byte[readStringLength(temp, 16)];
        byte[] reallBytes3 = new byte[3];
        byte[] reallBytes4 = new byte[3];
        byte[] reallBytes5 = new byte[readStringLength(temp, 38)];
        // An empty model field still copies 16 bytes, so modenumber is never empty and charAt(0)
        // below always has a character. This also means temp must hold at least 70 bytes, or
        // arraycopy throws into the generic catch.
        byte[] reallBytes6 = new byte[readStringLength(temp, 54) == 0 ? 16 : readStringLength(temp, 54)];

        try
        {
            System.arraycopy(temp, 0, reallBytes1, 0, reallBytes1.length);

            System.arraycopy(temp, 16, reallBytes2, 0, reallBytes2.length);

            for (int i = 0; i < reallBytes3.length; i++)
            {
                // Bytes below '0' are taken as raw digits and shifted into ASCII. Example: raw
                // 2,1,1 becomes '2','1','1', while bytes that are already ASCII digits pass
                // through unchanged.
                reallBytes3[i] = temp[32 + i] < 0x30 ? (byte) (temp[32 + i] + 0x30) : temp[32 + i];
            }
            for (int i = 0; i < reallBytes4.length; i++)
            {
                reallBytes4[i] = temp[35 + i] < 0x30 ? (byte) (temp[35 + i] + 0x30) : temp[35 + i];
            }
            System.arraycopy(temp, 38, reallBytes5, 0, reallBytes5.length);

            System.arraycopy(temp, 54, reallBytes6, 0, reallBytes6.length);

            protocolString = new String(reallBytes1, "UTF-8"); // 协议字符串
            String devName = new String(reallBytes2, "UTF-8");
            String firmwares = String.format("", reallBytes3[0], reallBytes3[1], reallBytes3[2]);
            String hardwares = String.format("", reallBytes4[0], reallBytes4[1], reallBytes4[2]);

            if (hardwares.equals("0.0.0"))
            {
                hardwares = "1.0.0";
            }
            String deviceName;

            String modenumber = new String(reallBytes6, "UTF-8");
            // A model number starting with 'B' is used directly as the device name; otherwise the
            // name comes from the type branches below, which can also override the hardware
            // version for specific firmware strings.
            if (modenumber.charAt(0) == 'B')
            {
                deviceName = modenumber;
            }
            else if (type.equals(""))
            {
                if (protocolString.contains(""))
                {
                    deviceName = "";
                }
                else
                {
                    deviceName = "";
                }
                if (firmwares.equals("2.1.1"))
                {
                    hardwares = "1.0.0";
                }
            }
            else if (type.equals(""))
            {
                deviceName = "";
                if (firmwares.equals("2.2.1"))
                {
                    hardwares = "1.0.0";
                }
            }
            else if (type.equals(""))
            {
                deviceName = "";
            }
            else
            {
                deviceName = "BPx 11070";
            }

            String manufacturers = new String(reallBytes5, "UTF-8");
            // setPackage limits delivery to this app's own package. The mac travels as the serial
            // number.
            Intent intent = new Intent("msg.idps.");
            intent.putExtra("protocolstring", protocolString);
            intent.putExtra("accessoryname", devName);
            intent.putExtra("firmwareversion", firmwares);
            intent.putExtra("hardwareversion", hardwares);
            intent.putExtra("modenumber", deviceName);
            intent.putExtra("manufacture", manufacturers);
            intent.putExtra("serialnumber", mac);
            intent.putExtra("type", type);
            intent.setPackage(context2.getPackageName());
            context2.sendBroadcast(intent);

            Log.i(tag, " -----modeNumber----- " + deviceName + " -----mac----- " + mac + " -----mType----- " + type + " -----mUserName----- " + userName);

            // The device name picks an up, down or unknown controller, built over the same
            // context, comm, protocol and callbacks. Only when no branch matches does this object
            // run identify itself.
            if (deviceName.contains(""))
            {
                AbiControlSubManager.getInstance().createControlUp(context2, comm2, protocol2, userName, mac, type, "", callback, commCallback);
            }
            else if (deviceName.contains(""))
            {
                AbiControlSubManager.getInstance().createControlUp(context2, comm2, protocol2, userName, mac, type, "", callback, commCallback);
            }
            else if (deviceName.contains(""))
            {
                AbiControlSubManager.getInstance().createControlDown(context2, comm2, protocol2, userName, mac, type, "", callback, commCallback);
            }
            else if (deviceName.contains(""))
            {
                AbiControlSubManager.getInstance().createControlDown(context2, comm2, protocol2, userName, mac, type,
                        "", callback, commCallback);
            }
            else if (deviceName.contains(""))
            {
                AbiControlSubManager.getInstance().createControlUnkonwn(context2, comm2, protocol2, userName, mac, type,
                        "abi_unknown",
                        callback, commCallback);
            }
            else
            {
                identify();
            }
        }
        catch (UnsupportedEncodingException e)
        {
            Log.p(tag, Log.Level.WARN, "Exception", e.getMessage());
        }
        catch (Exception e)
        {
            // Any failure, including a block too short for the fixed offsets, is only logged. If
            // it happens before sendBroadcast, nothing is broadcast and neither a controller nor
            // identify is started.
            Log.p(tag, Log.Level.WARN, "Exception", e.getMessage());
        }

    }

    void sendReadyUpdate()
    {
        // Sends the single type byte through packageDataAsk instead of packageData.
        Log.e(tag, "");
        byte[] data = new byte[]{deviceType};
        protocol2.packageDataAsk(data);
    }

    /**
     * Must be the last call. Every send method dereferences protocol2, which is null afterwards.
     */
    public void destroy()
    {
        Log.p(tag, Log.Level.INFO, "destroy");

        if (protocol2 != null)
            protocol2.destroy();

        protocol2 = null;
        comm2 = null;

    }

    public void getBattery()
    {
        Log.p(tag, Log.Level.INFO, "getBattery");
        // The reply to 32 is parsed by the subclass and cancels this timeout there.
        scheduleTimeout(32, 4000, new int[]{32});

        byte[] data = new byte[]{};

        protocol2.packageData(mac, data);

        // BP Battery
        if (type.equals(""))
        {
            callback.onAction("battery_bp");
        }
    }

    // 继承类覆盖
    @Override
    public String getCommandDescription(int cmd)
    {
        // Maps a command id to the name of the public method that sends it or waits for its reply;
        // both offline-data ids 0x46 and 0x4A share one name. Ids not listed here are handled by
        // IdentifyIns.
        String s;

        switch (cmd)
        {
            case 0xF1:
                s = "getIDPS()";
                break;

            case 0x20:
                s = "getBattery()";
                break;

            case 0xFA:
                s = "identify()";
                break;

            case 0x40:
                s = "getOfflineNum()";
                break;

            case 0x46:
            case 0x4A:
                s = "getOfflineData()";
                break;

            case 0x31:
                s = "startMeasure()";
                break;

            case 0x37:
                s = "interruptMeasure()";
                break;

            case 0x47:
                s = "getOfflineDataOver()";
                break;

            case 0x21:
                s = "getFunctionInfo()";
                break;

            default:
                s = super.getCommandDescription(cmd);
                break;
        }

        return s;
    }

    public void getFunctionInfo()
    {
        Log.p(tag, Log.Level.INFO, "getFunctionInfo");

        // The frame is the type byte, 0x21, then year minus 2000, month, day, hour, minute and
        // second, one byte each. Calendar months are 0-based, hence the +1.
        int length = 8;// long year,month,day,hour,minute,second

        byte[] temp = new byte[length];

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        int Y = calendar.get(Calendar.YEAR) - 2000;
        int M = calendar.get(Calendar.MONTH) + 1;
        int D = calendar.get(Calendar.DATE);
        int H = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        int s = calendar.get(Calendar.SECOND);

        int index = 0;
        temp[index++] = deviceType;
        temp[index++] = (byte) 0x21;
        temp[index++] = (byte) Y;
        temp[index++] = (byte) M;
        temp[index++] = (byte) D;
        temp[index++] = (byte) H;
        temp[index++] = (byte) m;
        temp[index++] = (byte) s;

        // The timeout keyed 33 is cancelled by reply 33 or by error reply 56.
        scheduleTimeout(33, 4000, new int[]{33, 56});

        protocol2.packageData(mac, temp);
    }

    public void getIdps()
    {
        Log.p(tag, Log.Level.INFO, "getIdps");

        // The timeout keyed 241 is cancelled by reply 240 or 255.
        scheduleTimeout(241, 4000, new int[]{240, 255});

        byte[] data = new byte[]{};

        protocol2.packageData(mac, data);
    }

    public void getOfflineData()
    {
        Log.p(tag, Log.Level.INFO, "getOfflineData");

        byte[] data = new byte[]{};

        scheduleTimeout(70, 4000, new int[]{70, 56});

        protocol2.packageData(mac, data);

    }

    public void getOfflineDataNum()
    {
        Log.p(tag, Log.Level.INFO, "getOfflineDataNum");

        byte[] data = new byte[]{};

        scheduleTimeout(64, 4000, new int[]{64, 56});

        protocol2.packageData(mac, data);

    }

    @Override
    public void haveNewData(int cmd, int ins, byte[] data)
    {
        // Handshake dispatch. 255 restarts identify, 253 reports the connection as established,
        // 254 reports a certification failure and disconnects, and 251 carries the device's random
        // data, which is answered with a key packet. Every other command goes to onDeviceData.
        switch (cmd)
        {
            case 255:
                identify();
                break;

            case 253:
                commCallback.onConnectionStateChange(mac, type, 1, 0, null);
                break;

            case 254:
                report(1011, "", "certification");
                comm2.disconnect();
                break;

            case 251:
            {
                // Later assignments win, so isSupportDisplayConfig takes precedence over the
                // protocolString match, which in turn replaces the type-based packet.
                byte[] identifyData = buildKeyPacket(data, type, deviceType);

                if (null != protocolString && protocolString.contains(""))
                {
                    identifyData = buildKeyPacket(data, "BPweixin", deviceType);
                }

                if (isSupportDisplayConfig)
                {
                    identifyData = buildKeyPacket(data, "", deviceType);
                }

                // The key packet waits on 253 (success) or 254 (failure).
                scheduleTimeout(252, 4000, new int[]{253, 254});

                protocol2.packageData(mac, identifyData);
                break;
            }

            default:
                onDeviceData(cmd, ins, data);
                break;
        }
    }

    /**
     * Data keyed by UUID is ignored by this class.
     */
    @Override
    public void haveNewDataUuid(String uuid, byte[] data)
    {

    }

    /**
     * Starts the handshake by sending a random packet. The timeout keyed 250 ends when the device
     * answers with 251, 253 or 254.
     */
    public void identify()
    {
        Log.p(tag, Log.Level.INFO, "identify");

        scheduleTimeout(250, 4000, new int[]{251, 253, 254});

        byte[] data = buildRandomPacket(deviceType);

        protocol2.packageData(mac, data);
    }

    public void interruptMeasure()
    {
        Log.p(tag, Log.Level.INFO, "interruptMeasure");

        byte[] data = new byte[]{};

        protocol2.packageData(mac, data);
        // Setting the flag right after sending makes the subclass drop any live packets still in
        // flight.
        isStopMeasure=true;
        if (type.equals("") || type.equals("")
                || type.equals("") )
        {
            // report the interruption after a short delay
            new Timer().schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    cancelTimeout(55);
                    callback.onNotify(mac, type, "interrupted_bp", null);
                }
            }, 500);

        }
    }

    public void setMemory_Size(int size)
    {
        Log.p(tag, Log.Level.INFO, "setMemory_Size", size);
        this.memorySize=size;
    }

    public void startMeasure()
    {
        Log.p(tag, Log.Level.INFO, "startMeasure");

        // Cleared before sending, so the first zeroing packet (48) is not dropped as stale.
        isStopMeasure=false;

        byte[] data = new byte[]{};

        // Any first measurement reply, including errors, results and interruptions, cancels the
        // timeout keyed 49.
        scheduleTimeout(49, 4000, new int[]{48, 50, 58, 59, 60, 61, 62, 54, 55, 56});

        protocol2.packageData(mac, data);
    }

}
