package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

public class FloatTransformer implements PropertyTransformer<Float>
{
	public static final FloatTransformer SHARED_INSTANCE = new FloatTransformer();

	@Override
	public Float transform(String value, Field field, Object fieldOwner) throws TransformationException
	{
		try
		{
			return Float.valueOf(value.trim());
		}
		catch (Exception e)
		{
			throw new TransformationException(e);
		}
	}
}
