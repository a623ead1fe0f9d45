/*
 * Opens the app's local SQLite store and sets up or migrates its tables. getInstance lazily builds
 * one shared helper and one writable database, both held in static fields, so every caller gets
 * the same connection, built with the context of the first call. On a fresh file, SQLiteOpenHelper
 * calls onCreate, which runs tableCreat. On an older stored version it calls onUpgrade, which
 * clears the user preferences and, for the step from 2 to 3, chains three calls: backupDBFile
 * copies the file, transferTable rebuilds the exercise table, and deleteBackFile removes the copy.
 * dropTable separately drops each table that sqlite_master lists.
 */
package com.ellelor.iglucopro.datebase;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataBaseOpenHelper extends SQLiteOpenHelper {
    public static final String TAG = "DB operator ";


    /**
     * Used as the database file name, and also as the split pattern that backupDBFile and
     * deleteBackFile apply to the database path to find its directory.
     */
    public static final String DATABASE_NAME = "iGlucoPro.DB";
    // 数据库版本号
    private static final int DATABASE_VERSION = 3;
    /**
     * Chunk size, in bytes, of the read/write loop in backupDBFile.
     */
    private final int BUFFER_SIZE = 40000;
    // 数据库路径
    public static String DATABASE_PATH = "";

    /**
     * Assigned only by the single-argument constructor; onUpgrade, backupDBFile and deleteBackFile
     * read it.
     */
    private Context context;
    /**
     * Shared helper behind getInstance, created once per process under the class lock.
     */
    private static DataBaseOpenHelper helper;
    /**
     * Shared writable connection returned by getInstance. It stays null if opening failed and the
     * retry condition did not hold, and the next call then tries again.
     */
    private static SQLiteDatabase myDatabase;

    public DataBaseOpenHelper(Context context) {
        // super receives DATABASE_PATH as it stands before this constructor assigns it, so for the
        // first instance the name passed is DATABASE_NAME alone, which SQLiteOpenHelper resolves
        // under the app's default databases directory.
        super(context, DATABASE_PATH + DATABASE_NAME, null, DATABASE_VERSION);
        if (Build.VERSION.SDK_INT >= 4.2) {
            // Writes the static DATABASE_PATH as a side effect, so later constructions in the
            // process pass the full directory plus file name to super.
            DATABASE_PATH = context.getApplicationInfo().dataDir + "/databases/";
        } else {
            DATABASE_PATH = "/data/data/" + context.getPackageName() + "/databases/";
        }
        this.context = context;

    }

    /**
     * Passes its arguments straight through and leaves context unset, so the upgrade and
     * file-backup methods on such an instance have no context to read.
     */
    public DataBaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Uses double-checked locking for the helper and then for the database. The context argument
     * only matters on the first call, because the helper is never rebuilt afterwards. May return
     * null when getWritableDatabase throws an SQLiteException whose message lacks either key word.
     */
    public static SQLiteDatabase getInstance(Context context) {

        if (helper == null) {

            synchronized (DataBaseOpenHelper.class) {
                if (helper == null) {
                    helper = new DataBaseOpenHelper(context);

                }
            }
        }
        // The open is a separate step from creating the helper, because opening is what triggers
        // onCreate or onUpgrade and may fail while the helper itself stays valid.
        if (myDatabase == null) {
            synchronized (DataBaseOpenHelper.class) {
                if (myDatabase == null && helper != null) {
                    try {
                        myDatabase = helper.getWritableDatabase();

                    } catch (SQLiteException e) {
                        // A second open is tried only when the message mentions both "encrypt" and
                        // "sqlite_master". Any other SQLiteException is swallowed and leaves
                        // myDatabase null. An exception from this retry propagates to the caller.
                        if (e.getMessage().contains("encrypt")
                                && e.getMessage().contains("sqlite_master")) {

                            myDatabase = helper.getWritableDatabase();
                        }
                    }

                }
            }
        }
        return myDatabase;
    }

    /**
     * Called by SQLiteOpenHelper the first time the file is opened and no version is stored yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("zw", "---------数据库创建-------");
        tableCreat(db);
    }

    /**
     * Called when the stored version is below DATABASE_VERSION. Preferences are cleared on every
     * upgrade, but only a stored version of exactly 2 gets the table migration; an upgrade from 1
     * to 3 only clears preferences.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        UserSPUtil.clear(context);

        // The boolean flags are true on success: backupDBFile, transferTable and deleteBackFile
        // each return true when their step completed.
        if (oldVersion == 2 && newVersion == 3) {
            boolean isError1 = backupDBFile();
            if (MyApplication.debugEnabled) {
                Log.e(TAG, "数据库文件备份是否成功？:" + isError1);
            }

            // each step only runs when the previous one succeeded
            boolean isError2 = false;
            if (isError1) {
                isError2 = transferTable(db);
            }

            if (MyApplication.debugEnabled) {
                Log.e(TAG, "数据迁移是否成功？:" + isError2);
            }

            boolean isError3 = false;

            if (isError2) {
                isError3 = deleteBackFile();
            }

            if (MyApplication.debugEnabled) {
                Log.e(TAG, "删除备份是否成功？:" + isError3);
            }

        }
    }

    /**
     * Rebuilds TABLE_TB_EXERCISED in four phases, each in its own transaction: rename to temp_,
     * create the new table, copy rows across, drop the temp table. Returns false at the first
     * failing phase and skips the rest. Because onUpgrade itself runs inside SQLiteOpenHelper's
     * transaction, these transactions are nested, and a phase that ends without being marked
     * successful makes the enclosing transaction roll back.
     */
    public Boolean transferTable(SQLiteDatabase db) {
        // Only one table is listed, so every loop below runs once. Phases 2 and 3 write only
        // myTemp[0], so adding a second name here needs matching statements in those phases.
        String[] modTable = {"TABLE_TB_EXERCISED"};
        String[] myTemp = new String[modTable.length];
        final String TEMP_TABLE_PREFIX = "temp_";
        String ALTER_TABLE = "ALTER TABLE ";
        String COPY_TABLE = "INSERT INTO ";
        // 1.将表名改为临时表
        try {
            // For the single entry this builds "ALTER TABLE TABLE_TB_EXERCISED RENAME TO
            // temp_TABLE_TB_EXERCISED", which frees the original name for the new table while
            // keeping the rows.
            for (int i = 0; i < modTable.length; i++) {
                myTemp[i] = "";
                myTemp[i] = ALTER_TABLE + modTable[i] + " RENAME TO " + TEMP_TABLE_PREFIX + modTable[i];
            }

            db.beginTransaction();
            {
                for (int i = 0; i < modTable.length; i++) {
                    db.execSQL(myTemp[i]);
                }
            }
            db.setTransactionSuccessful();
            if (MyApplication.debugEnabled) {
                if (MyApplication.debugEnabled)
                    Log.e(TAG, "----------1.将表名改为临时表-----------");
            }
        } catch (Exception e) {
            if (MyApplication.debugEnabled) {
                Log.d(TAG, e.getMessage());
            }
            return false;
        } finally {
            // Runs on success and on failure, so the transaction begun above is always closed
            // before the method returns or moves on.
            db.endTransaction();
        }

        // 2.创建新表
        try {
            for (int i = 0; i < modTable.length; i++) {
                myTemp[i] = "";
            }
            // Create table
            myTemp[0] = "CREATE TABLE IF NOT EXISTS TABLE_TB_EXERCISED(EXERCISED_USERID varchar(128),EXERCISED_BGDATAID varchar(128),EXERCISED_CLIENTID varchar(128),EXERCISED_UUID varchar(128),EXERCISED_DURATION int(10,0),EXERCISED_STATUS int(10,0),EXERCISED_ISACTIVITY int(10,0),EXERCISED_INTENSITY int(10,0),EXERCISED_NAME varchar(128),EXERCISED_STARTTIME long(25,0));";

            // The CREATE statement above must stay identical to the TABLE_TB_EXERCISED statement
            // in tableCreat, so that upgraded and freshly created databases share one schema.
            db.beginTransaction();
            {
                for (int i = 0; i < modTable.length; i++) {
                    db.execSQL(myTemp[i]);
                }
            }
            db.setTransactionSuccessful();
            if (MyApplication.debugEnabled) {
                if (MyApplication.debugEnabled)
                    Log.e(TAG, "----------2.创建新表-----------");
            }
        } catch (Exception e) {
            if (MyApplication.debugEnabled) {
                Log.d(TAG, e.getMessage());
            }
            return false;
        } finally {
            db.endTransaction();
        }

        // 3.导入数据
        try {
            for (int i = 0; i < modTable.length; i++) {
                myTemp[i] = "";

            }
            // Insert into table values from the temp table
            myTemp[0] = COPY_TABLE
                    + modTable[0]
                    + "(EXERCISED_USERID,EXERCISED_BGDATAID,EXERCISED_CLIENTID,EXERCISED_UUID,EXERCISED_DURATION,EXERCISED_STATUS,EXERCISED_ISACTIVITY,EXERCISED_INTENSITY) SELECT EXERCISED_USERID,EXERCISED_BGDATAID,EXERCISED_CLIENTID,EXERCISED_UUID,EXERCISED_DURATION,EXERCISED_STATUS,EXERCISED_ISACTIVITY,EXERCISED_INTENSITY FROM " + TEMP_TABLE_PREFIX + modTable[0];
            // The copy lists only the eight columns that existed before, so EXERCISED_NAME and
            // EXERCISED_STARTTIME start as NULL for every migrated row.
            db.beginTransaction();
            {
                for (int i = 0; i < modTable.length; i++) {
                    db.execSQL(myTemp[i]);
                }
            }
            db.setTransactionSuccessful();
            if (MyApplication.debugEnabled) {
                if (MyApplication.debugEnabled)
                    Log.e(TAG, "----------3.导入数据-----------");
            }

        } catch (Exception e) {
            if (MyApplication.debugEnabled) {
                Log.d(TAG, e.getMessage());
            }
            return false;
        } finally {
            db.endTransaction();
        }

        // 4.删除临时表
        try {
            for (int i = 0; i < modTable.length; i++) {
                myTemp[i] = "";
                // IF EXISTS keeps this phase from failing when the temp table is already gone.
                myTemp[i] = "DROP TABLE IF EXISTS " + TEMP_TABLE_PREFIX
                        + modTable[i];
            }
            db.beginTransaction();
            {
                for (int i = 0; i < myTemp.length; i++) {
                    db.execSQL(myTemp[i]);
                }
            }
            db.setTransactionSuccessful();
            if (MyApplication.debugEnabled) {
                if (MyApplication.debugEnabled)
                    Log.e(TAG, "----------4.删除临时表-----------");
            }
        } catch (Exception ex) {
            if (MyApplication.debugEnabled) {
                Log.d(TAG, ex.getMessage());
            }
            return false;
        } finally {
            db.endTransaction();
        }

        // Reached only after all four phases committed their own transactions.
        return true;
    }

    /**
     * Returns true only if the backup file existed and File.delete succeeded. A missing file logs
     * in debug builds and returns false.
     */
    public boolean deleteBackFile() {

        String path = context.getDatabasePath(DATABASE_NAME).getPath();
        // String.split takes a regex, so the dot in the name matches any character. For a path
        // such as ".../databases/iGlucoPro.DB", element 0 is ".../databases/", giving
        // ".../databases/backup_iGlucoPro.DB", the same name backupDBFile writes.
        File f1 = new File(path.split(DATABASE_NAME)[0] + "backup_" + DATABASE_NAME);

        if (f1.exists() ) {

            return f1.delete();
        } else {
            if (MyApplication.debugEnabled) {
                android.util.Log.e(TAG, "原数据库文件不存在！");
            }

            return false;
        }

    }

    /**
     * Copies the database file byte for byte beside itself as backup_ plus the name. Returns false
     * when the source is missing or when opening, reading or writing throws, and true after a full
     * copy.
     */
    public boolean backupDBFile() {
        String path = context.getDatabasePath(DATABASE_NAME).getPath();
        File f1 = new File(path);
        if (f1.exists()) {

            try {

                // 备份
                FileInputStream fis = new FileInputStream(f1);

                // Opening the output creates the backup file, or truncates one left from an
                // earlier run.
                FileOutputStream fos = new FileOutputStream(path.split(DATABASE_NAME)[0] + "backup_" + DATABASE_NAME);

                int temp;
                byte[] buffer = new byte[BUFFER_SIZE];

                // read returns -1 at end of file, which ends the loop. Each pass writes only the
                // count actually read, so the last partial chunk is copied exactly; a 100000-byte
                // file takes chunks of 40000, 40000 and 20000.
                while ((temp = fis.read(buffer)) > 0) {
                    fos.write(buffer, 0, temp);
                }
                fos.close();
                fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;

            } catch (IOException e) {

                e.printStackTrace();
                return false;
            }
            return true;
        } else {
            if (MyApplication.debugEnabled) {
                android.util.Log.e(TAG, "原数据库文件不存在！");
            }

            return false;
        }
    }

    /**
     * Drops every table that sqlite_master lists, alphabetically, each in its own transaction so
     * that one failure does not undo the others. The returned flag reflects only the last table
     * attempted: if A fails and B then succeeds, the result is true. With no tables it stays
     * false.
     */
    public Boolean dropTable(SQLiteDatabase db) {
        Boolean success = false;

        // The query covers every table in the file, so tables not created by tableCreat are
        // dropped too.
        Cursor c = db.rawQuery("select name from sqlite_master where type='table' order by name", null);
        while (c.moveToNext()) {
            // 获取数据表的名称
            String tableName = c.getString(0);
            if (MyApplication.debugEnabled) {
                android.util.Log.i(TAG, "dropTable表名称 = " + tableName);
            }
            String DROP_TABLE = "DROP TABLE  ";
            String sqlStr = DROP_TABLE + tableName;
            // The drop happens while the cursor over sqlite_master is still being read.
            db.beginTransaction();
            {
                try {
                    db.execSQL(sqlStr);
                    success = true;
                    db.setTransactionSuccessful();

                } catch (SQLException ex) {
                    ex.printStackTrace();
                    // a failed drop resets the result
                    success = false;

                } finally {
                    db.endTransaction();
                }
            }

        }
        // Boxed Boolean is returned, so callers that unbox it get the last drop's outcome.
        return success;
    }

    /**
     * Creates the app's fifteen tables. Each statement sits in its own try so that a failing
     * CREATE is only printed and the rest still run, and IF NOT EXISTS makes the method harmless
     * on tables that already exist. Column types follow SQLite affinity rules: varchar is TEXT,
     * int is INTEGER, float is REAL, and long matches none of the rule substrings so it gets
     * NUMERIC. The length and precision numbers are not enforced.
     */
    public void tableCreat(SQLiteDatabase db) {

        // Create UNIT table of user
        try {
            // TABLE_TB_UNIT holds one row of unit choices per user id. No key or uniqueness is
            // declared, so duplicate rows are possible unless callers prevent them.
            db.execSQL("CREATE TABLE IF NOT EXISTS TABLE_TB_UNIT (UNIT_USERID varchar(128),UNIT_BGUNIT varchar(128),UNIT_HEIGHTUNIT varchar(128),UNIT_WEIGHTUNIT varchar(128));");

            if (MyApplication.debugEnabled) {
                android.util.Log.i(TAG, "用户单位表创建成功");
                Log.i("zw", "用户单位表创建成功");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (MyApplication.debugEnabled) {
            android.util.Log.d(TAG, "tableCreat()  execSql: TABLE_TB_UNIT");
        }
        // Create BGRANGES table of user
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS TABLE_TB_BGRANGES(BGRANGES_USERID varchar(128),BGRANGES_PERMIN int(10,0),BGRANGES_PERMAX int(10,0),BGRANGES_POSTMIN int(10,0),BGRANGES_POSTMAX int(10,0));");

            if (MyApplication.debugEnabled) {
                android.util.Log.i(TAG, "血糖目标范围表创建成功");
                Log.i("zw", "血糖目标范围表创建成功");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (MyApplication.debugEnabled) {
            android.util.Log.d(TAG, "tableCreat()  execSql: TABLE_TB_BGRANGES");
        }

        // Create USERINFO table of user
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS TABLE_TB_USERINFO(USERINFO_USERID varchar(128),USERINFO_NICKNAME varchar(128),USERINFO_USERNAME varchar(128),USERINFO_NATION varchar(128),USERINFO_BIRTHDAY long(25,0),USERINFO_HEIGHT float(10,0),USERINFO_WEIGHT float(10,0),USERINFO_LOGOPATH varchar(128),USERINFO_LOGOURL varchar(128),USERINFO_DIABETESTYPE int(10,0),USERINFO_HOWLONGTIME int(10,0),USERINFO_GENDER int(10,0),USERINFO_SMOKING int(10,0),USERINFO_COMPLICATION varchar(128));");

            if (MyApplication.debugEnabled) {
                android.util.Log.i(TAG, "用户信息表创建成功");
                Log.i("zw", "用户信息表创建成功");
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Log.i("zw", "用户信息表创建失败");
        }
        if (MyApplication.debugEnabled) {
            android.util.Log.d(TAG, "tableCreat()  execSql: TABLE_TB_USERINFO");
        }

        // Create BGRESULT table of user
        try {

            // TABLE_TB_BGRESULT stores measure values as float while TABLE_TB_OFFLINEDATA below
            // uses int for its value column, so with INTEGER affinity a fractional offline value
            // is kept as REAL only when it cannot convert losslessly.
            db.execSQL("CREATE TABLE IF NOT EXISTS TABLE_TB_BGRESULT(BGRESULT_USERID varchar(128),BGRESULT_UUID varchar(128),BGRESULT_CLIENTID varchar(128),BGRESULT_MEASUREVALUE float(10,0),BGRESULT_MEASURETIME long(25,0),BGRESULT_MEASURETYPE int(10,0),BGRESULT_MEASURETIMETAG int(10,0),BGRESULT_DEVICETYPE varchar(128),BGRESULT_DEVICEID varchar(128),BGRESULT_NOTE varchar(128),BGRESULT_VOICEATTACHURL varchar(128),BGRESULT_VOICEATTACHPATH varchar(128),BGRESULT_TAKEMEDSSTATUS int(10,0),BGRESULT_TAKEINSULINSTATUS int(10,0),BGRESULT_EXERCISEDSTATUS int(10,0),BGRESULT_CARB varchar(128));");

            if (MyApplication.debugEnabled) {
                android.util.Log.i(TAG, "血糖结果表创建成功");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (MyApplication.debugEnabled) {
            android.util.Log.d(TAG, "tableCreat()  execSql: TABLE_TB_BGRESULT");
        }
        // Create OffLineData table of user
        try {

            db.execSQL("CREATE TABLE IF NOT EXISTS TABLE_TB_OFFLINEDATA(OFFLINEDATA_CLIENTID varchar(128),OFFLINEDATA_MEASUREVALUE int(10,0),OFFLINEDATA_MEASURETIME long(25,0),OFFLINEDATA_MEASURETYPE int(10,0),OFFLINEDATA_MEASURETIMETAG int(10,0),OFFLINEDATA_DEVICEID varchar(128));");

            if (MyApplication.debugEnabled) {
                android.util.Log.i(TAG, "血糖结果表创建成功");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (MyApplication.debugEnabled) {
            android.util.Log.d(TAG, "tableCreat()  execSql: TABLE_TB_BGRESULT");
        }
        //food table
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS TABLE_TB_FOOD(FOOD_USERID varchar(128),FOOD_CLIENTID varchar(128),FOOD_UUID varchar(128),FOOD_BGDATAID varchar(128),FOOD_NAME varchar(128),FOOD_URL varchar(128),FOOD_STATUS int(10,0),FOOD_ISACTIVITY int(10,0),FOOD_WEIGHT int(10,0),FOOD_PATH varchar(128),FOOD_TS long(25,0));");

            if (MyApplication.debugEnabled) {
                android.util.Log.i(TAG, "食物表创建成功");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (MyApplication.debugEnabled) {
            android.util.Log.d(TAG, "tableCreat()  execSql: TABLE_TB_FOOD");
        }
        //exercised table
        try {
            // This schema is repeated verbatim in transferTable's second phase, and both must
            // change together.
            db.execSQL("CREATE TABLE IF NOT EXISTS TABLE_TB_EXERCISED(EXERCISED_USERID varchar(128),EXERCISED_BGDATAID varchar(128),EXERCISED_CLIENTID varchar(128),EXERCISED_UUID varchar(128),EXERCISED_DURATION int(10,0),EXERCISED_STATUS int(10,0),EXERCISED_ISACTIVITY int(10,0),EXERCISED_INTENSITY int(10,0),EXERCISED_NAME varchar(128),EXERCISED_STARTTIME long(25,0));");
            if (MyApplication.debugEnabled) {
                android.util.Log.i(TAG, "运动表创建成功");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (MyApplication.debugEnabled) {
            android.util.Log.d(TAG, "tableCreat()  execSql: TABLE_TB_EXERCISED");
        }
        //selectmedicine table
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS TABLE_TB_SELECTEDMEDICINE(SELECTEDMEDICINE_USERID varchar(128),SELECTEDMEDICINE_UUID varchar(128),SELECTEDMEDICINE_BRANDNAME varchar(128),SELECTEDMEDICINE_GENERICNAME varchar(128),SELECTEDMEDICINE_TYPE int(10,0),SELECTEDMEDICINE_NUMBER float(10,0),SELECTEDMEDICINE_BGDATAUUID varchar(128));");
            if (MyApplication.debugEnabled) {
                android.util.Log.i(TAG, "用户选择药物表创建成功");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (MyApplication.debugEnabled) {
            android.util.Log.d(TAG, "tableCreat()  execSql: TABLE_TB_SELECTEDMEDICINE");
        }
        //basicmedicine table
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS TABLE_TB_BASICMEDICINE(BASICMEDICINE_UUID varchar(128),BASICMEDICINE_USERID varchar(128),BASICMEDICINE_BRANDNAME varchar(128),BASICMEDICINE_GENERICNAME varchar(128),BASICMEDICINE_TYPENAME varchar(128),BASICMEDICINE_TYPE int(10,0));");
            if (MyApplication.debugEnabled) {
                android.util.Log.i(TAG, "基础药物表创建成功");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (MyApplication.debugEnabled) {
            android.util.Log.d(TAG, "tableCreat()  execSql: TABLE_TB_BASICMEDICINE");
        }
        //recordmeds table
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS TABLE_TB_RECORDMEDS(RECORDMEDS_USERID varchar(128),RECORDMEDS_BGDATAUUID varchar(128),RECORDMEDS_CLIENTID varchar(128),RECORDMEDS_UUID varchar(128),RECORDMEDS_STATUS int(10,0),RECORDMEDS_TYPE int(10,0),RECORDMEDS_GROUP int(10,0),RECORDMEDS_ISACTIVITY int(10,0),RECORDMEDS_BRANDNAME varchar(128),RECORDMEDS_GENERICNAME varchar(128),RECORDMEDS_NUMBER float(10,0),RECORDMEDS_TS long(25,0));");
            if (MyApplication.debugEnabled) {
                android.util.Log.i(TAG, "自定义药物表创建成功");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (MyApplication.debugEnabled) {
            android.util.Log.d(TAG, "tableCreat()  execSql: TABLE_TB_RECORDMEDS");
        }

        //custommedicine table
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS TABLE_TB_CUSTOMMEDICINE(CUSTOMMEDICINE_USERID varchar(128),CUSTOMMEDICINE_UUID varchar(128),CUSTOMMEDICINE_BRANDNAME varchar(128),CUSTOMMEDICINE_TYPE int(10,0));");
            if (MyApplication.debugEnabled) {
                android.util.Log.i(TAG, "自定义药物表创建成功");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (MyApplication.debugEnabled) {
            android.util.Log.d(TAG, "tableCreat()  execSql: TABLE_TB_CUSTOMMEDICINE");
        }
        //prescription table
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS TABLE_TB_PRESCRIPTION(PRESCRIPTION_USERID varchar(128),PRESCRIPTION_UUID varchar(128),PRESCRIPTION_CLIENTID varchar(128),PRESCRIPTION_BRANDNAME varchar(128),PRESCRIPTION_GENERICNAME varchar(128),PRESCRIPTION_ISACTIVE int(10,0),PRESCRIPTION_TYPE int(10,0),PRESCRIPTION_GROUP int(10,0),PRESCRIPTION_NUMBER float(10,0));");
            if (MyApplication.debugEnabled) {
                android.util.Log.i(TAG, "处方药物表创建成功");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (MyApplication.debugEnabled) {
            android.util.Log.d(TAG, "tableCreat()  execSql: TABLE_TB_PRESCRIPTION");
        }
        //WEIGHT table
        try {
            // The WEIGHT and HBA1C tables share one layout: user id, server uuid, value, measure
            // time and an active flag.
            db.execSQL("CREATE TABLE IF NOT EXISTS TABLE_TB_WEIGHT(WEIGHT_USERID varchar(128),WEIGHT_SERVER_UUID varchar(128),WEIGHT_VALUE float(10,0),WEIGHT_MEASUYE_DATE_TIME long(25,0),WEIGHT_IS_ACTIVE int(10,0));");
            if (MyApplication.debugEnabled) {
                android.util.Log.i(TAG, "体重表创建成功");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (MyApplication.debugEnabled) {
            android.util.Log.d(TAG, "tableCreat()  execSql: TABLE_TB_WEIGHT");
        }

        //HBA1C table
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS TABLE_TB_HBA1C(HBA1C_USERID varchar(128),HBA1C_SERVER_UUID varchar(128),HBA1C_VALUE float(10,0),HBA1C_MEASUYE_DATE_TIME long(25,0),HBA1C_IS_ACTIVE int(10,0));");
            if (MyApplication.debugEnabled) {
                android.util.Log.i(TAG, "HBA1C表创建成功");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (MyApplication.debugEnabled) {
            android.util.Log.d(TAG, "tableCreat()  execSql: TABLE_TB_HBA1C");
        }

        //DEVICES table
        try {
            // Created last; since every statement is independent, the order of the tables here
            // matters only for the log output.
            db.execSQL("CREATE TABLE IF NOT EXISTS TABLE_TB_DEVICE(DEVICE_ID varchar(128),DEVICE_USERID varchar(128),DEVICE_TYPE varchar(128),DEVICE_FWVER varchar(128),DEVICE_HWVER varchar(128),DEVICE_MANUFACTURE varchar(128),DEVICE_MODELNUMBER varchar(128),DEVICE_PROTOCOLSTRING varchar(128),DEVICE_BTFIRMWAREVERSION varchar(128),DEVICE_LAST_CONNECTTIME long(25,0),DEVICE_IS_ACTIVE int(10,0));");
            if (MyApplication.debugEnabled) {
                android.util.Log.i(TAG, "DEVICES表创建成功");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (MyApplication.debugEnabled) {
            android.util.Log.d(TAG, "tableCreat()  execSql: TABLE_TB_DEVICE");
        }
    }

}
