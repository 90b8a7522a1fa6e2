/*
 * Builds JObject or Externalizable field values from a string. When a field owner is given and the
 * field already holds an object, that object is reused. Otherwise a new instance is made through
 * the no-argument constructor. A JObject loads the text directly, while an Externalizable reads a
 * Base64-decoded object stream.
 */
package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;
import melvavik.crypt.Base64;
import melvavik.json.JObject;

import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;

public class ObjectTransformer implements PropertyTransformer<Object>
{
	public static final ObjectTransformer SHARED_INSTANCE = new ObjectTransformer();
	

	/**
	 * Private, so SHARED_INSTANCE is the only instance.
	 */
	private ObjectTransformer()
	{
		
	}
	
	@Override
	public Object transform(String value, Field field, Object fieldOwner) throws TransformationException 
	{
		Class<?> clazz = field.getType();
		try
		{
			if(JObject.class.isAssignableFrom(clazz))
			{
				JObject o = null;
				if(fieldOwner != null)
					o = (JObject) field.get(fieldOwner);
				// newInstance needs an accessible no-argument constructor; its failure is wrapped
				// below.
				if(o == null)
					o = (JObject) clazz.newInstance();
				o.load(value);
				return o;
			}
			else if(Externalizable.class.isAssignableFrom(clazz))
			{
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value)));
				Externalizable o = null;
				try
				{
					if(fieldOwner != null)
						o = (Externalizable) field.get(fieldOwner);
					if(o == null)
						o = (Externalizable) clazz.newInstance();
					// The stream is closed in finally even when readExternal throws.
					o.readExternal(ois);
				}
				finally
				{
					ois.close();
				}
				return o;
			}
		}
		catch(Exception e)
		{
			throw new TransformationException(e);
		}
		
		// Reached when the type is neither JObject nor Externalizable.
		return null;
	}
	
	
	
}
