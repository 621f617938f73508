/*
 * Parcelable with no fields: writeToParcel writes nothing and CREATOR builds a new empty instance,
 * so only the type crosses a parcel.
 */
package com.renletro.emv;

import android.os.Parcel;
import android.os.Parcelable;

/** The EMV service's configuration for a transaction, handed to EmvTransListener.onConfigReady. */
public class EmvConfig implements Parcelable {

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<EmvConfig> CREATOR = new Creator<EmvConfig>() {
        @Override
        public EmvConfig createFromParcel(Parcel source) {
            return new EmvConfig();
        }

        @Override
        public EmvConfig[] newArray(int size) {
            return new EmvConfig[size];
        }
    };
}
