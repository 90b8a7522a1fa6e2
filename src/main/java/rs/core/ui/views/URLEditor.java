package rs.core.ui.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import melvavik.json.JSONObject;

import rs.core.DB;

/**
 * A server address panel: the URL kept as {"url": ...} under its key (the layout's android:tag,
 * or the one given to setUrl).
 */
public class URLEditor extends SettingsProps {
	private final EditText _url;
	private String _key;

	public URLEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		_url = new EditText(context);
		_url.setSingleLine();
		_url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		_body.addView(_url);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getTag() instanceof String)
			load((String) getTag());
	}

	public void setUrl(int captionResId, String settingsKey) {
		_caption.setText(captionResId);
		load(settingsKey);
	}

	private void load(String key) {
		_key = key;
		JSONObject o = DB.getInstance(getContext()).getValue(key);
		_url.setText(o.has("url") ? o.getString("url") : "");
	}

	@Override
	public boolean store() {
		String url = _url.getText().toString().trim();
		if (!url.matches("(?i)https?://\\S+")) {
			_url.setError(url);
			showDetails(true);
			return false;
		}
		DB.getInstance(getContext()).setValue(_key, new JSONObject().put("url", url));
		return true;
	}
}
