/*
 * Holds one entry of the base medicine library: owner id, server id, brand and generic names, and
 * a numeric type with its display name. No field has an initializer, so the strings read null and
 * Type reads 0 until their setters are called.
 */
package com.ellelor.iglucopro.datebase;

public class Data_TB_BasicMed {

    /**
     * 基础药库字段
     * <p/>
     * 用户Id       UserId (PK)
     * 后台服务器唯一Id   Service_UUID (PK)
     * 品牌名       BrandName
     * 药的通用名    GenericName
     */

    private String UserId;

    private String Service_UUID;

    private String BrandName;

    private String GenericName;

    /**
     * Type and TypeName are set separately; nothing in this class keeps the name in step with the
     * number.
     */
    private int Type;       // 判断是哪个类型的药 0：Insulin   1：Non-Insulin
    private String TypeName;       // 药的类型名

    public String getBrandName() {
        return BrandName;
    }

    public String getGenericName() {
        return GenericName;
    }

    public String getService_UUID() {
        return Service_UUID;
    }

    public int getType() {
        return Type;
    }

    public String getTypeName() {
        return TypeName;
    }

    public String getUserId() {
        return UserId;
    }

    public void setBrandName(String brandName) {
        BrandName = brandName;
    }

    public void setGenericName(String genericName) {
        GenericName = genericName;
    }

    public void setService_UUID(String service_UUID) {
        Service_UUID = service_UUID;
    }

    public void setType(int type) {
        Type = type;
    }

    public void setTypeName(String typeName) {
        TypeName = typeName;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }
}
