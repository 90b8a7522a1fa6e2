/*
 * Wraps a DBCP connection pool behind a process-wide instance, which is the most recently
 * constructed factory. createConnection configures the pool and checks it with one connection. It
 * then starts a thread that flushes DBObject every minute and another that pings registered
 * connections every minute. Static helpers close result sets, statements and connections while
 * swallowing SQL errors. shutdown interrupts both threads, flushes once more and closes the pool.
 */
package melvavik.database;

import melvavik.logger.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.dbcp.BasicDataSource;

public class DatabaseFactory
{
	/**
	 * Set by every constructor, so the last factory created wins, and getBaseFactory returns null
	 * until one exists.
	 */
	protected static DatabaseFactory _instance;
	protected static Logger _log = Logger.getLogger(DatabaseFactory.class);
	/**
	 * Connections kept open by PING_THREAD. Iteration over the set synchronizes on it.
	 */
	private static Set<Connection> _alive = Collections.synchronizedSet(new HashSet<Connection>());

	private BasicDataSource _dbSource;

	public DatabaseFactory()
	{
        _instance = this;
	}

	public static DatabaseFactory getBaseFactory()
	{
		return _instance;
	}

	public void createConnection(DBConfig config) throws Exception
	{
		createConnection(config.getDataBaseDriver(), config.getDataBaseURL(), config.getDataBaseLogin(), config.getDataBasePassword());
	}

	public void createConnection(String driver, String url, String login, String password) throws Exception
	{
		_dbSource = new BasicDataSource();
		_dbSource.setDriverClassName(driver);
		_dbSource.setUrl(url);
		_dbSource.setUsername(login);
		_dbSource.setPassword(password);
		// The pool starts with 3 connections and keeps 1 to 30 idle. The negative limits mean no
		// cap on active connections and an indefinite wait for one. Idle connections are validated
		// with SELECT 1 on each 30-second eviction run, and abandoned ones are reclaimed after 120
		// seconds.
		_dbSource.setInitialSize(3);
		_dbSource.setMinIdle(1);
		_dbSource.setMaxIdle(30);
		_dbSource.setMaxWait(-1);
		_dbSource.setMaxActive(-1);
		_dbSource.setDefaultAutoCommit(true);
		
        _dbSource.setValidationQuery("SELECT 1");
        _dbSource.setTestWhileIdle(true);
        _dbSource.setRemoveAbandoned(true);
        _dbSource.setRemoveAbandonedTimeout(120);
		_dbSource.setTimeBetweenEvictionRunsMillis(30000L);

		try
		{
			// Opening and closing one connection checks the settings before the threads start. On
			// failure the error is logged and rethrown, and neither thread runs. A thread can be
			// started only once, so this method may succeed at most once per instance.
			_dbSource.getConnection().close();
			_log.debug("DB connection established");
            
            FLUSH_THREAD.start();
            PING_THREAD.start();
		}
		catch (Exception e)
		{
			_log.error("Error while creating connection ", e);
			throw e;
		}
	}
    
    public void shutdown()
    {
		try
		{
			// Interrupting the threads stops their loops before the final flush. The pool is
			// closed in the finally block even if the flush fails.
			PING_THREAD.interrupt();
            FLUSH_THREAD.interrupt();
            
			Connection con = getConnection();
    		try { DBObject.flush(con); } finally { con.close(); _dbSource.close(); }
			Thread.sleep(3000);
		}
		catch (Exception sqe)
		{
			_log.error("Error closing database", sqe);
		}
		_log.debug("All connections are closed");
    }

	public Connection getConnection() throws SQLException
	{
		return _dbSource.getConnection();
	}

    /**
     * Flushes DBObject on its own connection every 60 seconds. SQL errors are ignored and retried
     * on the next cycle, and an interrupt during the sleep ends the loop.
     */
    private Thread FLUSH_THREAD = new Thread()
    {
        @Override
        public void run()
        {
            while(!isInterrupted())
            {
        		try
        		{
            		Connection con = getConnection();
            		try {DBObject.flush(con);} finally {con.close();}
        		}
        		catch (SQLException e)
        		{
        		}
                
                try
                {
                    Thread.sleep(60000);               
                }
                catch(InterruptedException e)
                {
                    break;
                }                                
            }            
        }
    };
        
    /**
     * The connection is pinged every 60 seconds to keep it open. If getting it fails, null is
     * returned and nothing is added to the set.
     */
    public Connection getAliveConnection()
    {
        Connection con = getConnectionQuitely();
        if (con != null)
            _alive.add(con);
        return con;
    }
    
	public Connection getConnectionQuitely()
	{
		// Any failure is logged and null is returned instead of throwing.
		try { return _dbSource.getConnection(); }
		catch(SQLException e)
		{
			_log.error("Error getting connection: ", e);
			return null;
		}
	}

	public static void close(Connection con)
	{
		try { con.close(); }
		catch(SQLException e)
		{}
	}

    public static void closeAll(Statement stm)
    {
        if(stm == null)
            return;
        
		// the connection must be taken before the statement is closed
		try { Connection con = stm.getConnection(); if(stm != null) stm.close(); if(con != null) con.close(); }
		catch(SQLException e)
		{}
    }
    
	public static void closeAll(ResultSet rs)
	{
        if(rs == null)
            return;

		// One call releases the result set, its statement and that statement's connection, in that
		// order.
		try { Statement stm = rs.getStatement(); rs.close(); closeAll(stm); }
		catch(SQLException e)
		{}
	}

	/**
	 * Uses its own connection for a single statement. Errors are only logged, and both resources
	 * are closed in any case.
	 */
	public void execute(String sql)
	{
		Connection con = null;
		PreparedStatement stm = null;
		try
		{
			con = getConnection();
			stm = con.prepareStatement(sql);
			stm.execute();
		}
		catch (SQLException e)
		{
			_log.error("Error execute `"+sql+"`", e);
		}
		finally
		{
			if (stm != null)
				try
				{
					stm.close();
				}
				catch (SQLException e)
				{
				}
			if (con != null)
				try
				{
					con.close();
				}
				catch (SQLException e)
				{
				}
		}
	}
    
    /**
     * Every 60 seconds runs SELECT 1 on each registered connection while holding that connection's
     * monitor. The set stays locked for the whole pass. A connection whose ping throws is dropped
     * from the set and is no longer pinged.
     */
    private Thread PING_THREAD = new Thread()
    {
        @Override
        public void run()
        {
            while(!isInterrupted())
            {
                try
                {
                    synchronized(_alive)
                    {
                        Iterator<Connection> i = _alive.iterator();
                        while(i.hasNext())
                        {
        					try
        					{
                                Connection con = i.next();
            					synchronized (con)
                                {
    								PreparedStatement stm = con.prepareStatement("SELECT 1");
    								stm.executeQuery().close();
    								stm.close();
                                }
        					}
        					catch (SQLException e)
        					{                                
                                i.remove();
        					}
                        }
                    }
					Thread.sleep(60000);
                }
    			catch (InterruptedException e)
    			{
                    break;
    			}                
            }
        }
    };
    
    /**
     * Runs SELECT 1 once and reports false on any SQLException.
     */
    public static boolean ping(Connection con)
    {
        try
        {
            PreparedStatement stm = con.prepareStatement("SELECT 1");
            stm.executeQuery().close();
            stm.close();
            return true;
        }
        catch(SQLException e)
        {
            return false;
        }
    }

    /**
     * Registers the connection as given, without the null check that getAliveConnection makes.
     */
    public static void setAliveConnection(Connection con)
    {
        _alive.add(con);
    }
}
