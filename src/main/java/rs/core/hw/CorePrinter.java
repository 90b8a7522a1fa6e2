package rs.core.hw;

import android.graphics.Bitmap;

/**
 * What extensions print through.
 */
public interface CorePrinter {
	boolean isAvailable();

	boolean open();

	int printLine(String data);

	int printBarcode(String data, String type);

	int printImage(Bitmap bm);

	boolean close();
}
