/*
 * Shows a two-tab screen: one tab holds switches that turn the core service's input devices on and
 * off, the other a printer list run by Printer.UI. On each resume the activity starts and binds
 * the core service. Once connected, it runs a fixed scenario script, then asks for the available
 * devices and builds the switch list from the reply. A progress overlay swallows touches until
 * that step ends. Each switch reads its state from the service when drawn and writes changes back
 * through the same binder.
 */
package rs.core.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import rs.core.CoreInterface;
import rs.core.R;
import rs.core.Utils;
import rs.core.hw.Printer;

@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
public class Devices extends Activity implements TabHost.TabContentFactory
{
	private TabHost TABS;
	private View PROGRESS;
	private ListView LV_DEVICES;
	private View LV_PRINTERS;
	
	// Its _core field is set between connect and disconnect, and the nested device adapter calls
	// the service through it.
	private CoreServiceConnector CORE = new CoreServiceConnector();
	
	private static final String DEVICES = "DEV";
	private static final String PRINTERS = "PRN";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs);
		
		TABS = (TabHost)findViewById(android.R.id.tabhost);
		PROGRESS = findViewById(R.id.v_progress);
		// Returning true consumes every touch, so the views under the overlay cannot react while
		// it is visible.
		PROGRESS.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
		
		LV_DEVICES = new ListView(this);
		LV_DEVICES.setPadding(6, 6, 6, 6);

		LV_PRINTERS = getLayoutInflater().inflate(R.layout.editable_list, null, false);
		new Printer.UI(LV_PRINTERS);
		
		PROGRESS.setVisibility(View.VISIBLE);
		
		TABS.setup();
		
		TabHost.TabSpec ts = TABS.newTabSpec(DEVICES);
		ts.setContent(this);
		ts.setIndicator(getString(R.string.devices));
		TABS.addTab(ts);

		ts = TABS.newTabSpec(PRINTERS);
		ts.setContent(this);
		ts.setIndicator(getString(R.string.printers));
		TABS.addTab(ts);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Starting the service before binding keeps it running after onPause unbinds, and binding
		// hands the binder to CORE.
		startService(Utils.CORE_SERVICE_INTENT);
		bindService(Utils.CORE_SERVICE_INTENT, CORE, BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause()
	{
		// Pairs with the bind in onResume, so each resume and pause cycle opens and closes exactly
		// one binding.
		unbindService(CORE);
		super.onPause();
	}
	
	@Override
	public View createTabContent(String tabId)
	{
		// Any tab id other than DEVICES gets the printer view.
		if(DEVICES.equals(tabId))
			return LV_DEVICES;
		else
			return LV_PRINTERS;
	}
	
	private class CoreServiceConnector implements ServiceConnection
	{
		private CoreInterface _core;

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			_core = CoreInterface.Stub.asInterface(binder);
			try
			{
				// The script is sent before the device list is fetched. If either remote call
				// throws, only the overlay is hidden and the device tab stays without an adapter.
				String s = "";
				s += "UROVOService.setWifiNetwork(\"RSwifi\",\"WIFI_PASSWORD\");\n";
				s += "if(UROVOService.isServerAvailable(\"builds.example\",60000))\n";
				s += "UROVOService.installPackage(\"https://builds.example/RSRDP2.apk\");\n";
				
				_core.executeScenario(s);
				
				PROGRESS.setVisibility(View.INVISIBLE);
				LV_DEVICES.setAdapter(new DeviceAdapter(_core.availableDevices()));
			}
			catch (RemoteException e)
			{
				Log.d("RSCoreUI", "Fail", e);
				PROGRESS.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			_core = null;
		}
		
		private class DeviceAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener
		{
			private Map<String, String> DEVICE_NAMES = new HashMap<>();

			/**
			 * devices is a comma-separated id list. Only the three known ids become rows; others
			 * are skipped and repeats collapse into one key, so "NFC,scanner,NFC" gives a single
			 * row.
			 */
			public DeviceAdapter(String devices)
			{
				for(String s : devices.split(","))
					if(s.equals("barcodeReader"))
						DEVICE_NAMES.put(s, getString(R.string.barcode));
					else if(s.equals("NFC"))
						DEVICE_NAMES.put(s, getString(R.string.nfc));
					else if(s.equals("keyboard"))
						DEVICE_NAMES.put(s, getString(R.string.keyboard));
			}


			@Override
			public int getCount()
			{
				return DEVICE_NAMES.size();
			}

			@Override
			public String getItem(int position)
			{
				// Positions follow the HashMap's iteration order, which stays fixed while the map
				// is unchanged. A position at or past the size yields null.
				for(Map.Entry<String, String> e : DEVICE_NAMES.entrySet())
					if(position-- == 0)
						return e.getKey();
				
				return null;
			}

			@Override
			public long getItemId(int position)
			{
				return getItem(position).hashCode();
			}

			@Override
			public View getView(int position, View view, ViewGroup parent)
			{
				if(view == null)
					view = new Switch(Devices.this);
				
				Switch sw = (Switch)view;
				String device = getItem(position);
				
				sw.setText(DEVICE_NAMES.get(device));
				sw.setTag(device);
				
				try
				{
					// Detaching the listener first stops setChecked from sending the restored
					// state back to the service, which would otherwise also happen whenever a
					// switch is recycled for another device.
					sw.setOnCheckedChangeListener(null);
					boolean state = _core.isDeviceEnable(device);
					sw.setChecked(state);
					sw.setOnCheckedChangeListener(this);
				}
				catch (RemoteException re)
				{
					Log.d("RSCoreUI", "Fail", re);
				}
							
				return view;
			}

			@Override
			public void onCheckedChanged(CompoundButton v, boolean on)
			{
				try
				{
					String s = (String)v.getTag();
					
					// The switch is greyed out for the duration of the remote call and re-enabled
					// in finally, whether or not the call succeeded.
					v.setEnabled(false);
					_core.setDeviceEnabled(s, on);
				}
				catch (RemoteException e){}
				finally
				{
					v.setEnabled(true);
				}
				
			}
		}
	}
}
