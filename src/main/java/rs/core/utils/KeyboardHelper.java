package rs.core.utils;

/**
 * What the keyboard needs to know of the handheld.
 */
public class KeyboardHelper {
	/** The system property, or "" when it cannot be read. */
	public static String getBuildProperty(String name) {
		try {
			String v = (String) Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String.class).invoke(null, name);
			return v == null ? "" : v;
		} catch (Exception e) {
			return "";
		}
	}

	/** 1 for an i6200, 2 for a V5000, 3 for a DT40, 4 for an IDZ3000 (Z3000), 0 otherwise. */
	public static int getModel() {
		String model = getBuildProperty("ro.product.model").toLowerCase();
		if (model.contains("i6200"))
			return 1;
		if (model.contains("v5000"))
			return 2;
		if (model.contains("dt40"))
			return 3;
		if (model.contains("z3000"))
			return 4;
		return 0;
	}
}
