package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

public class IntArrayTransformer implements PropertyTransformer<int[]>
{
	public static final IntArrayTransformer SHARED_INSTANCE = new IntArrayTransformer();

	@Override
	public int[] transform(String value, Field field, Object fieldOwner) throws TransformationException
	{
		try
		{
			String[] items = StringArrayTransformer.items(value);
			int[] result = new int[items.length];
			for (int i = 0; i < items.length; i++)
				result[i] = Integer.decode(items[i].trim());
			return result;
		}
		catch (Exception e)
		{
			throw new TransformationException(e);
		}
	}
}
