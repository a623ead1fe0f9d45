/*
 * One process-wide switch for measurement uploads, false until set.
 */
package com.ellelor.communication.cloud.install;

/**
 * Whether the licence lets the SDK upload measurement data; SDKAuthPermissions sets it from the
 * licence model.
 */
public class CloudConfig {

	public static boolean uploadDataEnabled = false;
}
