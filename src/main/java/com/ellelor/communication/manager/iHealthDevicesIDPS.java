/*
 * Key names for the manufacturer-data map handed to the scan and connection-state callbacks, one
 * constant per identity field of a device.
 */
package com.ellelor.communication.manager;

public class iHealthDevicesIDPS {

	public static final String MSG_IHEALTH_DEVICE_IDPS = "msg.idps.";

	public static final String SYSTEMID = "systemid";

	public static final String MODENUMBER = "modenumber";

	public static final String SERIALNUMBER = "serialnumber";

	public static final String FIRMWAREVERSION = "firmwareversion";

	public static final String HARDWAREVERSION = "hardwareversion";

	public static final String BLEFIRMWAREVERSION = "blefirmwareversion";

	/**
	 * The stored key is the string "manufacture", so look it up through this constant.
	 */
	public static final String MANUFACTURER = "manufacture";

	public static final String REGULATORYCERTIFICATION = "regulatorycertification";

	public static final String PROTOCOLSTRING = "protocolstring";

	public static final String ACCESSORYNAME = "accessoryname";

}
