package android.device;

import android.device.scanner.configuration.Symbology;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the Urovo handheld's scanner API (a device API that cannot be had here). It keeps
 * the scanner's state as the device would: symbologies on/off, trigger lock, scanner open/closed,
 * output mode, output parameters (7 is the engine type, which a run sets with
 * setOutputParameter as the device has it) and whether decoding runs. Scans reach the app as the
 * device's "android.intent.ACTION_DECODE_DATA" broadcast, which a run sends.
 */
public class ScanManager {
	private static final Set<Symbology> ENABLED = EnumSet.allOf(Symbology.class);
	private static final Map<Integer, Integer> OUTPUT_PARAMETERS = new HashMap<Integer, Integer>();
	private static boolean scannerOpen = true;
	private static boolean triggerLocked;
	private static boolean decoding;
	private static int outputMode;

	/** The device's own configuration, such as its engine type (parameter 7). */
	public static void setOutputParameter(int index, int value) {
		OUTPUT_PARAMETERS.put(index, value);
	}

	public boolean isSymbologyEnabled(Symbology symbology) {
		return ENABLED.contains(symbology);
	}

	public void enableSymbology(Symbology symbology, boolean enable) {
		if (enable)
			ENABLED.add(symbology);
		else
			ENABLED.remove(symbology);
	}

	public int getOutputParameter(int index) {
		Integer v = OUTPUT_PARAMETERS.get(index);
		return v == null ? 0 : v;
	}

	public boolean openScanner() {
		scannerOpen = true;
		return true;
	}

	public boolean closeScanner() {
		scannerOpen = false;
		decoding = false;
		return true;
	}

	public boolean getScannerState() {
		return scannerOpen;
	}

	public boolean lockTrigger() {
		triggerLocked = true;
		return true;
	}

	public boolean unlockTrigger() {
		triggerLocked = false;
		return true;
	}

	public boolean getTriggerLockState() {
		return triggerLocked;
	}

	public boolean switchOutputMode(int mode) {
		outputMode = mode;
		return true;
	}

	public boolean startDecode() {
		decoding = scannerOpen;
		return decoding;
	}

	public boolean stopDecode() {
		decoding = false;
		return true;
	}

	public boolean isDecoding() {
		return decoding;
	}
}
