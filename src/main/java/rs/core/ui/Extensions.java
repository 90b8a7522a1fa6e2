/*
 * Manages extensions of the core service on two tabs: the ones the service has loaded, and the
 * ones offered by an extension server whose address comes from the settings provider. The loaded
 * list is read through the bound service. The store list is fetched over HTTP and compared by name
 * and version with the loaded list, so each row offers install, update or nothing. Installing
 * downloads a bundle file to external storage and then reloads the loaded tab. RELOADER follows
 * the current tab, so the menu's reload action refreshes whichever page is shown, always raising
 * the progress overlay first.
 */
package rs.core.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import melvavik.json.JSONArray;
import melvavik.json.JSONObject;
import melvavik.utils.ArrayUtils;
import melvavik.utils.SimpleTaskExecutor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rs.core.CoreInterface;
import rs.core.R;
import rs.core.SettingsProvider;
import rs.core.Utils;
import rs.core.api.RSCoreLog;

@SuppressLint("ClickableViewAccessibility")
public class Extensions extends Activity implements TabHost.TabContentFactory, TabHost.OnTabChangeListener
{
	private TabHost TABS;
	private View PROGRESS;
	private ListView LV_LOADED;
	private ListView LV_STORE;

	/**
	 * Shared by both adapters: ExtensionAdapter replaces it on every load, and StoreHolder reads
	 * it to decide whether a store entry is installed or outdated.
	 */
	private JSONArray EXTENSIONS = new JSONArray();
	
	private CoreServiceConnection CORE = new CoreServiceConnection();
	
	private static final String LOADED_EXT = "loaded";
	private static final String EXT_STORE = "store";
	
	private static final int BUFFER_SIZE = 8192;
	
	/**
	 * The overlay is shown before the page-specific work starts; each implementation must hide it
	 * again when its work finishes.
	 */
	private abstract class Reloader
	{
		public abstract void reloadImpl();
		
		public void reload()
		{
			PROGRESS.setVisibility(View.VISIBLE);
			reloadImpl();
		}
	}
	
	/**
	 * Index 0 reloads the loaded tab through the service; index 1 fetches the store listing.
	 * onTabChanged picks between them.
	 */
	private Reloader [] PAGE_RELOADERS = {
			new Reloader()
			{
				@Override
				public void reloadImpl()
				{
					CORE.reloadExtensions();
				}
			},
			new Reloader()
			{
				@Override
				public void reloadImpl()
				{
					new AsyncTask<Void, Void, String>()
					{
						private String url;
						
						@Override
						protected String doInBackground(Void... params)
						{
							String s;
							// The server address is the "url" field of the JSON stored under the
							// key ExtServer. With no cursor the task ends with null. With no row,
							// url stays null, and building the URL from it throws, which also ends
							// in null.
							Cursor c = getContentResolver().query(SettingsProvider.CONTENT_URI_GET, null, "KEY=?", new String[] {"ExtServer"}, null);
							if(c != null && c.moveToNext())
							{
								RSCoreLog.d(c.getString(0));
								url = new JSONObject(c.getString(0)).getString("url");
							}

							if(c == null)
								return null;
							c.close();

							try
							{
								URL cUrl = new URL(url + "/extensions.php");
								HttpURLConnection conn = (HttpURLConnection)cUrl.openConnection();
								conn.setConnectTimeout(5000);
								conn.setReadTimeout(5000);
								s = "";

								InputStream is = conn.getInputStream();
								byte [] bytes = new byte[0];
								
								int read;
								byte [] buf = new byte[BUFFER_SIZE];
								// The body is read in BUFFER_SIZE chunks appended to a growing
								// array. Only a trimmed body starting with "{" counts as a
								// listing; anything else returns null.
								while((read = is.read(buf)) > 0)
									bytes = ArrayUtils.merge(bytes, buf, read);
								s += new String(bytes);
									
								conn.disconnect();
								
								s = s.trim();
								if(s.startsWith("{"))
									return s;
							}
							catch (IOException ioe)
							{
								RSCoreLog.e("Error while connection ", ioe);
							}
							
							return null;
						}
						
						@Override
						protected void onPostExecute(String result)
						{
							PROGRESS.setVisibility(View.INVISIBLE);
							try
							{
								// A null or unparsable result throws here. The catch shows the
								// server address in a dialog and installs an empty adapter, so
								// LV_STORE is no longer adapter-less and later tab switches do not
								// refetch on their own.
								StoreAdapter store = new StoreAdapter(new JSONObject(result));
								LV_STORE.setAdapter(store);
							}
							catch (Exception e)
							{
								AlertDialog.Builder b = new AlertDialog.Builder(Extensions.this);
								b.setMessage(getString(R.string.extension_store_not_available, url));
								b.setPositiveButton(android.R.string.ok, null);
								b.create().show();
								
								LV_STORE.setAdapter(new ArrayAdapter<String>(Extensions.this, R.layout.store_row));
							}
						}
					}.execute();					
				}
			}
	};
	
	private Reloader RELOADER = PAGE_RELOADERS[0];

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs);
		
		TABS = (TabHost)findViewById(android.R.id.tabhost);
		PROGRESS = findViewById(R.id.v_progress);
		// Returning true makes the overlay swallow all touches while it is visible.
		PROGRESS.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
		
		LV_LOADED = new ListView(this);
		LV_LOADED.setPadding(6, 0, 6, 4);

		LV_STORE = new ListView(this);
		LV_STORE.setPadding(6, 0, 6, 4);
		
		TABS.setup();
		
		TabHost.TabSpec ts = TABS.newTabSpec(LOADED_EXT);
		ts.setContent(this);
		ts.setIndicator(getString(R.string.loaded_ext));
		TABS.addTab(ts);
		
		ts = TABS.newTabSpec(EXT_STORE);
		ts.setContent(this);
		ts.setIndicator(getString(R.string.available_extensions));
		TABS.addTab(ts);
		
		TABS.setOnTabChangedListener(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The overlay stays up until onServiceConnected has filled the loaded list or failed.
		PROGRESS.setVisibility(View.VISIBLE);
		
		startService(Utils.CORE_SERVICE_INTENT);
		bindService(Utils.CORE_SERVICE_INTENT, CORE, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onPause()
	{
		unbindService(CORE);
		super.onPause();
	}

	@Override
	public void onTabChanged(String id)
	{
		// The store is fetched automatically only the first time its tab is opened; after that
		// only the menu's reload refreshes it.
		if(EXT_STORE.equals(id))
		{
			RELOADER = PAGE_RELOADERS[1];
			if(LV_STORE.getAdapter() == null)
				RELOADER.reload();
		}
		else
			RELOADER = PAGE_RELOADERS[0];
	}

	@Override
	public View createTabContent(String id)
	{
		return LOADED_EXT.equals(id) ? LV_LOADED : LV_STORE;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.mi_reload)
			RELOADER.reload();

		return true;
	}
	
	private class CoreServiceConnection implements ServiceConnection
	{
		private CoreInterface _core;

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			_core = CoreInterface.Stub.asInterface(service);
			
			try
			{
				// The overlay is hidden afterwards whether or not the remote call succeeded.
				LV_LOADED.setAdapter(new ExtensionAdapter(_core.getExtensions()));
			}
			catch (RemoteException re){}
			
			PROGRESS.setVisibility(View.INVISIBLE);
		}
		
		public void reloadExtensions()
		{
			// Clearing the adapter empties the list while the background reload runs. The remote
			// calls happen on the executor's thread, and the view updates are posted back with
			// runOnUiThread.
			LV_LOADED.setAdapter(null);
			SimpleTaskExecutor.getInstance().execute(new Runnable()
			{
				private String result = null;
				
				@Override
				public void run()
				{
					try
					{	
						_core.reloadExtensions();
						result = _core.getExtensions();
					}
					catch(RemoteException re){}
					
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// result stays null if either remote call threw, leaving the list
							// empty. Otherwise the store rows are invalidated because the new
							// ExtensionAdapter replaced EXTENSIONS, which they compare against.
							if(result != null)
							{
								LV_LOADED.setAdapter(new ExtensionAdapter(result));
								if(LV_STORE.getAdapter() != null)
									((StoreAdapter)LV_STORE.getAdapter()).notifyDataSetInvalidated();							
							}
							
							PROGRESS.setVisibility(View.INVISIBLE);
						}
					});
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			_core = null;
		}
	}
	
	private class ExtensionAdapter extends BaseAdapter
	{
		public ExtensionAdapter(String result)
		{
			// Replaces the activity-wide EXTENSIONS as a side effect, so the store tab sees the
			// same data.
			EXTENSIONS = new JSONArray(result);
		}

		@Override
		public int getCount()
		{
			return EXTENSIONS.length();
		}

		@Override
		public JSONObject getItem(int position)
		{
			return EXTENSIONS.getJSONObject(position);
		}

		@Override
		public long getItemId(int position)
		{
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.extension_row, parent, false);
				// The holder is kept in the row's tag so recycled rows reuse their views and popup
				// menu.
				convertView.setTag(new ScriptInfoHolder(convertView));
			}
				
			((ScriptInfoHolder)convertView.getTag()).update(getItem(position));
			
			return convertView;			
		}
		
		private class ScriptInfoHolder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener
		{
			private TextView _name;
			private TextView _description;
			private ImageView _status;
			private ImageView _icon;
			private String _info;
			private PopupMenu _menu;
			
			private MenuItem _remove;
			private MenuItem _settings;
			private MenuItem _help;
			
			public ScriptInfoHolder(View v)
			{
				_name = (TextView)v.findViewById(R.id.lbl_name);
				_description = (TextView)v.findViewById(R.id.lbl_description);
				_status = (ImageView)v.findViewById(R.id.iv_status);
				_icon = (ImageView)v.findViewById(R.id.iv_icon);
				
				View s = v.findViewById(R.id.iv_settings);
				s.setOnClickListener(this);
				
				_menu = new PopupMenu(Extensions.this, s);
				getMenuInflater().inflate(R.menu.extension_menu, _menu.getMenu());
				
				_remove = _menu.getMenu().findItem(R.id.mi_extension_delete);
				_settings = _menu.getMenu().findItem(R.id.mi_extension_settings);
				_help = _menu.getMenu().findItem(R.id.mi_help);
				
				_menu.setOnMenuItemClickListener(this);
			}

			public void update(JSONObject info)
			{
				_info = info.getString("Name");
				// Version packs major and minor as major*100+minor, so 105 shows as " 1.05" and
				// 1230 as " 12.30".
				_name.setText(_info + String.format(" %d.%02d", info.getInt("Version") / 100, info.getInt("Version") % 100));
				_description.setText(info.getString("Description"));

				// The icon arrives as Base64 text, decoded into bytes and then into a bitmap.
				ByteArrayInputStream bis = new ByteArrayInputStream(
						Base64.decode(info.getString("Icon"), Base64.DEFAULT));
				_icon.setImageBitmap(BitmapFactory.decodeStream(bis));
				
				_help.setEnabled(info.getBoolean("hasHelp"));
				
				try{bis.close();}catch(IOException ioe){}
				
				// Settings are offered only for a loaded extension that reports hasSettings.
				// System extensions get "disable" as the title of the remove item instead of
				// "remove".
				if(info.getBoolean("Loaded"))
				{
					_status.setImageResource(R.drawable.ic_ok);
					_settings.setEnabled(info.getBoolean("hasSettings"));
				}
				else
				{
					_status.setImageResource(R.drawable.ic_fail);
					_settings.setEnabled(false);
				}
				
				_remove.setTitle(info.getBoolean("isSystem") ? R.string.disable : R.string.remove);
			}

			@Override
			public void onClick(View v)
			{
				_menu.show();
			}

			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				switch(item.getItemId())
				{
				case R.id.mi_extension_delete:
					try
					{
						CORE._core.unloadExtension(_info);
						// Uses the current tab's reloader, which is the loaded list while one of
						// its rows is on screen.
						RELOADER.reload();
					}
					catch (RemoteException re)
					{
						re.printStackTrace();
					}
					break;
					
				case R.id.mi_extension_settings:
					try
					{
						CORE._core.showExtensionSettings(_info);
					}
					catch (RemoteException e){}
					break;
					
				case R.id.mi_help:
					// The extension name goes to the help screen as the "Extension" extra.
					startActivity(new Intent(Extensions.this, HelpActivity.class).putExtra("Extension", _info));
					break;
				}
				
				return true;
			}
		}
	}
	
	private class StoreAdapter extends BaseAdapter
	{	
		/**
		 * Keyed by extension name and read by position, so the key at a position is the name and
		 * the value is its store entry.
		 */
		private JSONObject STORE = new JSONObject();
		
		public StoreAdapter(JSONObject store)
		{
			STORE = store;
		}

		@Override
		public int getCount()
		{
			return STORE.length();
		}

		@Override
		public JSONObject getItem(int position)
		{
			return (JSONObject)STORE.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.store_row, parent, false);
				convertView.setTag(new StoreHolder(convertView));
			}
			
			((StoreHolder)convertView.getTag()).update(position);
			
			return convertView;
		}
		
		private class StoreHolder implements View.OnClickListener
		{
			private TextView _name;
			private TextView _description;
			private ImageView _icon;
			private TextView _install;
			private JSONObject _obj;
			private String E_NAME;
			private int _mode;
			
			public StoreHolder(View v)
			{
				_name = (TextView)v.findViewById(R.id.lbl_name);
				_description = (TextView)v.findViewById(R.id.lbl_description);
				_icon = (ImageView)v.findViewById(R.id.iv_icon);
				_install = (TextView)v.findViewById(R.id.v_install);
				_install.setOnClickListener(this);
			}
			
			public void update(int position)
			{
				_obj = (JSONObject)STORE.get(position);
				E_NAME = STORE.getKeyAt(position);
				
				int v = _obj.getInt("Version");
				
				_name.setText(E_NAME + String.format(" %d.%02d", v / 100, v % 100));
				_description.setText(_obj.getString("Description"));
				
				// An "icon" value, when present, is used directly as a Bitmap; otherwise a default
				// icon is shown.
				if(_obj.has("icon") && _obj.get("icon") != null)
					_icon.setImageBitmap((Bitmap)_obj.get("icon"));
				else
					_icon.setImageResource(R.drawable.ic_launcher_default_module_icon);

				JSONObject ext = null;
				
				// Linear search of the loaded list by exact name, stopping at the first match.
				for(int i = 0; i < EXTENSIONS.length(); i++)
				{
					JSONObject o = EXTENSIONS.getJSONObject(i);
					if(E_NAME.equals(o.getString("Name")))
					{
						ext = o;
						break;
					}
				}
				
				if(ext != null)
				{
					// _mode is 0 when the loaded version is equal or newer (button disabled), 1
					// when the store has a higher version (loaded 104, store 105 gives update),
					// and 2 when the name is not loaded at all.
					if(ext.getInt("Version") < _obj.getInt("Version"))
					{
						_install.setText(R.string.update);
						_install.setEnabled(true);
						_mode = 1;
					}
					else
					{
						_install.setText(R.string.installed);
						_install.setEnabled(false);
						_mode = 0;
					}						
				}
				else
				{
					_mode = 2;
					_install.setText(R.string.install);
					_install.setEnabled(true);
				}
			}

			@Override
			public void onClick(View v)
			{
				// An update first unloads the old extension. If that remote call fails, the
				// download is not started.
				if(_mode == 1)
					try
					{
						CORE._core.unloadExtension(E_NAME);
					}
					catch (RemoteException e)
					{
						return;
					}
				
				new ExtensionLoader().execute(_obj.getString("id"));
			}
		}
		
		private class ExtensionLoader extends AsyncTask<String, Integer, Boolean>
		{
			private ProgressDialog _dialog;
			
			@Override
			protected void onPreExecute()
			{
				_dialog = new ProgressDialog(Extensions.this);
				_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				_dialog.setCancelable(false);
				_dialog.setCanceledOnTouchOutside(false);
				_dialog.setMessage(getString(R.string.installing));
				_dialog.show();

				super.onPreExecute();
			}
			
			@Override
			protected void onProgressUpdate(Integer... values)
			{
				_dialog.setMessage(getString(R.string.installing));
				// Only the first update carries two values, the starting count and the content
				// length, which set the bar's maximum. Later updates carry just the running byte
				// total.
				if(values.length > 1)
					_dialog.setMax(values[1]);
				
				_dialog.setProgress(values[0]);
			}
			
			@Override
			protected Boolean doInBackground(String ... params)
			{
				String sUrl = null;
				Cursor c = getContentResolver().query(SettingsProvider.CONTENT_URI_GET, null, "KEY=?", new String [] {"ExtServer"}, null);
				if(c != null && c.moveToNext())
				{
					RSCoreLog.d(c.getString(0));
					sUrl = new JSONObject(c.getString(0)).getString("url");
				}
				if(c != null)
					c.close();
				
				// Without a configured server address nothing is downloaded and the task reports
				// failure.
				if(sUrl == null)
					return false;

				File dest = new File(Environment.getExternalStorageDirectory(), "RS");
				dest.mkdir();

				File temp = new File(dest, "bundle.tmp");
				File bundle = new File(dest, params[0] + ".bundle");
				
				try
				{
					// The bundle path is built from the id, so this check rejects any id whose
					// file would not land directly in the RS folder, such as one containing a path
					// separator.
					if(!dest.getCanonicalFile().equals(bundle.getCanonicalFile().getParentFile()))
						return false;

					URL url = new URL(sUrl + "/" + params[0] + ".bundle");
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					con.setConnectTimeout(5000);
					InputStream is = con.getInputStream();

					dest = bundle;

					OutputStream os = new FileOutputStream(temp);

					int read;
					int total = 0;
					byte[] b = new byte[1024];

					// Publishes 0 together with the server-reported length before the first chunk,
					// so the dialog's maximum is set before progress advances.
					publishProgress(0, con.getContentLength());
					while ((read = is.read(b)) > 0)
					{
						os.write(b, 0, read);
						publishProgress(total += read);
					}

					os.close();
					con.disconnect();
				
					// The temp file becomes the bundle only when some bytes arrived. An empty
					// reply returns false, and finally removes the temp file.
					if(total > 0)
					{
						temp.renameTo(dest);
						return true;
					}
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
				finally
				{
					// After a rename the temp file no longer exists, so this only deletes
					// leftovers from failed or empty downloads.
					if(temp.exists())
						temp.delete();
				}					
				
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean result)
			{
				_dialog.dismiss();
				// A successful install refreshes the loaded tab through the service, whichever tab
				// is showing. That refresh also invalidates the store rows so their buttons
				// reflect the new version.
				if(result)
					PAGE_RELOADERS[0].reload();
			}
		}
	}
}
