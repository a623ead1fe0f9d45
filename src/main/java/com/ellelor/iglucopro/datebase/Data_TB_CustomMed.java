/*
 * Holds one medicine from a user's own list: a server id, a numeric type, a brand name and a user
 * id, read and written through plain accessors.
 */
package com.ellelor.iglucopro.datebase;

public class Data_TB_CustomMed {


    /*
    * 用户药库字段
      用户Id           UserId (PK)
      后台服务器唯一Id  ServiceUUID(PK，空)  和基础药库字段是同一个值
      品牌名           BrandName
    * */

    private String ServiceUUID;

    /**
     * Has no initializer, so it reads 0 until setType is called; the string fields likewise read
     * null until set.
     */
    private int Type;//1----非胰岛素

    private String BrandName;

    private String UserId;

    public String getBrandName() {
        return BrandName;
    }

    public String getServiceUUID() {
        return ServiceUUID;
    }

    public int getType() {
        return Type;
    }

    public String getUserId() {
        return UserId;
    }

    public void setBrandName(String brandName) {
        BrandName = brandName;
    }

    public void setServiceUUID(String serviceUUID) {
        ServiceUUID = serviceUUID;
    }

    public void setType(int type) {
        Type = type;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }
}
