/*
 * Plays the BG5S meter over Robolectric's Bluetooth LE. The constructor registers the device with
 * a connection interceptor. When the phone connects, onGatt builds the services and puts a wrapper
 * in front of the phone's GATT callback, so every write goes through hear first. hear answers by
 * command, and answer cuts each reply into frames and posts them to the main looper, from which
 * they reach the phone as notifications on a single characteristic. A test sets the public fields
 * first and reads unit, clock, zoneQuarters, usedStrips and measureMode afterwards.
 */
package com.ellelor.meters;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stands in for a BG5S glucose meter (Bluetooth LE). Registered on this machine's (Robolectric's)
 * Bluetooth under its address, it advertises the BG5S service to the scans the SDK's AndroidBle
 * runs, takes the GATT link AndroidBle opens, and answers each frame written to it as the meter
 * does: frames [0xB0][len][type][seq][0xA2][cmd][data][checksum], 20 bytes at most, longer answers
 * split. Its status, records and result are computed from the fields a test sets.
 */
public class Bg5sMeter {

	public static final UUID SERVICE = UUID.fromString("636f6d2e-6a69-7561-6e2e-424756343200");
	private static final UUID NOTIFY = UUID.fromString("636f6d2e-6a69-7561-6e2e-424756343201");
	private static final UUID WRITE = UUID.fromString("636f6d2e-6a69-7561-6e2e-424756343202");
	/**
	 * INFO is the standard Device Information service (0x180A). CCCD is the Client Characteristic
	 * Configuration descriptor (0x2902), which the phone writes to turn notifications on.
	 */
	private static final UUID INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** A stored reading: its UTC time, the zone in quarter hours, the time-proof flag, mg/dL. */
	public static class Record {
		final Calendar utc;
		final int zoneQuarters;
		final boolean timeProof;
		final int value;

		public Record(int year, int month, int day, int hour, int minute, int second, int zoneQuarters, boolean timeProof, int value) {
			utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Clearing zeroes the milliseconds; set takes a 0-based month, so month 3 means March.
			utc.clear();
			utc.set(year, month - 1, day, hour, minute, second);
			this.zoneQuarters = zoneQuarters;
			this.timeProof = timeProof;
			this.value = value;
		}
	}

	public final String mac;
	public int battery = 80;
	/** 1 mmol/L, 2 mg/dL: as the phone last set it (0 before). */
	public int unit = 0;
	public int usedStrips = 0;
	/** The meter's clock, UTC, and its zone in quarter hours: as the phone last set them. */
	public Calendar clock = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	public int zoneQuarters = 0;
	public final List<Record> records = new ArrayList<>();
	/** The record count the status reports; null: the true count. */
	public Integer reportedCount = null;
	/** What a measurement gives: the blood value in mg/dL, or, when errorNum is 0 or more, that error. */
	public int bloodValue = 100;
	public int errorNum = -1;
	/** Strips the user has to hand: each start of a measurement takes one. */
	public int strips = 1;
	/** The mode of the last start (1 blood, 2 control solution); 0 before any. */
	public int measureMode = 0;

	/**
	 * Answers and the connection event are posted here, so they reach the phone in posting order,
	 * after the call that caused them has returned.
	 */
	private final Handler air = new Handler(Looper.getMainLooper());
	private final BluetoothDevice device;
	private BluetoothGatt gatt;
	private BluetoothGattCallback phone;
	private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
	/**
	 * Moves on by 2 for every frame built, whatever sequence the phone's frames carry.
	 */
	private int sequence = 0x10;

	/** A meter named "BG5S " and the last six digits of mac (12 hex digits, no colons). */
	public Bg5sMeter(String mac) {
		this.mac = mac;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(mac.replaceAll("(..)(?!$)", "$1:"));
		shadowOf(device).setName("BG5S " + mac.substring(6));
		shadowOf(device).setGattConnectionInterceptor(this::onGatt);
	}

	/** Answers the scans running now; false when none is. */
	public boolean advertise() {
		byte[] record = new byte[18];
		// One advertising structure: length 17, then type 0x07 (a complete list of 128-bit service
		// UUIDs), then the UUID least significant byte first. The low 64 bits fill bytes 2 to 9
		// and the high 64 bits fill bytes 10 to 17.
		record[0] = 17;
		record[1] = 0x07;
		long low = SERVICE.getLeastSignificantBits();
		long high = SERVICE.getMostSignificantBits();
		for (int i = 0; i < 8; i++) {
			record[2 + i] = (byte) (low >>> (8 * i));
			record[10 + i] = (byte) (high >>> (8 * i));
		}
		boolean heardBySome = false;
		for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			scan.onLeScan(device, -50, record);
			heardBySome = true;
		}
		return heardBySome;
	}

	public boolean isLinked() {
		return gatt != null;
	}

	private void onGatt(BluetoothGatt newGatt) {
		gatt = newGatt;
		// The phone's own callback is kept and then replaced by the wrapper below, so the meter
		// hears each write before the phone is told that the write went through.
		phone = shadowOf(gatt).getGattCallback();
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattService info = new BluetoothGattService(INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		info.addCharacteristic(text("00002a24", "BG5S 11070"));
		info.addCharacteristic(text("00002a26", "1.0.3"));
		info.addCharacteristic(text("00002a27", "1.0.0"));
		shadowOf(gatt).allowCharacteristicNotification(notify);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).addDiscoverableService(info);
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
				phone.onCharacteristicRead(g, c, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				phone.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				// The value is copied before hear reads it. The phone's write callback follows
				// only after hear has queued the answers.
				hear(c.getValue().clone());
				phone.onCharacteristicWrite(g, c, status);
			}
		});
		// Posted, so the phone hears of the connection after connectGatt has returned, with the
		// services already in place.
		air.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
	}

	private static BluetoothGattCharacteristic text(String uuid, String value) {
		// A 16-bit assigned number on the Bluetooth base UUID: 2A24, 2A26 and 2A27 are the model
		// number, firmware revision and hardware revision strings.
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid + "-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		c.setValue(value.getBytes(StandardCharsets.US_ASCII));
		return c;
	}

	/**
	 * One frame from the phone: [0xB0][len][type][seq][0xA2][cmd][args][checksum]. A longer message
	 * (the challenge) comes in frames of type ((count - 1) << 4) | position: only the first, of the
	 * highest position, carries the command; the others go unheard.
	 */
	private void hear(byte[] frame) {
		int type = frame[2] & 0xFF;
		// The high nibble is count - 1 and the low nibble is the position, so only the first frame
		// passes. Of a three-frame message typed 0x22, 0x21, 0x20, only 0x22 is heard; a single
		// frame, type 0x00, always passes.
		if (type >> 4 != (type & 0x0F)) {
			return;
		}
		int cmd = frame[5] & 0xFF;
		switch (cmd) {
			case 0xFA:
				// the phone's challenge: accepted at once, as the meter does for a phone it knows
				answer(0xFD);
				break;
			case 0x26:
				answer(0x26, status());
				break;
			case 0x4B:
				answer(0x4B, packet(frame[6] & 0xFF));
				break;
			case 0x43:
				records.clear();
				answer(0x43);
				break;
			case 0x47:
				usedStrips = 0;
				answer(0x47);
				break;
			case 0x49:
				// The clock takes these fields as UTC: year less 2000, 1-based month, day, hour,
				// minute, second.
				clock.set(2000 + frame[6], frame[7] - 1, frame[8], frame[9], frame[10], frame[11]);
				// The zone byte is sign and magnitude, as zone encodes it: 0x88 gives -8 quarters
				// and 0x24 gives 36.
				zoneQuarters = (frame[12] & 0x80) != 0 ? -(frame[12] & 0x7F) : frame[12];
				answer(0x49);
				break;
			case 0x23:
				unit = frame[6];
				answer(0x23);
				break;
			case 0x31:
				measureMode = frame[6];
				answer(0x31);
				if (strips > 0) {
					strips--;
					measure();
				}
				break;
			default:
				// the phone's acknowledgements of what the meter pushed
				break;
		}
	}

	private int[] status() {
		// When reportedCount is set it replaces the true count, so the phone can be told of more
		// or fewer records than packet will serve.
		int count = reportedCount != null ? reportedCount : records.size();
		// 15 values: battery; the clock as year less 2000, month, day, hour, minute and second;
		// zone; used strips high and low; record count high and low; 1; 1; unit. answer keeps only
		// the low byte of each.
		return new int[]{battery, clock.get(Calendar.YEAR) - 2000, clock.get(Calendar.MONTH) + 1, clock.get(Calendar.DAY_OF_MONTH),
				clock.get(Calendar.HOUR_OF_DAY), clock.get(Calendar.MINUTE), clock.get(Calendar.SECOND), zone(zoneQuarters),
				usedStrips >> 8, usedStrips, count >> 8, count, 1, 1, unit};
	}

	private static int zone(int quarters) {
		return quarters < 0 ? 0x80 | -quarters : quarters;
	}

	/** Records idx*19 .. idx*19+18: [count][idx], then 7 bytes a record. */
	private int[] packet(int idx) {
		List<Record> part = records.subList(Math.min(idx * 19, records.size()), Math.min(idx * 19 + 19, records.size()));
		int[] data = new int[2 + 7 * part.size()];
		data[0] = part.size();
		data[1] = idx;
		for (int i = 0; i < part.size(); i++) {
			Record r = part.get(i);
			int second = r.utc.get(Calendar.SECOND);
			int zone = zone(r.zoneQuarters);
			int at = 2 + 7 * i;
			data[at] = (r.utc.get(Calendar.YEAR) - 2000) | (r.timeProof ? 0 : 0x80);
			// Seconds are split across two bytes: seconds / 4 goes in the month byte's high nibble
			// and seconds mod 4 in the minute byte's top two bits, so second 45 gives 11 and 1.
			data[at + 1] = (r.utc.get(Calendar.MONTH) + 1) | (second >> 2) << 4;
			data[at + 2] = r.utc.get(Calendar.DAY_OF_MONTH) | (zone & 0xE0);
			data[at + 3] = r.utc.get(Calendar.HOUR_OF_DAY);
			data[at + 4] = r.utc.get(Calendar.MINUTE) | (second & 3) << 6;
			// The zone's top 3 bits ride on the day byte and its low 5 bits sit here above the
			// value's high bits. Zone -8 (0x88) with 100 mg/dL gives 0x80 on the day byte, 0x40
			// here, then 100.
			data[at + 5] = (zone & 0x1F) << 3 | r.value >> 8;
			data[at + 6] = r.value;
		}
		return data;
	}

	/** The strip goes in, then blood, then the result (or the error), then the strip comes out. */
	private void measure() {
		answer(0x33);
		if (errorNum >= 0) {
			answer(0x2C, errorNum);
			return;
		}
		answer(0x34);
		answer(0x36, bloodValue >> 8, bloodValue);
		// A strip is counted only when a result is given; the error path returns before this.
		usedStrips++;
		answer(0x35);
	}

	/** Sends [0xA2][cmd][data] after the air's delay, in as many frames as it takes. */
	private void answer(int cmd, int... data) {
		byte[] payload = new byte[data.length + 2];
		payload[0] = (byte) 0xA2;
		payload[1] = (byte) cmd;
		for (int i = 0; i < data.length; i++) {
			payload[i + 2] = (byte) data[i];
		}
		List<byte[]> frames = new ArrayList<>();
		// Up to 15 payload bytes fit one 20-byte frame. Beyond that, the first frame takes 15
		// bytes and each later one takes 0xA2 plus up to 14 more. The 17-byte status payload gives
		// count 2: type 0x11 with 15 bytes, then 0x10 with 0xA2 and 2. A packet of 19 records (137
		// bytes) gives 10 frames, 0x99 down to 0x90.
		if (payload.length <= 15) {
			frames.add(frame(0x00, payload, 0, payload.length));
		} else {
			// 20-byte frames: the first carries product and command, each later one the product byte again
			int count = 1 + (payload.length - 15 + 13) / 14;
			frames.add(frame((count - 1) << 4 | (count - 1), payload, 0, 15));
			for (int position = count - 2, from = 15; position >= 0; position--, from += 14) {
				byte[] part = new byte[Math.min(14, payload.length - from) + 1];
				part[0] = payload[0];
				System.arraycopy(payload, from, part, 1, part.length - 1);
				frames.add(frame((count - 1) << 4 | position, part, 0, part.length));
			}
		}
		for (byte[] frame : frames) {
			air.post(() -> {
				if (gatt != null) {
					// All frames share the one notify characteristic, so its value is set just
					// before each notification.
					notify.setValue(frame);
					phone.onCharacteristicChanged(gatt, notify);
				}
			});
		}
	}

	private byte[] frame(int type, byte[] payload, int from, int length) {
		byte[] frame = new byte[length + 5];
		frame[0] = (byte) 0xB0;
		// len is the payload length plus 2 (17 for a 15-byte payload). The checksum is the low
		// byte of the sum of the type, sequence and payload bytes.
		frame[1] = (byte) (length + 2);
		frame[2] = (byte) type;
		frame[3] = (byte) sequence;
		System.arraycopy(payload, from, frame, 4, length);
		int sum = 0;
		for (int i = 2; i < frame.length - 1; i++) {
			sum += frame[i];
		}
		frame[frame.length - 1] = (byte) sum;
		sequence = (sequence + 2) & 0xFF;
		return frame;
	}
}
