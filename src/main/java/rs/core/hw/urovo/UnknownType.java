/*
 * Fallback decoder for engine ids without an entry: it logs an error on every lookup and returns
 * unknown for any code.
 */
package rs.core.hw.urovo;

import rs.core.api.RSCoreLog;
import rs.core.hw.Barcode;

    public class UnknownType extends DeviceCode {
        @Override
        public Barcode.BarcodeTypes getCode(int codetype) {
            RSCoreLog.e("Unknown scan engine");
            return Barcode.BarcodeTypes.unknown;
        }
}
