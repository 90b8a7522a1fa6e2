package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

public class StringTransformer implements PropertyTransformer<String>
{
	public static final StringTransformer SHARED_INSTANCE = new StringTransformer();

	@Override
	public String transform(String value, Field field, Object fieldOwner) throws TransformationException
	{
		try
		{
			return value;
		}
		catch (Exception e)
		{
			throw new TransformationException(e);
		}
	}
}
