package melvavik.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class ProcessLocker {
	private String _lockFileName;
	private File _lockFile;
	private FileLock _lock;
	private int _pid;
	private static ProcessLocker _instance;

	/**
	 * Both getInstance overloads share one instance, so the first call's name wins and later names
	 * are ignored.
	 */
	public static ProcessLocker getInstance() {
		if (_instance == null)
			_instance = new ProcessLocker(Thread.currentThread().getName() + ".lck");
		return _instance;
	}
	
	public static ProcessLocker getInstance(String lockName)
	{
		if (_instance == null)
			_instance = new ProcessLocker(lockName);
		return _instance;
		
	}

	public ProcessLocker(String lockFile) {
		_lockFileName = lockFile;
	}

	public boolean lock(int pid) {
		_pid = pid;
		_lockFile = new File(_lockFileName);
		// A lock file that another holder keeps locked, or that cannot be deleted, counts as held;
		// its stored PID replaces _pid for getPID().
		if (_lockFile.exists())
			if (isLocked() || !_lockFile.delete()) {
				try {
					RandomAccessFile f = new RandomAccessFile(_lockFileName, "r");
					ByteBuffer b = ByteBuffer.allocate((int) f.getChannel().size());
					f.getChannel().read(b);
					// The file must hold only the decimal PID; any other content throws
					// NumberFormatException, which this catch does not handle.
					_pid = Integer.parseInt(new String(b.array()));
					f.close();
				}
				catch (IOException e) {
				}
				return false;
			}
		try {
			RandomAccessFile f = new RandomAccessFile(_lockFileName, "rw");
			f.write(String.valueOf(_pid).getBytes("ASCII"));
			// Exclusive lock over the whole file; the file stays open until unlock() closes the
			// channel.
			_lock = f.getChannel().lock(0, Long.MAX_VALUE, false);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Whether another holder, in this or another process, has the lock file locked.
	 */
	private boolean isLocked() {
		try (RandomAccessFile f = new RandomAccessFile(_lockFile, "rw")) {
			FileLock l = f.getChannel().tryLock();
			if (l == null)
				return true;
			l.release();
			return false;
		} catch (OverlappingFileLockException e) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public int getPID() {
		return _pid;
	}

	/**
	 * Throws NullPointerException internally, swallowed, if lock() never succeeded.
	 */
	public void unlock() {
		try {
			_lock.release();
			_lock.channel().close();
			
			_lockFile.delete();
		}
		catch (Exception e) {
		}
	}
}
