/*
 * Walks through a list of discovery states on one Handler. start stores the transports and the
 * state list, then posts the step Runnable. Each run of step ends the scan of the previous state,
 * takes the next state, starts its transport and posts itself again after that state's duration.
 * The fields index, current and running carry the walk from one step to the next. end, reached
 * from STOP or from stop(), clears running and removes any pending step so nothing starts
 * afterwards.
 */
package com.ellelor.communication.manager;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.utils.Log;

import java.util.Arrays;

/**
 * Runs one discovery: steps through the given states, each for its time, on the thread that calls
 * start(). A BLE state scans through the BleComm, a BT state runs the classic inquiry, an idle
 * state only waits (for a USB device to be plugged in, say); WIFI_DISCOVERY starts the UDP search,
 * which goes on until the end. STOP ends everything and calls the FinishCallback; stop() ends
 * everything without calling it.
 */
class DiscoveryStateMachine {

    enum State {
        BLE_DISCOVERY(6000),
        BLE_DISCOVERY_LONG(12000),
        BT_DISCOVERY(12000),
        IDLE(1000),
        IDLE_LONG(12000),
        WIFI_DISCOVERY(0),
        STOP(0);

        /**
         * The duration is in milliseconds. A zero duration moves to the next state at once; for
         * WIFI_DISCOVERY the UDP search keeps running until end() stops it.
         */
        final long duration;

        State(long duration) {
            this.duration = duration;
        }
    }

    interface FinishCallback {
        void onFinish();
    }

    private static final String TAG = "DiscoveryStateMachine";

    private final FinishCallback finishCallback;
    private final long flags;
    /**
     * This is null on a device without Bluetooth, so every use checks it.
     */
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private Handler handler;
    private WifiMonitor wifiMonitor;
    private BleComm bleComm;
    private State[] states;
    private int index;
    private State current;
    private boolean running;

    DiscoveryStateMachine(FinishCallback finishCallback, long flags) {
        this.finishCallback = finishCallback;
        this.flags = flags;
    }

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // The previous state is ended first, so a BLE scan is stopped before a classic inquiry
            // starts and the two never overlap.
            leave();
            // A step that was already queued when stop() ran finds running false and does nothing
            // more.
            if (!running) {
                return;
            }
            // STOP follows the last state even when the list does not contain it. For example,
            // [BLE_DISCOVERY, BT_DISCOVERY] scans BLE for 6 s, runs the inquiry for 12 s, then
            // finishes.
            current = index < states.length ? states[index++] : State.STOP;
            Log.d(TAG, "state " + current + ", flags = " + flags);
            switch (current) {
                case BLE_DISCOVERY:
                case BLE_DISCOVERY_LONG:
                    if (bleComm != null) {
                        bleComm.scan(true);
                    }
                    break;
                case BT_DISCOVERY:
                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.startDiscovery();
                    }
                    break;
                case WIFI_DISCOVERY:
                    if (wifiMonitor != null) {
                        wifiMonitor.start();
                    }
                    break;
                case STOP:
                    end();
                    // end runs before the callback, so isRunning is already false inside onFinish.
                    finishCallback.onFinish();
                    return;
                default:
                    break;
            }
            // The IDLE states start nothing; they only take their turn on the timer.
            handler.postDelayed(this, current.duration);
        }
    };

    /** Ends the scan of the state being left. */
    private void leave() {
        if (current == State.BLE_DISCOVERY || current == State.BLE_DISCOVERY_LONG) {
            if (bleComm != null) {
                bleComm.scan(false);
            }
        } else if (current == State.BT_DISCOVERY && bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        // Clearing current makes a second call a no-op, which matters because end calls leave
        // after step has already called it.
        current = null;
    }

    private void end() {
        running = false;
        // Removes a step that is already queued, so no later state can start its scan after the
        // end.
        handler.removeCallbacks(step);
        leave();
        if (wifiMonitor != null) {
            wifiMonitor.stop();
        }
    }

    void start(WifiMonitor wifiMonitor, BleComm bleComm, State[] states) {
        Log.d(TAG, "start " + Arrays.toString(states));
        Looper looper = Looper.myLooper();
        // Steps run on the caller's looper when it has one, otherwise on the main thread.
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        this.wifiMonitor = wifiMonitor;
        this.bleComm = bleComm;
        this.states = states;
        this.index = 0;
        this.running = true;
        // The first state starts on a later turn of the loop, not inside start.
        handler.post(step);
    }

    void stop() {
        // stop does nothing when no discovery is running, and it never calls the FinishCallback.
        if (running) {
            end();
        }
    }

    boolean isRunning() {
        return running;
    }
}
