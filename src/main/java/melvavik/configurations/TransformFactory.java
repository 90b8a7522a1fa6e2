/*
 * Supplies the PropertyTransformer that turns a configuration string into a value of a given Java
 * type. Primitive and boxed types, String, enums, File, InetSocketAddress and its subtypes, and
 * Class are matched by fixed checks. Any other type is looked up in a static registry, first by
 * its exact class and then by any registered supertype. The static block fills the registry, and
 * registerTransformer can add more entries. XMLConfig asks for a transformer per reflected field
 * and passes the raw attribute text to it.
 */
package melvavik.configurations;

import melvavik.configurations.transformers.BooleanTransformer;
import melvavik.configurations.transformers.ByteArrayTransformer;
import melvavik.configurations.transformers.ByteTransformer;
import melvavik.configurations.transformers.CharTransformer;
import melvavik.configurations.transformers.ClassTransformer;
import melvavik.configurations.transformers.DoubleTransformer;
import melvavik.configurations.transformers.EnumTransformer;
import melvavik.configurations.transformers.FileTransformer;
import melvavik.configurations.transformers.FloatArrayTransformer;
import melvavik.configurations.transformers.FloatTransformer;
import melvavik.configurations.transformers.InetSocketAddressTransformer;
import melvavik.configurations.transformers.IntArrayTransformer;
import melvavik.configurations.transformers.IntegerTransformer;
import melvavik.configurations.transformers.LongTransformer;
import melvavik.configurations.transformers.ObjectTransformer;
import melvavik.configurations.transformers.ShortTransformer;
import melvavik.configurations.transformers.StringArrayTransformer;
import melvavik.configurations.transformers.StringTransformer;
import melvavik.configurations.transformers.TIntStringMapTransformer;
import melvavik.json.JObject;

import gnu.trove.map.TIntObjectMap;

import java.io.Externalizable;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class TransformFactory
{
	/**
	 * Registry keyed by the target class. A second registration for the same class replaces the
	 * first. HashMap iteration order is unspecified, so if several registered supertypes match,
	 * which one wins is not fixed.
	 */
	private static Map<Class<?>, PropertyTransformer<?>> _transformers = new HashMap<Class<?>, PropertyTransformer<?>>();
	
	static
	{
		registerTransformer(String[].class,StringArrayTransformer.SHARED_INSTANCE);
		registerTransformer(int[].class,IntArrayTransformer.SHARED_INSTANCE);
		registerTransformer(float[].class,FloatArrayTransformer.SHARED_INSTANCE);
		// Constructing the Trove-backed transformer throws NoClassDefFoundError when Trove is
		// absent at runtime. Catching it lets the registrations after it still run.
		try
		{
			registerTransformer(TIntObjectMap.class,new TIntStringMapTransformer());	
		}
		catch(NoClassDefFoundError e)
		{
			//not supported
		}
		registerTransformer(byte[].class,new ByteArrayTransformer());
		registerTransformer(JObject.class,ObjectTransformer.SHARED_INSTANCE);
		// An interface key, so concrete Externalizable classes are only found through the
		// supertype loop below.
		registerTransformer(Externalizable.class,ObjectTransformer.SHARED_INSTANCE);
	}
	
	public static PropertyTransformer<?> getTransformer(Field f)
	{
		return getTransformer(f.getType());
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static PropertyTransformer<?> getTransformer(Class<?> clazzToTransform)
	{
		if(clazzToTransform == Boolean.class || clazzToTransform == boolean.class)
			return BooleanTransformer.SHARED_INSTANCE;
		if(clazzToTransform == Byte.class || clazzToTransform == byte.class)
			return ByteTransformer.SHARED_INSTANCE;
		if(clazzToTransform == Character.class || clazzToTransform == char.class)
			return CharTransformer.SHARED_INSTANCE;
		if(clazzToTransform == Double.class || clazzToTransform == double.class)
			return DoubleTransformer.SHARED_INSTANCE;
		if(clazzToTransform == Float.class || clazzToTransform == float.class)
			return FloatTransformer.SHARED_INSTANCE;
		if(clazzToTransform == Integer.class || clazzToTransform == int.class)
			return IntegerTransformer.SHARED_INSTANCE;
		if(clazzToTransform == Long.class || clazzToTransform == long.class)
			return LongTransformer.SHARED_INSTANCE;
		if(clazzToTransform == Short.class || clazzToTransform == short.class)
			return ShortTransformer.SHARED_INSTANCE;
		if(clazzToTransform == String.class)
			return StringTransformer.SHARED_INSTANCE;
		if(clazzToTransform.isEnum())
			return EnumTransformer.SHARED_INSTANCE;
		if(clazzToTransform == File.class)
			return FileTransformer.SHARED_INSTANCE;
		// isAssignableFrom also accepts subclasses of InetSocketAddress, unlike the exact ==
		// checks above.
		if(InetSocketAddress.class.isAssignableFrom(clazzToTransform))
			return InetSocketAddressTransformer.SHARED_INSTANCE;
		if(clazzToTransform == Class.class)
			return ClassTransformer.SHARED_INSTANCE;
		if(_transformers.containsKey(clazzToTransform))
			return _transformers.get(clazzToTransform);

			// fall back to a registered supertype
			for(Class<?> clazz : _transformers.keySet())
			{
				// For example, a class implementing Externalizable misses the exact lookup, then
				// matches the Externalizable.class key here and gets ObjectTransformer.
				if(clazz.isAssignableFrom(clazzToTransform))
					return _transformers.get(clazz);
			}
		// No match gives null, and XMLConfig logs an error for that field.
		return null;
	}
	
	public static void registerTransformer(Class<?> clazz, PropertyTransformer<?> transformer)
	{
		_transformers.put(clazz, transformer);
	}
}
