/*
 * Loads objects from the database according to named factory definitions read once from dao.xml. A
 * subclass picks a definition by name. load builds the SQL from the definition's table or query
 * and binds every parameter from getQueryParameter. For each row it creates an element and loads
 * it from the row, then hands each element that loaded to onLoad.
 */
package melvavik.database;

import melvavik.annotations.XmlField;
import melvavik.configurations.ConfigFile;
import melvavik.data.xml.base.XMLFile;
import melvavik.data.xml.base.XMLObject;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;

public abstract class DBObjectFactory<E extends DBObject>
{
    private static class Loader extends XMLFile
    {
        public void load()
        {
            // When the file is absent, no definitions exist and every factory only logs at
            // construction.
            File f = new File(ConfigFile.CONFIG_FOLDER, "dao.xml");
            if(f.exists())
                parseFile(f);
        }
        
        @Override
        protected XMLObject createNew(String node, NamedNodeMap attr)
        {
            // Only "factory" elements become definitions.
            if(node.equals("factory"))
                return new DBObjectFactoryInfo();             
            else
                return null;

        }

        @Override
        public void addObject(XMLObject obj)
        {
            DBObjectFactoryInfo info = (DBObjectFactoryInfo)obj;
            // Definitions are keyed by their name attribute, so a later definition with the same
            // name replaces an earlier one.
            _infos.put(info._name, info);
        }                
    }
    
    private static Map<String, DBObjectFactoryInfo> _infos = new HashMap<String, DBObjectFactoryInfo>();
    
    /**
     * Runs at class initialisation, before any constructor looks up a definition.
     */
    static
    {
        new Loader().load();
    }
    
    /**
     * Filled by XMLObject.load: _name from the factory element's name attribute, _query from the
     * text of a query child, and _table from a table child's name attribute.
     */
    private static class DBObjectFactoryInfo extends XMLObject
    {
        @XmlField(propertyName="name")
        private String _name;
        @XmlField(nodeName="query") 
        private String _query;
        @XmlField(nodeName="table", propertyName="name") 
        private String _table;
    }
    
    private DBObjectFactoryInfo _info;
    
    private final Class<E> _clazz;
    
    /**
     * An unknown name only logs, and load then returns without querying.
     */
    protected DBObjectFactory(String factoryName, Class<E> elementClass)
    {
        _info = _infos.get(factoryName);
        _clazz = elementClass;
        if(_info == null)
        {
            System.err.println("Can't find defenition for DBObject factory '"+factoryName+"'. Check  your "+ConfigFile.CONFIG_FOLDER+"dao.xml");
        }
    }
    
    public void load()
    {
        if(_info == null)
            return;
            
        String SQL = null;
        // A table takes precedence over a query when both are defined.
        if(_info._table != null)
            SQL = "SELECT * FROM "+_info._table;
        else
            SQL = _info._query;
            
        if(SQL == null)
        {
            System.err.println("No data source defined for factory '"+_info._name+"\"");
            return;
        }
        
        Connection con = null;
        PreparedStatement stm = null;
        try
        {        
            con = DatabaseFactory.getBaseFactory().getConnection();
            stm = con.prepareStatement(SQL);
            // Each placeholder is bound as a string using a 1-based index. For example, a query
            // with two placeholders calls getQueryParameter(1) and getQueryParameter(2).
            for(int i = 0; i < stm.getParameterMetaData().getParameterCount(); i++)
                stm.setString(i+1, getQueryParameter(i+1));
            
            ResultSet rs = stm.executeQuery();
            try
            {
                while (rs.next())
                {
                    try
                    {
                        // Rows for which constructElement returns null, or load returns false, are
                        // skipped.
                        E object = constructElement(rs);
                        if(object != null && object.load(rs))
                            onLoad(object);
                    }
                    catch(Exception e)
                    {
                        System.err.println("Error instancing class '"+_clazz.getName()+"' from '"+_info._name+"'");
                        e.printStackTrace();
                        // The first failing row stops reading. The finally block below still runs
                        // on this return.
                        return;
                    }
                }                                       
            }
            finally
            {
                // This also closes the statement and its connection. If an earlier step throws,
                // the catch below closes them.
                DatabaseFactory.closeAll(rs);
            }                                              
        }
        catch(SQLException e)
        {
            System.err.println("Error loading factory '"+_info._name+"'");
            e.printStackTrace();
            // Closing the statement also closes its connection, so the connection is closed
            // directly only when no statement was prepared.
            if (stm != null)
                DatabaseFactory.closeAll(stm);
            else if (con != null)
                DatabaseFactory.close(con);
        }            
    }
    
    /**
     * Overrides may choose a class per row from the row's columns.
     */
    protected E constructElement(ResultSet rs) throws Exception
    {
        return _clazz.newInstance();
    }
    
    protected abstract void onLoad(E object);
    /**
     * i is the 1-based placeholder position.
     */
    protected abstract String getQueryParameter(int i);
}
