/*
 * Translates the numeric keys used in IdzorBarcode's typeMap into Barcode types; for example key
 * 4, stored for "QR Code", returns qr, and any key outside 0 to 8 returns unknown.
 */
package rs.core.hw.idzor;

import rs.core.hw.Barcode;
import rs.core.hw.urovo.DeviceCode;

public class IdzorType extends DeviceCode {


    @Override
    public Barcode.BarcodeTypes getCode(int codetype) {
        // The cases must match typeMap key for key, or names found there would turn into the wrong
        // type.
        switch (codetype) {
            case 4:
                return Barcode.BarcodeTypes.qr;
            case 1:
                return Barcode.BarcodeTypes.datamatrix;
            case 3:
                return Barcode.BarcodeTypes.ean13;
            case 2:
                return Barcode.BarcodeTypes.ean8;
            case 0:
                return Barcode.BarcodeTypes.code128;
            case 5:
                return Barcode.BarcodeTypes.upca;
            case 6:
                return Barcode.BarcodeTypes.upce;
            case 8:
                return Barcode.BarcodeTypes.gs1Stacked;
            case 7:
                return Barcode.BarcodeTypes.pdf417;
            default:
                return Barcode.BarcodeTypes.unknown;
        }
    }
}
