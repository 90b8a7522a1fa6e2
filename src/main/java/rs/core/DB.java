package rs.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import melvavik.json.JSONObject;

/**
 * The app's database: the printers (NAME, IS_DEFAULT, DRV, CONFIG) and the settings (KEY to a
 * JSON VALUE).
 */
public class DB extends SQLiteOpenHelper {
	private static DB _instance;

	private DB(Context ctx) {
		super(ctx, "rscore.db", null, 1);
	}

	public static synchronized DB getInstance(Context ctx) {
		if (_instance == null)
			_instance = new DB(ctx.getApplicationContext());
		return _instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE PRINTERS (NAME TEXT, IS_DEFAULT INTEGER, DRV TEXT, CONFIG TEXT)");
		db.execSQL("CREATE TABLE SETTINGS (KEY TEXT PRIMARY KEY, VALUE TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The stored value of the key, or an empty object. */
	public JSONObject getValue(String key) {
		Cursor c = getReadableDatabase().query("SETTINGS", new String[] { "VALUE" }, "KEY=?", new String[] { key }, null, null, null);
		try {
			return c.moveToFirst() ? new JSONObject(c.getString(0)) : new JSONObject();
		} finally {
			c.close();
		}
	}

	public void setValue(String key, JSONObject value) {
		ContentValues cv = new ContentValues();
		cv.put("KEY", key);
		cv.put("VALUE", value.toString());
		getWritableDatabase().replace("SETTINGS", null, cv);
	}
}
