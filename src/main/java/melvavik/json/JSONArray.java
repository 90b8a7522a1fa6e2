package melvavik.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array.
 */
public class JSONArray extends JObject
{
	private final List<Object> _list = new ArrayList<Object>();

	public JSONArray()
	{
	}

	public JSONArray(String text)
	{
		JSONObject.Parser p = new JSONObject.Parser(text);
		Object v = p.value();
		p.end();
		if (!(v instanceof JSONArray))
			throw new JSONException("Not a JSON array: " + text);
		_list.addAll(((JSONArray) v)._list);
	}

	public JSONArray put(Object value)
	{
		_list.add(value);
		return this;
	}

	@Override
	public JSONArray put(int idx, Object value)
	{
		if (idx < 0)
			throw new JSONException("Index " + idx + " out of range");
		while (_list.size() <= idx)
			_list.add(null);
		_list.set(idx, value);
		return this;
	}

	@Override
	public JObject put(String name, Object object)
	{
		throw new JSONException("A JSONArray has no names");
	}

	@Override
	public Object get(int idx)
	{
		if (idx < 0 || idx >= _list.size())
			throw new JSONException("Index " + idx + " out of range");
		return _list.get(idx);
	}

	@Override
	public int length()
	{
		return _list.size();
	}

	public JSONObject getJSONObject(int idx)
	{
		Object v = get(idx);
		if (v instanceof JSONObject)
			return (JSONObject) v;
		throw new JSONException("Item " + idx + " is not a JSONObject");
	}

	public String getString(int idx)
	{
		return JSONObject.toText(get(idx), idx);
	}

	/**
	 * Converts item idx to the given parameter type of a reflective call.
	 */
	public Object pack(int idx, Class<?> type)
	{
		Object v = get(idx);
		if (type == int.class || type == Integer.class)
			return JSONObject.toNumber(v, idx).intValue();
		if (type == long.class || type == Long.class)
			return JSONObject.toNumber(v, idx).longValue();
		if (type == double.class || type == Double.class)
			return JSONObject.toNumber(v, idx).doubleValue();
		if (type == float.class || type == Float.class)
			return JSONObject.toNumber(v, idx).floatValue();
		if (type == short.class || type == Short.class)
			return JSONObject.toNumber(v, idx).shortValue();
		if (type == byte.class || type == Byte.class)
			return JSONObject.toNumber(v, idx).byteValue();
		if (type == boolean.class || type == Boolean.class)
			return JSONObject.toBoolean(v, idx);
		if (type == char.class || type == Character.class)
		{
			String s = JSONObject.toText(v, idx);
			if (s.length() != 1)
				throw new JSONException("Item " + idx + " is not a character");
			return s.charAt(0);
		}
		if (type == String.class)
			return v == null ? null : JSONObject.toText(v, idx);
		if (v == null || type.isInstance(v))
			return v;
		throw new JSONException("Item " + idx + " is not a " + type.getName());
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < _list.size(); i++)
		{
			if (i > 0)
				sb.append(',');
			JSONObject.write(_list.get(i), sb);
		}
		return sb.append(']').toString();
	}
}
