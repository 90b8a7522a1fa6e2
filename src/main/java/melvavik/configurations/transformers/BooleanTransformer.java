package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

public class BooleanTransformer implements PropertyTransformer<Boolean>
{
	public static final BooleanTransformer SHARED_INSTANCE = new BooleanTransformer();

	@Override
	public Boolean transform(String value, Field field, Object fieldOwner) throws TransformationException
	{
		try
		{
			if (!value.trim().equalsIgnoreCase("true") && !value.trim().equalsIgnoreCase("false"))
				throw new IllegalArgumentException("Not a boolean: " + value);
			return Boolean.valueOf(value.trim());
		}
		catch (Exception e)
		{
			throw new TransformationException(e);
		}
	}
}
