/*
 * Talks to a card reader over a Bluetooth RFCOMM socket: setDevice supplies the address, connect
 * picks one of three socket-creation routes from the Android build and opens the streams, and
 * transceive writes a request and assembles the reply. Replies are read by polling available() in
 * 3 s windows, either up to a fixed 2632-byte total or until a length taken from the reply header
 * is covered. The socket, streams, state, last-response time and raw-mode flag are shared by the
 * synchronized transceive and the lifecycle calls. connect and disconnect both clear raw mode, so
 * enableRawMode has to follow connect.
 */
package com.ralvivan.readcard.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.LocalSocket;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ralvivan.readcard.idcard.ByteUtils2;
import com.ralvivan.readcard.idcard.ConnectionState;
import com.ralvivan.readcard.idcard.FileBuffer;
import com.ralvivan.readcard.idcard.IdCardParser;
import com.ralvivan.readcard.idcard.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public final class BluetoothConnection extends CardConnection {
    // 最大指令间隔
    private static final long MAX_COMMAND_INTERVAL_MS = 18 * 1000;
    // 读取响应超时
    private static final long RESPONSE_TIMEOUT_MS = 3000;
    // 读取响应重试次数
    private static final long RETRY_COUNT = 2;
    // 蓝牙连接UUID
    private UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // 蓝牙设备地址
    private String deviceAddress;
    // 上下文
    private Context context;
    // 蓝牙适配器
    private BluetoothAdapter bluetoothAdapter;
    // 蓝牙套接字
    private BluetoothSocket socket;

    // 蓝牙状态
    private ConnectionState state = ConnectionState.FREE;

    // 上次执行指令的时间
    private long lastCommandTime = -1;
    // 原始模式: 透传模式, 不格式化请求指令
    private boolean rawMode = false;

    // 输出流
    OutputStream outputStream;
    // 输入流
    InputStream inputStream;

    /**
     * Only the default adapter is fetched here; connect also needs an address from setDevice, or
     * it fails its precondition check.
     */
    public BluetoothConnection() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * 强制关闭蓝牙连接
     */
    private static void forceCloseSocket(BluetoothSocket socket) throws IOException {
        // Locks on the socket and reaches its private mSocket and mPfd fields by reflection,
        // shutting down and closing each one found and then nulling the field; a field lookup
        // failure is only printed, so the method closes whatever it can reach. Close or shutdown
        // failures propagate as IOException, which disconnect catches and prints.
        synchronized (socket) {
            Field sdkCloseSocket = null, sdkCloseSocketPfd = null;
            LocalSocket socketLocal = null;
            ParcelFileDescriptor socketPfd = null;
            try {
                sdkCloseSocket = socket.getClass().getDeclaredField("mSocket");
                sdkCloseSocket.setAccessible(true);
                socketLocal = (LocalSocket) sdkCloseSocket.get(socket);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null != socketLocal) {
                socketLocal.shutdownInput();
                socketLocal.shutdownOutput();
                socketLocal.close();
                try {
                    sdkCloseSocket.set(socket, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                sdkCloseSocketPfd = socket.getClass().getDeclaredField("mPfd");
                sdkCloseSocketPfd.setAccessible(true);
                socketPfd = (ParcelFileDescriptor) sdkCloseSocketPfd.get(socket);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null != socketPfd) {
                socketPfd.close();
                try {
                    sdkCloseSocketPfd.set(socket, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Polls the input stream until a fixed 3 s deadline: with loop false it returns after the
     * first non-empty chunk; with loop true it keeps appending chunks until their total exceeds
     * pieceSizeMax.
     */
    private byte[] readAvailable(boolean loop, int pieceSizeMax) {
        long endTime = SystemClock.elapsedRealtime() + RESPONSE_TIMEOUT_MS;
        long now = SystemClock.elapsedRealtime();
        FileBuffer.Buffer mc = FileBuffer.newBuffer();
        int avail;
        int pieceSize = 0;
        try {
            while (now <= endTime && inputStream != null) {
                avail = -1;
                // available() is tried up to RETRY_COUNT (2) times, 50 ms apart, only while it
                // reports a negative count; still negative after both tries ends the read with
                // what has been collected.
                for (int i = 0; i < RETRY_COUNT; i++) {
                    avail = inputStream.available();
                    if (avail >= 0) {
                        break;
                    }
                    SystemClock.sleep(50);
                }
                if (avail < 0) {
                    // 跳出
                    break;
                }
                // When nothing is available the loop spins again without sleeping; the deadline is
                // set once at entry, so data arriving in small bursts does not extend it.
                if (avail > 0) {
                    byte[] buffer = new byte[avail];
                    inputStream.read(buffer);
                    mc.append(buffer);
                    if (!loop) {
                        // 跳出
                        break;
                    }
                    // The total is checked after appending, so with pieceSizeMax 1 a 1-byte chunk
                    // keeps waiting, and a following 3-byte chunk gives 4 > 1 and stops the read.
                    pieceSize += avail;
                    if (pieceSize > pieceSizeMax) {
                        // 跳出
                        break;
                    }
                }
                now = SystemClock.elapsedRealtime();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // 跳出
        }
        // A timeout or an IOException still returns the bytes gathered so far, so callers test the
        // length rather than expect an exception.
        return mc.toByteArray();
    }

    /**
     * 是否是 正确的响应
     *
     * @param response 响应
     * @return 正确的响应返回true, 否则返回false
     */
    private static boolean isOkResponse(byte[] response) {
        // Both arrays are turned into hex strings and matched as substrings, so the select-file
        // reply is accepted wherever it appears inside the response.
        String resp = ByteUtils2.toHexString(response);
        String target = ByteUtils2.toHexString(IdCardParser.APDU_SELECT_FILE_R);
        return resp.contains(target);
    }

    /**
     * Serves the isAll == 1 path: it takes single chunks, each from a fresh 3 s readAvailable
     * window, until the running total reaches 2632 bytes; the last chunk may push past that, and
     * an empty chunk aborts with IOException.
     */
    private byte[] readAllPieces() throws IOException {
        FileBuffer.Buffer mc = FileBuffer.newBuffer();
        int receivedLen = 0;
        // 读满2632字节为止
        while (receivedLen < 2632) {
            byte[] piece = readAvailable(false, 0);
            if (piece == null || piece.length == 0) {
                throw new IOException("蓝牙未得到响应数据");
            }
            receivedLen += piece.length;
            mc.append(piece);
        }
        return mc.toByteArray();
    }

    /**
     * 开启透传模式
     */
    public final void enableRawMode() {
        // Both connect and disconnect reset rawMode to false, so this must be called after a
        // successful connect to have any effect.
        this.rawMode = true;
    }

    /**
     * 设置设备
     */
    public final void setDevice(Context context, String deviceAddress) {
        // The address is what connect later requires; context is only stored here.
        this.context = context;
        this.deviceAddress = deviceAddress;
    }

    /**
     * 补发选卡命令
     */
    @Override
    public final void onDataReceived(byte[] byteArray) {
        // Ignores byteArray and re-sends the select-file command without waiting for a reply. It is
        // skipped in raw mode or when not connected. Send errors are only printed.
        try {
            if (!rawMode && isConnected()) {
                // 补发选卡命令
                transceive(IdCardParser.APDU_SELECT_FILE_Q, false, 0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return 响应数据, 不接收响应时返回null
     */
    @Override
    public final synchronized byte[] transceive(byte[] byteArray, boolean isReceive, int isAll) throws IOException {
        // 返回数据
        byte[] response = null;
        // 响应数据
        byte[] responseBuf;

        // Checked before the request is looked at, so a closed stream throws even for a null
        // request; with an open stream a null request returns null without sending anything.
        if (outputStream == null) {
            throw new IOException("请检测蓝牙连接状态");
        }

        if (byteArray != null) {
            byte[] request = byteArray;
            // 透传模式下不格式化请求指令
            if (!rawMode && !IdCardParser.isValidPacket(request)) {
                request = IdCardParser.wrapPacket(byteArray);
            }

            // 判断在允许的时间范围内是否请求
            long curTime = System.currentTimeMillis();
            // 流水间隔时间超过18秒,则断开连接(判断条件采取了逐个排除的方式)
            if (this.lastCommandTime > 0 && curTime - this.lastCommandTime > MAX_COMMAND_INTERVAL_MS) {
                throw new IOException("两次指令间隔时间过长");
            }
            outputStream.write(request);
            outputStream.flush();
            // When no reply is expected the method returns before lastCommandTime is updated.
            if (!isReceive) {
                return null;
            }
            // In raw mode isAll == 1 is ignored and the length-prefixed read below is used.
            if (isAll == 1 && !rawMode) {
                response = readAllPieces();
            } else {
                // Raw mode waits for more than 6 bytes and normal mode for more than 1, so the
                // header offsets read below exist; anything shorter after the 3 s window throws.
                responseBuf = readAvailable(true, rawMode ? 6 : 1);

                if (responseBuf == null || responseBuf.length <= (rawMode ? 6 : 1)) {
                    throw new IOException("蓝牙未得到响应数据");
                }
                // 更新最新命令时间
                this.lastCommandTime = System.currentTimeMillis();

                // 读取响应包的头部字段
                int responseLen;

                // 读取包长
                if (rawMode) {
                    // rawMode 通过透传口, 然后又走了一层透传, 所以这里数据长度是7
                    responseLen = ByteUtils2.toInt(new byte[]{responseBuf[6], responseBuf[5]});
                } else {
                    // In raw mode the length bytes are taken from offsets 6 and 5, in that order;
                    // in normal mode from offsets 0 and 1.
                    responseLen = ByteUtils2.toInt(new byte[]{responseBuf[0], responseBuf[1]});
                }
                if (responseLen < 0) {
                    throw new IOException("响应数据异常，数据长度为：" + responseLen);
                }

                // 计算是否读完整包
                int readLen = responseBuf.length;
                FileBuffer.Buffer mc = FileBuffer.newBuffer();
                mc.append(responseBuf);
                // Reading goes on until the byte total covers the declared length, plus 7 in raw
                // mode; e.g. a raw responseLen of 20 needs 27 bytes. In normal mode the length is
                // compared with the full byte count, header included.
                while (readLen < responseLen + (rawMode ? 7 : 0)) {
                    responseBuf = readAvailable(false, 0);
                    if (responseBuf == null || responseBuf.length == 0) {
                        throw new IOException("蓝牙未得到响应数据");
                    }
                    readLen += responseBuf.length;
                    mc.append(responseBuf);
                }
                // The buffered bytes are returned as received, header included; nothing is
                // unwrapped here.
                response = mc.toByteArray();
            }
        }
        return response;
    }

    /**
     * @return true 连接成功, false 连接失败
     */
    @Override
    public final boolean connect() {
        // Fails fast when setDevice gave no address; a disabled adapter returns false without
        // touching the socket.
        Preconditions.checkArgument(!TextUtils.isEmpty(deviceAddress), "未选择蓝牙设备");
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return false;
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        boolean needCompatible = false;
        try {
            // These release and manufacturer combinations get a socket from the reflective
            // createInsecureRfcommSocket on channel 6; two specific models use the secure
            // service-record socket and every other device the insecure one, both with
            // serviceUuid.
            needCompatible = Build.VERSION.RELEASE.startsWith("4.0.") && Build.MANUFACTURER.equals("samsung")
                    || Build.VERSION.RELEASE.startsWith("4.0.") && Build.MANUFACTURER.equals("HTC")
                    || Build.VERSION.RELEASE.startsWith("4.0.") && Build.MANUFACTURER.equals("Sony")
                    || Build.VERSION.RELEASE.startsWith("4.1.") && Build.MANUFACTURER.equals("samsung")
                    || Build.MANUFACTURER.equals("Xiaomi") && Build.VERSION.RELEASE.equals("2.3.5");
            if (needCompatible) {
                Method m;
                try {
                    m = device.getClass().getMethod("createInsecureRfcommSocket", int.class);
                    // If reflection fails the exceptions are only printed and socket is not
                    // assigned here, so the null check below decides the outcome.
                    socket = (BluetoothSocket) m.invoke(device, 6);
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } else if (Build.MANUFACTURER.equals("Xiaomi") && Build.MODEL.equals("2013022")
                    && Build.VERSION.RELEASE.equals("4.2.1")
                    || Build.MODEL.equals("Lenovo A820")) {
                socket = device.createRfcommSocketToServiceRecord(serviceUuid);
            } else {
                socket = device.createInsecureRfcommSocketToServiceRecord(serviceUuid);
            }

            if (socket != null) {

                // connect() blocks until the link is up or throws; any exception goes to the outer
                // catch, the method returns false and state stays as it was.
                socket.connect();
                // 获取输入输出流
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                // 连接成功之后修改连接状态
                state = ConnectionState.CONNECTED;
                // 关闭透传
                rawMode = false;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final boolean isConnected() {
        // Each clause is checked before socket.isConnected(), so a disabled adapter, missing
        // address or non-CONNECTED state reports false regardless of the socket.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled() ||
                deviceAddress == null || state != ConnectionState.CONNECTED || socket == null) {
            return false;
        }
        return socket.isConnected();
    }

    @Override
    public final void disconnect() {
        if (socket != null) {
            try {
                // The reflective close runs before socket.close(), and each step's failure is only
                // printed so the remaining cleanup still happens.
                forceCloseSocket(socket);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            socket = null;
        }

        // The streams are closed separately after the socket, each failure only printed.
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 断开后修改连接状态
        state = ConnectionState.FREE;
        // All handles are dropped and, with the lines below, the interval timer and raw mode are
        // reset, so the next connect starts like a new instance.
        socket = null;
        outputStream = null;
        inputStream = null;
        // 恢复工作参数
        lastCommandTime = -1;
        rawMode = false;
    }

    @Override
    public final void halt() {
        try {
            // Sends APDU_READ_ATR without waiting for a reply and then sleeps 80 ms before
            // returning; skipped in raw mode or when not connected, and send errors are only
            // printed.
            if (!rawMode && isConnected()) {
                transceive(IdCardParser.APDU_READ_ATR, false, 0);
                SystemClock.sleep(80);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
