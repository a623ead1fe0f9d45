/*
 * Reads and writes the app's local SQLite tables for units, devices, user info, blood-glucose
 * readings, offline readings, glucose ranges, food, exercise, medicines, prescriptions, weights
 * and HBA1C values. Each write builds a SQL string by joining fixed table and column names with
 * the row's values: text values go through quote, and numeric ones are appended as Java prints
 * them. Every write runs inside a transaction on the one database handle obtained in the
 * constructor and reports success as a boolean. Queries hand back an open Cursor that the caller
 * must close. The batch methods build all their statements before opening one transaction, and
 * some of them empty or prune the target table first in separate committed steps.
 */
package com.ellelor.iglucopro.datebase;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ellelor.iglucopro.activity.more.device_manager.data.DeviceUpload;
import com.ellelor.iglucopro.activity.trends.data.HBA1CData;
import com.ellelor.iglucopro.activity.trends.data.Weight;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

import java.util.ArrayList;

/**
 * Any number of instances can be created. Each one asks DataBaseOpenHelper for its handle and
 * keeps the context, so each one can be used as soon as it is constructed.
 */
public class DataBaseTools {
    /**
     * The handle that every method uses. Writes go through execSQL, and reads go through query, or
     * through rawQuery in clearData. Each call is wrapped in its own
     * beginTransaction/endTransaction pair.
     */
    private SQLiteDatabase db;

    /**
     * Read only by the exercise, food and recorded-medicine update methods. They pass it to
     * UserSPUtil.getUserID to get the current user's ID, which they write into the row being
     * updated.
     */
    private Context mContext;

    /**
     * The same context serves two purposes: DataBaseOpenHelper uses it to supply the database, and
     * the instance keeps it for later user-ID lookups. As a result, db is set before any other
     * method can run.
     */
    public DataBaseTools(Context context) {
        db = DataBaseOpenHelper.getInstance(context);
        this.mContext = context;
    }

    /**
     * Turns any value into a single-quoted SQL literal. String.valueOf produces its text, and
     * sqlEscapeString wraps that text in quotes and doubles each embedded quote, so O'Brien
     * becomes 'O''Brien'. A null value becomes the quoted text 'null', not SQL NULL. Numbers
     * passed here also become quoted literals, so the column's affinity decides how SQLite stores
     * them.
     */
    private static String quote(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    // 执行增加的SQL
    public boolean addData(String tableName, Object e) {

        // addData casts e to the row class of the table named by tableName and builds one INSERT
        // whose column list and VALUES list run in the same order. It then executes that statement
        // in a transaction of its own. The return value reflects only whether execSQL threw an
        // SQLException.
        boolean success;
        // Starts empty and is replaced by the matching branch's INSERT text.
        String exceSQL = "";

        // The checks use equals, so tableName must match a literal exactly, including case. A null
        // tableName throws a NullPointerException here, before any SQL is built.
        if (tableName.equals("TABLE_TB_UNIT")) {
            // A ClassCastException from passing the wrong row type, or any exception from a
            // getter, is caught here. This branch returns false at once, so it never reaches the
            // transaction below.
            try {

                // All four unit values are passed through quote, so they are inserted as string
                // literals whatever types the getters return.
                exceSQL = "insert into "
                        + "TABLE_TB_UNIT"
                        + "("
                        + "UNIT_USERID"
                        + ","
                        + "UNIT_WEIGHTUNIT"
                        + ","
                        + "UNIT_HEIGHTUNIT"
                        + ","
                        + "UNIT_BGUNIT"
                        + ")VALUES("
                        + quote(((Data_TB_Units) e).getUserID())
                        + ","
                        + quote(((Data_TB_Units) e).getWeightUnit())
                        + ","
                        + quote(((Data_TB_Units) e).getHeightUnit())
                        + "," + quote(((Data_TB_Units) e).getBgUnit()) + ");";
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        } else if (tableName.equals("TABLE_TB_DEVICE")) {
            try {

                // Nine descriptive fields are quoted. The last-connect time and the active flag
                // are appended bare, so with time 12345 and flag 1 the statement ends in
                // ",12345,1);". The same layout is repeated per item in addDevices.
                exceSQL = "insert into "
                        + "TABLE_TB_DEVICE"
                        + "("
                        + "DEVICE_ID"
                        + ","
                        + "DEVICE_USERID"
                        + ","
                        + "DEVICE_TYPE"
                        + ","
                        + "DEVICE_FWVER"
                        + ","
                        + "DEVICE_HWVER"
                        + ","
                        + "DEVICE_MANUFACTURE"
                        + ","
                        + "DEVICE_MODELNUMBER"
                        + ","
                        + "DEVICE_PROTOCOLSTRING"
                        + ","
                        + "DEVICE_BTFIRMWAREVERSION"
                        + ","
                        + "DEVICE_LAST_CONNECTTIME"
                        + ","
                        + "DEVICE_IS_ACTIVE"
                        + ")VALUES("
                        + quote(((DeviceUpload) e).getmDeviceId())
                        + ","
                        + quote(((DeviceUpload) e).getUserID())
                        + ","
                        + quote(((DeviceUpload) e).getDeviceType())
                        + ","
                        + quote(((DeviceUpload) e).getFwVer())
                        + ","
                        + quote(((DeviceUpload) e).getHwVer())
                        + ","
                        + quote(((DeviceUpload) e).getManufacture())
                        + ","
                        + quote(((DeviceUpload) e).getModelNumber())
                        + ","
                        + quote(((DeviceUpload) e).getProtocolString())
                        + ","
                        + quote(((DeviceUpload) e).getBTFirmwareVersion())
                        + ","
                        + ((DeviceUpload) e).getLastConnectTime()
                        + ","
                        + ((DeviceUpload) e).getIsActive()
                        + ");";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (tableName.equals("TABLE_TB_USERINFO")) {
            try {

                // The fourteen columns and fourteen values must stay in matching order. Names,
                // nation, logo path and URL, and the complication string are quoted. Gender,
                // height, weight, diabetes type, duration, birthday and smoking are appended bare,
                // so each must print as a valid SQL literal.
                exceSQL = "insert into "
                        + "TABLE_TB_USERINFO"
                        + "("
                        + "USERINFO_USERID"
                        + ","
                        + "USERINFO_USERNAME"
                        + ","
                        + "USERINFO_NICKNAME"
                        + ","
                        + "USERINFO_GENDER"
                        + ","
                        + "USERINFO_NATION"
                        + ","
                        + "USERINFO_HEIGHT"
                        + ","
                        + "USERINFO_WEIGHT"
                        + ","
                        + "USERINFO_LOGOPATH"
                        + ","
                        + "USERINFO_LOGOURL"
                        + ","
                        + "USERINFO_DIABETESTYPE"
                        + ","
                        + "USERINFO_HOWLONGTIME"
                        + ","
                        + "USERINFO_BIRTHDAY"
                        + ","
                        + "USERINFO_SMOKING"
                        + ","
                        + "USERINFO_COMPLICATION"
                        + ")VALUES("
                        + quote(((Data_TB_UserInfo) e).getUserUUID())
                        + ","
                        + quote(((Data_TB_UserInfo) e).getUserName())
                        + ","
                        + quote(((Data_TB_UserInfo) e).getNickName())
                        + ","
                        + ((Data_TB_UserInfo) e).getGender()
                        + ","
                        + quote(((Data_TB_UserInfo) e).getProUserNation())
                        + ","
                        + ((Data_TB_UserInfo) e).getHeight()
                        + ","
                        + ((Data_TB_UserInfo) e).getWeight()
                        + "," + quote(((Data_TB_UserInfo) e).getLogoPath())
                        + "," + quote(((Data_TB_UserInfo) e).getLogoUrl()) + ","
                        + ((Data_TB_UserInfo) e).getDiabetesType() + ","
                        + ((Data_TB_UserInfo) e).getHowLongTime() + ","
                        + ((Data_TB_UserInfo) e).getBirthday() + ","
                        + ((Data_TB_UserInfo) e).getSmoking() + ","
                        + quote(((Data_TB_UserInfo) e).getComplicationStr())
                        + ");";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (tableName.equals("TABLE_TB_BGRESULT")) {
            try {

                // Sixteen columns. BGRESULT_UUID receives the server-side UUID and
                // BGRESULT_CLIENTID receives the client-side one, and these are the keys that
                // updateBgResult and updateBgResultByClientId match on. The carb value and the
                // text fields are quoted, while the measurement and status fields go in bare.
                exceSQL = "insert into "
                        + "TABLE_TB_BGRESULT"
                        + "("
                        + "BGRESULT_USERID"
                        + ","
                        + "BGRESULT_UUID"
                        + ","
                        + "BGRESULT_CLIENTID"
                        + ","
                        + "BGRESULT_MEASUREVALUE"
                        + ","
                        + "BGRESULT_MEASURETIME"
                        + ","
                        + "BGRESULT_MEASURETYPE"
                        + ","
                        + "BGRESULT_MEASURETIMETAG"
                        + ","
                        + "BGRESULT_DEVICEID"
                        + ","
                        + "BGRESULT_DEVICETYPE"
                        + ","
                        + "BGRESULT_NOTE"
                        + ","
                        + "BGRESULT_VOICEATTACHURL"
                        + ","
                        + "BGRESULT_VOICEATTACHPATH"
                        + ","
                        + "BGRESULT_TAKEMEDSSTATUS"
                        + ","
                        + "BGRESULT_TAKEINSULINSTATUS"
                        + ","
                        + "BGRESULT_EXERCISEDSTATUS"
                        + ","
                        + "BGRESULT_CARB"
                        + ")VALUES("
                        + quote(((Data_TB_BGResult) e).getUserID())
                        + ","
                        + quote(((Data_TB_BGResult) e).getServiceBgDataUUID())
                        + ","
                        + quote(((Data_TB_BGResult) e).getClientBgDataUUID())
                        + ","
                        + ((Data_TB_BGResult) e).getMeasureValue()
                        + ","
                        + ((Data_TB_BGResult) e).getMeasureTime()
                        + ","
                        + ((Data_TB_BGResult) e).getMeasureType()
                        + ","
                        + ((Data_TB_BGResult) e).getMeasureTimeTag()
                        + ","
                        + quote(((Data_TB_BGResult) e).getmDeviceId())
                        + ","
                        + quote(((Data_TB_BGResult) e).getDeviceType())
                        + ","
                        + quote(((Data_TB_BGResult) e).getNote())
                        + ","
                        + quote(((Data_TB_BGResult) e).getVoiceAttachUrl())
                        + ","
                        + quote(((Data_TB_BGResult) e).getVoiceAttachPath())
                        + ","
                        + ((Data_TB_BGResult) e).getTakeMedsStatus()
                        + ","
                        + ((Data_TB_BGResult) e).getTakeInsulinStatus()
                        + ","
                        + ((Data_TB_BGResult) e).getExercisedStatus()
                        + ","
                        + quote(((Data_TB_BGResult) e).getCarb()) + ");";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (tableName.equals("TABLE_TB_OFFLINEDATA")) {
            try {

                // This table has no user-ID column. A row holds only the reading, its time, type
                // and tag, the device ID and the client-side UUID, and only the last two are
                // quoted.
                exceSQL = "insert into "
                        + "TABLE_TB_OFFLINEDATA"
                        + "("
                        + "OFFLINEDATA_MEASUREVALUE"
                        + ","
                        + "OFFLINEDATA_MEASURETIME"
                        + ","
                        + "OFFLINEDATA_MEASURETYPE"
                        + ","
                        + "OFFLINEDATA_MEASURETIMETAG"
                        + ","
                        + "OFFLINEDATA_DEVICEID"
                        + ","
                        + "OFFLINEDATA_CLIENTID"
                        + ")VALUES("
                        + ((Data_TB_OfflineData) e).getMeasureValue()
                        + ","
                        + ((Data_TB_OfflineData) e).getMeasureTime()
                        + ","
                        + ((Data_TB_OfflineData) e).getMeasureType()
                        + ","
                        + ((Data_TB_OfflineData) e).getMeasureTimeTag()
                        + ","
                        + quote(((Data_TB_OfflineData) e).getmDeviceId())
                        + ","
                        + quote(((Data_TB_OfflineData) e).getClientBgDataUUID())
                        + ");";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (tableName.equals("TABLE_TB_BGRANGES")) {
            try {

                // The quoted user ID is followed by four bounds appended bare. The column spelled
                // BGRANGES_PERMIN receives getPreMin() and BGRANGES_PERMAX receives getPreMax(),
                // so any rename must keep the two lists aligned.
                exceSQL = "insert into "
                        + "TABLE_TB_BGRANGES"
                        + "("
                        + "BGRANGES_USERID"
                        + ","
                        + "BGRANGES_PERMIN"
                        + ","
                        + "BGRANGES_PERMAX"
                        + ","
                        + "BGRANGES_POSTMIN"
                        + ","
                        + "BGRANGES_POSTMAX"
                        + ")VALUES("
                        + quote(((Data_TB_BgRanges) e).getUserID())
                        + ","
                        + ((Data_TB_BgRanges) e).getPreMin()
                        + ","
                        + ((Data_TB_BgRanges) e).getPreMax()
                        + ","
                        + ((Data_TB_BgRanges) e).getPostMin()
                        + ","
                        + ((Data_TB_BgRanges) e).getPostMax()
                        + ");";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (tableName.equals("TABLE_TB_FOOD")) {
            try {
                // Eleven columns. FOOD_CLIENTID receives the client UUID and FOOD_UUID the server
                // UUID, which is the key that updateFood matches on. Weight, status, the active
                // flag and ts are appended bare, while every identifier, the name, the URL and the
                // local path are quoted.
                exceSQL = "insert into "
                        + "TABLE_TB_FOOD"
                        + "("
                        + "FOOD_USERID"
                        + ","
                        + "FOOD_CLIENTID"
                        + ","
                        + "FOOD_UUID"
                        + ","
                        + "FOOD_BGDATAID"
                        + ","
                        + "FOOD_NAME"
                        + ","
                        + "FOOD_URL"
                        + ","
                        + "FOOD_WEIGHT"
                        + ","
                        + "FOOD_STATUS"
                        + ","
                        + "FOOD_ISACTIVITY"
                        + ","
                        + "FOOD_PATH"
                        + ","
                        + "FOOD_TS"
                        + ")VALUES("
                        + quote(((Data_TB_Food) e).getUserId())
                        + ","
                        + quote(((Data_TB_Food) e).getClientFoodDataUUID())
                        + ","
                        + quote(((Data_TB_Food) e).getServiceFoodDataUUID())
                        + ","
                        + quote(((Data_TB_Food) e).getBgDataId())
                        + ","
                        + quote(((Data_TB_Food) e).getFoodName())
                        + ","
                        + quote(((Data_TB_Food) e).getUrl())
                        + ","
                        + ((Data_TB_Food) e).getFoodWeight()
                        + ","
                        + ((Data_TB_Food) e).getStatus()
                        + "," + ((Data_TB_Food) e).getIsActive() + "," + quote(((Data_TB_Food) e).getFoodPath()) + ","
                        + ((Data_TB_Food) e).getTs()+ ");";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (tableName.equals("TABLE_TB_EXERCISED")) {
            // Ten columns, in the order listed in the comment below. EXERCISED_UUID receives the
            // server UUID and EXERCISED_CLIENTID the client UUID, which are the keys used by
            // updateExercised and updateExercisedByClientId. Intensity, active flag, status,
            // duration and start time are appended bare, and only the IDs and the name are quoted.
            try {
                //USERID,UUID,BGDATAID,CLIENTID,INTENSITY,ISACTIVITY,STATUS,DURATION,NAME,STARTTIME
                exceSQL = "insert into "
                        + "TABLE_TB_EXERCISED"
                        + "("
                        + "EXERCISED_USERID"
                        + ","
                        + "EXERCISED_UUID"
                        + ","
                        + "EXERCISED_BGDATAID"
                        + ","
                        + "EXERCISED_CLIENTID"
                        + ","
                        + "EXERCISED_INTENSITY"
                        + ","
                        + "EXERCISED_ISACTIVITY"
                        + ","
                        + "EXERCISED_STATUS"
                        + ","
                        + "EXERCISED_DURATION"
                        + ","
                        + "EXERCISED_NAME"
                        + ","
                        + "EXERCISED_STARTTIME"
                        + ")VALUES("
                        + quote(((Data_TB_Exercised) e).getUserID())
                        + ","
                        + quote(((Data_TB_Exercised) e).getServiceExercisedDataUUID())
                        + ","
                        + quote(((Data_TB_Exercised) e).getBGDataID())
                        + ","
                        + quote(((Data_TB_Exercised) e).getClientExercisedDataUUID())
                        + ","
                        + ((Data_TB_Exercised) e).getIntensity()
                        + ","
                        + ((Data_TB_Exercised) e).getIsActive()
                        + ","
                        + ((Data_TB_Exercised) e).getStatus()
                        + ","
                        + ((Data_TB_Exercised) e).getDuration()
                        + ","
                        + quote(((Data_TB_Exercised) e).getName())
                        + ","
                        + ((Data_TB_Exercised) e).getStartDateTime() + ");";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (tableName
                .equals("TABLE_TB_SELECTEDMEDICINE")) {
            // Seven columns. Type and number are appended bare and the other five are quoted.
            // SELECTEDMEDICINE_BGDATAUUID holds the value of getBgDataServiceUUID().
            try {
                // USERID,UUID,BRANDNAME,GENERICNAME,TYPE,NUMBER,BGDATAUUID
                exceSQL = "insert into "
                        + "TABLE_TB_SELECTEDMEDICINE"
                        + "("
                        + "SELECTEDMEDICINE_USERID"
                        + ","
                        + "SELECTEDMEDICINE_UUID"
                        + ","
                        + "SELECTEDMEDICINE_BRANDNAME"
                        + ","
                        + "SELECTEDMEDICINE_GENERICNAME"
                        + ","
                        + "SELECTEDMEDICINE_TYPE"
                        + ","
                        + "SELECTEDMEDICINE_NUMBER"
                        + ","
                        + "SELECTEDMEDICINE_BGDATAUUID"
                        + ")VALUES("
                        + quote(((Data_TB_SelectedMedicine) e).getUserId())
                        + ","
                        + quote(((Data_TB_SelectedMedicine) e).getServiceUUID())
                        + ","
                        + quote(((Data_TB_SelectedMedicine) e).getBrandName())
                        + ","
                        + quote(((Data_TB_SelectedMedicine) e).getGenericName())
                        + ","
                        + ((Data_TB_SelectedMedicine) e).getType()
                        + ","
                        + ((Data_TB_SelectedMedicine) e).getNumber()
                        + ","
                        + quote(((Data_TB_SelectedMedicine) e).getBgDataServiceUUID())
                        + ");";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (tableName
                .equals("TABLE_TB_RECORDMEDS")) {
            try {
                // Twelve columns. This single-row path also writes RECORDMEDS_TS, which the batch
                // addRecordMeds leaves out. RECORDMEDS_CLIENTID and RECORDMEDS_UUID are the keys
                // used by updateRecordMedsByClientId and updateRecordMeds respectively.
                exceSQL = "insert into "
                        + "TABLE_TB_RECORDMEDS"
                        + "("
                        + "RECORDMEDS_USERID"
                        + ","
                        + "RECORDMEDS_CLIENTID"
                        + ","
                        + "RECORDMEDS_UUID"
                        + ","
                        + "RECORDMEDS_BGDATAUUID"
                        + ","
                        + "RECORDMEDS_GROUP"
                        + ","
                        + "RECORDMEDS_TYPE"
                        + ","
                        + "RECORDMEDS_STATUS"
                        + ","
                        + "RECORDMEDS_ISACTIVITY"
                        + ","
                        + "RECORDMEDS_BRANDNAME"

                        + ","
                        + "RECORDMEDS_GENERICNAME"

                        + ","
                        + "RECORDMEDS_NUMBER"
                        + ","
                        + "RECORDMEDS_TS"
                        + ")VALUES("
                        + quote(((Data_TB_RecordMeds) e).getUserID())
                        + ","
                        + quote(((Data_TB_RecordMeds) e).getClientMedMapUUID())
                        + ","
                        + quote(((Data_TB_RecordMeds) e).getServiceMedMapUUID())
                        + ","
                        + quote(((Data_TB_RecordMeds) e).getBgDateUUID())
                        + ","
                        + ((Data_TB_RecordMeds) e).getGroup()
                        + ","
                        + ((Data_TB_RecordMeds) e).getType()
                        + ","
                        + ((Data_TB_RecordMeds) e).getStatus()
                        + ","
                        + ((Data_TB_RecordMeds) e).getIsActive()
                        + ","
                        + quote(((Data_TB_RecordMeds) e).getBrandName())
                        + ","
                        + quote(((Data_TB_RecordMeds) e).getGenericName())
                        + ","
                        + ((Data_TB_RecordMeds) e).getNumber()
                        + "," + ((Data_TB_RecordMeds) e).getTs()+ ");";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (tableName
                .equals("TABLE_TB_BASICMEDICINE")) {
            // Builds the same six-column INSERT that addBasicMedicine builds for each item. This
            // path adds a single row and does not clear the table first.
            try {
                // BASICMEDICINE_USERID,BASICMEDICINE_UUID,BASICMEDICINE_GENERICNAME,
                // BASICMEDICINE_BRANDNAME,BASICMEDICINE_TYPENAME,BASICMEDICINE_TYPE
                exceSQL = "insert into "
                        + "TABLE_TB_BASICMEDICINE"
                        + "("
                        + "BASICMEDICINE_USERID"
                        + ","
                        + "BASICMEDICINE_UUID"
                        + ","
                        + "BASICMEDICINE_GENERICNAME"
                        + ","
                        + "BASICMEDICINE_BRANDNAME"
                        + ","
                        + "BASICMEDICINE_TYPENAME"
                        + ","
                        + "BASICMEDICINE_TYPE"
                        + ")VALUES("
                        + quote(((Data_TB_BasicMed) e).getUserId())
                        + ","
                        + quote(((Data_TB_BasicMed) e).getService_UUID())
                        + ","
                        + quote(((Data_TB_BasicMed) e).getGenericName())
                        + ","
                        + quote(((Data_TB_BasicMed) e).getBrandName())
                        + ","
                        + quote(((Data_TB_BasicMed) e).getTypeName())
                        + ","
                        + ((Data_TB_BasicMed) e).getType() + ");";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (tableName
                .equals("TABLE_TB_CUSTOMMEDICINE")) {
            try {
                // The UUID column comes before the user ID here, so the VALUES list follows that
                // order as well. Only the type is appended bare.
                exceSQL = "insert into "
                        + "TABLE_TB_CUSTOMMEDICINE"
                        + "("
                        + "CUSTOMMEDICINE_UUID"
                        + ","
                        + "CUSTOMMEDICINE_USERID"
                        + ","
                        + "CUSTOMMEDICINE_BRANDNAME"
                        + ","
                        + "CUSTOMMEDICINE_TYPE"
                        + ")VALUES("
                        + quote(((Data_TB_CustomMed) e).getServiceUUID())
                        + ","
                        + quote(((Data_TB_CustomMed) e).getUserId())
                        + ","
                        + quote(((Data_TB_CustomMed) e).getBrandName())
                        + ","
                        + ((Data_TB_CustomMed) e).getType() + ");";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (tableName
                .equals("TABLE_TB_PRESCRIPTION")) {
            // Nine columns. In this path the group passes through quote, while addPrescription
            // appends getGroup() bare, so the two paths can produce different literals for the
            // same group value.
            try {
                // PRESCRIPTION_USERID,PRESCRIPTION_UUID,PRESCRIPTION_CLIENTID,PRESCRIPTION_BRANDNAME,
                // PRESCRIPTION_GENERICNAME,PRESCRIPTION_ISACTIVE,PRESCRIPTION_TYPE,
                // PRESCRIPTION_GROUP,PRESCRIPTION_NUMBER
                exceSQL = "insert into "
                        + "TABLE_TB_PRESCRIPTION"
                        + "("
                        + "PRESCRIPTION_USERID"
                        + ","
                        + "PRESCRIPTION_UUID"
                        + ","
                        + "PRESCRIPTION_CLIENTID"
                        + ","
                        + "PRESCRIPTION_BRANDNAME"
                        + ","
                        + "PRESCRIPTION_GENERICNAME"
                        + ","
                        + "PRESCRIPTION_ISACTIVE"
                        + ","
                        + "PRESCRIPTION_TYPE"
                        + ","
                        + "PRESCRIPTION_GROUP"
                        + ","
                        + "PRESCRIPTION_NUMBER"
                        + ")VALUES("
                        + quote(((Data_TB_Prescription) e).getUserID())
                        + ","
                        + quote(((Data_TB_Prescription) e).getServiceUUID())
                        + ","
                        + quote(((Data_TB_Prescription) e).getClient_UUID())
                        + ","
                        + quote(((Data_TB_Prescription) e).getBrandName())
                        + ","
                        + quote(((Data_TB_Prescription) e).getGenericName())
                        + ","
                        + ((Data_TB_Prescription) e).getIsActive()
                        + ","
                        + ((Data_TB_Prescription) e).getType()
                        + ","
                        + quote(((Data_TB_Prescription) e).getGroup())
                        + ","
                        + ((Data_TB_Prescription) e).getNumber() + ");";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The single statement runs in a transaction of its own. endTransaction in finally commits
        // only if setTransactionSuccessful was reached, so an SQLException rolls back and success
        // becomes false. Any other runtime exception still propagates, after endTransaction has
        // run.
        db.beginTransaction();
        success = true;
        try {
            db
                    .execSQL(exceSQL);
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
            success = false;
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * Runs a plain query with no selection arguments, grouping, having clause or ordering.
     * selection is a raw condition without the word WHERE, and null selects every row. The cursor
     * belongs to the caller, who must close it.
     */
    public Cursor selectData(String tableName, String[] columns,
                             String selection) {
        // Remains null if query throws an SQLException, so callers should check for null before
        // moving the cursor.
        Cursor cursor = null;
        db.beginTransaction();
        try {
            cursor = db.query(tableName, columns, selection, null, null, null,
                    null);
            // The query changes nothing. Marking the transaction successful only lets
            // endTransaction finish it as committed rather than rolled back.
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return cursor;
    }

    public Cursor selectData(String tableName, String[] columns,
                             String selection, Boolean orderby) {
        // Returns null when query throws an SQLException. Otherwise it returns an open cursor that
        // the caller must close.
        Cursor cursor = null;
        db.beginTransaction();
        try {
            cursor = db.query(tableName, columns, selection, null, null, null,
                    null);
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return cursor;
    }

    /**
     * orderBy is an ORDER BY fragment without the keywords, for example "BGRESULT_MEASURETIME
     * DESC". A null value leaves the row order to SQLite.
     */
    public Cursor selectDataOrderBy(String tableName, String[] columns,
                                    String selection, String orderBy) {
        Cursor cursor = null;
        db.beginTransaction();
        try {
            cursor = db.query(tableName, columns, selection, null, null, null,
                    orderBy);
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return cursor;
    }

    /**
     * Removes every row of the table but keeps the table itself. tableName is concatenated without
     * escaping, so it must be an existing table name. Returns false only when execSQL throws an
     * SQLException, in which case the delete is rolled back.
     */
    public Boolean deleteData(String tableName) {
        Boolean success = false;
        String exceSQL = "DELETE FROM  " + tableName;
        try {
            db.beginTransaction();
            db.execSQL(exceSQL);
            success = true;
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
            success = false;
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * A null or empty whereClause falls back to deleting every row, just like the one-argument
     * form. Otherwise the clause follows "where" verbatim, so any string in it must already be
     * quoted, as addWeights does with quote.
     */
    public Boolean deleteData(String tableName, String whereClause) {
        Boolean success = false;
        String exceSQL;
        if (whereClause != null && whereClause.length() > 0) {
            exceSQL = "DELETE FROM  " + tableName + " where " + whereClause;
        } else {
            exceSQL = "DELETE FROM  " + tableName;
        }

        try {
            db.beginTransaction();
            db.execSQL(exceSQL);

            success = true;
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
            success = false;
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * setClause is a comma-separated list of "column = literal" pairs and whereClause is a
     * condition, and both are inserted verbatim. With a null or empty whereClause every row is
     * updated. A true result only means execSQL did not throw, and it is returned even when no row
     * matched.
     */
    public Boolean updateData(String tableName, String setClause,
                              String whereClause) {
        Boolean success = false;
        String exceSQL;
        if (whereClause != null && whereClause.length() > 0) {
            exceSQL = "UPDATE " + tableName + " SET " + setClause + " where "
                    + whereClause + ";";
        } else {
            exceSQL = "UPDATE " + tableName + " SET " + setClause;
        }
        db.beginTransaction();
        try {
            db.execSQL(exceSQL);
            success = true;
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
            success = false;
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * Rewrites only the brand and generic names of the rows whose BASICMEDICINE_UUID equals the
     * service UUID. With UUID abc the condition reads BASICMEDICINE_UUID ='abc', and quote
     * supplies the quotes the condition needs.
     */
    public boolean updateBasicMedicine(Data_TB_BasicMed basicMed) {

        // UUID 必须带上'
        return updateData(
                "TABLE_TB_BASICMEDICINE",
                "BASICMEDICINE_BRANDNAME"
                        + " = " + quote(basicMed.getBrandName()) + ","
                        + "BASICMEDICINE_GENERICNAME"
                        + " = " + quote(basicMed.getGenericName()),
                "BASICMEDICINE_UUID" + " ="
                        + quote(basicMed.getService_UUID()));

    }

    /**
     * Overwrites thirteen value columns of the reading whose BGRESULT_UUID equals the service
     * UUID, leaving the user ID, UUID and client ID as they are. The SET list names the
     * take-insulin status before the take-meds status, which does not matter because each is a
     * named assignment.
     */
    public boolean updateBgResult(Data_TB_BGResult data) {

        // UUID 必须带上'
        return updateData(
                "TABLE_TB_BGRESULT",
                "BGRESULT_MEASUREVALUE"
                        + " = " + data.getMeasureValue() + ","
                        + "BGRESULT_MEASURETIME"
                        + " = " + data.getMeasureTime() + ","
                        + "BGRESULT_MEASURETYPE"
                        + " = " + data.getMeasureType() + ","
                        + "BGRESULT_MEASURETIMETAG"
                        + " = " + data.getMeasureTimeTag() + ","
                        + "BGRESULT_DEVICEID"
                        + " = " + quote(data.getmDeviceId()) + ","
                        + "BGRESULT_DEVICETYPE"
                        + " = " + quote(data.getDeviceType()) + ","
                        + "BGRESULT_NOTE"
                        + " = " + quote(data.getNote()) + ","
                        + "BGRESULT_VOICEATTACHURL"
                        + " = " + quote(data.getVoiceAttachUrl()) + ","
                        + "BGRESULT_VOICEATTACHPATH"
                        + " = " + quote(data.getVoiceAttachPath()) + ","
                        + "BGRESULT_TAKEINSULINSTATUS"
                        + " = " + data.getTakeInsulinStatus() + ","
                        + "BGRESULT_TAKEMEDSSTATUS"
                        + " = " + data.getTakeMedsStatus() + ","
                        + "BGRESULT_EXERCISEDSTATUS"
                        + " = " + data.getExercisedStatus() + ","
                        + "BGRESULT_CARB"
                        + " = " + quote(data.getCarb()),
                "BGRESULT_UUID" + " ="
                        + quote(data.getServiceBgDataUUID()));

    }

    /**
     * Makes the same thirteen assignments as updateBgResult but matches on BGRESULT_CLIENTID. This
     * reaches rows stored under the client-side UUID. If several rows share that client ID, every
     * one of them is rewritten.
     */
    public boolean updateBgResultByClientId(Data_TB_BGResult data) {

        // UUID 必须带上'
        return updateData(
                "TABLE_TB_BGRESULT",
                "BGRESULT_MEASUREVALUE"
                        + " = " + data.getMeasureValue() + ","
                        + "BGRESULT_MEASURETIME"
                        + " = " + data.getMeasureTime() + ","
                        + "BGRESULT_MEASURETYPE"
                        + " = " + data.getMeasureType() + ","
                        + "BGRESULT_MEASURETIMETAG"
                        + " = " + data.getMeasureTimeTag() + ","
                        + "BGRESULT_DEVICEID"
                        + " = " + quote(data.getmDeviceId()) + ","
                        + "BGRESULT_DEVICETYPE"
                        + " = " + quote(data.getDeviceType()) + ","
                        + "BGRESULT_NOTE"
                        + " = " + quote(data.getNote()) + ","
                        + "BGRESULT_VOICEATTACHURL"
                        + " = " + quote(data.getVoiceAttachUrl()) + ","
                        + "BGRESULT_VOICEATTACHPATH"
                        + " = " + quote(data.getVoiceAttachPath()) + ","
                        + "BGRESULT_TAKEINSULINSTATUS"
                        + " = " + data.getTakeInsulinStatus() + ","
                        + "BGRESULT_TAKEMEDSSTATUS"
                        + " = " + data.getTakeMedsStatus() + ","
                        + "BGRESULT_EXERCISEDSTATUS"
                        + " = " + data.getExercisedStatus() + ","
                        + "BGRESULT_CARB"
                        + " = " + quote(data.getCarb()),
                "BGRESULT_CLIENTID" + " ="
                        + quote(data.getClientBgDataUUID()));

    }

    /**
     * Matches on EXERCISED_CLIENTID. The user ID is taken from UserSPUtil rather than from data,
     * and the client ID is set to the same value that was matched. Server UUID, reading ID,
     * duration and intensity are also written, while the active flag, name, status and start time
     * are not touched.
     */
    public boolean updateExercisedByClientId(Data_TB_Exercised data) {
        // UUID 必须带上'
        return updateData(
                "TABLE_TB_EXERCISED",
                "EXERCISED_USERID"
                        + " = " + quote(UserSPUtil.getUserID(mContext)) + ","
                        + "EXERCISED_CLIENTID"
                        + " = " + quote(data.getClientExercisedDataUUID()) + ","
                        + "EXERCISED_UUID"
                        + " = " + quote(data.getServiceExercisedDataUUID()) + ","
                        + "EXERCISED_BGDATAID"
                        + " = " + quote(data.getBGDataID()) + ","
                        + "EXERCISED_DURATION"
                        + " = " + data.getDuration() + ","
                        + "EXERCISED_INTENSITY"
                        + " = " + data.getIntensity(),
                "EXERCISED_CLIENTID" + " = " + quote(data.getClientExercisedDataUUID()));
    }

    /**
     * Matches on the server UUID and writes nine columns. These include the active flag, name and
     * start time, which the client-ID variant leaves alone. Assigning EXERCISED_UUID the value it
     * was matched on keeps the row's key unchanged.
     */
    public boolean updateExercised(Data_TB_Exercised data) {
        // UUID 必须带上'
        return updateData(
                "TABLE_TB_EXERCISED",
                "EXERCISED_USERID"
                        + " = " + quote(UserSPUtil.getUserID(mContext)) + ","
                        + "EXERCISED_CLIENTID"
                        + " = " + quote(data.getClientExercisedDataUUID()) + ","
                        + "EXERCISED_UUID"
                        + " = " + quote(data.getServiceExercisedDataUUID()) + ","
                        + "EXERCISED_BGDATAID"
                        + " = " + quote(data.getBGDataID()) + ","
                        + "EXERCISED_DURATION"
                        + " = " + data.getDuration() + ","
                        + "EXERCISED_INTENSITY"
                        + " = " + data.getIntensity() + ","
                        + "EXERCISED_ISACTIVITY"
                        + " = " + data.getIsActive() + ","
                        + "EXERCISED_NAME"
                        + " = " + quote(data.getName()) + ","
                        + "EXERCISED_STARTTIME"
                        + " = " + data.getStartDateTime()
                ,
                "EXERCISED_UUID" + " = " + quote(data.getServiceExercisedDataUUID()));


    }

    /**
     * Matches the row by server UUID in FOOD_UUID. It rewrites the reading ID, name, weight, URL
     * and local photo path. Weight is appended bare and the remaining values are quoted.
     */
    public boolean updateFood(Data_TB_Food data) {
        // UUID 必须带上'
        return updateData(
                "TABLE_TB_FOOD",
                "FOOD_UUID"
                        + " = " + quote(UserSPUtil.getUserID(mContext)) + ","
                        + "FOOD_BGDATAID"
                        + " = " + quote(data.getBgDataId()) + ","
                        + "FOOD_CLIENTID"
                        + " = '" + "" + "',"
                        + "FOOD_UUID"
                        + " = " + quote(data.getServiceFoodDataUUID()) + ","
                        + "FOOD_NAME"
                        + " = " + quote(data.getFoodName()) + ","
                        + "FOOD_WEIGHT"
                        + " = " + data.getFoodWeight() + ","
                        + "FOOD_URL"
                        + " = " + quote(data.getUrl()) + ","
                        + "FOOD_PATH"
                        + " = " + quote(data.getFoodPath())
                ,
                "FOOD_UUID" + " = " + quote(data.getServiceFoodDataUUID()));
    }

    /**
     * Makes the same assignments as updateFood except FOOD_URL and FOOD_PATH. As a result, a
     * stored photo URL and path survive this update.
     */
    public boolean updateFoodWithoutPhotoPath(Data_TB_Food data) {
        // UUID 必须带上'
        return updateData(
                "TABLE_TB_FOOD",
                "FOOD_UUID"
                        + " = " + quote(UserSPUtil.getUserID(mContext)) + ","
                        + "FOOD_BGDATAID"
                        + " = " + quote(data.getBgDataId()) + ","
                        + "FOOD_CLIENTID"
                        + " = '" + "" + "',"
                        + "FOOD_UUID"
                        + " = " + quote(data.getServiceFoodDataUUID()) + ","
                        + "FOOD_NAME"
                        + " = " + quote(data.getFoodName()) + ","
                        + "FOOD_WEIGHT"
                        + " = " + data.getFoodWeight()
                ,
                "FOOD_UUID" + " = " + quote(data.getServiceFoodDataUUID()));
    }

    /**
     * Changes only PRESCRIPTION_NUMBER. With number 2 and UUID abc, updateData builds: UPDATE
     * TABLE_TB_PRESCRIPTION SET PRESCRIPTION_NUMBER = 2 where PRESCRIPTION_UUID ='abc';
     */
    public boolean updatePerscripiton(Data_TB_Prescription data) {
        // UUID 必须带上'
        return updateData(
                "TABLE_TB_PRESCRIPTION",
                "PRESCRIPTION_NUMBER"
                        + " = " + data.getNumber()
                ,
                "PRESCRIPTION_UUID" + " =" + quote(data.getServiceUUID()));
    }

    /**
     * Matches on RECORDMEDS_UUID. The user ID comes from UserSPUtil and RECORDMEDS_CLIENTID is
     * overwritten with a fixed literal. Linking ID, group, type, status, active flag, names and
     * number are rewritten, while RECORDMEDS_TS is not touched.
     */
    public boolean updateRecordMeds(Data_TB_RecordMeds data) {
        // UUID 必须带上'
        return updateData(
                "TABLE_TB_RECORDMEDS",
                "RECORDMEDS_USERID"
                        + " = " + quote(UserSPUtil.getUserID(mContext)) + ","
                        + "RECORDMEDS_CLIENTID"
                        + " = '" + "" + "',"
                        + "RECORDMEDS_BGDATAUUID"
                        + " = " + quote(data.getBgDateUUID()) + ","
                        + "RECORDMEDS_GROUP"
                        + " = " + data.getGroup() + ","
                        + "RECORDMEDS_TYPE"
                        + " = " + data.getType() + ","
                        + "RECORDMEDS_STATUS"
                        + " = " + data.getStatus() + ","
                        + "RECORDMEDS_ISACTIVITY"
                        + " = " + data.getIsActive() + ","
                        + "RECORDMEDS_BRANDNAME"
                        + " = " + quote(data.getBrandName()) + ","
                        + "RECORDMEDS_GENERICNAME"
                        + " = " + quote(data.getGenericName()) + ","
                        + "RECORDMEDS_NUMBER"
                        + " = " + data.getNumber()
                ,
                "RECORDMEDS_UUID" + " = " + quote(data.getServiceMedMapUUID()));
    }

    /**
     * Matches on RECORDMEDS_CLIENTID and writes the client ID back unchanged, so the key holds.
     * The server UUID column and RECORDMEDS_TS are left as stored, and every other column mirrors
     * updateRecordMeds.
     */
    public boolean updateRecordMedsByClientId(Data_TB_RecordMeds data) {
        // UUID 必须带上'
        return updateData(
                "TABLE_TB_RECORDMEDS",
                "RECORDMEDS_USERID"
                        + " = " + quote(UserSPUtil.getUserID(mContext)) + ","
                        + "RECORDMEDS_CLIENTID"
                        + " = " + quote(data.getClientMedMapUUID()) + ","
                        + "RECORDMEDS_BGDATAUUID"
                        + " = " + quote(data.getBgDateUUID()) + ","
                        + "RECORDMEDS_GROUP"
                        + " = " + data.getGroup() + ","
                        + "RECORDMEDS_TYPE"
                        + " = " + data.getType() + ","
                        + "RECORDMEDS_STATUS"
                        + " = " + data.getStatus() + ","
                        + "RECORDMEDS_ISACTIVITY"
                        + " = " + data.getIsActive() + ","
                        + "RECORDMEDS_BRANDNAME"
                        + " = " + quote(data.getBrandName()) + ","
                        + "RECORDMEDS_GENERICNAME"
                        + " = " + quote(data.getGenericName()) + ","
                        + "RECORDMEDS_NUMBER"
                        + " = " + data.getNumber()
                ,
                "RECORDMEDS_CLIENTID" + " = " + quote(data.getClientMedMapUUID()));
    }

    /**
     * Lists every name of type 'table' in sqlite_master, not only the tables this class writes,
     * and empties each one through deleteData. Each outcome is logged under the table name. The
     * method returns true whatever the individual deletes report, so a failure appears only in the
     * log.
     */
    public boolean clearData() {
        Cursor cursor = db
                .rawQuery(
                        "select name from sqlite_master where type='table' order by name",
                        null);
        // Each deleteData call commits in its own transaction, so tables cleared before a failing
        // one stay cleared.
        while (cursor.moveToNext()) {

            // 遍历出表名
            String name = cursor.getString(0);
            Boolean flag = deleteData(name);
            Log.e("hss", "清空 " + name + (flag ? " 成功!" : " 失败!"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return true;
    }

    /**
     * Replaces the whole table. TABLE_TB_BASICMEDICINE is emptied first, then every item is
     * inserted. Because the delete commits on its own, a failed insert batch leaves the table
     * empty rather than restoring the old rows. An empty list clears the table and returns true.
     */
    public boolean addBasicMedicine(ArrayList<Data_TB_BasicMed> basicMeds) {


        // One statement slot per item. All slots are filled before any insert runs, so a getter
        // exception aborts before the insert transaction opens.
        String[] exceSQL = new String[basicMeds.size()];

        boolean success = deleteData("TABLE_TB_BASICMEDICINE");

        // If clearing the table failed, no insert is attempted and false is returned.
        if (success) {

            try {
                for (int i = 0; i < basicMeds.size(); i++) {
                    exceSQL[i] = "";
                    // BASICMEDICINE_USERID,BASICMEDICINE_UUID,BASICMEDICINE_GENERICNAME,
                    // BASICMEDICINE_BRANDNAME,BASICMEDICINE_TYPENAME,BASICMEDICINE_TYPE
                    exceSQL[i] = "insert into "
                            + "TABLE_TB_BASICMEDICINE"
                            + "("
                            + "BASICMEDICINE_USERID"
                            + ","
                            + "BASICMEDICINE_UUID"
                            + ","
                            + "BASICMEDICINE_GENERICNAME"
                            + ","
                            + "BASICMEDICINE_BRANDNAME"
                            + ","
                            + "BASICMEDICINE_TYPENAME"
                            + ","
                            + "BASICMEDICINE_TYPE"
                            + ")VALUES("
                            + quote(basicMeds.get(i).getUserId())
                            + ","
                            + quote(basicMeds.get(i).getService_UUID())
                            + ","
                            + quote(basicMeds.get(i).getGenericName())
                            + ","
                            + quote(basicMeds.get(i).getBrandName())
                            + ","
                            + quote(basicMeds.get(i).getTypeName())
                            + ","
                            + basicMeds.get(i).getType() + ");";


                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

            try {
                // All inserts share one transaction. An SQLException on item k also rolls back
                // items 0 through k-1, so either every row lands or none of them does.
                db.beginTransaction();
                // 遍历执行
                for (int i = 0; i < basicMeds.size(); i++) {
                    db.execSQL(exceSQL[i]);
                }
                db.setTransactionSuccessful();
                success = true;
            } catch (SQLException ex) {
                ex.printStackTrace();
                success = false;
            } finally {
                db.endTransaction();
            }

        }

        return success;

    }

    /**
     * Follows the same replace pattern as addBasicMedicine for TABLE_TB_CUSTOMMEDICINE. The rows
     * are cleared in a committed step, then all items are inserted in a single transaction. An
     * empty list clears the table and returns true.
     */
    public boolean addCustomMedicine(ArrayList<Data_TB_CustomMed> customMeds) {


        String[] exceSQL = new String[customMeds.size()];

        boolean success = deleteData("TABLE_TB_CUSTOMMEDICINE");

        if (success) {
            try {
                for (int i = 0; i < customMeds.size(); i++) {
                    exceSQL[i] = "";
                    exceSQL[i] = "insert into "
                            + "TABLE_TB_CUSTOMMEDICINE"
                            + "("
                            + "CUSTOMMEDICINE_UUID"
                            + ","
                            + "CUSTOMMEDICINE_USERID"
                            + ","
                            + "CUSTOMMEDICINE_BRANDNAME"
                            + ","
                            + "CUSTOMMEDICINE_TYPE"
                            + ")VALUES("
                            + quote(customMeds.get(i).getServiceUUID())
                            + ","
                            + quote(customMeds.get(i).getUserId())
                            + ","
                            + quote(customMeds.get(i).getBrandName())
                            + ","
                            + customMeds.get(i).getType() + ");";


                }
            } catch (Exception ex) {
                // A getter or cast failure while building the statements returns false after the
                // table has already been emptied.
                ex.printStackTrace();
                return false;
            }

            success = true;
            try {
                db.beginTransaction();
                // 遍历执行
                for (int i = 0; i < customMeds.size(); i++) {
                    // The statements run in list order inside the one open transaction, and the
                    // first SQLException ends the loop.
                    db.execSQL(exceSQL[i]);
                }
                db.setTransactionSuccessful();
            } catch (SQLException ex) {
                ex.printStackTrace();
                success = false;
            } finally {
                db.endTransaction();
            }
        }

        return success;

    }

    /**
     * Clears TABLE_TB_PRESCRIPTION and refills it from the list. Here the group is appended bare,
     * so it must print as a valid SQL literal. The delete commits first, so a rolled-back insert
     * batch leaves the table empty.
     */
    public boolean addPrescription(ArrayList<Data_TB_Prescription> prescriptions) {

        String[] exceSQL = new String[prescriptions.size()];

        boolean success = deleteData("TABLE_TB_PRESCRIPTION");

        if (success) {
            try {
                for (int i = 0; i < prescriptions.size(); i++) {
                    exceSQL[i] = "";
                    // PRESCRIPTION_USERID,PRESCRIPTION_UUID,PRESCRIPTION_CLIENTID,
                    // PRESCRIPTION_BRANDNAME,PRESCRIPTION_GENERICNAME,PRESCRIPTION_ISACTIVE,
                    // PRESCRIPTION_TYPE,PRESCRIPTION_GROUP,PRESCRIPTION_NUMBER
                    exceSQL[i] = "insert into "
                            + "TABLE_TB_PRESCRIPTION"
                            + "("
                            + "PRESCRIPTION_USERID"
                            + ","
                            + "PRESCRIPTION_UUID"
                            + ","
                            + "PRESCRIPTION_CLIENTID"
                            + ","
                            + "PRESCRIPTION_BRANDNAME"
                            + ","
                            + "PRESCRIPTION_GENERICNAME"
                            + ","
                            + "PRESCRIPTION_ISACTIVE"
                            + ","
                            + "PRESCRIPTION_TYPE"
                            + ","
                            + "PRESCRIPTION_GROUP"
                            + ","
                            + "PRESCRIPTION_NUMBER"
                            + ")VALUES("
                            + quote(prescriptions.get(i).getUserID())
                            + ","
                            + quote(prescriptions.get(i).getServiceUUID())
                            + ","
                            + quote(prescriptions.get(i).getClient_UUID())
                            + ","
                            + quote(prescriptions.get(i).getBrandName())
                            + ","
                            + quote(prescriptions.get(i).getGenericName())
                            + ","
                            + prescriptions.get(i).getIsActive()
                            + ","
                            + prescriptions.get(i).getType()
                            + ","
                            + prescriptions.get(i).getGroup()
                            + ","
                            + prescriptions.get(i).getNumber()
                            + ");";


                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            success = true;
            try {
                db.beginTransaction();
                // 遍历执行
                for (int i = 0; i < prescriptions.size(); i++) {
                    // Every prescription is inserted in the same transaction, so a failure on any
                    // row rolls back all the rows of this batch.
                    db.execSQL(exceSQL[i]);
                }
                db.setTransactionSuccessful();
            } catch (SQLException ex) {
                ex.printStackTrace();
                success = false;
            } finally {
                db.endTransaction();
            }
        }

        return success;

    }

    /**
     * Appends devices without clearing the table. If an insert is rejected, for example by a
     * constraint on a repeated device ID defined in the schema, the whole batch rolls back and
     * false is returned. An empty list changes nothing and returns true.
     */
    public boolean addDevices(ArrayList<DeviceUpload> uploads) {


        String[] exceSQL = new String[uploads.size()];
        boolean success;

        // The statements for all devices are built first. A getter exception returns false before
        // a transaction opens, leaving the table untouched.
        try {
            for (int i = 0; i < uploads.size(); i++) {
                exceSQL[i] = "";
                exceSQL[i] = "insert into "
                        + "TABLE_TB_DEVICE"
                        + "("
                        + "DEVICE_ID"
                        + ","
                        + "DEVICE_USERID"
                        + ","
                        + "DEVICE_TYPE"
                        + ","
                        + "DEVICE_FWVER"
                        + ","
                        + "DEVICE_HWVER"
                        + ","
                        + "DEVICE_MANUFACTURE"
                        + ","
                        + "DEVICE_MODELNUMBER"
                        + ","
                        + "DEVICE_PROTOCOLSTRING"
                        + ","
                        + "DEVICE_BTFIRMWAREVERSION"
                        + ","
                        + "DEVICE_LAST_CONNECTTIME"
                        + ","
                        + "DEVICE_IS_ACTIVE"
                        + ")VALUES("
                        + quote(uploads.get(i).getmDeviceId())
                        + ","
                        + quote(uploads.get(i).getUserID())
                        + ","
                        + quote(uploads.get(i).getDeviceType())
                        + ","
                        + quote(uploads.get(i).getFwVer())
                        + ","
                        + quote(uploads.get(i).getHwVer())
                        + ","
                        + quote(uploads.get(i).getManufacture())
                        + ","
                        + quote(uploads.get(i).getModelNumber())
                        + ","
                        + quote(uploads.get(i).getProtocolString())
                        + ","
                        + quote(uploads.get(i).getBTFirmwareVersion())
                        + ","
                        + uploads.get(i).getLastConnectTime()
                        + ","
                        + uploads.get(i).getIsActive()
                        + ");";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        success = true;
        try {
            // A single transaction covers every device insert, so the table either gains every
            // listed device or none of them.
            db.beginTransaction();
            // 遍历执行
            for (int i = 0; i < uploads.size(); i++) {
                db.execSQL(exceSQL[i]);
            }
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;

    }

    /**
     * Appends recorded medicines without clearing the table. Eleven columns are written and
     * RECORDMEDS_TS is omitted, so that column gets whatever the table definition gives it.
     */
    public boolean addRecordMeds(ArrayList<Data_TB_RecordMeds> recordMedses) {

        String[] exceSQL = new String[recordMedses.size()];
        boolean success;

        // Statements are built before the transaction opens, so a failure while reading the items
        // returns false with nothing written.
        try {
            for (int i = 0; i < recordMedses.size(); i++) {
                exceSQL[i] = "";

                exceSQL[i] = "insert into "
                        + "TABLE_TB_RECORDMEDS"
                        + "("
                        + "RECORDMEDS_USERID"
                        + ","
                        + "RECORDMEDS_CLIENTID"
                        + ","
                        + "RECORDMEDS_UUID"
                        + ","
                        + "RECORDMEDS_BGDATAUUID"
                        + ","
                        + "RECORDMEDS_GROUP"
                        + ","
                        + "RECORDMEDS_TYPE"
                        + ","
                        + "RECORDMEDS_STATUS"
                        + ","
                        + "RECORDMEDS_ISACTIVITY"
                        + ","
                        + "RECORDMEDS_BRANDNAME"
                        + ","
                        + "RECORDMEDS_GENERICNAME"
                        + ","
                        + "RECORDMEDS_NUMBER"
                        + ")VALUES("
                        + quote(recordMedses.get(i).getUserID())
                        + ","
                        + quote(recordMedses.get(i).getClientMedMapUUID())
                        + ","
                        + quote(recordMedses.get(i).getServiceMedMapUUID())
                        + ","
                        + quote(recordMedses.get(i).getBgDateUUID())
                        + ","
                        + recordMedses.get(i).getGroup()
                        + ","
                        + recordMedses.get(i).getType()
                        + ","
                        + recordMedses.get(i).getStatus()
                        + ","
                        + recordMedses.get(i).getIsActive()
                        + ","
                        + quote(recordMedses.get(i).getBrandName())
                        + ","
                        + quote(recordMedses.get(i).getGenericName())
                        + ","
                        + recordMedses.get(i).getNumber()
                        + ");";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        success = true;
        try {
            // One transaction for the whole list, so an SQLException on any row discards the rows
            // inserted before it.
            db.beginTransaction();
            // 遍历执行
            for (int i = 0; i < recordMedses.size(); i++) {
                db.execSQL(exceSQL[i]);
            }
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;

    }

    /**
     * Makes re-adding the same server record replace the stored one. For each incoming weight,
     * rows with the same WEIGHT_SERVER_UUID are deleted first, and the new rows are then inserted
     * in one transaction. Each delete commits on its own and its result is ignored, so if the
     * insert batch rolls back, the old rows are already gone.
     */
    public boolean addWeights(ArrayList<Weight> weights) {
        // 先删除服务器 UUID 相同的旧记录
        for (Weight w :
                weights) {
            // The condition reads WEIGHT_SERVER_UUID = 'abc'. Two list items sharing UUID abc both
            // delete the same old rows, and both are then inserted.
            deleteData("TABLE_TB_WEIGHT", "WEIGHT_SERVER_UUID" + " = " + quote(w.getServer_UUID()));
        }

        String[] exceSQL = new String[weights.size()];
        boolean success;

        // Builds all weight statements before touching the transaction. A getter exception returns
        // false after the deletes above have already committed.
        try {
            for (int i = 0; i < weights.size(); i++) {
                exceSQL[i] = "";
                exceSQL[i] = "insert into "
                        + "TABLE_TB_WEIGHT"
                        + "("
                        + "WEIGHT_USERID"
                        + ","
                        + "WEIGHT_SERVER_UUID"
                        + ","
                        + "WEIGHT_VALUE"
                        + ","
                        + "WEIGHT_MEASUYE_DATE_TIME"
                        + ","
                        + "WEIGHT_IS_ACTIVE"
                        + ")VALUES("
                        + quote(weights.get(i).getUserID())
                        + ","
                        + quote(weights.get(i).getServer_UUID())
                        + ","
                        + weights.get(i).getWeightValue()
                        + ","
                        + weights.get(i).getMeasureDateTime()
                        + ","
                        + weights.get(i).getIsActive()
                        + ");";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        success = true;
        try {
            // All weight inserts run in one transaction, so they commit together or roll back
            // together.
            db.beginTransaction();
            // 遍历执行
            for (int i = 0; i < weights.size(); i++) {
                db.execSQL(exceSQL[i]);
            }
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;

    }

    /**
     * Inserts HBA1C records without removing anything beforehand, so rows are only ever added
     * here. Whether a repeated HBA1C_SERVER_UUID is accepted depends on the table definition, and
     * a rejected row rolls back the entire batch.
     */
    public boolean addHBA1Cs(ArrayList<HBA1CData> hba1CDatas) {

        String[] exceSQL = new String[hba1CDatas.size()];
        boolean success;
        try {
            for (int i = 0; i < hba1CDatas.size(); i++) {
                exceSQL[i] = "";
                exceSQL[i] = "insert into "
                        + "TABLE_TB_HBA1C"
                        + "("
                        + "HBA1C_USERID"
                        + ","
                        + "HBA1C_SERVER_UUID"
                        + ","
                        + "HBA1C_VALUE"
                        + ","
                        + "HBA1C_MEASUYE_DATE_TIME"
                        + ","
                        + "HBA1C_IS_ACTIVE"
                        + ")VALUES("
                        + quote(hba1CDatas.get(i).getUserID())
                        + ","
                        + quote(hba1CDatas.get(i).getServer_UUID())
                        + ","
                        + hba1CDatas.get(i).getAoneCValue()
                        + ","
                        + hba1CDatas.get(i).getMeasureDateTime()
                        + ","
                        + hba1CDatas.get(i).getIsActive()
                        + ");";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        success = true;
        try {
            // Every HBA1C insert shares one transaction. An empty list commits nothing and returns
            // true.
            db.beginTransaction();
            // 遍历执行
            for (int i = 0; i < hba1CDatas.size(); i++) {
                db.execSQL(exceSQL[i]);
            }
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;

    }

}
