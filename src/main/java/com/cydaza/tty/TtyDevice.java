/*
 * Drives a serial (tty) device through native calls in the ttyjni library. The descriptor returned
 * by open is kept in a field and passed to each later native call, so open must run before
 * configure, initUsb, read or write. configure checks the line settings, records whether reads
 * should block and passes the settings to native init, while initUsb only sets the blocking mode.
 * read and write each cover the whole array they are given. close releases the descriptor and
 * resets it to -1, so open can run again.
 */
package com.cydaza.tty;

import android.util.Log;

public class TtyDevice {

    private String devicePath = null;
    private int baudRate = 0;

    /**
     * -1 means not open. isOpen and close treat only values above zero as open, while open will
     * try again when the value is zero or below.
     */
    private int fileDescriptor= -1;

    private boolean blocking = false;
    private boolean hardwareFlowControl = false;

    static {
        // If loading fails, the error is only logged and the class still loads; the first native
        // call would then throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("ttyjni");
        }
        catch(UnsatisfiedLinkError err) {
            Log.e("TtyDevice", "WARNING: Could not load libttyjni.so");
        }
    }

    private static native int nativeTtyOpen(String strPath, int flag);

    private static native int nativeTtyClose(int fileDescriptor);

    private static native int nativeTtyInit(int fileDescriptor,
                                            int baudrate,
                                            int databit,
                                            int stopbit,
                                            int parity,
                                            int vtime,
                                            int vmin, boolean hardwareFlowControl);

    private static native int nativeTtyUsbInit(int fileDescriptor,
                                               int vtime,
                                               int vmin);

    private static native int nativeTtyReadBlock(int fileDescriptor,
                                                 boolean isBlocking,
                                                 byte[] buffer,
                                                 int offset,
                                                 int length);

    private static native int nativeTtyWrite(int fileDescriptor,
                                             byte[] buffer,
                                             int offset,
                                             int length);


    public TtyDevice(String devicePath) {
        this.devicePath = devicePath;
    }

    /**
     * When already open, or when the path is null or empty, this returns the stored descriptor
     * without a native call. Otherwise it stores whatever the native open returns, negative
     * results included.
     */
    public int open(int flag) {
        if( fileDescriptor <= 0 && devicePath != null && devicePath.length() > 0 )
            fileDescriptor = TtyDevice.nativeTtyOpen(devicePath, flag);

        return fileDescriptor;
    }

    /**
     * Passes isBlocking false to the five-argument overload, which maps to vtime 0 and vmin 0, so
     * reads do not block.
     */
    public int configure(int baudrate,
                         int databit,
                         int stopbit,
                         int parity) {
        return configure(baudrate, databit, stopbit, parity, false);
    }

    /**
     * Reuses the hardware flow control setting from the last accepted full configure, which is
     * false until one has run.
     */
    public int configure(int baudrate,
                         int databit,
                         int stopbit,
                         int parity,
                         int vtime,
                         int vmin) {
        return configure(baudrate, databit, stopbit, parity, vtime, vmin, this.hardwareFlowControl);
    }

    public int configure(int baudrate,
                         int databit,
                         int stopbit,
                         int parity,
                         int vtime,
                         int vmin, boolean hardwareFlowControl) {
        int ret = -1;

        // Bad settings return -1 without touching the device: data bits must be 5 to 8, stop bits
        // 1 or 2, parity 0, 1 or 2, and baud, vtime and vmin must not be negative. For example,
        // databit 9 returns -1.
        if( baudrate >= 0 && vtime >= 0 && vmin >= 0 &&
            (databit == 5 || databit == 6 || databit == 7 || databit == 8) &&
            (stopbit == 1 || stopbit == 2) &&
            (parity == 1 || parity == 2 || parity == 0) ) {

            this.baudRate = baudrate;
            this.hardwareFlowControl = hardwareFlowControl;

            // Reads block only when both vtime and vmin are positive, so vtime 1 with vmin 0 gives
            // non-blocking reads. These fields change before the native init runs, so they keep
            // the new values even if init fails.
            if( vtime > 0 && vmin > 0 )
                this.blocking = true;
            else
                this.blocking = false;

            ret = nativeTtyInit(fileDescriptor, baudrate, databit, stopbit, parity, vtime, vmin, hardwareFlowControl);
        }

        return ret;
    }

    public int configure(int baudrate,
                         int databit,
                         int stopbit,
                         int parity,
                         boolean isBlocking) {

        // Blocking uses vtime 1 and vmin 10, which the full overload marks as blocking.
        // Non-blocking uses 0 and 0.
        if( isBlocking )
            return configure(baudrate, databit, stopbit, parity, 1, 10);

        return configure(baudrate, databit, stopbit, parity, 0, 0);
    }

    /**
     * Takes the blocking flag straight from the argument and sends the same vtime and vmin pairs
     * as the boolean configure, but sets no line settings.
     */
    public int initUsb(boolean isBlocking) {
        this.blocking = isBlocking;

        if( isBlocking )
        {
            return nativeTtyUsbInit(fileDescriptor, 1, 10);
        }
        return nativeTtyUsbInit(fileDescriptor, 0, 0);
    }

    public int read(byte[] buffer) {
        // Each read sends the current blocking flag along with the descriptor and returns the
        // native result unchanged.
        return nativeTtyReadBlock(fileDescriptor, this.blocking, buffer, 0, buffer.length);
    }

    public boolean isOpen() {
        if( fileDescriptor > 0 )
            return true;

        return false;
    }

    public int close() {
        int ret = -1;

        // Closing when not open returns -1 with no native call. The descriptor is reset even when
        // the native close reports an error.
        if( fileDescriptor > 0 ) {
            ret = TtyDevice.nativeTtyClose(fileDescriptor);

            fileDescriptor = -1;
        }

        return ret;
    }

    public int write(byte[] buffer) {
        return nativeTtyWrite(fileDescriptor, buffer, 0, buffer.length);
    }
}
