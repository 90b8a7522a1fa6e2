package rs.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import melvavik.json.JSONArray;
import melvavik.json.JSONObject;
import rs.core.api.CoreExtension;
import rs.core.api.RSMessageReceiver;
import rs.core.io.LocalFile;
import rs.core.ui.HelpActivity;
import rs.core.utils.OneCSerializer;

@RunWith(RobolectricTestRunner.class)
public class ExtensionHostTest
{
	private static final String TOOLS = "import rs.core.api.*;\nimport android.os.Bundle;\n"
		+ "class Tools extends CoreExtension {\n"
		+ "  int changed;\n"
		+ "  public void onLoad() {\n"
		+ "    PARAMS().declare(\"host\", \"Сервер\", DataType.string, \"a.example\");\n"
		+ "    PARAMS().declare(\"rate\", \"Частота\", DataType.decimal, \"1.5\");\n"
		+ "    PARAMS().declare(\"on\", \"Включено\", DataType.bool, \"false\");\n"
		+ "    PARAMS().declareReference(\"mode\", \"Режим\", new String[] { \"A\", \"B\", \"C\" });\n"
		+ "    PARAMS().declare(\"site\", \"Сайт\", DataType.link, \"http://example.org\");\n"
		+ "    PARAMS().declare(\"key\", \"Клавиша\", DataType.keycode, \"0\");\n"
		+ "  }\n"
		+ "  public void onParamsChanged() { changed++; }\n"
		+ "  public boolean hasSettings() { return true; }\n"
		+ "  public int add(int a, int b) { return a + b; }\n"
		+ "  public int add(int a) { return a + 1; }\n"
		+ "  public String mix(long l, double d, boolean b, String s) { return l + \"|\" + d + \"|\" + b + \"|\" + s; }\n"
		+ "  public String fromBundle(Bundle b) { return b.getString(\"k\"); }\n"
		+ "}\nnew Tools();\n";

	private Context app;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		Host.device("Urovo", "i6200S");
	}

	private static Map<String, String> info(String name, int version, String extra)
	{
		Map<String, String> m = new TreeMap<String, String>();
		m.put("__info__.json", "{\"Name\":\"" + name + "\",\"Version\":" + version + ",\"Description\":\"" + name + " d\"" + extra + "}");
		m.put("__init__.rcs", "class X" + name + " extends rs.core.api.CoreExtension {}\nnew X" + name + "();\n");
		return m;
	}

	private static JSONObject find(CoreInterface core, String name) throws Exception
	{
		JSONArray a = new JSONArray(core.getExtensions());
		for (int i = 0; i < a.length(); i++)
			if (name.equals(a.getJSONObject(i).getString("Name")))
				return a.getJSONObject(i);
		return null;
	}

	private CoreInterface bootWithTools() throws Exception
	{
		Map<String, String> m = info("Tools", 100, "");
		m.put("__init__.rcs", TOOLS);
		m.put("help.html", "<p>100% #1</p>");
		m.put("data/file.txt", "bytes");
		Host.bundle(new File(Host.rsFolder(), "tools.bundle"), m);
		return Host.boot();
	}

	private static CoreExtension tools()
	{
		return Application.getInstance().getExtension("Tools");
	}

	@Test
	public void bundlesLoadedListedReloadedAndUnloaded() throws Exception
	{
		File rs = Host.rsFolder();
		Host.bundle(new File(rs, "sub/deep/a.bundle"), info("A", 100, ""));
		Host.bundle(new File(rs, ".hidden.bundle"), info("Hidden", 100, ""));
		Host.bundle(new File(rs, "notabundle.zip"), info("Zip", 100, ""));
		Host.bundle(new File(rs, "future.bundle"), info("Future", 100, ",\"CoreVersion\":308"));
		Host.bundle(new File(rs, "b1.bundle"), info("B", 200, ""));
		Host.bundle(new File(rs, "b2.bundle"), info("B", 150, ""));
		Map<String, String> wide = info("Wide", 100, "");
		wide.put("__info__.json", "{\"Name\":\"Wide\",\"Version\":100,\"Description\":\"x" + "Ж".repeat(600) + "\"}");
		Host.bundle(new File(rs, "wide.bundle"), wide);
		Map<String, String> broken = info("Broken", 100, "");
		broken.put("__init__.rcs", "this is not ( a script");
		Host.bundle(new File(rs, "broken.bundle"), broken);
		new File(rs, "import").mkdirs();
		File restore = new File(rs, "import/A.settings.json");
		write(restore, "{\"Extension\":\"A\",\"Version\":100,\"Data\":\"[{\\\"name\\\":\\\"k\\\",\\\"caption\\\":\\\"K\\\",\\\"type\\\":\\\"string\\\",\\\"value\\\":\\\"restored " + "Ж".repeat(500) + "\\\"}]\"}");
		File newer = new File(rs, "import/B.settings.json");
		write(newer, "{\"Extension\":\"B\",\"Version\":999,\"Data\":\"[]\"}");

		CoreInterface core = Host.boot();
		assertTrue(core.isExtensionsLoaded());
		assertNotNull(find(core, "Null"));
		JSONObject a = find(core, "A");
		assertTrue(a.getBoolean("Loaded"));
		assertEquals("A d", a.getString("Description"));
		assertFalse(a.getBoolean("hasSettings"));
		assertFalse(a.getBoolean("hasHelp"));
		assertEquals(find(core, "Null").length(), a.length());
		assertNull(find(core, "Hidden"));
		assertNull(find(core, "Zip"));
		assertNull(find(core, "Future"));
		assertEquals(200, find(core, "B").getInt("Version"));
		assertEquals("x" + "Ж".repeat(600), find(core, "Wide").getString("Description"));
		assertFalse(find(core, "Broken").getBoolean("Loaded"));
		assertEquals("restored " + "Ж".repeat(500), Application.getInstance().getExtension("A").PARAMS().getString("k"));
		assertFalse(restore.exists());
		assertTrue(newer.exists());

		android.graphics.Bitmap icon = android.graphics.BitmapFactory.decodeByteArray(Base64.decode(a.getString("Icon"), 0), 0, Base64.decode(a.getString("Icon"), 0).length);
		assertEquals(48, icon.getWidth());

		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("A", "").contains("restored"));
		core.unloadExtension("A");
		assertNull(find(core, "A"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("A"));

		Host.bundle(new File(rs, "c.bundle"), info("C", 100, ""));
		core.reloadExtensions();
		assertNotNull(find(core, "C"));
		assertNull(find(core, "A"));
	}

	private static void write(File f, String s) throws Exception
	{
		try (FileWriter w = new FileWriter(f))
		{
			w.write(s);
		}
	}

	@Test
	public void callExtensionPicksMethodByNameAndArguments() throws Exception
	{
		CoreInterface core = bootWithTools();
		assertEquals("{\"Result\":5}", core.callExtension("Tools:add", "[2,3]"));
		assertEquals("{\"Result\":3}", core.callExtension("Tools:add", "[2]"));
		assertEquals("{\"Result\":\"7|2.5|true|s\"}", core.callExtension("Tools:mix", "[7,2.5,true,\"s\"]"));
		Bundle b = new Bundle();
		b.putString("k", "from bundle");
		Parcel p = Parcel.obtain();
		b.writeToParcel(p, 0);
		String parcel = Base64.encodeToString(p.marshall(), Base64.NO_WRAP);
		p.recycle();
		assertEquals("{\"Result\":\"from bundle\"}", core.callExtension("Tools:fromBundle", "[\"" + parcel + "\"]"));
		assertNull(core.callExtension("Tools", "[]"));
		assertNull(core.callExtension("Tools:nothing", "[]"));
		assertNull(core.callExtension("Tools:add", "[1,2,3]"));
	}

	@Test
	public void bundleFilesAndHelp() throws Exception
	{
		CoreInterface core = bootWithTools();
		assertEquals("bytes", new String(core.readFile("Tools", "data/file.txt"), "UTF-8"));
		assertEquals("bytes", new String(core.readFile("Tools", "/data/file.txt"), "UTF-8"));
		assertNull(core.readFile("Tools", "missing.txt"));
		assertNull(core.readFile("Nobody", "help.html"));

		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, new Intent(app, HelpActivity.class).putExtra("Extension", "Tools")).setup().get();
		ShadowLooper.idleMainLooper();
		WebView wv = Host.find(help.getWindow().getDecorView(), WebView.class);
		assertEquals("base64", shadowOf(wv).getLastLoadData().encoding);
		assertEquals("<p>100% #1</p>", new String(Base64.decode(shadowOf(wv).getLastLoadData().data, 0), "UTF-8"));
		android.webkit.WebViewClient client = shadowOf(wv).getWebViewClient();
		assertEquals("bytes", read(client.shouldInterceptRequest(wv, "rscore://./data/file.txt")));
		assertEquals("bytes", read(client.shouldInterceptRequest(wv, "rscore://Tools/data/file.txt")));
		assertNull(client.shouldInterceptRequest(wv, "rscore://Tools/none"));
		assertNull(client.shouldInterceptRequest(wv, "http://example.org/"));
	}

	private static String read(android.webkit.WebResourceResponse r) throws Exception
	{
		return new String(r.getData().readAllBytes(), "UTF-8");
	}

	@Test
	public void settingsStoredShownAndEdited() throws Exception
	{
		CoreInterface core = bootWithTools();
		CoreExtension t = tools();
		t.PARAMS().set("host", "b.example");
		t.PARAMS().set("mode", 2);
		t.PARAMS().store();
		Thread.sleep(200);
		assertEquals(1, getChanged(t));

		core = Host.restart();
		t = tools();
		assertEquals("b.example", t.PARAMS().getString("host"));
		assertEquals(2, t.PARAMS().getInt("mode"));
		assertEquals(1.5f, t.PARAMS().getFloat("rate"), 0);

		core.showExtensionSettings("Tools");
		ShadowLooper.idleMainLooper();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		LinearLayout rows = rows(d);
		assertEquals(6, rows.getChildCount());
		assertEquals("b.example", ((EditText) ((LinearLayout) rows.getChildAt(0)).getChildAt(1)).getText().toString());
		assertTrue(((LinearLayout) rows.getChildAt(1)).getChildAt(1) instanceof EditText);
		assertTrue(rows.getChildAt(2) instanceof Switch);
		assertEquals(2, ((Spinner) ((LinearLayout) rows.getChildAt(3)).getChildAt(1)).getSelectedItemPosition());
		assertTrue(rows.getChildAt(4) instanceof TextView);
		LinearLayout keyRow = (LinearLayout) ((LinearLayout) rows.getChildAt(5)).getChildAt(1);
		assertEquals("Не назначена", ((TextView) keyRow.getChildAt(0)).getText().toString());

		((EditText) ((LinearLayout) rows.getChildAt(0)).getChildAt(1)).setText("c.example");
		((Switch) rows.getChildAt(2)).setChecked(true);
		((ImageView) keyRow.getChildAt(1)).performClick();
		AlertDialog keys = (AlertDialog) ShadowDialog.getLatestDialog();
		keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
		assertFalse(keys.isShowing());
		assertEquals(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F5), ((TextView) keyRow.getChildAt(0)).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(d.isShowing());
		assertEquals("c.example", t.PARAMS().getString("host"));
		assertTrue(t.PARAMS().getBoolean("on"));
		assertEquals(KeyEvent.KEYCODE_F5, t.PARAMS().getInt("key"));

		core.showExtensionSettings("Tools");
		ShadowLooper.idleMainLooper();
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		rows = rows(d);
		((EditText) ((LinearLayout) rows.getChildAt(0)).getChildAt(1)).setText("ignored");
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("c.example", t.PARAMS().getString("host"));
		core = Host.restart();
		assertEquals("c.example", tools().PARAMS().getString("host"));
	}

	private static int getChanged(CoreExtension t) throws Exception
	{
		java.lang.reflect.Field f = t.getClass().getDeclaredField("changed");
		f.setAccessible(true);
		return (Integer) f.get(t);
	}

	private static LinearLayout rows(AlertDialog d)
	{
		return (LinearLayout) ((ScrollView) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void apiHelpers() throws Exception
	{
		CoreInterface core = bootWithTools();
		CoreExtension t = tools();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		t.showNotification(7, null, "message", false);
		Notification n = shadowOf(nm).getNotification(7);
		assertEquals("message", shadowOf(n).getContentText().toString());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Intent settings = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("rs.core.tools", settings.getAction());
		assertEquals("Tools", settings.getStringExtra("Settings"));
		t.removeNotification(7);
		assertNull(shadowOf(nm).getNotification(7));

		CoreExtension.beep();
		CoreExtension.bzz(100);
		CoreExtension.bzz(300);
		android.os.Vibrator v = (android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(100, shadowOf(v).getMilliseconds());
		Thread.sleep(260);
		CoreExtension.bzz(300);
		assertEquals(300, shadowOf(v).getMilliseconds());

		assertFalse(t.playSound(null));
		ShadowMediaPlayer.addException(DataSource.toDataSource("/nowhere.wav"), new java.io.FileNotFoundException());
		assertFalse(t.playSound("/nowhere.wav"));
		t.showToast("toast");
		assertEquals("toast", ShadowToast.getTextOfLatestToast());
		t.say("привет");
		ShadowLooper.idleMainLooper();
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
		assertEquals("привет", tts.getLastSpokenText());
		t.say("ещё");
		assertEquals("ещё", tts.getLastSpokenText());

		final List<String> got = new ArrayList<String>();
		RSMessageReceiver first = (c, i) -> got.add("first");
		RSMessageReceiver second = (c, i) -> got.add("second");
		t.registerMessageReceiver(first, "x.msg");
		t.registerMessageReceiver(second, "x.msg");
		t.sendIntent(t.newIntent("x.msg"));
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("second"), got);
		t.unregisterMessageReceiver(second);
		t.sendIntent(t.newIntent("x.msg"));
		ShadowLooper.idleMainLooper();
		assertEquals(1, got.size());

		Runnable task = () -> got.add("task");
		t.scheduleTask(task, 1000);
		t.scheduleTask(() -> got.add("kept"), 500);
		t.stopTask(task);
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(Arrays.asList("second", "kept"), got);

		Map<String, Object> m = new HashMap<String, Object>();
		m.put("n", 5);
		t.notify1C("text", "base", null, m);
		Intent i = last();
		assertEquals("rs.core.helper", i.getAction());
		assertEquals("com.e1c.mobile", i.getStringExtra("class"));
		assertEquals(OneCSerializer.store(m), i.getStringExtra("data"));
		t.notify1C("barcode", "123");
		i = last();
		assertEquals("rs.core.helper", i.getAction());
		assertEquals("barcode", i.getStringExtra("type"));
		assertEquals("123", i.getStringExtra("data"));
		assertEquals(OneCSerializer.store(m), t.serialize1C(m));
		assertEquals("0AFF", CoreExtension.hexcode(new byte[] { 10, -1 }));

		t.setResultIntent(new Intent("done"));
		assertEquals("done", core.getResultIntent("Tools").getAction());
		assertNull(core.getResultIntent("Tools"));
		assertEquals(core.getDeviceId(), t.DeviceId());
		assertTrue(t.openFile("/tmp/x") instanceof LocalFile);
		assertNull(t.openFile(null));
	}

	private Intent last()
	{
		List<Intent> all = shadowOf((android.app.Application) app).getBroadcastIntents();
		return all.get(all.size() - 1);
	}

	@Test
	public void oneCSerializerRoundTrip() throws Exception
	{
		Calendar when = Calendar.getInstance();
		when.set(2024, Calendar.MARCH, 5, 14, 7, 9);
		List<Object> list = new ArrayList<Object>(Arrays.asList(1L, 2.5, true, "a<b>", null));
		Map<String, Object> nested = new LinkedHashMap<String, Object>();
		nested.put("x", "y");
		list.add(nested);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("num", 42L);
		m.put("flag", false);
		m.put("text", "<tag>");
		m.put("when", when);
		m.put("bytes", java.nio.ByteBuffer.wrap(new byte[] { 1, 2, 3 }));
		m.put("none", null);
		m.put("list", list);
		Map<String, Object> back = new HashMap<String, Object>();
		assertTrue(OneCSerializer.load(back, OneCSerializer.store(m)));
		assertEquals(42L, back.get("num"));
		assertEquals(false, back.get("flag"));
		assertEquals("<tag>", back.get("text"));
		assertTrue(back.containsKey("none"));
		assertNull(back.get("none"));
		assertEquals(9, ((Calendar) back.get("when")).get(Calendar.SECOND));
		assertEquals(Calendar.MARCH, ((Calendar) back.get("when")).get(Calendar.MONTH));
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((java.nio.ByteBuffer) back.get("bytes")).array());
		List<?> l = (List<?>) back.get("list");
		assertEquals(Arrays.asList(1L, 2.5, true, "a<b>", null, nested), l);

		List<Object> hex = new ArrayList<Object>();
		assertTrue(OneCSerializer.load(hex, "<Array xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><Value xsi:type=\"xs:decimal\">0x1F</Value><Value xsi:type=\"xs:base64Binary\">AQI=</Value></Array>"));
		assertEquals(31L, hex.get(0));
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) hex.get(1));
		assertEquals("<Array><Value xsi:type=\"xs:string\">s</Value></Array>", OneCSerializer.storeraw(Arrays.asList("s")));
		assertFalse(OneCSerializer.load(new HashMap<String, Object>(), "<Map><pair></Map>"));
		assertFalse(OneCSerializer.load(new HashMap<String, Object>(), (String) null));
	}

	@Test
	public void oneCSerializerKeepsEveryString() throws Exception
	{
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("plus", "1+1");
		m.put("percent", "Молоко 3,2% 1 л");
		m.put("quoted", "ООО \"Рога & Копыта\"");
		m.put("empty", "");
		m.put("after", "x");
		m.put("a&b <c>", "key");
		Map<String, Object> back = new HashMap<String, Object>();
		assertTrue(OneCSerializer.load(back, OneCSerializer.store(m)));
		assertEquals(m, back);
	}
}
