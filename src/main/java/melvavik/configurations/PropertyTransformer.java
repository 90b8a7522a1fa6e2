package melvavik.configurations;

import java.lang.reflect.Field;

/**
 * Turns the text of a setting into a value of a field's type.
 */
public interface PropertyTransformer<T>
{
	T transform(String value, Field field, Object fieldOwner) throws TransformationException;
}
