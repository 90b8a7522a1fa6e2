/*
 * Maps this engine's raw type codes to Barcode types; only four codes are recognized, and anything
 * else, for example 53, becomes unknown.
 */
package rs.core.hw.urovo;

import rs.core.hw.Barcode;

public class Motorola955Type extends DeviceCode {

    @Override
    public Barcode.BarcodeTypes getCode(int codetype) {
        switch (codetype) {
            case 48: return Barcode.BarcodeTypes.ean8;
            case 55: return Barcode.BarcodeTypes.ean13;
            case 52: return Barcode.BarcodeTypes.code128;
            case 50: return Barcode.BarcodeTypes.upca;
            default: return Barcode.BarcodeTypes.unknown;
        }
    }
}
