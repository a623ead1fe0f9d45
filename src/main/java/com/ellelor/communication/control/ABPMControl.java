/*
 * Drives a device with the ABPM instruction set, with one control per MAC address. The constructor
 * builds an A1InsSet_ABPM and a CommandCache and registers the cache with the manager under the
 * MAC. Most public methods queue a CommandTask on that cache, passing a list of action names (each
 * list includes the "error_bp" this class also sends) and the value 4500; the task then calls the
 * matching insSet method. interruptMeasure and changeLoopMeasureStatusToStart skip the cache and
 * call insSet at once. After destroy() sets insSet to null, each guarded method reports error 101
 * instead. AutoMeasureTimeSetting holds one entry of a loop measure scheme.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.command.CommandCache;
import com.ellelor.communication.command.CommandTask;
import com.ellelor.communication.ins.A1InsSet_ABPM;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ABPMControl implements DeviceControl {

    /**
     * Display unit codes for setUnit, which passes its argument to setDisplayUnit without checking
     * it against these two values.
     */
    public static final int UNIT_MMHG = 1;
    public static final int UNIT_KPA = 2;

    private BaseComm comm;

    private String macAddress;
    private String clientId;
    private InsCallback insCallback;
    private A1InsSet_ABPM insSet;
    private CommandCache commandCacheControl;
    private Context context;

    /**
     * In ms: the time of the last accepted interrupt, or the start time minus 290. It begins at 0,
     * so the first interrupt after construction passes the 300 ms test.
     */
    private long lastMeasureTime = 0;

    /**
     * Both callbacks go to the instruction set; only insCallback is kept here, for
     * reportInvalidState. The cache gets null as its third argument.
     */
    public ABPMControl(Context context, BaseComm comm, String type, String mac, String clientId, InsCallback insCallback, BaseCommCallback commCallback) {
        this.comm = comm;
        this.context = context;
        this.macAddress = mac;
        this.clientId = clientId;
        this.insCallback = insCallback;
        insSet = new A1InsSet_ABPM(context, comm, type, mac, clientId, insCallback, commCallback);
        commandCacheControl = new CommandCache(mac, clientId, null);

        // Registered under the MAC, so other code can reach this device's command cache by its
        // address.
        iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCacheControl);
    }

    /**
     * Sends {"error":101,"description":"Invalid state."} as an "error_bp" notify for this MAC and
     * client. Each guarded method calls it when insSet is null, that is, after destroy().
     */
    private void reportInvalidState() {
        JSONObject callbackObj = new JSONObject();
        try {
            callbackObj.put("error", 101);
            callbackObj.put("description", "Invalid state.");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        insCallback.onNotify(macAddress, clientId, "error_bp", callbackObj.toString());
    }

    @Override
    public void init() {
        // Sends identify straight to the instruction set, not through the command cache.
        insSet.identify();
    }

    @Override
    public void destroy() {
        // The null check makes repeated destroy calls harmless. Clearing the field is what routes
        // later commands to reportInvalidState.
        if (insSet != null) {
            insSet.destroy();
            insSet = null;
        }
    }

    @Override
    public void disconnect() {
        // Goes through comm, not insSet, so it does not depend on destroy having run or not.
        comm.disconnect(macAddress);
    }

    public void startMeasure() {
        if (insSet != null) {
            // Unlike the other commands, this list also names "stop" and "action_interrupted_abpm"
            // along with the result and error actions.
            commandCacheControl.executeCommand(Arrays.asList("action_online_result_abpm",
                            "stop",
                            "action_interrupted_abpm",
                            "error_bp"),
                    4500, new CommandTask() {
                        @Override
                        public void execute() {
                            // The start is sent when the queued task runs, so lastMeasureTime is
                            // set at that moment, not when startMeasure is called.
                            insSet.startMeasure();
                            // lets an interrupt pass the 300 ms throttle shortly after starting
                            lastMeasureTime = System.currentTimeMillis() - 290;
                        }
                    });
        } else {
            reportInvalidState();
        }
    }

    public void interruptMeasure() {
        if (insSet != null) {
            // Example: a task run at t=10000 sets lastMeasureTime to 9710. An interrupt at 10011
            // gives 301 > 300 and is sent. One at 10010 gives exactly 300 and is dropped. Each
            // accepted interrupt moves lastMeasureTime forward, which restarts the 300 ms window.
            long thisTime = System.currentTimeMillis();
            // ignore repeated interrupts within 300 ms
            if (thisTime - lastMeasureTime > 300) {
                // Called directly, not queued, so the interrupt does not wait behind a pending
                // command in the cache.
                insSet.interruptMeasure();
                lastMeasureTime = thisTime;
            }
        } else {
            reportInvalidState();
        }
    }

    public void getOfflineData() {
        if (insSet != null) {
            commandCacheControl.executeCommand(Arrays.asList("historical_data_abpm",
                            "error_bp"),
                    4500, new CommandTask() {
                        @Override
                        public void execute() {
                            // getOfflineData and getOfflineNum both call getOfflineDataNum and
                            // differ only in this flag. The flag lives on the shared insSet and is
                            // written inside the task, just before the call in the same task.
                            insSet.getOfflineData = true;
                            insSet.getOfflineDataNum();
                        }
                    });
        } else {
            reportInvalidState();
        }
    }

    public void getOfflineNum() {
        if (insSet != null) {
            // This list also names "historical_data_abpm", although the flag below is set to
            // false.
            commandCacheControl.executeCommand(Arrays.asList("action_historical_num_abpm",
                            "historical_data_abpm",
                            "error_bp"),
                    4500, new CommandTask() {
                        @Override
                        public void execute() {
                            // Clears the flag set by getOfflineData. Only
                            // getOfflineDataWithPressure writes askPressureData, and it sets it to
                            // true.
                            insSet.getOfflineData = false;
                            insSet.getOfflineDataNum();
                        }
                    });
        } else {
            reportInvalidState();
        }
    }

    public void getOfflineDataWithPressure() {
        if (insSet != null) {
            commandCacheControl.executeCommand(Arrays.asList("historical_data_abpm",
                            "error_bp"),
                    4500, new CommandTask() {
                        @Override
                        public void execute() {
                            insSet.getOfflineData = true;
                            // Set together with getOfflineData in the same task, before
                            // getOfflineDataNum runs.
                            insSet.askPressureData = true;
                            insSet.getOfflineDataNum();
                        }

                    });
        } else {
            reportInvalidState();
        }
    }

    public void deleteAllMemory() {
        if (insSet != null) {
            // Like the other queued commands, insSet is checked when the task is queued, and the
            // task reads the field again when it runs.
            commandCacheControl.executeCommand(Arrays.asList("action_delete_all_memory_success_abpm", "error_bp"), 4500, new CommandTask() {
                @Override
                public void execute() {
                    insSet.deleteAllMemory();
                }
            });
        } else {
            reportInvalidState();
        }
    }

    public void getFunctionInfo() {
        if (insSet != null) {
            commandCacheControl.executeCommand(Arrays.asList("action_function_information_abpm", "error_bp"), 4500, new CommandTask() {
                @Override
                public void execute() {
                    insSet.getFunctionInfo();
                }
            });
        } else {
            reportInvalidState();
        }
    }

    public void getBattery() {
        if (insSet != null) {
            commandCacheControl.executeCommand(Arrays.asList("action_battery_abpm", "error_bp"), 4500, new CommandTask() {
                @Override
                public void execute() {
                    insSet.getBattery();
                }
            });
        } else {
            reportInvalidState();
        }
    }

    public void askLoopMeasureScheme() {
        if (insSet != null) {
            commandCacheControl.executeCommand(Arrays.asList("action_get_cycle_measure_abpm", "error_bp"), 4500, new CommandTask() {
                @Override
                public void execute() {
                    insSet.askLoopMeasureScheme();
                }
            });
        } else {
            reportInvalidState();
        }
    }

    public void changeLoopMeasureStatusToStart(boolean isStart) {
        // Sent directly to insSet, without going through the queue.
        if (insSet != null) {
            // Not queued, so it can reach the device while earlier commands are still waiting in
            // the cache.
            insSet.changeLoopMeasureStatusToStart(isStart);
        } else {
            reportInvalidState();
        }
    }


    /**
     * Used to set a loop measure scheme.
     */
    public void setLoopMeasureScheme(final boolean isLoop, final int time, final List<AutoMeasureTimeSetting> autoMeasureTimeSettings) {
        if (insSet != null) {
            // isLoop, time and the list reference are captured by the task. The list is read when
            // the task runs, so changes the caller makes before then are what gets sent.
            commandCacheControl.executeCommand(Arrays.asList("action_set_cycle_measure_success_abpm", "error_bp"), 4500, new CommandTask() {
                @Override
                public void execute() {
                    insSet.setLoopMeasureScheme(isLoop, time, autoMeasureTimeSettings);
                }
            });
        } else {
            reportInvalidState();
        }
    }

    public void askIDString() {
        // Checks insSet at queue time, like the guarded commands.
        if (insSet != null) {
            // The empty-state check happens only here; the task reads insSet again when it
            // executes.
            commandCacheControl.executeCommand(Arrays.asList("action_ask_id_abpm", "error_bp"), 4500, new CommandTask() {
                @Override
                public void execute() {
                    insSet.askIDString();
                }
            });
        } else {
            reportInvalidState();
        }
    }

    public void setIDString(final String idString) {
        if (insSet != null) {
            commandCacheControl.executeCommand(Arrays.asList("action_set_id_success_abpm", "error_bp"), 4500, new CommandTask() {
                @Override
                public void execute() {
                    // idString is passed as given; no length or null check is made at this level.
                    insSet.setIDString(idString);
                }
            });
        } else {
            reportInvalidState();
        }
    }

    public void setUnit(final int unit) {
        if (insSet != null) {
            commandCacheControl.executeCommand(Arrays.asList("action_set_unit_success_abpm", "error_bp"), 4500, new CommandTask() {
                @Override
                public void execute() {
                    // The unit name changes to setDisplayUnit here; any int is accepted and passed
                    // on unchanged.
                    insSet.setDisplayUnit(unit);
                }
            });
        } else {
            reportInvalidState();
        }
    }

    /**
     * Used to set the measure program.
     */
    public static class AutoMeasureTimeSetting {

        /**
         * Start time of this scheme entry. The constructor stores it without range checks on hour
         * or minute.
         */
        private int hour;
        private int minute;

        /**
         * Stored and returned unchanged; this class gives it no unit or range.
         */
        private int measureInterval;

        /**
         * Each flag is stored as given and read back through its is-getter.
         */
        private boolean aheadFiveVibration;
        private boolean aheadFiveSound;
        private boolean aheadThirtyVibration;
        private boolean aheadThirtySound;
        private boolean ninetySecondRemeasure;
        private boolean tenMinuteRemeasure;

        /**
         * Takes all nine values positionally. Several adjacent parameters share a type, so swapped
         * arguments would not be caught by the compiler.
         */
        public AutoMeasureTimeSetting(int hour, int minute, int measureInterval, boolean aheadFiveVibration, boolean aheadFiveSound, boolean aheadThirtyVibration, boolean aheadThirtySound, boolean ninetySecondRemeasure, boolean tenMinuteRemeasure) {
            this.hour = hour;
            this.minute = minute;
            this.measureInterval = measureInterval;

            this.aheadFiveVibration = aheadFiveVibration;
            this.aheadFiveSound = aheadFiveSound;
            this.aheadThirtyVibration = aheadThirtyVibration;
            this.aheadThirtySound = aheadThirtySound;
            this.ninetySecondRemeasure = ninetySecondRemeasure;
            this.tenMinuteRemeasure = tenMinuteRemeasure;
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }

        public int getMeasureInterval() {
            return measureInterval;
        }

        public boolean isAheadFiveVibration() {
            return aheadFiveVibration;
        }

        public boolean isAheadFiveSound() {
            return aheadFiveSound;
        }

        public boolean isAheadThirtyVibration() {
            return aheadThirtyVibration;
        }

        public boolean isAheadThirtySound() {
            return aheadThirtySound;
        }

        public boolean isNinetySecondRemeasure() {
            return ninetySecondRemeasure;
        }

        public boolean isTenMinuteRemeasure() {
            return tenMinuteRemeasure;
        }

        @Override
        public String toString() {
            // Lists all nine fields in constructor order as name = value pairs.
            return "hour = " + hour + ", minute = " + minute + ", measureInterval = " + measureInterval +
                    ", aheadFiveVibration = " + aheadFiveVibration + ", aheadFiveSound = " + aheadFiveSound + ", aheadThirtyVibration = " + aheadThirtyVibration +
                    ", aheadThirtySound = " + aheadThirtySound + ", ninetySecondRemeasure = " + ninetySecondRemeasure + ", tenMinuteRemeasure = " + tenMinuteRemeasure;
        }

    }

}
