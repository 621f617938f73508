/*
 * Parcelable without fields: nothing is written, and createFromParcel returns a new empty result,
 * so only the type crosses the binder.
 */
package com.renletro.emv;

import android.os.Parcel;
import android.os.Parcelable;

/** The host's answer to EmvTransListener.onAuthorise. */
public class EmvResult implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<EmvResult> CREATOR = new Creator<EmvResult>() {
        @Override
        public EmvResult createFromParcel(Parcel source) {
            return new EmvResult();
        }

        @Override
        public EmvResult[] newArray(int size) {
            // The array's slots stay null until filled.
            return new EmvResult[size];
        }
    };
}
