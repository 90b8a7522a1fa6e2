package melvavik.utils;

import java.util.Arrays;

public class ArrayUtils
{
	/** A copy of the array with the item appended. */
	public static Object[] add(Object[] array, Object item)
	{
		Object[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = item;
		return result;
	}

	/** The bytes of a followed by the first lenOfB bytes of b. */
	public static byte[] merge(byte[] a, byte[] b, int lenOfB)
	{
		byte[] result = Arrays.copyOf(a, a.length + lenOfB);
		System.arraycopy(b, 0, result, a.length, lenOfB);
		return result;
	}
}
