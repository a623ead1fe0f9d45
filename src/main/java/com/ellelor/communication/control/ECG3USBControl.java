/*
 * Controls a USB-connected ECG device through an ECG3USBInsSet and a per-device CommandCache
 * registered with the devices manager by MAC. Short requests such as getIdps go through
 * sendCommand with a fixed 4500L timeout. Data transfer, deletion, formatting and splicing go
 * through sendCommandNoTimeout, which passes -1L instead. A nested UpDeviceControl, returned by
 * getUpDeviceControl, routes firmware-upgrade steps to the same instruction set: it queues the
 * information query and the upgrade start and calls the other steps directly. Cases where the
 * instruction set is missing report error 500 through notifyError.
 */
package com.ellelor.communication.control;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ellelor.communication.command.CommandCache;
import com.ellelor.communication.command.CommandTask;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.ins.ECG3USBInsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.FirmWare;
import com.ellelor.communication.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ECG3USBControl implements DeviceControl {

    private final String tag = "ECG3USBControl";

    private String mac;
    private String deviceType;
    private ECG3USBInsSet insSet;
    private Context context;
    private InsCallback insCallback;
    /**
     * Built in the constructor and returned unchanged by getUpDeviceControl, so all upgrade
     * callers share one instance.
     */
    @SuppressWarnings("deprecation")
    private UpDeviceControl upDeviceControl;
    private CommandCache cacheControl;

    @SuppressWarnings("deprecation")
    public ECG3USBControl(String accessToken, BaseComm comm, Context context, String mac, String deviceType, BaseCommCallback commCallback, InsCallback insCallback) {
        // The anonymous class reads insSet and the outer mac when its methods run, not when it is
        // created, so assigning them later in the constructor still takes effect.
        upDeviceControl = new UpDeviceControl() {

            // Only stored and returned by the setter and getter below; the upgrade calls use the
            // outer mac, not this value.
            private String currentMac;

            @Override
            public void setCurrentState(boolean isBusy) {
                if (insSet != null) {
                    // Marks this MAC busy or idle in the instruction set; isUpgradeState reads the
                    // same flag back.
                    insSet.setCurrentState(ECG3USBControl.this.mac, isBusy);
                } else {
                    notifyError(500, "Invalid state.");
                }
            }

            @Override
            public boolean isUpgradeState() {
                // Returns false, with no error notification, when insSet is null.
                return insSet != null && insSet.getCurrentState(ECG3USBControl.this.mac);
            }

            @Override
            public String getCurrentMac() {
                return currentMac;
            }

            @Override
            public void setCurrentMac(String currentMac) {
                this.currentMac = currentMac;
            }

            @Override
            public void judgeUpgrade(final DeviceInfoCallback infoCallback) {
                if (insSet != null) {
                    // Queues the device-information query, settled by action.up.device.up.info or
                    // action.device.error, with the 4500L timeout.
                    sendCommand(new CommandTask() {
                        @Override
                        public void execute() {
                            insSet.queryInformation(infoCallback);
                        }
                    }, "action.up.device.up.info", "action.device.error");
                } else {
                    notifyError(500, "Invalid state.");
                }
            }

            @Override
            public void setInformation(List<Byte> ds) {
                if (insSet != null) {
                    // setInformation and setData hand their values straight to the instruction set
                    // without going through the cache.
                    insSet.setInfo(ds);
                } else {
                    notifyError(500, "Invalid state.");
                }
            }

            @Override
            public void setData(FirmWare firmWare, List<byte[]> bytes) {
                if (insSet != null) {
                    insSet.setFirmWare(firmWare, bytes);
                } else {
                    notifyError(500, "Invalid state.");
                }
            }

            @Override
            public void startUpgrade() {
                if (insSet != null) {
                    // The upgrade start lists three settling actions: finish, stop and device
                    // error.
                    sendCommand(new CommandTask() {
                        @Override
                        public void execute() {
                            insSet.startUpdate();
                        }
                    }, "action.up.device.finish.up", "action.up.device.stop.up","action.device.error");
                } else {
                    notifyError(500, "Invalid state.");
                }

            }

            @Override
            public void stopUpgrade() {
                if (insSet != null) {
                    // Stopping bypasses the command cache.
                    insSet.stopUpdate();
                } else {
                    notifyError(500, "Invalid state.");
                }
            }
        };
        this.context = context;
        this.mac = mac;
        this.deviceType = deviceType;
        insSet = new ECG3USBInsSet(accessToken, comm, context, mac, deviceType, commCallback, insCallback);
        this.insCallback = insCallback;

        cacheControl = new CommandCache(mac, deviceType, "action_error");
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, cacheControl);
    }

    /**
     * Logs the description as a warning, then sends, for example,
     * {"error_number":500,"description":"Invalid state."} under action_error; building the JSON
     * and calling the callback share one try, so a JSONException skips the notification.
     */
    private void notifyError(int code, String description) {
        Log.w(tag, description);
        try {
            JSONObject object = new JSONObject();
            object.put("error_number", code);
            object.put("description", description);
            insCallback.onNotify(mac, deviceType, "action_error", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void deleteAll() {
        if (insSet != null) {
            // Deletion goes through the untimed path and is settled by action_delete_data or
            // action_error.
            sendCommandNoTimeout(new CommandTask() {
                @Override
                public void execute() {
                    insSet.deleteAll();
                }
            }, "action_delete_data","action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    public void deleteCacheData() {
        if (insSet != null) {
            // Clearing cached data also accepts action_delete_data as a settling action, besides
            // its own action and action_error.
            sendCommandNoTimeout(new CommandTask() {
                @Override
                public void execute() {
                    insSet.deleteCacheData();
                }
            }, "action_delete_cache_data","action_delete_data","action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    /**
     * Does nothing; teardown for this device happens in disconnect through insSet.destroy.
     */
    @Override
    @Deprecated
    public void destroy() {
    }

    @Override
    @Deprecated
    public void disconnect() {
        // comm is not stored by this class, so disconnect acts only through insSet.destroy, and
        // insSet is kept rather than cleared.
        if (insSet != null) {
            insSet.destroy();
        }
    }

    public void formatSDCard() {
        if (insSet != null) {
            sendCommandNoTimeout(new CommandTask() {
                @Override
                public void execute() {
                    insSet.formatSDCard();
                }
            }, "action_format_sdcard","action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    public void getCacheData() {
        if (insSet != null) {
            sendCommandNoTimeout(new CommandTask() {
                @Override
                public void execute() {
                    insSet.getCacheData();
                }
            }, "action_get_cache_data","action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    public void getFilterDataByFileName(final String fileName,final String suffix) {
        if (insSet != null) {
            // fileName and suffix are captured as final locals and read when the task executes.
            sendCommandNoTimeout(new CommandTask() {
                @Override
                public void execute() {
                    insSet.getFilterDataByFileName(fileName,suffix);
                }
            }, "action_get_filter_files","action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    public void getIdps() {
        if (insSet != null) {
            // getIdps is the only public method of this class that uses the timed sendCommand.
            sendCommand(new CommandTask() {
                @Override
                public void execute() {
                    insSet.getIdps();
                }
            }, "action_get_idps", "action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public UpDeviceControl getUpDeviceControl() {
        return upDeviceControl;
    }

    @Override
    public void init() {
        // identify is called directly, outside the command cache.
        insSet.identify();
    }

    public void spliceWithFileNames(@NonNull final String[] fileNames) {
        if (insSet != null) {
            // The task keeps a reference to the caller's array, so any changes made to it before
            // the task runs are what the instruction set receives.
            sendCommandNoTimeout(new CommandTask() {
                @Override
                public void execute() {
                    insSet.spliceWithFileNames(fileNames);
                }
            }, "action_splicing_data","action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    public void syncData() {
        if (insSet != null) {
            // Syncing also lists action_delete_data as a spare verify, alongside its own action
            // and action_error.
            sendCommandNoTimeout(new CommandTask() {
                @Override
                public void execute() {
                    insSet.syncData();
                }
            }, "action_sync_offline_data", "action_delete_data", "action_error");
        } else {
            notifyError(500, "Invalid state.");
        }
    }

    /**
     * 发送命令之后,没有服务器/硬件监听,该函数一律进行超时清除
     */
    private void sendCommand(CommandTask task, String verify, String... spareVerify) {
        // The verify name goes first, then the spares; for example, getIdps gives
        // [action_get_idps, action_error], sent with 4500L.
        List<String> verifyList = new ArrayList<>(1);
        verifyList.add(verify);
        verifyList.addAll(Arrays.asList(spareVerify));
        cacheControl.executeCommand(verifyList, 4500L, task);
    }

    /**
     * 发送命令之后的监听校验在业务方法内已进行手动处理非超时时,如同步/删除数据命令后收到callback才可进行下一条命令发送
     *
     * @param verify      校验指令
     * @param spareVerify 备用校验指令(表明需手动处理校验状态)
     */
    private void sendCommandNoTimeout(CommandTask task, String verify, String... spareVerify) {
        // Differs from sendCommand only in the -1L timeout argument; syncData yields
        // [action_sync_offline_data, action_delete_data, action_error].
        List<String> verifyList = new ArrayList<>(1);
        verifyList.add(verify);
        verifyList.addAll(Arrays.asList(spareVerify));
        cacheControl.executeCommand(verifyList, -1L, task);
    }
}
