/*
 * Wraps a single FTP client connection that callers first set up with open(url) and then use to
 * move files, list entries, change folders and delete files in the server's current working
 * directory. open parses the URL, connects, logs in, and then sets binary stream transfers,
 * optional passive mode, a socket timeout and the starting folder. Every other operation first
 * checks that the client is still connected and returns false or an empty list when it is not.
 * Failures are reported as return values and are not thrown.
 */
package rs.core.io;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import rs.core.api.KeyStore;

public class FTPSession {
	private FTPClient _client = null;

	public FTPSession() {
		_client = new FTPClient();
	}

	public int open(String url) {
		if (_client.isConnected())
			try {
				_client.disconnect();
			} catch (IOException ioe) {
				//
			}
		Uri uri = Uri.parse(url);
		String auth = uri.getEncodedUserInfo();
		String params = uri.getQuery();
		try {
			_client.connect(uri.getHost(), (uri.getPort() == -1) ? FTP.DEFAULT_PORT : uri.getPort());
			if (auth == null || auth.isEmpty()) {
				if (!_client.login("anonymous", "mail@site.net"))
					return -2;
			} else {
				// Only the text before the first "@" is kept, and then "user:password" is split on
				// ":". So "bob:pw" logs in as bob with password pw.
				String[] av = auth.split("@");
				if (av.length > 1)
					auth = av[0];
				av = auth.split(":");
				if (!_client.login(av[0], av[1]))
					return -2;
			}
			// Stream mode on every server: the client library speaks no other.
			_client.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
			_client.setFileType(FTP.BINARY_FILE_TYPE);
			if (params != null) {
				// Passive mode is used only when the whole query string is exactly "PASSIVE".
				if ("PASSIVE".equals(params)) {
					_client.enterRemotePassiveMode();
					_client.enterLocalPassiveMode();
				}
			}
			// A 2000 ms read timeout is set on the socket of the connection that is already open.
			_client.setSoTimeout(2000);
			String dir = uri.getPath();
			// The result of the folder change is not checked, so open still returns 0 when the
			// folder is missing.
			if (dir != null && !dir.isEmpty())
				_client.changeWorkingDirectory(dir);
		} catch (IOException e) {
			return -2;
		}
		return 0;
	}

	public boolean receiveFile(String rfile, String lfile) {
		if (!_client.isConnected())
			return false;
		try {
			// The remote file is downloaded into a local file, which is truncated or created here.
			// When the server reports failure, the partial local file is deleted.
			FileOutputStream os = new FileOutputStream(lfile);
			boolean res = _client.retrieveFile(rfile, os);
			os.close();
			if (!res)
				new File(lfile).delete();
			return res;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean sendFile(String lfile, String rfile) {
		if (!_client.isConnected())
			return false;
		try {
			FileInputStream is = new FileInputStream(lfile);
			boolean res = _client.storeFile(rfile, is);
			is.close();
			return res;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean unlink(String rfile) {
		if (!_client.isConnected())
			return false;
		try {
			return _client.deleteFile(rfile);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Lists the server's current working directory. Each entry becomes a KeyStore holding "Name"
	 * and the "isFie" flag. Any exception returns the entries collected up to that point.
	 */
	public List<KeyStore> listFiles() {
		ArrayList<KeyStore> list = new ArrayList<KeyStore>();
		if (!_client.isConnected())
			return list;
		try {
			FTPFile[] files = _client.listFiles();
			if (files != null)
				for (FTPFile f : files) {
					KeyStore ks = new KeyStore();
					ks.put("Name", f.getName());
					ks.put("isFie", f.isFile());
					list.add(ks);
				}
		} catch (Exception e) {
			//
		}
		return list;
	}

	public void close() {
		if (_client.isConnected())
			try {
				_client.disconnect();
			} catch (IOException ioe) {
				//
			}
	}

	public boolean chdir(String path) {
		if (!_client.isConnected())
			return false;
		try {
			return _client.changeWorkingDirectory(path);
		} catch (IOException e) {
			return false;
		}
	}
}
