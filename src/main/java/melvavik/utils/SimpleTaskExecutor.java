package melvavik.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared executor for background tasks.
 */
public class SimpleTaskExecutor
{
	private static final ExecutorService INSTANCE = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "SimpleTaskExecutor");
		t.setDaemon(true);
		return t;
	});

	public static ExecutorService getInstance()
	{
		return INSTANCE;
	}
}
