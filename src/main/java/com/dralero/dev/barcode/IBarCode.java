/*
 * Defines the two-call Binder contract for the barcode service in the standard AIDL shape. Stub is
 * the service side: onTransact unpacks an incoming call by its code, runs the local method and
 * writes the reply. Proxy is the client side: it writes the interface token, sends the matching
 * code and reads the reply back. Both sides must agree on the transaction codes, the descriptor
 * and the order of the reply fields.
 */
package com.dralero.dev.barcode;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.dralero.dev.base.BinderRet;

public interface IBarCode extends IInterface {
	static abstract class Stub extends Binder implements IBarCode {
		private static final String DESCRIPTOR = "com.dralero.dev.barcode.IBarCode";
		/**
		 * These codes travel with each call and must match on both sides. A client and service
		 * built with different values would run the wrong method.
		 */
		static final int TRANSACTION_cancelScan = 2;
		static final int TRANSACTION_scanBarCode = 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * When the binder lives in this process, the local object is returned directly and no
		 * parceling happens. Otherwise the binder is wrapped in a Proxy. A null binder gives null.
		 */
		public static IBarCode asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && ((iin instanceof IBarCode))) {
				return (IBarCode) iin;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_scanBarCode:
				data.enforceInterface(DESCRIPTOR);
				BinderRet retVal = scanBarCode();
				reply.writeNoException();
				// A leading 1 or 0 marks whether a BinderRet follows, which lets Proxy.scanBarCode
				// return null for a null result.
				if (retVal != null) {
					reply.writeInt(1);
					retVal.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			case TRANSACTION_cancelScan:
				data.enforceInterface(DESCRIPTOR);
				cancelScan();
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IBarCode {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public void cancelScan() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(IBarCode.Stub.DESCRIPTOR);
					mRemote.transact(TRANSACTION_cancelScan, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public String getInterfaceDescriptor() {
				return IBarCode.Stub.DESCRIPTOR;
			}

			public BinderRet scanBarCode() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				BinderRet _result;
				try {
					_data.writeInterfaceToken(IBarCode.Stub.DESCRIPTOR);
					mRemote.transact(TRANSACTION_scanBarCode, _data, _reply, 0);
					_reply.readException();
					if (0 != _reply.readInt()) {
						_result = BinderRet.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}

	public abstract void cancelScan() throws RemoteException;

	public abstract BinderRet scanBarCode() throws RemoteException;
}
