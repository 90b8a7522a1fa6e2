package android.device.scanner.configuration;

/**
 * STAND-IN for the Urovo handheld's scanner API (a device API that cannot be had here): the
 * symbologies the app switches.
 */
public enum Symbology {
	AZTEC, QRCODE, EAN13, GS1_EXP, GS1_LIMIT, EAN8, GS1_128, CODE39, CODE93, CODE128, PDF417, INTERLEAVED25, UPCA, UPCE, DATAMATRIX, MAXICODE, MICROPDF417, MSI
}
