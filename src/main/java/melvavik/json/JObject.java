package melvavik.json;

import melvavik.annotations.JSONCollection;
import melvavik.annotations.JSONField;
import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformFactory;
import melvavik.crypt.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base class for JSON values that can also map annotated object fields to and
 * from JSON using reflection and optional get and set methods.
 *
 */
public abstract class JObject
{
	public static final String METHOD_NONE = "**NONE**";

	private static Map<Class<?>, Collection<Field>> _fields = new HashMap<Class<?>, Collection<Field>>();

	private static void buildFieldList(Object v)
	{
		Class<?> cls = v.getClass();

		while (cls != Object.class)
		{
			try
			{
				if (_fields.containsKey(cls))
					continue;

				Collection<Field> jFields = new ArrayList<Field>();
				_fields.put(cls, jFields);

				for (Field f : cls.getDeclaredFields())
					if (f.isAnnotationPresent(JSONField.class))
						jFields.add(f);
			}
			finally
			{
				// Running in finally means the `continue` for an already cached class still moves
				// on to the superclass. Otherwise the loop would spin forever on that class.
				cls = cls.getSuperclass();
			}
		}
	}

	private static Collection<Field> getFieldList(Class<?> cls)
	{
		ArrayList<Field> aFields = new ArrayList<>();

		// Subclass fields come first and superclass fields follow, so load and store visit them in
		// that order.
		while (cls != Object.class)
		{
			try
			{
				if (_fields.containsKey(cls))
					aFields.addAll(_fields.get(cls));
			}
			finally
			{
				cls = cls.getSuperclass();
			}
		}

		return aFields;
	}

	/**
	 * Load data from JSON into the Object fields using annotations and the
	 * activation using get and set methods.
	 *
	 * @param v
	 * @param data
	 * @return true or false on success or fail.
	 */
	public static boolean load(Object v, String data)
	{
		// A malformed string throws JSONException here. Unlike load(String), this method does not
		// catch it.
		return load(v, new JSONObject(data));
	}

	// Parameter types tried in order when looking up a setter method
	private static final Class<?>[] types = { Float.TYPE, Long.TYPE, Integer.TYPE, String.class };

	private static Method getMethod(Object v, String name, Class<?>... types)
	{
		Class<?> cls = v.getClass();

		while (cls != Object.class)
		{
			try
			{
				return cls.getDeclaredMethod(name, types);
			}
			catch (NoSuchMethodException e)
			{
				continue;
			}
			finally
			{
				// Runs on the NoSuchMethodException path too, so the search climbs the hierarchy.
				// The most derived declaration wins.
				cls = cls.getSuperclass();
			}
		}

		return null;
	}

	/**
	 * Load data from JSON into the Object fields using annotations and the activation
	 * using get and set methods.
	 *
	 * @param v
	 * @param json
	 * @return
	 */
	public static boolean load(Object v, JSONObject json)
	{
		if (v == null)
			return false;

		buildFieldList(v);

		for (Field field : getFieldList(v.getClass()))
		{
			try
			{
				JSONField def = field.getAnnotation(JSONField.class);

				if (def.set().equals(METHOD_NONE))
					continue;

				String name;

				// Without an explicit name, one leading underscore is dropped, so "_count" maps to
				// the key "count".
				if (def.name().isEmpty())
					name = field.getName().replaceFirst("^_", "");
				else
					name = def.name();

				// A key absent from the JSON leaves the field's current value untouched.
				if (!json.has(name))
					continue;

				field.setAccessible(true);

				if (!(def.set().isEmpty()))
				{
					@SuppressWarnings("unused")
					Object r = null;
					Method m = null;
					Class<?> type = String.class;

					try
					{
						// The first parameter type with a matching method wins, in the order
						// float, long, int, String. A setter overloaded for both float and int
						// always receives the float.
						for (Class<?> t : types)
						{
							m = getMethod(v, def.set(), t);
							if (m != null)
							{
								type = t;
								break;
							}
						}
					}
					catch (NumberFormatException e)
					{
						m = getMethod(v, def.set(), type);
					}

					try
					{
						m.setAccessible(true);

						if (type == Integer.TYPE)
							r = m.invoke(v, json.getInt(name));
						else if (type == Long.TYPE)
							r = m.invoke(v, json.getLong(name));
						else if (type == Float.TYPE)
							r = m.invoke(v, (float) json.getDouble(name));
						else
							r = m.invoke(v, json.get(name).toString());

						// A setter that returns a value has that value written into the field as
						// well.
						if (!m.getReturnType().toString().equals("void"))
						{
							field.set(v, r);
						}

						continue;
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return false;
					}
				}

				Object o = field.get(v);

				// Collections are filled only when the field already holds an instance; a null
				// field is not created here.
				if (o != null && field.isAnnotationPresent(JSONCollection.class))
				{
					Class<?> elem = field.getAnnotation(JSONCollection.class).elementClass();
					JSONArray array = json.getJSONArray(name);
					String prop = field.getAnnotation(JSONCollection.class).mapKeyField();
					Field hisField = null;
					String jprop = "";

					if (!prop.isEmpty())
					{
						hisField = elem.getDeclaredField(prop);
						hisField.setAccessible(true);

						if (hisField.isAnnotationPresent(JSONField.class))
						{
							jprop = hisField.getAnnotation(JSONField.class).name();
						}
					}

					for (int i = 0; i < array.length(); ++i)
					{
						Object ce = array.get(i);
						Object key = null;

						// The first array element that is not an object ends the loop, and the
						// elements after it are ignored.
						if (ce instanceof JSONObject == false)
							break;

						JSONObject jobj = (JSONObject) ce;

						if (o instanceof Map<?, ?>)
						{
							if (field.getAnnotation(JSONCollection.class).tryLoadExists())
							{
								// With tryLoadExists, a matching existing JObject value is
								// reloaded in place. An element without the key field stops the
								// whole loop.
								if (!jprop.isEmpty() && jobj.has(jprop))
								{
									key = jobj.get(jprop);
									@SuppressWarnings("unchecked")
									Map<? super Object, ? super Object> m = (Map<? super Object, ? super Object>) o;

									ce = m.get(key);

									if (ce != null && ce instanceof JObject)
									{
										((JObject)ce).load((JSONObject) jobj);
										continue;
									}
								}
								else
									break;
							}
						}

						ce = null;

						try
						{
							// A public constructor taking exactly the owner's class is tried
							// first, such as for inner classes. A no-argument constructor is the
							// fallback.
							Constructor<?> ctor = elem.getConstructor(v.getClass());
							try { ce = ctor.newInstance(v); } catch (Exception e) { }
						}
						catch (Exception e)
						{
						}

						if (ce == null)
							ce = elem.newInstance();
						
						// Elements that fail to load are left out without failing the owner.
						if (load(ce, jobj))
						{
							if (o instanceof Collection<?>)
							{
								@SuppressWarnings("unchecked")
								Collection<? super Object> col = (Collection<Object>) o;

								col.add(ce);
							}
							else if (o instanceof Map<?, ?>)
							{
								@SuppressWarnings("unchecked")
								Map<? super Object, ? super Object> m =	(Map<? super Object, ? super Object>) o;

								hisField.setAccessible(true);
								key = hisField.get(ce);

								// Map elements whose key field is null are not added.
								if (key != null)
									m.put(key, ce);
							}
						}
					}
				}
				else
				{
					PropertyTransformer<?> t = TransformFactory.getTransformer(field);

					if (field.getType() == byte[].class)
						field.set(v, Base64.decode(json.get(name).toString()));
					else if (t != null) 
						field.set(v, t.transform(json.get(name).toString(), field, v));
					else if (Serializable.class.isAssignableFrom(field.getType()))
					{
						ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(json.getString(name)));
						final Class<?> expected = field.getType();
						// Only the field's own type hierarchy and the basic java.lang, java.util and
						// java.math classes are read; any other class is refused before it is
						// instantiated.
						ObjectInputStream ois = new ObjectInputStream(bis)
						{
							@Override
							protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
							{
								Class<?> c = super.resolveClass(desc);
								Class<?> e = c;
								// Arrays are judged by their innermost component type.
								while (e.isArray())
									e = e.getComponentType();
								if (e.isPrimitive() || expected.isAssignableFrom(e) || e.isAssignableFrom(expected)
										|| e.getName().matches("java\\.(lang|util|math)\\.[^.]+"))
									return c;
								throw new InvalidClassException(desc.getName(), "not expected in a field of type " + expected.getName());
							}
						};

						field.set(v, ois.readObject());

						ois.close();
						bis.close();
					}
					else if (o instanceof JSONable)
					{
						load(o, json.getJSONObject(name));
					}
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				// The first failing field stops loading, and fields set before it keep their new
				// values. onLoad is then not called.
				return false;
			}
		}

		// Runs only when every field loaded without an exception.
		if (v instanceof JObject)
			((JObject)v).onLoad();

		return true;
	}

	/**
	 * Store data to JSON object using an object input.
	 *
	 * @param v
	 * @return
	 */
	public static JObject store(Object v)
	{
		if (v == null)
			return null;

		// Array logic
		if (v instanceof Iterable || v instanceof Map)
		{
			Iterator<?> it;
			JSONArray a = new JSONArray();

			// Only map values are written, so keys are lost. Null elements are skipped.
			if (v instanceof Map)
				it = ((Map<?, ?>)v).values().iterator();
			else
				it = ((Iterable<?>)v).iterator();

			while (it.hasNext())
			{
				Object ce = it.next();

				if (ce != null)
				{
					a.put(store(ce));
				}
			}

			return a;
		}


		buildFieldList(v);

		JSONObject json = new JSONObject();

		for (Field field : getFieldList(v.getClass()))
		{
			try
			{
				JSONField def = field.getAnnotation(JSONField.class);

				// METHOD_NONE excludes the field from storing. The set side is controlled
				// separately.
				if (def.get().equals(METHOD_NONE))
					continue;

				String name;

				if (def.name().isEmpty())
					name = field.getName().replaceFirst("^_", "");
				else
					name = def.name();

				boolean access = field.isAccessible();

				field.setAccessible(true);

				try
				{
					Object o = field.get(v);

					if (!(def.get().isEmpty()))
					{
						Method m = getMethod(v, def.get());

						if (m != null)
						{
							Object r;

							m.setAccessible(true);

							r = m.invoke(v);

							// A null getter result leaves the key out entirely.
							if (r != null)
								json.put(name, r);

							// The finally below still restores the accessible flag on this path.
							continue;
						}

						throw new Exception("Method " + def.get() + " not found");
					}

					if (o != null)
					{

						// Containers and JSONable values are checked before byte[] and
						// serialization, so they nest as JSON rather than Base64.
						if (o instanceof Iterable || o instanceof Map || o instanceof JSONable)
						{
							json.put(name, JObject.store(o));
						}
						else if (field.getType() == byte[].class)
						{
							json.put(name, Base64.encodeBytes((byte[])o));
						}

						else if (o instanceof Externalizable)
						{
							// As DBObject stores it, so that ObjectTransformer reads it back.
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							ObjectOutputStream oos = new ObjectOutputStream(bos);
							((Externalizable) o).writeExternal(oos);
							oos.close();
							json.put(name, Base64.encodeBytes(bos.toByteArray()));
						}
						else if (TransformFactory.getTransformer(field.getType()) != null)
						{
							// The raw object is stored, leaving its conversion to the JSON layer.
							json.put(name, o);
						}
						
						else if (o instanceof Serializable)
						{
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							ObjectOutputStream oos = new ObjectOutputStream(bos);

							oos.writeObject(o);
							oos.close();

							json.put(name, Base64.encodeBytes(bos.toByteArray()));
							bos.close();
						}
					}

				}
				finally
				{
					field.setAccessible(access);
				}
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}

		return json;
	}

	/**
	 * <p>Put a value into the JSONArray at the given index.</p>
	 *
	 * @param idx		index item in the JSON array
	 * @param value		the value to store
	 * @return			return this object in calling this instance.
	 */
	public abstract JObject put(int idx, Object value);

	/**
	 * <p>Retrieve the element in the JSONArray based on index location,
	 * if this JSON array is an array element.</p>
	 *
	 * @param idx
	 * @return
	 */
	public abstract Object get(int idx);

	/**
	 * <p>Return the size of the array.</p>
	 * @return		the length or size of the array
	 */
	public abstract int length();

	/**
	 * <p>Return the string version of the array or object.</p>
	 *
	 * @return		the JSON formatted string of this object
	 */
	public abstract String toString();

	/**
	 * <p>The JSONObject objects with name-value pairs can put their named value
	 * here.</p>
	 *
	 * @param name			name of the stored item
	 * @param object		the value assigned to the name
	 * @return				return this object in calling this instance.
	 */
	public abstract JObject put(String name, Object object);

	/**
	 * Load data using a JSONObject into the class fields using get/set.
	 *
	 * @param json	JSONObject containing mapped data.
	 * @return	true or false on success or fail
	 */
	public boolean load(JSONObject json)
	{
		return load(this, json);
	}

	/**
	 * Load data into the class fields using JSON string.
	 *
	 * @param jString the string containing the JSON data
	 * @return
	 */
	public boolean load(String jString)
	{
		try
		{
			return load(new JSONObject(jString));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Store the data of the object into the current JSONObject.
	 *
	 * @return
	 */
	public JObject store()
	{
		return store(this);
	}

	/**
	 * This method will be called after the Object has been populated
	 * by the load methods.
	 */
	protected void onLoad()
	{ }

	/**
	 * Hook for subclasses related to storing; empty by default.
	 */
	protected void onStore()
	{ }
}
