/*
 * Presents a java.io.File as a CoreFile. Streams are opened lazily: mode 1 reads, mode 2 writes,
 * and mode 0 is idle with nothing open. startListenChanges watches the path with a FileObserver
 * for creations and changes. Each reported name becomes a child LocalFile that is passed to the
 * handler on SimpleTaskExecutor, not on the observer's thread.
 */
package rs.core.io;

import android.os.FileObserver;

import melvavik.utils.SimpleTaskExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rs.core.DeviceDriver;
import rs.core.api.CoreFile;
import rs.core.api.RSEventHandler;

public class LocalFile extends CoreFile {

	private File _file;
	private FileObserver _observer;
	private RSEventHandler _changesHandler;
	private OutputStream _os;
	private InputStream _is;

	public LocalFile(File f) {
		_file = f;
	}

	@Override
	public int available() {
		// Calling this on an idle file switches it into read mode by opening an input stream.
		if (getMode() == 0)
			setMode(1);
		if (getMode() == 1 && _is != null) {
			try {
				return _is.available();
			} catch (IOException e) {
				return 0;
			}
		} else
			return 0;
	}

	@Override
	public void setMode(int mode) {
		// Switching to a different mode closes both streams. Asking for the current mode keeps its
		// open stream. Opening for write with FileOutputStream truncates the file, and an open
		// failure records mode 0.
		if (mode != getMode())
			close();
		try {
			if (mode == 1 && _is == null) {
				_is = new FileInputStream(_file);
			} else if (mode == 2 && _os == null) {
				_os = new FileOutputStream(_file);
			}
		} catch (IOException e) {
			mode = 0;
		}
		super.setMode(mode);
	}

	@Override
	public boolean exists() {
		return _file.exists();
	}

	@Override
	public int write(byte[] b, int offset, int len) {
		if (getMode() == 0)
			setMode(2);
		if (_os == null)
			return 0;
		try {
			_os.write(b, offset, len);
			return len;
		} catch (IOException e) {
			return 0;
		}
	}

	@Override
	public int read(byte[] b, int offset, int len) {
		if (getMode() == 0)
			setMode(1);
		if (_is == null)
			return 0;
		try {
			return _is.read(b, offset, len);
		} catch (IOException e) {
			return 0;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		stopListenChanges();
		super.finalize();
	}

	@Override
	public boolean isDirectory() {
		return _file.isDirectory();
	}

	@Override
	public boolean mkdir() {
		return _file.mkdir();
	}

	@Override
	public boolean mkdirs() {
		return _file.mkdirs();
	}

	@Override
	public void close() {
		if (_is != null)
			try {
				_is.close();
			} catch (IOException e) {
				//
			}
		if (_os != null)
			try {
				_os.close();
			} catch (IOException e) {
				//
			}
		_is = null;
		_os = null;
		super.setMode(0);
	}

	@Override
	public void startListenChanges(final RSEventHandler handler) {
		// Any earlier observer and handler are replaced.
		stopListenChanges();
		_changesHandler = handler;
		_observer = new FileObserver(_file.getAbsolutePath(), FileObserver.CREATE | FileObserver.MODIFY) {

			@Override
			public void onEvent(int event, String path) {
				// The event path is relative to the watched path and is resolved against it.
				// Events with no path are ignored.
				if (path != null) {
					final LocalFile f = new LocalFile(new File(_file, path));
					SimpleTaskExecutor.getInstance().execute(new Runnable() {
						@Override
						public void run() {
							_changesHandler.onEvent(DeviceDriver.LOCAL_FILE_SYSTEM, f);
						}
					});
				}
			}
		};
		_observer.startWatching();
	}

	@Override
	public void stopListenChanges() {
		if (_observer != null) {
			_observer.stopWatching();
		}
		_observer = null;
		_changesHandler = null;
	}

	@Override
	public String path() {
		return _file.getAbsolutePath();
	}

	@Override
	public LocalFile open(String name) throws IOException {
		// Only a directory can open a child. A plain file returns null.
		if (_file.isDirectory()) {
			return new LocalFile(new File(_file, name));
		}
		return null;
	}

	public File getFile() {
		return _file;
	}
}
