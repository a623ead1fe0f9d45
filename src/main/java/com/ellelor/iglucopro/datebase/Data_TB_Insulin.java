/*
 * Holds one insulin entry: a local id, an int type, a dose kept as a string, brand and generic
 * names, and a status int. It is a Serializable bean with no logic.
 */
package com.ellelor.iglucopro.datebase;

import java.io.Serializable;

public class Data_TB_Insulin implements Serializable {

    /**
     *
     * ID // 这条胰岛素记录的本地id
     Type // 0--basal, 1--bolus
     Dose // 剂量
     BrandNam // 品牌名
     GenericName // 通用名
     Status // 新增/修改/删除
     */

        private String ID = "";

        /**
         * type and status have no initializer, so both read 0 until they are assigned.
         */
        private int type;

        /**
         * Kept as a String, not a number, so any parsing or formatting of the amount happens in
         * the callers.
         */
        private String dose;

        private String BrandName;

        private String GenericName;

        private int status;

        public Data_TB_Insulin() {
            super();
        }

        /**
         * Arguments come as type, brand, generic, dose, so the dose comes last; ID stays an empty
         * string and status stays 0.
         */
        public Data_TB_Insulin(int type, String brandName,String genericName,String dose ) {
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
