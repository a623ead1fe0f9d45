/*
 * Keeps all per-device state in maps keyed by mac: connecting and connected (the type), users,
 * idps, controls, comms and the command queues. connectDevice passes the licence gate, then link
 * fills connecting, users and comms and starts the transport. When the link is up, linkCallback
 * builds and starts the control. When the device is identified, commCallback moves it from
 * connecting to connected. Any other status from either callback goes to closeDevice, which
 * empties every map for that mac and reports once. Client events are posted to the main thread and
 * filtered per client id.
 */
package com.ellelor.communication.manager;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ellelor.communication.base.auth.DaoManager;
import com.ellelor.communication.base.auth.SDKAuthPermissions;
import com.ellelor.communication.base.auth.model.LicenseModel;
import com.ellelor.communication.base.ble.AndroidBle;
import com.ellelor.communication.base.bt.AndroidBt;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.usb.Ecg3Usb;
import com.ellelor.communication.cloud.install.CloudService;
import com.ellelor.communication.command.CommandCache;
import com.ellelor.communication.control.Bg5Control;
import com.ellelor.communication.control.Bg5sControl;
import com.ellelor.communication.control.DeviceControl;
import com.ellelor.communication.control.IBGDelegate;
import com.ellelor.communication.control.UpgradeControl;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.utils.AppUtils;
import com.ellelor.communication.utils.IDPS;
import com.ellelor.communication.utils.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's entry: discovery, licence, connection and the connected devices. Client callbacks
 * (iHealthDevicesCallback) hear of scans, connection states and device notifications on the main
 * thread, each only for the device types (and addresses) it was filtered to, if it was.
 * A connection runs: connectDevice (licence gate) -> the link (AndroidBle for BLE devices, which
 * reads the IDPS; AndroidBt for classic Bluetooth ones) -> the device's control, made by createControl and started with init() -> its
 * instruction set identifies the device and reports it connected.
 */
public class iHealthDevicesManager {

    /**
     * Controls and instruction sets report status 1 for connected, the same value as
     * DEVICE_STATE_CONNECTED.
     */
    public static final int DEVICE_STATE_CONNECTING = 0;
    public static final int DEVICE_STATE_CONNECTED = 1;
    public static final int DEVICE_STATE_DISCONNECTED = 2;
    public static final int DEVICE_STATE_CONNECTIONFAIL = 3;
    public static final int DEVICE_STATE_RECONNECTING = 4;

    public static final String TYPE_BG5 = "BG5";
    public static final String TYPE_BG5S = "BG5S";

    private static final String TAG = "iHealthDevicesManager";
    private static final iHealthDevicesManager INSTANCE = new iHealthDevicesManager();

    /** The command queue of each connected device, by mac. */
    public final Map<String, CommandCache> commandCacheControlMap = new ConcurrentHashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, iHealthDevicesCallback> clients = new ConcurrentHashMap<>();
    private final Map<Integer, Set<String>> typeFilters = new ConcurrentHashMap<>();
    private final Map<Integer, Set<String>> addressFilters = new ConcurrentHashMap<>();
    /**
     * Only changed under the lock of registerClientCallback. IDs start at 0 and are never reused.
     */
    private int nextClientId;

    private Context context;
    private DiscoveryManager discoveryManager;
    private AndroidBle androidBle;
    /**
     * Volatile because startDiscovery writes it and discoverListener reads it on the discovery
     * side.
     */
    private volatile long discoveryMask;

    /** mac -> type, from connectDevice until the device is connected, and once it is. */
    private final Map<String, String> connecting = new ConcurrentHashMap<>();
    /**
     * mac → type once the device is identified; getIdps, notifyClients and devicesOf read it.
     */
    private final Map<String, String> connected = new ConcurrentHashMap<>();
    private final Map<String, String> users = new ConcurrentHashMap<>();
    /**
     * Raw IDPS map of each device from its link or its identification, under the
     * iHealthDevicesIDPS keys.
     */
    private final Map<String, Map> idps = new ConcurrentHashMap<>();
    private final Map<String, DeviceControl> controls = new ConcurrentHashMap<>();
    /** The link (transport) of each device being connected or connected. */
    private final Map<String, BaseComm> comms = new ConcurrentHashMap<>();

    private iHealthDevicesManager() {
    }

    public static iHealthDevicesManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the SDK up; later calls do nothing until destroy(). The two log settings are the app's;
     * the SDK logs through android.util.Log, which keeps its own level.
     */
    public void init(Context context, int logType, int logLevel) {
        // A non-null context marks the SDK as set up; destroy clears it so init can run again.
        if (this.context != null) {
            return;
        }
        // The application context is kept, so the singleton does not hold on to the caller's
        // activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        CloudService.getInstance().init(this.context);
        WifiUtil.getInstance().init2(this.context, commCallback);
        // androidBle and discoveryManager survive destroy and are reused, but
        // discoveryManager.init runs again on every fresh init.
        if (androidBle == null) {
            androidBle = new AndroidBle(this.context, linkCallback);
        }
        if (discoveryManager == null) {
            discoveryManager = new DiscoveryManager();
        }
        discoveryManager.init(this.context, discoverListener);
    }

    public synchronized int registerClientCallback(iHealthDevicesCallback callback) {
        int id = nextClientId++;
        clients.put(id, callback);
        return id;
    }

    public void unRegisterClientCallback(int id) {
        // The filters go too, so a client id leaves nothing behind.
        clients.remove(id);
        typeFilters.remove(id);
        addressFilters.remove(id);
    }

    /**
     * Makes a client's set on its first filter; repeated values collapse, and later calls add to
     * the set rather than replacing it.
     */
    private static synchronized void addFilter(Map<Integer, Set<String>> filters, int id, String... values) {
        Set<String> set = filters.get(id);
        if (set == null) {
            set = new HashSet<>();
            filters.put(id, set);
        }
        for (String value : values) {
            set.add(value);
        }
    }

    /** The client then hears only of devices of these types (DeviceModelEnum model names). */
    public void addCallbackFilterForDeviceType(int id, String... types) {
        addFilter(typeFilters, id, types);
    }

    /** The client then hears only of devices with these macs. */
    public void addCallbackFilterForAddress(int id, String... macs) {
        addFilter(addressFilters, id, macs);
    }

    private interface ClientCall {
        void call(iHealthDevicesCallback client);
    }

    /** mac or type null: an event of no one device, which every client hears. */
    private void toClients(final String mac, final String type, final ClientCall call) {
        // Posted to the main thread, so clients hear the event after this call returns; the client
        // list and filters are read when the post runs.
        mainHandler.post(() -> {
            for (Map.Entry<Integer, iHealthDevicesCallback> entry : clients.entrySet()) {
                Set<String> types = typeFilters.get(entry.getKey());
                Set<String> macs = addressFilters.get(entry.getKey());
                // A client filtered to {BP5} with no address filter hears BP5 events for any mac
                // but no HS3 events; an event with a null type, such as the scan finish, reaches
                // every client.
                if ((type == null || types == null || types.contains(type)) && (mac == null || macs == null || macs.contains(mac))) {
                    call.call(entry.getValue());
                }
            }
        });
    }

    private void report(final String mac, final String type, final int status, final int errorId, final Map data) {
        toClients(mac, type, client -> {
            // Both overloads are called, so a client may implement either one.
            client.onDeviceConnectionStateChange(mac, type, status, errorId);
            client.onDeviceConnectionStateChange(mac, type, status, errorId, data);
        });
    }

    /** A device notification to the clients, under the type the device was connected as. */
    public void notifyClients(final String mac, String type, final String action, final String message) {
        // The type recorded at connection wins over the type passed in, which an instruction set
        // may fill with something else.
        String connectedType = mac == null ? null : connected.get(mac);
        final String deviceType = connectedType != null ? connectedType : type;
        toClients(mac, deviceType, client -> client.onDeviceNotify(mac, deviceType, action, message));
    }

    public boolean sdkAuthWithLicense(byte[] license) {
        if (context == null || license == null) {
            Log.w(TAG, "sdkAuthWithLicense() before init() or without a licence");
            return false;
        }
        return SDKAuthPermissions.isAuthenticated(context, license);
    }

    /** True when the licence stored for this app by the licence server has this app secret. */
    public boolean sdkAuthWithAppSecret(Context context, String appSecret) {
        LicenseModel model = DaoManager.queryLicenseModelByAppId(context.getPackageName());
        // False when no licence is stored for the package, or when the secret is empty or differs.
        return model != null && !TextUtils.isEmpty(appSecret) && appSecret.equals(model.getAppSecret());
    }

    private final DiscoveryManager.DiscoverListener discoverListener = (mac, type, rssi, extra) -> {
        // the transports scanned follow the mask, but a scan also finds devices of other types
        if ((type.typeMask & discoveryMask) == 0) {
            return;
        }
        toClients(mac, type.modelName, client -> {
            client.onScanDevice(mac, type.modelName, rssi, extra);
            client.onScanDevice(mac, type.modelName, rssi);
        });
    };

    /** mask: the OR of the DeviceModelEnum masks of the types to find, e.g. 4096 for BG5S. */
    public void startDiscovery(long mask) {
        if (discoveryManager == null) {
            Log.w(TAG, "startDiscovery() before init()");
            return;
        }
        // The mask is set before the scan starts, so the first results are filtered with the new
        // mask.
        discoveryMask = mask;
        discoveryManager.startDiscoveryByFlags(androidBle, mask,
                () -> toClients(null, null, iHealthDevicesCallback::onScanFinish));
    }

    public void stopDiscovery() {
        if (discoveryManager != null) {
            discoveryManager.stop(androidBle);
        }
    }

    private static DeviceModelEnum modelOf(String type) {
        for (DeviceModelEnum model : DeviceModelEnum.values()) {
            // UNNKOWN is skipped so its model name can never be taken as a real type.
            if (model != DeviceModelEnum.UNNKOWN && model.modelName.equals(type)) {
                return model;
            }
        }
        return null;
    }

    /**
     * Connects the device of this type (a DeviceModelEnum model name). Only devices the SDK licence
     * allows (SDKAuthPermissions) are connected; any other is refused with no report, since the
     * app's callbacks answer a failed connection by connecting again.
     */
    public void connectDevice(String userName, String mac, String type) {
        if (context == null) {
            Log.w(TAG, "connectDevice() before init()");
            return;
        }
        if (!SDKAuthPermissions.isAuthenticated(context, type, mac)) {
            Log.w(TAG, "connectDevice() " + type + " is not allowed by the SDK licence");
            return;
        }
        DeviceModelEnum model = modelOf(type);
        // A second connect for a mac that is connecting or connected is ignored, so each device
        // has at most one link.
        if (model == null || mac == null || connecting.containsKey(mac) || connected.containsKey(mac)) {
            Log.w(TAG, "connectDevice() unknown type or device already in use: " + type + " " + mac);
            return;
        }
        link(userName, mac, type, model);
    }

    /** Opens the link to a device the licence allows, as connectDevice does past its gate. */
    void link(String userName, String mac, String type, DeviceModelEnum model) {
        // Discovery stops before linking, so scanning and connecting never run together.
        stopDiscovery();
        connecting.put(mac, type);
        // ConcurrentHashMap does not accept null values, so a missing user name is stored as "".
        users.put(mac, userName == null ? "" : userName);
        // Clients hear CONNECTING before any transport starts, even when the link then fails at
        // once.
        report(mac, type, DEVICE_STATE_CONNECTING, 0, null);
        boolean linking = false;
        switch (model.connectionType) {
            // Without BLE support this breaks out with linking false, and the device ends as a
            // failed connection; with support it falls through to BLE.
            case BLE_IF_SUPPORT:
                if (!AppUtils.isSupportBLE(context)) {
                    break;
                }
                // with BLE, as a BLE device
            case BLE:
                comms.put(mac, androidBle);
                linking = androidBle.connectDevice(mac, type);
                break;
            case BT:
                // Each classic device gets its own AndroidBt, while every BLE device shares
                // androidBle.
                AndroidBt link = new AndroidBt(context, mac, type, linkCallback);
                comms.put(mac, link);
                link.connect();
                linking = true;
                break;
            case USB:
                // DBP3M looks for a device named BP3M; every other USB model looks for ECG.
                UsbDevice device = model == DeviceModelEnum.DBP3M ? UsbDeviceHelper.findBp3mDevice(context) : UsbDeviceHelper.findEcg3Device(context);
                if (device != null) {
                    Ecg3Usb usb = new Ecg3Usb(context, mac, type, device, linkCallback);
                    comms.put(mac, usb);
                    // the cable is the link: up at once
                    linkCallback.onConnectionStateChange(mac, type, DEVICE_STATE_CONNECTED, 0, null);
                    usb.start();
                    linking = true;
                }
                break;
            default:
                // a WiFi device (HS5) is found, not linked: no control for it here
                break;
        }
        if (!linking) {
            // The connecting entry is still there, so closeDevice reports CONNECTIONFAIL and
            // records the failure.
            closeDevice(mac, 0);
        }
    }

    /**
     * The control of a linked device, by its type: each device family's control is made here, on
     * the device's link, with this manager's callbacks (insCallback, commCallback). Null while the
     * type has none; the connection then fails.
     */
    private DeviceControl createControl(String mac, String type, BaseComm comm, String userName, InsCallback insCallback) {
        // BG5 and BG5S are built here; every other family goes to FamilyControls.
        switch (type) {
            case TYPE_BG5S:
                return new Bg5sControl(context, comm, userName, mac, type, insCallback, commCallback);
            case TYPE_BG5:
                return new Bg5Control(context, comm, userName, mac, type, insCallback, commCallback);
            default:
                DeviceControl control = FamilyControls.create(context, mac, type, comm, androidBle, userName, insCallback, commCallback);
                if (control != null) {
                    return control;
                }
                break;
        }
        Log.w(TAG, "createControl() no control for " + type);
        return null;
    }

    /** Link events of the transports: a link that is up gets its control, one that is down ends the device. */
    private final BaseCommCallback linkCallback = (mac, type, status, errorId, data) -> {
        // Any status other than connected from a transport ends the device, whether it was
        // connecting or connected.
        if (status != DEVICE_STATE_CONNECTED) {
            closeDevice(mac, errorId);
            return;
        }
        if (data != null) {
            // IDPS read by the link is kept until commCallback reports it with the connected
            // state.
            idps.put(mac, data);
        }
        // Without a comm the device has already been closed; calling closeDevice again then
        // reports nothing, since both type maps are empty.
        BaseComm comm = comms.get(mac);
        DeviceControl control = comm == null ? null : createControl(mac, type, comm, users.get(mac), insCallback(mac));
        if (control == null) {
            closeDevice(mac, errorId);
            return;
        }
        // Stored before init, so getControl finds the control even for events that init itself
        // starts.
        controls.put(mac, control);
        control.init();
    };

    /** Device events of the controls and instruction sets: identified (connected) or gone. */
    private final BaseCommCallback commCallback = (mac, type, status, errorId, data) -> {
        if (status != DEVICE_STATE_CONNECTED) {
            closeDevice(mac, errorId);
            return;
        }
        // the type the device was connected as (an instruction set may pass its client id there)
        String deviceType = connecting.remove(mac);
        if (deviceType == null) {
            return;
        }
        connected.put(mac, deviceType);
        if (data != null) {
            idps.put(mac, data);
        }
        // Only a first successful identification is recorded with the cloud service.
        CloudService.getInstance().recordSuccess(mac, deviceType);
        report(mac, deviceType, DEVICE_STATE_CONNECTED, 0, idps.get(mac));
    };

    /**
     * Ends a device: its control, queue and link go, and the clients hear it disconnected (or, if
     * it never got connected, that the connection failed). Reported once.
     */
    private void closeDevice(String mac, int errorId) {
        if (mac == null) {
            return;
        }
        // A connected device ends as DISCONNECTED and one still connecting ends as CONNECTIONFAIL.
        // With neither, everything is still cleared but nothing is reported.
        String type = connected.remove(mac);
        int status = DEVICE_STATE_DISCONNECTED;
        if (type == null) {
            type = connecting.remove(mac);
            status = DEVICE_STATE_CONNECTIONFAIL;
        }
        DeviceControl control = controls.remove(mac);
        if (control != null) {
            // The control is destroyed before its link is dropped.
            control.destroy();
        }
        commandCacheControlMap.remove(mac);
        // Clears the update registration that FamilyControls made for HS2 and ECGUSB; for other
        // types it only sets null.
        UpgradeControl.getInstance().setUpDeviceControl(mac, null);
        idps.remove(mac);
        users.remove(mac);
        BaseComm comm = comms.remove(mac);
        if (comm != null) {
            // For BLE devices this is the shared androidBle; only this mac is disconnected.
            comm.disconnect(mac);
        }
        if (type == null) {
            return;
        }
        if (status == DEVICE_STATE_CONNECTIONFAIL) {
            CloudService.getInstance().recordFailure(mac, type);
        }
        if (context != null) {
            // Sent for every reported end, whether a disconnect or a failed connection.
            context.sendBroadcast(new Intent("ihealth_disconnect"));
        }
        report(mac, type, status, errorId, null);
    }

    /** The InsCallback given to a device's control: notifications go to the clients and the device's queue. */
    InsCallback insCallback(final String deviceMac) {
        // A new callback for each device. deviceMac is captured for onAction, while onNotify uses
        // the mac it is given.
        return new InsCallback() {
            @Override
            public void onNotify(String mac, String type, String action, String message) {
                notifyClients(mac, type, action, message);
                CommandCache cache = mac == null ? null : commandCacheControlMap.get(mac);
                if (cache != null) {
                    // The queue hears the action after the clients' post has been queued, so the
                    // command waiting for this action ends.
                    cache.onAction(action);
                }
            }

            @Override
            public void onNotifyDirect(String mac, String type, String action, String message) {
                notifyClients(mac, type, action, message);
            }

            @Override
            public void onAction(String action) {
                CommandCache cache = commandCacheControlMap.get(deviceMac);
                if (cache != null) {
                    cache.onAction(action);
                }
            }
        };
    }

    /** The control of a connected BG5, null when there is none. */
    public IBGDelegate getBg5Control(String mac) {
        DeviceControl control = mac == null ? null : controls.get(mac);
        // A BG5S control is returned here only if its class is an IBGDelegate.
        return control instanceof IBGDelegate ? (IBGDelegate) control : null;
    }

    /** The control of a connected BG5S, null when there is none. */
    public Bg5sControl getBg5sControl(String mac) {
        DeviceControl control = mac == null ? null : controls.get(mac);
        return control instanceof Bg5sControl ? (Bg5sControl) control : null;
    }

    /**
     * The control of a connected device of the other families (ABPMControl, BsControl, HsControl,
     * ...), or, for a family that has only an instruction set, that set (PoInsSet, TS28BInsSet,
     * A1InsSet_*); null when there is none of this class.
     */
    public <T> T getControl(String mac, Class<T> kind) {
        Object control = mac == null ? null : controls.get(mac);
        if (control instanceof InsSetControl) {
            // For the families that have only an instruction set, the client gets the set, not the
            // wrapper.
            control = ((InsSetControl) control).insSet;
        }
        // getControl(mac, PoInsSet.class) returns the set of a connected CPO device; asking for
        // the wrong class gives null.
        return kind.isInstance(control) ? kind.cast(control) : null;
    }

    /** The IDPS of a connected device as JSON, keys as iHealthDevicesIDPS; "{}" when unknown. */
    public String getDevicesIDPS(String mac) {
        Map values = mac == null ? null : idps.get(mac);
        // An unknown mac gives an empty map and so the text "{}".
        return new JSONObject(values == null ? new HashMap() : values).toString();
    }

    public IDPS getIdps(String mac) {
        Map values = mac == null ? null : idps.get(mac);
        if (values == null) {
            return null;
        }
        IDPS result = new IDPS();
        result.setProtoclString(text(values, iHealthDevicesIDPS.PROTOCOLSTRING));
        result.setAccessoryName(text(values, iHealthDevicesIDPS.ACCESSORYNAME));
        result.setAccessoryFirmwareVersion(text(values, iHealthDevicesIDPS.FIRMWAREVERSION));
        result.setAccessoryHardwareVersion(text(values, iHealthDevicesIDPS.HARDWAREVERSION));
        result.setAccessoryManufaturer(text(values, iHealthDevicesIDPS.MANUFACTURER));
        result.setAccessoryModelNumber(text(values, iHealthDevicesIDPS.MODENUMBER));
        result.setAccessorySerialNumber(text(values, iHealthDevicesIDPS.SERIALNUMBER));
        // Null while the device is linked and has IDPS but is not yet connected.
        result.setDeviceType(connected.get(mac));
        return result;
    }

    private static String text(Map values, String key) {
        Object value = values.get(key);
        // A missing key gives "", never null.
        return value == null ? "" : value.toString();
    }

    private List<String> devicesOf(String type) {
        // A new list on each call, holding the connected macs of exactly this type; it is empty
        // when there are none.
        List<String> macs = new ArrayList<>();
        for (Map.Entry<String, String> entry : connected.entrySet()) {
            if (entry.getValue().equals(type)) {
                macs.add(entry.getKey());
            }
        }
        return macs;
    }

    public List<String> getABPMDevices() {
        return devicesOf("ABP100");
    }

    public List<String> getAm3Devices() {
        return devicesOf("AM3");
    }

    public List<String> getAm3sDevices() {
        return devicesOf("AM3S");
    }

    public List<String> getAm4Devices() {
        return devicesOf("AM4");
    }

    public List<String> getBg5Devices() {
        return devicesOf(TYPE_BG5);
    }

    public List<String> getBg5sDevices() {
        return devicesOf(TYPE_BG5S);
    }

    public List<String> getBp3lDevices() {
        return devicesOf("BP3L");
    }

    public List<String> getBp5Devices() {
        return devicesOf("BP5");
    }

    public List<String> getBp5sDevices() {
        return devicesOf("BP5S");
    }

    public List<String> getBp7Devices() {
        return devicesOf("BP7");
    }

    public List<String> getBp7sDevices() {
        return devicesOf("BP7S");
    }

    public List<String> getBp550BTDevices() {
        return devicesOf("KN-550BT");
    }

    public List<String> getBp723Devices() {
        return devicesOf("KD-723");
    }

    public List<String> getBp926Devices() {
        return devicesOf("KD-926");
    }

    public List<String> getHs2Devices() {
        return devicesOf("HS2");
    }

    public List<String> getHs3Devices() {
        return devicesOf("HS3");
    }

    public List<String> getHs4Devices() {
        return devicesOf("HS4");
    }

    public List<String> getHs4sDevices() {
        return devicesOf("HS4S");
    }

    public List<String> getPo3Devices() {
        return devicesOf("PO3");
    }

    public List<String> getTS28BDevices() {
        return devicesOf("TS28B");
    }

    /** The FDIR-V3 thermometers. */
    public List<String> getBTMDevices() {
        return devicesOf("FDIR-V3");
    }

    /** Stops discovery, ends every device and drops every client; init() sets the SDK up again. */
    public void destroy() {
        stopDiscovery();
        clients.clear();
        typeFilters.clear();
        addressFilters.clear();
        // The macs are copied first because closeDevice removes them from these maps. Clients were
        // already cleared above, so these closes reach no client.
        Set<String> macs = new HashSet<>(connecting.keySet());
        macs.addAll(connected.keySet());
        for (String mac : macs) {
            closeDevice(mac, 0);
        }
        if (androidBle != null) {
            // Ends any BLE link still open after every device has been closed.
            androidBle.disconnect();
        }
        if (discoveryManager != null) {
            discoveryManager.release();
        }
        commandCacheControlMap.clear();
        // androidBle and discoveryManager are kept; the next init reuses them.
        context = null;
    }
}
