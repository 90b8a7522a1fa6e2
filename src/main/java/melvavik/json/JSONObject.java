package melvavik.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object that keeps its keys in insertion order.
 */
public class JSONObject extends JObject
{
	private final Map<String, Object> _map = new LinkedHashMap<String, Object>();

	public JSONObject()
	{
	}

	public JSONObject(String text)
	{
		Parser p = new Parser(text);
		Object v = p.value();
		p.end();
		if (!(v instanceof JSONObject))
			throw new JSONException("Not a JSON object: " + text);
		_map.putAll(((JSONObject) v)._map);
	}

	@Override
	public JSONObject put(String name, Object value)
	{
		if (name == null)
			throw new JSONException("Null key");
		_map.put(name, value);
		return this;
	}

	@Override
	public JObject put(int idx, Object value)
	{
		return put(getKeyAt(idx), value);
	}

	public boolean has(String name)
	{
		return _map.containsKey(name);
	}

	public Object get(String name)
	{
		if (!_map.containsKey(name))
			throw new JSONException("No value for " + name);
		return _map.get(name);
	}

	@Override
	public Object get(int idx)
	{
		return get(getKeyAt(idx));
	}

	public String getKeyAt(int idx)
	{
		if (idx < 0 || idx >= _map.size())
			throw new JSONException("Index " + idx + " out of range");
		return new ArrayList<String>(_map.keySet()).get(idx);
	}

	@Override
	public int length()
	{
		return _map.size();
	}

	public int getInt(String name)
	{
		return toNumber(get(name), name).intValue();
	}

	public long getLong(String name)
	{
		return toNumber(get(name), name).longValue();
	}

	public double getDouble(String name)
	{
		return toNumber(get(name), name).doubleValue();
	}

	public boolean getBoolean(String name)
	{
		return toBoolean(get(name), name);
	}

	public String getString(String name)
	{
		return toText(get(name), name);
	}

	public JSONArray getJSONArray(String name)
	{
		Object v = get(name);
		if (v instanceof JSONArray)
			return (JSONArray) v;
		throw new JSONException(name + " is not a JSONArray");
	}

	public JSONObject getJSONObject(String name)
	{
		Object v = get(name);
		if (v instanceof JSONObject)
			return (JSONObject) v;
		throw new JSONException(name + " is not a JSONObject");
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : _map.entrySet())
		{
			if (sb.length() > 1)
				sb.append(',');
			quote(e.getKey(), sb);
			sb.append(':');
			write(e.getValue(), sb);
		}
		return sb.append('}').toString();
	}

	static Number toNumber(Object v, Object name)
	{
		if (v instanceof Number)
			return (Number) v;
		try
		{
			if (v instanceof String)
				return Double.valueOf((String) v);
		}
		catch (NumberFormatException e)
		{
			// reported below
		}
		throw new JSONException(name + " is not a number");
	}

	static boolean toBoolean(Object v, Object name)
	{
		if (v instanceof Boolean)
			return (Boolean) v;
		if ("true".equalsIgnoreCase(String.valueOf(v)) || "false".equalsIgnoreCase(String.valueOf(v)))
			return Boolean.parseBoolean(String.valueOf(v));
		throw new JSONException(name + " is not a boolean");
	}

	static String toText(Object v, Object name)
	{
		if (v == null)
			throw new JSONException(name + " is null");
		return v instanceof String ? (String) v : text(v);
	}

	/** The plain text of a value as it is written into JSON, without quotes. */
	private static String text(Object v)
	{
		if (v instanceof Enum)
			return ((Enum<?>) v).name();
		if (v instanceof Class)
			return ((Class<?>) v).getName();
		return v.toString();
	}

	static void write(Object v, StringBuilder sb)
	{
		if (v == null)
			sb.append("null");
		else if (v instanceof JObject || v instanceof Boolean)
			sb.append(v.toString());
		else if (v instanceof Number)
		{
			double d = ((Number) v).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				quote(v.toString(), sb);
			else
				sb.append(v.toString());
		}
		else if (v.getClass().isArray())
		{
			sb.append('[');
			for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++)
			{
				if (i > 0)
					sb.append(',');
				write(java.lang.reflect.Array.get(v, i), sb);
			}
			sb.append(']');
		}
		else
			quote(text(v), sb);
	}

	static void quote(String s, StringBuilder sb)
	{
		sb.append('"');
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			default:
				if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		sb.append('"');
	}

	/** Reads JSON text into JSONObject, JSONArray, String, Integer, Long, Double, Boolean and null. */
	static class Parser
	{
		private final String _s;
		private int _pos;

		Parser(String s)
		{
			if (s == null)
				throw new JSONException("Null text");
			_s = s;
		}

		void end()
		{
			skip();
			if (_pos < _s.length())
				throw error("Unexpected text");
		}

		private JSONException error(String what)
		{
			return new JSONException(what + " at " + _pos);
		}

		private void skip()
		{
			while (_pos < _s.length() && Character.isWhitespace(_s.charAt(_pos)))
				_pos++;
		}

		private char next()
		{
			skip();
			if (_pos >= _s.length())
				throw error("Unexpected end");
			return _s.charAt(_pos++);
		}

		private void expect(char c)
		{
			if (next() != c)
				throw error("Expected '" + c + "'");
		}

		Object value()
		{
			char c = next();
			switch (c)
			{
			case '{':
				JSONObject o = new JSONObject();
				skip();
				if (_pos < _s.length() && _s.charAt(_pos) == '}')
				{
					_pos++;
					return o;
				}
				do
				{
					if (next() != '"')
						throw error("Expected a key");
					String key = string();
					expect(':');
					o.put(key, value());
				}
				while (separator('}'));
				return o;
			case '[':
				JSONArray a = new JSONArray();
				skip();
				if (_pos < _s.length() && _s.charAt(_pos) == ']')
				{
					_pos++;
					return a;
				}
				do
					a.put(value());
				while (separator(']'));
				return a;
			case '"':
				return string();
			default:
				_pos--;
				return literal();
			}
		}

		private boolean separator(char close)
		{
			char c = next();
			if (c == ',')
				return true;
			if (c == close)
				return false;
			throw error("Expected ',' or '" + close + "'");
		}

		private String string()
		{
			StringBuilder sb = new StringBuilder();
			while (true)
			{
				if (_pos >= _s.length())
					throw error("Unterminated string");
				char c = _s.charAt(_pos++);
				if (c == '"')
					return sb.toString();
				if (c != '\\')
				{
					sb.append(c);
					continue;
				}
				if (_pos >= _s.length())
					throw error("Unterminated string");
				c = _s.charAt(_pos++);
				switch (c)
				{
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					if (_pos + 4 > _s.length())
						throw error("Bad escape");
					try
					{
						sb.append((char) Integer.parseInt(_s.substring(_pos, _pos + 4), 16));
					}
					catch (NumberFormatException e)
					{
						throw error("Bad escape");
					}
					_pos += 4;
					break;
				default:
					sb.append(c);
				}
			}
		}

		private Object literal()
		{
			int start = _pos;
			while (_pos < _s.length() && ",:]}\" \t\r\n".indexOf(_s.charAt(_pos)) < 0)
				_pos++;
			String t = _s.substring(start, _pos);
			if (t.equals("true"))
				return Boolean.TRUE;
			if (t.equals("false"))
				return Boolean.FALSE;
			if (t.equals("null"))
				return null;
			try
			{
				if (t.matches("-?\\d+"))
				{
					long l = Long.parseLong(t);
					if (l == (int) l)
						return (int) l;
					return l;
				}
				if (t.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?"))
					return Double.valueOf(t);
			}
			catch (NumberFormatException e)
			{
				// reported below
			}
			throw error("Bad value '" + t + "'");
		}
	}
}
