package rs.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import extserver.ExtensionServer;
import melvavik.json.JSONObject;
import rs.core.data.ScriptResult;
import rs.core.ui.Devices;
import rs.core.ui.Extensions;
import rs.core.ui.HelpActivity;
import rs.core.ui.Settings;
import rs.core.ui.views.SettingsProps;

/**
 * The jobs that reach the extension server (its stand-in on loopback): the settings screen, the
 * Extensions screen and its store, the download prompt, and scenarios.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerJobsTest
{
	private Context app;
	private File served;
	private ExtensionServer server;

	private static Map<String, String> bundle(String name, int version, String script, boolean help)
	{
		Map<String, String> m = new TreeMap<String, String>();
		m.put("__info__.json", "{\"Name\":\"" + name + "\",\"Version\":" + version + ",\"Description\":\"" + name + " d\"}");
		m.put("__init__.rcs", script == null ? "class X" + name + " extends rs.core.api.CoreExtension {\n"
			+ " public void onLoad() { PARAMS().declare(\"k\", \"K\", rs.core.api.DataType.string, \"v\"); }\n"
			+ " public boolean hasSettings() { return true; }\n public String ping() { return \"pong\"; }\n}\nnew X" + name + "();\n" : script);
		if (help)
			m.put("help.html", "<p>help</p>");
		return m;
	}

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		served = Files.createTempDirectory("served").toFile();
		Host.bundle(new File(served, "tools.bundle"), bundle("Tools", 200, null, true));
		Host.bundle(new File(served, "hello.bundle"), bundle("Hello", 102, null, false));
		Host.bundle(new File(served, "plain.bundle"), bundle("Plain", 100, null, false));
		server = new ExtensionServer(served, 0);
		Host.device("Urovo", "i6200S");
		Host.bundle(new File(Host.rsFolder(), "tools.bundle"), bundle("Tools", 100, null, true));
		Host.bundle(new File(Host.rsFolder(), "plain.bundle"), bundle("Plain", 100, null, false));
		Host.bundle(new File(Host.rsFolder(), "broken.bundle"), bundle("Broken", 100, "not ( a script", false));
		DB.getInstance(app).setValue("ExtServer", new JSONObject().put("url", server.getUrl()));
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private static void until(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	private static View row(ListView list, String name)
	{
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
		{
			View v = list.getAdapter().getView(i, null, list);
			if (((TextView) v.findViewById(R.id.lbl_name)).getText().toString().startsWith(name + " "))
				return v;
		}
		return null;
	}

	private static String query(String key)
	{
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SettingsProvider.CONTENT_URI_GET, null, "KEY=?", new String[] { key }, null);
		try
		{
			return c.moveToFirst() ? c.getString(0) : null;
		}
		finally
		{
			c.close();
		}
	}

	@Test
	public void settingsScreen() throws Exception
	{
		Host.boot();
		DB.getInstance(app).getWritableDatabase().delete("SETTINGS", null, null);
		Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
		ViewGroup panels = (ViewGroup) screen.findViewById(R.id.v_settings);
		assertEquals(2, panels.getChildCount());
		SettingsProps ext = (SettingsProps) panels.getChildAt(0);
		SettingsProps update = (SettingsProps) panels.getChildAt(1);
		assertEquals("Сервер расширений", ((TextView) ext.getChildAt(0)).getText().toString());
		assertEquals("Сервер обновлений", ((TextView) update.getChildAt(0)).getText().toString());
		ext.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, ((ViewGroup) ext.getChildAt(1)).getVisibility());
		assertEquals(View.GONE, ((ViewGroup) update.getChildAt(1)).getVisibility());
		update.getChildAt(0).performClick();
		assertEquals(View.GONE, ((ViewGroup) ext.getChildAt(1)).getVisibility());
		assertEquals(View.VISIBLE, ((ViewGroup) update.getChildAt(1)).getVisibility());
		Launcher.screenshot(screen, "settings");

		android.widget.EditText extUrl = Host.find(ext, android.widget.EditText.class);
		android.widget.EditText updateUrl = Host.find(update, android.widget.EditText.class);
		extUrl.setText("ftp://bad");
		updateUrl.setText("https://updates.example/rs");
		shadowOf(screen).clickMenuItem(R.id.mi_save);
		assertFalse(screen.isFinishing());
		assertNull(query("ExtServer"));
		assertNull(query("UpdateServer"));
		extUrl.setText("http://ext.example/store");
		shadowOf(screen).clickMenuItem(R.id.mi_save);
		assertTrue(screen.isFinishing());
		assertEquals("http://ext.example/store", new JSONObject(query("ExtServer")).getString("url"));
		assertEquals("https://updates.example/rs", new JSONObject(query("UpdateServer")).getString("url"));
	}

	@Test
	public void extensionsScreenAndStore() throws Exception
	{
		Host.boot();
		Extensions screen = Robolectric.buildActivity(Extensions.class).setup().get();
		ShadowLooper.idleMainLooper();
		TabHost tabs = Host.find(screen.getWindow().getDecorView(), TabHost.class);
		ListView loaded = (ListView) tabs.getCurrentView();
		View tools = row(loaded, "Tools");
		assertEquals("Tools 1.00", ((TextView) tools.findViewById(R.id.lbl_name)).getText().toString());
		assertEquals("Tools d", ((TextView) tools.findViewById(R.id.lbl_description)).getText().toString());
		assertEquals(R.drawable.ic_ok, shadowOf(((ImageView) tools.findViewById(R.id.iv_status)).getDrawable()).getCreatedFromResId());
		assertNotNull(((ImageView) tools.findViewById(R.id.iv_icon)).getDrawable());
		View broken = row(loaded, "Broken");
		assertEquals(R.drawable.ic_fail, shadowOf(((ImageView) broken.findViewById(R.id.iv_status)).getDrawable()).getCreatedFromResId());
		broken.findViewById(R.id.iv_settings).performClick();
		assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.mi_extension_settings).isEnabled());
		row(loaded, "Plain").findViewById(R.id.iv_settings).performClick();
		assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.mi_help).isEnabled());

		tools.findViewById(R.id.iv_settings).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(menu.getMenu().findItem(R.id.mi_extension_settings).isEnabled());
		assertTrue(menu.getMenu().findItem(R.id.mi_help).isEnabled());
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.mi_extension_settings));
		ShadowLooper.idleMainLooper();
		assertEquals("Tools d", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.mi_help));
		Intent help = shadowOf(screen).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("Tools", help.getStringExtra("Extension"));

		tabs.setCurrentTab(1);
		ListView store = (ListView) tabs.getCurrentView();
		until(() -> store.getAdapter() != null && store.getAdapter().getCount() == 3);
		assertEquals("Обновить", ((TextView) row(store, "Tools").findViewById(R.id.v_install)).getText().toString());
		assertEquals("Установлено", ((TextView) row(store, "Plain").findViewById(R.id.v_install)).getText().toString());
		assertFalse(row(store, "Plain").findViewById(R.id.v_install).isEnabled());
		assertEquals("Hello 1.02", ((TextView) row(store, "Hello").findViewById(R.id.lbl_name)).getText().toString());
		assertEquals("Установить", ((TextView) row(store, "Hello").findViewById(R.id.v_install)).getText().toString());
		Launcher.screenshot(screen, "store");
		row(store, "Hello").findViewById(R.id.v_install).performClick();
		until(() -> row(loaded, "Hello") != null);
		assertTrue(new File(Host.rsFolder(), "hello.bundle").isFile());
		assertEquals("Установлено", ((TextView) row(store, "Hello").findViewById(R.id.v_install)).getText().toString());

		server.stop();
		shadowOf(screen).clickMenuItem(R.id.mi_reload);
		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
			&& shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage() != null);
		assertEquals("Сервер расширений " + server.getUrl() + " недоступен", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void removeOnExtensionsScreen() throws Exception
	{
		CoreInterface core = Host.boot();
		Extensions screen = Robolectric.buildActivity(Extensions.class).setup().get();
		ShadowLooper.idleMainLooper();
		ListView loaded = (ListView) Host.find(screen.getWindow().getDecorView(), TabHost.class).getCurrentView();
		Application.getInstance().getExtension("Tools").PARAMS().store();
		row(loaded, "Tools").findViewById(R.id.iv_settings).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.mi_extension_delete));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("Tools"));
		until(() -> row(loaded, "Plain") != null && row(loaded, "Tools") == null);
		assertFalse(new File(Host.rsFolder(), "tools.bundle").exists());
		assertNull(core.callExtension("Tools:ping", "[]"));
		assertEquals("{\"Result\":\"pong\"}", core.callExtension("Plain:ping", "[]"));
	}

	@Test
	public void downloadPromptForMissingExtension() throws Exception
	{
		CoreInterface core = Host.boot();
		assertNull(core.callExtension("Hello:ping", "[]"));
		ShadowLooper.idleMainLooper();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Расширение Hello не установлено. Загрузить его с сервера расширений?", shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Map<Long, DownloadManager.Request> requests = ReflectionHelpers.getStaticField(org.robolectric.shadows.ShadowDownloadManager.class, "requestMap");
		assertEquals(1, requests.size());
		DownloadManager.Request r = requests.values().iterator().next();
		Uri url = ReflectionHelpers.getField(r, "mUri");
		Uri dest = ReflectionHelpers.getField(r, "mDestinationUri");
		assertEquals(server.getUrl() + "/get?name=Hello", url.toString());
		assertEquals(new File(Host.rsFolder(), "Hello.bundle").getPath(), dest.getPath());
		try (InputStream in = new URL(url.toString()).openStream())
		{
			Files.copy(in, new File(dest.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		ShadowLooper.idleMainLooper();
		assertEquals("{\"Result\":\"pong\"}", core.callExtension("Hello:ping", "[]"));

		assertNull(core.callExtension("Other:ping", "[]"));
		ShadowLooper.idleMainLooper();
		prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		core = Host.restart();
		assertNull(core.callExtension("Other:ping", "[]"));
		ShadowLooper.idleMainLooper();
		assertSame(prompt, ShadowDialog.getLatestDialog());
	}

	private static class Result extends ScriptResult.Stub
	{
		final List<String> got = new ArrayList<String>();

		@Override
		public void onResult(String result, String error)
		{
			got.add(result + "|" + (error == null ? null : "error"));
		}
	}

	@Test
	public void scenarios() throws Exception
	{
		CoreInterface core = Host.boot();
		Result r = new Result();
		core.executeScenarioWithResult("UROVOService.setWifiNetwork(\"Net\", \"pw\");\n"
			+ "String a = UROVOService.isServerAvailable(\"127.0.0.1\", 2000) + \",\" + UROVOService.isServerAvailable(\"no-such-host.invalid\", 500);\n"
			+ "a + \",\" + UROVOService.installPackage(\"" + server.getUrl() + "/plain.bundle\");", r);
		until(() -> !r.got.isEmpty());
		assertEquals("true,false,true|null", r.got.get(0));
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		int id = shadowOf(wm).getLastEnabledNetwork().first;
		assertEquals("\"Net\"", wm.getConfiguredNetworks().get(0).SSID);
		assertTrue(shadowOf(wm).isNetworkEnabled(id));
		Intent install = shadowOf((android.app.Application) app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(Files.readAllBytes(new File(served, "plain.bundle").toPath()), Files.readAllBytes(new File(install.getData().getPath()).toPath()));

		Result failed = new Result();
		core.executeScenarioWithResult("undefinedCall();", failed);
		until(() -> !failed.got.isEmpty());
		assertEquals("null|error", failed.got.get(0));

		core.executeScenario("UROVOService.setWifiNetwork(\"Other\", \"pw\");");
		until(() -> wm.getConfiguredNetworks().size() == 2);

		Robolectric.buildActivity(Devices.class).setup();
		until(() -> wm.getConfiguredNetworks().size() == 3);
		Thread.sleep(500);
		assertNull(shadowOf((android.app.Application) app).getNextStartedActivity());
	}
}
