/*
 * Holds one medicine entry: a local id, an int type, a dose kept as a string, brand and generic
 * names and a status int, alongside user, client and server id fields. Its accessors match those
 * of Data_TB_Insulin. It is a Serializable bean with no logic.
 */
package com.ellelor.iglucopro.datebase;

import java.io.Serializable;

public class Data_TB_Medicine implements Serializable {
    /**
     *
     * ID // 这条记录的本地id
     Type // 类型
     Dose // 剂量
     BrandNam // 品牌名
     GenericName // 通用名
     UserId       用户Id (可以是过往的ID)
     ClientUUID   本地蓝牙表ID (如果是后台返回不需要填写 否则就是生成的)
     ServiceUUID   后台药库表ID (如果是新增在药库里面找不到的  就没有)
     status 状态  如果时save  就是其他的 字段没值
     */

        private String ID = "";

        private int type;

        /**
         * Kept as a string, so no parsing or unit handling of the dose happens here.
         */
        private String dose;

        private String BrandName;

        private String GenericName;

        private int status;

        private String UserId;

        private String ClientUUID;

        private String ServiceUUID;

    private int Type;
        public Data_TB_Medicine() {
            super();
        }

        /**
         * Arguments come as type, brand, generic, dose; ID stays an empty string and status stays
         * 0.
         */
        public Data_TB_Medicine(int type, String brandName, String genericName, String dose) {
            super();
            this.type = type;
            BrandName = brandName;
            GenericName = genericName;
            this.dose = dose;

        }

        public String getBrandName() {
            return BrandName;
        }

        public String getDose() {
            return dose;
        }

        public String getGenericName() {
            return GenericName;
        }

        public String getID() {
            return ID;
        }

        public int getStatus() {
            return status;
        }

        /**
         * Reads the lowercase type field, which is the one the constructor and setType write.
         */
        public int getType() {
            return type;
        }

        public void setBrandName(String brandName) {
            BrandName = brandName;
        }

        public void setDose(String dose) {
            this.dose = dose;
        }

        public void setGenericName(String genericName) {
            GenericName = genericName;
        }

        public void setID(String iD) {
            ID = iD;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setType(int type) {
            this.type = type;
        }
}
