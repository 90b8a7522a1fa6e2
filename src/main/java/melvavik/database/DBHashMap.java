/*
 * A collection of DBObjects keyed by each element's hashCode in a Trove int map, which can
 * optionally be synchronized. add, contains and remove all use hashCode as the key, so two
 * elements with equal hash codes replace each other, and element equality is never consulted.
 * Removing an element through any path also calls its own remove(). Iteration works on a snapshot
 * of the keys and skips entries removed since the snapshot was taken.
 */
package melvavik.database;

import melvavik.logger.Logger;

import gnu.trove.TCollections;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TObjectProcedure;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class DBHashMap<E extends DBObject> implements IStoreable, Collection<E>
{
	protected static Logger _log = Logger.getLogger(DatabaseFactory.class);
	private TIntObjectMap<E> _map;
	private Class<E> _instanceClass;

	public DBHashMap()
	{
		this(false);
	}

	/**
	 * With shared set, the map is wrapped for synchronized access. The iterator also holds the
	 * map's monitor while it copies keys.
	 */
	public DBHashMap(boolean shared)
	{
		_map = new TIntObjectHashMap<E>();
		if (shared)
			_map = TCollections.synchronizedMap(_map);
	}

	/**
	 * The supplied map is used as is, so the caller decides whether it is synchronized.
	 */
	public DBHashMap(TIntObjectMap<E> holder)
	{
		_map = holder;
	}

	public DBHashMap(TIntObjectMap<E> holder, Class<E> clazz)
	{
		_map = holder;
		_instanceClass = clazz;
	}

	public DBHashMap(Class<E> clazz)
	{
		this(clazz, false);
	}

	public DBHashMap(Class<E> clazz, boolean shared)
	{
		this(shared);
		_instanceClass = clazz;
	}

	@Override
	public boolean store(Connection con)
	{
		for (E e : this)
			e.store(con);
		return true;
	}

	@Override
	public boolean remove(Connection con)
	{
		for (E e : this)
			e.remove(con);
		_map.clear();
		return true;
	}

	@Override
	public boolean load(ResultSet rs)
	{
		try
		{
			do
			{
				E o;
				if (_instanceClass != null)
					o = _instanceClass.newInstance();
				else
					o = constructElement(rs);

				// Each element is keyed by its hashCode after load, so that value must stay stable
				// while the element is in the map.
				if (o != null && o.load(rs))
					put(o.hashCode(), o);
			}
			while (rs.next());
			return true;
		}
		catch (Exception e)
		{
			_log.error("Error loading " + getClass().getName() + ":", e);
			return false;
		}
	}

	/**
	 * A replaced element is returned but is not removed from the database.
	 */
	public E put(int key, E value)
	{
		return _map.put(key, value);
	}

	public E remove(int key)
	{
		// A missing key returns null and triggers no removal.
		E result = _map.remove(key);
		if (result != null)
			result.remove();

		return result;
	}

	public E remove(E key)
	{
		if (key == null)
			return null;

		return remove(key.hashCode());
	}

	@Override
	public void clear()
	{
		try
		{
			Connection con = DatabaseFactory.getBaseFactory().getConnection();
			try { remove(con); } finally {con.close();}
		}
		catch (SQLException e)
		{
			_log.error("Error clearing " + getClass().getName() + ":", e);
		}
	}

	protected E constructElement(ResultSet rs)
	{
		return null;
	}

	@Override
	public boolean add(E o)
	{
        if (o == null)
			return false;

		// The return value is false when an entry with the same hash code already existed, but the
		// new element still replaces it.
		return put(o.hashCode(), o) == null;
	}

	public E get(int key)
	{
		return _map.get(key);
	}

	public boolean containsKey(int key)
	{
		return _map.containsKey(key);
	}

	@Override
	public Iterator<E> iterator()
	{
		return new MapIterator();
	}

	public void forEachValue(TObjectProcedure<E> functor)
	{
		_map.forEachValue(functor);
	}

	@Override
	public int size()
	{
		return _map.size();
	}

	@Override
	public boolean isEmpty()
	{
		return _map.isEmpty();
	}

	@Override
	public boolean contains(Object o)
	{
		if (o == null)
			return false;

		return _map.containsKey(o.hashCode());
	}

	@Override
	public Object[] toArray()
	{
		return _map.valueCollection().toArray();
	}

	@Override
	public <T> T[] toArray(T[] a)
	{
		return _map.valueCollection().toArray(a);
	}

	@Override
	public boolean remove(Object o)
	{
		if (o == null)
			return false;

		return remove(o.hashCode()) != null;
	}

	@Override
	public boolean containsAll(Collection<?> c)
	{
		for (Object o : c)
		{
			if (!contains(o))
				return false;
		}
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends E> c)
	{
		// Always returns true, even when every element replaced an existing one.
		for (E o : c)
			add(o);

		return true;
	}

	@Override
	public boolean removeAll(Collection<?> c)
	{
		for (Object o : c)
			remove(o);

		return true;
	}

	@Override
	public boolean retainAll(Collection<?> c)
	{
		// Does nothing and reports no change.
		return false;
	}

	private class MapIterator implements Iterator<E>
	{
		private int _index = -1;
		private int[] _keys;

		private MapIterator()
		{
			synchronized (_map)
			{
				// Keys are copied once, so later puts are not seen by this iterator, and later
				// removals are skipped.
				_keys = Arrays.copyOf(_map.keys(), _map.keys().length);
			} 
		}

		@Override
		public boolean hasNext()
		{
			return getNextIndex() < _keys.length;
		}

		@Override
		public E next()
		{
			_index = getNextIndex();
			// Past the end this returns null instead of throwing.
			if (_index < _keys.length)
				return get(_keys[_index]);

			return null;
		}

		@Override
		public void remove()
		{
			if (_index < 0 || _index > _keys.length)
				return;

			// Goes through the map's remove, so the element's own remove() runs as well.
			DBHashMap.this.remove(_keys[_index]);
		}

		/**
		 * Scans forward from the current index for a key that is still present, and returns length
		 * + 1 when none is left. For example, with keys [5, 9, 12], _index 0 and key 9 removed,
		 * index 1 is skipped and 2 is returned.
		 */
		private int getNextIndex()
		{
			int idx = _index;
			do
			{
				idx++;
				if (idx >= _keys.length)
					return _keys.length + 1;
			}
			while (!containsKey(_keys[idx]));

			return idx;
		}
	}
}
