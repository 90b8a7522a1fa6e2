package rs.core;

import android.content.Intent;

/**
 * Shared constants and helpers of the app.
 */
public class Utils {
	/** Starts and binds the core service. */
	public static final Intent CORE_SERVICE_INTENT = new Intent("rs.core.service").setClassName("rs.core", "rs.core.CoreService");

	/** Upper-case hex of the bytes, without separators. */
	public static String dump(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02X", b));
		return sb.toString();
	}
}
