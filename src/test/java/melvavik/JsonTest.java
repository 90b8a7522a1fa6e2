package melvavik;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import melvavik.annotations.JSONCollection;
import melvavik.annotations.JSONField;
import melvavik.crypt.Base64;
import melvavik.json.JObject;
import melvavik.json.JSONArray;
import melvavik.json.JSONException;
import melvavik.json.JSONObject;

public class JsonTest
{
	@Test
	public void parseAndPrint()
	{
		JSONObject o = new JSONObject("{\"b\":1,\"a\":\"x\\\"y\\n\\u0041\",\"c\":[true,null,2.5,{\"d\":-7}],\"e\":12345678901}");
		assertEquals("b", o.getKeyAt(0));
		assertEquals(1, o.get(0));
		assertEquals("x\"y\nA", o.getString("a"));
		JSONArray c = o.getJSONArray("c");
		assertEquals(4, c.length());
		assertEquals(-7, c.getJSONObject(3).getInt("d"));
		assertEquals(12345678901L, o.getLong("e"));
		assertEquals(o.toString(), new JSONObject(o.toString()).toString());
		assertEquals("{\"b\":1,\"a\":\"x\\\"y\\nA\",\"c\":[true,null,2.5,{\"d\":-7}],\"e\":12345678901}", o.toString());
	}

	@Test
	public void errorsAndConversions()
	{
		for (String bad : new String[] { "{", "{\"a\":}", "[1,]", "{\"a\":1} x", "[1]" })
			try
			{
				new JSONObject(bad);
				fail(bad);
			}
			catch (JSONException e)
			{
				// expected
			}
		JSONObject o = new JSONObject("{\"n\":\"42\",\"b\":\"true\"}");
		assertEquals(42, o.getInt("n"));
		assertTrue(o.getBoolean("b"));
		try
		{
			o.get("missing");
			fail();
		}
		catch (JSONException e)
		{
			// expected
		}
		JSONArray a = new JSONArray("[5,\"7\",true,\"s\",{}]");
		assertEquals(5L, a.pack(0, long.class));
		assertEquals(7, a.pack(1, Integer.class));
		assertEquals(7.0, (Double) a.pack(1, double.class), 0);
		assertEquals(true, a.pack(2, boolean.class));
		assertEquals("5", a.pack(0, String.class));
		assertTrue(a.pack(4, JSONObject.class) instanceof JSONObject);
		try
		{
			a.pack(3, int.class);
			fail();
		}
		catch (JSONException e)
		{
			// expected
		}
	}

	public enum Kind { A, B }

	public static class Item extends JSONObject
	{
		@JSONField(name = "Id")
		int id;
		@JSONField
		String _title;

		public Item()
		{
		}

		Item(int id, String title)
		{
			this.id = id;
			_title = title;
		}
	}

	public static class Holder implements Serializable
	{
		private static final long serialVersionUID = 1L;
		int v = 3;
	}

	public static class Bean
	{
		@JSONField(name = "Name")
		String name;
		@JSONField(name = "Kind")
		Kind kind;
		@JSONField(name = "Refs")
		String[] refs;
		@JSONField(name = "Nums")
		int[] nums;
		@JSONField(name = "Raw")
		byte[] raw;
		@JSONField(name = "Ser")
		Holder ser;
		@JSONField(name = "Hidden", get = JObject.METHOD_NONE, set = JObject.METHOD_NONE)
		String hidden;
		@JSONField(name = "Size", get = "getSize", set = "setSize")
		int size;
		@JSONField(name = "Items")
		@JSONCollection(elementClass = Item.class)
		List<Item> items = new ArrayList<Item>();
		@JSONField(name = "Map")
		@JSONCollection(elementClass = Item.class, mapKeyField = "id", tryLoadExists = true)
		Map<Integer, Item> map = new HashMap<Integer, Item>();

		int getSize()
		{
			return size * 10;
		}

		void setSize(int s)
		{
			size = s / 10;
		}
	}

	@Test
	public void storeAndLoadAnnotatedObject()
	{
		Bean b = new Bean();
		b.name = "n";
		b.kind = Kind.B;
		b.refs = new String[] { "x", "y,z" };
		b.nums = new int[] { 1, 2 };
		b.raw = new byte[] { 0, -1, 5 };
		b.ser = new Holder();
		b.ser.v = 9;
		b.hidden = "h";
		b.size = 4;
		b.items.add(new Item(1, "one"));
		b.map.put(2, new Item(2, "two"));
		String text = JObject.store(b).toString();
		assertFalse(text.contains("Hidden"));
		assertTrue(text.contains("\"Size\":40"));

		Bean c = new Bean();
		Item kept = new Item(2, "old");
		c.map.put(2, kept);
		assertTrue(JObject.load(c, text));
		assertEquals("n", c.name);
		assertEquals(Kind.B, c.kind);
		assertArrayEquals(new String[] { "x", "y,z" }, c.refs);
		assertArrayEquals(new int[] { 1, 2 }, c.nums);
		assertArrayEquals(new byte[] { 0, -1, 5 }, c.raw);
		assertEquals(9, c.ser.v);
		assertNull(c.hidden);
		assertEquals(4, c.size);
		assertEquals(1, c.items.size());
		assertEquals("one", c.items.get(0)._title);
		assertSame(kept, c.map.get(2));
		assertEquals("two", kept._title);
	}

	public static class Ext implements Externalizable
	{
		int v;
		String s;

		public Ext()
		{
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.writeInt(v);
			out.writeUTF(s);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException
		{
			v = in.readInt();
			s = in.readUTF();
		}
	}

	public static class WithExt
	{
		@JSONField(name = "Ext")
		Ext ext;
	}

	@Test
	public void externalizableFieldRoundTrip()
	{
		WithExt w = new WithExt();
		w.ext = new Ext();
		w.ext.v = 42;
		w.ext.s = "Привет";
		WithExt back = new WithExt();
		assertTrue(JObject.load(back, JObject.store(w).toString()));
		assertEquals(42, back.ext.v);
		assertEquals("Привет", back.ext.s);
	}

	public static class Other implements Serializable
	{
		private static final long serialVersionUID = 1L;
		static int made;

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			in.defaultReadObject();
			made++;
		}
	}

	@Test
	public void serializableFieldReadsOnlyItsOwnType() throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos))
		{
			oos.writeObject(new Other());
		}
		Bean b = new Bean();
		assertFalse(JObject.load(b, "{\"Ser\":\"" + Base64.encodeBytes(bos.toByteArray()) + "\"}"));
		assertEquals(0, Other.made);
		assertNull(b.ser);
	}
}
