package rs.core;

import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.core.api.CoreExtension;
import rs.core.api.RSEventHandler;
import rs.core.hw.HWDevice;
import rs.core.io.SambaFile;

/**
 * SMB files against Debian's Samba (smbd, SMB1 allowed, as jcifs speaks it) on loopback: a share
 * in a temporary folder for the user "nobody" with a password.
 */
@RunWith(RobolectricTestRunner.class)
public class SambaTest
{
	private static File dir;
	private static File share;
	private static Process smbd;

	@BeforeClass
	public static void startSamba() throws Exception
	{
		dir = Files.createTempDirectory("samba").toFile();
		share = new File(dir, "share");
		for (String d : new String[] { "share/dir", "private", "lock", "state", "cache", "pid", "log" })
			new File(dir, d).mkdirs();
		String conf = "[global]\nserver role = standalone server\nserver min protocol = NT1\nntlm auth = yes\n"
			+ "interfaces = lo\nbind interfaces only = yes\nsmb ports = 445\nload printers = no\ndisable spoolss = yes\n"
			+ "map to guest = never\npassdb backend = tdbsam:" + dir + "/private/passdb.tdb\n";
		for (String d : new String[] { "private dir", "lock directory", "state directory", "cache directory", "pid directory" })
			conf += d + " = " + dir + "/" + d.split(" ")[0] + "\n";
		conf += "log file = " + dir + "/log/smbd.log\n[share]\npath = " + share + "\nread only = no\nvalid users = nobody\nforce user = root\n";
		File smbConf = new File(dir, "smb.conf");
		Files.write(smbConf.toPath(), conf.getBytes());
		Process p = new ProcessBuilder("smbpasswd", "-c", smbConf.getPath(), "-a", "-s", "nobody").redirectErrorStream(true).start();
		p.getOutputStream().write("secret\nsecret\n".getBytes());
		p.getOutputStream().close();
		assertEquals(0, p.waitFor());
		smbd = new ProcessBuilder("setsid", "smbd", "-s", smbConf.getPath(), "--foreground", "--no-process-group").redirectErrorStream(true)
			.redirectOutput(new File(dir, "log/out.log")).start();
		for (int i = 0; i < 100; i++)
			try (Socket s = new Socket("127.0.0.1", 445))
			{
				return;
			}
			catch (Exception e)
			{
				Thread.sleep(100);
			}
		fail("smbd does not answer");
	}

	@AfterClass
	public static void stopSamba() throws Exception
	{
		if (smbd != null)
		{
			smbd.destroy();
			smbd.waitFor();
		}
	}

	@Test
	public void sambaFiles() throws Exception
	{
		Host.device("Urovo", "i6200S");
		Host.boot();
		CoreExtension ext = Application.getInstance().getExtension("Null");
		SambaFile d = (SambaFile) ext.openFile("smb://nobody:secret@127.0.0.1/share/dir/");
		assertTrue(d.exists());
		assertTrue(d.isDirectory());
		assertEquals("true", jcifs.Config.getProperty("jcifs.smb.client.disablePlainTextPasswords"));
		assertNull(ext.openFile("smb://nobody:wrong@127.0.0.1/share/dir/"));

		SambaFile f = d.open("data.txt");
		assertFalse(f.exists());
		f.setMode(2);
		assertEquals(5, f.write("bytes".getBytes()));
		f.close();
		assertEquals("bytes", new String(Files.readAllBytes(new File(share, "dir/data.txt").toPath())));
		assertTrue(f.exists());
		assertFalse(f.isDirectory());
		f.setMode(1);
		byte[] b = new byte[16];
		assertEquals(5, f.read(b));
		assertEquals("bytes", new String(b, 0, 5));
		f.close();
		assertNull(f.open("x"));

		assertTrue(d.open("made/").mkdir());
		assertTrue(new File(share, "dir/made").isDirectory());
		assertTrue(d.open("a/b/").mkdirs());
		assertTrue(new File(share, "dir/a/b").isDirectory());

		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		d.startListenChanges(new RSEventHandler()
		{
			public void onEvent(HWDevice source, Object data)
			{
				seen.add(((SambaFile) data).fileName());
			}

			public void onTimeout(HWDevice source)
			{
			}
		});
		Thread.sleep(800);
		Files.write(new File(share, "dir/added.txt").toPath(), "n".getBytes());
		for (int i = 0; i < 50 && seen.isEmpty(); i++)
			Thread.sleep(100);
		assertEquals("added.txt", seen.get(0));
		d.stopListenChanges();
		Files.write(new File(share, "dir/later.txt").toPath(), "n".getBytes());
		Thread.sleep(1200);
		assertEquals(1, seen.size());

		assertTrue(SambaFile.doAuth("smb://127.0.0.1", "nobody", "secret"));
		assertFalse(SambaFile.doAuth("smb://127.0.0.1", "nobody", "wrong"));
	}
}
