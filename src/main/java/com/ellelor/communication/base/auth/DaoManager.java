/*
 * Stores, updates and reads licence records and their device lists through the DataSupport
 * persistence layer. Every method is static and synchronized on the class, so calls from different
 * threads run one at a time. Failures are caught: writes only print a stack trace and reads return
 * null, so callers learn of a failure only from a null result or an unchanged record.
 */
package com.ellelor.communication.base.auth;

import com.ellelor.communication.base.auth.model.Device;
import com.ellelor.communication.base.auth.model.LicenseModel;
import com.ellelor.communication.base.statistical.litepal.crud.DataSupport;

import java.util.List;

public class DaoManager {

     /**
      * Copies the fields onto a new LicenseModel and saves that copy, so the caller's object is
      * not the one persisted; the Device objects are added as they are. Any exception, including
      * one from a null device list, stops the method before save and is only printed.
      */
     synchronized static void insertLicense(LicenseModel licenseModel){
        try{
            LicenseModel model = new LicenseModel();
            model.setLicenseId(licenseModel.getLicenseId());
            model.setLicenseType(licenseModel.getLicenseType());
            model.setBundleIdOrPackageName(licenseModel.getBundleIdOrPackageName());
            model.setAppSecret(licenseModel.getAppSecret());
            model.setPlatform(licenseModel.getPlatform());
            model.setExpireTime(licenseModel.getExpireTime());
            model.setEnableUploadData(licenseModel.isEnableUploadData());
            model.setEnableUploadLog(licenseModel.isEnableUploadLog());
            model.setScheme(licenseModel.getScheme());
            model.setCodeType(licenseModel.getCodeType());
            for (int i = 0; i < licenseModel.getDevices().size(); i++) {
                Device device = licenseModel.getDevices().get(i);
                model.getDevices().add(device);
            }
            model.save();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


     /**
      * Expects a stored record with the same licenseId; if there is none, get(0) throws, the
      * exception is printed and nothing changes. Platform and licenseId are not among the copied
      * fields, so the stored values stay as they were.
      */
     synchronized static void UpdateLicense(LicenseModel licenseModel){
        try{
            List<LicenseModel> list =DataSupport.where("licenseId = ?",licenseModel.getLicenseId()).find(LicenseModel.class);
            // 先删除所有绑定的记录
            DataSupport.deleteAll(Device.class,"licensemodel_id = ?",list.get(0).getId()+"");
            list.get(0).setLicenseType(licenseModel.getLicenseType());
            list.get(0).setBundleIdOrPackageName(licenseModel.getBundleIdOrPackageName());
            list.get(0).setAppSecret(licenseModel.getAppSecret());
            list.get(0).setExpireTime(licenseModel.getExpireTime());
            list.get(0).setEnableUploadData(licenseModel.isEnableUploadData());
            list.get(0).setEnableUploadLog(licenseModel.isEnableUploadLog());
            list.get(0).setScheme(licenseModel.getScheme());
            list.get(0).setCodeType(licenseModel.getCodeType());
            // The new devices are appended only after the old device rows were deleted, so the
            // stored set is replaced rather than merged.
            for (int i = 0; i < licenseModel.getDevices().size(); i++) {
                Device device = licenseModel.getDevices().get(i);
                list.get(0).getDevices().add(device);
            }
            // Writes by the stored record's own id, as found through the licenseId lookup.
            list.get(0).update(list.get(0).getId());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when no device matches and when the query fails, never an empty list.
     */
    synchronized static List<Device> queryDevices(int id){
        try {
            List<Device> list = DataSupport.where("licensemodel_id = ?",id+"").find(Device.class);
            if(null != list && 0 != list.size()){
                return list;
            }else{
                return null;
            }
        }catch(Exception e) {
            return null;
        }
    }

    /**
     * Returns the first record whose licenseId matches, or null when there is none or the query
     * fails.
     */
    synchronized static LicenseModel queryLicenseModel(String  licenseId){
        try {
            List<LicenseModel> list = DataSupport.where("licenseId = ?",licenseId).find(LicenseModel.class);
            if(null != list && 0 != list.size()){
                return list.get(0);
            }else{
                return null;
            }
        }catch(Exception e) {
            return null;
        }
    }

    /**
     * Looks up by the bundleIdOrPackageName column, so the app id passed in must equal the bundle
     * or package id stored with the licence.
     */
    public synchronized static LicenseModel queryLicenseModelByAppId(String appId){
        try {
            List<LicenseModel> list = DataSupport.where("bundleIdOrPackageName = ?",appId).find(LicenseModel.class);
            if(null != list && 0 != list.size()){
                return list.get(0);
            }else{
                return null;
            }
        }catch(Exception e) {
            return null;
        }
    }
}
