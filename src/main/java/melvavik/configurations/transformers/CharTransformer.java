package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

public class CharTransformer implements PropertyTransformer<Character>
{
	public static final CharTransformer SHARED_INSTANCE = new CharTransformer();

	@Override
	public Character transform(String value, Field field, Object fieldOwner) throws TransformationException
	{
		try
		{
			if (value.length() != 1)
				throw new IllegalArgumentException("Not a character: " + value);
			return value.charAt(0);
		}
		catch (Exception e)
		{
			throw new TransformationException(e);
		}
	}
}
