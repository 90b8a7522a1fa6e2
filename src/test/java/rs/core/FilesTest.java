package rs.core;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.core.api.CoreExtension;
import rs.core.api.CoreFile;
import rs.core.api.KeyStore;
import rs.core.api.RSEventHandler;
import rs.core.hw.HWDevice;
import rs.core.io.FTPSession;
import rs.core.io.FtpFile;
import rs.core.io.LocalFile;

@RunWith(RobolectricTestRunner.class)
public class FilesTest
{
	private CoreExtension ext;
	private File root;
	private FtpServer ftp;
	private int port;
	private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception
	{
		Host.device("Urovo", "i6200S");
		Host.boot();
		ext = Application.getInstance().getExtension("Null");
		root = Files.createTempDirectory("files").toFile();
	}

	@After
	public void tearDown()
	{
		if (ftp != null)
			ftp.stop();
	}

	@Test
	public void localFiles() throws Exception
	{
		CoreFile f = ext.openFile(new File(root, "data.bin").getPath());
		assertTrue(f instanceof LocalFile);
		assertFalse(f.exists());
		assertEquals(4, f.write(42));
		assertEquals(8, f.write(7000000000L));
		assertEquals(4, f.write(1.5f));
		assertEquals(2, f.write("ok"));
		f.close();
		assertTrue(f.exists());
		assertEquals(18, f.available());
		assertEquals(42, f.readInt());
		assertEquals(7000000000L, f.readLong());
		byte[] rest = new byte[6];
		assertEquals(6, f.read(rest));
		assertEquals(1.5f, java.nio.ByteBuffer.wrap(rest).getFloat(), 0);
		assertEquals("ok", new String(rest, 4, 2));
		f.close();

		CoreFile dir = ext.openFile(new File(root, "a/b").getPath());
		assertFalse(dir.mkdir());
		assertTrue(dir.mkdirs());
		assertTrue(dir.isDirectory());
		assertTrue(ext.openFile(new File(root, "c").getPath()).mkdir());
		assertEquals(new File(root, "a/b/x").getPath(), dir.open("x").path());
		assertNull(f.open("x"));
		CoreFile missing = ext.openFile(new File(root, "none").getPath());
		assertEquals(0, missing.read(new byte[4]));
		assertEquals(0, missing.readInt());

		final List<Object> seen = Collections.synchronizedList(new ArrayList<Object>());
		RSEventHandler handler = new RSEventHandler()
		{
			public void onEvent(HWDevice source, Object data)
			{
				seen.add(source == DeviceDriver.LOCAL_FILE_SYSTEM ? ((LocalFile) data).fileName() : "other");
			}

			public void onTimeout(HWDevice source)
			{
			}
		};
		dir.startListenChanges(handler);
		Files.write(new File(root, "a/b/new.txt").toPath(), "n".getBytes());
		waitFor(seen, 1);
		assertEquals("new.txt", seen.get(0));
		dir.stopListenChanges();
		int before = seen.size();
		Files.write(new File(root, "a/b/later.txt").toPath(), "n".getBytes());
		Thread.sleep(1500);
		assertEquals(before, seen.size());
	}

	private static void waitFor(List<?> list, int n) throws InterruptedException
	{
		for (int i = 0; i < 100 && list.size() < n; i++)
			Thread.sleep(100);
	}

	private void startFtp() throws Exception
	{
		new File(root, "dir/sub").mkdirs();
		Files.write(new File(root, "dir/hello.txt").toPath(), "hello".getBytes());
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setPort(0);
		lf.setServerAddress("127.0.0.1");
		sf.addListener("default", lf.createListener());
		sf.setFtplets(new java.util.HashMap<String, Ftplet>(Collections.singletonMap("log", new DefaultFtplet()
		{
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request)
			{
				commands.add(request.getRequestLine());
				return FtpletResult.DEFAULT;
			}
		})));
		for (String[] u : new String[][] { { "user", "pass" }, { "anonymous", null } })
		{
			BaseUser user = new BaseUser();
			user.setName(u[0]);
			user.setPassword(u[1]);
			user.setHomeDirectory(root.getPath());
			user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
			sf.getUserManager().save(user);
		}
		ftp = sf.createServer();
		ftp.start();
		port = ((DefaultFtpServer) ftp).getListener("default").getPort();
	}

	@Test
	public void ftpFiles() throws Exception
	{
		startFtp();
		String base = "ftp://user:pass@127.0.0.1:" + port;
		FtpFile dir = (FtpFile) ext.openFile(base + "/dir");
		assertEquals("/dir", dir.path());
		assertTrue(dir.isDirectory());
		assertNotNull(ext.openFile("ftp://127.0.0.1:" + port + "/dir"));
		assertNotNull(ext.openFile(base + "/dir?PASSIVE"));
		assertNull(ext.openFile("ftp://user:wrong@127.0.0.1:" + port + "/dir"));
		assertNull(ext.openFile(base + "/nowhere"));
		java.lang.reflect.Method finalize = FtpFile.class.getDeclaredMethod("finalize");
		finalize.setAccessible(true);
		finalize.invoke(dir.open("child.txt"));

		List<String> names = new ArrayList<String>();
		for (KeyStore k : dir.listFiles())
			names.add(k.get("Name") + ":" + k.get("isFie"));
		Collections.sort(names);
		assertEquals(Arrays.asList("hello.txt:true", "sub:false"), names);

		FtpFile up = dir.open("up.bin");
		assertFalse(up.exists());
		assertEquals(5, up.write("bytes".getBytes()));
		up.close();
		assertEquals("bytes", new String(Files.readAllBytes(new File(root, "dir/up.bin").toPath())));
		assertTrue(up.exists());
		byte[] b = new byte[16];
		assertEquals(5, up.read(b));
		assertEquals("bytes", new String(b, 0, 5));
		up.setMode(1);
		assertEquals(5, up.read(b));
		up.setMode(2);
		assertEquals(5, up.write("again".getBytes()));
		up.close();
		assertEquals("again", new String(Files.readAllBytes(new File(root, "dir/up.bin").toPath())));
		up.delete();
		assertFalse(new File(root, "dir/up.bin").exists());

		assertTrue(dir.open("made").mkdir());
		assertTrue(new File(root, "dir/made").isDirectory());
		assertSame(dir, dir.chDir("sub"));
		assertEquals("/dir/sub", dir.path());
		assertSame(dir, dir.chDir("/dir"));
		assertNull(dir.chDir("missing"));
		dir.closeConnection();
		assertFalse(commands.contains("MODE B"));
	}

	@Test
	public void ftpSession() throws Exception
	{
		startFtp();
		FTPSession s = new FTPSession();
		assertEquals(-2, s.open("ftp://user:wrong@127.0.0.1:" + port + "/"));
		assertEquals(0, s.open("ftp://user:pass@127.0.0.1:" + port + "/dir"));
		File local = new File(root, "local.txt");
		Files.write(local.toPath(), "sent".getBytes());
		assertTrue(s.sendFile(local.getPath(), "sent.txt"));
		assertEquals("sent", new String(Files.readAllBytes(new File(root, "dir/sent.txt").toPath())));
		File got = new File(root, "got.txt");
		assertTrue(s.receiveFile("hello.txt", got.getPath()));
		assertEquals("hello", new String(Files.readAllBytes(got.toPath())));
		File none = new File(root, "none.txt");
		assertFalse(s.receiveFile("missing.txt", none.getPath()));
		assertFalse(none.exists());
		assertEquals(3, s.listFiles().size());
		assertTrue(s.unlink("sent.txt"));
		assertTrue(s.chdir("sub"));
		assertEquals(0, s.listFiles().size());
		s.close();
		assertFalse(s.chdir("/dir"));
		assertEquals(0, new FTPSession().open("ftp://127.0.0.1:" + port + "/dir"));
		assertFalse(commands.contains("MODE B"));
	}
}
