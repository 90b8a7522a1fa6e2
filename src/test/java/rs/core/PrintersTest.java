package rs.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import rs.core.hw.BasePrinterConfig;
import rs.core.hw.IPrinter;
import rs.core.hw.Printer;
import rs.core.ui.Devices;
import rs.core.ui.views.PrinterConfig;
import settings.SettingsField;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintersTest
{
	/** A printer driver as an extension registers it: it keeps what it is given to print. */
	public static class TestDriver extends IPrinter
	{
		public static final Class<?> CONFIG_CLASS = TestConfig.class;
		public static final List<String> PRINTED = Collections.synchronizedList(new ArrayList<String>());

		public TestDriver(Context context)
		{
			super(context);
		}

		@Override
		protected void startJob(PrintJob job)
		{
			PRINTED.add(job.BITMAP.getWidth() + "x" + job.BITMAP.getHeight() + " " + ((TestConfig) job.CONFIG).WIDTH + " " + job.CONFIG.ADDRESS);
		}

		File spooler()
		{
			return SPOOLER;
		}
	}

	public static class TestConfig extends BasePrinterConfig
	{
		@SettingsField(name = "WIDTH")
		public int WIDTH = 58;
	}

	private Context app;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		Host.device("Urovo", "i6200S");
		Host.boot();
		Printer.SUPPORTED_DEVICES.clear();
		Printer.registerPrinterType("test", TestDriver.class);
		TestDriver.PRINTED.clear();
		DB.getInstance(app).getWritableDatabase().delete("PRINTERS", null, null);
	}

	private void add(View tab, String name)
	{
		tab.findViewById(R.id.v_add).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		PrinterConfig cfg = Host.find(d.getWindow().getDecorView(), PrinterConfig.class);
		cfg.setName(name);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void menu(View row, int item)
	{
		row.performLongClick();
		PopupMenu pop = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(pop).getOnMenuItemClickListener().onMenuItemClick(pop.getMenu().findItem(item));
	}

	@Test
	public void printersTab() throws Exception
	{
		Devices screen = Robolectric.buildActivity(Devices.class).setup().get();
		TabHost tabs = Host.find(screen.getWindow().getDecorView(), TabHost.class);
		tabs.setCurrentTab(1);
		ShadowLooper.idleMainLooper();
		View tab = tabs.getCurrentView();
		ListView list = (ListView) tab.findViewById(R.id.v_listview);

		tab.findViewById(R.id.v_add).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		PrinterConfig cfg = Host.find(d.getWindow().getDecorView(), PrinterConfig.class);
		assertEquals("Новый принтер", cfg.getName());
		assertEquals("test", cfg.getConfig().DRIVER);
		((EditText) Host.find(cfg, EditText.class)).setText(" ");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(d.isShowing());
		assertEquals(0, list.getAdapter().getCount());
		cfg.setName("First");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(d.isShowing());
		add(tab, "Second");
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		View second = list.getAdapter().getView(1, null, list);
		assertEquals(Typeface.DEFAULT_BOLD, ((TextView) first.findViewById(android.R.id.text1)).getTypeface());
		assertEquals(Typeface.DEFAULT, ((TextView) second.findViewById(android.R.id.text1)).getTypeface());
		Launcher.screenshot(screen, "printers");

		menu(second, R.id.mi_edit);
		ShadowLooper.idleMainLooper();
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		cfg = Host.find(d.getWindow().getDecorView(), PrinterConfig.class);
		assertEquals("Second", cfg.getName());
		cfg.setName("Renamed");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(2, list.getAdapter().getCount());
		second = list.getAdapter().getView(1, null, list);
		assertEquals("Renamed", ((TextView) second.findViewById(android.R.id.text1)).getText().toString());

		menu(second, R.id.mi_set_default);
		assertEquals(Typeface.DEFAULT, ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getTypeface());
		assertEquals(Typeface.DEFAULT_BOLD, ((TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1)).getTypeface());

		menu(second, R.id.mi_test_print);
		assertEquals(2, TestDriver.PRINTED.size());
		int lineHeight = Integer.parseInt(TestDriver.PRINTED.get(0).split("[x ]")[1]);
		assertTrue(lineHeight > 10);

		menu(list.getAdapter().getView(0, null, list), R.id.mi_delete);
		assertEquals(1, list.getAdapter().getCount());
	}

	private void row(String name, int isDefault, String drv, String config)
	{
		android.content.ContentValues cv = new android.content.ContentValues();
		cv.put("NAME", name);
		cv.put("IS_DEFAULT", isDefault);
		cv.put("DRV", drv);
		cv.put("CONFIG", config);
		DB.getInstance(app).getWritableDatabase().insert("PRINTERS", null, cv);
	}

	@Test
	public void printingReachesDriver() throws Exception
	{
		TestConfig c = new TestConfig();
		c.DRIVER = "test";
		c.ADDRESS = "bt:1";
		c.WIDTH = 80;
		row("Main", 1, "test", settings.AppSettings.store(c, app).toString());
		row("Gone", 0, "missing", "{}");
		Printer p = Application.getInstance().driver().printer();
		assertFalse(p.open("Nobody"));
		assertFalse(p.open("Gone"));
		assertEquals(0, p.printLine("nothing open"));
		assertTrue(p.open());
		int h = p.printLine("Тестовая печать");
		assertTrue(h > 10);
		Bitmap image = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
		assertEquals(40, p.printImage(image));
		assertEquals(72, p.printBarcode("4006381333931", "ean13"));
		assertEquals(280, p.printBarcode("hello", "qr"));
		assertEquals(72, p.printBarcode("ABC-123", "any"));
		assertTrue(p.close());
		assertEquals(5, TestDriver.PRINTED.size());
		assertTrue(TestDriver.PRINTED.get(0).endsWith("x" + h + " 80 bt:1"));
		assertEquals("30x40 80 bt:1", TestDriver.PRINTED.get(1));
		assertTrue(TestDriver.PRINTED.get(2).endsWith("x72 80 bt:1"));
		assertEquals("280x280 80 bt:1", TestDriver.PRINTED.get(3));
		assertTrue(TestDriver.PRINTED.get(4).endsWith("x72 80 bt:1"));
	}

	@Test
	public void spooler() throws Exception
	{
		TestConfig c = new TestConfig();
		c.WIDTH = 99;
		c.ADDRESS = "net";
		TestDriver d = new TestDriver(app);
		File junk = new File(d.spooler(), "0000");
		Files.write(junk.toPath(), "not a job".getBytes());
		d.addJob(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), c);
		assertTrue(TestDriver.PRINTED.isEmpty());
		File[] queued = d.spooler().listFiles();
		assertEquals(2, queued.length);
		File job = queued[0].equals(junk) ? queued[1] : queued[0];
		try (DataInputStream in = new DataInputStream(new FileInputStream(job)))
		{
			byte[] head = new byte[3];
			in.readFully(head);
			assertEquals("RSJ", new String(head));
			assertTrue(in.readLong() > 0);
			byte[] json = new byte[in.readInt()];
			in.readFully(json);
			assertTrue(new String(json).contains("\"WIDTH\""));
		}
		BasePrinterConfig open = new TestConfig();
		d.open(open);
		for (int i = 0; i < 50 && (TestDriver.PRINTED.isEmpty() || d.spooler().listFiles().length > 0); i++)
			Thread.sleep(100);
		assertEquals(Collections.singletonList("8x6 99 net"), TestDriver.PRINTED);
		assertEquals(0, d.spooler().listFiles().length);
		d.close();

		TestDriver idle = new TestDriver(app);
		Files.write(junk.toPath(), "x".getBytes());
		idle.addJob(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), c);
		assertEquals(2, idle.spooler().listFiles().length);
		idle.close();
		assertEquals(0, idle.spooler().listFiles().length);
	}

	@Test
	public void closedPrinterStopsItsWorker() throws Exception
	{
		row("Main", 1, "test", "{}");
		Printer p = Application.getInstance().driver().printer();
		assertTrue(p.open("Main"));
		Thread.sleep(200);
		p.close();
		Thread.sleep(500);
		for (Thread t : Thread.getAllStackTraces().keySet())
			assertFalse(t instanceof TestDriver && t.isAlive());
	}

	@Test
	public void spooledJobsPrintOldestFirst() throws Exception
	{
		TestDriver d = new TestDriver(app);
		Files.write(new File(d.spooler(), "0000").toPath(), "x".getBytes());
		List<String> expected = new ArrayList<String>();
		for (int row = 1; row <= 5; row++)
		{
			TestConfig c = new TestConfig();
			c.WIDTH = row;
			d.addJob(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), c);
			expected.add("8x6 " + row + " ");
			Thread.sleep(5);
		}
		d.open(new TestConfig());
		for (int i = 0; i < 50 && TestDriver.PRINTED.size() < 5; i++)
			Thread.sleep(100);
		d.close();
		assertEquals(expected, TestDriver.PRINTED);
	}
}
