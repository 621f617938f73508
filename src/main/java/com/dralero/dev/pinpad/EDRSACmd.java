/*
 * Carries the three byte arrays of an RSA operation to the PIN pad service as a Parcelable, for
 * IPinPad.encryptAndDecryptRSA.
 */
package com.dralero.dev.pinpad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A raw RSA operation: data to the power exponent modulo modulus (all unsigned big-endian).
 */
public class EDRSACmd implements Parcelable {
  /**
   * Arrays are kept as given, not copied, so if a caller changes one after construction, what is
   * sent changes too.
   */
  private final byte[] modulus;
  private final byte[] exponent;
  private final byte[] data;

  public EDRSACmd(byte[] modulus, byte[] exponent, byte[] data) {
    this.modulus = modulus;
    this.exponent = exponent;
    this.data = data;
  }

  public byte[] getModulus() {
    return modulus;
  }

  public byte[] getExponent() {
    return exponent;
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
    // The order must match createFromParcel; a null array is written as null and read back as
    // null.
    dest.writeByteArray(modulus);
    dest.writeByteArray(exponent);
    dest.writeByteArray(data);
  }

  public static final Creator<EDRSACmd> CREATOR = new Creator<EDRSACmd>() {
    @Override
    public EDRSACmd createFromParcel(Parcel in) {
      return new EDRSACmd(in.createByteArray(), in.createByteArray(), in.createByteArray());
    }

    @Override
    public EDRSACmd[] newArray(int size) {
      return new EDRSACmd[size];
    }
  };
}
