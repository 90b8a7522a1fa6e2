package rs.core.hw;

import android.content.Context;

import rs.core.api.RSEventHandler;

/**
 * A barcode engine of the handheld.
 */
public abstract class BarcodeReader extends HWDevice {
	protected Context _context;

	public BarcodeReader(Context context) {
		_context = context;
	}

	public abstract void startScan();

	public abstract void stopScan();

	public abstract void showSettings();

	public abstract String id();

	public abstract boolean isSymbologyEnabled(Barcode.BarcodeTypes type);

	public abstract void setSymbologyEnabled(Barcode.BarcodeTypes type, boolean state);

	/** Scans once: the next barcode goes to the handler, else onTimeout; the scan stops after. */
	@Override
	public void read(RSEventHandler handler, long timeout) {
		if (handler == null)
			return;
		readOnce(handler, timeout, new Runnable() {
			@Override
			public void run() {
				stopScan();
			}
		});
		startScan();
	}
}
