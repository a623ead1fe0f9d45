/*
 * Holds one blood glucose reading with its time, type, time tag, value and three tick-box ints. It
 * also carries the food, exercise, medication and insulin entries attached to the reading, plus a
 * note and voice attachment fields. The class is a plain bean with no logic: values go in through
 * the constructors or setters and come back unchanged, and the list getters hand out the stored
 * list itself. A client id and a server id sit side by side, and nothing here links or generates
 * them. It implements Serializable so a whole record can be passed as one serialized object.
 */
package com.ellelor.iglucopro.datebase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Data_TB_BGResult implements Serializable {


    /**
     * meaureTime  : 血糖测量时间   存UTC时间 long类型
     * iMeasureType : 测量类型    0:指血    1：控血
     * MeasureTimeTag  : 时间标签    0：早餐前 1：早餐后  2：午餐前 3：午餐后  4：晚餐前 5：晚餐后  6：睡觉时间  7:加餐
     * MeasureValue : 血糖值
     * TakeMedsStatus  : 是否用药标签  0：未打勾    1：已打勾
     * TakeInsulinStatus  : 是否用胰岛素标签   0：未打勾    1：已打勾
     * ExercisedStatus  : 是否运动标签   0：未打勾    1：已打勾
     */
    private String UserID = "";                                     // 用户ID
    /**
     * Starts as an empty string and stays so until setClientBgDataUUID is called; the same empty
     * default applies to the server id, user id and device fields.
     */
    private String ClientBgDataUUID = "";               // 本地数据UUID，编辑先标识
    private String ServiceBgDataUUID = "";             // 服务器返回的UUID,有值该数据被编辑过
    /**
     * A plain long with no unit handling here; whatever value the caller stores is returned
     * unchanged by getMeasureTime.
     */
    private long MeasureTime;                                   // 测量时间
    private int MeasureType;                                  // 测量类型
    private int MeasureTimeTag;                           // 测量时间标签
    /**
     * Kept as a float, unlike the int MeasureValue in Data_TB_OfflineData, so an int from there
     * widens to float on the way in, while going the other way needs an explicit cast that drops
     * the fraction.
     */
    private float MeasureValue;                                     // 血糖读数值
    private int TakeMedsStatus;                       // 是否服药标签
    private int TakeInsulinStatus;                        // 胰岛素标签
    private int ExercisedStatus;                                    // 是否运动标签
    private String DeviceType = "";                               // 设备信息
    private String mDeviceId = "";


    private String Note = "";    // 数据的备注
    /**
     * Has no initializer, so getVoiceAttach returns null until setVoiceAttach is called, unlike
     * the string and list fields, which start empty.
     */
    private List<String> VoiceAttach;


    /*
    * 语音  path 保存本地路径
    *      url  保存服务器路径
    * */
    private String VoiceAttachPath = "";
    private String VoiceAttachUrl = "";

    /**
     * Each list field starts as its own empty ArrayList, so a new record can be iterated without a
     * null check; a setter that is passed null puts the null back.
     */
    private ArrayList<Data_TB_RecordMeds> MedMaps = new ArrayList<>();//用药信息

    private ArrayList<Data_TB_Food> FoodDatas = new ArrayList<>();         //饮食信息


    private ArrayList<Data_TB_Exercised> Exerciseds = new ArrayList<>();   //运动信息

    private ArrayList<Data_TB_Medicine> medicines = new ArrayList<>();     //xin用药信息

    private ArrayList<Data_TB_Insulin> insulins = new ArrayList<>();      //xin胰岛素信息

    /**
     * Set only through the six-argument constructor or setCarb; otherwise it stays an empty
     * string.
     */
    private String carb = "";  //碳水的时candy类型


    public Data_TB_BGResult() {
        super();
    }

    /**
     * MeasureValue and ExercisedStatus are not assigned here, so both stay at 0 until their setters
     * are called.
     */
    public Data_TB_BGResult(long measureTime, int measureType, int takeMedsStatus, int takeInsulinStatus, String carb, int iMeasureTimeTag) {

        super();
        // Only these six fields are assigned; the id, note and device strings keep their empty
        // defaults and every attachment list stays empty.
        MeasureTime = measureTime;
        MeasureType = measureType;
        TakeMedsStatus = takeMedsStatus;
        TakeInsulinStatus = takeInsulinStatus;
        this.carb = carb;
        MeasureTimeTag = iMeasureTimeTag;
    }


    public String getCarb() {
        return carb;
    }

    public String getClientBgDataUUID() {
        return ClientBgDataUUID;
    }

    public String getDeviceType() {
        return DeviceType;
    }

    public int getExercisedStatus() {
        return ExercisedStatus;
    }

    /**
     * Returns the stored list, not a copy, so adding to it changes this record directly;
     * getFoodDatas and getMedMaps behave the same way.
     */
    public ArrayList<Data_TB_Exercised> getExerciseds() {
        return Exerciseds;
    }

    public ArrayList<Data_TB_Food> getFoodDatas() {
        return FoodDatas;
    }

    public long getMeasureTime() {
        return MeasureTime;
    }

    public int getMeasureTimeTag() {
        return MeasureTimeTag;
    }

    public int getMeasureType() {
        return MeasureType;
    }

    public float getMeasureValue() {
        return MeasureValue;
    }

    public ArrayList<Data_TB_RecordMeds> getMedMaps() {
        return MedMaps;
    }

    public String getNote() {
        return Note;
    }

    public String getServiceBgDataUUID() {
        return ServiceBgDataUUID;
    }

    public int getTakeInsulinStatus() {
        return TakeInsulinStatus;
    }

    public int getTakeMedsStatus() {
        return TakeMedsStatus;
    }

    public String getUserID() {
        return UserID;
    }

    public List<String> getVoiceAttach() {
        return VoiceAttach;
    }

    public String getVoiceAttachPath() {
        return VoiceAttachPath;
    }

    public String getVoiceAttachUrl() {
        return VoiceAttachUrl;
    }

    public String getmDeviceId() {
        return mDeviceId;
    }

    public void setCarb(String carb) {
        this.carb = carb;
    }

    public void setClientBgDataUUID(String clientBgDataUUID) {
        ClientBgDataUUID = clientBgDataUUID;
    }

    public void setDeviceType(String deviceType) {
        DeviceType = deviceType;
    }

    public void setExercisedStatus(int exercisedStatus) {
        ExercisedStatus = exercisedStatus;
    }

    /**
     * Keeps the caller's list by reference, so later changes the caller makes to that list are
     * visible through getExerciseds.
     */
    public void setExerciseds(ArrayList<Data_TB_Exercised> exerciseds) {
        Exerciseds = exerciseds;
    }

    public void setFoodDatas(ArrayList<Data_TB_Food> foodDatas) {
        FoodDatas = foodDatas;
    }

    public void setInsulins(ArrayList<Data_TB_Insulin> insulins) {
        this.insulins = insulins;
    }

    public void setMeasureTime(long measureTime) {
        MeasureTime = measureTime;
    }

    public void setMeasureTimeTag(int measureTimeTag) {
        MeasureTimeTag = measureTimeTag;
    }

    public void setMeasureType(int measureType) {
        MeasureType = measureType;
    }

    public void setMeasureValue(float measureValue) {
        MeasureValue = measureValue;
    }

    public void setMedMaps(ArrayList<Data_TB_RecordMeds> medMaps) {
        MedMaps = medMaps;
    }

    public void setMedicines(ArrayList<Data_TB_Medicine> medicines) {
        this.medicines = medicines;
    }

    public void setNote(String note) {
        Note = note;
    }

    public void setServiceBgDataUUID(String serviceBgDataUUID) {
        ServiceBgDataUUID = serviceBgDataUUID;
    }

    public void setTakeInsulinStatus(int takeInsulinStatus) {
        TakeInsulinStatus = takeInsulinStatus;
    }

    public void setTakeMedsStatus(int takeMedsStatus) {
        TakeMedsStatus = takeMedsStatus;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }

    public void setVoiceAttach(List<String> voiceAttach) {
        VoiceAttach = voiceAttach;
    }

    public void setVoiceAttachPath(String voiceAttachPath) {
        VoiceAttachPath = voiceAttachPath;
    }

    public void setVoiceAttachUrl(String voiceAttachUrl) {
        VoiceAttachUrl = voiceAttachUrl;
    }

    public void setmDeviceId(String mDeviceId) {
        this.mDeviceId = mDeviceId;
    }
}
