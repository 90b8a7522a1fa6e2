/*
 * Detects the device vendor from system build properties and creates the matching barcode reader,
 * keyboard and NFC objects. The constructor reads the properties through
 * android.os.SystemProperties.get by reflection and stores manufacturer, model and library name in
 * static fields, which all instances share. For a vendor it does not recognise, the reader,
 * keyboard and NFC stay null. A set of broadcast actions, filled through registerReceiver,
 * receives each Parcelable payload passed to fire.
 */
package rs.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import rs.core.api.RSCoreLog;
import rs.core.api.RSEventHandler;
import rs.core.hw.BarcodeReader;
import rs.core.hw.HWDevice;
import rs.core.hw.Keyboard;
import rs.core.hw.Nfc;
import rs.core.hw.Printer;
import rs.core.hw.idzor.IdzorBarcode;
import rs.core.hw.urovo.UrovoBarcode;

@SuppressLint({ "DefaultLocale", "InflateParams" })
public class DeviceDriver {
	private static String MODEL;
	private static String LIBRARY;
	private static String MANUFACTURER;
	// Reflective handle to SystemProperties.get(String), set in the constructor; getBuildProperty
	// depends on it.
	private static Method _getProp;
	private Map<String, BarcodeReader> _readers = new HashMap<String, BarcodeReader>();
	private BarcodeReader _reader;
	private Context _ctx;
	private Nfc _nfc;
	private Keyboard _keyboard;

	private Printer _printer;
	// A synchronized set, so adds and removes from binder threads are serialized; fire also locks
	// on it while iterating, as synchronizedSet requires.
	private Set<String> RECEIVERS = Collections.synchronizedSet(new HashSet<String>());

	public static final LocalFileSystem LOCAL_FILE_SYSTEM = new LocalFileSystem();

	// A device that is always available and always enabled; read reports a timeout at once, and
	// enable changes and handlers are ignored.
	public static class LocalFileSystem extends HWDevice {

		@Override
		public boolean isAvailable() {
			return true;
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public void setEnabled(boolean value) {
		}

		@Override
		public void read(RSEventHandler handler, long timeout) {
			if (handler != null) {
				handler.onTimeout(this);
			}
		}

		@Override
		public void registerHandler(RSEventHandler handler) {
		}

	}

	public DeviceDriver(Context ctx) {
		_ctx = ctx;
		try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			_getProp = clazz.getDeclaredMethod("get", String.class);

			// The value is lowercased and only its first word is kept, so "urovo technology"
			// becomes "urovo".
			MANUFACTURER = getBuildProperty("ro.product.manufacturer").toLowerCase();
			String[] words = MANUFACTURER.split(" ");
			if (words.length > 1) {
				MANUFACTURER = words[0];
			}
			MODEL = getBuildProperty("ro.product.model").toLowerCase();
			// && binds tighter than ||, so the V5000S model check applies only to "alps"; urovo,
			// ubx and qualcomm match on the manufacturer alone.
			if ("urovo".equals(MANUFACTURER) || "ubx".equals(MANUFACTURER) || "qualcomm".equals(MANUFACTURER)
					|| "alps".equals(MANUFACTURER) && "V5000S".equalsIgnoreCase(MODEL)) {
				LIBRARY = "Urovo";
				UrovoBarcode barcode = new UrovoBarcode(_ctx);
				_readers.put(barcode.id(), barcode);
				_reader = barcode;
				_keyboard = new Keyboard(_ctx);
				_nfc = new Nfc(_ctx);
				// On supported devices the keyboard is enabled as soon as it is created.
				keyboard().setEnabled(true);
			} else if ("idzor".equals(MANUFACTURER)) {
				LIBRARY = "IDZOR";
				IdzorBarcode barcode = new IdzorBarcode(_ctx);
				_readers.put(barcode.id(), barcode);
				_reader = barcode;
				// On IDZOR devices the keyboard is constructed together with the barcode reader.
				_keyboard = new Keyboard(_ctx, barcode);
				_nfc = new Nfc(_ctx);
				keyboard().setEnabled(true);
			}
			RSCoreLog.d("Support library " + LIBRARY);
		} catch (Exception ioe) {
			// Reflection errors land here and leave the driver without devices; a null property
			// makes toLowerCase throw and ends up here too.
			RSCoreLog.e("Error loading library", ioe);
		}
	}

	public BarcodeReader barcodeReader() {
		return _reader;
	}

	// After this call barcodeReader() returns null, which the binder methods treat as having no
	// reader.
	public void releaseReader() {
		_reader = null;
	}

	public Nfc NFC() {
		return _nfc;
	}

	public Keyboard keyboard() {
		return _keyboard;
	}

	public String getModel() {
		return MODEL;
	}

	public static String getBuildProperty(String name) {
		try {
			// Invoked as a static method with a null receiver; any failure returns null, including
			// when _getProp was never set.
			return (String) _getProp.invoke(null, name);
		} catch (Exception e) {
			return null;
		}
	}

	public Printer printer() {
		// The printer is created on first request and reused after that.
		if (_printer == null)
			_printer = new Printer(_ctx);
		return _printer;
	}

	public void registerReceiver(String broadcastId) {
		RECEIVERS.add(broadcastId);
	}

	public void unregisterReceiver(String broadcastId) {
		RECEIVERS.remove(broadcastId);
	}

	public void fire(String extension, Object object) {
		// Only Parcelable payloads are broadcast; other objects are dropped. Each subscriber gets
		// its own intent whose action is the subscriber string, with the extras "Sender" and
		// "Data".
		if (object instanceof Parcelable) {
			synchronized (RECEIVERS) {
				for (String subscriber : RECEIVERS) {
					Intent intent = new Intent(subscriber);
					intent.putExtra("Sender", extension);
					intent.putExtra("Data", (Parcelable) object);
					_ctx.sendBroadcast(intent);
					RSCoreLog.d("Event fired to subscriber " + subscriber + ": " + intent);
				}
			}
		}
	}

	public String getLibraryName() {
		return LIBRARY;
	}
}
