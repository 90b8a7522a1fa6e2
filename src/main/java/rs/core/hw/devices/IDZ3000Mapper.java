/*
 * Key mapper that returns every key code unchanged, but for codes 183, 184 and 185 it first asks
 * the barcode reader given at construction to start a scan.
 */
package rs.core.hw.devices;

import rs.core.hw.KeyMapper;
import rs.core.hw.idzor.IdzorBarcode;

public class IDZ3000Mapper implements KeyMapper {

    /**
     * Must be non-null whenever one of the scan keys arrives.
     */
    private IdzorBarcode reader;

    public IDZ3000Mapper(IdzorBarcode reader){
        this.reader = reader;
    }

    @Override
    public int mapKey(int keyCode) {
        // Scan keys start the barcode reader once a press
        switch (keyCode){
            case 183:
                startScan();
                break;
            case 184:
                startScan();
                break;
            case 185:
                startScan();
                break;
            default: return keyCode;
        }
        return keyCode;
    }
    private void startScan(){
        reader.startScan();
    }

}
