package com.decoder.model.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The limits of the decode window's position and size.
 */
public class StreamInfo implements Parcelable {
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public int minWidth;
    public int maxWidth;
    public int minHeight;
    public int maxHeight;

    public StreamInfo() {
    }

    public void readFromParcel(Parcel in) {
        minX = in.readInt();
        maxX = in.readInt();
        minY = in.readInt();
        maxY = in.readInt();
        minWidth = in.readInt();
        maxWidth = in.readInt();
        minHeight = in.readInt();
        maxHeight = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(minX);
        out.writeInt(maxX);
        out.writeInt(minY);
        out.writeInt(maxY);
        out.writeInt(minWidth);
        out.writeInt(maxWidth);
        out.writeInt(minHeight);
        out.writeInt(maxHeight);
    }

    public static final Creator<StreamInfo> CREATOR = new Creator<StreamInfo>() {
        @Override
        public StreamInfo createFromParcel(Parcel in) {
            StreamInfo result = new StreamInfo();
            result.readFromParcel(in);
            return result;
        }

        @Override
        public StreamInfo[] newArray(int size) {
            return new StreamInfo[size];
        }
    };
}
