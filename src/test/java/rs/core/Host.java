package rs.core;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

/**
 * The host's part in tests and runs, as Android and the handheld would do it: the device's
 * system properties, bundles in external storage, the boot broadcast, the service started and
 * bound from the intent the app sends.
 */
public class Host {
	public static ServiceController<CoreService> controller;

	/** Marks the device as the given handheld. */
	public static void device(String manufacturer, String model) {
		ShadowSystemProperties.override("ro.product.manufacturer", manufacturer);
		ShadowSystemProperties.override("ro.product.model", model);
	}

	public static File rsFolder() {
		File rs = new File(Environment.getExternalStorageDirectory(), "RS");
		rs.mkdirs();
		return rs;
	}

	/** A bundle file of the given entries. */
	public static File bundle(File file, Map<String, String> entries) throws Exception {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (Map.Entry<String, String> e : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(e.getKey()));
				zip.write(e.getValue().getBytes("UTF-8"));
				zip.closeEntry();
			}
		}
		return file;
	}

	/** A bundle file of a folder's files, as the examples are kept. */
	public static File bundle(File file, File folder) throws Exception {
		Map<String, String> entries = new java.util.TreeMap<String, String>();
		for (File f : folder.listFiles())
			entries.put(f.getName(), new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		return bundle(file, entries);
	}

	/** Boot: the boot broadcast to Bootstrap, then the service it starts, created and bound. */
	public static CoreInterface boot() throws Exception {
		Intent started = bootIntent();
		controller = Robolectric.buildService(CoreService.class, started).create();
		CoreService service = controller.get();
		android.os.IBinder binder = service.onBind(started);
		for (Intent bind : new Intent[] { Utils.CORE_SERVICE_INTENT, new Intent("rs.core.service") })
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(service, CoreService.class), binder);
		ShadowLooper.idleMainLooper();
		CoreInterface core = CoreInterface.Stub.asInterface(binder);
		if (newProcess())
			core.reloadExtensions();
		return core;
	}

	/**
	 * A boot stands for a new process, but tests share one: CoreExtension.DEVICE, which a process
	 * resolves once, is resolved anew (the extensions then load again against it).
	 */
	private static boolean newProcess() throws Exception {
		java.lang.reflect.Field device = rs.core.api.CoreExtension.class.getField("DEVICE");
		Object driver = Application.getInstance().driver();
		if (device.get(null) == driver)
			return false;
		java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
		unsafe.putObject(unsafe.staticFieldBase(device), unsafe.staticFieldOffset(device), driver);
		return true;
	}

	/** The intent Bootstrap starts the service with, on the boot broadcast. */
	public static Intent bootIntent() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		new Bootstrap().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		return shadowOf(app).getNextStartedService();
	}

	/** A restart of the service, as the system does it. */
	public static CoreInterface restart() throws Exception {
		controller.destroy();
		return boot();
	}

	/** The first view of the type in the tree, depth first. */
	public static <T extends android.view.View> T find(android.view.View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}
}
