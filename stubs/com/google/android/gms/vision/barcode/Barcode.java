/*
 * Stand-in for the Mobile Vision Barcode (com.google.android.gms.vision.barcode, not served):
 * a Parcelable carrying the scanned value, returned by the sample BarcodeCaptureActivity in the
 * "Barcode" extra and read by the project as rawValue.
 */
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {

    public static final int QR_CODE = 256;

    public int format;

    public String rawValue;

    public String displayValue;

    public Barcode() {
    }

    public Barcode(int format, String rawValue) {
        this.format = format;
        this.rawValue = rawValue;
        // displayValue always repeats rawValue here, while Mobile Vision may give a
        // reader-friendly form that differs from the raw data.
        this.displayValue = rawValue;
    }

    protected Barcode(Parcel in) {
        format = in.readInt();
        rawValue = in.readString();
        displayValue = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(format);
        dest.writeString(rawValue);
        dest.writeString(displayValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel in) {
            return new Barcode(in);
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
