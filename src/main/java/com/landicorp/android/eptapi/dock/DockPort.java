/*
 * Drives one serial port on a dock by sending numbered commands through DockRequest: 256 opens,
 * 257 closes, 258 writes, 259 reads, 260 asks whether the buffer is empty, 261 clears it and 262
 * changes its settings. Each call sends the port name as GBK bytes followed by its own arguments,
 * and returns the service's result code or ERROR_FAIL. The isOpen flag is set by open and cleared
 * by a successful close. Every other operation checks that flag and sends nothing while the port
 * is closed, so open has to come first.
 */
package com.landicorp.android.eptapi.dock;

import android.os.Parcel;

import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

public class DockPort
{
    /**
     * Result codes returned by the int methods below; ERROR_NONE and ERROR_FAIL equal the 0 and 1
     * that DockRequest.interact itself returns for success and for local failures.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_FAIL = 1;
    public static final int ERROR_DEVICE_USED = 137;
    public static final int ERROR_TIMEOUT = 138;
    public static final int ERROR_PARAM = 139;
    public static final int ERROR_DEVICE_DISABLE = 141;
    public static final int ERROR_INIT = 176;
    public static final int ERROR_COMM = 177;
    public static final int ERROR_SERVER_NOT_EXIST = 165;
    public static final int ERROR_STATUS_ERROR = 167;
    public static final int PAR_NONE = 78;
    public static final int PAR_EVEN = 69;
    public static final int PAR_ODD = 79;
    public static final int DBS_8 = 8;
    public static final int DBS_7 = 7;
    /**
     * Baud-rate codes are passed to open and updateConfig as they are, not as rates. They are not
     * in rate order: BPS_38400 is 10 while BPS_115200 is 9.
     */
    public static final int BPS_1200 = 1;
    public static final int BPS_2400 = 2;
    public static final int BPS_4800 = 3;
    public static final int BPS_9600 = 4;
    public static final int BPS_19200 = 7;
    public static final int BPS_57600 = 8;
    public static final int BPS_115200 = 9;
    public static final int BPS_38400 = 10;
    static final Logger logger = Logger.getLogger(DockPort.class);
    private String packageName;
    private String dockerName;
    private String portName;
    /**
     * Volatile so that an open or close on one thread is seen by the others. WifiDocker hands out
     * one cached DockPort per package, docker and port name, so every caller of that port shares
     * this flag.
     */
    private volatile boolean isOpen;
    private MasterController mMCtl = MasterController.getInstance();

    /**
     * Package-private because instances are created and cached by WifiDocker.getDockPort.
     */
    DockPort(String packageName, String dockerName, String portName)
    {
        this.packageName = packageName;
        this.dockerName = dockerName;
        this.portName = portName;
    }

    public int clearBuffer()
    {
        if (!isOpen) {
            return ERROR_FAIL;
        }
        return new DockRequest(packageName, dockerName)
        {
            @Override
            protected void writeRequest(Parcel data)
            {
                data.writeByteArray(StringUtil.getGBK(portName));
            }
        }.interact(261);
    }

    public int close()
    {
        if (!isOpen) {
            return ERROR_FAIL;
        }
        int result = new DockRequest(packageName, dockerName)
        {
            @Override
            protected void writeRequest(Parcel data)
            {
                data.writeByteArray(StringUtil.getGBK(portName));
            }
        }.interact(257);

        // If the service refuses the close, the port stays marked open so that close can be tried
        // again.
        if (result == 0) {
            isOpen = false;
        }
        return result;
    }

    public boolean isBufferEmpty()
    {
        if (isOpen)
        {
            final IntegerBuffer buffer = new IntegerBuffer();
            int result = new DockRequest(packageName, dockerName)
            {
                @Override
                protected void writeRequest(Parcel data)
                {
                    data.writeByteArray(StringUtil.getGBK(portName));
                }

                @Override
                protected void readReply(Parcel data)
                {
                    buffer.setData(data.readInt());
                }
            }.interact(260);

            // The method returns false only when the port is open, the query succeeds and the
            // service reports 0. A closed port or a failed query is reported as empty (true).
            if ((result == 0) && (buffer.getData() == 0)) {
                return false;
            }
        }
        return true;
    }

    public int open(final int baudRate, final int dataBits, final int parity)
    {
        int result = new DockRequest(packageName, dockerName)
        {
            @Override
            protected void writeRequest(Parcel data)
            {
                data.writeByteArray(StringUtil.getGBK(portName));
                data.writeInt(baudRate);
                data.writeInt(dataBits);
                data.writeInt(parity);
            }
        }.interact(256);
        // Any nonzero code leaves the port marked closed, even if it was open before this call.
        isOpen = (result == 0);
        return result;
    }

    public int read(final int expectedLen, final BytesBuffer buffer, final int timeout)
    {
        // Arguments are checked before the open state, so a negative length or timeout is rejected
        // even on a closed port.
        Precondition.checkArgument(expectedLen >= 0, "expectedLen can't be negative!");
        Precondition.checkArgument(timeout >= 0, "timeout can't be negative!");
        if (isOpen) {
            return new DockRequest(packageName, dockerName)
            {
                @Override
                protected void writeRequest(Parcel data)
                {
                    data.writeByteArray(StringUtil.getGBK(portName));
                    data.writeInt(expectedLen);
                    data.writeInt(timeout);
                }

                @Override
                protected void readReply(Parcel reply)
                {
                    // readReply runs only when the result code is 0. The bytes are taken only if
                    // data remains, and a null buffer still lets the read finish and return its
                    // code.
                    if ((buffer != null) && (reply.dataAvail() > 0)) {
                        buffer.setData(reply.createByteArray());
                    }
                }
            }.interact(259);
        }
        return ERROR_FAIL;
    }

    /**
     * Uses the same payload layout as open but is sent as 262, only while the port is open, and it
     * leaves isOpen unchanged.
     */
    public int updateConfig(final int baudRate, final int dataBits, final int parity)
    {
        if (!isOpen) {
            return ERROR_FAIL;
        }
        return new DockRequest(packageName, dockerName)
        {
            @Override
            protected void writeRequest(Parcel data)
            {
                data.writeByteArray(StringUtil.getGBK(portName));
                data.writeInt(baudRate);
                data.writeInt(dataBits);
                data.writeInt(parity);
            }
        }.interact(262);
    }

    public int write(final byte[] data, final int timeout)
    {
        Precondition.checkArgument(timeout >= 0, "timeout can't be negative!");
        if (isOpen) {
            return new DockRequest(packageName, dockerName)
            {
                @Override
                protected void writeRequest(Parcel request)
                {
                    request.writeByteArray(StringUtil.getGBK(portName));
                    // The payload follows the port name as a length-prefixed byte array, and the
                    // timeout comes after it.
                    request.writeByteArray(data);
                    request.writeInt(timeout);
                }
            }.interact(258);
        }
        return ERROR_FAIL;
    }
}
