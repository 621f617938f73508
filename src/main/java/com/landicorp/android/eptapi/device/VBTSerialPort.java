/*
 * Drives a named serial port through the MasterController service, using the default app name.
 * Each call builds an Invoker that writes the GBK bytes of the device name first, then the call's
 * arguments. It sends them under a request code from 4865 to 4871 and returns the status int from
 * the reply. The isOpen flag becomes true only when open returns 0 and false after a failed open
 * or a successful close. When the flag is false, write, read, close and clearBuffer return
 * ERROR_HANDLE and isBufferEmpty returns true, all without contacting the service. open and
 * getBaseState do not check the flag.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class VBTSerialPort {
    public static final int BPS_115200 = 9;
    public static final int BPS_1200 = 1;
    public static final int BPS_14400 = 5;
    public static final int BPS_19200 = 7;
    public static final int BPS_2400 = 2;
    public static final int BPS_28800 = 6;
    public static final int BPS_38400 = 10;
    public static final int BPS_4800 = 3;
    public static final int BPS_57600 = 8;
    public static final int BPS_9600 = 4;
    public static final int BTBASE_COMM_OCCUPIED = 263;
    public static final int BTBASE_CONNECTED = 0;
    public static final int BTBASE_CONNECT_FAIL = 259;
    public static final int BTBASE_DISCONNECT = 258;
    public static final int BTBASE_DISENABLE = 256;
    public static final int BTBASE_ERROR_PARAM = 261;
    public static final int BTBASE_SET_FAIL = 260;
    public static final int BTBASE_UNAVAILABLE = 153;
    public static final int BTBASE_UNPAIRED = 257;
    public static final int DBS_7 = 7;
    public static final int DBS_8 = 8;
    public static final int ERROR_ABNORMAL = 141;
    public static final int ERROR_DEVICE_DISABLE = 32;
    public static final int ERROR_FAIL = 2;
    public static final int ERROR_HANDLE = 139;
    public static final int ERROR_NONE = 0;
    public static final int ERROR_UNKNOWN = 1;
    public static final int ERROR_UNSUPPORT = 254;
    public static final int PAR_EVEN = 69;
    public static final int PAR_NONE = 78;
    public static final int PAR_ODD = 79;
    static final Logger logger = Logger.getLogger(VBTSerialPort.class);
    private MasterController mMCtl = MasterController.getInstance();
    private String packageName = MasterController.getInstance().getDefaultAppName();
    /**
     * The flag is volatile, so a port opened on one thread is seen as open by calls from another
     * thread.
     */
    private volatile boolean isOpen;
    private String deviceName;

    abstract class Invoker {
        public final int send(int requestCode) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The device name comes before the arguments in every request, so each writeArgs
                // only appends to it.
                data.writeByteArray(StringUtil.getGBK(VBTSerialPort.this.deviceName));
                writeArgs(data);
                VBTSerialPort.this.mMCtl.request(VBTSerialPort.this.packageName, requestCode, data, reply);
                // An empty reply is turned into ERROR_FAIL before any read, so readReply never
                // runs on a reply that has no status.
                if (reply.dataAvail() == 0) {
                    VBTSerialPort.logger.error("# RemoteInvoker | reply data error!");
                    return ERROR_FAIL;
                }
                int retVal = reply.readInt();
                readReply(reply);
                return retVal;
            } catch (RequestException e) {
                ThrowableExtension.printStackTrace(e);
                return ERROR_FAIL;
            } finally {
                data.recycle();
                reply.recycle();
            }
        }

        protected void writeArgs(Parcel data) {
        }

        protected void readReply(Parcel reply) {
        }
    }

    public VBTSerialPort(String port) {
        this.deviceName = port;
    }

    /**
     * The three values are sent in this order as given; no range check is made here.
     */
    public int open(int bps, int dbs, int checkType) {
        int result = new Invoker() {
            protected void writeArgs(Parcel data) {
                data.writeInt(bps);
                data.writeInt(dbs);
                data.writeInt(checkType);
            }
        }.send(4865);
        // Any nonzero status leaves the port marked closed, even if an earlier open had succeeded.
        this.isOpen = result == 0;
        return result;
    }

    public int write(byte[] sendData, int timeout) {
        // The timeout is checked before isOpen, so a negative timeout fails even on a closed port.
        Precondition.checkArgument(timeout >= 0, "timeout can't be negative!");
        if (this.isOpen) {
            return new Invoker() {
                protected void writeArgs(Parcel data) {
                    // The service reads the fields in this order: timeout, the array, then its
                    // length.
                    data.writeInt(timeout);
                    data.writeByteArray(sendData);
                    data.writeInt(sendData.length);
                }

                protected void readReply(Parcel reply) {
                }
            }.send(4867);
        }
        return ERROR_HANDLE;
    }

    public int read(int expectedLen, final BytesBuffer revData, int ms) {
        Precondition.checkArgument(expectedLen >= 0, "expectedLen can't be negative!");
        Precondition.checkArgument(ms >= 0, "timeout can't be negative!");
        if (this.isOpen) {
            return new Invoker() {
                protected void writeArgs(Parcel data) {
                    // The request carries the expected length, a zero and the timeout, in that
                    // order.
                    data.writeInt(expectedLen);
                    data.writeInt(0);
                    data.writeInt(ms);
                }

                protected void readReply(Parcel reply) {
                    // The received bytes follow the status as one array. revData is set only when
                    // send gets as far as readReply, so an empty reply or a RequestException
                    // leaves it untouched.
                    revData.setData(reply.createByteArray());
                }
            }.send(4868);
        }
        return ERROR_HANDLE;
    }

    public int close() {
        if (this.isOpen) {
            int result = new Invoker() {
                protected void writeArgs(Parcel data) {
                }
            }.send(4866);
            // Only a 0 status marks the port closed; after a failure the port stays marked open,
            // so close can be called again.
            if (result == 0) {
                this.isOpen = false;
            }
            return result;
        }
        return ERROR_HANDLE;
    }

    public int clearBuffer() {
        if (this.isOpen) {
            return new Invoker() {
                protected void writeArgs(Parcel data) {
                }
            }.send(4870);
        }
        return ERROR_HANDLE;
    }

    public boolean isBufferEmpty() {
        // The port reports false only when both the status and the reported state are 0. For
        // example, status 0 with state 1 gives true, and status 2 also gives true, so any failure
        // looks like an empty buffer.
        if (this.isOpen) {
            final IntegerBuffer emptyState = new IntegerBuffer();
            // a reported state of 0 means the buffer still holds data
            if (new Invoker() {
                protected void writeArgs(Parcel data) {
                }

                protected void readReply(Parcel reply) {
                    emptyState.setData(reply.readInt());
                }
            }.send(4869) == 0 && emptyState.getData() == 0) {
                return false;
            }
            return true;
        }
        return true;
    }

    public int getBaseState() {
        // This request does not check isOpen, so the base state can be queried before the port is
        // opened.
        final IntegerBuffer iStatus = new IntegerBuffer();
        int retVal = new Invoker() {
            protected void writeArgs(Parcel data) {
            }

            protected void readReply(Parcel reply) {
                iStatus.setData(reply.readInt());
            }
        }.send(4871);
        // The result can be either of two things: on success the base state itself (for example
        // BTBASE_CONNECTED, which is 0, or BTBASE_UNPAIRED, 257), otherwise the nonzero status.
        // Callers can tell them apart only by value.
        return retVal == 0 ? iStatus.getData() : retVal;
    }
}
