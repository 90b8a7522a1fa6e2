package melvavik.utils;

import java.lang.reflect.Method;

public class JarUtils
{
	/**
	 * The first method of that name declared by the class or one of its superclasses, or null.
	 */
	public static Method getMethod(Class<?> cls, String name)
	{
		for (Class<?> c = cls; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name))
					return m;
		return null;
	}
}
