package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.io.File;
import java.lang.reflect.Field;

public class FileTransformer implements PropertyTransformer<File>
{
	public static final FileTransformer SHARED_INSTANCE = new FileTransformer();

	@Override
	public File transform(String value, Field field, Object fieldOwner) throws TransformationException
	{
		try
		{
			return new File(value);
		}
		catch (Exception e)
		{
			throw new TransformationException(e);
		}
	}
}
