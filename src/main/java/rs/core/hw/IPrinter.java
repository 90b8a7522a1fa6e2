/*
 * Queues bitmap print jobs and hands them one at a time to a subclass's startJob, using files in
 * the app's spooler directory. If no files are pending, addJob passes the job straight to startJob
 * on the caller's thread. Otherwise it writes the job to a file, and the thread started by open
 * polls the directory, rebuilds the oldest job, prints it and deletes its file. A job file holds
 * the tag RSJ, the start time, the length-prefixed settings text of the config and a PNG of the
 * bitmap. close stops the worker and clears pending files.
 */
package rs.core.hw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

import rs.core.api.RSCoreLog;
import settings.AppSettings;

public abstract class IPrinter extends Thread {

	/**
	 * This is also the lock that addJob and run share, so that listing the directory and deciding
	 * whether to spool happen together.
	 */
	protected File SPOOLER;

	public static final float MM_SCALE = 6.62f;

	public static final int TYPE_NORMAl = 0;
	public static final int TYPE_BOLD = 1;
	public static final int TYPE_ITALIC = 2;
	public static final int TYPE_UNDERLINE = 4;
	/**
	 * The flags combine by bitwise OR, so bold plus italic is 1 | 2 = 3.
	 */
	public static final int TYPE_BOLD_ITALIC = TYPE_BOLD | TYPE_ITALIC;
	public static final int TYPE_STRIKEOUT = 8;

	public static final String DEFAULT_TYPEFACE = "monospace";
	public static final int DEFAULT_SIZE = 16;

	protected BasePrinterConfig Config;

	protected final Context _context;

	/**
	 * When files are pending, the new job goes to a file and waits for the worker. When none are
	 * pending, it runs here while the spooler lock is held.
	 */
	public void addJob(Bitmap job, BasePrinterConfig config) {
		synchronized (SPOOLER) {
			PrintJob pjob = new PrintJob(job, config);
			File jobfile[] = SPOOLER.listFiles();
			if (jobfile == null || jobfile.length == 0) {
				this.startJob(pjob);
			} else {
				pjob.store();
			}
		}
	}

	public IPrinter(Context context) {
		_context = context;
		SPOOLER = new File(_context.getFilesDir(), "spooler/");
		if (!SPOOLER.exists()) {
			SPOOLER.mkdirs();
		}
	}

	@SuppressWarnings("synthetic-access")
	public boolean open(BasePrinterConfig config) {
		// The config argument is not used here. As with any Thread, a second call to start throws.
		start();
		return true;
	}

	public void close() {
		interrupt();
		for (File del : SPOOLER.listFiles()) {
			if (del.isFile()) {
				del.delete();
			}
		}
	}

	@Override
	public void run() {
		// Polls the spooler every 100 ms; job files are named by their time, so the oldest sorts
		// first.
		while (!isInterrupted()) {
			File jobfile[] = null;
			synchronized (SPOOLER) {
				jobfile = SPOOLER.listFiles();
			}
			if (jobfile != null && jobfile.length > 0) {
				Arrays.sort(jobfile);
				try {
					PrintJob job = new PrintJob(jobfile[0]);
					startJob(job);
				} catch (Exception e) {
				} finally {
					// The file is deleted even when reading or printing fails, so an unreadable
					// file cannot stay first in the queue.
					jobfile[0].delete();
				}
			}
			try {
				sleep(100);
			} catch (InterruptedException e) {
				// close() interrupts the worker; sleep clears the flag, so the loop ends here.
				return;
			}
		}
	}

	/**
	 * Reads the subclass's static CONFIG_CLASS field and creates an instance with its no-argument
	 * constructor. Any failure, such as a missing field, yields a plain BasePrinterConfig.
	 */
	public static BasePrinterConfig createConfigFor(Class<? extends IPrinter> type) {
		BasePrinterConfig c = null;
		try {
			Field f = type.getDeclaredField("CONFIG_CLASS");
			f.setAccessible(true);
			@SuppressWarnings("unchecked")
			Class<BasePrinterConfig> cc = (Class<BasePrinterConfig>) f.get(null);
			c = cc.newInstance();
		} catch (Exception e) {
			c = new BasePrinterConfig();
		}
		return c;
	}

	protected abstract void startJob(PrintJob job);

	protected class PrintJob {
		public final BasePrinterConfig CONFIG;
		public final Bitmap BITMAP;
		public final long start;

		public void store() {
			File f = new File(SPOOLER, String.format("%x", start));
			try {
				DataOutputStream ds = new DataOutputStream(new FileOutputStream(f));
				try {
					byte[] b = new byte[] { 'R', 'S', 'J' };
					ds.write(b);
					ds.writeLong(start);
					b = AppSettings.store(CONFIG, _context).toString().getBytes();
					ds.writeInt(b.length);
					ds.write(b);
					BITMAP.compress(Bitmap.CompressFormat.PNG, 100, ds);
				} finally {
					ds.close();
					// This runs in finally, so the bitmap is recycled whether or not writing
					// succeeded, and it cannot be drawn after being spooled.
					BITMAP.recycle();
				}
			} catch (IOException e) {
				RSCoreLog.e("Print job not spooled", e);
				if (f.exists()) {
					f.delete();
				}
			}
		}

		public PrintJob(Bitmap bitmap, BasePrinterConfig config) {
			start = System.currentTimeMillis();
			CONFIG = config;
			BITMAP = bitmap;
		}

		/**
		 * Reads the fields in the same order that store writes them.
		 */
		public PrintJob(File f) throws Exception {
			DataInputStream ds = new DataInputStream(new FileInputStream(f));
			try {
				byte[] b = new byte[3];
				ds.read(b);
				if (b[0] != 'R' || b[1] != 'S' || b[2] != 'J') {
					throw new Exception("Not a job file");
				}
				start = ds.readLong();
				int size = ds.readInt();
				b = new byte[size];
				ds.read(b);
				// The config type comes from the running printer's class, so it matches the type
				// that createConfigFor gives for that printer.
				CONFIG = createConfigFor(IPrinter.this.getClass());
				AppSettings.loadFromJson(CONFIG, new String(b));
				BITMAP = BitmapFactory.decodeStream(ds);
			} finally {
				ds.close();
			}
		}

	}

}
