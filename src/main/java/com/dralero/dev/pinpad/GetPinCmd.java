/*
 * Carries a PIN entry request to the PIN pad service as a Parcelable, for IPinPad.getPin, and
 * PinInfo reuses it for the external pad.
 */
package com.dralero.dev.pinpad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A PIN entry: the PIN key's index and the card number that the ISO 9564 format 0 PIN block binds.
 */
public class GetPinCmd implements Parcelable {
  private final int keyIndex;
  private final String cardNo;

  public GetPinCmd(int keyIndex, String cardNo) {
    this.keyIndex = keyIndex;
    this.cardNo = cardNo;
  }

  public int getKeyIndex() {
    return keyIndex;
  }

  public String getCardNo() {
    return cardNo;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(keyIndex);
    // writeString accepts null, so a null cardNo is read back as null.
    dest.writeString(cardNo);
  }

  public static final Creator<GetPinCmd> CREATOR = new Creator<GetPinCmd>() {
    @Override
    public GetPinCmd createFromParcel(Parcel in) {
      // Reads in write order: keyIndex, then cardNo.
      return new GetPinCmd(in.readInt(), in.readString());
    }

    @Override
    public GetPinCmd[] newArray(int size) {
      return new GetPinCmd[size];
    }
  };
}
