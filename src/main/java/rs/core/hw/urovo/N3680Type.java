/*
 * Maps raw type codes from the engine that DeviceCode registers under 6 to Barcode types,
 * returning unknown for any code not listed.
 */
package rs.core.hw.urovo;

import rs.core.hw.Barcode;

public class N3680Type extends DeviceCode {


    @Override
    public Barcode.BarcodeTypes getCode(int codetype) {
        switch (codetype) {
            case 119: return Barcode.BarcodeTypes.datamatrix;
            case 101: return Barcode.BarcodeTypes.interleaved2of5;
            case 106: return Barcode.BarcodeTypes.code128;
            case 98: return Barcode.BarcodeTypes.code39;
            case 115: return Barcode.BarcodeTypes.qr;
            case 105: return Barcode.BarcodeTypes.code93;
            case 114: return Barcode.BarcodeTypes.pdf417;
            case 100: return Barcode.BarcodeTypes.ean13;
            // Here ean8 comes from 8, whereas N6603Type reads ean8 from 68; every other case in
            // the two tables is the same.
            case 8: return Barcode.BarcodeTypes.ean8;
            case 69: return Barcode.BarcodeTypes.upce;
            case 123: return Barcode.BarcodeTypes.gs1Limited;
            case 125: return Barcode.BarcodeTypes.gs1Expanded;
            case 103: return Barcode.BarcodeTypes.msi;
            case 82: return Barcode.BarcodeTypes.micropdf417;
            case 122: return Barcode.BarcodeTypes.azcode;
            case 73: return Barcode.BarcodeTypes.gs128;
            case 121: return Barcode.BarcodeTypes.gs1Stacked;
            case 120: return Barcode.BarcodeTypes.maxicode;
            // Codes between 98 and 125 cover most symbologies; values in that range that are not
            // listed, such as 102 or 124, fall to unknown.
            case 99: return Barcode.BarcodeTypes.upca;
            default: return Barcode.BarcodeTypes.unknown;
        }
    }
}
