/*
 * Finds devices over Bluetooth classic, BLE, a Wi-Fi monitor and USB attach broadcasts, stores
 * each newly seen address once in a shared map, and reports it to the listener. Callers run init
 * first, then startDiscoveryByFlags or startDiscoveryByType; both clear the map except the USB
 * entry, choose a State sequence, and hand it to runStateMachine. runStateMachine posts to a
 * dedicated scan thread, which stops any earlier run, registers the callbacks and receivers the
 * sequence needs, and drives a DiscoveryStateMachine. When the machine finishes, it clears the
 * started flag, unregisters the Bluetooth receiver and BLE callback, and fires the caller's
 * CompleteCallback.
 */
package com.ellelor.communication.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.ellelor.communication.base.ble.AndroidBle;
import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.ble.BtleCallback;
import com.ellelor.communication.base.wifi.Hs5Device;
import com.ellelor.communication.manager.DiscoveryStateMachine.State;
import com.ellelor.communication.utils.AppUtils;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.IDPS;
import com.ellelor.communication.utils.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class DiscoveryManager {

    private final static String TAG = "DiscoveryUtil";

    private Context context;
    private DiscoverListener discoverListener = null;
    /**
     * Holds the flags of the last startDiscoveryByFlags call, or 0 after startDiscoveryByType. It
     * is read inside the posted task when the state machine is built, so it carries whichever
     * start call ran last before that task executes.
     */
    private long discoveryFlags = 0x0;

    private static final IntentFilter usbAttachFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);

    /**
     * Each State sequence ends in STOP, and DiscoveryStateMachine walks it in order. The Bluetooth
     * variants alternate a discovery state with IDLE, up to four discovery passes.
     */
    private static final State[] bleLongStates = { State.BLE_DISCOVERY_LONG, State.STOP };

    private static final State[] btStates = { State.BT_DISCOVERY, State.IDLE,
            State.BT_DISCOVERY, State.IDLE,
            State.BT_DISCOVERY, State.IDLE,
            State.BT_DISCOVERY, State.STOP };

    private static final State[] bleBtStates = { State.BLE_DISCOVERY, State.IDLE,
            State.BT_DISCOVERY, State.IDLE,
            State.BLE_DISCOVERY, State.IDLE,
            State.BT_DISCOVERY, State.STOP };

    private static final State[] idleLongStates = { State.IDLE_LONG, State.STOP };

    /**
     * Same contents as bleLongStates but a separate array instance. runStateMachine compares
     * arrays by reference, so returning this instance instead of bleLongStates is what makes the
     * run register the USB attach receiver.
     */
    private static final State[] bleLongOnlyStates = { State.BLE_DISCOVERY_LONG, State.STOP };
    /**
     * Same contents as btStates. Being a distinct instance, it is one of the arrays for which
     * runStateMachine registers the USB receiver.
     */
    private static final State[] btCycleStates = { State.BT_DISCOVERY, State.IDLE,
            State.BT_DISCOVERY, State.IDLE,
            State.BT_DISCOVERY, State.IDLE,
            State.BT_DISCOVERY, State.STOP };

    /**
     * Same contents as bleBtStates. Being a distinct instance, it triggers USB receiver
     * registration in runStateMachine.
     */
    private static final State[] bleBtCycleStates = { State.BLE_DISCOVERY, State.IDLE,
            State.BT_DISCOVERY, State.IDLE,
            State.BLE_DISCOVERY, State.IDLE,
            State.BT_DISCOVERY, State.STOP };

    private static final State[] wifiIdleStates = { State.WIFI_DISCOVERY, State.IDLE_LONG, State.STOP };
    private static final State[] wifiBleLongStates = { State.WIFI_DISCOVERY, State.BLE_DISCOVERY_LONG, State.STOP };
    private static final State[] wifiBtStates = { State.WIFI_DISCOVERY,
            State.BT_DISCOVERY, State.IDLE,
            State.BT_DISCOVERY, State.IDLE,
            State.BT_DISCOVERY, State.IDLE,
            State.BT_DISCOVERY, State.STOP };
    private static final State[] wifiBleBtStates = {State.WIFI_DISCOVERY, State.BLE_DISCOVERY, State.IDLE,
            State.BT_DISCOVERY, State.IDLE,
            State.BLE_DISCOVERY, State.IDLE,
            State.BT_DISCOVERY, State.STOP };

    /**
     * The three arrays here match wifiIdleStates, wifiBleLongStates and wifiBtStates in content.
     * They are separate instances so that the reference check in runStateMachine also registers
     * the USB attach receiver.
     */
    private static final State[] wifiIdleLongStates = { State.WIFI_DISCOVERY, State.IDLE_LONG, State.STOP };
    private static final State[] wifiBleLongOnlyStates = { State.WIFI_DISCOVERY, State.BLE_DISCOVERY_LONG, State.STOP };
    private static final State[] wifiBtCycleStates = { State.WIFI_DISCOVERY,
            State.BT_DISCOVERY, State.IDLE,
            State.BT_DISCOVERY, State.IDLE,
            State.BT_DISCOVERY, State.IDLE,
            State.BT_DISCOVERY, State.STOP };

    private static final State[] wifiBleBtCycleStates = {State.WIFI_DISCOVERY, State.BLE_DISCOVERY, State.IDLE,
            State.BT_DISCOVERY, State.IDLE,
            State.BLE_DISCOVERY, State.IDLE,
            State.BT_DISCOVERY, State.STOP };

    private static final IntentFilter btFoundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

    /**
     * Set in init from WifiMonitor.getInstance(). Its listener passes Wi-Fi discovery payloads to
     * onHs5Found, and it is handed to every state machine started here.
     */
    private WifiMonitor usbMonitor;
    private final Object devicesLock = new Object();
    /**
     * Bluetooth and BLE entries are keyed by address with the colons stripped, and Wi-Fi entries
     * by the serial the monitor reports. The USB entry always uses the fixed "000000000000" key.
     * Once a key is present, later sightings of it are ignored, so only the first rssi and extras
     * are reported.
     */
    private Map<String, DeviceEntry> devices = new ConcurrentHashMap<>();
    private DiscoveryStateMachine stateMachine;
    /**
     * Set true on the scan thread when a run begins and false on stop or finish. It gates Wi-Fi
     * monitor results and is the value isDiscovering returns.
     */
    private boolean started = false;
    private HandlerThread scanThread = new HandlerThread("Scan Thread");
    private Handler scanHandler;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * The thread must be started before getLooper can return its looper. bluetoothAdapter can be
     * null on hardware without Bluetooth, and every use of it checks for that.
     */
    DiscoveryManager() {
        // init handler
        scanThread.start();
        scanHandler = new Handler(scanThread.getLooper());
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    enum DiscoveryType {
        BT,
        BLE,
        MIX,
        WIFI,
        USB,
        BLE_IF_SUPPORT,
    }

    /**
     * Pairs the recognized device model with the platform object that produced it: a
     * BluetoothDevice, a UsbDevice or an Hs5Device.
     */
    static class DeviceEntry<T> {
        private DeviceModelEnum type;
        private T data;

        DeviceEntry(DeviceModelEnum type, T data) {
            this.type = type;
            this.data = data;
        }

        DeviceModelEnum getType() {
            return type;
        }

        T getData() {
            return data;
        }

    }

    /**
     * rssi is 0 for USB and Wi-Fi reports. extras is empty except for BLE scan extras, and for
     * Bluetooth-classic DHS5_BT devices it holds "scale_wifi_mac_suffix".
     */
    interface DiscoverListener {
        void onDiscover(String mac, DeviceModelEnum type, int rssi, Map<String, Object> extra);
    }

    /**
     * Called either immediately on the caller's thread, when no sequence applies or Bluetooth is
     * off for a Bluetooth-only type, or later from the state machine's finish callback.
     */
    interface CompleteCallback {
        void onComplete();
    }

    /**
     * Look up with the colon-free key form that discovery stores. Returns null for an address not
     * seen since the last start call.
     */
    DeviceEntry getDevice(String mac) {
        synchronized (devicesLock) {
            return devices.get(mac);
        }
    }

    /**
     * Unregisters both broadcast receivers only. It leaves any running state machine and the BLE
     * callback alone; stop handles those.
     */
    void release() {
        unregisterBtReceiver();
        unregisterUsbReceiver();
    }


    /**
     * Must run before any start call, because the receivers and BLE checks use this context. The
     * listener may be null, since every report checks it first.
     */
    void init(Context context, DiscoverListener listener) {

        if (context == null) {
            throw new NullPointerException("DiscoveryUtil() but context is null.");
        }

        this.context = context;
        discoverListener = listener;
        usbMonitor = WifiMonitor.getInstance();
        usbMonitor.setListener(usbMonitorListener);
    }

    /**
     * Also called first inside every posted run, so a new run always replaces an earlier one. It
     * leaves the USB receiver registered. The BLE callback is removed only when bleComm is an
     * AndroidBle.
     */
    void stop(BleComm bleComm) {
        if (bleComm != null && bleComm instanceof AndroidBle) {
            ((AndroidBle) bleComm).removeCallback(bleCallback);
        }
        unregisterBtReceiver();
        started = false;
        if (stateMachine != null && stateMachine.isRunning()) {
            stateMachine.stop();
        }
    }

    /**
     * Picks a State sequence from the flags. If none applies, the callback fires synchronously and
     * nothing is posted.
     */
    void startDiscoveryByFlags(BleComm bleComm, long flags, final CompleteCallback callback) {
        discoveryFlags = flags;
        // Keeps the USB entry across restarts so an attached device stays available through
        // getDevice without a new attach broadcast. Clearing every other entry lets Bluetooth and
        // Wi-Fi devices be reported again in the new run.
        synchronized (devicesLock) {
            DeviceEntry usbDevice = devices.get("000000000000");
            devices.clear();
            if (usbDevice != null) {
                devices.put("000000000000", usbDevice);
            }
        }

        State[] states = getStatesForFlags(flags);
        if (states == null) {
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }

        runStateMachine(bleComm, states, callback);
    }

    /**
     * A null type throws before any state changes except the flags reset. The Bluetooth state is
     * sampled once, before the map is cleared.
     */
    void startDiscoveryByType(BleComm bleComm, DiscoveryTypeEnum type, final CompleteCallback callback) {
        discoveryFlags = 0x0;

        if (type == null) {
            throw new NullPointerException("startDiscovery() type is null");
        }

        boolean isBluetoothOn = bluetoothAdapter != null && bluetoothAdapter.isEnabled();

        synchronized (devicesLock) {
            DeviceEntry usbDevice = devices.get("000000000000");
            devices.clear();
            if (usbDevice != null) {
                devices.put("000000000000", usbDevice);
            }
        }

        State[] newStates;
        // BLE, BT and BLE_IF_SUPPORT complete immediately when Bluetooth is off. For example,
        // BLE_IF_SUPPORT on hardware without BLE uses btStates. USB and WIFI run with a null
        // bleComm, so no BLE callback is attached.
        switch (type.connectionType) {
            case BLE:
                if (!isBluetoothOn) {
                    if (callback != null) {
                        callback.onComplete();
                    }
                    return;
                }
                newStates = bleLongStates;
                break;
            case BT:
                if (!isBluetoothOn) {
                    if (callback != null) {
                        callback.onComplete();
                    }
                    return;
                }
                newStates = btStates;
                break;
            case BLE_IF_SUPPORT:
                if (!isBluetoothOn) {
                    if (callback != null) {
                        callback.onComplete();
                    }
                    return;
                }
                if (AppUtils.isSupportBLE(context)) {
                    newStates = bleLongStates;
                } else {
                    newStates = btStates;
                }
                break;
            case USB:

                // An already-attached USB device is reported synchronously here. idleLongStates
                // then keeps the run open and registers the attach receiver for devices plugged in
                // later.
                checkUsbDevice();
                runStateMachine(null, idleLongStates, callback);
                return;
            case WIFI:
                newStates = wifiIdleStates;

                runStateMachine(null, newStates, callback);
                return;
            case MIX:

                // MIX without Bluetooth falls back to the Wi-Fi-only sequence. With Bluetooth on,
                // it uses wifiBleBtCycleStates regardless of BLE support, unlike the flag path.
                checkUsbDevice();
                if (!isBluetoothOn) {
                    runStateMachine(null, wifiIdleStates, callback);
                    return;
                }
                newStates = wifiBleBtCycleStates;
                break;
            default:
                // Any other connection type returns without starting a run or calling the
                // callback.
                return;
        }

        runStateMachine(bleComm, newStates, callback);
    }

    /**
     * An ECG3 device takes priority, and a BP3M device is looked for only when no ECG3 is found.
     * Both share one key, so at most one USB entry exists.
     */
    private void checkUsbDevice() {

        UsbDevice usbDevice = UsbDeviceHelper.findEcg3Device(context);
        if (usbDevice != null) {
            onUsbDeviceFound(DeviceModelEnum.DECG3_USB,
                    usbDevice);

        } else {
            usbDevice = UsbDeviceHelper.findBp3mDevice(context);
            if (usbDevice != null) {
                onUsbDeviceFound(DeviceModelEnum.DBP3M, usbDevice);
            }
        }
    }

    /**
     * Always overwrites the USB entry and reports it again, unlike the Bluetooth and Wi-Fi paths,
     * which report an address only once.
     */
    void onUsbDeviceFound(DeviceModelEnum type, UsbDevice device) {

        DeviceEntry<UsbDevice> entry = new DeviceEntry<UsbDevice>(
                type,
                device);

        devices.put("000000000000", entry);

        if (discoverListener != null) {
            discoverListener.onDiscover("000000000000", type, 0,
                    new HashMap<String, Object>());
        }
    }

    /**
     * Reads fixed-offset fields from a payload of at least 122 bytes: protocol text 0–15, firmware
     * 32–34, hardware 35–37, manufacturer 38–44, model 54–62, name 86–117 and IP 118–121. Null or
     * shorter payloads are logged and dropped. Only the first payload for a given mac is parsed.
     */
    void onHs5Found(String mac, byte[] data) {

        if (data == null || data.length < 122) {
            Log.e(TAG, "HS5 discovery data too short.");
            return;
        }

        if (!devices.containsKey(mac)) {
            Hs5Device hs5Device = new Hs5Device();
            hs5Device.setMac(mac);
            // UTF-8 is a charset every Java platform must support, so this catch is not expected
            // to run. If it did, the remaining IDPS fields would stay unset, but the entry would
            // still be stored and reported.
            try {
                IDPS idps = new IDPS();
                hs5Device.setIdps(idps);

                idps.setProtoclString(new String(ByteBufferUtil.bufferCut(data, 0, 16), "UTF-8"));
                idps.setAccessoryName("HS5");
                // Each byte is printed as a character. For example, bytes '1', '0', '2' give
                // "1.0.2".
                idps.setAccessoryFirmwareVersion(String.format("%c.%c.%c", data[32], data[33], data[34]));
                idps.setAccessoryHardwareVersion(String.format("%c.%c.%c", data[35], data[36], data[37]));
                idps.setAccessoryManufaturer(new String(ByteBufferUtil.bufferCut(data, 38, 7), "UTF-8"));
                idps.setAccessoryModelNumber(new String(ByteBufferUtil.bufferCut(data, 54, 9), "UTF-8"));
                idps.setAccessorySerialNumber(mac);
                idps.setDeviceName(new String(ByteBufferUtil.bufferCut(data, 86, 32), "UTF-8"));
                String ip = String.format(Locale.US, "%d.%d.%d.%d", data[118] & 0xff, data[119] & 0xff, data[120] & 0xff, data[121] & 0xff);
                idps.setDeviceIP(ip);
                hs5Device.setIp(ip);
                idps.setDeviceType("HS5");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            DeviceEntry<Hs5Device> entry = new DeviceEntry<Hs5Device>(
                    DeviceModelEnum.DHS5_WIFI,
                    hs5Device);

            devices.put(mac, entry);

            if (discoverListener != null) {
                discoverListener.onDiscover(mac,
                        DeviceModelEnum.DHS5_WIFI, 0,
                        new HashMap<String, Object>());
            }

        }
    }

    /**
     * Runs on the monitor's thread. Payloads arriving while no run is active are ignored, so
     * results after stop or finish are dropped.
     */
    private WifiMonitor.Listener usbMonitorListener = new WifiMonitor.Listener() {
        @Override
        public void onDataReceived(String serialNumber, byte[] idData) {
            if (started) {
                onHs5Found(serialNumber, idData);
            }
        }
    };

    /**
     * Attached in runStateMachine only when the sequence has a BLE state, and removed on stop or
     * finish. Only onScanResult acts; the other callbacks are not needed for discovery.
     */
    private BtleCallback bleCallback = new BtleCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int state,
                                            int status) {

        }

        @Override
        public void onScanResult(BluetoothDevice device, int rssi, String scanRecord, Map<String, Object> extras) {
            // Devices whose name, scan record and extras map to UNNKOWN are skipped before they
            // reach the map.
            DeviceModelEnum deviceType = DeviceModelEnum.fromNameAndUuid(device.getName(), scanRecord, extras);
            if (deviceType == DeviceModelEnum.UNNKOWN) {
                return;
            }

            onDeviceFound(device.getAddress(), deviceType, device, rssi, extras);
        }

        @Override
        public void onScanError(String error, long code) {

        }

        @Override
        public void onServicesDiscovered(BluetoothDevice device, List<UUID> uuidList, int statusCode) {

        }

        @Override
        public void onServicesObtain() {

        }

        @Override
        public void onCharacteristicChanged(BluetoothDevice device, byte[] data) {

        }

        @Override
        public void onCharacteristicRead(byte[] responser, UUID uuidService, int statusCode) {

        }

    };

    private BroadcastReceiver btReceiver;
    private final Object btReceiverLock = new Object();
    private final Object usbReceiverLock = new Object();
    private BroadcastReceiver usbReceiver;

    /**
     * Logs the raw address, then strips the colons, so "AA:BB:CC:DD:EE:FF" is stored and reported
     * as "AABBCCDDEEFF". Only the first sighting of a key reaches the listener.
     */
    private void onDeviceFound(String mac, DeviceModelEnum deviceType, BluetoothDevice device, int rssi, Map<String, Object> extras) {
        Log.p(TAG, Log.Level.DEBUG, "discoveryDevice", mac, deviceType);
        mac = mac.replace(":", "");

        if (!devices.containsKey(mac)) {
            DeviceEntry entry = new DeviceEntry(
                    deviceType, device);

            devices.put(mac, entry);
            if (discoverListener != null) {
                discoverListener.onDiscover(mac,
                        deviceType, rssi, extras);
            }
        }
    }

    /**
     * Posting to the scan thread serializes start requests. Calling stop first releases the
     * previous run's BLE callback, Bluetooth receiver and state machine before new ones are
     * registered. The CompleteCallback therefore runs from the finish path, not from the caller.
     */
    private void runStateMachine(final BleComm bleComm, final State[] states, final CompleteCallback callback) {
        scanHandler.post(new Runnable() {
            @Override
            public void run() {
                DiscoveryManager.this.stop(bleComm);
                started = true;
                Log.d(TAG, "start state machine, states = " + Arrays.toString(states));

                if (containsState(states, State.BLE_DISCOVERY)
                        || containsState(states, State.BLE_DISCOVERY_LONG)) {
                    Log.d(TAG, "register ble callback");
                    if (bleComm != null && bleComm instanceof AndroidBle) {
                        ((AndroidBle) bleComm).addCallback(bleCallback);
                    }
                }

                if (containsState(states, State.BT_DISCOVERY)) {
                    Log.d(TAG, "register bt receiver");
                    registerBtReceiver();
                }

                // The USB receiver is chosen by array identity, not contents. For example, flag
                // bits 0x05 give bleLongOnlyStates and register it, while bits 0x01 give the
                // identical bleLongStates and do not. Once registered, it stays until release.
                if (states == idleLongStates || states == bleBtCycleStates
                        || states == btCycleStates || states == bleLongOnlyStates
                        || states == wifiIdleLongStates || states == wifiBtCycleStates
                        || states == wifiBleLongOnlyStates || states == wifiBleBtCycleStates) {
                    Log.d(TAG, "register usb receiver");
                    registerUsbReceiver();
                }

                // discoveryFlags is read now, on the scan thread. The finish path undoes the
                // Bluetooth receiver and BLE callback but keeps the USB receiver.
                stateMachine = new DiscoveryStateMachine(
                        new DiscoveryStateMachine.FinishCallback() {

                            @Override
                            public void onFinish() {
                                started = false;
                                unregisterBtReceiver();

                                if (bleComm != null && bleComm instanceof AndroidBle) {
                                    ((AndroidBle) bleComm).removeCallback(bleCallback);
                                }

                                if (callback != null) {
                                    callback.onComplete();
                                }
                            }
                        }, discoveryFlags);
                stateMachine.start(usbMonitor, bleComm,
                        states);

            }
        });

    }

    /**
     * A linear scan comparing by reference, which is correct for enum constants. An empty array
     * returns false.
     */
    private boolean containsState(State[] states, State state) {
        for (State aState : states) {
            if (state == aState) {
                return true;
            }
        }
        return false;
    }

    /**
     * The lock and nulling make repeated calls, such as stop followed by onFinish, harmless.
     * Android throws if a receiver that is not registered is unregistered.
     */
    private void unregisterBtReceiver() {
        synchronized (btReceiverLock) {
            if (btReceiver != null) {
                context.unregisterReceiver(btReceiver);
                btReceiver = null;
            }
        }
    }

    private void unregisterUsbReceiver() {
        synchronized (usbReceiverLock) {
            if (usbReceiver != null) {
                context.unregisterReceiver(usbReceiver);
                usbReceiver = null;
            }
        }
    }

    /**
     * Replaces btReceiver without checking it. The stop call that precedes each run is what keeps
     * only one Bluetooth receiver registered at a time.
     */
    private void registerBtReceiver() {
        synchronized (btReceiverLock) {
            btReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    String formatedMac = device.getAddress();

                    DeviceModelEnum deviceType = DeviceModelEnum.fromDeviceName(device.getName());
                    if (deviceType == DeviceModelEnum.UNNKOWN) {
                        return;
                    }
                    Map<String, Object> extras = new HashMap<>();

                    // For DHS5_BT, the extra is the text after "HS5" in the Bluetooth name. For
                    // example, "HS51A2B" gives "1A2B". An empty name, or a name without "HS5",
                    // gives "".
                    if (deviceType == DeviceModelEnum.DHS5_BT) {
                        String btname = device.getName();
                        String macSuffix = "";
                        if (!TextUtils.isEmpty(btname)) {
                            int indexOf = btname.indexOf("HS5");
                            if (indexOf != -1) {
                                macSuffix = btname.substring(indexOf
                                        + 3);
                            } else {
                                Log.e(TAG,
                                        "HS5 not in the name of the bluetooth device.");
                            }
                        }
                        extras.put("scale_wifi_mac_suffix", macSuffix);
                    }
                    // A missing RSSI extra defaults to Short.MIN_VALUE (-32768), widened to int
                    // for the listener.
                    short rssi = intent.getShortExtra(
                            BluetoothDevice.EXTRA_RSSI,
                            Short.MIN_VALUE);

                    onDeviceFound(formatedMac, deviceType, device, rssi, extras);
                }
            };
            context.registerReceiver(btReceiver, btFoundFilter);
        }
    }

    /**
     * Idempotent: a second call while registered does nothing. onReceive ignores the intent and
     * rescans attached devices, ECG3 first, then BP3M, using the manager's own context.
     */
    private void registerUsbReceiver() {

        synchronized (usbReceiverLock) {
            if (usbReceiver != null) {
                return;
            }

            usbReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    UsbDevice usbDevice = UsbDeviceHelper.findEcg3Device(DiscoveryManager.this.context);

                    if (usbDevice != null) {
                        onUsbDeviceFound(DeviceModelEnum.DECG3_USB,
                                usbDevice);

                    } else {
                        usbDevice = UsbDeviceHelper.findBp3mDevice(DiscoveryManager.this.context);
                        if (usbDevice == null) {
                            return;
                        }
                        onUsbDeviceFound(DeviceModelEnum.DBP3M, usbDevice);
                    }
                }
            };

            context.registerReceiver(usbReceiver, usbAttachFilter);
        }
    }

    private State[] getStatesForFlags(long flags) {

        // single-device flags that map straight to a fixed state list
        if (flags == 1073741824L) {
            return wifiIdleStates;
        } else if (flags == 8388608L || flags == 2097152L) {
            // These exact values skip the mask loop. The two USB-path values also report an
            // already-attached USB device before returning.
            checkUsbDevice();
            return idleLongStates;
        }

        // Bit 0x01 means BLE, 0x02 BT, 0x04 USB and 0x08 WIFI. Every model whose typeMask overlaps
        // the flags adds its bit. For example, one BLE model plus one USB model gives 0x05.
        // BLE_IF_SUPPORT sets the BLE or BT bit depending on hardware support.
        byte discoveryTypeFlags = 0x0;
        for (DeviceModelEnum type : DeviceModelEnum.values()) {
            if ((type.typeMask & flags) != 0) {
                switch (type.connectionType) {
                    case BLE:
                        discoveryTypeFlags |= 0x01;
                        break;
                    case BT:
                        discoveryTypeFlags |= 0x02;
                        break;
                    case WIFI:
                        discoveryTypeFlags |= 0x08;
                        break;
                    case USB:
                        discoveryTypeFlags |= 0x04;
                        checkUsbDevice();
                        break;
                    case BLE_IF_SUPPORT:
                        if (AppUtils.isSupportBLE(context)) {
                            discoveryTypeFlags |= 0x01;
                        } else {
                            discoveryTypeFlags |= 0x02;
                        }
                        break;

                }
            }
        }

        boolean isBluetoothOn = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        // BLE needs both hardware support and the location/API-level check. With only the BLE bit
        // set, Bluetooth on and the location check failing, the result is btStates.
        boolean canUseBle = AppUtils.isSupportBLE(context) && AppUtils.checkLocationAndApiLevel(context);
        Log.d(TAG, "getStateList() discoveryTypeFlags = " + discoveryTypeFlags + ", isBluetoothOn = " + isBluetoothOn + ", canUseBle = " + canUseBle);

        // Without Bluetooth, Bluetooth-only combinations return null, so the caller completes at
        // once. Combinations that include USB or WIFI fall back to idle or Wi-Fi-only sequences.
        // Combinations with the USB bit use the instances that register the USB receiver. For
        // example, 0x0b with Bluetooth on and BLE usable gives wifiBleBtStates.
        switch (discoveryTypeFlags) {
            case 0x01: {
                if (!isBluetoothOn) {
                    return null;
                } else {
                    if (canUseBle) {
                        return bleLongStates;
                    } else {
                        return btStates;
                    }
                }
            }
            case 0x02: {
                if (!isBluetoothOn) {
                    return null;
                } else {
                    return btStates;
                }
            }
            case 0x03: {
                if (!isBluetoothOn) {
                    return null;
                } else {
                    if (canUseBle) {
                        return bleBtStates;
                    } else {
                        return btStates;
                    }
                }
            }
            case 0x04: {
                return idleLongStates;
            }
            case 0x05: {
                if (!isBluetoothOn) {
                    return idleLongStates;
                } else {
                    if (canUseBle) {
                        return bleLongOnlyStates;
                    } else {
                        return btCycleStates;
                    }
                }
            }
            case 0x06: {
                if (!isBluetoothOn) {
                    return idleLongStates;
                } else {
                    return btCycleStates;
                }
            }
            case 0x07: {
                if (!isBluetoothOn) {
                    return idleLongStates;
                } else {
                    if (canUseBle) {
                        return bleBtCycleStates;
                    } else {
                        return btCycleStates;
                    }
                }
            }
            case 0x08: {
                return wifiIdleStates;
            }
            case 0x09: {
                if (!isBluetoothOn) {
                    return wifiIdleStates;
                } else {
                    if (canUseBle) {
                        return wifiBleLongStates;
                    } else {
                        return wifiBtStates;
                    }
                }
            }
            case 0x0a: {
                if (!isBluetoothOn) {
                    return wifiIdleStates;
                } else {
                    return wifiBtStates;
                }
            }
            case 0x0b: {
                if (!isBluetoothOn) {
                    return wifiIdleStates;
                } else {
                    if (canUseBle) {
                        return wifiBleBtStates;
                    } else {
                        return wifiBtStates;
                    }
                }
            }
            case 0x0c: {
                return wifiIdleLongStates;
            }
            case 0x0d: {
                if (!isBluetoothOn) {
                    return wifiIdleLongStates;
                } else {
                    if (canUseBle) {
                        return wifiBleLongOnlyStates;
                    } else {
                        return wifiBtCycleStates;
                    }
                }
            }
            case 0x0e: {
                if (!isBluetoothOn) {
                    return wifiIdleLongStates;
                } else {
                    return wifiBtCycleStates;
                }
            }
            case 0x0f: {
                if (!isBluetoothOn) {
                    return wifiIdleLongStates;
                } else {
                    if (canUseBle) {
                        return wifiBleBtCycleStates;
                    } else {
                        return wifiBtCycleStates;
                    }
                }
            }
            // Four bits give values 0 to 15, and 1 to 15 are all handled above. Only 0, when no
            // model matched, reaches here and yields null.
            default:
                break;
        }

        return null;
    }

    /**
     * started is set inside the posted task, so this returns false until a just-requested run
     * actually begins on the scan thread.
     */
    boolean isDiscovering() {
        return started;
    }
}
