/*
 * Defines the callbacks an EMV service uses to report a transaction's status, configuration, card
 * id, authorisation request and finish, and carries each call across processes with Binder.
 * Stub.asInterface turns an IBinder into a listener. In another process that listener is a Proxy,
 * which packs the arguments into a Parcel, sends them under a numeric code and unpacks the reply.
 * The receiving Stub's onTransact reads the same layout and calls the real implementation. Codes 1
 * to 5 and the argument order for each must stay identical on both sides, because nothing else
 * identifies a parcel's fields.
 */
package com.renletro.emv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface EmvTransListener extends IInterface {

	/**
	 * called from service with an emv status.
	 * 
	 * @param status
	 *            status value.
	 */
	int onStatus(int status) throws RemoteException;

	/**
	 * called from service with an emv config.
	 * 
	 * @param config
	 *         config object, may be null.
	 */
	int onConfigReady(EmvConfig config) throws RemoteException;
	
	/**
	 * called from service with the id of the card that was read.
	 * 
	 * @param cardId
	 *            card id.
	 */
	int onCardRead(String cardId) throws RemoteException;

	/**
	 * called from service to authorise the transaction. 
	 * 
	 * @param outcome
	 *            the transaction outcome.
	 * @param data
	 *            additional data about the transaction.
	 * @return the result, or null.
	 */
	EmvResult onAuthorise(byte[] outcome, byte[] data) throws RemoteException;

	/**
	 * called from service when the transaction finishes.
	 * 
	 * @param status
	 *            final status value.
	 */
	void onFinish(int status) throws RemoteException;

	public static abstract class Stub extends Binder implements
			EmvTransListener {
		/**
		 * Interface token that every Proxy call writes first and onTransact checks with
		 * enforceInterface; both sides must use the same string or each call is refused.
		 */
		private static final String DESCRIPTOR = "com.start.smartpos.aidl.device.emv.EmvTransListener";

		/**
		 * Cast an IBinder object into an EmvTransListener interface,
		 * generating a proxy if needed.
		 */
		public static EmvTransListener asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			} else {
				// queryLocalInterface returns the Stub itself only when the binder lives in this
				// process, so calls then go straight to the object without parceling; otherwise a
				// Proxy wraps the remote binder.
				IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
				if (((iin != null) && (iin instanceof EmvTransListener))) {
					return ((EmvTransListener) iin);
				}
				return new Proxy(obj);
			}

		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			int result;
			EmvResult res;
			EmvConfig config;
			
			switch (code) {
			// Binder's built-in descriptor query is answered with the descriptor alone and needs
			// no interface token.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
			}
				return true;

			// Code 1 pairs with Proxy.onCardRead; the int the implementation returns is sent back
			// after the no-exception header.
			case 1: {
				data.enforceInterface(DESCRIPTOR);
				String cardId = data.readString();
				result = onCardRead(cardId);

				// The no-exception header must come before the result because the Proxy calls
				// readException before readInt.
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case 2: {
				data.enforceInterface(DESCRIPTOR);
				byte[] outcome = data.createByteArray();
				byte[] addData = data.createByteArray();
				res = onAuthorise(outcome, addData);

				reply.writeNoException();
				// A leading 1 or 0 tells the Proxy whether an EmvResult follows, which lets a null
				// return cross the process boundary.
				if (res != null) {
					reply.writeInt(1);
					res.writeToParcel(reply, EmvResult.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case 3: {
				data.enforceInterface(DESCRIPTOR);
				int status = data.readInt();				
				result = onStatus(status);
				
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case 4: {
				data.enforceInterface(DESCRIPTOR);
				// Mirrors Proxy.onConfigReady: a 0 flag means the caller passed null and no
				// EmvConfig data follows.
				if (0 != data.readInt()) {
					config = EmvConfig.CREATOR.createFromParcel(data);
				} else {
					config = null;
				}
				result = onConfigReady(config);
				
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case 5: {
				data.enforceInterface(DESCRIPTOR);
				// onFinish returns nothing, but the no-exception header is still written because
				// Proxy.onFinish reads it.
				result = data.readInt();
				onFinish(result);

				reply.writeNoException();
				return true;
			}

			default: {
				// Any other code, including Binder's own system codes, is left to the base class.
				return super.onTransact(code, data, reply, flags);
			}

			}
		}

		/**
		 * Client-side listener used when the implementation lives in another process; with flags 0
		 * each transact is a two-way call that waits for the reply.
		 */
		private static class Proxy implements EmvTransListener {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public int onStatus(int status) throws RemoteException {
				// Both parcels come from the pool and are recycled in finally, so they are
				// returned even when transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(status);
					remote.transact(3, _data, _reply, 0);
					// readException rethrows any exception the remote implementation reported,
					// before the result is read.
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			@Override
			public int onConfigReady(EmvConfig config) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (config != null) {
						_data.writeInt(1);
						config.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(4, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int onCardRead(String cardId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(cardId);
					remote.transact(1, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public EmvResult onAuthorise(byte[] outcome, byte[] data)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				EmvResult res;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeByteArray(outcome);
					_data.writeByteArray(data);
					remote.transact(2, _data, _reply, 0);
					_reply.readException();
					// Reads the presence flag written by Stub case 2; a 0 gives null without
					// reading further.
					if (0 != _reply.readInt()) {
						res = EmvResult.CREATOR.createFromParcel(_reply);
					} else {
						res = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return res;
			}
			
			@Override
			public void onFinish(int status) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(status);
					remote.transact(5, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

}
