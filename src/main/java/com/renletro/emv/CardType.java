/*
 * Sends a card type across Binder as its ordinal int and restores it by indexing values(), so ICC
 * travels as 0 and PICC as 1, and reordering or inserting constants changes what every peer
 * decodes.
 */
package com.renletro.emv;

import android.os.Parcel;
import android.os.Parcelable;

public enum CardType implements Parcelable {
    ICC,
    PICC;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(ordinal());
    }

    public static final Creator<CardType> CREATOR = new Creator<CardType>() {
        @Override
        public CardType createFromParcel(Parcel parcel) {
            // An int outside 0 to 1 throws ArrayIndexOutOfBoundsException here instead of
            // producing a value.
            return CardType.values()[parcel.readInt()];
        }

        @Override
        public CardType[] newArray(int size) {
            return new CardType[size];
        }
    };
}
