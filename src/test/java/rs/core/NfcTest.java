package rs.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Parcel;
import android.widget.TextView;

import rs.core.hw.Nfc;
import rs.core.hw.NfcTag;
import rs.core.ui.NfcActivity;

@RunWith(RobolectricTestRunner.class)
public class NfcTest
{
	private static final String READER = "import rs.core.api.*;\nimport rs.core.hw.*;\n"
		+ "class Reader extends CoreExtension {\n"
		+ "  java.util.List tags = new java.util.ArrayList();\n"
		+ "  public void onLoad() {\n"
		+ "    registerDeviceHandler(new RSEventHandler() {\n"
		+ "      public void onEvent(HWDevice s, Object d) { tags.add(d); }\n"
		+ "      public void onTimeout(HWDevice s) { }\n"
		+ "    });\n"
		+ "  }\n"
		+ "  public String last() {\n"
		+ "    if (tags.isEmpty()) return \"\";\n"
		+ "    Object t = tags.get(tags.size() - 1);\n"
		+ "    return tags.size() + \"|\" + t.tagId() + \"|\" + t.TYPE + \"|\" + t.DATA;\n"
		+ "  }\n"
		+ "}\nnew Reader();\n";

	private Context app;
	private CoreInterface core;
	private final List<String> told = new ArrayList<String>();

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		Host.device("Urovo", "i6200S");
		Map<String, String> m = new TreeMap<String, String>();
		m.put("__info__.json", "{\"Name\":\"Reader\",\"Version\":100,\"Description\":\"nfc\"}");
		m.put("__init__.rcs", READER);
		Host.bundle(new File(Host.rsFolder(), "reader.bundle"), m);
		core = Host.boot();
	}

	private String[] last() throws Exception
	{
		ShadowLooper.idleMainLooper();
		String r = core.callExtension("Reader:last", "[]");
		return r.substring(11, r.length() - 2).split("\\|", -1);
	}

	private static byte[] fill(int value, int n)
	{
		byte[] b = new byte[n];
		Arrays.fill(b, (byte) value);
		return b;
	}

	@Test
	public void readsMifareWithKeysAndNfcV() throws Exception
	{
		Card card = Card.mifare((byte) 1, (byte) 2, (byte) 3, (byte) 4);
		card.keys[2] = new byte[] { (byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5 };
		card.keys[3] = fill(0x11, 6);
		card.blocks[8] = fill(0x42, 16);
		assertTrue(core.setNFCKey("FF,FF,FF,FF,FF,FF;;A0,A1,A2,A3,A4,A5"));
		core.fireNfc(card.tag());
		String[] t = last();
		assertEquals("1", t[0]);
		assertEquals("01020304", t[1]);
		assertEquals("MifareClassic", t[2]);
		String[] sectors = t[3].split(";", -1);
		assertEquals(17, sectors.length);
		assertEquals(128, sectors[0].length());
		assertTrue(sectors[2].startsWith("42424242"));
		assertEquals("", sectors[3]);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		assertFalse(core.setNFCKey("FF,ZZ"));
		core.fireNfc(card.tag());
		assertEquals("", last()[3].split(";", -1)[2]);

		Card v = Card.nfcV(3, new byte[] { (byte) 0xE0, 4, 1, 2, 3, 4, 5, 6 });
		v.blocks[0] = new byte[] { 0x11, 0x22, 0x33, 0x44 };
		core.fireNfc(v.tag());
		t = last();
		assertEquals("NfcV", t[2]);
		assertEquals("11223344;00000000;00000000", t[3]);

		core.setDeviceEnabled("NFC", false);
		core.fireNfc(card.tag());
		assertEquals("3", last()[0]);

		NfcTag tag = new NfcTag(v.tag(), null);
		Parcel p = Parcel.obtain();
		tag.writeToParcel(p, 0);
		p.setDataPosition(0);
		NfcTag back = NfcTag.CREATOR.createFromParcel(p);
		assertEquals(tag.tagId(), back.tagId());
		assertEquals(tag.DATA, back.DATA);
		assertEquals(tag.TYPE, back.TYPE);
	}

	private Nfc.WriteNotifyListener listener()
	{
		return new Nfc.WriteNotifyListener()
		{
			public void onWriteSuccess(String id)
			{
				told.add("ok " + id);
			}

			public void onWriteFail(String id)
			{
				told.add("fail " + id);
			}
		};
	}

	private ActivityController<NfcActivity> discovered(Tag tag)
	{
		Intent i = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).setClass(app, NfcActivity.class).putExtra(NfcAdapter.EXTRA_TAG, tag);
		ActivityController<NfcActivity> c = Robolectric.buildActivity(NfcActivity.class, i).setup();
		ShadowLooper.idleMainLooper();
		return c;
	}

	private static String message(Dialog d)
	{
		return ((TextView) d.findViewById(R.id.lbl_nfc_message)).getText().toString();
	}

	@Test
	public void writeFlow() throws Exception
	{
		String map = "<tag><sector id=\"1\"><block id=\"0\">0x01,0x02</block><block id=\"2\">1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16</block>"
			+ "<block id=\"4\">7</block></sector><sector id=\"16\"><block id=\"0\">9</block></sector></tag>";
		core.fireNfc(Card.mifare((byte) 1, (byte) 2, (byte) 3, (byte) 4).tag());
		core.nfcWrite(map);
		ShadowLooper.idleMainLooper();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertEquals("Поднесите метку для записи", message(prompt));
		assertNotNull(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(map, core.nfcWriteMap());

		Card card = Card.mifare((byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF);
		card.blocks[4] = fill(0x55, 16);
		Application.getInstance().driver().NFC().write(map, listener());
		ActivityController<NfcActivity> c = discovered(card.tag());
		assertEquals("0102" + "55555555555555555555555555555555".substring(4), Utils.dump(card.blocks[4]));
		assertEquals("0102030405060708090A0B0C0D0E0F10", Utils.dump(card.blocks[6]));
		assertTrue(c.get().isFinishing());
		assertFalse(prompt.isShowing());
		assertEquals(Arrays.asList("ok DEADBEEF"), told);
		assertNull(core.nfcWriteMap());

		core.nfcWrite("<tag id=\"01020304\"><sector id=\"0\"><block id=\"1\">1</block></sector></tag>");
		ShadowLooper.idleMainLooper();
		AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(prompt, second);
		assertNotNull(second.getButton(DialogInterface.BUTTON_POSITIVE));
		c = discovered(card.tag());
		assertFalse(c.get().isFinishing());
		assertEquals("00000000000000000000000000000000", Utils.dump(card.blocks[1]));

		Application.getInstance().driver().NFC().write("<tag><sector id=\"0\"><block id=\"1\">1</block></sector></tag>", listener());
		ShadowLooper.idleMainLooper();
		discovered(card.unsupportedTag());
		ShadowLooper.idleMainLooper();
		AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(failed.isShowing());
		assertEquals("Ошибка записи: Карта не поддерживается", message(failed));
		assertEquals("fail DEADBEEF", told.get(told.size() - 1));
	}

	@Test
	public void writeMapByExtraAndPlainRead() throws Exception
	{
		Card v = Card.nfcV(4, new byte[] { (byte) 0xE0, 4, 1, 2, 3, 4, 5, 6 });
		ActivityController<NfcActivity> c = Robolectric.buildActivity(NfcActivity.class,
			new Intent(app, NfcActivity.class).putExtra(NfcActivity.WRITE_MAP, "<tag><sector id=\"2\"><block id=\"0\">0x0A,0x0B</block></sector></tag>")).setup();
		ShadowLooper.idleMainLooper();
		c.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, v.tag()));
		ShadowLooper.idleMainLooper();
		assertEquals("0A0B0000", Utils.dump(v.blocks[2]));
		assertTrue(c.get().isFinishing());

		v.blocks[0] = new byte[] { 1, 2, 3, 4 };
		c = discovered(v.tag());
		assertTrue(c.get().isFinishing());
		assertEquals("01020304;00000000;0A0B0000;00000000", last()[3]);
	}
}
