package com.renletro.scan;

import android.os.RemoteException;

/** The result of a barcode scan. */
public interface ScanCallback {
    /** A code was read. */
    void onMessage(String code) throws RemoteException;

    /** The scan ended without a code. */
    void onSuccess() throws RemoteException;
}
