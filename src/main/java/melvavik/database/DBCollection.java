/*
 * A list of DBObjects that is stored, removed and loaded as one unit through a JDBC connection.
 * load turns consecutive result-set rows into elements, built either from a fixed class or by the
 * constructElement hook. Removing an element, or clearing the list, also removes it from the
 * database.
 */
package melvavik.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DBCollection<E extends DBObject> extends ArrayList<E> implements IStoreable
{
    private static final long serialVersionUID = -563779357529372612L;
    /**
     * When this is set, elements are created reflectively with its no-arg constructor; otherwise
     * constructElement decides.
     */
    private Class<E> _instanceClass;
    
    public DBCollection()
    {
    }
    
    public DBCollection(Class<E> clazz)
    {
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
        // Uses the inherited clear, because this class's clear would open another connection and
        // call back into this method.
        super.clear();
        return true;
    }

    @Override
    public boolean load(ResultSet rs) 
    {
        try
        {
            // The do-while reads the current row before advancing, so rs must already be
            // positioned on a row.
            do
            {
                E o;
                if(_instanceClass != null)
                    o = _instanceClass.newInstance();
                else
                    o = constructElement(rs);
                    
                // Rows whose element fails to load are skipped. An exception stops the loop and
                // returns false, and the elements added so far stay in the list.
                if(o != null && o.load(rs))
                    add(o);
            }
            while (rs.next());
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    @Override
    public boolean remove(Object o)
    {
        // The element is removed from storage only if it was actually in the list.
        if(super.remove(o))
        {
            ((DBObject)o).remove();
            return true;
        }
        return false;
    }
    
    @Override
    public void clear()
    {
        // Clearing removes every element through remove(con) on a fresh connection. If getting the
        // connection fails, the list is left unchanged.
        try
        {     
          Connection con = DatabaseFactory.getBaseFactory().getConnection();
          try { remove(con); } finally {con.close();}      
        }
        catch (SQLException e)
        {
            DBObject._log.error("Error clearing " + getClass().getName() + ":", e);
        }  
    }
    
    /**
     * With no element class and this default, every row is skipped.
     */
    protected E constructElement(ResultSet rs)
    {
        return null;
    }
}
