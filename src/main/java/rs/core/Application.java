package rs.core;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Base64;

import bsh.BshClassManager;
import bsh.EvalError;
import bsh.Interpreter;

import dalvik.system.DexFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Adler32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import melvavik.utils.ArrayUtils;

import org.apache.commons.net.io.Util;
import org.json.JSONException;
import org.json.JSONObject;

import rs.core.api.API;
import rs.core.api.CoreExtension;
import rs.core.api.NullExtension;
import rs.core.api.RSCoreLog;
import rs.core.api.RSEventHandler;
import rs.core.hw.HWDevice;
import rs.core.utils.KeyboardHelper;

public class Application extends ContextWrapper {

	private static final int NOTIFICATION_ID = 230;

	public static File RSFOLDER;

	private static Application _instance;

	private Map<String, ExtensionWraper> EXTENSIONS = new HashMap<String, ExtensionWraper>();

	public String SERIAL;

	public String MANUFACTURER;

	public String DEVICE_ID;

	private int VERSION;

	private Bitmap DEFAULT_ICON;

	private NotificationManager _nm;

	private Vibrator _vibrator;

	private API _api;

	private CoreDriver _driver;

	private SoundPool _soundPool;

	private int _beepID;

	private ScriptInterpreter _scriptEngine;

	private ZipFileContainer _container;

	private boolean _scriptsLoaded;

	private ExtensionWraper _wrapper;
	
	private boolean _storeLoaded;

	private boolean _isIdzor;

	private TextToSpeech _tts;

	@SuppressLint("NewApi")
	public Application(Context ctx) {
		super(ctx);

		RSCoreLog.d("Obtaining serials");
		checkBrand();
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method g = c.getDeclaredMethod("get", String.class);
			SERIAL = (String) g.invoke(null, "persist.sys.product.serialno");
			MANUFACTURER = (String) g.invoke(null, "ro.product.manufacturer");
		} catch (Exception e1) {
			// quietly skip
		}
		if (SERIAL == null || SERIAL.isEmpty()) {
			SERIAL = Build.SERIAL;
		}
		if (MANUFACTURER == null || MANUFACTURER.isEmpty()) {
			MANUFACTURER = "RightScan";
		}
		RSCoreLog.d("===========");
		RSCoreLog.d("Seraial " + SERIAL);
		String tmDevice = "" + tm.getDeviceId();
		String tmSerial = "" + SERIAL;
		String androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		Adler32 adler = new Adler32();
		adler.update(deviceUuid.toString().getBytes());
		DEVICE_ID = String.valueOf(adler.getValue());
		RSCoreLog.d("DeviceId " + DEVICE_ID);

		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				RSCoreLog.e("Unhandled exception ", ex);
			}
		});
		try {
			VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			// skip
		}
		RSCoreLog.d("Manufacturer " + MANUFACTURER);
		RSCoreLog.d("Version " + VERSION);
		RSCoreLog.d("====================");
		DEFAULT_ICON = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher_default_module_icon)).getBitmap();
		RSFOLDER = new File(Environment.getExternalStorageDirectory(), "RS");
		RSFOLDER.mkdir();
		try {
			RSCoreLog.i("Staring, version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// skip
		}
		_nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		_vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		_api = new API();
		_soundPool = new SoundPool(10, AudioManager.STREAM_ALARM, 100);
		try {
			_beepID = _soundPool.load(getAssets().openFd("beep.wav"), 1);
		} catch (IOException e) {
			_beepID = 0;
		}
		_instance = this;
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				RSCoreLog.e("Error " + ex.getMessage(), ex);
			}
		});
		initDriver();
	}

	public static Application getInstance() {
		return _instance;
	}

	private void updateNotification() {
		Notification.Builder builder;
		builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.ic_menu_tray_icon);
		builder.setContentTitle(getResources().getString(R.string.app_name));
		int cnt = 0;
		for (ExtensionWraper e : EXTENSIONS.values())
			if (e.isLoaded()) {
				cnt++;
			}
		builder.setContentText(getString(R.string.active_exts, cnt));
		builder.setWhen(0);
		builder.setOngoing(true);
		builder.setContentIntent(PendingIntent.getActivity(this, 4000, new Intent("rs.core.account.EXTENSIONS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
		_nm.notify(NOTIFICATION_ID, builder.getNotification());
	}

	public String getSerial() {
		return SERIAL;
	}

	public String getIMEI() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return mgr.getDeviceId();
	}

	public void initDriver() {
		_api = new API();
		_driver = new CoreDriver(this);
		reloadScriptFiles();
	}

	public API getAPI() {
		return _api;
	}

	private void loadNull() {
		JSONObject nullInfo = new JSONObject();
		try {
			nullInfo.put("Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
			nullInfo.put("Name", "Null");
			nullInfo.put("Description", getString(R.string.nullExtensionName));
			_wrapper = new ExtensionWraper(nullInfo, new ResourceContainer());
			_wrapper._extension = new NullExtension();
			EXTENSIONS.put(_wrapper.name(), _wrapper);
		} catch (Exception e) {
			
		}
	}

	public Interpreter getScriptEngine() {
		return _scriptEngine;
	}

	public void reloadScriptFiles() {
		_scriptsLoaded = false;
		_scriptEngine = new ScriptInterpreter();
		_driver.barcodeReader().clearHandlers();
		_driver.NFC().clearHandlers();
		_driver.keyboard().clearHandlers();
		for (ExtensionWraper e : EXTENSIONS.values())
			if (e.isLoaded()) {
				e._extension.deinitialize();
			}
		EXTENSIONS.clear();
		System.gc();

		loadNull(); // load default extension

		try {
			String[] predef = getAssets().list("bundles");
			for (String s : predef)
				loadExtension(new ZipFileContainer(getAssets().open("bundles/" + s)));
		} catch (Exception e) {
			// skip
		}

		File f = new File("/etc/RS");
		if (f.exists() && f.isDirectory()) {
			loadScripts(f);
		}
		f = new File(Environment.getExternalStorageDirectory(), "RS");
		if (f.exists() && f.isDirectory()) {
			loadScripts(f);
		}

		_scriptsLoaded = true;
		System.gc();

		updateNotification();
	}

	private void loadScripts(File f) {
		if (f == null) {
			return;
		}
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			if (files != null) {
				for (File file : files)
					loadScripts(file);
			}
		} else {
			if (f.getName().endsWith(".bundle") && !f.getName().startsWith(".")) {
				try {
					loadExtension(new ZipFileContainer(f));
				} catch (Exception e) {
					RSCoreLog.e("Error while loading " + f.getAbsolutePath() + ":", e);
				}
			}
		}
		_container = null;
	}

	public CoreDriver driver() {
		return _driver;
	}

	public List<ExtensionWraper> extensions() {
		ArrayList<ExtensionWraper> result = new ArrayList<ExtensionWraper>();
		result.addAll(EXTENSIONS.values());
		return result;
	}

	public boolean isExtensionAvailable(String name) {
		ExtensionWraper e = EXTENSIONS.get(name);
		return e != null && e.isLoaded();
	}

	public void setLoadedExtension(CoreExtension coreExtension) {
		_wrapper._extension = coreExtension;
		coreExtension.NAME = _wrapper.name();
		coreExtension.VERSION = _wrapper.version();
		coreExtension.DESCRIPTION = _wrapper.description();
	}

	public void beep() {
		if (_beepID != 0) {
			_soundPool.play(_beepID, 1, 1, 1, 0, 1);
		}
	}

	public void vibrate(long time) {
		if (_vibrator.hasVibrator()) {
			_vibrator.vibrate(time);
		}
	}

	public void unloadExtension(String name) {
		RSCoreLog.d("Force unload extension " + name);
		ExtensionWraper e = EXTENSIONS.remove(name);
		if (e != null) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().remove(name).commit();
			if (e._extension != null) {
				e._extension.deinitialize();
			}
			e._container.close();
			try {
				e._container.delete();
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	}

	public ExtensionWraper getWrapper(String name) {
		return EXTENSIONS.get(name);
	}

	public CoreExtension getExtension(String name) {
		ExtensionWraper e = EXTENSIONS.get(name);
		return e != null ? e._extension : null;
	}

	public ZipFileContainer getCurrentContainer() {
		return _container;
	}

	public boolean isScriptsLoaded() {
		return _scriptsLoaded;
	}

	private void checkBrand() {
		if (KeyboardHelper.getBuildProperty("ro.product.model").toLowerCase().contains("z3000")) {
			_isIdzor = true;
		} else {
			_isIdzor = false;
		}
	}

	public void say(final String s) {
		if (_tts == null) {
			_tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS)
						_tts.speak(s, TextToSpeech.QUEUE_ADD, null);
				}
			});
		} else
			_tts.speak(s, TextToSpeech.QUEUE_ADD, null);
	}

	private boolean loadExtension(ZipFileContainer container) throws Exception {
		_container = container;
		InputStream stream = _container.open("__info__.json");
		if (stream == null) {
			return false;
		}
		// Decoded as a whole, so that no character is split between two reads.
		byte[] json = new byte[0];
		byte[] b = new byte[1024];
		int read = 0;
		while ((read = stream.read(b)) > 0) {
			json = ArrayUtils.merge(json, b, read);
		}
		stream.close();
		JSONObject info = new JSONObject(new String(json));
		if (info.has("CoreVersion")) {
			if (VERSION < info.getInt("CoreVersion")) {
				RSCoreLog.e("Расширение " + info.getString("Name") + " требует версию RS:Core " + info.getInt("CoreVersion"));
				return false;
			}
		}
		_wrapper = new ExtensionWraper(info, _container);
		try {
			if (_wrapper.name() == null) {
				return false;
			}
			stream = _container.open("__init__.rcs");
			if (stream == null) {
				return false;
			}
			ExtensionWraper e = EXTENSIONS.get(_wrapper.name());
			if (e != null) {
				if (e.version() > _wrapper.version()) {
					return false;
				}
				if (e.isLoaded()) {
					e._extension.deinitialize();
				}
				EXTENSIONS.remove(_wrapper.name());
			}
			EXTENSIONS.put(_wrapper.name(), _wrapper);
			InputStream dex = _container.open("classes.dex");
			if (dex != null) {
				_scriptEngine.addDex(_wrapper.name(), dex);
				dex.close();
			}
			try {
				_scriptEngine.eval(stream);
			} catch (EvalError err) {
				RSCoreLog.e("Error compiling extension " + _wrapper.name(), err);
				_wrapper._extension = null;
				return false;
			}
			if (_wrapper._extension != null) {
				File s = new File(Environment.getExternalStorageDirectory(), "RS/import/" + _wrapper.name() + ".settings.json");
				if (s.exists() && s.isFile()) {
					if (_wrapper._extension.PARAMS().fromFile(s)) {
						RSCoreLog.i("Settings of " + _wrapper.name() + " restored from " + s.getAbsolutePath());
						s.delete();
					}
				}
				_wrapper._extension.initialize();
			}
			return true;
		} finally
		{
			_wrapper = null;
		}
	}

	public abstract class ScriptContainer {

		public abstract String getIcon();

		public abstract Bitmap readBitmap(String iconFile);

		public abstract InputStream open(String file);

		public abstract void close();

		protected void delete() {
		}

		public boolean hasHelp() {
			return false;
		}
	}

	public class ZipFileContainer extends ScriptContainer {

		private ZipInputStream _zfile;

		private Bitmap _icon;

		private boolean _hasHelp;

		private byte[] _body;

		private File _file;

		public ZipFileContainer(File f) throws IOException {
			this(new FileInputStream(f));
			_file = f;
		}

		public ZipFileContainer(InputStream is) throws IOException {
			super();
			_body = new byte[is.available()];
			is.read(_body);
			is.close();
			_zfile = new ZipInputStream(new ByteArrayInputStream(_body));
			ZipEntry ze;
			while ((ze = _zfile.getNextEntry()) != null) {
				if ("help.html".equals(ze.getName())) {
					_hasHelp = true;
				} else if ("icon.png".equals(ze.getName())) {
					try {
						_icon = BitmapFactory.decodeStream(_zfile);
					} catch (Exception err) {
					}
				}
			}
			_zfile.close();
			if (_icon == null) {
				_icon = DEFAULT_ICON;
			}
		}

		@Override
		public String getIcon() {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			_icon.compress(Bitmap.CompressFormat.PNG, 100, bos);
			return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
		}

		@Override
		public boolean hasHelp() {
			return _hasHelp;
		}

		@Override
		public Bitmap readBitmap(String name) {
			InputStream is = open(name);
			if (is != null) {
				try {
					return BitmapFactory.decodeStream(is);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
			return null;
		}

		@Override
		public InputStream open(String file) {
			if (file == null) {
				return null;
			}
			if (file.startsWith("/")) {
				file = file.substring(1);
			}
			if (file.isEmpty()) {
				return null;
			}
			try {
				_zfile = new ZipInputStream(new ByteArrayInputStream(_body));
				ZipEntry ze;
				while ((ze = _zfile.getNextEntry()) != null) {
					if (ze.getName().equals(file)) {
						return _zfile;
					}
				}
			} catch (IOException ioe) {
				RSCoreLog.e("Stream fail", ioe);
			}
			return null;
		}

		@Override
		public void close() {
			if (_zfile != null) {
				try {
					_zfile.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			_zfile = null;
		}

		@Override
		protected void delete() {
			close();
			if (_file != null) {
				_file.delete();
			}
		}
	}

	public class ExtensionWraper {

		private JSONObject _info;

		private ScriptContainer _container;

		private CoreExtension _extension;

		public ExtensionWraper(JSONObject info, ScriptContainer c) {
			_info = info;
			_container = c;
			_extension = null;
		}

		public int version() {
			try {
				return _info.getInt("Version");
			} catch (JSONException e) {
				return 0;
			}
		}

		public String name() {
			try {
				return _info.getString("Name");
			} catch (JSONException e) {
				return "";
			}
		}

		public String description() {
			try {
				return _info.getString("Description");
			} catch (JSONException e) {
				return "";
			}
		}

		public boolean isLoaded() {
			return _extension != null && _extension.isInitialized();
		}

		@Override
		public int hashCode() {
			return name().hashCode();
		}

		public CoreExtension extension() {
			return _extension;
		}

		public ScriptContainer container() {
			return _container;
		}
	}

	private class ScriptInterpreter extends Interpreter {

		private static final long serialVersionUID = 1L;

		private List<DxClassLoader> LOADERS = new ArrayList<ScriptInterpreter.DxClassLoader>();

		private File DEX_FILE_DIR;

		public ScriptInterpreter() {
			DEX_FILE_DIR = new File(getFilesDir(), "dex");
			deleteRecursive(DEX_FILE_DIR);
			DEX_FILE_DIR.mkdir();
			setClassLoader(new ClassLoader(Application.class.getClassLoader()) {
				@Override
				protected Class<?> findClass(String name) throws ClassNotFoundException {
					Class<?> c = loadClassFromExternal(name);
					if (c == null) throw new ClassNotFoundException(name);
					return c;
				}
			});
		}

		private void deleteRecursive(File f) {
			if (f.exists()) {
				if (f.isDirectory()) {
					for (File file : f.listFiles())
						deleteRecursive(file);
				}
				f.delete();
			}
		}

		public void eval(InputStream s) throws IOException, EvalError {
			BufferedReader in = new BufferedReader(new InputStreamReader(s));
			try {
				eval(in);
			} finally {
				in.close();
			}
		}

		public void addDex(String name, InputStream dex) {
			File sdex = new File(DEX_FILE_DIR, name + ".dex");
			File odex = new File(DEX_FILE_DIR, name + ".odex");
			try {
				FileOutputStream os = new FileOutputStream(sdex);
				Util.copyStream(dex, os);
				os.close();
				DexFile dex2 = DexFile.loadDex(sdex.getAbsolutePath(), odex.getAbsolutePath(), 0);
				LOADERS.add(new DxClassLoader(dex2));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public Class<?> loadClassFromExternal(String name) {
			for (DxClassLoader ldr : LOADERS)
				try {
					Class<?> c = ldr.loadClass(name);
					if (c != null) {
						return c;
					}
				} catch (ClassNotFoundException e) {
				}
			return null;
		}

		private class DxClassLoader extends ClassLoader {

			private DexFile _dex;

			private ClassLoader _parent;

			public DxClassLoader(DexFile dx) {
				_dex = dx;
				_parent = getSystemClassLoader();
			}

			@Override
			public Class<?> loadClass(String name) throws ClassNotFoundException {
				Class<?> c;
				c = _dex.loadClass(name, this);
				if (c != null) {
					return c;
				}
				return _parent.loadClass(name);
			}
		}

	}

	public void release() {
		EXTENSIONS.clear();
		System.gc();
	}

	public int getAppVersion() {
		return VERSION;
	}

	public boolean isIdzor() {
		return _isIdzor;
	}

	private class ResourceContainer extends ScriptContainer {

		private Bitmap _icon;

		public ResourceContainer() {
			super();
			_icon = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher_main)).getBitmap();
		}

		@Override
		public String getIcon() {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			_icon.compress(Bitmap.CompressFormat.PNG, 100, bos);
			return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
		}

		@Override
		public Bitmap readBitmap(String name) {
			return BitmapFactory.decodeStream(open(name));
		}

		@Override
		public InputStream open(String file) {
			try {
				return getResources().getAssets().open(file);
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		public void close() {
		}

	}
	
	public class CoreDriver extends DeviceDriver {

		public CoreDriver(Context ctx) {
			super(ctx);
		}

		public HWDevice voice() {
			return new HWDevice() {
				
				@Override
				public void setEnabled(boolean value) {
				}
				
				@Override
				public void read(RSEventHandler handler, long timeout) {
				}
				
				@Override
				public boolean isEnabled() {
					return false;
				}
				
				@Override
				public boolean isAvailable() {
					return false;
				}
			};
		}

	}

	public boolean isStoreLoaded() {
		return _storeLoaded;
	}

}
