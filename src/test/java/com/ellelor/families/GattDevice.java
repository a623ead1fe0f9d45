package com.ellelor.families;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for a Bluetooth LE device of the families beside the glucose meters. Registered on this
 * machine's (Robolectric's) Bluetooth under its address, it takes the GATT link the SDK's AndroidBle
 * opens and serves the Battery and Device Information services and, by its model:
 * <ul>
 * <li>CBS: Body Composition (0x181B), CHS: Weight Scale (0x181D), CPO: Pulse Oximeter (0x1822),
 * TS28B: Health Thermometer (0x1809). A read gives the value computed from the fields the test set;
 * turning a measurement's indication (or notification) on gives the reading at once, encoded as the
 * Bluetooth SIG service lays it out (little-endian, SFLOAT / FLOAT, Date Time).</li>
 * <li>any other model: a private framed service (636f6d2e-...), 20-byte frames, that answers the
 * commands of its family (see hear); it accepts the phone's identification challenge (0xFA) at once
 * with 0xFD, as the device does for a phone it knows, so no key exchange is asked for.</li>
 * </ul>
 */
public class GattDevice {

	private static final UUID CCCD = uuid("2902");
	private static final String PRIVATE = "636f6d2e-6a69-7561-6e2e-";

	public final String mac;
	public final String model;
	public int battery = 80;
	/** Weight in kg, or in lb when imperial; body fat in %, BMI, height in m (in inches when imperial). */
	public double weight = 72.5;
	public boolean imperial = false;
	public double bodyFat = 21.5;
	public double bmi = 0;
	public double height = 0;
	/** The user of a reading; -1: none sent. */
	public int userId = -1;
	/** {year, month, day, hour, minute, second} of a reading; null: none sent. */
	public int[] time = null;
	public double spo2 = 97;
	public double pulse = 72;
	/** Temperature in Celsius (Fahrenheit when fahrenheit); the body site of the reading, -1: none sent. */
	public double temperature = 36.6;
	public boolean fahrenheit = false;
	public int site = -1;
	/** Stored weighings {year, month, day, hour, minute, second, 0.1 kg}. */
	public final List<int[]> records = new ArrayList<>();
	/** As the phone last set them: the unit, the loop scheme, the id string, the clock. */
	public int unit = 0;
	public byte[] scheme = {0, 0, 0};
	public String idString = "";
	public byte[] clock = null;
	/** The frames the phone wrote to the private service, as "cmd" in hex. */
	public final List<String> heard = new ArrayList<>();

	private final Handler air = new Handler(Looper.getMainLooper());
	private final BluetoothDevice device;
	private BluetoothGatt gatt;
	private BluetoothGattCallback phone;
	private BluetoothGattCharacteristic framed;
	private BluetoothGattCharacteristic measuring;
	private int sequence = 0x10;
	private byte product;
	private final ByteArrayOutputStream message = new ByteArrayOutputStream();

	private static UUID uuid(String shortUuid) {
		return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
	}

	/** A device named model and the last six digits of mac (12 hex digits, no colons). */
	public GattDevice(String mac, String model) {
		this.mac = mac;
		this.model = model;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(mac.replaceAll("(..)(?!$)", "$1:"));
		shadowOf(device).setName(model + " " + mac.substring(6));
		shadowOf(device).setGattConnectionInterceptor(this::onGatt);
	}

	public boolean isLinked() {
		return gatt != null;
	}

	private BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		// Robolectric answers a read only of a characteristic with a value; the read gives the fresh one
		c.setValue(new byte[0]);
		if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
			c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
			shadowOf(gatt).allowCharacteristicNotification(c);
		}
		service.addCharacteristic(c);
		return c;
	}

	private BluetoothGattService service(UUID uuid, Object... characteristics) {
		BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (int i = 0; i < characteristics.length; i += 2) {
			characteristic(service, (UUID) characteristics[i], (Integer) characteristics[i + 1]);
		}
		shadowOf(gatt).addDiscoverableService(service);
		return service;
	}

	private void onGatt(BluetoothGatt newGatt) {
		gatt = newGatt;
		phone = shadowOf(gatt).getGattCallback();
		int read = BluetoothGattCharacteristic.PROPERTY_READ;
		int indicate = BluetoothGattCharacteristic.PROPERTY_INDICATE;
		int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
		service(uuid("180f"), uuid("2a19"), read);
		service(uuid("180a"), uuid("2a24"), read, uuid("2a26"), read, uuid("2a27"), read, uuid("2a29"), read);
		switch (model) {
			case "CBS":
				service(uuid("181b"), uuid("2a9b"), read, uuid("2a9c"), indicate);
				break;
			case "CHS":
				service(uuid("181d"), uuid("2a9e"), read, uuid("2a9d"), indicate);
				break;
			case "CPO":
				service(uuid("1822"), uuid("2a5e"), indicate, uuid("2a5f"), notify, uuid("2a60"), read,
						uuid("2a52"), indicate | BluetoothGattCharacteristic.PROPERTY_WRITE);
				break;
			case "TS28B":
				service(uuid("1809"), uuid("2a1c"), indicate);
				break;
			default:
				// the private service: the characteristic that notifies, the one the phone writes to
				framed = service(UUID.fromString(PRIVATE + "000000000000"), UUID.fromString(PRIVATE + "000000000001"), notify,
						UUID.fromString(PRIVATE + "000000000002"), BluetoothGattCharacteristic.PROPERTY_WRITE).getCharacteristics().get(0);
				break;
		}
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				phone.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				phone.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				c.setValue(value(c.getUuid()));
				phone.onCharacteristicRead(g, c, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				phone.onDescriptorWrite(g, d, status);
				// the indication is on: the reading the device holds comes at once
				BluetoothGattCharacteristic c = d.getCharacteristic();
				if (c.getService().getUuid().toString().startsWith("0000") && !c.getUuid().equals(uuid("2a52"))) {
					measuring = c;
					measure();
				}
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				hear(c.getValue().clone());
				phone.onCharacteristicWrite(g, c, status);
			}
		});
		air.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
	}

	/** The device goes off: the link ends. */
	public void switchOff() {
		air.post(() -> phone.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
	}

	/** A new reading, from the fields as they are now, on the measurement the phone last turned on. */
	public void measure() {
		indicate(value(measuring.getUuid()));
	}

	/** These bytes as the value of the measurement the phone last turned on. */
	public void indicate(byte[] value) {
		push(measuring, value);
	}

	private void push(BluetoothGattCharacteristic c, byte[] value) {
		air.post(() -> {
			if (gatt != null) {
				c.setValue(value);
				phone.onCharacteristicChanged(gatt, c);
			}
		});
	}

	/**
	 * A frame of the private service, [0xB0][len][type][seq][product][cmd][args][checksum], answered
	 * with the same product byte: 0xFA the challenge, accepted at once (0xFD); the HS2's 0x20 battery
	 * and 0x30 [mode][unit][user] (1: weigh: 0x31 ready, 0x32 live, 0x33 result; 2: 0x40 count, then
	 * 0x46 [1][record] a record); the ABPM's 0x23 unit, 0x43 delete all, 0x50 / 0x51 loop scheme,
	 * 0x53 / 0x54 id string; the A1 monitors' 0x21 clock, kept unanswered (BP5S: UTC seconds, zone
	 * minutes); the ECG3's 0xA1 clock, 0xA2 start, 0xA4 stop and 0xA6 battery. Weights in 0.1 kg. A
	 * longer message (the challenge) comes in frames of type ((count - 1) << 4) | position, position counting down: the
	 * first carries product and command, the others the product byte only; it is heard whole.
	 */
	private void hear(byte[] frame) {
		int type = frame[2] & 0xff;
		if (type >> 4 == (type & 0x0f)) {
			message.reset();
			message.write(frame, 4, frame.length - 5);
		} else {
			message.write(frame, 5, frame.length - 6);
		}
		if ((type & 0x0f) != 0) {
			return;
		}
		byte[] whole = message.toByteArray();
		int cmd = whole[1] & 0xff;
		byte[] args = Arrays.copyOfRange(whole, 2, whole.length);
		heard.add(String.format("%02X", cmd));
		product = whole[0];
		int tenths = (int) Math.round(weight * 10);
		switch (cmd) {
			case 0xFA:
				send(0xFD);
				break;
			case 0x20:
				send(0x20, battery);
				break;
			case 0x30:
				unit = args[1];
				if (args[0] == 1) {
					send(0x31);
					send(0x32, tenths >> 8, tenths);
					send(0x33, tenths >> 8, tenths);
				} else {
					send(0x40, records.size() >> 8, records.size());
					for (int[] r : records) {
						send(0x46, 1, r[0] - 2000, r[1], r[2], r[3], r[4], r[5], r[6] >> 8, r[6]);
					}
				}
				break;
			case 0x23:
				unit = args[0];
				send(0x23);
				break;
			case 0x43:
				records.clear();
				send(0x43);
				break;
			case 0x50:
				send(0x50, toInts(scheme));
				break;
			case 0x51:
				scheme = args;
				send(0x51);
				break;
			case 0x53:
				send(0x53, toInts(idString.getBytes(StandardCharsets.US_ASCII)));
				break;
			case 0x54:
				idString = new String(args, StandardCharsets.US_ASCII);
				send(0x54);
				break;
			case 0xA1:
				clock = args;
				send(0xA1);
				break;
			case 0x21:
				clock = args;
				break;
			case 0xA2:
			case 0xA4:
				send(cmd);
				break;
			case 0xA6:
				send(0xA6, battery);
				break;
			default:
				break;
		}
	}

	private static int[] toInts(byte[] bytes) {
		int[] ints = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			ints[i] = bytes[i];
		}
		return ints;
	}

	/** A frame of the private service from the device: [product][cmd][data], 13 data bytes at most. */
	public void send(int cmd, int... data) {
		byte[] frame = new byte[data.length + 7];
		frame[0] = (byte) 0xB0;
		frame[1] = (byte) (frame.length - 3);
		frame[3] = (byte) sequence;
		frame[4] = product;
		frame[5] = (byte) cmd;
		for (int i = 0; i < data.length; i++) {
			frame[6 + i] = (byte) data[i];
		}
		for (int i = 2; i < frame.length - 1; i++) {
			frame[frame.length - 1] += frame[i];
		}
		sequence = (sequence + 2) & 0xff;
		push(framed, frame);
	}

	private static void uint16(ByteArrayOutputStream out, long value) {
		out.write((int) value);
		out.write((int) (value >> 8));
	}

	/** value = mantissa x 10^-1, in 16 bits (SFLOAT: 4-bit exponent) or 32 (FLOAT: 8-bit exponent). */
	private static void tenths(ByteArrayOutputStream out, double value, boolean sfloat) {
		long mantissa = Math.round(value * 10);
		if (sfloat) {
			uint16(out, 0xF000 | mantissa & 0x0FFF);
		} else {
			uint16(out, mantissa);
			out.write((int) (mantissa >> 16));
			out.write(0xFF);
		}
	}

	private void time(ByteArrayOutputStream out) {
		uint16(out, time[0]);
		for (int i = 1; i < 6; i++) {
			out.write(time[i]);
		}
	}

	private byte[] value(UUID uuid) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean stamped = time != null;
		switch (uuid.toString().substring(4, 8)) {
			case "2a19":
				out.write(battery);
				break;
			case "2a24":
				return (model + " 11070").getBytes(StandardCharsets.US_ASCII);
			case "2a26":
				return "1.0.3".getBytes(StandardCharsets.US_ASCII);
			case "2a27":
				return "1.0.0".getBytes(StandardCharsets.US_ASCII);
			case "2a29":
				return "Stand-in".getBytes(StandardCharsets.US_ASCII);
			case "2a9c":
				// flags: unit, time stamp, weight present (bit 10); body fat 0.1 %; weight 0.005 kg / 0.01 lb
				uint16(out, (imperial ? 1 : 0) | (stamped ? 2 : 0) | 0x0400);
				uint16(out, Math.round(bodyFat * 10));
				if (stamped) {
					time(out);
				}
				uint16(out, Math.round(weight / (imperial ? 0.01 : 0.005)));
				break;
			case "2a9e":
				// time stamp, BMI supported; weight resolution 0.005 kg (7), height 0.001 m (3)
				uint16(out, 1 | 4 | 7 << 3 | 3 << 7);
				uint16(out, 0);
				break;
			case "2a9d":
				out.write((imperial ? 1 : 0) | (stamped ? 2 : 0) | (userId >= 0 ? 4 : 0) | (bmi > 0 ? 8 : 0));
				uint16(out, Math.round(weight / (imperial ? 0.01 : 0.005)));
				if (stamped) {
					time(out);
				}
				if (userId >= 0) {
					out.write(userId);
				}
				if (bmi > 0) {
					uint16(out, Math.round(bmi * 10));
					uint16(out, Math.round(height / (imperial ? 0.1 : 0.001)));
				}
				break;
			case "2a5e":
				out.write(stamped ? 1 : 0);
				tenths(out, spo2, true);
				tenths(out, pulse, true);
				if (stamped) {
					time(out);
				}
				break;
			case "2a5f":
				out.write(0);
				tenths(out, spo2, true);
				tenths(out, pulse, true);
				break;
			case "2a1c":
				out.write((fahrenheit ? 1 : 0) | (stamped ? 2 : 0) | (site >= 0 ? 4 : 0));
				tenths(out, temperature, false);
				if (stamped) {
					time(out);
				}
				if (site >= 0) {
					out.write(site);
				}
				break;
			default:
				break;
		}
		return out.toByteArray();
	}
}
