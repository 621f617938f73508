/*
 * Each method builds an Invoker, optionally overriding writeParams and readResult, and calls
 * invoke with its request code; invoke writes the port name, then the parameters, sends the
 * request, reads the status int and runs readResult only when that status is 0. Results other than
 * the status come back through one-element arrays set inside readResult, so a failed call leaves
 * their initial value.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * The terminal's wired serial port, through the device service. Making one does no I/O. Each
 * request carries the port name (GBK) first; each reply is a status int and its payload.
 */
class SerialPort {
    static final Logger logger = Logger.getLogger(SerialPort.class);
    static final int ERROR_FAIL = 1;

    private final String deviceName;
    private final String packageName = MasterController.getInstance().getDefaultAppName();
    private final MasterController mMCtl = MasterController.getInstance();

    SerialPort(String deviceName) {
        this.deviceName = deviceName;
    }

    int open() {
        // Returns the service's status, 0 on success; ERROR_FAIL when the reply was empty or the
        // request threw.
        return new Invoker().invoke(0x1101);
    }

    int close() {
        return new Invoker().invoke(0x1102);
    }

    /** baudRate: a BPS code; parity: 'N', 'E' or 'O'; dataBit: 7 or 8. */
    int init(final int baudRate, final int parity, final int dataBit) {
        return new Invoker() {
            @Override
            void writeParams(Parcel p) {
                p.writeInt(baudRate);
                p.writeInt(parity);
                p.writeInt(dataBit);
            }
        }.invoke(0x1103);
    }

    /** Returns the number of bytes written, or -1. */
    int write(final byte[] data, final int len) {
        final int[] written = {-1};
        new Invoker() {
            @Override
            void writeParams(Parcel p) {
                // The count is clamped to the array: write with a 10-byte array and len 20 sends
                // all 10 bytes.
                p.writeByteArray(data, 0, Math.min(len, data.length));
            }

            @Override
            void readResult(Parcel p) {
                // Stays -1 when the status is not 0, since readResult runs only on success.
                written[0] = p.readInt();
            }
        }.invoke(0x1104);
        return written[0];
    }

    /** Reads what has arrived, at most len bytes, without waiting. */
    int read(byte[] buffer, int len) {
        return read(buffer, 0, len, 0);
    }

    /** Waits at most timeoutMs for data; returns the number of bytes read, or -1. */
    int read(final byte[] buffer, final int off, final int len, final int timeoutMs) {
        final int[] count = {-1};
        new Invoker() {
            @Override
            void writeParams(Parcel p) {
                // Never asks for more than fits after off: a 64-byte buffer with off 60 and len 16
                // asks for 4 bytes.
                p.writeInt(Math.min(len, buffer.length - off));
                p.writeInt(timeoutMs);
            }

            @Override
            void readResult(Parcel p) {
                byte[] data = p.createByteArray();
                // Copies what the service returned, which may be fewer bytes than asked; an empty
                // array gives a count of 0, not -1.
                System.arraycopy(data, 0, buffer, off, data.length);
                count[0] = data.length;
            }
        }.invoke(0x1105);
        return count[0];
    }

    int clearInputBuffer() {
        return new Invoker().invoke(0x1106);
    }

    /** input: the receive buffer, else the send buffer. A failed query counts as empty. */
    boolean isBufferEmpty(final boolean input) {
        final boolean[] empty = {true};
        new Invoker() {
            @Override
            void writeParams(Parcel p) {
                // The flag travels as an int, 1 for the receive buffer and 0 for the send buffer.
                p.writeInt(input ? 1 : 0);
            }

            @Override
            void readResult(Parcel p) {
                empty[0] = p.readInt() != 0;
            }
        }.invoke(0x1107);
        return empty[0];
    }

    private class Invoker {
        final int invoke(int requestCode) {
            Parcel p = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The port name always goes first, so whatever a writeParams override writes
                // follows it.
                p.writeByteArray(StringUtil.getGBK(deviceName));
                writeParams(p);
                mMCtl.request(packageName, requestCode, p, reply);
                // An empty reply has no status to read, so it is reported as ERROR_FAIL.
                if (reply.dataAvail() == 0) {
                    logger.error("# Invoker | reply data error!");
                    return ERROR_FAIL;
                }
                int res = reply.readInt();
                if (res == 0) {
                    readResult(reply);
                }
                return res;
            } catch (RequestException e) {
                e.printStackTrace();
                return ERROR_FAIL;
            } finally {
                // Both parcels are taken from the Parcel pool and returned to it on every path,
                // the early returns included.
                p.recycle();
                reply.recycle();
            }
        }

        void writeParams(Parcel p) {
        }

        void readResult(Parcel p) {
        }
    }
}
