/*
 * Carries a MAC request to the PIN pad service as a Parcelable, for IPinPad.getMac.
 */
package com.dralero.dev.pinpad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A MAC: the MAC key's index and the data.
 */
public class GetMacCmd implements Parcelable {
  private final int keyIndex;
  /**
   * Stored as given, not copied.
   */
  private final byte[] data;

  public GetMacCmd(int keyIndex, byte[] data) {
    this.keyIndex = keyIndex;
    this.data = data;
  }

  public int getKeyIndex() {
    return keyIndex;
  }

  public byte[] getData() {
    return data;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // keyIndex must be written first, because createFromParcel reads the int and then the array; a
    // null data round-trips as null.
    dest.writeInt(keyIndex);
    dest.writeByteArray(data);
  }

  public static final Creator<GetMacCmd> CREATOR = new Creator<GetMacCmd>() {
    @Override
    public GetMacCmd createFromParcel(Parcel in) {
      return new GetMacCmd(in.readInt(), in.createByteArray());
    }

    @Override
    public GetMacCmd[] newArray(int size) {
      return new GetMacCmd[size];
    }
  };
}
