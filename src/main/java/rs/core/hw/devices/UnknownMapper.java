/*
 * Fallback key mapper that returns every key code unchanged.
 */
package rs.core.hw.devices;

import rs.core.hw.KeyMapper;

public class UnknownMapper implements KeyMapper {
    @Override
    public int mapKey(int keyCode) {
        return keyCode;
    }
}
