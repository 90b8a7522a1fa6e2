/*
 * Strips a base from a file's URI path, cutting after the first place the base occurs, not only at
 * the start.
 */
package melvavik.utils;

import java.io.File;

public class FileUtils {
	public static String getRelativePath(File base, File file) {
		return getRelativePath(base.toURI().getPath(), file);
	}

	public static String getRelativePath(String base, File file) {
		String filename = file.toURI().getPath();
		int index = filename.indexOf(base);
		if (index != -1) {
			index += base.length();
			return filename.substring(index);
		}
		// No match returns the whole URI path.
		return filename;
	}
}
