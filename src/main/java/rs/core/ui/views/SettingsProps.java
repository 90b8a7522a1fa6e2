package rs.core.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import rs.core.ui.Settings;

/**
 * A panel of the settings screen: a caption (the layout's android:text) and a body that a tap on
 * the caption opens, closing the other panels.
 */
public abstract class SettingsProps extends LinearLayout implements View.OnClickListener {
	protected final TextView _caption;
	protected final LinearLayout _body;

	public SettingsProps(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		_caption = new TextView(context);
		_caption.setTextSize(20);
		_caption.setPadding(8, 16, 8, 16);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
		_caption.setText(a.getText(0));
		a.recycle();
		_caption.setOnClickListener(this);
		addView(_caption);
		_body = new LinearLayout(context);
		_body.setOrientation(VERTICAL);
		_body.setVisibility(GONE);
		addView(_body);
	}

	public void showDetails(boolean show) {
		_body.setVisibility(show ? VISIBLE : GONE);
	}

	@Override
	public void onClick(View v) {
		if (getContext() instanceof Settings)
			((Settings) getContext()).showProps(this);
	}

	/** Saves the panel; false keeps the screen open. */
	public abstract boolean store();
}
