package com.ellelor.communication.manager;

/**
 * Enum for the type of the device you want to browse; each type carries the
 * connection type used to discover it.
 */
public enum DiscoveryTypeEnum {

	/** type all */
	All(ConnectionTypes.ConnectionType.MIX),
    /** type AM3 */
    AM3(ConnectionTypes.ConnectionType.BLE),
    /** type AM3S */
    AM3S(ConnectionTypes.ConnectionType.BLE),
    /** type AM4 */
    AM4(ConnectionTypes.ConnectionType.BLE),
    /** type HS4 */
    HS4(ConnectionTypes.ConnectionType.BLE),
    /** type HS4S */
    HS4S(ConnectionTypes.ConnectionType.BLE_IF_SUPPORT),
    /** type HS2 */
    HS2(ConnectionTypes.ConnectionType.BLE),
    /** type HS3 */
    HS3(ConnectionTypes.ConnectionType.BT),
    /** type HS5-WIFI */
    HS5_WIFI(ConnectionTypes.ConnectionType.WIFI),
    /** type HS5-BT */
    HS5_BT(ConnectionTypes.ConnectionType.BT),
    /** type BP3L */
    BP3L(ConnectionTypes.ConnectionType.BLE),
    /** type FDIR_V3 */
    FDIR_V3(ConnectionTypes.ConnectionType.BLE),
    /** type BP550BT */
    BP550BT(ConnectionTypes.ConnectionType.BLE),
    /** type KD926 */
    KD926(ConnectionTypes.ConnectionType.BLE),
    /** type KD723 */
    KD723(ConnectionTypes.ConnectionType.BLE),
    /** type ABPM */
    ABPM(ConnectionTypes.ConnectionType.BLE),
    /** type BP5S */
    BP5S(ConnectionTypes.ConnectionType.BLE),
    /** type BP3M cable */
    BP3M(ConnectionTypes.ConnectionType.USB),
    /** type BP7S */
    BP7S(ConnectionTypes.ConnectionType.BLE_IF_SUPPORT),
    /** type BP5 */
    BP5(ConnectionTypes.ConnectionType.BT),
    /** type BP7 */
    BP7(ConnectionTypes.ConnectionType.BT),
    /** type BG5 */
    BG5(ConnectionTypes.ConnectionType.BT),
    /** type BG5S */
    BG5S(ConnectionTypes.ConnectionType.BLE),
    /** type CBP */
    CBP(ConnectionTypes.ConnectionType.BLE),
    /** type CBG */
    CBG(ConnectionTypes.ConnectionType.BLE),
    /** type CPO */
    CPO(ConnectionTypes.ConnectionType.BLE),
    /** type CHS */
    CHS(ConnectionTypes.ConnectionType.BLE),
    /** type CBS */
    CBS(ConnectionTypes.ConnectionType.BLE),
    /** type TS28B */
    TS28B(ConnectionTypes.ConnectionType.BLE),
    /** type PO3 */
    PO3(ConnectionTypes.ConnectionType.BLE),
    /** type ECG3 */
    ECG3(ConnectionTypes.ConnectionType.BLE),
    /** type ECG3 cable */
    ECG3USB(ConnectionTypes.ConnectionType.USB);
	
	/**
	 * Fixed per constant at declaration, and several types share one value (HS5_WIFI is WIFI,
	 * HS5_BT is BT). All is the only MIX entry. DeviceModelEnum copies this value into its own
	 * connectionType when its constants are built, so changing a type here changes the matching
	 * model's connection type too.
	 */
	ConnectionTypes.ConnectionType connectionType;

	/**
	 * Enum constructor. The connection type is the only data a discovery type carries, and nothing
	 * here changes it afterwards.
	 */
	DiscoveryTypeEnum(ConnectionTypes.ConnectionType connectionType) {
		this.connectionType = connectionType;
	}
}
