/*
 * A mutable holder with one getter and one setter per field and no checks. Every field stays null
 * until it is set.
 */
package com.ellelor.communication.utils;

/**
 * A device's identity as it reports it (protocol string, name, versions, maker, model, serial),
 * plus the name, IP and type of a WiFi device.
 */
public class IDPS {

	/**
	 * Stored as given; a null passed to a setter is kept as null.
	 */
	private String protoclString;
	private String accessoryName;
	private String accessoryFirmwareVersion;
	private String accessoryHardwareVersion;
	private String accessoryManufaturer;
	private String accessoryModelNumber;
	private String accessorySerialNumber;
	/**
	 * The three device fields are independent of the accessory fields. Nothing sets one group from
	 * the other.
	 */
	private String deviceName;
	private String deviceIP;
	private String deviceType;

	/**
	 * The accessors follow the field spellings, so callers must write getProtoclString and
	 * getAccessoryManufaturer as spelled.
	 */
	public String getProtoclString() { return protoclString; }
	public void setProtoclString(String protoclString) { this.protoclString = protoclString; }
	public String getAccessoryName() { return accessoryName; }
	public void setAccessoryName(String accessoryName) { this.accessoryName = accessoryName; }
	public String getAccessoryFirmwareVersion() { return accessoryFirmwareVersion; }
	public void setAccessoryFirmwareVersion(String version) { this.accessoryFirmwareVersion = version; }
	public String getAccessoryHardwareVersion() { return accessoryHardwareVersion; }
	public void setAccessoryHardwareVersion(String version) { this.accessoryHardwareVersion = version; }
	public String getAccessoryManufaturer() { return accessoryManufaturer; }
	public void setAccessoryManufaturer(String manufaturer) { this.accessoryManufaturer = manufaturer; }
	public String getAccessoryModelNumber() { return accessoryModelNumber; }
	public void setAccessoryModelNumber(String modelNumber) { this.accessoryModelNumber = modelNumber; }
	public String getAccessorySerialNumber() { return accessorySerialNumber; }
	public void setAccessorySerialNumber(String serialNumber) { this.accessorySerialNumber = serialNumber; }
	public String getDeviceName() { return deviceName; }
	public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
	public String getDeviceIP() { return deviceIP; }
	public void setDeviceIP(String deviceIP) { this.deviceIP = deviceIP; }
	public String getDeviceType() { return deviceType; }
	public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
}
