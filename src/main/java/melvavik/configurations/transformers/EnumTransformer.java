/*
 * Converts a string to a constant of the field's enum type. It first reads the string as an
 * ordinal and then matches it against constant names, ignoring case.
 */
package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import java.lang.reflect.Field;

public class EnumTransformer implements PropertyTransformer<Enum<?>> 
{
	public static final EnumTransformer SHARED_INSTANCE = new EnumTransformer();
	
	@Override
	@SuppressWarnings({"rawtypes","unchecked"})
	public Enum<?> transform(String value, Field field, Object fieldOwner)
			throws TransformationException 
	{
		Class<? extends Enum> clazz = (Class<? extends Enum>) field.getType();
		try
		{
			try 
			{
				// For example, "1" returns the second constant. An out-of-range number falls
				// through to the name match, finds nothing and returns null.
				int val = Integer.parseInt(value);
				for(Enum<?> e : clazz.getEnumConstants())
				{
					if(e.ordinal() == val)
						return e;
				}
			} 
			catch (NumberFormatException e) 
			{
				// not an ordinal, match by name below
			}
			for(Enum<?> e : clazz.getEnumConstants())
			{
				// Case-insensitive, so "red" matches RED.
				if(e.name().toUpperCase().equals(value.toUpperCase()))
					return e;
			}
			return null;
		}
		catch(Exception e)
		{
			// A null value gets here because value.toUpperCase() throws after parseInt rejects it.
			throw new TransformationException(e);
		}
	}

}
