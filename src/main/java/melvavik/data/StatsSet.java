package melvavik.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of named values, such as the key columns of a row.
 */
public class StatsSet
{
	private final Map<String, Object> _set = new LinkedHashMap<String, Object>();

	public Map<String, Object> getSet()
	{
		return _set;
	}

	public String getString(String key)
	{
		Object v = _set.get(key);
		return v == null ? null : v.toString();
	}
}
