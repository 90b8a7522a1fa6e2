package melvavik.logger;

import java.util.logging.Level;

/**
 * The library's logger, over java.util.logging.
 */
public class Logger
{
	private final java.util.logging.Logger _log;

	private Logger(Class<?> cls)
	{
		_log = java.util.logging.Logger.getLogger(cls.getName());
	}

	public static Logger getLogger(Class<?> cls)
	{
		return new Logger(cls);
	}

	public void error(String message)
	{
		_log.log(Level.SEVERE, message);
	}

	public void error(String message, Throwable t)
	{
		_log.log(Level.SEVERE, message, t);
	}

	public void warn(String message, Throwable t)
	{
		_log.log(Level.WARNING, message, t);
	}

	public void debug(String message)
	{
		_log.log(Level.FINE, message);
	}
}
