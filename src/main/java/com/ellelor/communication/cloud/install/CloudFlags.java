/*
 * A process-wide switch, on by default, for licence checks on cloud calls.
 */
package com.ellelor.communication.cloud.install;

/**
 * While true, cloud calls that the licence governs run only as the licence allows.
 */
public class CloudFlags {

	public static boolean licenseCheckEnabled = true;
}
