package melvavik;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import melvavik.crypt.CRC;
import melvavik.utils.BitStream;
import melvavik.utils.CollectionUtils;
import melvavik.utils.FileUtils;
import melvavik.utils.ProcessLocker;
import melvavik.utils.SizeOf;
import melvavik.utils.collections.Comparator;
import melvavik.utils.collections.SortedList;

public class UtilsTest
{
	@Test
	public void crc16() throws Exception
	{
		assertEquals(0x29B1, CRC.CRC16("123456789".getBytes("ASCII"), 0, 9, (short) 0x1021) & 0xFFFF);
	}

	@Test
	public void bitStream()
	{
		BitStream w = new BitStream();
		w.write(5, 3);
		w.write(0x1F, 5);
		w.write(1, 1);
		assertEquals(9, w.position());
		byte[] bytes = w.array();
		assertArrayEquals(new byte[] { (byte) 0xBF, (byte) 0x80 }, bytes);
		BitStream r = new BitStream(bytes, bytes.length);
		assertEquals(5, r.read(3));
		assertEquals(0x1F, r.read(5));
		assertEquals(1, r.read(1));
	}

	@Test
	public void sortedCollections()
	{
		Comparator<Integer> cmp = (a, b) -> a - b;
		SortedList<Integer> s = new SortedList<Integer>(cmp, Arrays.asList(5, 1, 3));
		s.add(2);
		assertEquals(Arrays.asList(1, 2, 3, 5), s);
		List<Integer> l = new ArrayList<Integer>(Arrays.asList(9, 4, 7));
		CollectionUtils.sort(l, cmp);
		assertEquals(Arrays.asList(4, 7, 9), l);
		assertEquals(2, CollectionUtils.indexOf(l, 9, cmp));
		assertEquals(-1, CollectionUtils.indexOf(l, 8, cmp));
		assertEquals(6, CollectionUtils.merge(l, l).size());
		assertTrue(l.contains(CollectionUtils.getRandomElement(l)));
		assertNull(CollectionUtils.getRandomElement(new ArrayList<Integer>()));
	}

	@Test
	public void filesLocksAndSizes() throws Exception
	{
		File base = new File("/tmp/base");
		assertEquals("/a/b.txt", FileUtils.getRelativePath(base.toURI().getPath(), new File("/tmp/base/a/b.txt")));
		File lock = File.createTempFile("lock", ".lck");
		ProcessLocker first = new ProcessLocker(lock.getPath());
		assertTrue(first.lock(42));
		assertEquals(42, first.getPID());
		ProcessLocker second = new ProcessLocker(lock.getPath());
		assertFalse(second.lock(43));
		assertEquals(42, second.getPID());
		first.unlock();
		assertFalse(lock.exists());
		File dir = File.createTempFile("held", "");
		dir.delete();
		new File(dir, "child").mkdirs();
		assertFalse(new ProcessLocker(dir.getPath()).lock(1));
		assertEquals(8, SizeOf.of(1L));
		assertEquals(4, SizeOf.of(1));
		assertEquals(1, SizeOf.of(true));
		assertTrue(SizeOf.of("abc") > 3);
		assertEquals(-1, SizeOf.of(new Object()));
	}
}
