/*
 * Holds one exercise entry tied to a blood glucose record through the BGDataID string, with client
 * and server ids, a user id, name, duration, intensity, start time and two int flags. Linking
 * works only by storing the same id string, not by holding an object reference. It is a
 * Serializable bean with no logic.
 */
package com.ellelor.iglucopro.datebase;

import java.io.Serializable;

public class Data_TB_Exercised implements Serializable {



    /**
     *
     BGDataID  属于那个BG数据  通过这个字段 可以判断哪些运动数据属于这个数据 （本地生成）
     ClientExercisedDataUUID 本地产生 客户端唯一标示
     ServiceExercisedDataUUID服务器返回  服务端唯一标示
     UserID  用户ID
     IsActive  是否生效  默认0 可以被服务端删除 0 --未被删除  1--已被删除
     Name 运动名称   这个是自己设置的
     Duration  运动时长
     Intensity  运动类型
     StartDateTime  运动开始时间
     Status  是否在运动标签上  0 --未 1 --在
     bgDataID  生成bg时候生成 绑定

     先插入bg数据  然后循环插入运动  如果运动数据不新增和不修改运动数据  就还是用bgDataID  如果新增运动  直接update bg 把运动关联进去
     */

    private String BGDataID;
    /**
     * The id fields have no initializer, so they read null until set; only Name starts as an empty
     * string.
     */
    private String ClientExercisedDataUUID;
    private String ServiceExercisedDataUUID;
    private String UserID;
    /**
     * IsActive and Status are separate ints, both 0 by default, and their setters accept any
     * value.
     */
    private int IsActive;
    private String Name = "";
    private int Duration;
    private int Intensity;
    /**
     * A plain long copied in and out unchanged; no unit or zone handling happens here.
     */
    private long StartDateTime;
    private int Status;
    public String getBGDataID() {
        return BGDataID;
    }
    public String getClientExercisedDataUUID() {
        return ClientExercisedDataUUID;
    }
    public int getDuration() {
        return Duration;
    }
    public int getIntensity() {
        return Intensity;
    }
    public int getIsActive() {
        return IsActive;
    }
    public String getName() {
        return Name;
    }
    public String getServiceExercisedDataUUID() {
        return ServiceExercisedDataUUID;
    }
    public long getStartDateTime() {
        return StartDateTime;
    }

    public int getStatus() {
        return Status;
    }
    public String getUserID() {
        return UserID;
    }
    /**
     * Stores the given string as is, null included, and getBGDataID returns exactly that value.
     */
    public void setBGDataID(String bgDataID) {
        BGDataID = bgDataID;
    }
    public void setClientExercisedDataUUID(String clientExercisedDataUUID) {
        ClientExercisedDataUUID = clientExercisedDataUUID;
    }
    public void setDuration(int duration) {
        Duration = duration;
    }
    public void setIntensity(int intensity) {
        Intensity = intensity;
    }
    public void setIsActive(int isActive) {
        IsActive = isActive;
    }
    public void setName(String name) {
        Name = name;
    }
    public void setServiceExercisedDataUUID(String serviceExercisedDataUUID) {
        ServiceExercisedDataUUID = serviceExercisedDataUUID;
    }
    public void setStartDateTime(long startDateTime) {
        StartDateTime = startDateTime;
    }
    public void setStatus(int status) {
        Status = status;
    }
    public void setUserID(String userID) {
        UserID = userID;
    }

}
