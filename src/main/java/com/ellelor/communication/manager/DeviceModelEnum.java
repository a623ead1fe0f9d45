/*
 * Maps a scanned device to one of the known models, either from its advertised name alone or from
 * its service UUID plus name. Each constant bundles the discovery type, the connection type copied
 * from that discovery type, a model name string and a one-bit mask. Both lookups test substrings
 * in a fixed order, and the first match wins, so reordering checks changes results. Anything
 * unmatched, or null input, yields UNNKOWN.
 */
package com.ellelor.communication.manager;

import java.util.Map;

enum DeviceModelEnum {
	/**
	 * Returned for null input or no match; its zero mask sets no bit.
	 */
	UNNKOWN(DiscoveryTypeEnum.All , "" ,0x0L),

	/**
	 * Every mask below is a distinct power of two, so masks of several models can be OR-ed into
	 * one long without overlap.
	 */
	DAM3(DiscoveryTypeEnum.AM3 , "AM3" , 1L),
	DAM3S(DiscoveryTypeEnum.AM3S , "AM3S" , 2L),
	DAM4(DiscoveryTypeEnum.AM4 , "AM4" , 4L),
    DHS4(DiscoveryTypeEnum.HS4 , "HS4" , 16L),
    DHS4S(DiscoveryTypeEnum.HS4S , "HS4S" , 268435456L),
	DHS2(DiscoveryTypeEnum.HS2 , "HS2" , 131072L),
	DHS3(DiscoveryTypeEnum.HS3 , "HS3" , 134217728L),
	DHS5_WIFI(DiscoveryTypeEnum.HS5_WIFI , "HS5" , 1073741824L),
	DHS5_BT(DiscoveryTypeEnum.HS5_BT , "HS5BT" , 536870912L),
    DBP3L(DiscoveryTypeEnum.BP3L , "BP3L" , 32L),
    DFDIR_V3(DiscoveryTypeEnum.FDIR_V3 , "FDIR-V3" , 64L),
	DBP550BT(DiscoveryTypeEnum.BP550BT , "KN-550BT" , 128L),
	DKD926(DiscoveryTypeEnum.KD926 , "KD-926" , 256L),
	DKD723(DiscoveryTypeEnum.KD723 , "KD-723" , 512L),
	DABPM(DiscoveryTypeEnum.ABPM , "ABP100" , 1024L),
	DBP5S(DiscoveryTypeEnum.BP5S , "BP5S" , 262144L),
	
	DBP3M(DiscoveryTypeEnum.BP3M , "BP3M" , 8388608L),
	DBP7S(DiscoveryTypeEnum.BP7S , "BP7S" , 16777216L),
	DBP5(DiscoveryTypeEnum.BP5 , "BP5", 33554432L),
	DBP7(DiscoveryTypeEnum.BP7, "BP7", 67108864L),
	/**
	 * This mask is 2^32, beyond int range, which is why masks are long.
	 */
	DBG5(DiscoveryTypeEnum.BG5 , "BG5", 4294967296L),
	DBG5S(DiscoveryTypeEnum.BG5S, "BG5S", 4096L),
	
	DCBP(DiscoveryTypeEnum.CBP , "CBP" , 2048L),
	DCBG(DiscoveryTypeEnum.CBG , "CBG" , 8192L),
	DCPO(DiscoveryTypeEnum.CPO , "CPO" , 16384L),
	DCHS(DiscoveryTypeEnum.CHS , "CHS" , 32768L),
	DCBS(DiscoveryTypeEnum.CBS , "CBS" , 65536L),
	DTS28B(DiscoveryTypeEnum.TS28B , "TS28B" , 524288L),
	DPO3(DiscoveryTypeEnum.PO3 , "PO3" , 8L),
	DECG3(DiscoveryTypeEnum.ECG3 , "ECG3" , 1048576L),
	DECG3_USB(DiscoveryTypeEnum.ECG3USB , "ECGUSB" , 2097152L);
	
	DiscoveryTypeEnum discoveryType ;
	DiscoveryManager.DiscoveryType connectionType ;
	String modelName ;
	// bit flag identifying the model
	long typeMask ;

	DeviceModelEnum(DiscoveryTypeEnum discoveryType , String modelName , long typeMask) {
		this.discoveryType = discoveryType ;
		// Cached from the discovery type so callers read a model's connection type without going
		// through discoveryType.
		this.connectionType = discoveryType.connectionType;
		this.modelName = modelName ;
		this.typeMask = typeMask ;
	}

	public static DeviceModelEnum fromDeviceName(String name) {
		if (name == null) {
			return UNNKOWN;
		}


		// The AM3S exclusion lets a name such as "AM3S 01", which also contains "AM3", fall
		// through to the DAM3S test.
		if (name.contains("Activity Monitor")||(name.contains("AM3")&&!name.contains("AM3S"))) {
			return DeviceModelEnum.DAM3;
		}
		
		if(name.contains("AM3S")){
			return DeviceModelEnum.DAM3S ;
		}
		
		if(name.contains("AM4")){
			return DeviceModelEnum.DAM4 ;
		}

		if(name.contains("BP3L")){
			return DeviceModelEnum.DBP3L ;
		}

		if(name.contains("BP5S")){
			return DeviceModelEnum.DBP5S ;
		}

		// As with AM3, names containing "HS4S" skip this and reach the HS4S test further down.
		if (name.contains("Body Scale")||(name.contains("HS4")&&!name.contains("HS4S"))) {
			return DeviceModelEnum.DHS4;
		}

		if (name.contains("Pulse Oximeter") || name.contains("PO3")) {
			return DeviceModelEnum.DPO3;
		}

		// Bare digit substrings match anywhere in the name, so any name containing "550" that got
		// past the earlier tests is classed as DBP550BT.
		if (name.contains("550")) {
			return DBP550BT;
		}

		if (name.contains("FDTH")) {
			return DFDIR_V3;
		}

		if(name.contains("926")){
			return DKD926 ;
		}
		
		if(name.contains("723")){
			return DKD723 ;
		}
		
		if(name.contains("BP Monitor")){
			return DABPM ;
		}
		
		if(name.contains("BG5S")){
			return DeviceModelEnum.DBG5S;
		}

		if(name.contains("HS2")){
			return DeviceModelEnum.DHS2 ;
		}
		
		if(name.contains("BG5")){
			return DeviceModelEnum.DBG5 ;
		}
		
		if(name.contains("BP5")){
			return DeviceModelEnum.DBP5 ;
		}
		
		if(name.contains("BP7S")){
			return DeviceModelEnum.DBP7S ;
		}
		
		if(name.contains("BP7")){
			return DeviceModelEnum.DBP7 ;
		}
		
		// Requires the full quoted text, so a name holding only "HS3" does not match here.
		if(name.contains("iHealth HS3")){
			return DeviceModelEnum.DHS3 ;
		}

		if(name.contains("HS4S")){
			return DHS4S;
		}

		if(name.contains("iHealth HS5")){
			return DHS5_BT;
		}
		
		if(name.contains("926")){
			return DKD926 ;
		}
		
		if(name.contains("723")){
			return DKD723 ;
		}
		
		if(name.contains("BP Monitor")){
			return DABPM ;
		}
		
		if(name.contains("ECG3")){
			return DECG3 ;
		}

		return UNNKOWN ;
	}

	/**
	 * The UUID decides the model; the name, and for one UUID the extra map, only separate models
	 * that share a service. A null name or uuid returns UNNKOWN.
	 */
	public static DeviceModelEnum fromNameAndUuid(String name ,String uuid ,Map<String,Object> extra) {
		if (name == null || uuid == null) {
			return UNNKOWN;
		}

		// If the name matches neither text, control falls through to the later UUID tests rather
		// than returning.
		if (uuid.contains("00001809-0000-1000-8000-00805f9b34fb")){
			if (name.contains("TS28B") || name.contains("AViTA_Device")) {
				return DTS28B;
			}
		}


		// Unlike the branch above, an unmatched name ends the search here with UNNKOWN.
		if(uuid.contains("636f6d2e-6a69-7561-6e2e-425753563031")) {
			if(name.contains("Body Scale")){
				return DHS4 ;
			}

			if(name.contains("HS4S")){
				return DHS4S ;
			}

			return UNNKOWN ;
		}

		if(uuid.contains("636f6d2e-6a69-7561-6e2e-425753563032")){
			return DHS2 ;
		}

		if (uuid.contains("636f6d2e-6a69-7561-6e2e-425042563130")) {
			return DABPM;
		}

		if (uuid.contains("0000ff70-0000-1000-8000-00805f9b34fb") || uuid.contains("636f6d2e-6a69-7561-6e2e-504f56313100")) {
			return DPO3;
		}

		if(uuid.contains("0000180d-0000-1000-8000-00805f9b34fb")||uuid.contains("636f6d2e-6a69-7561-6e2e-414d56313000")){
			return DAM3;
		}

		if(uuid.contains("636f6d2e-6a69-7561-6e2e-414d56313100")) {
			return DAM3S ;
		}

		if(uuid.contains("636f6d2e-6a69-7561-6e2e-414d56313200")) {
			return DAM4 ;
		}

		if(uuid.contains("636f6d2e-6a69-7561-6e2e-425056323400")) {
			return DBP3L ;
		}

		if(uuid.contains("636f6d2e-6a69-7561-6e2e-425056323500")) {
			return DBP5S ;
		}

		if (uuid.contains("636f6d2e-6a69-7561-6e2e-425041563231")) {
			return DeviceModelEnum.DBP550BT;
		}

		// Several models share this service, so the name picks among them, and an unrecognised
		// name gives UNNKOWN.
		if(uuid.contains("636f6d2e-6a69-7561-6e2e-425041563130")){
			if(name != null){
				if(name.contains("926")){
					return DKD926 ;
				}
				if(name.contains("723")){
					return DKD723 ;
				}
				if (name.contains("550")) {
					return DBP550BT;
				}
				if (name.contains("BP7S")) {
					return DBP7S;
				}
			}
			return UNNKOWN ;
		}

		if (uuid.contains("636f6d2e-6a69-7561-6e2e-424c45303100")) {
			return DFDIR_V3;
		}

		// extra must be non-null when this branch is reached. For name "Monitor" with a
		// "modenumber" entry of "KD-723", the name tests fail, the entry matches "723", and DKD723
		// is returned. Otherwise the result is DCBP.
		if (uuid.contains("00001810-0000-1000-8000-00805f9b34fb")) {
			if (name != null) {
				if (name.contains("926")) {
					return DKD926;
				}
				if (name.contains("723")) {
					return DKD723;
				}
			}

			if (extra.get("modenumber") != null) {
				if (extra.get("modenumber").toString().contains("926")) {
					return DKD926;
				}
				if (extra.get("modenumber").toString().contains("723")) {
					return DKD723;
				}
			}
			return DeviceModelEnum.DCBP;
		}

		if(uuid.contains("636f6d2e-6a69-7561-6e2e-424756343200")){
			return DeviceModelEnum.DBG5S ;
		}
		
		if(uuid.contains("00001808-0000-1000-8000-00805f9b34fb")){
			return DeviceModelEnum.DCBG ;
		}
		
		if(uuid.contains("00001822-0000-1000-8000-00805f9b34fb")){
			return DCPO ;
		}
		
		if(uuid.contains("0000181d-0000-1000-8000-00805f9b34fb")){
			return DCHS ;
		}
		
		if(uuid.contains("0000181b-0000-1000-8000-00805f9b34fb")){
			return DCBS ;
		}

		if(uuid.contains("636f6d2e-6a69-7561-6e2e-454347563130")){
			return DECG3 ;
		}
		
		// Reached when no known UUID substring is present.
		return UNNKOWN ;
	}
}
