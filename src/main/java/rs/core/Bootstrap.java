package rs.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Подхват сервиса при старте устройства.
 * 
 */
public class Bootstrap extends BroadcastReceiver {

	public Bootstrap() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(Utils.CORE_SERVICE_INTENT);
	}
}
