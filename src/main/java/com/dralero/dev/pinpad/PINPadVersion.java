/*
 * Carries the PIN pad's two version strings across binder as a Parcelable.
 */
package com.dralero.dev.pinpad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The PIN pad's hardware and firmware versions.
 */
public class PINPadVersion implements Parcelable {
  private final String hardware;
  private final String firmware;

  public PINPadVersion(String hardware, String firmware) {
    this.hardware = hardware;
    this.firmware = firmware;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // hardware is written before firmware, and createFromParcel reads them in that order; swapping
    // either side would swap the two values.
    dest.writeString(hardware);
    dest.writeString(firmware);
  }

  public static final Creator<PINPadVersion> CREATOR = new Creator<PINPadVersion>() {
    @Override
    public PINPadVersion createFromParcel(Parcel in) {
      // readString returns null for a string that was written as null.
      return new PINPadVersion(in.readString(), in.readString());
    }

    @Override
    public PINPadVersion[] newArray(int size) {
      return new PINPadVersion[size];
    }
  };
}
