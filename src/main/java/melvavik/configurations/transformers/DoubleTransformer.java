package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

public class DoubleTransformer implements PropertyTransformer<Double>
{
	public static final DoubleTransformer SHARED_INSTANCE = new DoubleTransformer();

	@Override
	public Double transform(String value, Field field, Object fieldOwner) throws TransformationException
	{
		try
		{
			return Double.valueOf(value.trim());
		}
		catch (Exception e)
		{
			throw new TransformationException(e);
		}
	}
}
