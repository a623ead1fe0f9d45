/*
 * Models one diagnostic report as five sections (app, device, error, phone and SDK), each held by
 * its own class and filled through its own nested builder, because no section has setters once
 * built. A caller builds each section, hands them to a CloudMessageBuilder and calls build.
 * CloudMessage.toJson then asks every section for its own JSON object and nests them all under an
 * "info" key in an outer object. The toString methods write the same keys as text. No section is
 * checked when built, so all five must be set before toJson or toString is called on the whole
 * message.
 */
package com.ellelor.communication.cloud.install;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Top-level report; its fields are assigned only from a builder, so it holds exactly the section
 * objects that were set, including any left null.
 */
public class CloudMessage  implements Serializable {
    private AppInfo appInfo;
    private DeviceInfo deviceInfo;
    private ErrorInfo errorInfo;
    private PhoneInfo phoneInfo;
    private SdkInfo sdkInfo;
    /**
     * Copies references, not contents, so a builder reused after build hands the same section
     * objects to the next message.
     */
    public CloudMessage(CloudMessageBuilder cmb){
        this.appInfo = cmb.appInfo;
        this.deviceInfo = cmb.deviceInfo;
        this.errorInfo = cmb.errorInfo;
        this.phoneInfo = cmb.phoneInfo;
        this.sdkInfo = cmb.sdkInfo;
    }

    /**
     * Produces {"info": {"app_info": {...}, "device_info": {...}, "error_info": {...},
     * "phone_info": {...}, "sdk_info": {...}}}; because wrapping into the outer object is the last
     * step, a JSONException part way leaves the returned object empty after the trace is printed.
     */
    public JSONObject toJson() {
        JSONObject info = new JSONObject();
        JSONObject cloud = new JSONObject();
        try {
            info.put("app_info", appInfo.toJson());
            info.put("device_info", deviceInfo.toJson());
            info.put("error_info", errorInfo.toJson());
            info.put("phone_info", phoneInfo.toJson());
            info.put("sdk_info", sdkInfo.toJson());
            cloud.put("info", info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cloud;
    }

    @Override
    public String toString() {
        JSONObject info = new JSONObject();
        try {
            info.put("app_info", appInfo.toString());
            info.put("device_info", deviceInfo.toString());
            info.put("error_info", errorInfo.toString());
            info.put("phone_info", phoneInfo.toString());
            info.put("sdk_info", sdkInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info.toString();
    }

    /**
     * Chained setters each return this; any section not set stays null and is passed on as null by
     * build.
     */
    static class CloudMessageBuilder{

        private  DeviceInfo deviceInfo;

        private  ErrorInfo errorInfo;

        private  PhoneInfo phoneInfo;

        private  SdkInfo sdkInfo;

        private  AppInfo appInfo;

        public  CloudMessageBuilder setAppInfo(AppInfo appInfo) {
            this.appInfo = appInfo;
            return this;
        }

        public CloudMessageBuilder setDeviceInfo(DeviceInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
            return this;
        }

        public  CloudMessageBuilder setErrorInfo(ErrorInfo errorInfo) {
            this.errorInfo = errorInfo;
            return this;
        }

        public CloudMessageBuilder setPhoneInfo(PhoneInfo phoneInfo) {
            this.phoneInfo = phoneInfo;
            return this;
        }

        public CloudMessageBuilder setSdkInfo(SdkInfo sdkInfo) {
            this.sdkInfo = sdkInfo;
            return this;
        }

        public CloudMessage build() {
            return new CloudMessage(this);
        }
    }

    /**
     * Application identity section, written under the short keys v_code, v_name and app_id.
     */
    public static class AppInfo
    {
        private String versionCode;

        private String appId;

        private String versionName;

        public AppInfo(AppInfoBuilder aib)
        {
            this.versionCode = aib.versionCode;
            this.appId = aib.appId;
            this.versionName = aib.versionName;
        }


        /**
         * With org.json, putting a null value removes the key, so a field never set on the builder
         * is simply absent from the output rather than written as null.
         */
        public JSONObject toJson() {
            JSONObject info = new JSONObject();
            try {
                info.put("v_code", versionCode);
                info.put("v_name", versionName);
                info.put("app_id", appId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return info;
        }

        /**
         * Same keys and values as toJson, returned as compact JSON text.
         */
        @Override
        public String toString() {
            JSONObject info = new JSONObject();
            try {
                info.put("v_code", versionCode);
                info.put("v_name", versionName);
                info.put("app_id", appId);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return info.toString();
        }

        /**
         * Every field starts null; build may be called with any subset set.
         */
        static class AppInfoBuilder
        {
            private String versionCode;

            private String appId;

            private String versionName;

            public AppInfoBuilder setVersionCode(String versionCode) {
                this.versionCode = versionCode;
                return this;
            }

            public AppInfoBuilder setAppId(String appId) {
                this.appId = appId;
                return this;
            }

            public AppInfoBuilder setVersionName(String versionName) {
                this.versionName = versionName;
                return this;
            }

            public AppInfo build() {
                return new AppInfo(this);
            }
        }

    }

    /**
     * One device entry, used both for the device a report is about (with counters) and for each
     * entry in SdkInfo's device list, where only mac and type are set so st, ft and rt drop out of
     * its JSON.
     */
    public static class DeviceInfo
    {

        /**
         * Type label, e.g. "BP5", as given by the caller.
         */
        private String type;

        private String mac;

        /**
         * Counters arrive as decimal strings, so "st", "ft" and "rt" are JSON strings, e.g. "2",
         * not numbers.
         */
        private String successTimes;

        private String failedTimes;

        private String retryTimes;

        public DeviceInfo(DeviceInfoBuilder dib)
        {
            this.type = dib.type;
            this.mac = dib.mac;
            this.successTimes = dib.successTimes;
            this.failedTimes = dib.failedTimes;
            this.retryTimes = dib.retryTimes;
        }

        /**
         * Maps successTimes, failedTimes and retryTimes to the short keys st, ft and rt; null
         * fields are omitted.
         */
        public JSONObject toJson() {
            JSONObject info = new JSONObject();
            try {
                info.put("mac", mac);
                info.put("type", type);
                info.put("st", successTimes);
                info.put("ft", failedTimes);
                info.put("rt", retryTimes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return info;
        }

        /**
         * Text form of the same object toJson builds.
         */
        @Override
        public String toString() {
            JSONObject info = new JSONObject();
            try {
                info.put("mac", mac);
                info.put("type", type);
                info.put("st", successTimes);
                info.put("ft", failedTimes);
                info.put("rt", retryTimes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return info.toString();
        }

        /**
         * Builder with no required fields; each setter overwrites any earlier value.
         */
        static class DeviceInfoBuilder
        {
            private String type;

            private String mac;

            private String successTimes;

            private String failedTimes;

            private String retryTimes;

            public DeviceInfoBuilder setType(String type) {
                this.type = type;
                return this;
            }

            public DeviceInfoBuilder setMac(String mac) {
                this.mac = mac;
                return this;
            }

            public DeviceInfoBuilder setSuccessTimes(String successTimes) {
                this.successTimes = successTimes;
                return this;
            }

            public DeviceInfoBuilder setFailedTimes(String failedTimes) {
                this.failedTimes = failedTimes;
                return this;
            }

            public DeviceInfoBuilder setRetryTimes(String retryTimes) {
                this.retryTimes = retryTimes;
                return this;
            }

            public DeviceInfo build() {
                return new DeviceInfo(this);
            }
        }


    }

    /**
     * Describes the single error a report is sent for, with keys key_path, e_msg and e_id.
     */
    public static class ErrorInfo
    {
        private String keyPath;

        private String errorMessage;

        private String errorId;

        public ErrorInfo(ErrorInfoBuilder eib)
        {
            this.keyPath = eib.keyPath;
            this.errorMessage = eib.errorMessage;
            this.errorId = eib.errorId;
        }

        /**
         * Null fields, e.g. an absent key path, leave their key out of the object.
         */
        public JSONObject toJson() {
            JSONObject info = new JSONObject();
            try {
                info.put("key_path", keyPath);
                info.put("e_msg", errorMessage);
                info.put("e_id", errorId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return info;
        }

        @Override
        public String toString() {
            JSONObject info = new JSONObject();
            try {
                info.put("key_path", keyPath);
                info.put("e_msg", errorMessage);
                info.put("e_id", errorId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return info.toString();
        }

        /**
         * Each setter stores the string as given and returns this for chaining.
         */
        static class ErrorInfoBuilder
        {

            private String keyPath;

            private String errorMessage;

            private String errorId;

            public ErrorInfoBuilder setKeyPath(String keyPath) {
                this.keyPath = keyPath;
                return this;
            }

            public ErrorInfoBuilder setErrorMessage(String errorMessage) {
                this.errorMessage = errorMessage;
                return this;
            }

            public ErrorInfoBuilder setErrorId(String errorId) {
                this.errorId = errorId;
                return this;
            }

            public ErrorInfo build() {
                return new ErrorInfo(this);
            }
        }

    }

    /**
     * Handset and environment section; every value is pre-formatted text supplied by the caller.
     */
    public static class PhoneInfo
    {

        private String osVersion;

        private String model;

        private String uuid;

        private String nation;

        private String language;

        private String battery;

        /**
         * Carries whatever text the caller joins, e.g. "1.20 GB|3.50 GB" from the reporting
         * service.
         */
        private String ram;

        private String networkStatus;

        private String wifi;

        public PhoneInfo(PhoneInfoBuilder pib){
            this.osVersion = pib.osVersion;
            this.model = pib.model;
            this.uuid = pib.uuid;
            this.nation = pib.nation;
            this.language = pib.language;
            this.battery = pib.battery;
            this.ram = pib.ram;
            this.networkStatus = pib.networkStatus;
            this.wifi = pib.wifi;
        }

        /**
         * Renames language to "lan", ram to "a_ram" and networkStatus to "net_status"; the other
         * six fields keep their own names as keys.
         */
        public JSONObject toJson() {
            JSONObject info = new JSONObject();
            try {
                info.put("os_ver", osVersion);
                info.put("model", model);
                info.put("uuid", uuid);
                info.put("nation", nation);
                info.put("lan", language);
                info.put("battery", battery);
                info.put("a_ram", ram);
                info.put("net_status", networkStatus);
                info.put("wifi", wifi);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return info;
        }


        @Override
        public String toString() {
            JSONObject info = new JSONObject();
            try {
                info.put("os_ver", osVersion);
                info.put("model", model);
                info.put("uuid", uuid);
                info.put("nation", nation);
                info.put("lan", language);
                info.put("battery", battery);
                info.put("a_ram", ram);
                info.put("net_status", networkStatus);
                info.put("wifi", wifi);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return info.toString();
        }

        /**
         * Nine independent setters; unset ones give absent keys in the JSON.
         */
        static class PhoneInfoBuilder
        {
            private String osVersion;

            private String model;

            private String uuid;

            private String nation;

            private String language;

            private String battery;

            private String ram;

            private String networkStatus;

            private String wifi;

            public PhoneInfoBuilder setOsVersion(String osVersion) {
                this.osVersion = osVersion;
                return this;
            }

            public PhoneInfoBuilder setModel(String model) {
                this.model = model;
                return this;
            }

            public PhoneInfoBuilder setUuid(String uuid) {
                this.uuid = uuid;
                return this;
            }

            public PhoneInfoBuilder setNation(String nation) {
                this.nation = nation;
                return this;
            }

            public PhoneInfoBuilder setLanguage(String language) {
                this.language = language;
                return this;
            }

            public PhoneInfoBuilder setBattery(String battery) {
                this.battery = battery;
                return this;
            }

            public PhoneInfoBuilder setRam(String ram) {
                this.ram = ram;
                return this;
            }

            public PhoneInfoBuilder setNetworkStatus(String networkStatus) {
                this.networkStatus = networkStatus;
                return this;
            }

            public PhoneInfoBuilder setWifi(String wifi) {
                this.wifi = wifi;
                return this;
            }

            public PhoneInfo build() {
                return new PhoneInfo(this);
            }
        }

    }

    /**
     * SDK section: a version string plus the list of devices known at report time.
     */
    public static class SdkInfo
    {
        private String sdkVersion;

        /**
         * Holds the caller's list object itself, so changes made to that list before serialisation
         * show up in the output.
         */
        private List<DeviceInfo> devices;

        public SdkInfo(SdkInfoBuilder sib) {
            this.sdkVersion = sib.sdkVersion;
            this.devices = sib.devices;
        }

        /**
         * A null list gives an empty array, e.g. {"sdk_ver":"x","connceted_devices":[]}; each
         * listed device contributes its own toJson object in list order.
         */
        public JSONObject toJson() {
            JSONObject info = new JSONObject();
            try {
                info.put("sdk_ver", sdkVersion);
                JSONArray devArr = new JSONArray();
                if (devices != null) {
                    for (DeviceInfo dev : devices) {
                        devArr.put(dev.toJson());
                    }
                }
                info.put("connceted_devices", devArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return info;
        }

        /**
         * Unlike the other sections' toString, nested devices stay JSON objects here, so the text
         * equals toJson's output written as a string.
         */
        @Override
        public String toString() {
            JSONObject info = new JSONObject();
            try {
                info.put("sdk_ver", sdkVersion);
                JSONArray devArr = new JSONArray();
                if (devices != null) {
                    for (DeviceInfo dev : devices) {
                        devArr.put(dev.toJson());
                    }
                }
                info.put("connceted_devices", devArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return info.toString();
        }

        /**
         * Devices may be left unset; toJson then writes an empty array.
         */
        static class SdkInfoBuilder
        {
            private String sdkVersion;

            private List<DeviceInfo> devices;

            public SdkInfoBuilder setSdkVersion(String sdkVersion) {
                this.sdkVersion = sdkVersion;
                return this;
            }

            public SdkInfoBuilder setDevices(List<DeviceInfo> devices) {
                this.devices = devices;
                return this;
            }

            public SdkInfo build() {
                return new SdkInfo(this);
            }
        }

    }
}
