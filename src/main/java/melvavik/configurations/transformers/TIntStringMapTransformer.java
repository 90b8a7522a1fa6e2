/*
 * Parses text such as "{1=a,2=b}" into a Trove int-to-String map, for example {1→"a", 2→"b"}.
 */
package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.lang.reflect.Field;

public class TIntStringMapTransformer implements PropertyTransformer<TIntObjectMap<String>>
{

	@Override
	public TIntObjectMap<String> transform(String value, Field field, Object fieldOwner) throws TransformationException 
	{
		
		// Braces are optional; each one is stripped only if present.
		if(value.startsWith("{"))
			value = value.substring(1);
		if(value.endsWith("}"))
			value = value.substring(0,value.length() - 1);
		System.out.println("Transform "+value);
		TIntObjectHashMap<String> result = new TIntObjectHashMap<String>();
		String[] v = value.split(",");
		for(String s : v)
		{
			// Each entry splits at "=", and the key goes through Integer.parseInt, so a
			// non-numeric key throws NumberFormatException. A repeated key overwrites the earlier
			// value.
			String[] kv = s.split("=");
			result.put(Integer.parseInt(kv[0]), kv[1]);
		}
		System.out.println(result.size());
		return result;
	}

}
