/*
 * Holds one process-wide router, created lazily, that forwards work to a store built by init;
 * before init, dispatch does nothing and getIds returns null, and calling init again replaces the
 * store.
 */
package com.caltetor.decoderservice;

import android.content.Context;

import java.util.ArrayList;

public final class SessionRouter {

	private static SessionRouter instance = null;
	private SessionStore store = null;

	public static SessionRouter getInstance() {
		if (instance == null)
			instance = new SessionRouter();
		return instance;
	}

	public final void init(String name, Context context) {
		store = new ContextSessionStore(name, context);
	}

	public final void dispatch(IDecoderService service) {
		if (store != null)
			store.dispatch(service);
	}

	public final ArrayList<Integer> getIds() {
		ArrayList<Integer> result = null;
		if (store != null)
			result = store.getIds();
		return result;
	}
}
