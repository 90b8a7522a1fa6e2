package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import melvavik.json.JSONArray;

import java.lang.reflect.Field;

public class StringArrayTransformer implements PropertyTransformer<String[]>
{
	public static final StringArrayTransformer SHARED_INSTANCE = new StringArrayTransformer();

	@Override
	public String[] transform(String value, Field field, Object fieldOwner) throws TransformationException
	{
		try
		{
			return items(value);
		}
		catch (Exception e)
		{
			throw new TransformationException(e);
		}
	}

	/**
	 * The items of a list written either as a JSON array or as comma-separated text.
	 */
	static String[] items(String value)
	{
		if (value.trim().startsWith("["))
		{
			JSONArray a = new JSONArray(value);
			String[] result = new String[a.length()];
			for (int i = 0; i < result.length; i++)
				result[i] = a.get(i) == null ? null : a.getString(i);
			return result;
		}
		return value.isEmpty() ? new String[0] : value.split(",");
	}
}
