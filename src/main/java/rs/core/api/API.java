package rs.core.api;

import android.content.Intent;

import rs.core.Application;

/**
 * Messages from extensions to the 1C side, sent on the "rs.core.helper" channel.
 */
public class API {
	public void notify(String type, String data) {
		Application.getInstance().sendBroadcast(new Intent("rs.core.helper").putExtra("type", type).putExtra("data", data));
	}
}
