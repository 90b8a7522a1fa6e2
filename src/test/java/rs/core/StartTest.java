package rs.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import melvavik.json.JSONArray;
import melvavik.json.JSONObject;
import rs.core.hw.urovo.UrovoBarcode;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void bootStartsServiceAndApplicationComesUp() throws Exception
	{
		Intent started = Host.bootIntent();
		assertEquals("rs.core.service", started.getAction());
		assertEquals(CoreService.class.getName(), started.getComponent().getClassName());

		Host.device("Urovo", "i6200S");
		Host.bundle(new File(Host.rsFolder(), "hello.bundle"), new File("examples/hello"));
		CoreInterface core = Host.boot();

		Application app = Application.getInstance();
		assertTrue(app.DEVICE_ID.matches("\\d+"));
		assertEquals(app.DEVICE_ID, core.getDeviceId());
		assertTrue(app.driver().barcodeReader() instanceof UrovoBarcode);
		assertEquals("Urovo", core.getDeviceModel());

		JSONArray exts = new JSONArray(core.getExtensions());
		JSONObject hello = null;
		for (int i = 0; i < exts.length(); i++)
			if ("Hello".equals(exts.getJSONObject(i).getString("Name")))
				hello = exts.getJSONObject(i);
		assertNotNull(hello);
		assertTrue(hello.getBoolean("Loaded"));
		assertEquals(102, hello.getInt("Version"));
		assertTrue(hello.getBoolean("hasHelp"));
		assertEquals("{\"Result\":\"Привет, Мир!\"}", core.callExtension("Hello:hello", "[\"Мир\"]"));

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(230);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Активных расширений: 1", shadowOf(n).getContentText().toString());
	}
}
