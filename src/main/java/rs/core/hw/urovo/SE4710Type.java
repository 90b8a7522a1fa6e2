/*
 * Maps raw type codes from the engine registered under 13 to Barcode types, logging each code
 * through RSCoreLog before the lookup.
 */
package rs.core.hw.urovo;

import rs.core.api.RSCoreLog;
import rs.core.hw.Barcode;

        public class SE4710Type extends DeviceCode {
            @Override
            public Barcode.BarcodeTypes getCode(int codetype) {
                RSCoreLog.d("codetype: " + codetype);
                // The table follows SE4500Type's, except that codes 3, 15 and 22, which SE4500Type
                // maps to code128, gs128 and ean13, are absent here and so return unknown.
                switch (codetype) {
                    case 48:
                        return Barcode.BarcodeTypes.gs1Stacked;
                    case 49:
                        return Barcode.BarcodeTypes.gs1Limited;
                    case 50:
                        return Barcode.BarcodeTypes.gs1Expanded;
                    // A negative case because the type arrives as a signed byte widened to int;
                    // byte values above 127 come in below zero.
                    case -117:
                        return Barcode.BarcodeTypes.ean13_2of5;
                    case 1:
                        return Barcode.BarcodeTypes.code39;
                    case 11:
                        return Barcode.BarcodeTypes.ean13;
                    case 10:
                        return Barcode.BarcodeTypes.ean8;
                    case 14:
                        return Barcode.BarcodeTypes.msi;
                    case 37:
                        return Barcode.BarcodeTypes.maxicode;
                    case 17:
                        return Barcode.BarcodeTypes.pdf417;
                    case 45:
                        return Barcode.BarcodeTypes.azcode;
                    case 7:
                        return Barcode.BarcodeTypes.code93;
                    case 9:
                        return Barcode.BarcodeTypes.upce;
                    case 8:
                        return Barcode.BarcodeTypes.upca;
                    case 6:
                        return Barcode.BarcodeTypes.interleaved2of5;
                    case 26:
                        return Barcode.BarcodeTypes.micropdf417;
                    case 27:
                        return Barcode.BarcodeTypes.datamatrix;
                    case 28:
                        return Barcode.BarcodeTypes.qr;
                    // Anything unlisted returns unknown, so a scan of a symbology missing from
                    // this table is still fired by UrovoBarcode, just without a type.
                    default:
                        return Barcode.BarcodeTypes.unknown;
        }
    }
}
