package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

public class ClassTransformer implements PropertyTransformer<Class<?>>
{
	public static final ClassTransformer SHARED_INSTANCE = new ClassTransformer();

	@Override
	public Class<?> transform(String value, Field field, Object fieldOwner) throws TransformationException
	{
		try
		{
			return Class.forName(value.trim());
		}
		catch (Exception e)
		{
			throw new TransformationException(e);
		}
	}
}
