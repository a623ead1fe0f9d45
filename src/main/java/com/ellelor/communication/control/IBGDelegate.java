/*
 * Commands for a BG5 glucose meter. Every method returns nothing, so a call's outcome is known
 * only from the action that later arrives on the client callback. After startMeasure, the
 * measurement's progress also arrives as further actions rather than as return values.
 */
package com.ellelor.communication.control;

/**
 * The BG5 glucose meter as the app drives it. Each call is answered by an action on the client
 * callback: action_set_time, action_set_unit, action_battery_bg, action_set_bottle_message_success,
 * action_historicaldata_bg, action_delete_historical_data, action_start_measure; the meter then
 * reports action_measure_strip_in, action_measure_get_blood, action_value_bg,
 * action_measure_strip_out or action_measure_error.
 */
public interface IBGDelegate {

	/** Sets the meter's clock to the phone's local time. */
	void setTime();

	/** 1 mmol/L, 2 mg/dL. */
	void setUnit(int unit);

	void getBattery();

	/**
	 * @param stripType 1 GOD, 2 GDH
	 * @param measureType 1 blood, 2 control solution
	 * @param qrCode the strip bottle's code, "" for the meter's own table of that strip type
	 * @param stripNum strips left in the bottle
	 * @param overDate the bottle's expiry, yyyy-MM-dd
	 */
	void setBottleMessageWithInfo(int stripType, int measureType, String qrCode, int stripNum, String overDate);

	void getOfflineData();

	void deleteOfflineData();

	/** 1 blood, 2 control solution. */
	void startMeasure(int measureType);
}
