/*
 * Holds the table and column names used by the database code as public string constants, so every
 * user shares one spelling. Each value is identical to its constant's identifier. Each column
 * constant starts with the prefix of its table, for example WEIGHT_ for TABLE_TB_WEIGHT. These are
 * compile-time String constants, so the compiler copies their values into each class that reads
 * them, and a changed value takes effect only in classes that are rebuilt.
 */
package com.ellelor.iglucopro.datebase;

/**
 * The class has no instance members and is used only through its static fields.
 */
public class Constants_DB {
    /*表名*/
    public final static String TABLE_TB_USERINFO = "TABLE_TB_USERINFO";
    /**
     * There are sixteen table names, all with the TABLE_TB_ prefix; final static and static final
     * mean the same in Java, so the mixed modifier order has no effect.
     */
    public final static String TABLE_TB_WEIGHT = "TABLE_TB_WEIGHT";
    public final static String TABLE_TB_HBA1C = "TABLE_TB_HBA1C";
    public static final String TABLE_TB_DEVICE = "TABLE_TB_DEVICE";
    public static final String TABLE_TB_BGRESULT = "TABLE_TB_BGRESULT";
    public static final String TABLE_TB_SELECTEDMEDICINE = "TABLE_TB_SELECTEDMEDICINE";
    public static final String TABLE_TB_CUSTOMMEDICINE = "TABLE_TB_CUSTOMMEDICINE";
    public static final String TABLE_TB_UNIT = "TABLE_TB_UNIT";
    public static final String TABLE_TB_USERTOKEN = "TABLE_TB_USERTOKEN";
    public static final String TABLE_TB_BASICMEDICINE = "TABLE_TB_BASICMEDICINE";
    public final static String TABLE_TB_FOOD = "TABLE_TB_FOOD";
    public final static String TABLE_TB_BGRANGES = "TABLE_TB_BGRANGES";
    public final static String TABLE_TB_EXERCISED = "TABLE_TB_EXERCISED";
    public final static String TABLE_TB_RECORDMEDS = "TABLE_TB_RECORDMEDS";
    public final static String TABLE_TB_PRESCRIPTION = "TABLE_TB_PRESCRIPTION";
    public final static String TABLE_TB_OFFLINEDATA = "TABLE_TB_OFFLINEDATA";
    //用户体重
    public final static String WEIGHT_USERID = "WEIGHT_USERID";
    /**
     * Weight rows carry the owning user, a measurement time, an active flag, a UUID column named
     * for the server and the weight value. The active flag is spelled IS_ACTIVE here, unlike the
     * ISACTIVITY spelling in the food, exercise and recorded-medicine groups.
     */
    public final static String WEIGHT_MEASUYE_DATE_TIME = "WEIGHT_MEASUYE_DATE_TIME";
    public final static String WEIGHT_IS_ACTIVE = "WEIGHT_IS_ACTIVE";
    public final static String WEIGHT_SERVER_UUID = "WEIGHT_SERVER_UUID";
    public final static String WEIGHT_VALUE = "WEIGHT_VALUE";

    //用户糖化血红蛋白
    public final static String HBA1C_USERID = "HBA1C_USERID";
    /**
     * These columns match the weight group one to one under the HBA1C_ prefix.
     */
    public final static String HBA1C_MEASUYE_DATE_TIME = "HBA1C_MEASUYE_DATE_TIME";
    public final static String HBA1C_IS_ACTIVE = "HBA1C_IS_ACTIVE";
    public final static String HBA1C_SERVER_UUID = "HBA1C_SERVER_UUID";
    public final static String HBA1C_VALUE = "HBA1C_VALUE";

    //用户信息表
    public final static String USERINFO_USERID = "USERINFO_USERID";
    /**
     * Both a logo URL and a local logo path are kept, the same URL-plus-path pairing used for
     * voice attachments and food.
     */
    public final static String USERINFO_NICKNAME = "USERINFO_NICKNAME";
    public final static String USERINFO_USERNAME = "USERINFO_USERNAME";
    public static final String USERINFO_SMOKING = "USERINFO_SMOKING";
    public static final String USERINFO_DIABETESTYPE = "USERINFO_DIABETESTYPE";
    public static final String USERINFO_HOWLONGTIME = "USERINFO_HOWLONGTIME";
    public final static String USERINFO_BIRTHDAY = "USERINFO_BIRTHDAY";
    public final static String USERINFO_GENDER = "USERINFO_GENDER";
    public final static String USERINFO_NATION = "USERINFO_NATION";
    public final static String USERINFO_HEIGHT = "USERINFO_HEIGHT";
    public final static String USERINFO_WEIGHT = "USERINFO_WEIGHT";
    public final static String USERINFO_COMPLICATION = "USERINFO_COMPLICATION";
    public final static String USERINFO_LOGOURL = "USERINFO_LOGOURL";
    public final static String USERINFO_LOGOPATH = "USERINFO_LOGOPATH";

    //设备表
    public static final String DEVICE_USERID = "DEVICE_USERID";
    /**
     * Device rows hold hardware, firmware and Bluetooth firmware versions separately from the
     * manufacturer and model number, plus a last connection time and a type.
     */
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String DEVICE_IS_ACTIVE = "DEVICE_IS_ACTIVE";
    public static final String DEVICE_PROTOCOLSTRING = "DEVICE_PROTOCOLSTRING";
    public static final String DEVICE_HWVER = "DEVICE_HWVER";
    public static final String DEVICE_FWVER = "DEVICE_FWVER";
    public static final String DEVICE_BTFIRMWAREVERSION = "DEVICE_BTFIRMWAREVERSION";
    public static final String DEVICE_MANUFACTURE = "DEVICE_MANUFACTURE";
    public static final String DEVICE_MODELNUMBER = "DEVICE_MODELNUMBER";
    public static final String DEVICE_LAST_CONNECTTIME = "DEVICE_LAST_CONNECTTIME";
    public static final String DEVICE_TYPE = "DEVICE_TYPE";

    //血糖表
    public static final String BGRESULT_USERID = "BGRESULT_USERID";
    /**
     * This is the largest column set. Each reading has a UUID, a client id, a value, a time and
     * time tag, a note, carbs, a measure type, and status columns for exercise, medication and
     * insulin. BGRESULT_DEVICETYPE and BGRESULT_DEVICEID are this table's own columns, separate
     * from the DEVICE_ columns.
     */
    public static final String BGRESULT_UUID = "BGRESULT_UUID";
    public static final String BGRESULT_MEASUREVALUE = "BGRESULT_MEASUREVALUE";
    public static final String BGRESULT_DEVICETYPE = "BGRESULT_DEVICETYPE";
    public static final String BGRESULT_DEVICEID = "BGRESULT_DEVICEID";
    public static final String BGRESULT_CLIENTID = "BGRESULT_CLIENTID";
    public static final String BGRESULT_MEASURETIME = "BGRESULT_MEASURETIME";
    public static final String BGRESULT_MEASURETIMETAG = "BGRESULT_MEASURETIMETAG";
    public static final String BGRESULT_NOTE = "BGRESULT_NOTE";
    public static final String BGRESULT_CARB = "BGRESULT_CARB";
    public static final String BGRESULT_MEASURETYPE = "BGRESULT_MEASURETYPE";
    public static final String BGRESULT_EXERCISEDSTATUS = "BGRESULT_EXERCISEDSTATUS";
    public static final String BGRESULT_TAKEMEDSSTATUS = "BGRESULT_TAKEMEDSSTATUS";
    public static final String BGRESULT_TAKEINSULINSTATUS = "BGRESULT_TAKEINSULINSTATUS";
    public static final String BGRESULT_VOICEATTACHURL = "BGRESULT_VOICEATTACHURL";
    public static final String BGRESULT_VOICEATTACHPATH = "BGRESULT_VOICEATTACHPATH";

    //常用药品表
    public static final String SELECTEDMEDICINE_USERID = "SELECTEDMEDICINE_USERID";
    /**
     * The link column here is named BGDATAUUID, while food and exercise use BGDATAID and
     * prescriptions use DATAUUID, so each table must use its own constant and not a shared
     * spelling.
     */
    public static final String SELECTEDMEDICINE_UUID = "SELECTEDMEDICINE_UUID";
    public static final String SELECTEDMEDICINE_BGDATAUUID = "SELECTEDMEDICINE_BGDATAUUID";
    public static final String SELECTEDMEDICINE_TYPE = "SELECTEDMEDICINE_TYPE";
    public static final String SELECTEDMEDICINE_BRANDNAME = "SELECTEDMEDICINE_BRANDNAME";
    public static final String SELECTEDMEDICINE_GENERICNAME = "SELECTEDMEDICINE_GENERICNAME";
    public static final String SELECTEDMEDICINE_NUMBER = "SELECTEDMEDICINE_NUMBER";

    //自定义药品表
    public static final String CUSTOMMEDICINE_USERID = "CUSTOMMEDICINE_USERID";
    /**
     * Custom medicines keep only a user, UUID, brand name and type; unlike the selected, basic,
     * recorded and prescription groups, they have no generic name column.
     */
    public static final String CUSTOMMEDICINE_UUID = "CUSTOMMEDICINE_UUID";
    public static final String CUSTOMMEDICINE_BRANDNAME = "CUSTOMMEDICINE_BRANDNAME";
    public static final String CUSTOMMEDICINE_TYPE = "CUSTOMMEDICINE_TYPE";

    //unit
    public static final String UNIT_USERID = "UNIT_USERID";
    /**
     * One set of unit choices per user id, with separate columns for blood glucose, height and
     * weight units.
     */
    public static final String UNIT_BGUNIT = "UNIT_BGUNIT";
    public static final String UNIT_HEIGHTUNIT = "UNIT_HEIGHTUNIT";
    public static final String UNIT_WEIGHTUNIT = "UNIT_WEIGHTUNIT";

    //用户token表
    public static final String USERTOKEN_USERID = "USERTOKEN_USERID";
    /**
     * Token rows pair an access token with a refresh token and a user name for one user id.
     */
    public static final String USERTOKEN_ACCESSTOKEN = "USERTOKEN_ACCESSTOKEN";
    public static final String USERTOKEN_REFRESHTOKEN = "USERTOKEN_REFRESHTOKEN";
    public static final String USERTOKEN_USERNAME = "USERTOKEN_USERNAME";

    //BasicMedicine表
    public static final String BASICMEDICINE_USERID = "BASICMEDICINE_USERID";
    /**
     * Of the medicine groups, only basic medicine has a TYPENAME column beside its TYPE column.
     */
    public static final String BASICMEDICINE_UUID = "BASICMEDICINE_UUID";
    public static final String BASICMEDICINE_BRANDNAME = "BASICMEDICINE_BRANDNAME";
    public static final String BASICMEDICINE_GENERICNAME = "BASICMEDICINE_GENERICNAME";
    public static final String BASICMEDICINE_TYPENAME = "BASICMEDICINE_TYPENAME";
    public static final String BASICMEDICINE_TYPE = "BASICMEDICINE_TYPE";

    //食物表
    public static final String FOOD_USERID = "FOOD_USERID";
    /**
     * Food entries have a client id and a UUID, a BGDATAID link, URL and PATH columns, a TS
     * column, and separate ISACTIVITY and STATUS columns.
     */
    public static final String FOOD_CLIENTID = "FOOD_CLIENTID";
    public static final String FOOD_NAME = "FOOD_NAME";
    public static final String FOOD_WEIGHT = "FOOD_WEIGHT";
    public static final String FOOD_BGDATAID = "FOOD_BGDATAID";
    public static final String FOOD_UUID = "FOOD_UUID";
    public static final String FOOD_URL = "FOOD_URL";
    public static final String FOOD_PATH = "FOOD_PATH";
    public static final String FOOD_TS = "FOOD_TS";
    public static final String FOOD_ISACTIVITY = "FOOD_ISACTIVITY";
    public static final String FOOD_STATUS = "FOOD_STATUS";

    //血糖范围表
    public static final String BGRANGES_USERID = "BGRANGES_USERID";
    /**
     * Each user's range row stores four bounds: a min and max under PER, and a min and max under
     * POST.
     */
    public static final String BGRANGES_PERMIN = "BGRANGES_PERMIN";
    public static final String BGRANGES_PERMAX = "BGRANGES_PERMAX";
    public static final String BGRANGES_POSTMIN = "BGRANGES_POSTMIN";
    public static final String BGRANGES_POSTMAX = "BGRANGES_POSTMAX";

    //运动表
    public static final String EXERCISED_ISACTIVITY = "EXERCISED_ISACTIVITY";
    /**
     * Exercise entries add a name, duration, intensity and start time to the client id, UUID,
     * link, active and status columns they share with the food group.
     */
    public static final String EXERCISED_CLIENTID = "EXERCISED_CLIENTID";
    public static final String EXERCISED_NAME = "EXERCISED_NAME";
    public static final String EXERCISED_BGDATAID = "EXERCISED_BGDATAID";
    public static final String EXERCISED_UUID = "EXERCISED_UUID";
    public static final String EXERCISED_STATUS = "EXERCISED_STATUS";
    public static final String EXERCISED_USERID = "EXERCISED_USERID";
    public static final String EXERCISED_DURATION = "EXERCISED_DURATION";
    public static final String EXERCISED_INTENSITY = "EXERCISED_INTENSITY";
    public static final String EXERCISED_STARTTIME = "EXERCISED_STARTTIME";

    //Recorded Medicine表
    public static final String RECORDMEDS_ISACTIVITY = "RECORDMEDS_ISACTIVITY";
    /**
     * Recorded-medicine rows combine the medicine columns (brand, generic name, type, number) with
     * entry columns (client id, UUID, TS, active flag, status) and a GROUP column.
     */
    public static final String RECORDMEDS_CLIENTID = "RECORDMEDS_CLIENTID";
    public static final String RECORDMEDS_BRANDNAME = "RECORDMEDS_BRANDNAME";
    public static final String RECORDMEDS_GENERICNAME = "RECORDMEDS_GENERICNAME";
    public static final String RECORDMEDS_TYPE = "RECORDMEDS_TYPE";
    public static final String RECORDMEDS_NUMBER = "RECORDMEDS_NUMBER";
    public static final String RECORDMEDS_BGDATAUUID = "RECORDMEDS_BGDATAUUID";
    public static final String RECORDMEDS_USERID = "RECORDMEDS_USERID";
    public static final String RECORDMEDS_UUID = "RECORDMEDS_UUID";
    public static final String RECORDMEDS_TS = "RECORDMEDS_TS";
    public static final String RECORDMEDS_GROUP = "RECORDMEDS_GROUP";
    public static final String RECORDMEDS_STATUS = "RECORDMEDS_STATUS";

    //prescription表
    public static final String PRESCRIPTION_ISACTIVE = "PRESCRIPTION_ISACTIVE";
    /**
     * Prescriptions have the recorded-medicine columns except TS and STATUS. They spell the link
     * column DATAUUID and the active flag ISACTIVE.
     */
    public static final String PRESCRIPTION_DATAUUID = "PRESCRIPTION_DATAUUID";
    public static final String PRESCRIPTION_CLIENTID = "PRESCRIPTION_CLIENTID";
    public static final String PRESCRIPTION_UUID = "PRESCRIPTION_UUID";
    public static final String PRESCRIPTION_TYPE = "PRESCRIPTION_TYPE";
    public static final String PRESCRIPTION_BRANDNAME = "PRESCRIPTION_BRANDNAME";
    public static final String PRESCRIPTION_GENERICNAME = "PRESCRIPTION_GENERICNAME";
    public static final String PRESCRIPTION_NUMBER = "PRESCRIPTION_NUMBER";
    public static final String PRESCRIPTION_GROUP = "PRESCRIPTION_GROUP";
    public static final String PRESCRIPTION_USERID = "PRESCRIPTION_USERID";

    //OFFLINE表
    public static final String OFFLINEDATA_DEVICEID = "OFFLINEDATA_DEVICEID";
    /**
     * Offline data is the only group without a USERID column. Its rows carry a device id plus the
     * reading's value, time, type, time tag and client id.
     */
    public static final String OFFLINEDATA_MEASUREVALUE = "OFFLINEDATA_MEASUREVALUE";
    public static final String OFFLINEDATA_MEASURETIME = "OFFLINEDATA_MEASURETIME";
    public static final String OFFLINEDATA_MEASURETYPE = "OFFLINEDATA_MEASURETYPE";
    public static final String OFFLINEDATA_MEASURETIMETAG = "OFFLINEDATA_MEASURETIMETAG";
    public static final String OFFLINEDATA_CLIENTID = "OFFLINEDATA_CLIENTID";

}
