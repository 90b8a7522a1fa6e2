package melvavik.database;

/**
 * Connection settings of a database pool.
 */
public interface DBConfig
{
	String getDataBaseDriver();

	String getDataBaseURL();

	String getDataBaseLogin();

	String getDataBasePassword();
}
