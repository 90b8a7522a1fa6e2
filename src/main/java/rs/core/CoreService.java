/*
 * Exposes barcode, NFC, keyboard and extension features of the core application to other processes
 * through a bound AIDL stub. Nearly every remote call goes through Application.getInstance() and
 * then through its driver() or its extension registry. onCreate creates the Application and the
 * main-thread handler before any of these calls are served. Extension methods are found and called
 * by reflection, with arguments passed as a JSON array. When an extension is missing, a
 * main-thread dialog can offer to download it, and DOWNLOAD_RECEIVER reloads the scripts when the
 * download completes; the persisted _ignore flag turns that dialog off.
 */
package rs.core;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import melvavik.json.JSONArray;
import melvavik.json.JSONObject;
import melvavik.utils.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;

import rs.core.api.CoreExtension;
import rs.core.api.RSCoreLog;
import rs.core.data.ScriptResult;
import rs.core.hw.Barcode;
import rs.core.hw.HWDevice;
import rs.core.ui.SuperUser;

public class CoreService extends Service {
	/**
	 * Preference key for the "don't ask again" choice; onCreate reads it and the dialog's neutral
	 * button writes it.
	 */
	private static final String IGNORE_REQUEST_TAG = "Ignore";

	/**
	 * When true, callExtension returns null for an unknown extension without showing the download
	 * prompt.
	 */
	private boolean _ignore;
	/**
	 * Bound to the main looper in onCreate, so dialogs and settings screens requested from binder
	 * threads are shown on the UI thread.
	 */
	private Handler _handler;
	/**
	 * Static cache that getDeviceModel fills with the driver's library name whenever it is null or
	 * empty.
	 */
	public static String Model = null;

	/**
	 * Registered only after the user accepts a download. It unregisters itself on the first
	 * ACTION_DOWNLOAD_COMPLETE it receives, then asks the Application to reload its script files.
	 */
	private BroadcastReceiver DOWNLOAD_RECEIVER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				unregisterReceiver(this);
				Application.getInstance().reloadScriptFiles();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		Log.e("RSCore_Debug", "bind enter");
		return mBinder;
	}

	/**
	 * Binder methods run on binder threads, so any UI work they need is posted through _handler.
	 */
	private final CoreInterface.Stub mBinder = new CoreInterface.Stub() {
		private ExecutorService _executor = null;

		@Override
		public boolean isSymbologyEnabled(int symbology) throws RemoteException {
			Log.e("RSCore_Debug", "isSymbologyEnabled enter");
			try {
				// A device without a barcode reader reports every symbology as disabled.
				if (Application.getInstance().driver().barcodeReader() == null) {
					return false;
				}
				// symbology is an ordinal into Barcode.BarcodeTypes.values(); a value outside that
				// range throws ArrayIndexOutOfBoundsException back to the caller.
				return Application.getInstance().driver().barcodeReader().isSymbologyEnabled(Barcode.BarcodeTypes.values()[symbology]);
			} finally {
				Log.e("RSCore_Debug", "isSymbologyEnabled leave");
			}
		}

		@Override
		public void setSymbologyEnabled(int symbology, boolean state) throws RemoteException {
			Log.e("RSCore_Debug", "setSymbologyEnabled enter");
			try {
				// The request is ignored when the driver has no barcode reader.
				if (Application.getInstance().driver().barcodeReader() != null) {
					Application.getInstance().driver().barcodeReader().setSymbologyEnabled(Barcode.BarcodeTypes.values()[symbology], state);
				}
			} finally {
				Log.e("RSCore_Debug", "setSymbologyEnabled leave");
			}
		}

		// name has the form "extension:method", params is a JSON array of arguments
		@Override
		public String callExtension(final String name, String params) {
			if (name == null || name.isEmpty()) {
				return null;
			}
			// For "scanner:read" this gives ["scanner", "read"]. A name without a colon yields one
			// part and returns null, and anything after a second colon is never used.
			final String[] nameParts = name.split(":");
			if (nameParts.length == 1) {
				return null;
			}
			Application app = Application.getInstance();
			CoreExtension ce = app.getExtension(nameParts[0]);
			// For an unknown extension the call returns null at once; the dialog only offers a
			// download and its outcome does not affect this result.
			if (ce == null) {
				if (!_ignore) {
					// Posted because the dialog has to be built and shown on the main looper,
					// while this method runs on a binder thread.
					_handler.post(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(CoreService.this);
							builder.setTitle(R.string.app_name);
							builder.setMessage(getString(R.string.ask_for, nameParts[0]));
							builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The receiver is registered before the request is enqueued,
									// so the completion broadcast cannot arrive before anyone
									// listens for it.
									CoreService.this.registerReceiver(DOWNLOAD_RECEIVER, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
									DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
									DB db = DB.getInstance(CoreService.this);

									// The address is the "url" value of the "ExtServer" record
									// followed by /get?name= and the URL-encoded extension name;
									// for a url value U and the name pay this gives
									// U/get?name=pay.
									JSONObject o = db.getValue("ExtServer");
									String addr = o.getString("url") + "/get?name=" + URLEncoder.encode(nameParts[0]);
									DownloadManager.Request r = new DownloadManager.Request(Uri.parse(addr));
									// The download is saved as <name>.bundle inside
									// Application.RSFOLDER.
									r.setDestinationUri(Uri.fromFile(new File(Application.RSFOLDER, nameParts[0] + ".bundle")));
									dm.enqueue(r);
								}
							});
							builder.setNegativeButton(android.R.string.no, null);
							builder.setNeutralButton(R.string.no_ask_more, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Sets the in-memory flag and persists it with commit, so the
									// prompt stays off after the service is recreated.
									_ignore = true;
									SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CoreService.this);
									sp.edit().putBoolean(IGNORE_REQUEST_TAG, true).commit();
								}
							});
							AlertDialog dlg = builder.create();
							// TYPE_SYSTEM_ALERT lets a Service show the dialog, since a Service
							// has no activity window to attach it to.
							dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
							dlg.show();
						}
					});
				}
				return null;
			} else {
				// params must parse as a JSON array, and its length selects the overload by
				// parameter count.
				JSONArray jsonArgs = new JSONArray(params);
				Method method = null;
				Class<?> clazz = ce.getClass();
				Object[] args = new Object[0];
				// Searches the extension's class and then each superclass up to Object for a
				// declared method of any visibility with the requested name and exactly as many
				// parameters as params has elements. The first match wins, and later superclasses
				// are skipped once method is set.
				while (clazz != Object.class) {
					if (method == null) {
						for (Method m : clazz.getDeclaredMethods()) {
							if (nameParts[1].equals(m.getName())) {
								Class<?>[] paramTypes = m.getParameterTypes();
								if (paramTypes == null) {
									paramTypes = new Class[0];
								}
								if (paramTypes.length == jsonArgs.length()) {
									for (int i = 0; i < jsonArgs.length(); i++) {
										// Each argument is converted according to the declared
										// type of its parameter.
										if (Bundle.class.isAssignableFrom(paramTypes[i])) {
											// Bundle arguments arrive as Base64-encoded parcels
											try {
												Parcel parcel = Parcel.obtain();
												byte[] data = Base64.decode(jsonArgs.getString(i), Base64.NO_WRAP);
												// The decoded bytes are unmarshalled into a parcel,
												// rewound to position 0 and read back into a Bundle;
												// a bad Base64 string or bad parcel data makes the
												// whole call return null.
												parcel.unmarshall(data, 0, data.length);
												parcel.setDataPosition(0);
												Bundle bundle = new Bundle();
												bundle.readFromParcel(parcel);
												parcel.recycle();
												args = ArrayUtils.add(args, bundle);
											} catch (Exception ioe) {
												Log.d("RSCore", "Calling " + name + " fail " + ioe);
												return null;
											}
										} else {
											// Any argument that is not a Bundle is converted by
											// JSONArray.pack to the declared parameter type.
											args = ArrayUtils.add(args, jsonArgs.pack(i, paramTypes[i]));
										}
									}
									method = m;
									break;
								}
							}
						}
					}
					clazz = clazz.getSuperclass();
				}
				// If no method matches both name and count, the result is null, the same as for an
				// unknown extension.
				if (method == null) {
					return null;
				}
				JSONObject result = new JSONObject();
				try {
					// setAccessible lets private or protected extension methods be invoked as
					// well.
					method.setAccessible(true);
					Object res = method.invoke(ce, args);
					// A method that is void or returns null yields "{}"; any other return value is
					// wrapped as {"Result": value}.
					if (res != null) {
						result.put("Result", res);
					}
				} catch (Exception e) {
					Log.d("RSCore", "Calling " + name + " fail2 " + e);
					e.printStackTrace();
					// Any failure during the call, including an exception thrown by the extension
					// method itself, reaches the caller as null.
					return null;
				}
				return result.toString();
			}
		}

		@Override
		public String getExtensions() throws RemoteException {
			// Builds one JSON object per registered extension. hasSettings is false for an
			// extension that is not loaded, without calling into it.
			JSONArray result = new JSONArray();
			for (Application.ExtensionWraper ew : Application.getInstance().extensions()) {
				JSONObject o = new JSONObject();
				o.put("Name", ew.name());
				o.put("Version", ew.version());
				o.put("Description", ew.description());
				o.put("Loaded", ew.isLoaded());
				o.put("isSystem", false);
				o.put("Icon", ew.container().getIcon());
				o.put("hasSettings", ew.isLoaded() ? ew.extension().hasSettings() : false);
				o.put("hasHelp", ew.container().hasHelp());
				result.put(o);
			}
			return result.toString();
		}

		@Override
		public boolean isExtensionsLoaded() throws RemoteException {
			return Application.getInstance().isScriptsLoaded();
		}

		@Override
		public void reloadExtensions() throws RemoteException {
			// Errors while reloading are logged and are not passed back to the remote caller.
			try {
				Application.getInstance().reloadScriptFiles();
			} catch (Exception e) {
				RSCoreLog.e("Error reload ", e);
			}
		}

		@Override
		public void fireNfc(Tag tag) throws RemoteException {
			Log.e("RSCore_Debug", "fireNfc enter");
			try {
				// While the NFC device is disabled, incoming tags are dropped.
				if (Application.getInstance().driver().NFC().isEnabled()) {
					Application.getInstance().driver().NFC().onNewTag(tag);
				}
			} finally {
				Log.e("RSCore_Debug", "fireNfc leave");
			}
		}

		@Override
		public String getDeviceModel() throws RemoteException {
			Log.e("RSCore_Debug", "getDeviceModel enter");
			try {
				// The static Model is filled only when it is empty, but the returned value is read
				// from the driver on every call.
				if (Model == null || Model.equals("")) {
					Model = Application.getInstance().driver().getLibraryName();
				}
				return Application.getInstance().driver().getLibraryName();
			} finally {
				Log.e("RSCore_Debug", "getDeviceModel leave");
			}
		}

		@Override
		public void showExtensionSettings(String name) throws RemoteException {
			Log.e("RSCore_Debug", "showExtensionSettings enter");
			try {
				CoreExtension ext = Application.getInstance().getExtension(name);
				if (ext == null || (!ext.hasSettings())) {
					return;
				}
				// Settings are opened on the main thread; an unknown extension, or one without
				// settings, is ignored.
				_handler.post(new Runnable() {
					@Override
					public void run() {
						ext.showSettings(CoreService.this);
					}
				});

			} finally {
				Log.e("RSCore_Debug", "showExtensionSettings leave");
			}
		}

		@Override
		public void unloadExtension(String name) throws RemoteException {
			Log.e("RSCore_Debug", "unloadExtension enter");
			try {
				Application.getInstance().unloadExtension(name);
			} finally {
				Log.e("RSCore_Debug", "unloadExtension leave");
			}
		}

		@Override
		public byte[] readFile(String extension, String name) throws RemoteException {
			Log.e("RSCore_Debug", "extension: " + extension + " name: " + name);
			Application app = Application.getInstance();
			Application.ExtensionWraper wraper = app.getWrapper(extension);
			if (wraper == null) {
				return null;
			}
			// name is resolved inside the extension's container; a missing wrapper or stream gives
			// null.
			InputStream is = wraper.container().open(name);
			if (is == null) {
				return null;
			}
			// Reads in 1024-byte chunks and appends only bRead bytes each time. For example, a
			// 2500-byte file takes reads of 1024, 1024 and 452 bytes, and the loop stops when read
			// returns a value that is not positive.
			byte[] bytes = new byte[1024];
			byte[] result = new byte[0];
			try {
				int bRead;
				while ((bRead = is.read(bytes)) > 0) {
					result = ArrayUtils.merge(result, bytes, bRead);
				}
				is.close();
				Log.e("RSCore_Debug", "result: " + result);
				return result;
			} catch (IOException e) {
				Log.e("RSCore_Debug", "null");
				return null;
			}
		}

		// Finds a driver accessor with the given name that returns an HWDevice
		private HWDevice getDeviceByName(String name) {
			Class<?> clazz = Application.getInstance().driver().getClass();
			while (clazz != Object.class) {
				for (Method m : clazz.getDeclaredMethods()) {
					// name must be the name of a driver method whose return type is an HWDevice;
					// invoke passes no arguments, so only methods without parameters succeed.
					if (m.getName().equals(name) && HWDevice.class.isAssignableFrom(m.getReturnType())) {
						try {
							return (HWDevice) m.invoke(Application.getInstance().driver());
						} catch (Exception e) {
							// A failed invocation stops scanning this class, and the search
							// continues in its superclass.
							break;
						}
					}
				}
				clazz = clazz.getSuperclass();
			}
			return null;
		}

		@Override
		public boolean isDeviceAvailable(String name) throws RemoteException {
			Log.e("RSCore_Debug", "isDeviceAvailable enter");
			try {
				// An unknown device name reports false instead of throwing.
				HWDevice device = getDeviceByName(name);
				if (device == null) {
					return false;
				}
				return device.isAvailable();
			} finally {
				Log.e("RSCore_Debug", "isDeviceAvailable leave");
			}
		}

		@Override
		public boolean isDeviceEnable(String name) throws RemoteException {
			Log.e("RSCore_Debug", "isDeviceEnable enter");
			try {
				HWDevice device = getDeviceByName(name);
				if (device == null) {
					return false;
				}
				boolean result = device.isEnabled();
				RSCoreLog.d("State of " + device.getClass().getName() + " is " + result);
				return result;
			} finally {
				Log.e("RSCore_Debug", "isDeviceEnable leave");
			}
		}

		@Override
		public void setDeviceEnabled(String name, boolean value) throws RemoteException {
			Log.e("RSCore_Debug", "setDeviceEnabled enter");
			try {
				HWDevice device = getDeviceByName(name);
				if (device != null) {
					device.setEnabled(value);
				}
			} finally {
				Log.e("RSCore_Debug", "setDeviceEnabled leave");
			}
		}

		@Override
		public void subscribe(String event) throws RemoteException {
			Log.e("RSCore_Debug", "subscribe enter");
			try {
				// event is a broadcast action; DeviceDriver.fire later sends an intent with this
				// action for each hardware event.
				Application.getInstance().driver().registerReceiver(event);
			} finally {
				Log.e("RSCore_Debug", "subscribe leave");
			}
		}

		@Override
		public void unsubscribe(String event) throws RemoteException {
			Log.e("RSCore_Debug", "unsubscribe enter");
			try {
				Application.getInstance().driver().unregisterReceiver(event);
			} finally {
				Log.e("RSCore_Debug", "unsubscribe leave");
			}
		}

		@Override
		public String availableDevices() throws RemoteException {
			Log.e("RSCore_Debug", "availableDevices enter");
			try {
				// Builds a comma-separated list such as "barcodeReader,NFC" when the keyboard is
				// unavailable; an empty string means no device is available.
				String result = "";
				if (Application.getInstance().driver().barcodeReader() != null && Application.getInstance().driver().barcodeReader().isAvailable()) {
					if (!result.isEmpty()) {
						result += ",";
					}
					result += "barcodeReader";
				}
				if (Application.getInstance().driver().keyboard().isAvailable()) {
					if (!result.isEmpty()) {
						result += ",";
					}
					result += "keyboard";
				}
				if (Application.getInstance().driver().NFC().isAvailable()) {
					if (!result.isEmpty()) {
						result += ",";
					}
					result += "NFC";
				}
				return result;
			} finally {
				Log.e("RSCore_Debug", "availableDevices leave");
			}
		}

		@Override
		public Intent getResultIntent(String name) throws RemoteException {
			Log.e("RSCore_Debug", "extension: " + name);
			Log.e("RSCore_Debug", "getResultIntent enter");
			try {
				CoreExtension ext = Application.getInstance().getExtension(name);
				// An unknown extension name gives a null intent.
				return ext == null ? null : ext.getResultIntent();
			} finally {
				Log.e("RSCore_Debug", "getResultIntent leave");
			}

		}

		@Override
		public void nfcWrite(String map) throws RemoteException {
			Log.e("RSCore_Debug", "nfcWrite enter");
			try {
				Application.getInstance().driver().NFC().write(map);
			} finally {
				Log.e("RSCore_Debug", "nfcWrite leave");
			}
		}

		@Override
		public String nfcWriteMap() {
			Log.e("RSCore_Debug", "nfcWriteMap enter");
			try {
				return Application.getInstance().driver().NFC().getWriteMap();
			} finally {
				Log.e("RSCore_Debug", "nfcWriteMap leave");
			}
		}

		@Override
		public void nfcWriteDone(String result, String messages) {
			Log.e("RSCore_Debug", "nfcWriteDone enter");
			try {
				Application.getInstance().driver().NFC().writeDone(result, messages);
			} finally {
				Log.e("RSCore_Debug", "nfcWriteDone leave");
			}
		}

		@Override
		public String getDeviceId() throws RemoteException {
			Log.e("RSCore_Debug", "getDeviceId enter");
			try {
				return Application.getInstance().DEVICE_ID;
			} finally {
				Log.e("RSCore_Debug", "getDeviceId leave");
			}
		}

		@Override
		public String getDeviceSerial() {
			Log.e("RSCore_Debug", "getDeviceSerial enter");
			try {
				RSCoreLog.d("Request device serial ");
				String res = Application.getInstance().getSerial();
				RSCoreLog.d("Result is " + res);
				return res;
			} finally {
				Log.e("RSCore_Debug", "getDeviceSerial leave");
			}
		}

		@Override
		public boolean setNFCKey(String key) throws RemoteException {
			Log.e("RSCore_Debug", "setNFCKey enter");
			try {
				// The Mifare key is set only when NFC hardware is available; otherwise the call
				// returns false.
				if (Application.getInstance().driver().NFC().isAvailable()) {
					return Application.getInstance().driver().NFC().setMifareKey(key);
				}
				return false;
			} finally {
				Log.e("RSCore_Debug", "setNFCKey leave");
			}
		}
		
		@Override
		public void executeScenario(String content) {
			Log.d("RSCore_Debug", "executeScenario enter: " + content);
			try {
				// Each call runs the content in a new SuperUser with no result sink;
				// executeScenarioWithResult passes the caller's ScriptResult instead.
				new SuperUser(Application.getInstance(),null).execute(content);
			} finally {
				Log.e("RSCore_Debug", "executeScenario leave");
			}
		}

		@Override
		public void executeScenarioWithResult(String content,ScriptResult result) throws RemoteException {
			new SuperUser(Application.getInstance(),result).execute(content);
		}
		
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The binder methods reach this Application through Application.getInstance(), so it is
		// created first.
		new Application(this);
		_handler = new Handler(getMainLooper());
		// Restores the persisted "don't ask again" choice.
		_ignore = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(IGNORE_REQUEST_TAG, false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;

	}

	@Override
	public void onDestroy() {
		// Releases the Application's resources before the service is torn down.
		Application.getInstance().release();
		super.onDestroy();
	}
}
