package rs.core.api;

import android.content.Context;
import android.content.Intent;

/**
 * An extension's receiver of broadcast messages.
 */
public interface RSMessageReceiver {
	void onReceive(Context context, Intent intent);
}
