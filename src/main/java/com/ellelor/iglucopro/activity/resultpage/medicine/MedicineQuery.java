/*
 * Reads medicine and prescription rows from local database tables through DataBaseTools and maps
 * each row into a model object. A single shared instance is built on the first getInstance call,
 * and every query runs on its DataBaseTools. Each query follows the same steps: call selectData
 * with a table name, null columns and a fixed where clause, walk the cursor, build one object per
 * row, close the cursor in finally, and return the list. The list is never null; it is empty when
 * there are no rows, when the cursor is null, or when the first row fails. Basic medicines are
 * filtered by type name, custom medicines by numeric type, and prescriptions by type together with
 * the active flag.
 */
package com.ellelor.iglucopro.activity.resultpage.medicine;

import android.content.Context;
import android.database.Cursor;

import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_BasicMed;
import com.ellelor.iglucopro.datebase.Data_TB_CustomMed;
import com.ellelor.iglucopro.datebase.Data_TB_Prescription;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

import java.util.ArrayList;

/**
 * <pre>
 * 与药品相关的模型查询等一些接口
 * 可在activity中通过获取该类的实例进行调用即可。
 * </pre>
 */
public class MedicineQuery {

    /**
     * Set once by getInstance; after that every caller shares this object, its DataBaseTools and
     * the Context it was built with.
     */
    private static MedicineQuery instance;

    /**
     * Used only by the custom and prescription queries, which take the user id from UserSPUtil
     * instead of from the row.
     */
    private Context context;
    /**
     * Assigned in the constructor; each query checks it for null and returns an empty list if it
     * is unset.
     */
    private DataBaseTools dataBaseTools = null;

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private MedicineQuery(Context context) {
        this.context = context;
        dataBaseTools = new DataBaseTools(context);
    }

    /**
     * Only the first caller's Context is kept. If a caller later passes another Context, the
     * stored one is still used for the database and for user id lookups.
     */
    public static MedicineQuery getInstance(Context context) {
        if (instance == null) {
            instance = new MedicineQuery(context);
        }
        return instance;
    }

    /**
     * <pre>
     * 查询口服药(basic)
     * 类型：Oral Medicine(口服药) 
     * </pre>
     */
    public ArrayList<Data_TB_BasicMed> getOralMedicines() {

        // Filled row by row and returned even after an exception, so the caller may get only part
        // of the rows but never null.
        ArrayList<Data_TB_BasicMed> oralMedList = new ArrayList<>();

        if (dataBaseTools != null) {

            // The where clause compares text exactly, so only rows whose type name is 'Oral
            // Medicine' with this same case and spacing are returned.
            Cursor cursor = dataBaseTools.selectData("TABLE_TB_BASICMEDICINE", null, "BASICMEDICINE_TYPENAME = 'Oral Medicine'");

            try {
                if (cursor != null) {

                    if (cursor.getCount() > 0) {
                        // moveToNext starts before the first row, so the loop visits each row once
                        // and adds nothing when there are zero rows.
                        while (cursor.moveToNext()) {
                            Data_TB_BasicMed oral = new Data_TB_BasicMed();
                            // getColumnIndex gives -1 for a missing column, and reading index -1
                            // throws. The catch below then ends the loop, and the list keeps the
                            // rows already added.
                            oral.setType(cursor.getInt(cursor.getColumnIndex("BASICMEDICINE_TYPE")));
                            oral.setBrandName(cursor.getString(cursor.getColumnIndex("BASICMEDICINE_BRANDNAME")));
                            oral.setGenericName(cursor.getString(cursor.getColumnIndex("BASICMEDICINE_GENERICNAME")));
                            // The type name is set from the constant used in the where clause
                            // rather than read from the row.
                            oral.setTypeName("Oral Medicine");
                            oral.setService_UUID(cursor.getString(cursor.getColumnIndex("BASICMEDICINE_UUID")));
                            // The owner id comes from the row itself, unlike the custom and
                            // prescription queries.
                            oral.setUserId(cursor.getString(cursor.getColumnIndex("BASICMEDICINE_USERID")));

                            oralMedList.add(oral);
                        }
                    }

                }
            } catch (Exception e) {
                // The error is only printed; the partly filled list is still returned.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    // Closing in finally frees the cursor even when mapping a row throws.
                    cursor.close();
                }
            }

        }

        return oralMedList;
    }

    /**
     * <pre>
     * 查询注射药(basic)
     * 类型：Injectable Medicine(注射药) 
     * </pre>
     */
    public ArrayList<Data_TB_BasicMed> getInjectableMedicines() {

        ArrayList<Data_TB_BasicMed> injectableMedList = new ArrayList<>();

        if (dataBaseTools != null) {

            // Same steps as the oral query, but only rows with type name 'Injectable Medicine' are
            // read.
            Cursor cursor = dataBaseTools.selectData("TABLE_TB_BASICMEDICINE", null, "BASICMEDICINE_TYPENAME = 'Injectable Medicine'");

            try {
                if (cursor != null) {

                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            Data_TB_BasicMed injectable = new Data_TB_BasicMed();
                            injectable.setType(cursor.getInt(cursor.getColumnIndex("BASICMEDICINE_TYPE")));
                            injectable.setBrandName(cursor.getString(cursor.getColumnIndex("BASICMEDICINE_BRANDNAME")));
                            injectable.setGenericName(cursor.getString(cursor.getColumnIndex("BASICMEDICINE_GENERICNAME")));
                            injectable.setTypeName("Injectable Medicine");
                            injectable.setService_UUID(cursor.getString(cursor.getColumnIndex("BASICMEDICINE_UUID")));
                            injectable.setUserId(cursor.getString(cursor.getColumnIndex("BASICMEDICINE_USERID")));

                            injectableMedList.add(injectable);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return injectableMedList;
    }

    /**
     * <pre>
     * 查询自定义药品(类型1),(custom)
     * 类型：CUSTOM Medicine(自定义) 
     * </pre>
     */
    public ArrayList<Data_TB_CustomMed> getCustomMedicinesType1() {

        ArrayList<Data_TB_CustomMed> medList = new ArrayList<>();

        if (dataBaseTools != null) {

            // Selects custom medicines whose numeric type is 1; other types are left for the type
            // 2 query.
            Cursor cursor = dataBaseTools.selectData("TABLE_TB_CUSTOMMEDICINE", null, "CUSTOMMEDICINE_TYPE = 1");

            try {
                if (cursor != null) {

                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            Data_TB_CustomMed medicine = new Data_TB_CustomMed();

                            // Only the brand name and UUID are read from custom rows; the type and
                            // user id come from elsewhere.
                            medicine.setBrandName(cursor.getString(cursor.getColumnIndex("CUSTOMMEDICINE_BRANDNAME")));
                            medicine.setServiceUUID(cursor.getString(cursor.getColumnIndex("CUSTOMMEDICINE_UUID")));

                            // Hard-coded to 1 to match the where clause, not read from the row.
                            medicine.setType(1);
                            // Each item gets the current user id from shared preferences, whatever
                            // owner the row holds. The lookup runs once per row.
                            medicine.setUserId(UserSPUtil.getUserID(context));

                            medList.add(medicine);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return medList;
    }

    /**
     * <pre>
     * 查询自定义药品(类型2),(custom)
     * 类型：CUSTOM Medicine(自定义) 
     * </pre>
     */
    public ArrayList<Data_TB_CustomMed> getCustomMedicinesType2() {

        ArrayList<Data_TB_CustomMed> medList = new ArrayList<>();

        if (dataBaseTools != null) {

            // Type 2 counterpart of the type 1 custom query; apart from the filter and the type
            // set below, the steps are the same.
            Cursor cursor = dataBaseTools.selectData("TABLE_TB_CUSTOMMEDICINE", null, "CUSTOMMEDICINE_TYPE = 2");

            try {
                if (cursor != null) {

                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            Data_TB_CustomMed medicine = new Data_TB_CustomMed();

                            medicine.setBrandName(cursor.getString(cursor.getColumnIndex("CUSTOMMEDICINE_BRANDNAME")));
                            medicine.setServiceUUID(cursor.getString(cursor.getColumnIndex("CUSTOMMEDICINE_UUID")));

                            // The type set on each item is 2, matching the query condition.
                            medicine.setType(2);
                            // As in the type 1 query, the user id comes from shared preferences
                            // rather than from the row.
                            medicine.setUserId(UserSPUtil.getUserID(context));

                            medList.add(medicine);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return medList;
    }

    /**
     * <pre>
     * 查询吸入型胰岛素(basic)
     * 类型：Inhaled Insulin(吸入型胰岛素)
     * </pre>
     */
    public ArrayList<Data_TB_BasicMed> getInhaledInsulin() {

        ArrayList<Data_TB_BasicMed> inhaledInsulinList = new ArrayList<>();

        if (dataBaseTools != null) {

            // Reads basic medicine rows whose type name is exactly 'Inhaled Insulin'.
            Cursor cursor = dataBaseTools.selectData("TABLE_TB_BASICMEDICINE", null, "BASICMEDICINE_TYPENAME = 'Inhaled Insulin'");

            try {
                if (cursor != null) {

                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            Data_TB_BasicMed inhaledInsulin = new Data_TB_BasicMed();
                            inhaledInsulin.setType(cursor.getInt(cursor.getColumnIndex("BASICMEDICINE_TYPE")));
                            inhaledInsulin.setBrandName(cursor.getString(cursor.getColumnIndex("BASICMEDICINE_BRANDNAME")));
                            inhaledInsulin.setGenericName(cursor.getString(cursor.getColumnIndex("BASICMEDICINE_GENERICNAME")));
                            // Set from the same constant as the filter, so every item in this list
                            // carries 'Inhaled Insulin'.
                            inhaledInsulin.setTypeName("Inhaled Insulin");
                            inhaledInsulin.setService_UUID(cursor.getString(cursor.getColumnIndex("BASICMEDICINE_UUID")));
                            inhaledInsulin.setUserId(cursor.getString(cursor.getColumnIndex("BASICMEDICINE_USERID")));

                            inhaledInsulinList.add(inhaledInsulin);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        return inhaledInsulinList;
    }

    /**
     * <pre>
     * 查询注射型胰岛素(basic)
     * 类型：Injectable Insulin(注射型胰岛素)
     * </pre>
     */
    public ArrayList<Data_TB_BasicMed> getInjectableInsulin() {

        ArrayList<Data_TB_BasicMed> injectInsulinList = new ArrayList<>();

        if (dataBaseTools != null) {

            // Reads basic medicine rows whose type name is exactly 'Injectable Insulin'.
            Cursor cursor = dataBaseTools.selectData("TABLE_TB_BASICMEDICINE", null, "BASICMEDICINE_TYPENAME = 'Injectable Insulin'");

            try {
                if (cursor != null) {

                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            Data_TB_BasicMed injectableInsulin = new Data_TB_BasicMed();
                            injectableInsulin.setType(cursor.getInt(cursor.getColumnIndex("BASICMEDICINE_TYPE")));
                            injectableInsulin.setBrandName(cursor.getString(cursor.getColumnIndex("BASICMEDICINE_BRANDNAME")));
                            injectableInsulin.setGenericName(cursor.getString(cursor.getColumnIndex("BASICMEDICINE_GENERICNAME")));
                            // Set from the constant rather than the row, matching the filter
                            // above.
                            injectableInsulin.setTypeName("Injectable Insulin");
                            injectableInsulin.setService_UUID(cursor.getString(cursor.getColumnIndex("BASICMEDICINE_UUID")));
                            injectableInsulin.setUserId(cursor.getString(cursor.getColumnIndex("BASICMEDICINE_USERID")));

                            injectInsulinList.add(injectableInsulin);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        return injectInsulinList;
    }

    /**
     * <pre>
     * 获取处方1(peresription)
     * 条件是：prescription_type为1，并且 prescription_is_active为1的数据
     * </pre>
     */
    public ArrayList<Data_TB_Prescription> getActivePrescriptionsType1() {
        ArrayList<Data_TB_Prescription> activeList = new ArrayList<>();

        if (dataBaseTools != null) {
            // Both conditions must hold: a row with type 1 but an active flag of 0 is left out.
            Cursor cursor = dataBaseTools.selectData("TABLE_TB_PRESCRIPTION", null, "PRESCRIPTION_TYPE = 1 AND PRESCRIPTION_ISACTIVE= 1");

            try {
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            Data_TB_Prescription prescription = new Data_TB_Prescription();
                            // Read from the row; because of the filter it is 1 for every item
                            // returned here.
                            prescription.setType(cursor.getInt(cursor.getColumnIndex("PRESCRIPTION_TYPE")));
                            prescription.setBrandName(cursor.getString(cursor.getColumnIndex("PRESCRIPTION_BRANDNAME")));
                            prescription.setGenericName(cursor.getString(cursor.getColumnIndex("PRESCRIPTION_GENERICNAME")));
                            // The user id comes from shared preferences, not from the prescription
                            // row.
                            prescription.setUserID(UserSPUtil.getUserID(context));
                            prescription.setServiceUUID(cursor.getString(cursor.getColumnIndex("PRESCRIPTION_UUID")));
                            // Group is read as an int column; a NULL value in SQLite comes back as
                            // 0 from getInt.
                            int group = cursor.getInt(cursor.getColumnIndex("PRESCRIPTION_GROUP"));
                            prescription.setGroup(group);
                            // Read as a float, so a stored 2.5 gives 2.5f and a stored 2 gives
                            // 2.0f.
                            prescription.setNumber(cursor.getFloat(cursor.getColumnIndex("PRESCRIPTION_NUMBER")));

                            activeList.add(prescription);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        // Empty when no type 1 prescription is active or when the query fails.
        return activeList;
    }

    /**
     * <pre>
     * 获取处方2(peresription)
     * 条件是：prescription_type为2，并且 prescription_is_active为1的数据
     * </pre>
     */
    public ArrayList<Data_TB_Prescription> getActivePrescriptionsType2() {
        ArrayList<Data_TB_Prescription> activeList = new ArrayList<>();

        if (dataBaseTools != null) {
            // Same as the type 1 prescription query, but selecting type 2 rows that are active.
            Cursor cursor = dataBaseTools.selectData("TABLE_TB_PRESCRIPTION", null, "PRESCRIPTION_TYPE = 2 AND PRESCRIPTION_ISACTIVE= 1");

            try {
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            Data_TB_Prescription prescription = new Data_TB_Prescription();
                            prescription.setType(cursor.getInt(cursor.getColumnIndex("PRESCRIPTION_TYPE")));
                            prescription.setBrandName(cursor.getString(cursor.getColumnIndex("PRESCRIPTION_BRANDNAME")));
                            prescription.setGenericName(cursor.getString(cursor.getColumnIndex("PRESCRIPTION_GENERICNAME")));
                            prescription.setUserID(UserSPUtil.getUserID(context));
                            prescription.setServiceUUID(cursor.getString(cursor.getColumnIndex("PRESCRIPTION_UUID")));
                            // Unlike the type 1 query, the group is passed straight to the setter;
                            // the result is the same.
                            prescription.setGroup(cursor.getInt(cursor.getColumnIndex("PRESCRIPTION_GROUP")));
                            prescription.setNumber(cursor.getFloat(cursor.getColumnIndex("PRESCRIPTION_NUMBER")));

                            activeList.add(prescription);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        // Empty when no type 2 prescription is active or when the query fails.
        return activeList;
    }

}
