package com.decoder.model.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A symbology configuration; the SDK passes it on without reading it.
 */
public class InputData implements Parcelable {
    public InputData() {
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

    public static final Creator<InputData> CREATOR = new Creator<InputData>() {
        @Override
        public InputData createFromParcel(Parcel in) {
            InputData result = new InputData();
            result.readFromParcel(in);
            return result;
        }

        @Override
        public InputData[] newArray(int size) {
            return new InputData[size];
        }
    };
}
