package melvavik;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.NamedNodeMap;

import gnu.trove.map.TIntObjectMap;
import melvavik.annotations.XmlField;
import melvavik.configurations.TransformFactory;
import melvavik.configurations.XMLConfig;
import melvavik.data.xml.base.XMLFile;
import melvavik.data.xml.base.XMLObject;

public class XmlTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public enum Mode { OFF, ON }

	public static class Config
	{
		public static int PORT = 1;
		public static String NAME;
		public static boolean DEBUG;
		public static Mode MODE;
		public static int[] IDS;
	}

	private File write(String name, String text) throws Exception
	{
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void xmlConfigFillsStaticFields() throws Exception
	{
		File f = write("c.xml", "<config><set name=\"PORT\" val=\"8080\"/><set name=\"NAME\" val=\"srv\"/>"
			+ "<set name=\"DEBUG\" val=\"true\"/><set name=\"MODE\" val=\"1\"/><set name=\"IDS\" val=\"3,4\"/>"
			+ "<set name=\"NOPE\" val=\"1\"/></config>");
		XMLConfig.load(Config.class, f);
		assertEquals(8080, Config.PORT);
		assertEquals("srv", Config.NAME);
		assertTrue(Config.DEBUG);
		assertEquals(Mode.ON, Config.MODE);
		assertArrayEquals(new int[] { 3, 4 }, Config.IDS);
		XMLConfig.load(Config.class, write("bad.xml", "<config><set name=\"PORT\" val=\"x\"/><set name=\"MODE\" val=\"on\"/></config>"));
		assertEquals(8080, Config.PORT);
		assertEquals(Mode.ON, Config.MODE);
	}

	public static class Person extends XMLObject
	{
		@XmlField(propertyName = "name")
		String name;
		@XmlField(nodeName = "age")
		int age;
		@XmlField(nodeName = "nick", set = "nick")
		String nick;

		String nick(String v)
		{
			return v.toUpperCase();
		}
	}

	static class People extends XMLFile
	{
		java.util.List<Person> all = new java.util.ArrayList<Person>();

		@Override
		protected XMLObject createNew(String nodeName, NamedNodeMap attrs)
		{
			if (nodeName.equals("group"))
				return this;
			return nodeName.equals("person") ? new Person() : null;
		}

		@Override
		public void addObject(XMLObject obj)
		{
			all.add((Person) obj);
		}
	}

	@Test
	public void xmlFileLoadsObjects() throws Exception
	{
		People p = new People();
		assertTrue(p.parseFile(write("p.xml", "<list><person name=\"Ann\"><age>30</age><nick>an</nick></person>"
			+ "<skip><person name=\"Hidden\"/></skip><group><person name=\"Bob\"/></group></list>")));
		assertEquals(2, p.all.size());
		assertEquals("Ann", p.all.get(0).name);
		assertEquals(30, p.all.get(0).age);
		assertEquals("AN", p.all.get(0).nick);
		assertEquals("Bob", p.all.get(1).name);
		assertTrue(p.all.get(1).isLoaded());
	}

	static class Fields
	{
		String[] s;
		float[] f;
		Mode m;
		TIntObjectMap<String> map;
		Class<?> c;
		byte[] b;
	}

	private Object transform(String field, String value) throws Exception
	{
		Field f = Fields.class.getDeclaredField(field);
		return TransformFactory.getTransformer(f).transform(value, f, null);
	}

	@Test
	public void transformers() throws Exception
	{
		assertArrayEquals(new String[] { "a", "b" }, (String[]) transform("s", "a,b"));
		assertArrayEquals(new String[] { "a,b" }, (String[]) transform("s", "[\"a,b\"]"));
		assertArrayEquals(new float[] { 1.5f, 2 }, (float[]) transform("f", "1.5,2"), 0);
		assertEquals(Mode.OFF, transform("m", "off"));
		assertEquals(Mode.ON, transform("m", "1"));
		assertNull(transform("m", "7x"));
		TIntObjectMap<?> map = (TIntObjectMap<?>) transform("map", "{1=a,2=b}");
		assertEquals("b", map.get(2));
		assertEquals(String.class, transform("c", "java.lang.String"));
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) transform("b", "AQI="));
		try
		{
			transform("map", "{1}");
			fail();
		}
		catch (Exception e)
		{
			// an entry without a value
		}
	}
}
