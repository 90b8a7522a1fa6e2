/*
 * Key mapper that returns every key code unchanged; code 11 is matched explicitly but still maps
 * to itself.
 */
package rs.core.hw.devices;

import rs.core.hw.KeyMapper;

public class DT40Mapper implements KeyMapper {

    @Override
    public int mapKey(int keyCode) {
        switch (keyCode){
            case 11: return 11;
        }
        return keyCode;
    }
}
