package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.HashMap;
import java.util.Map;

/**
 * Classes of synchronous serial device.
 * 
 * 
 */
public class UsbCdcDevice {

    public static final int ERROR_NONE = 0;
    /**
     * Failure.
     */
    public static final int ERROR_FAIL = 1;
    public static final int ERROR_TIMEOUT = 138;
    public static final int ERROR_PARAM = 139;
    public static final int ERROR_HANDLE = 140;
    public static final int ERROR_DEVICE = 141;

    /**
     * One instance per package name, guarded by synchronized (INSTANCES) since HashMap is not
     * thread-safe.
     */
    private static final Map<String, UsbCdcDevice> INSTANCES = new HashMap<String, UsbCdcDevice>();

    private MasterController mMCtl = MasterController.getInstance();

    private String packageName;

    /**
     * get a UsbCdcDevice instance with the default package name.
     * 
     * @return a UsbCdcDevice instance
     */
    public static UsbCdcDevice getInstance() {
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    /**
     * get a UsbCdcDevice instance with specified package name.
     * 
     * @param packageName
     *            package name
     * @return a UsbCdcDevice instance
     */
    public static UsbCdcDevice getInstance(String packageName) {
        Precondition.checkNotEmpty(packageName);
        synchronized (INSTANCES) {
            UsbCdcDevice instance = null;
            if (INSTANCES.containsKey(packageName)) {
                instance = INSTANCES.get(packageName);
            } else {
                instance = new UsbCdcDevice(packageName);
                INSTANCES.put(packageName, instance);
            }
            return instance;
        }
    }

    private static void removeInstance(String packageName) {
        synchronized (INSTANCES) {
            if (INSTANCES.containsKey(packageName)) {
                INSTANCES.remove(packageName);
            }
        }
    }

    private UsbCdcDevice(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Open device.
     * 
     * @param baudrate
     *            is int type, the baud rate.
     * @return integer value:0 means success,othrewise means error.
     */
    public int open(final int baudrate) {
        UsbCdcInvoker invoker = new UsbCdcInvoker() {

            @Override
            protected void writeParams(Parcel request) {
                request.writeInt(baudrate);
            }

        };
        // Returns the service's status word, or ERROR_FAIL when the request throws.
        return invoker.invoke(5643);
    }

    /**
     * Close device.
     * 
     * @return integer value:0 means success,otherwise means error.
     */
    public int close() {
        UsbCdcInvoker invoker = new UsbCdcInvoker() {
        };
        return invoker.invoke(5644);
    }

    /**
     * Write data through serial port or other interfaces.
     * 
     * @param data
     *            is a byte array type,the send data.
     * @param actualLength
     *            output the exact length that transfered successfully.
     * @param timeoutMs
     *            is an integer value,timeout(ms)
     * @return integer value type:0 means success,otherwise means error.
     */
    public int write(final byte[] data, final IntegerBuffer actualLength, final int timeoutMs) {
        Precondition.checkNotNull(data);
        Precondition.checkNotNull(actualLength);
        UsbCdcInvoker invoker = new UsbCdcInvoker() {

            @Override
            protected void writeParams(Parcel request) {
                // The timeout is written before the data. This order must match what the service
                // reads.
                request.writeInt(timeoutMs);
                request.writeByteArray(data);
            }

            @Override
            protected void readReply(Parcel reply) {
                actualLength.setData(reply.readInt());
            }

        };
        return invoker.invoke(5645);

    }

    /**
     * Read data through serial port or other interfaces.
     * 
     * @param length
     *            is a integer value type,the data length to be read.
     * @param bytesBuffer
     *            receives the data that read.
     * @param timeoutMs
     *            is an integer value type,timeout(ms).
     * @return an integer value type,0 means success,otherwise means error.
     */
    public int read(final int length, final BytesBuffer bytesBuffer, final int timeoutMs) {
        Precondition.checkNotNull(bytesBuffer);
        // length is sent unchecked. The service decides what a zero or negative length does.
        Precondition.checkArgument(timeoutMs >= 0);
        UsbCdcInvoker invoker = new UsbCdcInvoker() {

            @Override
            protected void writeParams(Parcel request) {
                request.writeInt(timeoutMs);
                request.writeInt(length);
            }

            @Override
            protected void readReply(Parcel reply) {
                // Reads the payload whatever the status was, so a failed read may still replace
                // bytesBuffer's data.
                bytesBuffer.setData(reply.createByteArray());
            }

        };
        return invoker.invoke(5646);
    }

    /**
     * determine if buffer which used for reading data from serial port or other
     * interface is empty.
     * 
     * @param output
     *            receives the empty state.
     * @return an integer value type,0 means success,otherwise means error.
     */
    public int ifRxEmpty(final IntegerBuffer output) {
        Precondition.checkNotNull(output);
        UsbCdcInvoker invoker = new UsbCdcInvoker() {

            @Override
            protected void readReply(Parcel reply) {
                output.setData(reply.readInt());
            }

        };
        return invoker.invoke(5648);
    }

    /**
     * Clear the buffer used to read data from serial or other interfaces.
     * 
     * @return an integer value type,0 means success,otherwise means failed.
     */
    public int clearRx() {
        UsbCdcInvoker invoker = new UsbCdcInvoker() {
        };
        return invoker.invoke(5647);
    }

    abstract class UsbCdcInvoker {
        protected void writeParams(Parcel request) {
        }

        protected void readReply(Parcel reply) {
        }

        /**
         * The first reply int is returned as the status. readReply runs after it even when that
         * status is non-zero, unlike SignPanel's RemoteInvoker.
         */
        public final int invoke(int requestCode) {
            Parcel request = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            int ret = ERROR_FAIL;
            try {
                writeParams(request);
                mMCtl.request(packageName, requestCode, request, reply);
                ret = reply.readInt();
                readReply(reply);
            } catch (RequestException e) {
                e.printStackTrace();
                // The finally block still recycles both parcels before ERROR_FAIL is returned.
                return ERROR_FAIL;
            } finally {
                request.recycle();
                reply.recycle();
            }
            return ret;
        }

    }
}
