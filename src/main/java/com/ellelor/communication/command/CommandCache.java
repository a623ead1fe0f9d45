/*
 * Keeps one device's commands in a FIFO queue with at most one running. executeCommand queues a
 * command and starts it when none is running. onAction or the shared timer ends the running
 * command, and runNext starts the next one. All state is guarded by the cache's lock, and runNext,
 * which calls the command's execute(), always runs under that lock.
 */
package com.ellelor.communication.command;

import com.ellelor.communication.manager.iHealthDevicesManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The command queue of one device: commands run one at a time, in order. A command is done when one
 * of its expected actions is notified (onAction), or when its timeout runs out; a timeout sends the
 * error action (if there is one) to the clients. A timeout of -1 (or any value up to 0) waits for
 * an action without limit.
 */
public class CommandCache {

    /**
     * One daemon timer thread serves all caches; timeouts run on it and then take the cache's
     * lock.
     */
    private static final Timer TIMER = new Timer("CommandCache", true);

    private final String mac;
    private final String type;
    private final String errorAction;
    private final LinkedList<Command> queue = new LinkedList<>();
    /**
     * The running command, or null when idle; a new command starts at once only when this is null.
     */
    private Command current;

    private static class Command {
        final List<String> actions;
        final long timeout;
        final CommandTask task;
        TimerTask timeoutTask;

        Command(List<String> actions, long timeout, CommandTask task) {
            this.actions = actions;
            this.timeout = timeout;
            this.task = task;
        }
    }

    public CommandCache(String mac, String type, String errorAction) {
        this.mac = mac;
        this.type = type;
        this.errorAction = errorAction;
    }

    public synchronized void executeCommand(List<String> actions, long timeout, CommandTask task) {
        queue.add(new Command(actions, timeout, task));
        if (current == null) {
            runNext();
        }
    }

    /** An action the device reported: ends the running command if it waits for it. */
    public synchronized void onAction(String action) {
        // Actions are matched with equals; an action that only a queued command waits for is
        // ignored.
        if (current != null && current.actions.contains(action)) {
            if (current.timeoutTask != null) {
                current.timeoutTask.cancel();
            }
            current = null;
            runNext();
        }
    }

    private void runNext() {
        final Command command = queue.poll();
        current = command;
        if (command == null) {
            return;
        }
        if (command.timeout > 0) {
            command.timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    onTimeout(command);
                }
            };
            // For example, actions [x] with 3000 ms: if no x arrives within 3 s, the clients get
            // errorAction with description "[x] timeout." and the next command starts.
            TIMER.schedule(command.timeoutTask, command.timeout);
        }
        command.task.execute();
    }

    private synchronized void onTimeout(Command command) {
        // A timer that fires after an action already ended its command finds another command (or
        // none) current and does nothing.
        if (current != command) {
            return;
        }
        current = null;
        if (errorAction != null) {
            JSONObject message = new JSONObject();
            try {
                message.put("description", command.actions + " timeout.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            iHealthDevicesManager.getInstance().notifyClients(mac, type, errorAction, message.toString());
        }
        runNext();
    }
}
