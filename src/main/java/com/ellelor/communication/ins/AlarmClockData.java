/*
 * Serializable holder for one alarm: an id, hour and minute, enabled and repeat flags, and a week
 * byte, exposed only through getters and setters with no range checks.
 */
package com.ellelor.communication.ins;

import java.io.Serializable;

public class AlarmClockData implements Serializable {
	private int alarmId;
	private int hour;
	private int minute;
	private boolean open;
	private boolean repeat;
	private byte week;

	public AlarmClockData() {
		super();
	}

	/**
	 * Takes repeat before week and open, an order that differs from the field order, so positional
	 * calls must follow this signature.
	 */
	public AlarmClockData(int alarmId, int hour, int minute, boolean repeat,
			byte week, boolean open) {
		super();
		this.alarmId = alarmId;
		this.hour = hour;
		this.minute = minute;
		this.repeat = repeat;
		this.week = week;
		this.open = open;
	}

	public int getHour() {
		return hour;
	}

	/**
	 * The accessors for alarmId and minute are named getId/setId and getMin/setMin.
	 */
	public int getId() {
		return alarmId;
	}

	public int getMin() {
		return minute;
	}

	public byte getWeek() {
		return week;
	}

	public boolean isOpen() {
		return open;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public void setId(int alarmId) {
		this.alarmId = alarmId;
	}

	public void setMin(int minute) {
		this.minute = minute;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public void setWeek(byte week) {
		this.week = week;
	}
}
