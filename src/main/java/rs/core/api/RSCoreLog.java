package rs.core.api;

import android.util.Log;

/**
 * The core's log, tag "RSCore".
 */
public class RSCoreLog {
	private static final String TAG = "RSCore";

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void i(String message) {
		Log.i(TAG, message);
	}

	public static void e(String message) {
		Log.e(TAG, message);
	}

	public static void e(String message, Throwable t) {
		Log.e(TAG, message, t);
	}
}
