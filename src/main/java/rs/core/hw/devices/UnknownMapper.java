package rs.core.hw.devices;

import rs.core.hw.KeyMapper;

public class UnknownMapper implements KeyMapper {
    @Override
    public int setKeyAtMapper(int keyCode) {
        return keyCode;
    }
}
