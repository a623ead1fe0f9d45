/*
 * Holds one food entry attached to a blood glucose record through BgDataId, with client and server
 * ids, a user id, photo path and URL fields, a name, a carb weight, a timestamp and a status int.
 * The strings start empty, FoodUrl starts as an empty list, and IsActive starts at 1 while Status
 * and ts start at 0. It is a Serializable bean with no logic.
 */
package com.ellelor.iglucopro.datebase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Data_TB_Food implements Serializable {

    /**
     * 存饮食信息的字段 DeviceType_BGResultglucose_Food
     * <p/>
     * 本地存递归后台的UUID  ClientFoodDataUUID ![NotNull]
     * 后台返回的      ServiceFoodDataUUID
     * 对应Glucose的 ClientBgDataUUID 或者 ServiceBgDataUUID
     * 用户ID UserId
     * 饮食照片的路径  FoodPath
     * 饮食照片的URL    FoodUrl
     * 是否生效         IsActive
     * 食物的名字       FoodName
     * 食物的含碳量      FoodWeight
     * 编辑的时间戳    ts
     * <p/>
     * S:status
     * S: 0 新增 1 更新  2  上传中 3  上次成功  4  从后台删除
     */

    private String ClientFoodDataUUID = "";
    private String ServiceFoodDataUUID = "";
    private String BgDataId = "";
    private String UserId = "";
    /**
     * FoodUrl is a list of strings while Url is a single string; they are separate fields, and
     * nothing here copies one into the other.
     */
    private List<String> FoodUrl = new ArrayList<>();
    private String FoodPath = "";
    /**
     * Defaults to 1, unlike the IsActive int in Data_TB_Exercised, which defaults to 0.
     */
    private int IsActive = 1;
    private String FoodName = "";

    private String Url = "";


    /**
     * Held as a whole int, so a fractional weight has to be rounded or truncated by the caller
     * before it is stored.
     */
    private int FoodWeight = 0;

    /**
     * A long that defaults to 0; the class does not stamp it when other fields change, so callers
     * set it through setTs.
     */
    private long ts;
    private int Status;

    public String getBgDataId() {
        return BgDataId;
    }

    public String getClientFoodDataUUID() {
        return ClientFoodDataUUID;
    }

    public String getFoodName() {
        return FoodName;
    }

    public String getFoodPath() {
        return FoodPath;
    }

    /**
     * Returns the stored list itself, so adding to it changes this entry; after setFoodUrl(null)
     * it returns null.
     */
    public List<String> getFoodUrl() {
        return FoodUrl;
    }

    public int getFoodWeight() {
        return FoodWeight;
    }

    public int getIsActive() {
        return IsActive;
    }

    public String getServiceFoodDataUUID() {
        return ServiceFoodDataUUID;
    }

    public int getStatus() {
        return Status;
    }

    public long getTs() {
        return ts;
    }

    public String getUrl() {
        return Url;
    }

    public String getUserId() {
        return UserId;
    }

    public void setBgDataId(String bgDataId) {
        BgDataId = bgDataId;
    }

    public void setClientFoodDataUUID(String clientFoodDataUUID) {
        ClientFoodDataUUID = clientFoodDataUUID;
    }

    public void setFoodName(String foodName) {
        FoodName = foodName;
    }

    public void setFoodPath(String foodPath) {
        FoodPath = foodPath;
    }

    public void setFoodUrl(List<String> foodUrl) {
        FoodUrl = foodUrl;
    }

    public void setFoodWeight(int foodWeight) {
        FoodWeight = foodWeight;
    }

    public void setIsActive(int isActive) {
        IsActive = isActive;
    }

    public void setServiceFoodDataUUID(String serviceFoodDataUUID) {
        ServiceFoodDataUUID = serviceFoodDataUUID;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }
}
