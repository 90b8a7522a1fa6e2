package settings;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest
{
	public static class Inner
	{
		@SettingsField(name = "port")
		int port = 7;
		@NotNull
		@SettingsField(name = "host")
		String host = "h";
	}

	public static class Conf
	{
		@NotNull
		@SettingsField(name = "secret", type = "password", order = 3, options = "{\"readonly\":1,\"pick\":\"choose\"}")
		String secret = "s";
		@SettingsField(name = "on", order = 1, descrId = android.R.string.ok)
		boolean on;
		@SettingsField(name = "count", order = 2)
		int count = 1;
		@SettingsField(name = "mode", order = 4, options = "{\"type\":\"list\",\"value\":[{\"k\":10,\"v\":\"ten\"},{\"k\":20,\"v\":\"twenty\"}]}")
		int mode = 20;
		@SettingsField(name = "inner", order = 5)
		Inner inner = new Inner();
		@SettingsField(name = "hidden", hidden = true)
		String hidden = "h";
		@SettingsField(name = "nums", type = "int", order = 9)
		List<Integer> nums = new ArrayList<Integer>();
		@SettingsField(name = "inners", elementClass = Inner.class, order = 9)
		List<Inner> inners = new ArrayList<Inner>();
		View picked;

		void choose(View v)
		{
			picked = v;
		}
	}

	private final Context ctx = RuntimeEnvironment.getApplication();

	private LinearLayout bound(Conf c)
	{
		LinearLayout holder = new LinearLayout(ctx);
		AppSettings.bind(c, holder);
		return holder;
	}

	private static View editor(ViewGroup holder, int row)
	{
		return ((ViewGroup) holder.getChildAt(row)).getChildAt(1);
	}

	@Test
	public void bindMakesOrderedRowsAndPickCallsMethod()
	{
		Conf c = new Conf();
		LinearLayout holder = bound(c);
		assertEquals(7, holder.getChildCount());
		assertEquals("OK", ((CheckBox) ((ViewGroup) holder.getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals("1", ((EditText) editor(holder, 1)).getText().toString());
		EditText secret = (EditText) editor(holder, 2);
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT, secret.getInputType());
		Spinner mode = (Spinner) editor(holder, 3);
		assertEquals(1, mode.getSelectedItemPosition());
		assertTrue(editor(holder, 4) instanceof LinearLayout);
		assertEquals(View.GONE, editor(holder, 4).getVisibility());

		secret.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		secret.layout(0, 0, 200, 40);
		long t = SystemClock.uptimeMillis();
		secret.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 195, 10, 0));
		assertSame(secret, c.picked);
	}

	@Test
	public void storeFromRows()
	{
		Conf c = new Conf();
		LinearLayout holder = bound(c);
		((CheckBox) ((ViewGroup) holder.getChildAt(0)).getChildAt(0)).setChecked(true);
		((EditText) editor(holder, 1)).setText("42");
		((EditText) editor(holder, 2)).setText("new");
		((Spinner) editor(holder, 3)).setSelection(0);
		((EditText) ((ViewGroup) ((ViewGroup) editor(holder, 4)).getChildAt(0)).getChildAt(1)).setText("99");
		assertTrue(AppSettings.store(holder));
		assertTrue(c.on);
		assertEquals(42, c.count);
		assertEquals("new", c.secret);
		assertEquals(10, c.mode);
		assertEquals(99, c.inner.port);
		EditText host = (EditText) ((ViewGroup) ((ViewGroup) editor(holder, 4)).getChildAt(1)).getChildAt(1);
		host.setText(" ");
		assertFalse(AppSettings.store(holder));
		host.setText("h");

		((EditText) editor(holder, 2)).setText("  ");
		assertFalse(AppSettings.store(holder));
		assertEquals("new", c.secret);
		((EditText) editor(holder, 2)).setText("ok");
		((EditText) editor(holder, 1)).setText("x");
		assertFalse(AppSettings.store(holder));
	}

	@Test
	public void jsonRoundTrip() throws Exception
	{
		Conf c = new Conf();
		c.secret = "pw";
		c.on = true;
		c.count = 5;
		c.inner.port = 8;
		c.hidden = "kept";
		c.nums.add(3);
		c.nums.add(4);
		Inner i = new Inner();
		i.port = 11;
		c.inners.add(i);
		JSONObject json = AppSettings.store(c, ctx);
		assertEquals("OK", json.getJSONObject("on").getString("description"));
		assertEquals("password", json.getJSONObject("secret").getString("type"));

		Conf d = new Conf();
		assertTrue(AppSettings.loadFromJson(d, json.toString()));
		assertEquals("pw", d.secret);
		assertTrue(d.on);
		assertEquals(5, d.count);
		assertEquals(8, d.inner.port);
		assertEquals("kept", d.hidden);
		assertEquals(List.of(3, 4), d.nums);
		assertEquals(1, d.inners.size());
		assertEquals(11, d.inners.get(0).port);
		assertTrue(AppSettings.loadFromJson(d, json.toString()));
		assertEquals(List.of(3, 4), d.nums);
		assertFalse(AppSettings.loadFromJson(d, "{bad"));
	}

	public static class Boxed
	{
		@SettingsField(name = "pin", type = "pin", order = 1)
		String pin = "1234";
		@SettingsField(name = "timeout", order = 2)
		Integer timeout = 3;
		@SettingsField(name = "flag", order = 3)
		Boolean flag = false;
		@SettingsField(name = "big", order = 4)
		Long big = 1L;
		@SettingsField(name = "level", hidden = true)
		byte level = 1;
		@SettingsField(name = "small", hidden = true)
		Byte small = 2;
	}

	@Test
	public void boxedFieldsBindStoreAndLoad() throws Exception
	{
		Boxed b = new Boxed();
		LinearLayout holder = new LinearLayout(ctx);
		AppSettings.bind(b, holder);
		assertEquals("3", ((EditText) editor(holder, 1)).getText().toString());
		((EditText) editor(holder, 1)).setText("5");
		((CheckBox) ((ViewGroup) holder.getChildAt(2)).getChildAt(0)).setChecked(true);
		assertEquals("1", ((EditText) editor(holder, 3)).getText().toString());
		((EditText) editor(holder, 3)).setText("12345678901");
		assertTrue(AppSettings.store(holder));
		assertEquals(Integer.valueOf(5), b.timeout);
		assertTrue(b.flag);
		assertEquals(Long.valueOf(12345678901L), b.big);
		b.level = 5;
		b.small = 6;
		Boxed c = new Boxed();
		assertTrue(AppSettings.loadFromJson(c, AppSettings.store(b, ctx).toString()));
		assertEquals(5, c.level);
		assertEquals(Byte.valueOf((byte) 6), c.small);
		assertTrue(AppSettings.loadFromJson(b, "{\"timeout\":{\"value\":7},\"flag\":{\"value\":false},\"big\":{\"value\":9}}"));
		assertEquals(Integer.valueOf(7), b.timeout);
		assertFalse(b.flag);
		assertEquals(Long.valueOf(9), b.big);
	}

	@Test
	public void pinRowIsMaskedAndTakesDigits()
	{
		LinearLayout holder = new LinearLayout(ctx);
		AppSettings.bind(new Boxed(), holder);
		EditText pin = (EditText) editor(holder, 0);
		assertEquals(InputType.TYPE_CLASS_NUMBER, pin.getInputType() & InputType.TYPE_MASK_CLASS);
		assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
	}
}
