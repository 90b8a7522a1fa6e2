package com.decoder.model.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A decode window: its position and size.
 */
public class FrameInfo implements Parcelable {
    public int width;
    public int height;
    public int x;
    public int y;

    public FrameInfo() {
    }

    public void readFromParcel(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        x = in.readInt();
        y = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(x);
        out.writeInt(y);
    }

    public static final Creator<FrameInfo> CREATOR = new Creator<FrameInfo>() {
        @Override
        public FrameInfo createFromParcel(Parcel in) {
            FrameInfo result = new FrameInfo();
            result.readFromParcel(in);
            return result;
        }

        @Override
        public FrameInfo[] newArray(int size) {
            return new FrameInfo[size];
        }
    };
}
