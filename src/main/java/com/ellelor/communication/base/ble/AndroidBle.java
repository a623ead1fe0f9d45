/*
 * Drives many BLE links at once through one BluetoothGattCallback, with every map keyed by the
 * colon-free mac. connectDevice opens a link, and the connected event starts service discovery;
 * onServicesDiscovered queues the reads and subscriptions, keeps the first writable own
 * characteristic, and queues a final step that marks the device ready and reports it. All GATT
 * work, for every device, goes through a single queue: enqueue starts an operation only when none
 * is in flight, and each read, write or descriptor callback calls next to start the one after it.
 * release, on disconnect, closes the GATT, drops that device's queued work and reports status 2.
 */
package com.ellelor.communication.base.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.manager.iHealthDevicesIDPS;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The BLE transport on Android's BluetoothAdapter / BluetoothGatt, for any number of devices, each
 * known by its mac without colons. After the services are discovered it subscribes to the
 * notifying characteristics of the devices' own services (uuid 636f6d2e-...), whose data goes to
 * the protocol added with addCommNotify, and reads the Device Information service into the IDPS
 * values; then it reports the link as connected (status 1, with the IDPS) to the BaseCommCallback.
 * Data of the other characteristics goes to the protocol added with addCommContinueNotify. GATT
 * operations run one at a time, as Android needs.
 */
public class AndroidBle implements BaseComm, BleComm {

    private static final String TAG = "AndroidBle";
    /**
     * Matched as a prefix of the lowercase uuid string, both when sorting services at discovery
     * and when routing changed values.
     */
    private static final String OWN_SERVICE = "636f6d2e";
    private static final UUID INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * Client Characteristic Configuration descriptor; writing it switches notifications or
     * indications on at the peer.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BaseCommCallback commCallback;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Copy-on-write, so listeners can be added or removed while GATT callbacks iterate over them
     * on another thread.
     */
    private final List<BtleCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * An entry lives from connectDevice until release; its presence blocks a second connect and
     * makes release run only once.
     */
    private final Map<String, BleDevice> devices = new ConcurrentHashMap<>();
    /**
     * The type given to connectDevice, echoed in every status report and removed by release.
     */
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, BaseCommProtocol> notifies = new ConcurrentHashMap<>();
    private final Map<String, BaseCommProtocol> continueNotifies = new ConcurrentHashMap<>();
    /**
     * The one characteristic sendData writes to; set at discovery, removed by release.
     */
    private final Map<String, BluetoothGattCharacteristic> writeCharacteristics = new ConcurrentHashMap<>();
    /**
     * Started at discovery with the accessory name, filled by Device Information reads, and
     * reported with status 1.
     */
    private final Map<String, Map<String, Object>> idps = new ConcurrentHashMap<>();

    /** One GATT operation; true when it was started and its GATT callback is to come. */
    private interface Op {
        /**
         * Returning false means no callback is coming, so next moves on at once.
         */
        boolean run();
    }

    /**
     * Pairs of gatt and Op in FIFO order across all devices; ops, pending and busy are guarded by
     * synchronizing on ops.
     */
    private final LinkedList<Object[]> ops = new LinkedList<>();
    /**
     * The gatt whose op is in flight, so release can tell whether the op the queue waits on
     * belongs to the link it closes.
     */
    private BluetoothGatt pending;
    /**
     * True from the moment an op is taken until the queue runs dry; enqueue starts a drain only
     * when it is false.
     */
    private boolean busy;

    public AndroidBle(Context context, BaseCommCallback commCallback) {
        this.context = context;
        this.commCallback = commCallback;
    }

    public void addCallback(BtleCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(BtleCallback callback) {
        callbacks.remove(callback);
    }

    private static String key(BluetoothDevice device) {
        // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
        return device.getAddress().replace(":", "");
    }

    private static String address(String mac) {
        // Puts a colon after every pair but the last, so "AABBCCDDEEFF" becomes
        // "AA:BB:CC:DD:EE:FF"; other lengths pass through unchanged.
        return mac.length() != 12 ? mac : mac.replaceAll("(..)(?!$)", "$1:");
    }

    /** Opens the GATT link; false when there is no adapter or the device is already linked. */
    public boolean connectDevice(String mac, String type) {
        if (adapter == null || devices.containsKey(mac)) {
            return false;
        }
        // autoConnect false asks for a direct connection; the one gattCallback serves every
        // device.
        BluetoothGatt gatt = adapter.getRemoteDevice(address(mac)).connectGatt(context, false, gattCallback);
        if (gatt == null) {
            return false;
        }
        BleDevice device = new BleDevice(gatt);
        device.setStatus(BleDevice.Status.Connecting);
        types.put(mac, type);
        devices.put(mac, device);
        return true;
    }

    /**
     * If the queue was idle, the op runs at once on the caller's thread; otherwise it waits for
     * the running op's callback to call next. busy is set inside the lock, so only one caller
     * starts draining.
     */
    private void enqueue(BluetoothGatt gatt, Op op) {
        synchronized (ops) {
            ops.add(new Object[]{gatt, op});
            if (busy) {
                return;
            }
            busy = true;
        }
        next();
    }

    /**
     * Takes ops in order until one reports a pending callback; ops that return false or throw are
     * skipped, so a failed call never holds up the queue. When the queue empties, busy and pending
     * are cleared so the next enqueue starts it again.
     */
    private void next() {
        while (true) {
            Object[] entry;
            synchronized (ops) {
                entry = ops.poll();
                pending = entry == null ? null : (BluetoothGatt) entry[0];
                busy = entry != null;
                if (entry == null) {
                    return;
                }
            }
            try {
                // Run outside the lock, so GATT calls and the callbacks that call next never wait
                // on ops.
                if (((Op) entry[1]).run()) {
                    return;
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "GATT operation failed: " + e);
            }
        }
    }

    private void subscribe(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final boolean indicate) {
        enqueue(gatt, () -> {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
            // Without a CCCD, or if local notification can't be enabled, the op yields false: the
            // queue moves on, with no subscription and no report.
            if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                return false;
            }
            descriptor.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The outcome arrives in onDescriptorWrite, which advances the queue.
            return gatt.writeDescriptor(descriptor);
        });
    }

    private void read(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // The value arrives in onCharacteristicRead, which advances the queue.
        enqueue(gatt, () -> gatt.readCharacteristic(characteristic));
    }

    private void release(String mac, BluetoothGatt gatt) {
        // Only the first call for a link gets past this point, whether it comes from disconnect or
        // from the callback.
        BleDevice device = devices.remove(mac);
        if (device == null) {
            return;
        }
        gatt.close();
        writeCharacteristics.remove(mac);
        idps.remove(mac);
        boolean wasPending;
        // Queued ops of this gatt are dropped; if the op in flight was its own, next is called
        // here so the other devices' work does not wait on a closed link.
        synchronized (ops) {
            for (Iterator<Object[]> it = ops.iterator(); it.hasNext(); ) {
                if (it.next()[0] == gatt) {
                    it.remove();
                }
            }
            wasPending = pending == gatt;
        }
        if (wasPending) {
            next();
        }
        // Reports the link down with the type removed above and no IDPS.
        commCallback.onConnectionStateChange(mac, types.remove(mac), 2, 0, null);
    }

    private void putIdps(String mac, BluetoothGattCharacteristic characteristic) {
        Map<String, Object> values = idps.get(mac);
        byte[] value = characteristic.getValue();
        // Nothing is stored once release has removed the map, or when the read gave no value.
        if (values == null || value == null) {
            return;
        }
        String text = characteristic.getStringValue(0);
        // Characters 4 to 8 of the uuid string hold the 16-bit id, so
        // 00002a24-0000-1000-8000-00805f9b34fb gives "2a24".
        switch (characteristic.getUuid().toString().substring(4, 8)) {
            case "2a23":
                // This value and the one under 2a2a are stored as hex; the others as the string
                // decoded from offset 0.
                values.put(iHealthDevicesIDPS.SYSTEMID, ByteBufferUtil.Bytes2HexString(value));
                break;
            case "2a24":
                values.put(iHealthDevicesIDPS.MODENUMBER, text);
                break;
            case "2a25":
                values.put(iHealthDevicesIDPS.SERIALNUMBER, text);
                break;
            case "2a26":
                values.put(iHealthDevicesIDPS.FIRMWAREVERSION, text);
                break;
            case "2a27":
                values.put(iHealthDevicesIDPS.HARDWAREVERSION, text);
                break;
            case "2a28":
                values.put(iHealthDevicesIDPS.BLEFIRMWAREVERSION, text);
                break;
            case "2a29":
                values.put(iHealthDevicesIDPS.MANUFACTURER, text);
                break;
            case "2a2a":
                values.put(iHealthDevicesIDPS.REGULATORYCERTIFICATION, ByteBufferUtil.Bytes2HexString(value));
                break;
            default:
                break;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String mac = key(gatt.getDevice());
            BleDevice device = devices.get(mac);
            // A connected state with an error status does neither and only reaches the listeners.
            if (device != null && newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                device.setStatus(BleDevice.Status.Connected);
                // Called directly rather than through the queue; onServicesDiscovered follows.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                release(mac, gatt);
            }
            for (BtleCallback callback : callbacks) {
                callback.onConnectionStateChange(gatt.getDevice(), newState, status);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            final String mac = key(gatt.getDevice());
            List<UUID> uuids = new ArrayList<>();
            Map<String, Object> values = new HashMap<>();
            // A fresh map replaces any earlier one; an unknown name is stored as the text "null".
            values.put(iHealthDevicesIDPS.ACCESSORYNAME, String.valueOf(gatt.getDevice().getName()));
            idps.put(mac, values);
            for (BluetoothGattService service : gatt.getServices()) {
                uuids.add(service.getUuid());
                boolean own = service.getUuid().toString().startsWith(OWN_SERVICE);
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    // Every Device Information characteristic is read, whatever its properties.
                    if (INFO_SERVICE.equals(service.getUuid())) {
                        read(gatt, characteristic);
                    } else if (own && (properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                        // Indication is chosen only when notify is missing, so a characteristic
                        // with both gets notifications.
                        subscribe(gatt, characteristic, (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0);
                    }
                    // Keeps the first writable own characteristic in discovery order, and only if
                    // none was kept before for this mac.
                    if (own && !writeCharacteristics.containsKey(mac) && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writeCharacteristics.put(mac, characteristic);
                    }
                }
            }
            for (BtleCallback callback : callbacks) {
                callback.onServicesDiscovered(gatt.getDevice(), uuids, status);
            }
            // Queued last, so it runs only after every read and subscription above has finished or
            // been skipped; it makes no GATT call, hence false.
            enqueue(gatt, () -> {
                BleDevice device = devices.get(mac);
                if (device != null) {
                    device.setReady(true);
                    for (BtleCallback callback : callbacks) {
                        callback.onServicesObtain();
                    }
                    commCallback.onConnectionStateChange(mac, types.get(mac), 1, 0, idps.get(mac));
                }
                return false;
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String mac = key(gatt.getDevice());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (INFO_SERVICE.equals(characteristic.getService().getUuid())) {
                    putIdps(mac, characteristic);
                }
                // Every successful read, Device Information included, also goes to the continue
                // protocol with its uuid.
                BaseCommProtocol protocol = continueNotifies.get(mac);
                if (protocol != null) {
                    protocol.unPackageDataUuid(characteristic.getUuid().toString(), characteristic.getValue());
                }
            }
            for (BtleCallback callback : callbacks) {
                // Listeners get failed reads too, with whatever value the characteristic holds.
                callback.onCharacteristicRead(characteristic.getValue(), characteristic.getService().getUuid(), status);
            }
            next();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The write result is not checked; the callback only frees the queue for the next op.
            next();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BaseCommProtocol protocol = continueNotifies.get(key(gatt.getDevice()));
            if (protocol != null && status == BluetoothGatt.GATT_SUCCESS) {
                // A successful subscription reaches the continue protocol as (uuid, null), before
                // any data from that characteristic.
                protocol.unPackageDataUuid(descriptor.getCharacteristic().getUuid().toString(), null);
            }
            next();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String mac = key(gatt.getDevice());
            byte[] value = characteristic.getValue();
            // Not a queued op, so no next here; own-service data goes to the framing protocol,
            // anything else to the continue protocol with its uuid.
            if (characteristic.getService().getUuid().toString().startsWith(OWN_SERVICE)) {
                BaseCommProtocol protocol = notifies.get(mac);
                if (protocol != null) {
                    protocol.unPackageData(value);
                }
            } else {
                BaseCommProtocol protocol = continueNotifies.get(mac);
                if (protocol != null) {
                    protocol.unPackageDataUuid(characteristic.getUuid().toString(), value);
                }
            }
            for (BtleCallback callback : callbacks) {
                callback.onCharacteristicChanged(gatt.getDevice(), value);
            }
        }
    };

    private final BluetoothAdapter.LeScanCallback scanCallback = (device, rssi, scanRecord) -> {
        String uuids = serviceUuids(scanRecord);
        for (BtleCallback callback : callbacks) {
            // extras is always an empty map.
            callback.onScanResult(device, rssi, uuids, new HashMap<String, Object>());
        }
    };

    /** The service uuids of the advertising data (AD types 0x02 to 0x07), comma-separated. */
    static String serviceUuids(byte[] record) {
        StringBuilder uuids = new StringBuilder();
        int i = 0;
        while (record != null && i + 1 < record.length) {
            int length = record[i] & 0xff;
            if (length == 0 || i + 1 + length > record.length) {
                break;
            }
            int type = record[i + 1] & 0xff;
            // Bytes per uuid for this AD type; other types give 0 and yield nothing.
            int size = type == 0x02 || type == 0x03 ? 2 : type == 0x04 || type == 0x05 ? 4 : type == 0x06 || type == 0x07 ? 16 : 0;
            // j stays inside the structure, so a trailing partial entry is ignored.
            for (int j = i + 2; size > 0 && j + size <= i + 1 + length; j += size) {
                long low = 0;
                long high = 0;
                // Little-endian: low takes up to the first 8 bytes, high the rest of a 128-bit
                // uuid.
                for (int k = 0; k < Math.min(size, 8); k++) {
                    low |= (record[j + k] & 0xffL) << (8 * k);
                }
                for (int k = 8; k < size; k++) {
                    high |= (record[j + k] & 0xffL) << (8 * (k - 8));
                }
                // 16- and 32-bit uuids sit in the Bluetooth base uuid 0000xxxx-0000-1000-8000-00805f9b34fb
                UUID uuid = size == 16 ? new UUID(high, low) : new UUID((low << 32) | 0x1000L, 0x800000805f9b34fbL);
                uuids.append(uuid).append(',');
            }
            // Moves past the length byte and the length bytes it counts.
            i += length + 1;
        }
        return uuids.toString();
    }

    @Override
    public void scan(boolean start) {
        if (adapter == null) {
            return;
        }
        if (!start) {
            adapter.stopLeScan(scanCallback);
        } else if (!adapter.startLeScan(scanCallback)) {
            for (BtleCallback callback : callbacks) {
                callback.onScanError("startLeScan failed", 0);
            }
        }
    }

    @Override
    public void getService(String mac, String service, String first, String second, String infoService, boolean indicate) {
        BleDevice device = devices.get(mac);
        if (device == null) {
            return;
        }
        BluetoothGatt gatt = device.getGatt();
        BluetoothGattService gattService = gatt.getService(UUID.fromString(service));
        for (String uuid : new String[]{first, second == null || second.equals(first) ? null : second}) {
            BluetoothGattCharacteristic characteristic = uuid == null || gattService == null ? null
                    : gattService.getCharacteristic(UUID.fromString(uuid));
            if (characteristic != null) {
                subscribe(gatt, characteristic, indicate);
            }
        }
        BluetoothGattService info = infoService == null ? null : gatt.getService(UUID.fromString(infoService));
        if (info != null) {
            for (BluetoothGattCharacteristic characteristic : info.getCharacteristics()) {
                read(gatt, characteristic);
            }
        }
    }

    @Override
    public boolean Obtain(String mac, UUID service, UUID characteristic) {
        BleDevice device = devices.get(mac);
        BluetoothGattService gattService = device == null ? null : device.getGatt().getService(service);
        BluetoothGattCharacteristic gattCharacteristic = gattService == null ? null : gattService.getCharacteristic(characteristic);
        if (gattCharacteristic == null) {
            return false;
        }
        read(device.getGatt(), gattCharacteristic);
        return true;
    }

    /** Clears the device's GATT cache (after a firmware upgrade), through the hidden BluetoothGatt.refresh(). */
    public void refresh(String mac) {
        BleDevice device = devices.get(mac);
        if (device == null) {
            return;
        }
        try {
            device.getGatt().getClass().getMethod("refresh").invoke(device.getGatt());
        } catch (Exception e) {
            Log.w(TAG, "refresh() " + e);
        }
    }

    @Override
    public void sendData(String mac, final byte[] data) {
        final BleDevice device = mac == null ? null : devices.get(mac);
        final BluetoothGattCharacteristic characteristic = mac == null ? null : writeCharacteristics.get(mac);
        if (device == null || characteristic == null) {
            Log.w(TAG, "sendData() no link to " + mac);
            return;
        }
        enqueue(device.getGatt(), () -> {
            characteristic.setValue(data);
            return device.getGatt().writeCharacteristic(characteristic);
        });
    }

    @Override
    public void sendData(String mac, String requestType, byte[] data) {
        // requestType plays no part here.
        sendData(mac, data);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void addCommNotify(String mac, BaseCommProtocol protocol) {
        notifies.put(mac, protocol);
    }

    @Override
    public void addCommContinueNotify(String mac, BaseCommProtocol protocol) {
        continueNotifies.put(mac, protocol);
    }

    /** Not used here: with several devices on this transport a protocol is added with its mac. */
    @Override
    public void addCommNotify(BaseCommProtocol protocol) {
    }

    @Override
    public void removeCommNotify(String mac) {
        notifies.remove(mac);
        continueNotifies.remove(mac);
    }

    @Override
    public void removeCommNotify(BaseCommProtocol protocol) {
        // Removes one entry mapped to this protocol in each map.
        notifies.values().remove(protocol);
        continueNotifies.values().remove(protocol);
    }

    /** A link not yet up is dropped at once; a connected one is closed when Android reports it down. */
    @Override
    public void disconnect(String mac) {
        BleDevice device = devices.get(mac);
        if (device == null) {
            return;
        }
        device.getGatt().disconnect();
        if (device.getStatus() != BleDevice.Status.Connected) {
            release(mac, device.getGatt());
        }
    }

    @Override
    public void disconnect() {
        // Iterating a ConcurrentHashMap key set while release removes entries is allowed.
        for (String mac : devices.keySet()) {
            disconnect(mac);
        }
    }
}
