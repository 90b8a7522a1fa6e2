package melvavik.database;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * A collection of database objects that is stored, removed and loaded with its owner.
 */
public interface IStoreable
{
	boolean store(Connection con);

	boolean remove(Connection con);

	boolean load(ResultSet rs);
}
