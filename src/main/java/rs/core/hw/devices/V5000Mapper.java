/*
 * Remaps key codes by API level: from 21 on, 158 becomes 1, 191 becomes 190 and 464 becomes 191;
 * below 21, 11 becomes 57; other codes pass through.
 */
package rs.core.hw.devices;

import android.os.Build;

import rs.core.hw.KeyMapper;

public class V5000Mapper implements KeyMapper {

    @Override
    public int mapKey(int keyCode) {
        if(Build.VERSION.SDK_INT >= 21) {
            if(keyCode == 158) return 1;
            if(keyCode == 191) return 190;
            if(keyCode == 464) return 191;
        } else {
            if(keyCode == 11) return 57;
        }
        return keyCode;
    }
}
