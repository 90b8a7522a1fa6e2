package rs.core.hw.devices;

import rs.core.hw.KeyMapper;

public class I6200Mapper implements KeyMapper {

    @Override
    public int setKeyAtMapper(int keyCode) {
        switch (keyCode){
            case 11: return 11;
        }
        return keyCode;
    }
}
