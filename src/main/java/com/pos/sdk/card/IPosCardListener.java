/*
 * Defines the Binder contract for card callbacks with three calls: card detected, error and info.
 * Stub is the receiving side: a subclass implements the three methods, and onTransact checks the
 * interface token, reads the int arguments in order and dispatches by transaction code. Proxy is
 * the sending side: asInterface wraps a remote binder in it, and each of its methods writes the
 * token and arguments in the same order and sends them as a one-way transaction. Both sides must
 * agree on the descriptor string, the codes and the argument order, or calls are refused or
 * misread.
 */
package com.pos.sdk.card;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPosCardListener extends IInterface
{
    void onCardDetected(int cardtype) throws RemoteException;
    
    void onError(int device, int errorCode) throws RemoteException;
    
    void onInfo(int cmd, int resCode) throws RemoteException;
    
    public static abstract class Stub extends Binder implements IPosCardListener
    {
        private static final String DESCRIPTOR = "IPosCardListener";
        
        /**
         * Codes run in reverse of declaration order (onInfo is 1, onCardDetected is 3); the peer
         * sending these transactions must use the same numbers.
         */
        static final int TRANSACTION_onCardDetected = 3;
        
        static final int TRANSACTION_onError = 2;
        
        static final int TRANSACTION_onInfo = 1;
        
        public Stub()
        {
            // Registering this object under the descriptor is what lets queryLocalInterface find
            // it when the caller is in the same process.
            this.attachInterface(this, "IPosCardListener");
        }
        
        public static IPosCardListener asInterface(IBinder obj)
        {
            if (obj == null)
                return null;
            // In the same process queryLocalInterface returns the Stub itself, so calls run
            // directly with no parceling; otherwise the binder is wrapped in a Proxy.
            IInterface iface = obj.queryLocalInterface("IPosCardListener");
            if ((iface != null) && ((iface instanceof IPosCardListener)))
                return (IPosCardListener)iface;
            else
                return new Proxy(obj);
        }
        
        public IBinder asBinder()
        {
            return this;
        }
        
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch (code)
            {
                default:
                    return super.onTransact(code, data, reply, flags);
                // Answers a descriptor query with the interface name; codes not listed here fall
                // through to Binder.onTransact.
                case INTERFACE_TRANSACTION:
                    reply.writeString("IPosCardListener");
                    return true;
                case TRANSACTION_onInfo:
                    // enforceInterface throws SecurityException when the caller's token is not
                    // "IPosCardListener", so a parcel meant for another interface is refused
                    // before any argument is read.
                    data.enforceInterface("IPosCardListener");
                    // Ints are read in the order Proxy.onInfo writes them: cmd first, then
                    // resCode.
                    int cmd = data.readInt();
                    int resCode = data.readInt();
                    this.onInfo(cmd,resCode);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onError:
                    data.enforceInterface("IPosCardListener");
                    int device = data.readInt();
                    int errorCode = data.readInt();
                    onError(device,errorCode);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onCardDetected:
                    data.enforceInterface("IPosCardListener");
                    int cardtype = data.readInt();
                    this.onCardDetected(cardtype);
                    reply.writeNoException();
                    return true;
            }
        }
        
        private static class Proxy implements IPosCardListener
        {
            /**
             * asBinder returns this remote binder rather than the Proxy, so the object can be
             * handed back across Binder.
             */
            private IBinder mRemote;
            
            Proxy(IBinder remote)
            {
                this.mRemote = remote;
            }
            
            public IBinder asBinder()
            {
                return this.mRemote;
            }
            
            public String getInterfaceDescriptor()
            {
                return "IPosCardListener";
            }
            
            public void onCardDetected(int cardtype) throws RemoteException
            {
                // Both parcels come from a pool and are recycled in the finally block, even when
                // transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("IPosCardListener");
                    _data.writeInt(cardtype);
                    // With IBinder.FLAG_ONEWAY, transact returns without waiting for the
                    // callback to run, so a slow listener does not block the caller, and
                    // exceptions it throws are not reported back.
                    mRemote.transact(TRANSACTION_onCardDetected, _data, _reply, IBinder.FLAG_ONEWAY);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public void onError(int device, int errorCode) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("IPosCardListener");
                    // device is written before errorCode, matching the read order in onTransact.
                    _data.writeInt(device);
                    _data.writeInt(errorCode);
                    mRemote.transact(TRANSACTION_onError, _data, _reply, IBinder.FLAG_ONEWAY);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public void onInfo(int cmd, int resCode) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("IPosCardListener");
                    _data.writeInt(cmd);
                    _data.writeInt(resCode);
                    mRemote.transact(TRANSACTION_onInfo, _data, _reply, IBinder.FLAG_ONEWAY);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        
        
    }
}
