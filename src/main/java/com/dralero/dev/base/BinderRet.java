package com.dralero.dev.base;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device service's answer: a status code (negative on failure), and the data or object
 * returned.
 */
public class BinderRet implements Parcelable {
	private final int ret;
	private final byte[] data;
	private final Parcelable obj;

	public BinderRet(int ret, byte[] data) {
		this(ret, data, null);
	}

	public BinderRet(int ret, byte[] data, Parcelable obj) {
		this.ret = ret;
		this.data = data;
		this.obj = obj;
	}

	public int getRet() {
		return ret;
	}

	public byte[] getData() {
		return data;
	}

	public Object getObj() {
		return obj;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ret);
		dest.writeByteArray(data);
		dest.writeParcelable(obj, flags);
	}

	public static final Creator<BinderRet> CREATOR = new Creator<BinderRet>() {
		@Override
		public BinderRet createFromParcel(Parcel in) {
			return new BinderRet(in.readInt(), in.createByteArray(),
					in.readParcelable(BinderRet.class.getClassLoader()));
		}

		@Override
		public BinderRet[] newArray(int size) {
			return new BinderRet[size];
		}
	};
}
