package rs.core.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import rs.core.R;
import rs.core.api.CoreExtension;

/**
 * Assigns a key to a keycode setting: waits for one key press, then writes its code into the
 * setting and its name into the row.
 */
public class KeyDialog extends AlertDialog {
	private final CoreExtension.ConfigNode _node;
	private final TextView _view;

	public KeyDialog(CoreExtension.ConfigNode node, TextView keycodeView) {
		super(keycodeView.getContext());
		_node = node;
		_view = keycodeView;
		setMessage(getContext().getString(R.string.press_key));
		setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), (OnClickListener) null);
		if (!(getContext() instanceof Activity))
			getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		_node.value = String.valueOf(keyCode);
		_view.setText(KeyEvent.keyCodeToString(keyCode));
		dismiss();
		return true;
	}
}
