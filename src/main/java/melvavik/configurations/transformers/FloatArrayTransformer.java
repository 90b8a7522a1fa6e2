package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

public class FloatArrayTransformer implements PropertyTransformer<float[]>
{
	public static final FloatArrayTransformer SHARED_INSTANCE = new FloatArrayTransformer();

	@Override
	public float[] transform(String value, Field field, Object fieldOwner) throws TransformationException
	{
		try
		{
			String[] items = StringArrayTransformer.items(value);
			float[] result = new float[items.length];
			for (int i = 0; i < items.length; i++)
				result[i] = Float.parseFloat(items[i].trim());
			return result;
		}
		catch (Exception e)
		{
			throw new TransformationException(e);
		}
	}
}
