package com.caltetor.decoderservice;

import java.util.ArrayList;

/**
 * Keeps the connected decoder service for a session and the symbology ids configured for it.
 */
public interface SessionStore {
	void dispatch(IDecoderService service);

	ArrayList<Integer> getIds();
}
