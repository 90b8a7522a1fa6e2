/*
 * Base class for extensions hosted by the Application. The constructor registers the instance with
 * the application and captures the current script container and a main-looper handler. initialize
 * and deinitialize wrap the onLoad and onUnload hooks, and deinitialize also closes the container.
 * The remaining methods give subclasses access to broadcasts, notifications, sound, vibration,
 * device event handlers and files. Per-extension settings are held in a Config list, persisted as
 * a JSON array string in default shared preferences under NAME; showSettings builds an editing
 * dialog from that list and stores it on OK, which then fires onParamsChanged on a background
 * executor.
 */
package rs.core.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import melvavik.annotations.JSONField;
import melvavik.json.JObject;
import melvavik.json.JSONArray;
import melvavik.json.JSONObject;
import melvavik.utils.ArrayUtils;
import melvavik.utils.SimpleTaskExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import rs.core.Application;
import rs.core.R;
import rs.core.io.FtpFile;
import rs.core.io.LocalFile;
import rs.core.io.SambaFile;
import rs.core.ui.KeyDialog;
import rs.core.utils.OneCSerializer;

public abstract class CoreExtension {
	/**
	 * Starts at 600 and is incremented for each notification, so every settings PendingIntent gets
	 * its own request code instead of matching an earlier one.
	 */
	private static AtomicInteger REQUEST_ID = new AtomicInteger(600);
	public static final Application.CoreDriver DEVICE = Application.getInstance().driver();
	
	public int VERSION;
	public String NAME;
	public String DESCRIPTION;
	
	/**
	 * Set only after onLoad returns without throwing, and cleared only after onUnload returns
	 * without throwing.
	 */
	private boolean _initialized;
	private Bitmap _icon;	
	/**
	 * Maps an intent-filter action to the wrapper receiver registered for it, so each action has
	 * at most one helper.
	 */
	private Map<String, RSMessageHelper> MESSAGE_HELPERS = new HashMap<String, RSMessageHelper>();	
	private ExtensionContext _context = new ExtensionContext(Application.getInstance());
	private Application.ScriptContainer _container;
	private Handler _handler;
	/**
	 * Static, so the 250 ms throttle in beep applies to all extensions together; bzz keeps its own
	 * timestamp.
	 */
	private static long _lastBeep;
	private static long _lastBzz;
	
	/**
	 * One stateless listener shared by all players: it starts each player once asynchronous
	 * preparation finishes and releases it on completion or error, so playSound keeps no reference
	 * to any player.
	 */
	private static class MPListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
		public void onPrepared(MediaPlayer player){
	          player.start();
		}

		public boolean onError(MediaPlayer player, int what, int extra) {
			player.release();
	        return false;
		}

		public void onCompletion(MediaPlayer player) {
			player.release();			
		}	
	}
	
	private static MPListener MPLISTENER = new MPListener(); 

	/**
	 * Broadcasts action "rs.core.helper" with class, text, data and base extras; a null clazz
	 * falls back to a fixed default. A String data is sent as it is, and any other value,
	 * including null, is passed to OneCSerializer.store.
	 */
	public void notify1C(String text, String base, String clazz, Object data){
		Intent i = new Intent("rs.core.helper");
		i.putExtra("class", clazz == null ? "com.e1c.mobile" : clazz);
		i.putExtra("text", text);
		if(data instanceof String){
			i.putExtra("data", data.toString());
		} else {
			i.putExtra("data", OneCSerializer.store(data));	
		}
		i.putExtra("base", base);
		Application.getInstance().sendBroadcast(i);
	}

	public void onLoad(){}
	/**
	 * If onUnload throws, the error is logged and _initialized stays true. The container is closed
	 * and dropped in every case, so resources() returns null afterwards.
	 */
	public void deinitialize(){
		try {
			onUnload();
			_initialized = false;
			RSCoreLog.i("Extension " + NAME + " unloaded");
		} catch(Throwable e){
			RSCoreLog.e("Error while unloading " + NAME, e);
		}
		if(_container != null)
			_container.close();
		_container = null;
	}
	
	/**
	 * Any Throwable from onLoad is logged and leaves _initialized false, so callers check
	 * isInitialized rather than catching.
	 */
	public void initialize(){
		try {
			onLoad();
			_initialized = true;
			RSCoreLog.i("Extension " + NAME + " loaded");
		} catch(Throwable e){
			RSCoreLog.e("Error while loading " + NAME, e);
		}
	}
	
	/**
	 * Hashes by NAME, so NAME must be set before the instance goes into a hash collection. equals
	 * is not overridden, so equality remains identity.
	 */
	public int hashCode(){
		return NAME.hashCode();
	};
	
	public boolean isInitialized() {
		return _initialized;
	}
	
	/**
	 * Runs before the subclass constructor body, so NAME, VERSION and DESCRIPTION are still unset
	 * when the application receives this instance. The handler is bound to the main looper, so
	 * scheduled tasks run on the UI thread.
	 */
	public CoreExtension(){
		Application.getInstance().setLoadedExtension(this);
		_container = Application.getInstance().getCurrentContainer();
		_handler = new Handler(Application.getInstance().getMainLooper());
	}
	
	/**
	 * Calls within 250 ms of the last accepted beep are dropped. For example, calls at 0, 100 and
	 * 300 ms sound only at 0 and 300.
	 */
	public static synchronized void beep(){
		if (System.currentTimeMillis() - _lastBeep < 250)
			return;
		_lastBeep = System.currentTimeMillis();	
		Application.getInstance().beep();
	}

	/**
	 * Uses the same 250 ms throttle with its own timestamp; when a call is dropped, its duration
	 * is ignored as well.
	 */
	public static synchronized void bzz(long howlong){
		if (System.currentTimeMillis() - _lastBzz < 250)
			return;
		_lastBzz = System.currentTimeMillis();		
		Application.getInstance().vibrate(howlong);	
	}
	
	public static void shortBzz(){
		bzz(70);
	}
	
	/**
	 * Returns true as soon as asynchronous preparation starts, so later playback failures reach
	 * only the listener. Only an IOException from setDataSource gives false.
	 */
	public boolean playSound(String file){
		if(file == null){
			return false;
		}
		MediaPlayer mp = new MediaPlayer();
		mp.setOnPreparedListener(MPLISTENER);
		mp.setOnCompletionListener(MPLISTENER);
		mp.setOnErrorListener(MPLISTENER);
		try {
			mp.setDataSource(file);
			mp.prepareAsync();
			return true;
		} catch (IOException e) {
			mp.release();
			return false;
		}
	}
	
	public JSONObject createReply(){
		return new JSONObject();
	}
	
	public Application.ScriptContainer resources(){
		return _container;
	}
	
	/**
	 * A receiver already registered for the same filter is unregistered and replaced, so each
	 * action delivers to at most one receiver.
	 */
	public void registerMessageReceiver(RSMessageReceiver receiver, String filter){
		RSMessageHelper helper = MESSAGE_HELPERS.get(filter);
		if(helper != null)
			Application.getInstance().unregisterReceiver(helper);
		helper = new RSMessageHelper(receiver);
		MESSAGE_HELPERS.put(filter, helper);
		Application.getInstance().registerReceiver(helper, new IntentFilter(filter));
	}
	
	/**
	 * Finds the first action whose helper wraps this exact receiver, compared by identity. A
	 * receiver registered under several actions is removed from only one per call. Unregister
	 * errors are ignored, so the map entry is still removed.
	 */
	public void unregisterMessageReceiver(RSMessageReceiver receiver){
		String message = null;
		for(String m : MESSAGE_HELPERS.keySet()){
			if(MESSAGE_HELPERS.get(m)._rcvr == receiver){
				message = m;
				break;
			}
		}
		if(message != null) {
			RSMessageHelper helper = MESSAGE_HELPERS.get(message);
			try {
				Application.getInstance().unregisterReceiver(helper);	
			} catch(Throwable e){}
			MESSAGE_HELPERS.remove(message);
		}		
	}

	public Intent newIntent(){
		return new Intent();
	}

	public Intent newIntent(String action){
		return new Intent(action);
	}

	public void sendIntent(Intent intent){
		Application.getInstance().sendBroadcast(intent);
	}

	public void onUnload(){}
	
	private class RSMessageHelper extends BroadcastReceiver {
		private RSMessageReceiver _rcvr;
		
		public RSMessageHelper(RSMessageReceiver rcvr){
			_rcvr = rcvr;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			_rcvr.onReceive(context, intent);
		}
	}
	
	/**
	 * Posts r to the main thread after delay ms. stopTask removes pending posts only of the same
	 * Runnable instance.
	 */
	public void scheduleTask(Runnable r, long delay){
		_handler.postDelayed(r, delay);
	}
	
	public void stopTask(Runnable r){
		_handler.removeCallbacks(r);
	}
	
	/**
	 * Writes two uppercase hex digits per byte for the first size bytes; for example, {0x0A,
	 * (byte)0xFF} gives "0AFF". A null array gives an empty string.
	 */
	public static String hexcode(byte[] array, int size){
		String r = "";
		if(array == null) return r;
		for(int i = 0; i < size; i++){
			r += String.format("%02X", array[i]);
		}
		return r;
	}

	/**
	 * Reads array.length, so it needs a non-null array, unlike the two-argument form.
	 */
	public static String hexcode(byte[] array){
		return hexcode(array, array.length);
	}
	
	/**
	 * One setting, serialized through the JSONField names. value holds it as text: "true"/"false"
	 * for bool, the selected index for reference, the key code for keycode and a URI for link.
	 */
	public class ConfigNode {
		@JSONField(name="name")
		private String name;
		@JSONField(name="caption")
		private String caption;
		@JSONField(name="type")
		private DataType type;
		@JSONField(name="value")
		public String value = "";
		@JSONField(name="references")
		private String[] references = new String[0];
	}

	public boolean hasSettings(){
		return false;
	}
	
	/**
	 * Ordered list of setting nodes, loaded in the constructor from the preference keyed by NAME.
	 * Lookups by name are linear, and the first match wins.
	 */
	public class Config extends ArrayList<ConfigNode> {
		private static final long serialVersionUID = 1L;
		
		private SharedPreferences _sp;
		
		public Config(){
			_sp = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
			String json = _sp.getString(NAME, null);
			if(json != null){
				fromString(json);
			}
		}
		
		public ConfigNode get(String name){
			for(ConfigNode n : this){
				if(n.name.equals(name)){
					return n;
				}
			}
			return null;
		}
		
		public String getString(String name){
			ConfigNode node = get(name);
			if(node != null){
				return node.value;
			}
			return "";
		}
		
		/**
		 * A null value is stored as "". An undeclared name is ignored, so declare must come first.
		 * Changes stay in memory until store().
		 */
		public void set(String name, String value){
			if(value == null) value = "";
			ConfigNode node = get(name);
			if(node != null){
				node.value = value;
			}	
		}
		
		public void set(String name, float v){
			set(name, String.valueOf(v));
		}

		public void set(String name, int v){
			set(name, String.valueOf(v));
		}

		public void set(String name, boolean v){
			set(name, String.valueOf(v));
		}

		/**
		 * A missing, empty or unparsable value gives 0; for example, "12" gives 12 and "1.5" gives
		 * 0.
		 */
		public int getInt(String name){
			String s = getString(name);
			try {
				if(!s.isEmpty()){
					return Integer.parseInt(s);
				}
			} catch(NumberFormatException e){
			}
			return 0;
		}

		public float getFloat(String name){
			String s = getString(name);
			try {
				if(!s.isEmpty()){
					return Float.parseFloat(s);
				}
			} catch(NumberFormatException e){
			}
			return 0;
		}
		
		/**
		 * Case-insensitive match on "true"; any other text, or a missing node, gives false.
		 */
		public boolean getBoolean(String name){
			String s = getString(name);
			return "true".equalsIgnoreCase(s);
		}
		
		/**
		 * Removes only the first node with that name.
		 */
		public ConfigNode remove(String name){
			Iterator<ConfigNode> i = iterator();
			while(i.hasNext()){
				ConfigNode n = i.next();
				if(n.name.equals(name)){
					i.remove();
					return n;
				}
			}
			return null;
		}
		
		/**
		 * Keeps an existing node's value when the type matches and refreshes only its caption. If
		 * the type differs, the old node is replaced by a new one with the given value.
		 */
		public ConfigNode declare(String name, String caption, DataType type, String value){
			// A null or empty name returns null. New nodes are appended, so the order in which
			// settings are first declared sets the dialog order, and a type change moves the node
			// to the end.
			if(name == null || name.isEmpty())
				return null;
			ConfigNode node = get(name);
			if(node != null && node.type == type){
				node.caption = caption;
				return node;
			}
			remove(name);
			node = new ConfigNode();
			node.name = name;
			node.type = type;			
			node.caption = caption;
			node.value = value;
			add(node);
			return node;
		}
		
		public ConfigNode declare(String name, String caption, DataType type){
			return declare(name, caption, type, "");
		}
		
		/**
		 * Replaces the option list on every call. When the node already is a reference, its stored
		 * index is kept.
		 */
		public void declareReference(String name, String caption, String... ref){
			ConfigNode node = declare(name, caption, DataType.reference);
			node.references = ref;
		}
		
		/**
		 * Persists synchronously with commit, then hands onParamsChanged to SimpleTaskExecutor
		 * instead of calling it on the caller's thread.
		 */
		public void store(){
			_sp.edit().putString(NAME, toString()).commit();
			SimpleTaskExecutor.getInstance().execute(new Runnable(){
				@Override
				public void run() {
					onParamsChanged();	
				}
			});
		}
		
		/**
		 * Clears all nodes first, so declared settings missing from the array are gone until
		 * declared again.
		 */
		public void fromJSON(JSONArray values){
			clear();
			for(int i = 0; i < values.length(); i++){
				JSONObject o = values.getJSONObject(i);
				ConfigNode node = new ConfigNode();
				JObject.load(node, o);
				add(node);
			}
		}
		
		/**
		 * Expects an object with "Extension", "Version" and "Data" (the array as a string). Loads
		 * and keeps them only when the name matches NAME and Version is not newer than this
		 * extension's VERSION.
		 * Any error returns false. The whole file is decoded at once with the platform charset.
		 */
		public boolean fromFile(File f) {
			try (FileInputStream is = new FileInputStream(f)) {
				byte[] b = new byte[1024];
				byte[] json = new byte[0];
				int read;
				// Reads in 1 KB chunks and appends only the bytes actually read.
				while((read = is.read(b)) > 0){
					json = ArrayUtils.merge(json, b, read);
				}
				JSONObject o = new JSONObject(new String(json));
				if(NAME.equals(o.getString("Extension"))){
					// Rejects files written by a newer version; for example, VERSION 3 accepts
					// Version 1 to 3.
					if(VERSION >= o.getInt("Version")){
						fromString(o.getString("Data"));	
						// Persists at once but does not fire onParamsChanged, unlike store().
						_sp.edit().putString(NAME, toString()).commit();
						return true;
					}
				}
			} catch (Exception e) {
				return false;
			}
			return false;
		}
		
		public void fromString(String s){
			fromJSON(new JSONArray(s));
		}
		
		/**
		 * This is the persisted form read back by the constructor and fromString, so changing it
		 * changes what is stored.
		 */
		public String toString(){
			JSONArray array = new JSONArray();
			for(ConfigNode node : this){
				array.put(JObject.store(node));
			}
			return array.toString();
		}
	}
	
	private Config _config;
	private Intent _result;
	/**
	 * Lets listeners created before builder.create() reach the dialog later.
	 */
	private class DialogHolder {
		private AlertDialog dialog;
	}
	
	public void onParamsChanged(){}
	
	/**
	 * Shows nothing when no settings are declared. Each row is tagged with its node. The OK
	 * listener is attached in onShow, after the dialog exists, and reads every row back into the
	 * nodes before storing and dismissing.
	 */
	public void showSettings(Context context){
		if(PARAMS().isEmpty()){
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final DialogHolder dholder = new DialogHolder();
		builder.setTitle(DESCRIPTION);
		ScrollView frame = new ScrollView(context);
		final LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(8, 8, 8, 8);
		frame.addView(ll);
		builder.setView(frame);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// For string, decimal, reference and keycode rows, child 1 of the row layout is the editor
		// that the OK handler inspects.
		for(final ConfigNode node : PARAMS()){
			View v = null;
			switch(node.type){
			case string:
			case decimal:
				v = new LinearLayout(context);
				((LinearLayout)v).setOrientation(LinearLayout.VERTICAL);
				TextView caption = new TextView(context);
				caption.setText(node.caption);
				((LinearLayout)v).addView(caption, lp);
				EditText number = new EditText(context);
				number.setText(node.value);
				if(node.type == DataType.decimal){
					number.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_CLASS_NUMBER);
				}
				((LinearLayout)v).addView(number, lp);
				break;
			case bool:
				v = new Switch(context);
				((Switch)v).setText(node.caption);
				((Switch)v).setChecked("true".equals(node.value));
				break;
			case reference:
				v = new LinearLayout(context);
				((LinearLayout)v).setOrientation(LinearLayout.VERTICAL);
				caption = new TextView(context);
				caption.setText(node.caption);
				((LinearLayout)v).addView(caption, lp);
				Spinner sp = new Spinner(context);
				((LinearLayout)v).addView(sp, lp);
				sp.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, node.references));
				// value holds the selected index; an unparsable value leaves the default
				// selection.
				if(!node.value.isEmpty()){
					try {
						sp.setSelection(Integer.parseInt(node.value));
					} catch(NumberFormatException e){}
				}
				break;
			// value is a URI opened in a new task. The row is not a LinearLayout, so the OK
			// handler leaves its value unchanged.
			case link:
				v = new TextView(context);
				((TextView)v).setTextColor(context.getResources().getColor(android.R.color.holo_blue_dark));
				SpannableString scaption = new SpannableString(node.caption);
				scaption.setSpan(new UnderlineSpan(), 0, node.caption.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				((TextView)v).setText(scaption);
				v.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						dholder.dialog.dismiss();
						ConfigNode node = (ConfigNode)v.getTag();
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(node.value));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						v.getContext().startActivity(i);
					}
					
				});
				break;
			// A value of 0 or an unparsable value counts as unassigned, and the row's tag then
			// holds 0. Child 1 of this row is a LinearLayout, so the OK handler does not read it
			// back, and the node keeps whatever value it holds when stored.
			case keycode:
				v = new LinearLayout(context);
				((LinearLayout)v).setOrientation(LinearLayout.VERTICAL);
				caption = new TextView(context);
				caption.setText(node.caption);
				((LinearLayout)v).addView(caption, lp);
				LinearLayout ll1 = new LinearLayout(context);
				ll1.setOrientation(LinearLayout.HORIZONTAL);
				TextView keycode = new TextView(context);
				keycode.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
				LayoutParams lp1 = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
				lp1.weight = 1;
				ll1.addView(keycode, lp1);
				try {
					int code = Integer.parseInt(node.value);
					if(code == 0) throw new NumberFormatException();
					keycode.setText(KeyEvent.keyCodeToString(code));
					ll1.setTag(code);
				} catch(NumberFormatException e){
					ll1.setTag(0);
					keycode.setText(context.getString(R.string.not_assigned));
				}
				ImageView iv = new ImageView(context);
				iv.setImageResource(R.drawable.custom_assign_key);
				iv.setClickable(true);
				iv.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						((KeyDialog)v.getTag()).show();	
					}
				});
				iv.setTag(new KeyDialog(node, keycode));
				ll1.addView(iv);
				((LinearLayout)v).addView(ll1, lp);
				break;
			}
			// Types without a case get no row, so the OK handler never sees them.
			if(v != null){
				v.setTag(node);
				ll.addView(v, lp);
			}
		}
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setIcon(new BitmapDrawable(getIcon()));
		dholder.dialog = builder.create();
		dholder.dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View sender) {
						// EditText rows match the TextView branch, so string and decimal values
						// are stored as the typed text.
						for(int i = 0; i < ll.getChildCount(); i++){
							View v = ll.getChildAt(i);
							ConfigNode node = (ConfigNode)v.getTag();
							if(v instanceof Switch){
								node.value = String.valueOf(((Switch)v).isChecked());
							} else if(v instanceof LinearLayout){
								v = ((LinearLayout)v).getChildAt(1);
								if(v instanceof Spinner){
									node.value = String.valueOf(((Spinner)v).getSelectedItemPosition());
								} else if(v instanceof TextView){
									node.value = ((TextView)v).getText().toString();
								}
							}
						}	
						PARAMS().store();
						dialog.dismiss();
					}
				});
			}
		});
		
		// A dialog shown from a non-Activity context needs the system alert window type, which
		// Android allows only with the system-alert-window permission.
		if(!(context instanceof Activity)){
			dholder.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		dholder.dialog.show();
	}

	/**
	 * Registers the same handler with the barcode reader, NFC and keyboard;
	 * unregisterDeviceHandler undoes all three.
	 */
	public void registerDeviceHandler(RSEventHandler handler){
		DEVICE.barcodeReader().registerHandler(handler);
		DEVICE.NFC().registerHandler(handler);
		DEVICE.keyboard().registerHandler(handler);
	}

	public void unregisterDeviceHandler(RSEventHandler handler){
		DEVICE.barcodeReader().unregisterHandler(handler);
		DEVICE.NFC().unregisterHandler(handler);
		DEVICE.keyboard().unregisterHandler(handler);
	}
	
	public CoreFile openFile(String name){
		if(name == null) return null;
		if(name.startsWith("smb://")){
			try {
				return new SambaFile(name);
			} catch (IOException ioe){
				ioe.printStackTrace();
				return null; 
			}
		}
		if(name.startsWith("ftp://")){
			try {
				return new FtpFile(name);
			} catch (IOException e) {
				return null;
			}
		}
		return new LocalFile(new File(name));
	}

	/**
	 * Decoded once and cached. It uses icon.png from the container when present and otherwise the
	 * default module icon.
	 */
	public Bitmap getIcon() {
		if(_icon == null){
			InputStream is = _container.open("icon.png");
			if(is == null){
				_icon = BitmapFactory.decodeResource(Application.getInstance().getResources(), R.drawable.ic_launcher_default_module_icon);
			} else {
				_icon = BitmapFactory.decodeStream(is);	
			}
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return _icon;
	}

	/**
	 * Created lazily. The Config constructor reads preferences under NAME, so the first call must
	 * come after NAME is set.
	 */
	public Config PARAMS(){
		if(_config == null){
			_config  = new Config();
		}
		return _config;
	}

	public String serialize1C(Object o){
		return OneCSerializer.store(o);
	}
	
	/**
	 * Not removable makes the notification ongoing. A tap opens settings (action "rs.core.tools"
	 * with a "Settings" extra of NAME) only when hasSettings() returns true. Reusing an id
	 * replaces the earlier notification.
	 */
	public void showNotification(int id, Bitmap icon, String message,
			boolean removable) {
		NotificationCompat.Builder b = new NotificationCompat.Builder(Application.getInstance());
		b.setLargeIcon(icon);
		b.setSmallIcon(R.drawable.ic_launcher_default_module_icon);
		b.setContentTitle(NAME);
		b.setContentText(message);
		b.setOngoing(!removable);
		if(hasSettings()){
			b.setContentIntent(PendingIntent.getActivity(context(), REQUEST_ID.getAndIncrement(), new Intent("rs.core.tools").putExtra("Settings", NAME), 0));
		}
		((NotificationManager)Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, b.build());
	}
	
	public void removeNotification(int id){
		((NotificationManager)Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}
	
	public void say(String s){
		Application.getInstance().say(s);
	}
	
	/**
	 * An interrupt ends the sleep early and is swallowed, and the thread's interrupt flag is not
	 * restored.
	 */
	public void sleep(long how){
		try {
			Thread.sleep(how);
		} catch(InterruptedException e){
		}
	}
	
	public void notify1C(String type, String data){
		Application.getInstance().getAPI().notify(type, data);
	}
	
	public void handleIntent(Bundle bundle){
		
	}
	
	public void showToast(String message){
		showToast(message, true);
	}
	
	public void showToast(String message, boolean isLong){
		Toast.makeText(Application.getInstance(), message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
	
	private class ExtensionContext extends ContextWrapper {

		public ExtensionContext(Context base) {
			super(base);
		}		
	}
	
	public CoreExtension extension(String name){
		return Application.getInstance().getExtension(name);
	}
	
	public Context context(){
		return _context;
	}
	
	public void setResultIntent(Intent i){
		_result = i;
	}

	/**
	 * One-shot: returns the stored intent and clears it in finally, so a second call returns null
	 * until the intent is set again.
	 */
	public Intent getResultIntent(){
		try {
			return _result;
		} finally {
			_result = null;
		}
	}
	
	public String DeviceId(){
		return Application.getInstance().DEVICE_ID;
	}
}
