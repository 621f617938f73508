/*
 * Carries one encrypt, decrypt, store or read request to the PIN pad service as a Parcelable, for
 * IPinPad.encryptAndDecryptAndStorage.
 */
package com.dralero.dev.pinpad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Encrypt, decrypt or store: a mode (MODE_*), a data-key or storage index, and the data.
 */
public class EDSCmd implements Parcelable {
  /**
   * These are the possible values for mode; nothing here checks mode, so any int is parceled as it
   * is.
   */
  public static final int MODE_ENCRYPT = 0;
  public static final int MODE_DECRYPT = 1;
  public static final int MODE_STORE = 2;
  public static final int MODE_READ = 3;

  private final int mode;
  private final int index;
  private final byte[] data;

  public EDSCmd(int mode, int index, byte[] data) {
    this.mode = mode;
    this.index = index;
    // data is stored without copying.
    this.data = data;
  }

  public int getMode() {
    return mode;
  }

  public int getIndex() {
    return index;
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
    // Fields go out as mode, index, data, and createFromParcel reads them in that same order.
    dest.writeInt(mode);
    dest.writeInt(index);
    dest.writeByteArray(data);
  }

  public static final Creator<EDSCmd> CREATOR = new Creator<EDSCmd>() {
    @Override
    public EDSCmd createFromParcel(Parcel in) {
      return new EDSCmd(in.readInt(), in.readInt(), in.createByteArray());
    }

    @Override
    public EDSCmd[] newArray(int size) {
      return new EDSCmd[size];
    }
  };
}
