package com.caltetor.decoderservice;

import android.content.Context;

import java.util.ArrayList;

/**
 * A session store whose symbology ids are kept, comma-separated under the session's name, in the
 * context's SharedPreferences of that name.
 */
public class ContextSessionStore implements SessionStore {
	private final String name;
	private final Context context;
	private IDecoderService service;

	public ContextSessionStore(String name, Context context) {
		this.name = name;
		this.context = context;
	}

	@Override
	public void dispatch(IDecoderService service) {
		this.service = service;
	}

	@Override
	public ArrayList<Integer> getIds() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		String kept = context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(name, "");
		for (String id : kept.split(","))
			if (!id.trim().isEmpty())
				ids.add(Integer.valueOf(id.trim()));
		return ids;
	}
}
