package com.decoder.model.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The imager's properties; the SDK passes it on without reading it.
 */
public class RenderParams implements Parcelable {
    public RenderParams() {
    }

    public void readFromParcel(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    public static final Creator<RenderParams> CREATOR = new Creator<RenderParams>() {
        @Override
        public RenderParams createFromParcel(Parcel in) {
            RenderParams result = new RenderParams();
            result.readFromParcel(in);
            return result;
        }

        @Override
        public RenderParams[] newArray(int size) {
            return new RenderParams[size];
        }
    };
}
