/*
 * Settings screen made of SettingsProps panels stacked in one LinearLayout: a URL editor for the
 * extension server and an update-server panel. showProps expands one panel and collapses the rest.
 * Save asks each panel to store itself and closes only when all succeed, and each resume starts
 * the core service.
 */
package rs.core.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import rs.core.R;
import rs.core.Utils;
import rs.core.ui.views.SettingsProps;
import rs.core.ui.views.URLEditor;

public class Settings extends Activity {
	private LinearLayout	CONTENT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		CONTENT = (LinearLayout) findViewById(R.id.v_settings);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		URLEditor e = (URLEditor) getLayoutInflater().inflate(R.layout.url_props, CONTENT, false);
		// Binds the editor to the extension_server_url label and the "ExtServer" setting name.
		e.setUrl(R.string.extension_server_url, "ExtServer");
		CONTENT.addView(e, lp);
		CONTENT.addView(getLayoutInflater().inflate(R.layout.update_server_props, CONTENT, false), lp);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public void showProps(SettingsProps v)
	{
		// Every child is cast, so all children of CONTENT must be SettingsProps panels.
		for (int i=0; i<CONTENT.getChildCount(); i++)
		{
			SettingsProps child = (SettingsProps) CONTENT.getChildAt(i);
			child.showDetails(v==child);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mi_save) {
			for (int i = 0; i < CONTENT.getChildCount(); i++) {
				View v = CONTENT.getChildAt(i);
				// The double negation is a plain instanceof check.
				if ((v instanceof SettingsProps == false) == false) {
					SettingsProps se = (SettingsProps) v;
					// A failed store keeps the screen open; panels before it have already stored
					// their values.
					if (se.store() == false) return true;
				}
			}
			finish();
		}
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Started and not just bound, so the service keeps running apart from any binding.
		startService(Utils.CORE_SERVICE_INTENT);
	}
}
