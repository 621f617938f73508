package com.dralero.dev.externalpinpad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A PIN entry on the external pad: the PIN key's index and the card number.
 */
public class PinInfo implements Parcelable {
	private final int keyIndex;
	private final String cardNo;

	public PinInfo(int keyIndex, String cardNo) {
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
		dest.writeString(cardNo);
	}

	public static final Creator<PinInfo> CREATOR = new Creator<PinInfo>() {
		@Override
		public PinInfo createFromParcel(Parcel in) {
			return new PinInfo(in.readInt(), in.readString());
		}

		@Override
		public PinInfo[] newArray(int size) {
			return new PinInfo[size];
		}
	};
}
