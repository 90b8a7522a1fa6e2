package rs.core.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;

import bsh.Interpreter;
import rs.core.api.RSCoreLog;
import rs.core.data.ScriptResult;

/**
 * Runs a scenario, a BeanShell script, off the main thread. The script reaches the device through
 * the object UROVOService; its result or its error goes to the ScriptResult when one is given.
 */
public class SuperUser {
	private final Context _ctx;
	private final ScriptResult _result;

	public SuperUser(Context ctx, ScriptResult result) {
		_ctx = ctx;
		_result = result;
	}

	public Thread execute(final String script) {
		Thread t = new Thread("Scenario") {
			@Override
			public void run() {
				String result = null;
				String error = null;
				try {
					Interpreter i = new Interpreter();
					i.set("UROVOService", new UROVOService());
					result = String.valueOf(i.eval(script));
				} catch (Throwable e) {
					RSCoreLog.e("Scenario failed", e);
					error = String.valueOf(e.getMessage());
				}
				if (_result != null) {
					try {
						_result.onResult(result, error);
					} catch (Exception e) {
						RSCoreLog.e("Scenario result not delivered", e);
					}
				}
			}
		};
		t.start();
		return t;
	}

	/** The calls a scenario makes on the device. */
	public class UROVOService {
		/** Adds the WPA network and enables it. */
		public boolean setWifiNetwork(String ssid, String password) {
			WifiManager wm = (WifiManager) _ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiConfiguration c = new WifiConfiguration();
			c.SSID = "\"" + ssid + "\"";
			c.preSharedKey = "\"" + password + "\"";
			int id = wm.addNetwork(c);
			return id != -1 && wm.enableNetwork(id, true);
		}

		/** Whether the host answers within the time. */
		public boolean isServerAvailable(String host, int timeoutMs) {
			try {
				return InetAddress.getByName(host).isReachable(timeoutMs);
			} catch (Exception e) {
				return false;
			}
		}

		/** Downloads the APK into the app's cache and hands it to the system installer. */
		public boolean installPackage(String url) {
			File apk = new File(_ctx.getCacheDir(), "install.apk");
			try {
				InputStream is = new URL(url).openStream();
				OutputStream os = new FileOutputStream(apk);
				try {
					byte[] b = new byte[8192];
					int read;
					while ((read = is.read(b)) > 0)
						os.write(b, 0, read);
				} finally {
					os.close();
					is.close();
				}
				Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
				_ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return true;
			} catch (Exception e) {
				RSCoreLog.e("Install of " + url + " failed", e);
				return false;
			}
		}
	}
}
