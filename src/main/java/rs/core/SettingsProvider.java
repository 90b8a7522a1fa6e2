package rs.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Gives other components the stored settings: a query of CONTENT_URI_GET with the selection
 * "KEY=?" and the key as its argument gives a cursor whose first column is the key's JSON value.
 */
public class SettingsProvider extends ContentProvider {
	public static final Uri CONTENT_URI_GET = Uri.parse("content://rs.core.settings/get");

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return DB.getInstance(getContext()).getReadableDatabase().query("SETTINGS", new String[] { "VALUE" }, selection, selectionArgs, null, null, null);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
