package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

public class ShortTransformer implements PropertyTransformer<Short>
{
	public static final ShortTransformer SHARED_INSTANCE = new ShortTransformer();

	@Override
	public Short transform(String value, Field field, Object fieldOwner) throws TransformationException
	{
		try
		{
			return Short.decode(value.trim());
		}
		catch (Exception e)
		{
			throw new TransformationException(e);
		}
	}
}
