package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

public class ByteTransformer implements PropertyTransformer<Byte>
{
	public static final ByteTransformer SHARED_INSTANCE = new ByteTransformer();

	@Override
	public Byte transform(String value, Field field, Object fieldOwner) throws TransformationException
	{
		try
		{
			return Byte.decode(value.trim());
		}
		catch (Exception e)
		{
			throw new TransformationException(e);
		}
	}
}
