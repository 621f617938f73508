/*
 * Forwards USB HID open, close, write and mode requests to the MasterController service as
 * numbered requests, keeping one object per app name. Each public method builds an anonymous
 * Invoker that writes its arguments into a Parcel, sends them under the object's app name, then
 * reads the status int and any fields that follow it. The status from the reply is returned as is,
 * except that a RequestException becomes ERROR_FAIL. The INSTANCES map is shared by every caller
 * and is only touched inside blocks synchronized on it.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.HashMap;
import java.util.Map;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class UsbHidDevice {
    public static final int ERROR_DEVICE = 141;
    public static final int ERROR_FAIL = 1;
    public static final int ERROR_HANDLE = 140;
    public static final int ERROR_NONE = 0;
    public static final int ERROR_PARAM = 139;
    public static final int ERROR_TIMEOUT = 138;
    /**
     * Maps an app name to its single instance; HashMap itself is not thread-safe, so lookup and
     * insert happen under a lock on this map.
     */
    private static final Map<String, UsbHidDevice> INSTANCES = new HashMap<>();
    private MasterController mMCtl = MasterController.getInstance();
    private String packageName;

    abstract class Invoker {
        /**
         * Each call obtains fresh parcels, so one Invoker can be sent again; the order is
         * writeArgs, request, status, then readReply.
         */
        public final int send(int requestCode) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                writeArgs(data);
                UsbHidDevice.this.mMCtl.request(UsbHidDevice.this.packageName, requestCode, data, reply);
                // The status is read first, so readReply starts at the field that follows it in
                // the reply.
                int retVal = reply.readInt();
                readReply(reply);
                return retVal;
            } catch (RequestException e) {
                ThrowableExtension.printStackTrace(e);
                // A failed request reports ERROR_FAIL. Both parcels are
                // recycled in finally on every path.
                return ERROR_FAIL;
            } finally {
                data.recycle();
                reply.recycle();
            }
        }

        /**
         * Both hooks do nothing by default, and subclasses override only the side they use; open
         * and close read no reply fields, for example.
         */
        protected void writeArgs(Parcel data) {
        }

        protected void readReply(Parcel reply) {
        }
    }

    public enum ModeType {
        HID_SEND_MODE(1);
        
        /**
         * This int, not the enum ordinal, is what setMode puts in the parcel.
         */
        final int value;

        private ModeType(int value) {
            this.value = value;
        }
    }

    public enum ModeValue {
        CHINESE_MODE_ORIGIN(0),
        CHINESE_MODE_TO_CODEPAGE(3),
        CHINESE_MODE_DISABLE(4),
        CHINESE_MODE_TO_UNICODE(5);
        
        final int value;

        private ModeValue(int value) {
            this.value = value;
        }
    }

    public static UsbHidDevice getInstance() {
        // Uses the MasterController's default app name, so this returns the same object as
        // getInstance called with that name.
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    public static UsbHidDevice getInstance(String appName) {
        UsbHidDevice instance;
        // The name is checked before the lock is taken and before any map access.
        Precondition.checkNotEmpty(appName);
        synchronized (INSTANCES) {
            // Check and insert share one lock, so two threads asking for the same name get the
            // same object.
            if (INSTANCES.containsKey(appName)) {
                instance = INSTANCES.get(appName);
            } else {
                instance = new UsbHidDevice(appName);
                INSTANCES.put(appName, instance);
            }
        }
        return instance;
    }

    private UsbHidDevice(String packageName) {
        this.packageName = packageName;
    }

    /**
     * The timeout is the only argument and is sent under request code 5633 without the range check
     * that write applies.
     */
    public int open(int timeout) {
        return new Invoker() {
            protected void writeArgs(Parcel data) {
                data.writeInt(timeout);
            }
        }.send(5633);
    }

    public int close() {
        return new Invoker() {
            protected void writeArgs(Parcel data) {
            }
        }.send(5634);
    }

    /**
     * sendData and nSendData must not be null, and timeout must not be negative. nSendData receives
     * the int that follows the status in the reply.
     */
    public int write(byte[] sendData, IntegerBuffer nSendData, int timeout) {
        // The checks run before any parcel is built, so bad arguments never reach the service.
        Precondition.checkNotNull(sendData);
        Precondition.checkNotNull(nSendData);
        Precondition.checkArgument(timeout >= 0);
        return new Invoker() {
            protected void writeArgs(Parcel data) {
                // The service reads the fields in this order: a length, the array, the length
                // again, a zero and the timeout. For a 3-byte array, the fields after the array
                // are 3, 0 and the timeout.
                data.writeInt(sendData.length);
                data.writeByteArray(sendData);
                data.writeInt(sendData.length);
                data.writeInt(0);
                data.writeInt(timeout);
            }

            protected void readReply(Parcel data) {
                // This runs only after a reply arrives and its status is read, so nSendData stays
                // unchanged when a RequestException is thrown.
                nSendData.setData(data.readInt());
            }
        }.send(5635);
    }

    public int setMode(ModeType modeType, ModeValue modeValue) {
        Precondition.checkNotNull(modeType);
        Precondition.checkNotNull(modeValue);
        return new Invoker() {
            protected void writeArgs(Parcel data) {
                // The type goes first, then the value; HID_SEND_MODE with CHINESE_MODE_TO_UNICODE
                // sends 1 and then 5.
                data.writeInt(modeType.value);
                data.writeInt(modeValue.value);
            }
        }.send(5636);
    }

    private static void removeInstance(String appName) {
        synchronized (INSTANCES) {
            if (INSTANCES.containsKey(appName)) {
                INSTANCES.remove(appName);
            }
        }
    }
}
