package rs.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.device.ScanManager;
import android.nfc.NfcAdapter;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Switch;

import rs.core.api.RSEventHandler;
import rs.core.hw.Barcode;
import rs.core.hw.HWDevice;
import rs.core.hw.Keyboard;
import rs.core.hw.idzor.IdzorBarcode;
import rs.core.hw.urovo.UrovoBarcode;
import rs.core.ui.Devices;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevicesTest
{
	private static final String SCAN = "import rs.core.api.*;\nimport rs.core.hw.*;\n"
		+ "class Scan extends CoreExtension {\n"
		+ "  java.util.List events = new java.util.ArrayList();\n"
		+ "  public void onLoad() {\n"
		+ "    registerDeviceHandler(new RSEventHandler() {\n"
		+ "      public void onEvent(HWDevice s, Object d) { events.add(d.toString()); }\n"
		+ "      public void onTimeout(HWDevice s) { events.add(\"timeout\"); }\n"
		+ "    });\n"
		+ "  }\n"
		+ "  public String events() { return events.toString(); }\n"
		+ "  public void emit(String v) { DEVICE.fire(NAME, new Barcode(Barcode.BarcodeTypes.qr, v)); }\n"
		+ "  public void emitText(String v) { DEVICE.fire(NAME, v); }\n"
		+ "}\nnew Scan();\n";

	private Context app;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		ScanManager.setOutputParameter(7, 4);
	}

	private CoreInterface boot(String manufacturer, String model) throws Exception
	{
		Host.device(manufacturer, model);
		Map<String, String> m = new TreeMap<String, String>();
		m.put("__info__.json", "{\"Name\":\"Scan\",\"Version\":100,\"Description\":\"scan\"}");
		m.put("__init__.rcs", SCAN);
		Host.bundle(new File(Host.rsFolder(), "scan.bundle"), m);
		return Host.boot();
	}

	private static String events(CoreInterface core) throws Exception
	{
		ShadowLooper.idleMainLooper();
		return core.callExtension("Scan:events", "[]");
	}

	private void decode(String value, int length, int type)
	{
		app.sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode", value.getBytes()).putExtra("length", length)
			.putExtra("barcodeType", (byte) type));
	}

	@Test
	public void devicesSwitchedThroughServiceAndScreen() throws Exception
	{
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		ShadowSystemProperties.override("persist.sys.product.serialno", "SN-42");
		CoreInterface core = boot("Urovo", "i6200S");
		assertEquals("barcodeReader,keyboard,NFC", core.availableDevices());
		assertEquals("Urovo", core.getDeviceModel());
		assertEquals("SN-42", core.getDeviceSerial());
		String id = core.getDeviceId();
		for (String d : new String[] { "barcodeReader", "keyboard", "NFC" })
		{
			assertTrue(d, core.isDeviceAvailable(d));
			assertTrue(d, core.isDeviceEnable(d));
			core.setDeviceEnabled(d, false);
			assertFalse(d, core.isDeviceEnable(d));
		}
		assertFalse(core.isDeviceAvailable("voice"));
		assertFalse(core.isDeviceEnable("voice"));
		assertFalse(core.isDeviceAvailable("printer"));
		assertFalse(core.isDeviceAvailable("nothing"));
		core.setDeviceEnabled("nothing", true);

		core = Host.restart();
		assertEquals(id, core.getDeviceId());
		assertFalse(core.isDeviceEnable("barcodeReader"));
		assertTrue(core.isDeviceEnable("keyboard"));
		assertFalse(core.isDeviceEnable("NFC"));

		Devices screen = Robolectric.buildActivity(Devices.class).setup().get();
		ShadowLooper.idleMainLooper();
		ListView list = Host.find(screen.getWindow().getDecorView(), ListView.class);
		assertEquals(3, list.getAdapter().getCount());
		Switch keyboard = null;
		for (int i = 0; i < 3; i++)
		{
			Switch sw = (Switch) list.getAdapter().getView(i, null, list);
			assertEquals(core.isDeviceEnable((String) sw.getTag()), sw.isChecked());
			if ("keyboard".equals(sw.getTag()))
				keyboard = sw;
		}
		assertEquals("Клавиатура", keyboard.getText().toString());
		assertTrue(keyboard.isChecked());
		keyboard.setChecked(false);
		assertFalse(core.isDeviceEnable("keyboard"));
		keyboard.setChecked(true);
		assertTrue(core.isDeviceEnable("keyboard"));
		rs.core.Launcher.screenshot(screen, "devices");

		core = boot("idzor", "Z3000");
		assertEquals("IDZOR", core.getDeviceModel());
		assertEquals(id, core.getDeviceId());
		Application.getInstance().driver().releaseReader();
		assertEquals("keyboard,NFC", core.availableDevices());
	}

	@Test
	public void urovoScansReachScriptHandler() throws Exception
	{
		CoreInterface core = boot("Urovo", "i6200S");
		decode("QR-1", 4, 28);
		decode("XX", 5, 28);
		decode("AB-2", 2, 3);
		assertEquals("{\"Result\":\"[qr:QR-1, code128:AB]\"}", events(core));
		core.setDeviceEnabled("barcodeReader", false);
		decode("OFF", 3, 28);
		assertEquals("{\"Result\":\"[qr:QR-1, code128:AB]\"}", events(core));
		core.setDeviceEnabled("barcodeReader", true);

		int qr = Barcode.BarcodeTypes.qr.ordinal();
		assertTrue(core.isSymbologyEnabled(qr));
		core.setSymbologyEnabled(qr, false);
		assertFalse(core.isSymbologyEnabled(qr));
		assertFalse(new ScanManager().isSymbologyEnabled(android.device.scanner.configuration.Symbology.QRCODE));
		core.setSymbologyEnabled(qr, true);
		assertFalse(core.isSymbologyEnabled(Barcode.BarcodeTypes.unknown.ordinal()));

		UrovoBarcode reader = (UrovoBarcode) Application.getInstance().driver().barcodeReader();
		reader.startScan();
		assertTrue(new ScanManager().isDecoding());
		reader.stopScan();
		assertFalse(new ScanManager().isDecoding());

		final List<Object> got = new ArrayList<Object>();
		RSEventHandler once = recorder(got);
		reader.read(once, 5000);
		assertTrue(new ScanManager().isDecoding());
		decode("R1", 2, 28);
		decode("R2", 2, 28);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("qr:R1"), got);
		assertFalse(new ScanManager().isDecoding());
		reader.read(once, 1000);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(Arrays.asList("qr:R1", "timeout"), got);
	}

	@Test
	public void urovoEnginesGiveTheirSymbologies() throws Exception
	{
		Host.device("Urovo", "i6200S");
		int[][] cases = { { 2, 52 }, { 4, 28 }, { 6, 115 }, { 8, 119 }, { 13, 1 }, { 0, 28 } };
		String[] expected = { "code128", "qr", "qr", "datamatrix", "code39", "unknown" };
		for (int i = 0; i < cases.length; i++)
		{
			ScanManager.setOutputParameter(7, cases[i][0]);
			final List<String> got = new ArrayList<String>();
			UrovoBarcode reader = new UrovoBarcode(app);
			reader.setEnabled(true);
			reader.registerHandler(new RSEventHandler()
			{
				public void onEvent(HWDevice s, Object d)
				{
					got.add(((Barcode) d).TYPE.name());
				}

				public void onTimeout(HWDevice s)
				{
				}
			});
			decode("1234", 4, cases[i][1]);
			ShadowLooper.idleMainLooper();
			assertEquals(Arrays.asList(expected[i]), got);
			app.unregisterReceiver(shadowOf((android.app.Application) app).getRegisteredReceivers().get(
				shadowOf((android.app.Application) app).getRegisteredReceivers().size() - 1).broadcastReceiver);
		}
	}

	@Test
	public void idzorResultsAndScanKeys() throws Exception
	{
		CoreInterface core = boot("idzor", "Z3000");
		assertTrue(Application.getInstance().driver().barcodeReader() instanceof IdzorBarcode);
		app.sendBroadcast(new Intent(IdzorBarcode.SCAN_RESULT_BROADCAST).putExtra(IdzorBarcode.EXTRA_BARCODE_STRING, "http://x")
			.putExtra(IdzorBarcode.EXTRA_BARCODE_TYPE, "QR Code"));
		app.sendBroadcast(new Intent(IdzorBarcode.SCAN_RESULT_BROADCAST).putExtra(IdzorBarcode.EXTRA_BARCODE_STRING, "A1")
			.putExtra(IdzorBarcode.EXTRA_BARCODE_TYPE, "Aztec"));
		app.sendBroadcast(new Intent("rs.core.key.internal").putExtra("Key", 185));
		assertEquals("{\"Result\":\"[qr:http://x, unknown:A1, 1:185]\"}", events(core));
		boolean started = false;
		for (Intent i : shadowOf((android.app.Application) app).getBroadcastIntents())
			started |= IdzorBarcode.ACTION_START_DECODE.equals(i.getAction());
		assertTrue(started);
	}

	@Test
	public void keyboardMapsKeysAndSendsText() throws Exception
	{
		CoreInterface core = boot("Urovo", "V5000S");
		for (int key : new int[] { 158, 191, 464, 50 })
			app.sendBroadcast(new Intent("rs.core.key.internal").putExtra("Key", key));
		assertEquals("{\"Result\":\"[1:1, 1:190, 1:191, 1:50]\"}", events(core));
		core.setDeviceEnabled("keyboard", false);
		app.sendBroadcast(new Intent("rs.core.key.internal").putExtra("Key", 50));
		assertEquals("{\"Result\":\"[1:1, 1:190, 1:191, 1:50]\"}", events(core));
		core.setDeviceEnabled("keyboard", true);

		final List<String> sent = new ArrayList<String>();
		Keyboard kb = new Keyboard(app)
		{
			@Override
			public void sendKeyEvent(int keycode, boolean down, int modifier)
			{
				sent.add((down ? "+" : "-") + KeyEvent.keyCodeToString(keycode).replace("KEYCODE_", "") + (modifier == 0 ? "" : "/" + modifier));
			}
		};
		int shift = KeyEvent.META_SHIFT_ON;
		int ctrl = KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
		int shifts = KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
		kb.sendText("aB", ctrl, 0);
		assertEquals(Arrays.asList(k("+", 29, ctrl), k("-", 29, ctrl), k("+", 30, ctrl | shift), k("-", 30, ctrl | shift)), sent);
		sent.clear();
		kb.sendSpecialCharacters("[ctrl]a", 0);
		assertEquals(Arrays.asList(k("+", 29, ctrl), k("-", 29, ctrl)), sent);
		sent.clear();
		kb.sendSpecialCharacters("[shift]{a}b[enter]", 0);
		assertEquals(Arrays.asList(k("+", 29, shifts), k("-", 29, shifts), k("+", 30, shifts), k("-", 30, shifts), k("+", 66, shifts), k("-", 66, shifts)), sent);
		sent.clear();
		kb.sendSpecialCharacters("[][foo]{", 0);
		assertEquals(4, sent.size());
		assertTrue(sent.get(0).startsWith("+" + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_RIGHT_BRACKET).replace("KEYCODE_", "")));

		final List<String> got = new ArrayList<String>();
		RSEventHandler once = recorder(got);
		Application.getInstance().driver().keyboard().read(once, 1000);
		app.sendBroadcast(new Intent("rs.core.key.internal").putExtra("Key", 40));
		app.sendBroadcast(new Intent("rs.core.key.internal").putExtra("Key", 41));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(Arrays.asList("1:40"), got);
	}

	/** A handler that records each event's text, and "timeout". */
	private static RSEventHandler recorder(final List<? super String> got)
	{
		return new RSEventHandler()
		{
			public void onEvent(HWDevice s, Object d)
			{
				got.add(d.toString());
			}

			public void onTimeout(HWDevice s)
			{
				got.add("timeout");
			}
		};
	}

	private static String k(String dir, int code, int meta)
	{
		return dir + KeyEvent.keyCodeToString(code).replace("KEYCODE_", "") + (meta == 0 ? "" : "/" + meta);
	}

	@Test
	public void eventsOutToSubscribers() throws Exception
	{
		CoreInterface core = boot("Urovo", "i6200S");
		core.subscribe("my.events");
		core.callExtension("Scan:emit", "[\"E1\"]");
		core.callExtension("Scan:emitText", "[\"plain\"]");
		List<Intent> out = new ArrayList<Intent>();
		for (Intent i : shadowOf((android.app.Application) app).getBroadcastIntents())
			if ("my.events".equals(i.getAction()))
				out.add(i);
		assertEquals(1, out.size());
		assertEquals("Scan", out.get(0).getStringExtra("Sender"));
		Barcode b = out.get(0).getParcelableExtra("Data");
		assertEquals(Barcode.BarcodeTypes.qr, b.TYPE);
		assertEquals("E1", b.DATA);
		core.unsubscribe("my.events");
		core.callExtension("Scan:emit", "[\"E2\"]");
		int n = 0;
		for (Intent i : shadowOf((android.app.Application) app).getBroadcastIntents())
			n += "my.events".equals(i.getAction()) ? 1 : 0;
		assertEquals(1, n);
	}
}
