/*
 * Stand-in for Google Play services' ConnectionResult (the real library is not served on Maven
 * Central): only the result codes that the app reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
