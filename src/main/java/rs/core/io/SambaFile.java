/*
 * Presents an SMB path as a CoreFile through jcifs. The URL constructor builds NTLM credentials
 * from the user info, sets the process-wide plain-text password setting and connects at once.
 * open(name) resolves a child against its owner. Reads and writes return 0 until setMode has
 * opened the matching stream. Change listening runs a background thread that lists the folder
 * every 500 ms and passes newly seen entries to the handler.
 */
package rs.core.io;

import android.net.Uri;

import java.io.IOException;
import java.net.MalformedURLException;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import rs.core.api.CoreFile;
import rs.core.api.RSEventHandler;

public class SambaFile extends CoreFile {

	private SmbFile _smbFile;
	private SmbFileOutputStream _os;
	private SmbFileInputStream _is;
	private RSEventHandler _listenHandler;
	private ListenerThread _scanner;
	private volatile boolean _canRun;

	public SambaFile(SmbFile f) {
		_smbFile = f;
	}

	public SambaFile(String path) throws IOException {
		Uri uri = Uri.parse(path);
		String host = uri.getHost();
		path = uri.getPath();
		String params = uri.getQuery();
		String auth = uri.getEncodedUserInfo();
		// Plain-text passwords are sent only when the URL asks for PAP.
		if (params != null && params.equals("PAP"))
			Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "false");
		else
			Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "true");
		NtlmPasswordAuthentication credentials = null;
		if (auth == null || auth.isEmpty())
			credentials = new NtlmPasswordAuthentication(null, null, null);
		else {
			String[] av = auth.split("@");
			if (av.length > 1)
				auth = av[0];
			String[] v = auth.split(":");
			av = v[0].split("\\\\");
			if (av.length > 1)
				credentials = new NtlmPasswordAuthentication(av[0], av[1], v.length > 1 ? v[1] : "");
			else
				credentials = new NtlmPasswordAuthentication(null, v[0], v.length > 1 ? v[1] : "");
		}
		try {
			// The user info is left out of the SMB URL because the credentials object carries it.
			_smbFile = new SmbFile("smb://" + host + path, credentials);
			_smbFile.connect();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		}
	}

	public SambaFile(SambaFile owner, String name) throws IOException {
		_smbFile = new SmbFile(owner._smbFile, name);
	}

	/**
	 * Returns whether the IPC$ share on dc is reachable with these credentials. "bob@CORP" means
	 * user bob in domain CORP, "CORP\bob" means the same, and a plain "bob" has no domain. A null
	 * password becomes "".
	 */
	public static boolean doAuth(String dc, String name, String passw) {
		String[] av = name.split("@");
		NtlmPasswordAuthentication credentials = null;
		if (passw == null)
			passw = "";
		if (av.length > 1) {
			credentials = new NtlmPasswordAuthentication(av[1], av[0], passw);
		} else {
			av = name.split("\\\\");
			if (av.length > 1)
				credentials = new NtlmPasswordAuthentication(av[0], av[1], passw);
			else
				credentials = new NtlmPasswordAuthentication(null, av[0], passw);
		}
		try {
			SmbFile f = new SmbFile(dc + "/IPC$", credentials);
			return f.exists();
		} catch (MalformedURLException e) {
			return false;
		} catch (SmbException e) {
			return false;
		}
	}

	@Override
	public int available() {
		if (_is != null)
			try {
				return _is.available();
			} catch (IOException e) {
				return 0;
			}
		return 0;
	}

	@Override
	public boolean exists() {
		try {
			return _smbFile.exists();
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean isDirectory() {
		if (_smbFile == null)
			return false;
		try {
			return _smbFile.isDirectory();
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void setMode(int mode) {
		// Unlike the other CoreFile types here, a failed stream open is only printed and the mode
		// is stored anyway, so read and write then return 0.
		if (getMode() != mode)
			close();
		try {
			if (mode == 1 && _is == null) {
				_is = new SmbFileInputStream(_smbFile);
			} else if (mode == 2 && _os == null) {
				_os = new SmbFileOutputStream(_smbFile);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		super.setMode(mode);
	}

	@Override
	public boolean mkdir() {
		try {
			_smbFile.mkdir();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean mkdirs() {
		try {
			_smbFile.mkdirs();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public int write(byte[] b, int offset, int len) {
		if (_os == null)
			return 0;
		try {
			_os.write(b, offset, len);
			return len;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return 0;
		}
	}

	@Override
	public int read(byte[] b, int offset, int len) {
		if (_is == null)
			return 0;
		try {
			return _is.read(b, offset, len);
		} catch (IOException e) {
			return 0;
		}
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
	}

	@Override
	public void startListenChanges(final RSEventHandler l) {
		// Any running scanner is stopped and joined before the new one starts, so only one thread
		// polls per object.
		stopListenChanges();
		_listenHandler = l;
		_canRun = true;
		_scanner = new ListenerThread();
		_scanner.start();
	}

	@Override
	public void stopListenChanges() {
		if (_scanner != null) {
			// Clearing the flag ends the loop after its current listing and sleep, which can take
			// up to about 500 ms. If the join is interrupted, the method returns with the fields
			// still set.
			_canRun = false;
			try {
				_scanner.join();
			} catch (InterruptedException e) {
				return;
			}
		}
		_scanner = null;
		_listenHandler = null;
	}

	@Override
	public String path() {
		return _smbFile.getPath();
	}

	@Override
	public SambaFile open(String name) throws IOException {
		if (isDirectory())
			return new SambaFile(this, name);
		else
			return null;
	}

	// polls the directory and reports entries missing from the previous scan
	private class ListenerThread extends Thread {
		private SmbFile[] _files;

		@Override
		public void run() {
			while (_canRun) {
				try {
					SmbFile[] files = _smbFile.listFiles();
					// The first pass only records a baseline. Later passes compare entries by
					// path, so an entry is reported once, on the scan where it first appears.
					// Events are sent with a null source.
					if (_files != null) {
						for (SmbFile s : files) {
							boolean isNew = true;
							for (SmbFile d : _files)
								if (d.getPath().equals(s.getPath())) {
									isNew = false;
									break;
								}
							if (isNew)
								_listenHandler.onEvent(null, new SambaFile(s));
						}
					}
					_files = files;
					Thread.sleep(500);
				} catch (SmbException se) {
					continue;
				} catch (InterruptedException ie) {
					continue;
				}
			}
		}
	}
}
