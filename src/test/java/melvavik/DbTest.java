package melvavik;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import melvavik.annotations.DBField;
import melvavik.annotations.DBIdField;
import melvavik.annotations.DBLinkedObject;
import melvavik.annotations.DBLocalObject;
import melvavik.annotations.DBTable;
import melvavik.annotations.JSONField;
import melvavik.configurations.ConfigFile;
import melvavik.data.StatsSet;
import melvavik.database.DBCollection;
import melvavik.database.DBHashMap;
import melvavik.database.DBObject;
import melvavik.database.DBObjectFactory;
import melvavik.database.DatabaseFactory;
import melvavik.json.JSONObject;

public class DbTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		File dir = Files.createTempDirectory("cfg").toFile();
		Files.write(new File(dir, "dao.xml").toPath(),
			"<list><factory name=\"items\"><table name=\"ITEM\"/></factory><factory name=\"byOwner\"><query>SELECT * FROM ITEM WHERE OWNER=?</query></factory></list>".getBytes());
		ConfigFile.CONFIG_FOLDER = dir.getPath() + "/";
		new DatabaseFactory().createConnection("org.h2.Driver", "jdbc:h2:mem:t;DB_CLOSE_DELAY=-1", "sa", "");
		DatabaseFactory db = DatabaseFactory.getBaseFactory();
		db.execute("CREATE TABLE ITEM (ID INT PRIMARY KEY, OWNER INT, NAME VARCHAR(50), INFO VARCHAR(200), X INT, Y INT)");
		db.execute("CREATE TABLE OWNER (ID INT PRIMARY KEY, NAME VARCHAR(50))");
	}

	public static class Info extends JSONObject
	{
		@JSONField(name = "color")
		String color;
	}

	public static class Pos extends DBObject
	{
		@DBIdField
		@DBField(name = "ID", readOnly = true)
		int id;
		@DBField(name = "X")
		int x;
		@DBField(name = "Y")
		int y;
	}

	@DBTable(name = "ITEM")
	public static class Item extends DBObject
	{
		@DBIdField
		@DBField(name = "ID")
		int id;
		@DBField(name = "OWNER")
		int owner;
		@DBField(name = "NAME")
		String name;
		@DBField(name = "INFO")
		Info info = new Info();
		@DBLocalObject
		Pos pos = new Pos();

		@Override
		public int hashCode()
		{
			return id;
		}
	}

	@DBTable(name = "ITEM", lazyWrite = true)
	public static class LazyItem extends Item
	{
	}

	public static class Failing extends Item
	{
		static boolean fail = true;

		@Override
		protected void onRemove()
		{
			if (fail)
				throw new IllegalStateException("linked removal fails");
		}
	}

	@DBTable(name = "OWNER", safe = true)
	public static class Owner extends DBObject
	{
		@DBIdField
		@DBField(name = "ID")
		int id;
		@DBField(name = "NAME")
		String name;
		@DBLinkedObject(keyFields = "ID", joinFields = "OWNER", query = "ITEM")
		DBCollection<Item> items = new DBCollection<Item>(Item.class);
		@DBLinkedObject(keyFields = "ID", joinFields = "OWNER", query = "ITEM")
		DBHashMap<Item> byId = new DBHashMap<Item>(Item.class);
	}

	private static Item item(int id, int owner, String name)
	{
		Item i = new Item();
		i.id = id;
		i.owner = owner;
		i.name = name;
		i.pos.id = id;
		return i;
	}

	private static StatsSet key(int id)
	{
		StatsSet s = new StatsSet();
		s.getSet().put("ID", id);
		return s;
	}

	@Test
	public void insertUpdateLoadRemove()
	{
		Item i = item(1, 0, "one");
		i.info.color = "red";
		i.pos.x = 5;
		i.pos.y = 6;
		assertTrue(i.store());
		i.name = "uno";
		assertTrue(i.store());
		Item l = DBObject.load(Item.class, key(1));
		assertEquals("uno", l.name);
		assertEquals("red", l.info.color);
		assertEquals(6, l.pos.y);
		assertTrue(l.remove());
		assertNull(DBObject.load(Item.class, key(1)));
	}

	@Test
	public void lazyWriteWaitsForFlush() throws Exception
	{
		LazyItem i = new LazyItem();
		i.id = i.pos.id = 2;
		i.name = "lazy";
		assertTrue(i.store());
		assertNull(DBObject.load(Item.class, key(2)));
		DBObject.flush(null);
		assertEquals("lazy", DBObject.load(Item.class, key(2)).name);
		i.remove();
		DBObject.flush(null);
		assertNull(DBObject.load(Item.class, key(2)));

		LazyItem gone = new LazyItem();
		gone.id = gone.pos.id = 3;
		assertTrue(gone.store());
		assertTrue(gone.remove());
		DBObject.flush(null);
		assertNull(DBObject.load(Item.class, key(3)));
	}

	@Test
	public void linkedObjectsLoadAndSafeRemovalRollsBack() throws Exception
	{
		Owner o = new Owner();
		o.id = 7;
		o.name = "own";
		o.items.add(item(70, 7, "a"));
		o.items.add(item(71, 7, "b"));
		assertTrue(o.store());
		Owner l = DBObject.load(Owner.class, key(7));
		assertEquals(2, l.items.size());
		assertEquals("b", l.byId.get(71).name);

		Failing f = new Failing();
		f.id = f.pos.id = 72;
		l.items.add(f);
		assertFalse(l.remove());
		assertNotNull(DBObject.load(Owner.class, key(7)));
		assertNotNull(DBObject.load(Item.class, key(70)));

		Failing.fail = false;
		assertTrue(l.remove());
		assertNull(DBObject.load(Owner.class, key(7)));
		assertNull(DBObject.load(Item.class, key(70)));

		Owner h = new Owner();
		h.id = 8;
		h.byId.add(item(80, 8, "x"));
		assertTrue(h.store());
		h.byId.clear();
		assertTrue(h.byId.isEmpty());
		assertNull(DBObject.load(Item.class, key(80)));
	}

	@Test
	public void safeRemovalWithoutSavepointRestoresAutoCommit() throws Exception
	{
		final Connection real = DatabaseFactory.getBaseFactory().getConnection();
		Connection con = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (p, m, a) -> {
			if (m.getName().equals("setSavepoint"))
				throw new SQLException("no savepoints");
			try
			{
				return m.invoke(real, a);
			}
			catch (InvocationTargetException e)
			{
				throw e.getCause();
			}
		});
		Owner o = new Owner();
		o.id = 9;
		assertTrue(o.store(con));
		assertTrue(o.remove(con));
		assertTrue(con.getAutoCommit());
		con.close();
		assertNull(DBObject.load(Owner.class, key(9)));
	}

	@Test
	public void pingSurvivesAPoolWithoutConnections() throws Exception
	{
		final DatabaseFactory base = DatabaseFactory.getBaseFactory();
		final List<Throwable> died = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
		try
		{
			DatabaseFactory busy = new DatabaseFactory()
			{
				{
					_instance = base;
				}

				@Override
				public Connection getConnectionQuitely()
				{
					return null;
				}
			};
			assertNull(busy.getAliveConnection());
			busy.createConnection("org.h2.Driver", "jdbc:h2:mem:busy", "sa", "");
			Thread.sleep(500);
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		assertEquals(Collections.emptyList(), died);
	}

	static class ItemFactory extends DBObjectFactory<Item>
	{
		List<Item> loaded = new ArrayList<Item>();

		ItemFactory(String name)
		{
			super(name, Item.class);
		}

		@Override
		protected void onLoad(Item object)
		{
			loaded.add(object);
		}

		@Override
		protected String getQueryParameter(int i)
		{
			return "9";
		}
	}

	@Test
	public void factoryFromDaoXml() throws Exception
	{
		try (Connection con = DatabaseFactory.getBaseFactory().getConnection())
		{
			assertTrue(item(90, 9, "x").store(con));
			assertTrue(item(91, 8, "y").store(con));
		}
		ItemFactory byOwner = new ItemFactory("byOwner");
		byOwner.load();
		assertEquals(1, byOwner.loaded.size());
		assertEquals("x", byOwner.loaded.get(0).name);
		ItemFactory all = new ItemFactory("items");
		all.load();
		assertTrue(all.loaded.size() >= 2);
		ItemFactory none = new ItemFactory("nothing");
		none.load();
		assertTrue(none.loaded.isEmpty());
	}
}
