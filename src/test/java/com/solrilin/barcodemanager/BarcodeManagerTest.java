package com.solrilin.barcodemanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.caltetor.decoderservice.DecoderService;
import com.caltetor.decoderservice.SessionRouter;
import com.decoder.model.types.FrameInfo;

@RunWith(RobolectricTestRunner.class)
public class BarcodeManagerTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private DecoderService service;
	private BarcodeManager manager;
	private final List<BarcodeManager.ScanResult> results = new ArrayList<BarcodeManager.ScanResult>();
	private final List<Boolean> outcomes = new ArrayList<Boolean>();
	private boolean ready;
	private Activity activity;

	@Before
	public void bind()
	{
		service = Robolectric.setupService(DecoderService.class);
		final ComponentName standIn = new ComponentName(app, DecoderService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
			new Intent("com.caltetor.decoderservice.custom.startservice").setComponent(standIn), standIn, service.onBind(null));
		// The device resolves the SDK's implicit bind intent to its decoder service.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ContextWrapper device = new ContextWrapper(activity)
		{
			@Override
			public boolean bindService(Intent intent, ServiceConnection conn, int flags)
			{
				return super.bindService(new Intent(intent).setComponent(standIn), conn, flags);
			}
		};
		manager = new BarcodeManager(device, new BarcodeManager.OnEngineStatus()
		{
			@Override
			public void onEngineReady()
			{
				ready = true;
			}

			@Override
			public int scanResult(boolean isSuccess, BarcodeManager.ScanResult scanResult)
			{
				outcomes.add(isSuccess);
				results.add(scanResult);
				return 0;
			}
		});
		ShadowLooper.idleMainLooper();
		assertTrue(ready);
	}

	private String scan(byte[] payload) throws Exception
	{
		service.present(payload);
		manager.executeScan(1);
		return results.get(results.size() - 1).result;
	}

	@Test
	public void scanDecodesPayloadCharsets() throws Exception
	{
		assertEquals("ABC-123", scan("ABC-123".getBytes("US-ASCII")));
		assertEquals("Привет, мир", scan("Привет, мир".getBytes("UTF-8")));
		assertEquals("条码中文", scan("条码中文".getBytes("GB18030")));
		assertEquals("", scan(new byte[0]));
		assertEquals(1, service.lastScanMode);

		service.fail(7);
		manager.executeScan(1);
		assertFalse(outcomes.get(outcomes.size() - 1));
		assertNull(results.get(results.size() - 1));
		Intent failed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.caltetor.intent.action.logging_decode_failed", failed.getAction());
		assertEquals(7, failed.getIntExtra("errorCode", 0));
	}

	@Test
	public void symbologiesMapToInternalIds() throws Exception
	{
		int[][] map = { { 0x105, 1 }, { 0x207, 2 }, { 0x338, 18 }, { 0x439, 14 }, { 0x6F4, 100 }, { 0x999, -1 } };
		for (int[] m : map)
		{
			manager.selectSymbology(m[0]);
			assertTrue(service.enabledSymbologies.contains(m[1]));
			manager.deselectSymbology(m[0]);
			assertFalse(service.enabledSymbologies.contains(m[1]));
		}
	}

	@Test
	public void engineSettings() throws Exception
	{
		manager.setFocusArea(-5, 700, 2, 9999);
		FrameInfo w = service.window;
		assertEquals(0, w.x);
		assertEquals(480, w.y);
		assertEquals(16, w.width);
		assertEquals(480, w.height);
		manager.setFocusArea(10, 20, 100, 50);
		assertEquals(10, service.window.x);
		assertEquals(50, service.window.height);
		manager.turnOnFocusArea();
		assertTrue(service.windowEnabled);
		manager.turnOffFocusArea();
		assertFalse(service.windowEnabled);
		manager.setIlluminateType(2);
		assertEquals(2, service.lightMode);
		manager.setExposureMode(3);
		assertEquals(3, service.exposure);
		BarcodeManager.EngineProperty p = manager.getEnginePropery();
		assertEquals(DecoderService.ENGINE_ID, p.engineID);
		assertEquals(DecoderService.REVISION, p.decoderRevision);
		assertEquals(DecoderService.MAX_MESSAGE_SIZE, p.maxMessageSize);
	}

	@Test
	public void soundsVibrationSettingsAndRelease() throws Exception
	{
		manager.beepScanSuccess();
		manager.beepScanFail();
		manager.vibrate(120);
		assertEquals(120, shadowOf((android.os.Vibrator) app.getSystemService(android.content.Context.VIBRATOR_SERVICE)).getMilliseconds());
		app.getSharedPreferences(app.getPackageName(), 0).edit().putString(app.getPackageName(), "3,9").commit();
		assertTrue(manager.startSymbologySettingActvity());
		Intent it = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.intent.action.STARTSYMBOLOGYSETTING", it.getAction());
		assertEquals(app.getPackageName(), it.getStringExtra("ConfigureFileName"));
		assertEquals(app.getPackageName(), it.getStringExtra("processname"));
		assertEquals(List.of(3, 9), it.getIntegerArrayListExtra("SYMID"));
		assertEquals(List.of(3, 9), SessionRouter.getInstance().getIds());
		manager.release();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void scanTouchFloatsMovesAndClicks()
	{
		WindowManager wm = (WindowManager) app.getSystemService("window");
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		ScanTouchManager touch = new ScanTouchManager(app, lp);
		final int[] clicks = { 0 };
		touch.setOnClickListener(v -> clicks[0]++);
		touch.createScanTouch();
		assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(touch));
		assertTrue(touch.getDrawable() instanceof BitmapDrawable);
		assertEquals(480, lp.x);

		long t = SystemClock.uptimeMillis();
		touch.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 40, 0));
		touch.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 500, 400, 0));
		touch.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 500, 400, 0));
		assertEquals(470, lp.x);
		assertEquals(360, lp.y);
		assertEquals(0, clicks[0]);
		touch.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		touch.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 52, 51, 0));
		assertEquals(1, clicks[0]);

		touch.setScanTouchSize(60);
		assertEquals(60, lp.width);
		touch.setScanTouchPosition(5, 6);
		assertEquals(6, lp.y);
		touch.removeScanTouch();
		assertFalse(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(touch));
	}
}
