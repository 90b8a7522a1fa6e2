package com.decoder.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.decoder.model.types.InputData;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of symbology configurations.
 */
public class ImageData implements Parcelable {
    public List<InputData> entries = new ArrayList<InputData>();

    public ImageData() {
    }

    public void readFromParcel(Parcel in) {
        entries = in.createTypedArrayList(InputData.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(entries);
    }

    public static final Creator<ImageData> CREATOR = new Creator<ImageData>() {
        @Override
        public ImageData createFromParcel(Parcel in) {
            ImageData result = new ImageData();
            result.readFromParcel(in);
            return result;
        }

        @Override
        public ImageData[] newArray(int size) {
            return new ImageData[size];
        }
    };
}
