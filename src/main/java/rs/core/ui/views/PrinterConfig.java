package rs.core.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import rs.core.hw.BasePrinterConfig;
import rs.core.hw.Printer;

import settings.AppSettings;

/**
 * A printer's settings: its name, its driver (one of the registered ones) and that driver's own
 * settings rows.
 */
public class PrinterConfig extends LinearLayout implements AdapterView.OnItemSelectedListener {
	private final EditText _name;
	private final Spinner _driver;
	private final LinearLayout _settings;
	private final List<String> _drivers = new ArrayList<String>();
	private BasePrinterConfig _config;

	public PrinterConfig(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setPadding(12, 12, 12, 12);
		_name = new EditText(context);
		_name.setSingleLine();
		addView(_name);
		_driver = new Spinner(context);
		addView(_driver);
		_settings = new LinearLayout(context);
		_settings.setOrientation(VERTICAL);
		addView(_settings);
	}

	public String getName() {
		return _name.getText().toString().trim();
	}

	public void setName(String name) {
		_name.setText(name);
	}

	/** Shows the config, or a new one for the first driver when it is null. */
	public void setConfig(BasePrinterConfig config) {
		_drivers.clear();
		_drivers.addAll(Printer.SUPPORTED_DEVICES.keySet());
		_driver.setOnItemSelectedListener(null);
		_driver.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, _drivers));
		if (config == null && !_drivers.isEmpty())
			config = Printer.createConfigFor(_drivers.get(0));
		if (config != null && _drivers.contains(config.DRIVER))
			_driver.setSelection(_drivers.indexOf(config.DRIVER));
		bindConfig(config);
		_driver.setOnItemSelectedListener(this);
	}

	private void bindConfig(BasePrinterConfig config) {
		_config = config;
		_settings.removeAllViews();
		AppSettings.bind(config, _settings);
	}

	public BasePrinterConfig getConfig() {
		return _config;
	}

	/** Writes the rows into the config; false for an empty name, no driver or a bad value. */
	public boolean store() {
		if (getName().isEmpty()) {
			_name.setError(getName());
			return false;
		}
		return _config != null && AppSettings.store(_settings);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		String key = _drivers.get(position);
		if (_config == null || !key.equals(_config.DRIVER))
			bindConfig(Printer.createConfigFor(key));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
