/*
 * Holds one DeviceCode per scan-engine id in a static table filled once at class load, and
 * getDecoder returns the entry for an id or the shared UnknownType when there is none. Each
 * subclass turns its engine's raw type code into a Barcode type.
 */
package rs.core.hw.urovo;

import android.util.SparseArray;

import rs.core.hw.Barcode;
import rs.core.hw.idzor.IdzorType;

public abstract class DeviceCode {

    private static SparseArray<DeviceCode> HEADS = new SparseArray<DeviceCode>();
    private static UnknownType UNKNOWN;

    static {
        UNKNOWN = new UnknownType();
        HEADS.put(2, new Motorola955Type());
        HEADS.put(4, new SE4500Type());
        HEADS.put(6, new N3680Type());
        HEADS.put(8, new N6603Type());
        HEADS.put(13, new SE4710Type());
        HEADS.put(99, new IdzorType());
    }

    public abstract Barcode.BarcodeTypes getCode(int codetype);

    public static DeviceCode getDecoder(int type) {
        DeviceCode result = HEADS.get(type);
        return result == null ? UNKNOWN : result;
    }
}
