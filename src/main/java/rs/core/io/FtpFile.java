/*
 * Presents an FTP path as a CoreFile. The URL constructor opens its own connection, must land in
 * an existing folder, and stores the server's absolute path for it. open(name) builds child file
 * objects that share the folder's client and join the name onto that path. Reads and writes open
 * an RETR or STOR data stream on first use through setMode, and close ends that transfer so the
 * shared control connection can accept the next command. Only a folder object disconnects the
 * client, through closeConnection or finalize.
 */
package rs.core.io;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import rs.core.api.CoreFile;
import rs.core.api.KeyStore;
import rs.core.api.RSEventHandler;

public class FtpFile extends CoreFile {

	private String _ftpFile;
	private boolean isDir;

	private FTPClient _client = null;
	private OutputStream _os;
	private InputStream _is;

	public FtpFile(String url) throws IOException {
		Uri uri = Uri.parse(url);
		String auth = uri.getEncodedUserInfo();
		String params = uri.getQuery();
		_client = new FTPClient();
		_client.connect(uri.getHost(), (uri.getPort() == -1) ? FTP.DEFAULT_PORT : uri.getPort());
		if (auth == null || auth.isEmpty()) {
			if (!_client.login("anonymous", "mail@site.net"))
				throw new IOException("Login failed");
		} else {
			String[] av = auth.split("@");
			if (av.length > 1)
				auth = av[0];
			av = auth.split(":");
			// Credentials are parsed the same way as in FTPSession: the part before "@", then
			// split on ":" into user and password.
			if (!_client.login(av[0], av[1]))
				throw new IOException("Login failed");
		}
		// Stream mode: the client library speaks no other.
		_client.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
		_client.setFileType(FTP.BINARY_FILE_TYPE);
		if (params != null) {
			if ("PASSIVE".equals(params)) {
				_client.enterLocalPassiveMode();
			}
		}
		_ftpFile = uri.getPath();
		// A URL with no path starts in "~". If the folder change fails, the constructor throws, so
		// a URL object always stands for a folder.
		if (_ftpFile == null || _ftpFile.isEmpty())
			_ftpFile = "~";
		if (!_client.changeWorkingDirectory(_ftpFile))
			throw new IOException("Not a folder!");
		isDir = true;
		// The stored path is replaced by the server's PWD reply, so children are joined onto an
		// absolute path.
		_ftpFile = _client.printWorkingDirectory();
	}

	/**
	 * A child is always a file and may only be made from a folder object. Example: owner "/pub"
	 * with name "a.txt" gives "/pub/a.txt", and owner "/" gives "/a.txt".
	 */
	public FtpFile(FtpFile owner, String name) throws IOException {
		_client = owner._client;
		// check is folder or file
		if (owner.isDir)
			isDir = false;
		else {
			throw new IOException("This is a file!");
		}
		_ftpFile = owner._ftpFile;
		_ftpFile += _ftpFile.endsWith("/") ? "" : "/";
		_ftpFile += name;
	}

	@Override
	public int available() {
		return 0;
	}

	@Override
	public boolean exists() {
		try {
			// Sends STAT for the path and counts any reply that starts with "2" (a 2xx code) as
			// existing.
			String res = _client.getStatus(_ftpFile);
			return res != null && res.startsWith("2");
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean isDirectory() {
		return isDir;
	}

	@Override
	public boolean mkdir() {
		try {
			return _client.makeDirectory(_ftpFile);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean mkdirs() {
		return false;
	}

	/**
	 * Moves this object to a folder and returns itself, or returns null on failure. An absolute
	 * path is used as given. A relative path is joined onto the current path, and only from a
	 * folder: "/pub" + "docs" becomes "/pub/docs". The stored path is then reread from PWD.
	 */
	public FtpFile chDir(String path) {
		if (!_client.isConnected())
			return null;
		try {
			if (path.startsWith("/")) {
				if (_client.changeWorkingDirectory(path)) {
					_ftpFile = _client.printWorkingDirectory();
					isDir = true;
					return this;
				} else
					return null;
			} else {
				if (!isDir)
					return null;
				path = _ftpFile + (_ftpFile.endsWith("/") ? "" : "/") + path;
				if (_client.changeWorkingDirectory(path)) {
					_ftpFile = _client.printWorkingDirectory();
					isDir = true;
					return this;
				} else
					return null;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		}
	}

	@Override
	public FtpFile open(String name) {
		if (!_client.isConnected() || !isDir)
			return null;
		try {
			return new FtpFile(this, name);
		} catch (IOException ioe) {
			return null;
		}
	}

	public List<KeyStore> listFiles() {
		ArrayList<KeyStore> list = new ArrayList<KeyStore>();
		if (!_client.isConnected())
			return list;
		try {
			if (isDir) {
				// This lists the client's working directory, which was last set by the constructor
				// or by chDir, not necessarily the stored path.
				FTPFile[] files = _client.listFiles();
				if (files != null)
					for (FTPFile f : files) {
						KeyStore ks = new KeyStore();
						ks.put("Name", f.getName());
						ks.put("isFie", f.isFile());
						list.add(ks);
					}
			}
		} catch (Exception e) {
			//
		}
		return list;
	}

	@Override
	public void setMode(int mode) {
		// Any open stream is closed first, which also completes its pending transfer. Mode 2
		// starts an upload and mode 1 starts a download of the stored path. An I/O error records
		// mode 0 instead.
		close();
		try {
			if (mode == 2)
				_os = _client.storeFileStream(_ftpFile);
			else if (mode == 1) {
				_is = _client.retrieveFileStream(_ftpFile);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			mode = 0;
		}
		super.setMode(mode);
	}

	@Override
	public int write(byte[] b, int offset, int len) {
		// The first write on an idle object starts the upload, and the first read on an idle
		// object starts the download. A missing stream makes both return 0.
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

	public void delete() {
		if (!_client.isConnected() || isDir)
			return;
		try {
			_client.deleteFile(_ftpFile);
		} catch (IOException e) {
			//
		}
	}

	@Override
	public void close() {
		try {
			if (_os != null)
				_os.close();
			if (_is != null)
				_is.close();
			// After a stream transfer, completePendingCommand reads the server's final reply.
			// Without it, the next command on this control connection would read that stale reply.
			if (_os != null || _is != null)
				_client.completePendingCommand();
		} catch (IOException e) {
			//
		}
		_is = null;
		_os = null;
		super.setMode(0);
	}

	public void closeConnection() {
		close();
		if (_client.isConnected())
			try {
				_client.disconnect();
			} catch (IOException e) {
				//
			}
	}

	@Override
	public void startListenChanges(RSEventHandler handler) {
	}

	@Override
	public void stopListenChanges() {
	}

	@Override
	public String path() {
		return _ftpFile;
	}

	@Override
	protected void finalize() throws Throwable {
		// A file opened from a folder shares the folder's connection; only the folder ends it.
		if (isDir)
			closeConnection();
		else
			close();
	}
}
