package rs.core.hw;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A scanned barcode: its symbology and its text.
 */
public class Barcode implements Parcelable, DeviceData {
	/** Symbologies; callers pass their ordinals over AIDL. */
	public enum BarcodeTypes {
		unknown, code128, code39, code93, ean8, ean13, ean13_2of5, upca, upce, qr, datamatrix, pdf417, micropdf417, maxicode, azcode, interleaved2of5, msi, gs128, gs1Stacked, gs1Limited, gs1Expanded
	}

	public final BarcodeTypes TYPE;
	public final String DATA;

	public Barcode(BarcodeTypes type, String value) {
		TYPE = type;
		DATA = value;
	}

	private Barcode(Parcel in) {
		TYPE = BarcodeTypes.values()[in.readInt()];
		DATA = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(TYPE.ordinal());
		dest.writeString(DATA);
	}

	public static final Parcelable.Creator<Barcode> CREATOR = new Parcelable.Creator<Barcode>() {
		public Barcode createFromParcel(Parcel in) {
			return new Barcode(in);
		}

		public Barcode[] newArray(int size) {
			return new Barcode[size];
		}
	};

	@Override
	public String toString() {
		return TYPE + ":" + DATA;
	}
}
