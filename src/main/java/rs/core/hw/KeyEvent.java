package rs.core.hw;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A hardware key of the handheld, mapped to its Android key code.
 */
public class KeyEvent implements Parcelable, DeviceData {
	public final int ACTION;
	public final int CODE;

	public KeyEvent(int action, int keyCode) {
		ACTION = action;
		CODE = keyCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ACTION);
		dest.writeInt(CODE);
	}

	public static final Parcelable.Creator<KeyEvent> CREATOR = new Parcelable.Creator<KeyEvent>() {
		public KeyEvent createFromParcel(Parcel in) {
			return new KeyEvent(in.readInt(), in.readInt());
		}

		public KeyEvent[] newArray(int size) {
			return new KeyEvent[size];
		}
	};

	@Override
	public String toString() {
		return ACTION + ":" + CODE;
	}
}
