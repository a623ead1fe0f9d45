/*
 * Holds one reminder's settings as a Serializable object for NotificationService: the alarm time,
 * an encoded repeat-day code, a tone index, and text choices with 0/1 switches. The defaults are
 * 7:00, tone 0, plan check on, and custom text and medicine text off. The long constructor does
 * not set the hour or minute, so those stay at 7:00 unless the setters change them.
 */
package com.ellelor.iglucopro.activity.more.util;

import java.io.Serializable;
import java.util.List;

public class ReminderDataClass implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized forms readable after compatible class changes,
     * instead of relying on a computed one.
     */
    private static final long serialVersionUID = 1L;

    private String iHealthCloudID = "";
    private long alarmDate;
    /**
     * alarmHour and alarmMin are what the firing check reads.
     */
    private int alarmHour = 7;
    private int alarmMin = 0;
    /**
     * Decoded by Method.getIntArraySelected into day flags indexed from Sunday; 0 and 10000000
     * make the service skip the check.
     */
    private int isRepeat;

    /**
     * Picks one of the ten tones (0 to 9) and is also the suffix of the notification channel id;
     * other values play tone 0.
     */
    private int alarmMusic = 0;

    private List<Integer> flag_plan_times;

    /**
     * Appended to the reminder text when isTakeMedicine is 1.
     */
    private String Take_Medicines = "";

    /**
     * Used as the whole reminder text when isCreat_My_Own is 1.
     */
    private String Create_My_Own = "";

    /**
     * These switches are compared against 1, so any other value counts as off.
     */
    private int isCreat_My_Own = 0;
    private int isCheckPlan = 1;
    private int isTakeMedicine = 0;

    public ReminderDataClass() {
        super();
    }

    public ReminderDataClass(String iHealthCloudID, int isRepeat, long alarmDate,
                             int alarmMusic, List<Integer> flag_plan_times,
                             String take_Medicines, String create_My_Own,
                             int isCreat_My_Own, int isCheckPlan, int isTakeMedicine) {
        this.iHealthCloudID = iHealthCloudID;
        this.isRepeat = isRepeat;
        this.alarmDate = alarmDate;
        this.alarmMusic = alarmMusic;
        this.flag_plan_times = flag_plan_times;
        Take_Medicines = take_Medicines;
        Create_My_Own = create_My_Own;
        this.isCreat_My_Own = isCreat_My_Own;
        this.isCheckPlan = isCheckPlan;
        this.isTakeMedicine = isTakeMedicine;
    }



    public long getAlarmDate() {
        return alarmDate;
    }

    public int getAlarmHour() {
        return alarmHour;
    }

    public int getAlarmMin() {
        return alarmMin;
    }

    public int getAlarmMusic() {
        return alarmMusic;
    }

    public String getCreate_My_Own() {
        return Create_My_Own;
    }

    public List<Integer> getFlag_plan_times() {
        return flag_plan_times;
    }

    public int getIsCheckPlan() {
        return isCheckPlan;
    }

    public int getIsCreat_My_Own() {
        return isCreat_My_Own;
    }

    public int getIsRepeat() {
        return isRepeat;
    }

    public int getIsTakeMedicine() {
        return isTakeMedicine;
    }

    public String getTake_Medicines() {
        return Take_Medicines;
    }

    public String getiHealthCloudID() {
        return iHealthCloudID;
    }

    public void setAlarmDate(long alarmDate) {
        this.alarmDate = alarmDate;
    }

    public void setAlarmHour(int alarmHour) {
        this.alarmHour = alarmHour;
    }

    public void setAlarmMin(int alarmMin) {
        this.alarmMin = alarmMin;
    }

    public void setAlarmMusic(int alarmMusic) {
        this.alarmMusic = alarmMusic;
    }

    public void setCreate_My_Own(String create_My_Own) {
        Create_My_Own = create_My_Own;
    }

    public void setFlag_plan_times(List<Integer> flag_plan_times) {
        this.flag_plan_times = flag_plan_times;
    }

    public void setIsCheckPlan(int isCheckPlan) {
        this.isCheckPlan = isCheckPlan;
    }

    public void setIsCreat_My_Own(int isCreat_My_Own) {
        this.isCreat_My_Own = isCreat_My_Own;
    }

    public void setIsRepeat(int isRepeat) {
        this.isRepeat = isRepeat;
    }

    public void setIsTakeMedicine(int isTakeMedicine) {
        this.isTakeMedicine = isTakeMedicine;
    }

    public void setTake_Medicines(String take_Medicines) {
        Take_Medicines = take_Medicines;
    }

    public void setiHealthCloudID(String iHealthCloudID) {
        this.iHealthCloudID = iHealthCloudID;
    }


}
