package com.landicorp.android.eptapi.device;

import android.text.TextUtils;

import com.landicorp.android.eptapi.dock.BTDocker;
import com.landicorp.android.eptapi.dock.DockPort;
import com.landicorp.android.eptapi.dock.WifiDocker;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步串口设备.
 * 
 */
public class UartDevice {
    /**
     * Each value is the code passed to open2, not the speed in bps. Codes do not follow
     * declaration order, for example BPS_38400 is 10.
     */
    public static enum BaudRate {
        /**
         * baudRate 1200
         */
        BPS_1200(1),
        /**
         * baudRate 2400
         */
        BPS_2400(2),
        /**
         * baudRate 4800
         */
        BPS_4800(3),
        /**
         * baudRate 9600
         */
        BPS_9600(4),
        /**
         * baudRate 19200
         */
        BPS_19200(7),
        /**
         * baudRate 57600
         */
        BPS_57600(8),
        /**
         * baudRate 115200
         */
        BPS_115200(9),
        /**
         * baudRate 38400
         */
        BPS_38400(10);

        private int value;

        BaudRate(int value) {
            this.value = value;
        }
    };

    /**
     * Parity
     * 
     */
    public static enum Parity {

        /**
         * even verify
         */
        EVEN('E'),

        /**
         * odd verify
         */
        ODD('O'),

        /**
         * no verify
         */
        NONE('N');

        /**
         * The character itself is passed to open2, widened to int.
         */
        private char value;

        Parity(char value) {
            this.value = value;
        }
    };

    /**
     * Data bit
     *
     */
    public static enum DataBit {

        DBS_7(7),
        DBS_8(8);

        private int value;

        DataBit(int value) {
            this.value = value;
        }
    };

    public static final int ERROR_NONE = 0;

    /**
     * A plain HashMap, so every access goes through synchronized (INSTANCES). Keys are names as
     * passed, so null and "" get separate instances even though both open DEVICE_NAME.
     */
    private static final Map<String, UartDevice> INSTANCES = new HashMap<String, UartDevice>();
    /**
     * the default device name.
     */
    public static final String DEVICE_NAME = "USB_CDC_ACM";
    private String deviceName;
    private IoChannel ioChannel;

    /**
     * An empty or null name falls back to DEVICE_NAME. The device always starts on the wired
     * serial channel until init is called again.
     */
    private UartDevice(String deviceName) {
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = DEVICE_NAME;
        }
        this.deviceName = deviceName;
        init(Channel.WIRED);
    }

    /**
     * get a UartDevice instance.
     * 
     * @param deviceName
     *            device name.
     * @return a UartDevice.
     */
    public static UartDevice getInstance(String deviceName) {
        synchronized (INSTANCES) {
            UartDevice device;
            if (INSTANCES.containsKey(deviceName)) {
                device = INSTANCES.get(deviceName);
            } else {
                device = new UartDevice(deviceName);
                INSTANCES.put(deviceName, device);
            }
            return device;
        }
    }

    /**
     * initial uart device.
     * 
     * @param channel
     *            Channel
     */
    public void init(Channel channel) {
        Precondition.checkNotNull(channel);
        // WIFI and BT go through a dock port. Every other Channel value uses the local serial
        // port.
        switch (channel) {
        case WIFI:
        case BT:
            ioChannel = DockChannel.create(channel, deviceName);
            break;
        default:
            ioChannel = SerialChannel.create(deviceName);
        }
    }

    /**
     * Open serial port device.
     * 
     * @param baudRate
     *            baudRate.
     * @param parity
     *            parity.
     * @param dataBit
     *            data bit.
     * @return 0 means open success, otherwise error code.
     */
    public int open(final BaudRate baudRate, final Parity parity, final DataBit dataBit) {
        Precondition.checkNotNull(baudRate);
        Precondition.checkNotNull(parity);
        Precondition.checkNotNull(dataBit);
        // The channel chosen by the latest init call receives the codes.
        return ioChannel.open2(baudRate.value, parity.value, dataBit.value);
    }

    /**
     * Write data to serial port device.
     * 
     * @param writeBytes
     *            the bytes be to written.
     * @param len
     *            the buffer len of bytes.
     * @return the result of the write.
     */
    public int write(byte[] writeBytes, int len) {
        Precondition.checkNotNull(writeBytes);
        // len is not checked against writeBytes.length here. The channel decides how much is sent.
        Precondition.checkArgument(len >= 0);
        return ioChannel.write2(writeBytes, len);
    }

    /**
     * Read data from serial port device blocking-wise.
     * 
     * @param readBytes
     *            buffer contains the read bytes.
     * @param len
     *            read parameter.
     * @return update size which was transfered if a update operation
     *         successfully accomplished.else -1
     */
    public int read(byte[] readBytes, int len) {
        Precondition.checkNotNull(readBytes);
        Precondition.checkArgument(len >= 0);
        return ioChannel.read2(readBytes, len);
    }

    /**
     * Read data from serial port device blocking-wise.
     * 
     * @param buffer
     *            buffer contains the read bytes
     * @param off
     *            the offset of the buffer
     * @param len
     *            the length of bytes you want to read
     * @param timeoutMs
     *            unit in milliseconds
     * @return update size which was transfered if a update operation
     *         successfully accomplished.else -1
     */
    public int read(byte[] buffer, int off, int len, int timeoutMs) {
        Precondition.checkNotNull(buffer);
        Precondition.checkArgument(off >= 0 && len >= 0);
        Precondition.checkArgument(timeoutMs >= 0);
        return ioChannel.readWithTimeout(buffer, off, len, timeoutMs);
    }

    /**
     * Clear the data in the serial port have been received.
     * 
     * @return true when operation success,false when operation failure.
     */
    public boolean clearRxBuffer() {
        return ioChannel.clearBuffer();
    }

    /**
     * Buffer is empty.
     * 
     * @return true when the data of buffer is empty,false on the contrary.
     */
    public boolean isRxEmpty() {
        return ioChannel.isBufferEmpty();
    }

    /**
     * Close serial port.
     */
    public int close() {
        return ioChannel.close2();
    }

    private interface IoChannel {

        /**
         * open device
         * 
         * @param baudRate
         *            baud rate
         * @param parity
         *            parity
         * @param dataBit
         *            data bit
         * @return 0 means success, otherwise error code
         */
        int open2(int baudRate, int parity, int dataBit);

        /**
         * close uart device
         * 
         * @return result code
         */
        int close2();

        /**
         * read
         * 
         * @param readBytes
         *            bytes read
         * @param len
         *            read parameter
         * @return read data size
         */
        int read2(byte[] readBytes, int len);

        int readWithTimeout(byte[] buffer, int off, int len, int timeoutMs);

        /**
         * write
         * 
         * @param writeBytes
         *            bytes write
         * @param len
         *            length
         * @return write data size
         */
        int write2(byte[] writeBytes, int len);

        /**
         * check whether the buffer is empty
         * 
         * @return boolean, true means empty; false means not
         */
        boolean isBufferEmpty();

        /**
         * clear buffer
         * 
         * @return boolean
         */
        boolean clearBuffer();
    }

    private static class DockChannel implements IoChannel {
        private DockPort dockPort;

        private DockChannel(DockPort dockPort) {
            this.dockPort = dockPort;
        }

        static DockChannel create(Channel channel, String deviceName) {
            DockPort port = channel == Channel.WIFI ? WifiDocker.getInstance().getDockPort(
                    deviceName) : BTDocker.getInstance().getDockPort(deviceName);
            return new DockChannel(port);
        }

        @Override
        public boolean clearBuffer() {
            return dockPort.clearBuffer() == 0;
        }

        @Override
        public int close2() {
            return dockPort.close();
        }

        @Override
        public boolean isBufferEmpty() {
            return dockPort.isBufferEmpty();
        }

        @Override
        public int open2(int baudRate, int parity, int dataBit) {
            return dockPort.open(baudRate, dataBit, parity);
        }

        @Override
        public int read2(byte[] readBytes, int len) {
            int ret = -1;
            BytesBuffer buffer = new BytesBuffer();
            int e = dockPort.read(readBytes.length, buffer, len);
            if (e != 0) {
                ret = -1;
            } else {
                byte[] data = buffer.getData();
                // Copies at most the array length, so extra bytes are dropped. For example, 300
                // bytes received into a 256-byte array returns 256.
                ret = Math.min(data.length, readBytes.length);
                System.arraycopy(data, 0, readBytes, 0, ret);
            }
            return ret;
        }

        @Override
        public int readWithTimeout(byte[] buffer, int off, int len, int timeoutMs) {
            int ret = -1;
            BytesBuffer bb = new BytesBuffer();
            int e = dockPort.read(len, bb, timeoutMs);
            if (e != 0) {
                ret = -1;
            } else {
                byte[] data = bb.getData();
                // The copy is capped at len, but off + ret must still fit in buffer, or arraycopy
                // throws IndexOutOfBoundsException.
                ret = Math.min(data.length, len);
                System.arraycopy(data, 0, buffer, off, ret);
            }
            return ret;
        }

        @Override
        public int write2(byte[] writeBytes, int len) {
            // Only the first len bytes are sent, as over the wired port, and their count returned.
            byte[] data = Arrays.copyOf(writeBytes, Math.min(len, writeBytes.length));
            int e = dockPort.write(data, len);
            return e == 0 ? data.length : -1;
        }

    }

    private static class SerialChannel implements IoChannel {

        private SerialPort serialPort;

        private SerialChannel(String deviceName) {
            serialPort = new SerialPort(deviceName);
        }

        static SerialChannel create(String deviceName) {
            return new SerialChannel(deviceName);
        }

        @Override
        public boolean clearBuffer() {
            return serialPort.clearInputBuffer() == 0;
        }

        @Override
        public int close2() {
            return serialPort.close();
        }

        @Override
        public boolean isBufferEmpty() {
            return serialPort.isBufferEmpty(true);
        }

        @Override
        public int open2(int baudRate, int parity, int dataBit) {
            // The port is configured only if open returned 0. The return value is whichever of the
            // two steps ran last.
            int ret = serialPort.open();
            if (ret == 0) {
                ret = serialPort.init(baudRate, parity, dataBit);
            }
            return ret;
        }

        @Override
        public int read2(byte[] readBytes, int len) {
            return serialPort.read(readBytes, len);
        }

        @Override
        public int readWithTimeout(byte[] buffer, int off, int len, int timeoutMs) {
            return serialPort.read(buffer, off, len, timeoutMs);
        }

        @Override
        public int write2(byte[] writeBytes, int len) {
            return serialPort.write(writeBytes, len);
        }
    }
}
