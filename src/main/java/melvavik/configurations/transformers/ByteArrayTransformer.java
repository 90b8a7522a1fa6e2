package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import melvavik.crypt.Base64;
import java.lang.reflect.Field;

public class ByteArrayTransformer implements PropertyTransformer<byte[]>
{
	@Override
	public byte[] transform(String value, Field field, Object fieldOwner) throws TransformationException
	{
		try
		{
			return Base64.decode(value);
		}
		catch (Exception e)
		{
			throw new TransformationException(e);
		}
	}
}
