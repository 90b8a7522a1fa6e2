package com.decoder.model.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result of one decode: its text and the code's identifiers.
 */
public class DecodedFrame implements Parcelable {
    public String result;
    public int aimid;
    public int aim_modifier;
    public int codeid;
    public int len;

    public DecodedFrame() {
    }

    public void readFromParcel(Parcel in) {
        result = in.readString();
        aimid = in.readInt();
        aim_modifier = in.readInt();
        codeid = in.readInt();
        len = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(result);
        out.writeInt(aimid);
        out.writeInt(aim_modifier);
        out.writeInt(codeid);
        out.writeInt(len);
    }

    public static final Creator<DecodedFrame> CREATOR = new Creator<DecodedFrame>() {
        @Override
        public DecodedFrame createFromParcel(Parcel in) {
            DecodedFrame result = new DecodedFrame();
            result.readFromParcel(in);
            return result;
        }

        @Override
        public DecodedFrame[] newArray(int size) {
            return new DecodedFrame[size];
        }
    };
}
