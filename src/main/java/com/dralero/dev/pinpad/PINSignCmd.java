/*
 * Carries the signature bytes to IPinPad.firmwareSignAuth as a Parcelable.
 */
package com.dralero.dev.pinpad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A firmware signature for the PIN pad to authenticate.
 */
public class PINSignCmd implements Parcelable {
  /**
   * Kept as given, not copied.
   */
  private final byte[] sign;

  public PINSignCmd(byte[] sign) {
    this.sign = sign;
  }

  public byte[] getSign() {
    return sign;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // A single array is written with its length, so createByteArray restores it, including a null.
    dest.writeByteArray(sign);
  }

  public static final Creator<PINSignCmd> CREATOR = new Creator<PINSignCmd>() {
    @Override
    public PINSignCmd createFromParcel(Parcel in) {
      return new PINSignCmd(in.createByteArray());
    }

    @Override
    public PINSignCmd[] newArray(int size) {
      return new PINSignCmd[size];
    }
  };
}
