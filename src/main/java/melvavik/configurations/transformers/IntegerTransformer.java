package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

public class IntegerTransformer implements PropertyTransformer<Integer>
{
	public static final IntegerTransformer SHARED_INSTANCE = new IntegerTransformer();

	@Override
	public Integer transform(String value, Field field, Object fieldOwner) throws TransformationException
	{
		try
		{
			return Integer.decode(value.trim());
		}
		catch (Exception e)
		{
			throw new TransformationException(e);
		}
	}
}
