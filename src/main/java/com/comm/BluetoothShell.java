/*
 * Opens an RFCOMM connection to the Bluetooth device at the given MAC address and exchanges byte
 * frames with it through an inner helper object. The constructor stores the socket and its streams
 * in static fields and then creates the helper, whose constructor moves state to 3. send, receive
 * and receiveAsync do nothing unless state is 3, and each copies the helper into activeThread
 * under the object's lock before using it. Frames read by receive land in the shared recvBuffer
 * and come back in a map. disconnect resets state to 0 and closes the streams and the socket.
 */
package com.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.UUID;

public class BluetoothShell {
    public static boolean sConnected = false;
    private static BluetoothDevice remoteDevice = null;
    /**
     * This field is static, so every instance shares one socket and one pair of streams, and a
     * later constructor call replaces them for all instances.
     */
    public static BluetoothSocket socket = null;
    private static OutputStream outStream = null;
    private static InputStream inStream = null;
    public static UUID sppUuid = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Set from thread under the lock by send, receive and receiveAsync. readFrame reads through
     * this field rather than its own instance, so it must be assigned before readFrame runs.
     */
    SocketThread activeThread;
    public boolean connected = false;
    public boolean ready = false;
    BluetoothAdapter bluetoothAdapter = null;
    /**
     * This 5 KB buffer is reused by every receive call. The map that receive returns holds this
     * same array, so the next receive overwrites data that a caller may still hold.
     */
    byte[] recvBuffer = new byte[5 * 1024];
    /**
     * The value is 0 after the constructor finds a device or after closeStreams, and 3 once the
     * helper exists. The I/O methods require 3.
     */
    private int state;

    /**
     * run() is not overridden, so start() launches a thread that ends at once, and all I/O happens
     * on the caller's thread. The constructor ignores its argument and only sets the outer state
     * to 3.
     */
    private class SocketThread extends Thread {
        public SocketThread(BluetoothSocket bluetoothSocket) {
            state = 3;
        }

        public void cancel() {
        }

        /**
         * Reads only what is already buffered, so it never waits. It returns -1 with no input
         * stream and 0 when nothing is available. Otherwise it returns the count from one read
         * call, which can be smaller than what is available if buffer is shorter.
         */
        public int readAvailable(byte[] buffer) throws IOException {
            int i = 0;

            if (inStream == null) return -1;
            if (inStream.available() > 0) {
                Log.w("ComShell", "in read 0");
                i += inStream.read(buffer);
            }
            return i;
        }

        /**
         * Reads one frame within timeout: first the header, then a body whose size is the header's
         * length field plus one, and copies both into buffer back to back. For example, bytes 9
         * and 10 equal to 0x05 and 0x01 give 0x0105 = 261, so 262 body bytes are requested and at
         * most 273 are returned. A short header returns 0, and a short body returns the header
         * plus whatever body arrived.
         */
        public int readFrame(byte[] buffer, int timeout)
                throws IOException {
            byte[] recvDataBuff = new byte[5 * 1024];
            int allLen = 0;
            int headerLen = 0;
            int bodyLen = 0;
            int len = 0;
            int b1, b2;

            if (inStream == null) {
                return -1;
            }
            // 11-byte header; bytes 9 and 10 hold the body length (low byte first)
            headerLen = activeThread.readFully(recvDataBuff, 11, timeout);
            if (headerLen == 11) {
                b1 = recvDataBuff[10];
                // Java bytes are signed, so adding 256 turns, for example, -1 into 255 and keeps
                // the length unsigned.
                if (b1 < 0)
                    b1 = b1 + 256;
                b1 = b1 * 256;

                b2 = recvDataBuff[9];
                if (b2 < 0)
                    b2 = b2 + 256;
                b1 = b1 + b2;
                len = b1 + 1;
                // Throws rather than copying part of the frame when the body would overflow the
                // scratch array or would not fit in buffer after the header.
                if (len > recvDataBuff.length || len > buffer.length - headerLen) {
                    Log.w("ComShell", "In read frame length too large:" + len);
                    throw new IOException("Frame length exceeds buffer size: " + len);
                }

                System.arraycopy(recvDataBuff, 0, buffer, 0, headerLen);
                bodyLen = activeThread.readFully(recvDataBuff, len, timeout);
                System.arraycopy(recvDataBuff, 0, buffer, headerLen, bodyLen);
                allLen = headerLen + bodyLen;
            }
            Log.w("ComShell", "In read alllen is:" + (bodyLen + headerLen));
            return allLen;
        }

        /**
         * Polls every 10 ms until length bytes are read or timeout milliseconds have passed since
         * entry, and returns the count read, which is below length on timeout. A timeout of 0 or
         * less returns 0 without reading. Each read asks only for the missing bytes, so data past
         * length stays in the stream for the next call.
         */
        public int readFully(byte[] buffer, int length, int timeout)
                throws IOException {
            int i = 0;
            if (inStream == null) {
                i = -1;
            } else {
                long timer = System.currentTimeMillis();

                while (i != length) {
                    if ((System.currentTimeMillis() - timer) >= timeout)
                        break;
                    if (inStream.available() > 0)
                        i += inStream.read(buffer, i, length - i);
                    try {
                        // The sleep also follows a successful read, so each pass of the loop costs
                        // at least 10 ms.
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
                    }
                }
                Log.w("ComShell", "in read 2,readbytes is:" + i);
            }
            return i;
        }

        /**
         * Flushes right after writing so the bytes leave at once. With no output stream it returns
         * without error.
         */
        public void writeBytes(byte[] buffer, int length)
                throws IOException {
            if (outStream != null) {
                outStream.write(buffer, 0, length);
                outStream.flush();
            }
        }
    }

    private SocketThread thread;

    /**
     * Also resets state to 0 through closeStreams, which blocks further send and receive calls.
     * The static fields keep their closed objects, so talking again needs a new instance.
     */
    public void disconnect() {
        connected = false;
        closeStreams();
    }

    /**
     * Connects synchronously. If the default adapter is missing or not on, it returns with state 0
     * and no new socket. Otherwise connect() blocks until the link is up or throws IOException.
     * SDK levels below 9 get a secure socket and the others an insecure one.
     */
    @SuppressLint("NewApi")
    public BluetoothShell(String mac) throws IOException {

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if ((bluetoothAdapter == null) || (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON)) {
            return;
        }
        remoteDevice = bluetoothAdapter.getRemoteDevice(mac);
        this.state = 0;
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        if (remoteDevice != null) {
            if (sdkVersion < 9) {
                socket = remoteDevice.createRfcommSocketToServiceRecord(sppUuid);
            } else {
                socket = remoteDevice.createInsecureRfcommSocketToServiceRecord(sppUuid);
            }
            socket.connect();
            inStream = BluetoothShell.socket.getInputStream();
            outStream = BluetoothShell.socket.getOutputStream();
            if (outStream == null) {
                connected = false;
                Log.w("ComShell", "In Connect outStream == null");
            } else {
                connected = true;
                Log.w("ComShell", "In Connect outStream != null");
            }

            if (this.thread != null) {
                this.thread.cancel();
                this.thread = null;
            }
            // Creating the helper sets state to 3, which is what enables send and receive.
            this.thread = new SocketThread(socket);
            this.thread.start();
        }
    }


    /**
     * Sets state to 0 before closing, so later send and receive calls return early. Input, output
     * and socket are closed in separate try blocks, so a failure on one still lets the rest close.
     */
    private void closeStreams() {
        if (this.thread != null) {
            this.thread.cancel();
            this.thread = null;
        }
        state = 0;
        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
        if (outStream != null) {
            try {
                outStream.close();
            } catch (IOException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Only the copy of the helper happens under the lock; the write runs outside it. When state is
     * not 3, the data is dropped without an error.
     */
    public void send(byte[] buffer
            , int len) throws IOException {

        synchronized (this) { //互斥
            if (state != 3) return;
            activeThread = this.thread;
        }
        activeThread.writeBytes(buffer, len);
    }

    /**
     * Reads whatever bytes are already buffered into a local array and discards them, which drains
     * pending input. Any exception is logged and swallowed.
     */
    public void receiveAsync() {
        byte[] recvDataBuff = new byte[1024];
        try {
            synchronized (this) {
                if (state != 3) return;
                activeThread = this.thread;
            }
            activeThread.readAvailable(recvDataBuff);
        } catch (Exception ex2) {
            Log.w("ComShell", "zz Socket read data failed!");
        }
    }

    /**
     * recvBuffLen stays -1 unless a frame of positive length arrives within timeout. In that case
     * it holds the frame length, and recvData is recvBuffer itself, whose first recvBuffLen bytes
     * are the frame.
     */
    public HashMap<String, Object> receive(int timeout) throws IOException {
        HashMap<String, Object> map = new HashMap<String, Object>();

        int alllen = 0;
        map.put("recvBuffLen", Integer.valueOf(-1));
        if (socket == null) {
            Log.w("test", "a");
        } else {
            synchronized (this) { //互斥
                if (state != 3) return map;
                activeThread = this.thread;
            }

            alllen = activeThread.readFrame(recvBuffer, timeout);

            if (alllen > 0) {
                map.put("recvBuffLen", alllen);
                map.put("recvData", recvBuffer);
            }
        }
        return map;
    }

}
