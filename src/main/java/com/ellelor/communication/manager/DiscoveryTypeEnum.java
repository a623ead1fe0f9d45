package com.ellelor.communication.manager;

/**
 * Enum for the type of the device you want to browse; each type carries the
 * connection type used to discover it.
 */
public enum DiscoveryTypeEnum {

	/** type all */
	All(DiscoveryManager.DiscoveryType.MIX),
    /** type AM3 */
    AM3(DiscoveryManager.DiscoveryType.BLE),
    /** type AM3S */
    AM3S(DiscoveryManager.DiscoveryType.BLE),
    /** type AM4 */
    AM4(DiscoveryManager.DiscoveryType.BLE),
    /** type HS4 */
    HS4(DiscoveryManager.DiscoveryType.BLE),
    /** type HS4S */
    HS4S(DiscoveryManager.DiscoveryType.BLE_IF_SUPPORT),
    /** type HS2 */
    HS2(DiscoveryManager.DiscoveryType.BLE),
    /** type HS3 */
    HS3(DiscoveryManager.DiscoveryType.BT),
    /** type HS5-WIFI */
    HS5_WIFI(DiscoveryManager.DiscoveryType.WIFI),
    /** type HS5-BT */
    HS5_BT(DiscoveryManager.DiscoveryType.BT),
    /** type BP3L */
    BP3L(DiscoveryManager.DiscoveryType.BLE),
    /** type FDIR_V3 */
    FDIR_V3(DiscoveryManager.DiscoveryType.BLE),
    /** type BP550BT */
    BP550BT(DiscoveryManager.DiscoveryType.BLE),
    /** type KD926 */
    KD926(DiscoveryManager.DiscoveryType.BLE),
    /** type KD723 */
    KD723(DiscoveryManager.DiscoveryType.BLE),
    /** type ABPM */
    ABPM(DiscoveryManager.DiscoveryType.BLE),
    /** type BP5S */
    BP5S(DiscoveryManager.DiscoveryType.BLE),
    /** type BP3M cable */
    BP3M(DiscoveryManager.DiscoveryType.USB),
    /** type BP7S */
    BP7S(DiscoveryManager.DiscoveryType.BLE_IF_SUPPORT),
    /** type BP5 */
    BP5(DiscoveryManager.DiscoveryType.BT),
    /** type BP7 */
    BP7(DiscoveryManager.DiscoveryType.BT),
    /** type BG5 */
    BG5(DiscoveryManager.DiscoveryType.BT),
    /** type BG5S */
    BG5S(DiscoveryManager.DiscoveryType.BLE),
    /** type CBP */
    CBP(DiscoveryManager.DiscoveryType.BLE),
    /** type CBG */
    CBG(DiscoveryManager.DiscoveryType.BLE),
    /** type CPO */
    CPO(DiscoveryManager.DiscoveryType.BLE),
    /** type CHS */
    CHS(DiscoveryManager.DiscoveryType.BLE),
    /** type CBS */
    CBS(DiscoveryManager.DiscoveryType.BLE),
    /** type TS28B */
    TS28B(DiscoveryManager.DiscoveryType.BLE),
    /** type PO3 */
    PO3(DiscoveryManager.DiscoveryType.BLE),
    /** type ECG3 */
    ECG3(DiscoveryManager.DiscoveryType.BLE),
    /** type ECG3 cable */
    ECG3USB(DiscoveryManager.DiscoveryType.USB);
	
	/**
	 * Fixed per constant at declaration, and several types share one value (HS5_WIFI is WIFI,
	 * HS5_BT is BT). All is the only MIX entry. DeviceModelEnum copies this value into its own
	 * connectionType when its constants are built, so changing a type here changes the matching
	 * model's connection type too.
	 */
	DiscoveryManager.DiscoveryType connectionType;

	/**
	 * Enum constructor. The connection type is the only data a discovery type carries, and nothing
	 * here changes it afterwards.
	 */
	DiscoveryTypeEnum(DiscoveryManager.DiscoveryType connectionType) {
		this.connectionType = connectionType;
	}
}
