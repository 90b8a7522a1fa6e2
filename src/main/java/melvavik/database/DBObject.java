/*
 * Maps annotated subclass fields to rows of a relational table through reflection and JDBC,
 * building the SQL text at run time. On first use for a class, buildWrappers collects one wrapper
 * per annotated field and caches the list, with superclass fields placed before subclass fields.
 * load, store and remove then walk that list to read columns, bind parameters or reach nested
 * objects. Plain columns go into the object's own row, while local and linked objects are loaded
 * from the same result set or from a separate query and are stored after the row. Tables marked
 * lazyWrite queue their writes and removals in shared static sets until flush runs them on one
 * connection.
 */
package melvavik.database;

import melvavik.annotations.DBField;
import melvavik.annotations.DBIdField;
import melvavik.annotations.DBLinkedObject;
import melvavik.annotations.DBLocalObject;
import melvavik.annotations.DBTable;
import melvavik.configurations.TransformFactory;
import melvavik.crypt.Base64;
import melvavik.data.StatsSet;
import melvavik.json.JObject;
import melvavik.logger.Logger;
import melvavik.utils.JarUtils;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides attributes and functions to store an java object in a given table
 * 
 */
public abstract class DBObject
{
	/**
	 * Load order for db objects - at end
	 */
	public static final int LOAD_ORDER_LAST = -1;

	/**
	 * Default load order value for db objects
	 */
	public static final int LOAD_ORDER_DEFAULT = 0;

	protected static Logger _log = Logger.getLogger(DatabaseFactory.class);

	/**
	 * Per-class cache of field wrappers, filled once by buildWrappers, which holds the class lock
	 * while it reads or fills the caches. Order matters: load() sets
	 * fields in this order and store() binds parameters in this order, so the INSERT/UPDATE
	 * placeholders always line up with the values.
	 */
	private static Map<Class<? extends DBObject>, LinkedList<IDBFieldWrapper>> _wrappers = new HashMap<Class<? extends DBObject>, LinkedList<IDBFieldWrapper>>();
	/**
	 * Id-field wrappers per class, a subset of the same wrapper objects held in _wrappers. A field
	 * counts only if it carries both DBField and DBIdField, and these columns form the WHERE
	 * clause of UPDATE and DELETE.
	 */
	private static Map<Class<? extends DBObject>, Collection<DBFieldWrapper>> _idFields = new HashMap<Class<? extends DBObject>, Collection<DBFieldWrapper>>();
	/**
	 * Objects whose store() was deferred. Each entry is written by flush, and is dropped by
	 * store(con), remove or remove(con). These are synchronized sets, so single calls are atomic,
	 * but iterating one needs the set's own lock, which flush takes.
	 */
	private static Set<DBObject> _lazyWrite = Collections.synchronizedSet(new HashSet<DBObject>());
	/**
	 * Objects whose removal was deferred. Only remove() adds to this set, and remove(con) and
	 * flush take entries out.
	 */
	private static Set<DBObject> _lazyRemove = Collections.synchronizedSet(new HashSet<DBObject>());
	/**
	 * Table name override. When set, it wins over the DBTable name, which lets
	 * LocalDBObjectWrapper point an embedded object at its owner's table.
	 */
	private String _table;
	/**
	 * Chooses UPDATE over INSERT in store, and decides whether remove issues a DELETE. It is set
	 * by a successful load or store and cleared by a successful delete.
	 */
	private boolean _existInDB = false;
	private boolean _isLazyWrite = false;

	/**
	 * Returns the id-field list for the object's class, building both caches first if needed. It
	 * is synchronized on the class lock, like buildWrappers.
	 */
	private static synchronized Collection<DBFieldWrapper> buildIdFields(DBObject obj)
	{
		buildWrappers(obj);
		return _idFields.get(obj.getClass());
	}

	/**
	 * Builds or returns the cached wrapper list for obj's class by walking from the concrete class
	 * up to DBObject. For each class, normal-order wrappers are pushed to the front in their
	 * getDeclaredFields order, so superclass fields end up before subclass fields, while
	 * LOAD_ORDER_LAST wrappers are appended behind everything. Example: B extends A, A declares a1
	 * and a2, and B declares b1 and last-order b2; after B the list is b1, b2, and after A it is
	 * a1, a2, b1, b2. Only the value -1 is special; other order values do not sort.
	 */
	private static synchronized Collection<IDBFieldWrapper> buildWrappers(DBObject obj)
	{
		Collection<DBFieldWrapper> collection = _idFields.get(obj.getClass());

		LinkedList<IDBFieldWrapper> result = _wrappers.get(obj.getClass());
		if (result == null)
		{
			result = new LinkedList<DBObject.IDBFieldWrapper>();
			// The empty lists are cached before they are filled, but the method holds the class
			// lock throughout, so no other caller sees them half-built.
			_wrappers.put(obj.getClass(), result);
			Collection<DBFieldWrapper> idFields = new ArrayList<DBObject.DBFieldWrapper>();
			_idFields.put(obj.getClass(), idFields);

			Class<?> cl = obj.getClass();	

			while (cl != DBObject.class)
			{
				List<IDBFieldWrapper> wc = new ArrayList<DBObject.IDBFieldWrapper>();

				for (Field f : cl.getDeclaredFields())
				{
					if (f.isAnnotationPresent(DBField.class))
					{
						// Setter and getter lookup happens here, against obj's class, once per
						// class.
						DBFieldWrapper w = new DBFieldWrapper(f, obj);

						if (f.getAnnotation(DBField.class).order() == DBObject.LOAD_ORDER_LAST)
							result.addLast(w);
						else
							wc.add(w);

						// An id field is also an ordinary column, so it stays in the main list and
						// is written by INSERT and UPDATE unless it is marked readOnly.
						if (f.isAnnotationPresent(DBIdField.class))
							idFields.add(w);

					}
					else if (f.isAnnotationPresent(DBLocalObject.class))
					{
						LocalDBObjectWrapper w = new LocalDBObjectWrapper(f, obj);
						
						if (f.getAnnotation(DBLocalObject.class).order() == DBObject.LOAD_ORDER_LAST)
							result.addLast(w);
						else
							wc.add(w);
						
					}
					else if (f.isAnnotationPresent(DBLinkedObject.class))
					{
						LinkedDBObject w = new LinkedDBObject(f, obj);
						
						if (f.getAnnotation(DBLinkedObject.class).order() == DBObject.LOAD_ORDER_LAST)
							result.addLast(w);
						else
							wc.add(w);
					}
				}
				
				// Iterating wc backwards with addFirst keeps wc's own order at the head, ahead of
				// the subclass fields added earlier.
				for (int i=wc.size()-1;i>=0;i--)
					result.addFirst(wc.get(i));
				
				cl = cl.getSuperclass();
			}

			return result;
		}
		return result;
	}

	/**
	 * Constructor - initialize basic data
	 */
	protected DBObject()
	{
		// Lazy mode comes from the DBTable annotation and can be changed later through
		// setLazyWrite.
		_isLazyWrite = getClass().isAnnotationPresent(DBTable.class)
				&& ((DBTable) getClass().getAnnotation(DBTable.class)).lazyWrite();
	}

	/**
	 * Get table name for object
	 * 
	 * @return the table name
	 * @throws Exception
	 */
	public String getTable() throws Exception
	{
		// An override held in _table wins; otherwise the DBTable name is used. A missing
		// annotation throws, and store and the static load catch and log that.
		if (_table != null)
			return _table;

		if (!getClass().isAnnotationPresent(DBTable.class))
			throw new Exception("No @DBTable defined for " + getClass().getName());

		return ((DBTable) getClass().getAnnotation(DBTable.class)).name();
	}

	/**
	 * Method used to set object attributes from the current database entry in <b>rs</b><br>
	 * 
	 * @param rs
	 *            A resultset of a query which retrive data stored in the current object
	 * @return Return true if no error has been occurred
	 */
	public boolean load(ResultSet rs)
	{
		// Wrappers run in the cached order. The first one that fails stops the load and returns
		// false, leaving the earlier fields already set.
		Collection<IDBFieldWrapper> fields = buildWrappers(this);
		if (fields.isEmpty())
			return false;

		for (IDBFieldWrapper f : fields)
			if (!f.set(rs, this))
			{
				_log.error("Error while setting field " + f.getFieldName());
				return false;
			}

		// The object is marked as stored before onLoad runs, so an object rejected by a
		// DBLoadException still reports isExistsInDB true.
		_existInDB = true;
		try
		{
			onLoad();
		}
		catch (DBLoadException e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Method used to store the current object (create or update database entry)<br>
	 * 
	 * @param con
	 *            A database connection
	 * @return Return <b>false</b> if an error occured while storing data
	 */
	public boolean store(Connection con)
	{
		// Taking the object out of the lazy set first means a later flush will not write it a
		// second time.
		_lazyWrite.remove(this);

		Collection<IDBFieldWrapper> fields = buildWrappers(this);
		if (fields.isEmpty())
			return false;

		String sql = null;
		try
		{
			if (_existInDB)
			{
				String where = "";
				Collection<DBFieldWrapper> idFields = buildIdFields(this);
				for (DBFieldWrapper w : idFields)
				{
					where += (where.isEmpty() ? "" : " AND ") + w.getFieldName() + "=?";
				}

				// Only column wrappers that are writable appear in SET. Example: writable columns
				// id and name with id field id give "UPDATE t SET id=?,name=? WHERE id=?", with
				// parameters 1 and 2 for SET and 3 for WHERE.
				String values = "";
				for (IDBFieldWrapper w : fields)
					if (w.isWritable() && w.isField())
						values += (values.isEmpty() ? "" : ",") + w.getFieldName() + "=?";

				sql = "UPDATE " + getTable() + " SET " + values + " WHERE " + where;
				PreparedStatement stm = con.prepareStatement(sql);

				try
				{

					// Parameters are numbered in the same wrapper order used to build the SQL,
					// with the SET values first and the id values after them.
					int i = 1;
					for (IDBFieldWrapper w : fields)
						if (w.isWritable() && w.isField())
							stm.setString(i++, w.get(this));

					for (DBFieldWrapper w : idFields)
					{
						String val = w.get(this);
						// A null id value is bound with setNull instead of setString.
						if (val != null)
							stm.setString(i++, val);
						else
							stm.setNull(i++, 0);
					}

					int res = stm.executeUpdate();
					// A statement that matches no row counts as failure, so nested objects are not
					// stored and onStore does not run.
					if (res == 0)
					{
						return false;
					}
				}
				finally
				{
					stm.close();
				}

			}
			else
			{
				// For INSERT, the column list and the placeholders come from the same loop, so the
				// nth column matches the nth question mark.
				String values = "";
				String fieldList = "";
				for (IDBFieldWrapper w : fields)
				{
					if (w.isWritable() && w.isField())
					{
						values += (values.isEmpty() ? "" : ",") + "?";
						fieldList += (fieldList.isEmpty() ? "" : ",") + w.getFieldName();
					}
				}
				

				sql = "INSERT INTO " + getTable() + " (" + fieldList + ") VALUES (" + values + ")";
				PreparedStatement stm = con.prepareStatement(sql);

				try
				{
					int i = 1;
					for (IDBFieldWrapper w : fields)
					{
						if (w.isWritable() && w.isField())
						{
							stm.setString(i++, w.get(this));
						}
					}

					int res = stm.executeUpdate();
					if (res == 0)
					{
						return false;
					}
				}
				finally
				{
					stm.close();
				}
			}
			
			// Local and linked objects are stored only after the main row succeeded, and on the
			// same connection.
			for (IDBFieldWrapper w : fields)
				if (!w.isField())
					w.store(this, con);

			// This is called before _existInDB is set, so the argument is true exactly when this
			// call performed an INSERT.
			onStore(!_existInDB);
			_existInDB = true;
			return true;
		}
		catch (Exception e)
		{
			// Any failure, including a getter error rethrown as IllegalStateException, ends here:
			// the SQL text is logged and false is returned.
			_log.error("Error while storing " + getClass().getName() + " ( "+sql+"):", e);
		}
		return false;
	}

	protected boolean isLazyWrite()
	{
		return _isLazyWrite;
	}

	/**
	 * This affects later store and remove calls only; objects already queued stay queued.
	 */
	protected void setLazyWrite(boolean value)
	{
		_isLazyWrite = value;
	}

	/**
	 * Method used to store the current object (create or update database entry)<br>
	 * 
	 * @return Return <b>false</b> if an error occured while storing data
	 */
	public boolean store()
	{
		// Lazy objects are only queued and report success. Errors show, if at all, in the log
		// during flush.
		if (isLazyWrite())
		{
			_lazyWrite.add(this);
			return true;
		}

		try
		{
			// Opens and closes its own connection for each call; a failure to open or close it is
			// logged and gives false.
			Connection con = DatabaseFactory.getBaseFactory().getConnection();
			try
			{
				return store(con);
			}
			finally
			{
				con.close();
			}
		}
		catch (SQLException e)
		{
			_log.error("Error storing " + getClass().getName() + ":", e);
			return false;
		}
	}

	/**
	 * Method used to delete the current object (remove database entry)<br>
	 * 
	 * @return Return true if no error has occured
	 */
	public boolean remove()
	{
		// An object never persisted has nothing to delete; a pending write is dropped and only the
		// callback runs.
		if (!_existInDB)
		{
			_lazyWrite.remove(this);
			onRemove();
			return true;
		}

		// A lazy removal also drops a pending write, so flush does not write the row before
		// deleting it.
		if (isLazyWrite())
		{
			_lazyWrite.remove(this);
			_lazyRemove.add(this);
			return true;
		}

		try
		{
			Connection con = DatabaseFactory.getBaseFactory().getConnection();
			try
			{
				return remove(con);
			}
			finally
			{
				con.close();
			}
		}
		catch (SQLException e)
		{
			_log.error("Error removing " + getClass().getName() + ":", e);
			return false;
		}
	}

	/**
	 * Method used to delete the current object (remove database entry)<br>
	 * 
	 * @param con
	 *            A database connection
	 * @return Return true if the entry was removed or was not stored
	 */
	public boolean remove(Connection con)
	{
		// A direct removal supersedes a pending lazy removal and a pending lazy write.
		_lazyRemove.remove(this);
		_lazyWrite.remove(this);

		if (!_existInDB)
		{
			onRemove();
			return true;
		}

		// Without id fields no WHERE clause can be built, so the delete is refused.
		Collection<DBFieldWrapper> fields = buildIdFields(this);
		if (fields.isEmpty())
			return false;

		if (fields.isEmpty())
		{
			onRemove();
			return true;
		}

		// Start transaction if required
		Savepoint sp = null;
		boolean autoCommit = false;
		// For tables marked safe, the delete and the removal of linked objects share one
		// savepoint. Auto-commit is switched off only if it was on, and autoCommit records this so
		// it can be restored.
		if (getClass().isAnnotationPresent(DBTable.class)
				&& ((DBTable) getClass().getAnnotation(DBTable.class)).safe())
		{
			try
			{
				if (con.getAutoCommit())
				{
					con.setAutoCommit(false);
					autoCommit = true;
				}
				sp = con.setSavepoint();
			}
			catch (SQLException e)
			{
				// If the transaction cannot be started, the delete proceeds without one; auto-commit,
				// if it was switched off, is restored in the finally block.
				sp = null;
				_log.warn("Unable start transaction for " + getClass().getName() + ":", e);
			}
		}

		try
		{
			String sql = "DELETE FROM " + getTable();
			String where = "";

			for (DBFieldWrapper w : fields)
			{
				where += (where.isEmpty() ? "" : " AND ") + w.getFieldName() + "=?";
			}

			PreparedStatement stm = con.prepareStatement(sql + " WHERE " + where);
			try
			{
				// Binds each id value in cached order, at positions 1 to n.
				int i = 0;
				for (Iterator<DBFieldWrapper> iterator = fields.iterator(); i < fields.size(); i++)
					stm.setString(i + 1, iterator.next().get(this));

				int res = stm.executeUpdate();
				// Linked objects are removed only after the object's own row is gone. A linked
				// removal reporting false aborts through the exception path.
				if (res > 0)
				{

					for (IDBFieldWrapper w : buildWrappers(this))
					{
						if (w instanceof LinkedDBObject)
							if (!((LinkedDBObject) w).remove(this, con))
								throw new Exception("Error while remove nested object");
					}

					onRemove();
					// Clearing _existInDB here is what the finally block reads to choose between
					// commit and rollback.
					_existInDB = false;
					return true;
				}
			}
			finally
			{
				stm.close();
				// For safe tables this runs on every exit, including when no row matched. In that
				// case _existInDB is still true, so the savepoint is rolled back and false is
				// returned.
				if (sp != null)
				{
					// Commit only when the row and its linked objects are all removed.
					if (_existInDB)
						con.rollback(sp);
					else
						con.commit();
					con.releaseSavepoint(sp);
					// Clearing sp keeps the catch block from rolling back a second time after an
					// exception from the nested removals.
					sp = null;
				}
				if (autoCommit)
					con.setAutoCommit(true);
			}
		}
		catch (Exception e)
		{
			_log.error("Error while removing " + getClass().getName() + ":", e);
			// Rolls back only if the finally block did not already settle the savepoint.
			if (sp != null)
				try
				{
					con.rollback(sp);
					con.releaseSavepoint(sp);
				}
				catch (SQLException e1)
				{
					e.printStackTrace();
				}
		}
		return false;
	}

	/**
	 * Method called after the object is loaded.<br>
	 * Throw <b>DBLoadException</b> to set the load result to false.<br>
	 * 
	 * @throws DBLoadException
	 */
	protected void onLoad() throws DBLoadException
	{

	}

	/**
	 * Method called after the object is deleted<br>
	 * 
	 */
	protected void onRemove()
	{

	}

	/**
	 * Method called after the object is storted
	 * 
	 * @param newStored
	 *            <b>True</b> if this record was created
	 */
	protected void onStore(boolean newStored)
	{

	}

	/**
	 * Store all pending saves
	 * 
	 * @param con
	 */
	public static void flush(Connection con)
	{
		// With nothing queued, no connection is opened.
		if (_lazyWrite.isEmpty() && _lazyRemove.isEmpty())
			return;

		Connection localcon = con;

		try
		{
			// A null con means flush opens its own connection and closes it at the end; a supplied
			// connection is left open.
			if (localcon == null)
				localcon = DatabaseFactory.getBaseFactory().getConnection();

			// Holding the set's lock keeps other threads from queueing during the pass. The array
			// copy is needed because store(con) removes each object from this same set while the
			// loop runs.
			synchronized (_lazyWrite)
			{
				for (DBObject o : _lazyWrite.toArray(new DBObject[_lazyWrite.size()]))
					try
					{
						o.store(localcon);
					}
					catch (Exception e)
					{
						_log.error("Error while store " + o.getClass(), e);
					}
				// The set is cleared whatever each store returned, so an object that failed is not
				// queued again.
				_lazyWrite.clear();
			}
			
			// Removals run after all writes, and remove(con) also takes each object out of
			// _lazyRemove and _lazyWrite.
			synchronized (_lazyRemove)
			{
				for (DBObject o : _lazyRemove.toArray(new DBObject[_lazyRemove.size()]))
					try
					{
						o.remove(localcon);
					}
					catch (Exception e)
					{
						_log.error("Error while remove " + o.getClass(), e);
					}
				_lazyRemove.clear();
			}

		}
		catch (SQLException e)
		{
			_log.error("Error while flush:", e);
		}
		finally
		{
			if (con == null && localcon != null)
				DatabaseFactory.close(localcon);
		}

	}

	/**
	 * Method used to get an object form the database and set is attributes from the current database entry<br>
	 * 
	 * @param <E>
	 * @param instanceClass
	 *            the expected instance(can be child of DBObject)
	 * @param keys
	 *            A StatsSet containing id_fields and its values
	 * @return Return the DBObject generated from the current database entry
	 */
	@SuppressWarnings("unchecked")
	public static <E extends DBObject> E load(Class<? extends E> instanceClass, StatsSet keys)
	{
		String sql = "";
		try
		{
			// The class needs an accessible no-argument constructor. The new instance supplies the
			// table name and receives the row.
			E result = instanceClass.newInstance();
			sql = "SELECT * FROM " + result.getTable();
			String where = "";
			// Each key name in the StatsSet becomes a column name in the WHERE clause. The values
			// are bound in a second pass over the same entry set, in the same order. With no keys
			// the query has no WHERE, and the first row returned is loaded.
			for (Map.Entry<String, Object> key : keys.getSet().entrySet())
				where += (where.isEmpty() ? "" : " AND ") + key.getKey() + "=?";

			Connection con = DatabaseFactory.getBaseFactory().getConnection();
			try
			{
				if (!where.isEmpty())
					sql += " WHERE " + where;

				PreparedStatement stm = con.prepareStatement(sql);
				try
				{
					int i = 1;
					for (Map.Entry<String, Object> key : keys.getSet().entrySet())
						stm.setString(i++, keys.getString(key.getKey()));

					ResultSet rs = stm.executeQuery();
					try
					{
						// Only the first row is used. No row, a failed load or any exception gives
						// null.
						if (rs.next() && result.load(rs))
							return result;
						return null;
					}
					finally
					{
						rs.close();
					}

				}
				finally
				{
					stm.close();
				}
			}
			finally
			{
				con.close();
			}

		}
		catch (Exception e)
		{
			_log.error("Error loading " + instanceClass.getName() + ":\n" + sql, e);
		}
		return null;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////

	@SuppressWarnings("unused")
	private static class LocalDBObjectWrapper implements IDBFieldWrapper
	{
		/**
		 * The owner's field holding an embedded DBObject whose columns sit in the owner's own row.
		 */
		private Field _f;

		public LocalDBObjectWrapper(Field f, DBObject obj)
		{
			f.setAccessible(true);
			_f = f;
		}

		@Override
		public boolean isWritable()
		{
			return true;
		}

		@Override
		public boolean set(ResultSet rs, DBObject obj)
		{
			DBObject o;
			try
			{
				o = (DBObject) _f.get(obj);
			}
			catch (Exception e)
			{
				_log.error("Error accessing field " + _f.getName() + " in " + obj.getClass().getName());
				return false;
			}
			// The owner must already have created the embedded object; a null field fails the
			// owner's whole load.
			if (o == null)
				return false;

			// The embedded object reads its columns from the owner's result set.
			return o.load(rs);
		}

		@Override
		public String get(DBObject obj)
		{
			// Returns null, and isField is false, so this wrapper adds nothing to the owner's SQL
			// and is handled by store after the row is written.
			return null;
		}

		@Override
		public boolean isField()
		{
			return false;
		}

		@Override
		public String getFieldName()
		{
			return _f.getName();
		}

		@Override
		public void store(DBObject obj, Connection con)
		{
			DBObject o;
			try
			{
				o = (DBObject) _f.get(obj);
				if (o == null)
					return;
				// Pointing the embedded object at the owner's table and marking it stored makes
				// its store issue an UPDATE of the owner's row, keyed by the embedded object's own
				// id fields.
				o._table = obj.getTable();
			}
			catch (Exception e)
			{
				_log.error("Error accessing field " + _f.getName() + " in " + obj.getClass().getName());
				return;
			}

			o._existInDB = true;
			o.store(con);
		}

	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static class DBFieldWrapper implements IDBFieldWrapper
	{
		/**
		 * _read false (writeOnly) skips loading, and _write false (readOnly) keeps the column out
		 * of INSERT and UPDATE.
		 */
		private boolean _read = true;
		private boolean _write = true;
		private Field _f;
		private String _dbFieldName;
		/**
		 * Optional accessor methods named in the annotation. They are null when no name is given
		 * or when no method with the expected parameter count is found.
		 */
		private Method _setter;
		private Method _getter;

		public DBFieldWrapper(Field f, DBObject obj)
		{
			DBField info = f.getAnnotation(DBField.class);

			_f = f;
			_dbFieldName = info.name();
			_read = !info.writeOnly();
			_write = !info.readOnly();
			if (!info.set().isEmpty())
				_setter = findMethod(obj, info.set(), 1);
			if (!info.get().isEmpty())
				_getter = findMethod(obj, info.get(), 0);

			_f.setAccessible(true);
		}

		private Method findMethod(DBObject obj, String name, int paramCount)
		{
			// The method is looked up by name only. One with the wrong parameter count is logged
			// and ignored, so the field falls back to direct access.
			Method m = JarUtils.getMethod(obj.getClass(), name);
			if (m == null || m.getParameterTypes().length != paramCount)
			{
				_log.error("Method " + name + " does not exists in " + obj.getClass().getName());
				return null;
			}

			m.setAccessible(true);
			return m;
		}

		@Override
		public boolean isWritable()
		{
			return _write;
		}

		@Override
		public String getFieldName()
		{
			return _dbFieldName;
		}

		@Override
		public boolean set(ResultSet rs, DBObject obj)
		{
			if (!_read)
				return true;

			try
			{
				// Columns are read by name as strings. SQL NULL leaves the field's current value
				// in place and counts as success.
				String value = rs.getString(_dbFieldName);
				if (value == null)
					return true;

				Object val = TransformFactory.getTransformer(_f).transform(value, _f, obj);

				// With a setter, the string is converted to the setter's parameter type instead. A
				// non-null return value is also written to the field; a void setter returns null,
				// so only the setter's own effect remains.
				if (_setter != null)
				{
					val = TransformFactory.getTransformer(_setter.getParameterTypes()[0]).transform(value, _f, obj);

					Object res;
					// Static setters are invoked without a receiver.
					if (Modifier.isStatic(_setter.getModifiers()))
						res = _setter.invoke(null, val);
					else
						res = _setter.invoke(obj, val);

					if (res != null)
						_f.set(obj, res);
				}
				else
					_f.set(obj, val);
			}
			catch (Exception e)
			{
				_log.error("Error setting field " + _f.getName() + " in " + obj.getClass().getName() + ":", e);
				return false;
			}
			return true;
		}

		@Override
		public String get(DBObject obj)
		{
			Object val = null;
			try
			{
				// A failing getter is rethrown unchecked, so the enclosing store fails and logs
				// its SQL.
				if (_getter != null)
					val = _getter.invoke(obj);
				else
					val = _f.get(obj);
			}
			catch (Exception e)
			{
				_log.error("Error getting field " + _f.getName() + " in " + obj.getClass().getName() + ":", e);
				throw new IllegalStateException("Error getting field " + _f.getName(), e);
			}

			// Converts the value to the bound string. JObject values use the text of their store()
			// result, Externalizable values are serialised with writeExternal and Base64-encoded,
			// and anything else uses toString; null stays null.
			if (val != null)
			{
				if (val instanceof JObject)
					return ((JObject) val).store().toString();
				else if (val instanceof Externalizable)
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					try
					{
						ObjectOutputStream oos = new ObjectOutputStream(bos);
						((Externalizable) val).writeExternal(oos);
						oos.close();
						return Base64.encodeBytes(bos.toByteArray());
					}
					catch (IOException ioe)
					{
						ioe.printStackTrace();
						return null;
					}
				}
				else
					return val.toString();
			}
			return null;
		}

		@Override
		public boolean isField()
		{
			return true;
		}

		@Override
		public void store(DBObject obj, Connection con)
		{
			// do nothing - field is already written
		}

	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static class LinkedDBObject implements IDBFieldWrapper
	{
		/**
		 * Field holding an object that is loaded from another table or query and matched to the
		 * owner by key columns.
		 */
		private Field _f;
		private String[] _keyFields;
		private String[] _joinFields;
		private String _table;

		@SuppressWarnings("unused")
		private LinkedDBObject(Field f, DBObject obj)
		{
			try
			{
				_f = f;
				_f.setAccessible(true);

				DBLinkedObject info = _f.getAnnotation(DBLinkedObject.class);
				// keyFields and joinFields pair up by position: keyFields[i] names a column of the
				// owner's result set, or a quoted literal, and its value is bound to
				// T1.joinFields[i].
				_keyFields = info.keyFields().split(",");
				_joinFields = info.joinFields().split(",");
				// The annotation's query is either a table name or a SELECT. When it is empty, the
				// field type's DBTable name is used.
				_table = info.query();
				if (_table.isEmpty() && f.getType().isAnnotationPresent(DBTable.class))
					_table = f.getType().getAnnotation(DBTable.class).name();

				if (_table.isEmpty())
					throw new Exception("No source table defined");

			}
			catch (Exception e)
			{
				// Errors here are only logged, and the wrapper is still registered.
				_log.error("Error accessing field " + f.getName() + " in " + obj.getClass().getName() + ":", e);
			}
		}

		@Override
		public String getFieldName()
		{
			return _f.getName();
		}

		@Override
		public boolean isWritable()
		{
			return false;
		}

		@Override
		public boolean set(ResultSet rs, DBObject obj)
		{
			Object o;
			try
			{
				o = _f.get(obj);
			}
			catch (Exception e)
			{
				_log.error("Error getting field " + _f.getName() + " from " + obj.getClass().getName() + ":", e);
				return false;
			}

			try
			{
				// The linked query runs on the connection that produced the owner's result set.
				Connection con = rs.getStatement().getConnection();
				String sql = "SELECT T1.* FROM ";
				// Text containing "select " is wrapped as a derived table aliased T1. Example:
				// joinFields "owner_id,type" with keyFields "id,'main'" and table items give
				// "SELECT T1.* FROM items T1 WHERE T1.owner_id=? AND T1.type=?", bound to the
				// owner's id column and the literal main.
				if (_table.toLowerCase().contains("select "))
					sql += "(" + _table + ") T1";
				else
					sql += _table + " T1";

				String where = "";
				for (int i = 0; i < _joinFields.length; i++)
				{
					where += (where.isEmpty() ? "T1." : " AND T1.") + _joinFields[i] + "=?";
				}
				sql += " WHERE " + where;

				PreparedStatement stm = con.prepareStatement(sql);
				try
				{
					for (int i = 0; i < _keyFields.length; i++)
					{
						// A leading quote marks a literal, and every quote character is stripped
						// from it.
						if (_keyFields[i].startsWith("'"))
							stm.setString(i + 1, _keyFields[i].replace("'", ""));
						else
							stm.setString(i + 1, rs.getString(_keyFields[i]));
					}

					ResultSet rs1 = stm.executeQuery();
					try
					{
						// No matching row leaves the field as it was and counts as success. Only
						// the first row is loaded.
						if (!rs1.next())
							return true;

						// The field must already hold an instance to load into; any other value,
						// including null, is skipped with success.
						if (o instanceof DBObject)
							return ((DBObject) o).load(rs1);
						else if (o instanceof IStoreable)
							return ((IStoreable) o).load(rs1);

					}
					finally
					{
						rs1.close();
					}
				}
				finally
				{
					stm.close();
				}
			}
			catch (Exception e)
			{
				_log.error("Error setting field " + _f.getName() + " in " + obj.getClass().getName() + ":", e);
				return false;
			}
			return true;
		}

		@Override
		public String get(DBObject obj)
		{
			return null;
		}

		@Override
		public boolean isField()
		{
			return false;
		}

		@Override
		public void store(DBObject obj, Connection con)
		{
			Object o;
			try
			{
				o = _f.get(obj);
			}
			catch (Exception e)
			{
				_log.error("Error getting field " + _f.getName() + " from " + obj.getClass().getName() + ":", e);
				return;
			}

			// Linked objects are stored by their own store(con) on the owner's connection, with
			// IStoreable checked first.
			if (o instanceof IStoreable)
				((IStoreable) o).store(con);
			else if (o instanceof DBObject)
				((DBObject) o).store(con);
		}

		public boolean remove(DBObject obj, Connection con)
		{
			Object o;
			try
			{
				o = _f.get(obj);
			}
			catch (Exception e)
			{
				_log.error("Error getting field " + _f.getName() + " from " + obj.getClass().getName() + ":", e);
				return false;
			}

			// The nested result is not checked; only a failure to read the field returns false.
			if (o instanceof IStoreable)
				((IStoreable) o).remove(con);
			else if (o instanceof DBObject)
				((DBObject) o).remove(con);
			return true;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////

	private interface IDBFieldWrapper
	{
		/**
		 * Contract shared by the three wrappers: isField true means a column of the owner's row,
		 * bound through get, and false means the wrapper's store runs after the row is written.
		 */
		boolean isWritable();

		String getFieldName();

		/**
		 * Returning false aborts the owner's whole load.
		 */
		boolean set(ResultSet rs, DBObject obj);

		String get(DBObject obj);

		boolean isField();

		void store(DBObject obj, Connection con);

	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	public boolean isExistsInDB()
	{
		// True after a successful load or store, and false before either or after a successful
		// delete.
		return _existInDB;
	}

	/**
	 * Thrown from onLoad to make load(ResultSet) return false.
	 */
	public static class DBLoadException extends Exception
	{
		private static final long serialVersionUID = -7425544323808133848L;
	}

}
