/*
 * Callback the command queue runs when it is a command's turn.
 */
package com.ellelor.communication.command;

/**
 * One queued command: execute() sends it.
 */
public interface CommandTask {

    void execute();
}
