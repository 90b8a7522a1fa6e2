package rs.core.api;

import rs.core.hw.HWDevice;

/**
 * Receives the data a device delivers, or the end of a read that got none in time.
 */
public interface RSEventHandler {
	void onEvent(HWDevice source, Object data);

	void onTimeout(HWDevice source);
}
