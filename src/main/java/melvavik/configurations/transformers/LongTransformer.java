package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

public class LongTransformer implements PropertyTransformer<Long>
{
	public static final LongTransformer SHARED_INSTANCE = new LongTransformer();

	@Override
	public Long transform(String value, Field field, Object fieldOwner) throws TransformationException
	{
		try
		{
			return Long.decode(value.trim());
		}
		catch (Exception e)
		{
			throw new TransformationException(e);
		}
	}
}
