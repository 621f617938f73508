/*
 * Talks to a USB card reader through Android's USB host API: connect finds the first attached
 * device with one of three vendor/product ID pairs, claims interface 0 and keeps two of its
 * endpoints. transceive wraps and zero-pads each request to 64 bytes, sends it by bulk transfer
 * and reads 64-byte packets back, either up to a fixed 2880 bytes or until a length taken from the
 * first packet is covered. The interface, connection, endpoints and last-response time are shared
 * between these calls, and disconnect clears them. setContext must run before connect.
 */
package com.ralvivan.readcard.transport;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.ralvivan.readcard.idcard.FileBuffer;
import com.ralvivan.readcard.idcard.IdCardParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * OTG连接
 */
public final class OtgConnection extends CardConnection {
    // 请求广播
    private static final String USB_ATTACHED_ACTION = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    // 超时时间
    private static final long TIMEOUT_MS = 3000; // MS
    // 最大指令间隔
    private static final long MAX_COMMAND_INTERVAL_MS = 18 * 1000;

    // 上下文
    private Context context;

    // USB接口
    private UsbInterface usbInterface = null;
    // USB连接
    private UsbDeviceConnection connection = null;
    // 输出节点
    private UsbEndpoint outEndpoint = null;
    // 输入节点
    private UsbEndpoint inEndpoint = null;

    // 上次执行指令的时间
    private long lastCommandTime = -1;

    /**
     * 获取序列号
     */
    private String getSerialNumber() {
        return connection != null ? connection.getSerial() : null;
    }

    /**
     * Reads one 64-byte packet with a 3 s timeout; any transfer that does not report exactly 64
     * bytes, including a failed one, yields null.
     */
    private byte[] readPacket() {
        byte[] b = new byte[64];
        if (connection.bulkTransfer(outEndpoint, b, b.length, (int) TIMEOUT_MS) != 64) {
            return null;
        }
        return b;
    }

    /**
     * Each packet is 64 bytes, so the 2880-byte target is reached after exactly 45 packets; any
     * missing packet aborts with IOException.
     */
    private byte[] readAllPackets() throws IOException {
        int receivedLen = 0;
        FileBuffer.Buffer mc = FileBuffer.newBuffer();
        // 读满2880字节为止
        while (receivedLen < 2880) {
            byte[] piece = readPacket();
            if (piece == null) {
                throw new IOException("OTG未得到响应数据");
            }
            receivedLen += piece.length;
            mc.append(piece);
        }
        return mc.toByteArray();
    }

    /**
     * 设置上下文
     *
     * @param context 上下文
     */
    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     * 已连接时发送指令, 不接收响应
     */
    @Override
    public final void onDataReceived(byte[] byteArray) {
        // Forwards byteArray itself as a request and does not read a reply.
        try {
            if (isConnected()) {
                transceive(byteArray, false, 0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final synchronized byte[] transceive(byte[] byteArray, boolean isReceive, int isAll) throws IOException {
        // 返回数据
        byte[] response = null;
        if (byteArray != null) {
            byte[] request = byteArray;
            // Requests IdCardParser does not accept as a complete packet are wrapped before
            // padding.
            if (!IdCardParser.isValidPacket(byteArray)) {
                request = IdCardParser.wrapPacket(byteArray);
            }
            // 不足64字节时补零
            if (request.length < 64) {
                byte[] allZeroData = new byte[64];
                Arrays.fill(allZeroData, (byte) 0x00);
                for (int i = 0; i < request.length; i++) {
                    allZeroData[i] = request[i];
                }
                request = allZeroData;
            }
            // Only non-null requests reach this check; a null request returns null even when
            // nothing is connected.
            if (connection == null) {
                throw new IOException("UsbDeviceConnection为空");
            }
            // 判断在允许的时间范围内是否请求
            long curTime = System.currentTimeMillis();
            // lastCommandTime is set only after a valid first response packet, so the first
            // command and isAll-only exchanges pass; a gap of more than 18000 ms since then
            // throws.
            if (lastCommandTime > 0 && curTime - lastCommandTime > MAX_COMMAND_INTERVAL_MS) {
                throw new IOException("两次指令间隔时间过长");
            }
            // The send counts as done only when exactly 64 bytes are reported transferred within 3
            // s.
            if (connection.bulkTransfer(inEndpoint, request, request.length, (int) TIMEOUT_MS) != 64) {
                throw new IOException("OTG发送指令异常");
            }
            if (!isReceive) {
                return null;
            }
            // The isAll path returns the 45 packets as received, without extracting a payload and
            // without updating lastCommandTime.
            if (isAll == 1) {
                response = readAllPackets();
                return response;
            }
            // 读取第一个包
            byte[] curBuf = readPacket();
            if (curBuf == null || curBuf.length <= 1) {
                throw new IOException("OTG未得到响应数据");
            }
            int responseLen = IdCardParser.readPacketLength(curBuf);
            if (responseLen < 0) {
                throw new IOException("响应数据异常，数据长度为：" + responseLen);
            }
            // 更新最新命令时间
            lastCommandTime = System.currentTimeMillis();
            // 计算是否读完整包
            int curLen = curBuf.length;
            FileBuffer.Buffer mc = FileBuffer.newBuffer();
            mc.append(curBuf);
            // curLen grows in whole 64-byte packets, so a responseLen of 150 reads until 192
            // bytes, i.e. three packets; the assembled bytes then go to extractPayload.
            while (curLen < responseLen) {
                curBuf = readPacket();
                if (curBuf == null) {
                    throw new IOException("OTG未得到响应数据");
                }
                curLen += curBuf.length;
                mc.append(curBuf);
            }
            response = IdCardParser.extractPayload(mc.toByteArray());
        }
        return response;
    }

    @Override
    public final boolean connect() {
        UsbDevice device = null;
        // 获取设备管理器
        UsbManager usbManger = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManger != null) {
            // 获取连接已连接到Android设备的设备列表
            final HashMap<String, UsbDevice> map = usbManger.getDeviceList();
            if (map != null) {
                // The first device matching any of the three vendor/product pairs is taken; all
                // others are ignored.
                for (UsbDevice usbdevice : map.values()) {
                    // 找到指定厂商号和产品号的USB设备
                    if (usbdevice.getVendorId() == 0x096E && usbdevice.getProductId() == 0x0603 ||
                            usbdevice.getVendorId() == 0x10C4 && usbdevice.getProductId() == 0x8A1B ||
                            usbdevice.getVendorId() == 0x2015 && usbdevice.getProductId() == 0x0008) {
                        device = usbdevice;
                        break;
                    }
                }

                if (device == null) {
                    // 证明Usb没有与指定设备连接
                    return false;
                } else if (!usbManger.hasPermission(device)) {
                    // 请求权限
                    // 这里没确定是否授权就直接返回false了, 针对如果没有授权, 此次失败退出
                    PendingIntent mPermissionIntent = PendingIntent
                            .getBroadcast(context, 0, new Intent(USB_ATTACHED_ACTION), 0);
                    // A permission request is sent with a broadcast intent on USB_ATTACHED_ACTION
                    // and false is returned at once; the user's answer is not awaited, so a later
                    // connect call is what uses a granted permission.
                    usbManger.requestPermission(device, mPermissionIntent);

                    return false;
                } else if (usbManger.hasPermission(device)) {
                    // 获取usb接口
                    usbInterface = device.getInterface(0);

                    // 获取输入和输出节点
                    inEndpoint = usbInterface.getEndpoint(1);
                    // Endpoint 1 is stored as inEndpoint and endpoint 0 as outEndpoint; transceive
                    // sends on inEndpoint and readPacket reads on outEndpoint, in line with this
                    // assignment.
                    outEndpoint = usbInterface.getEndpoint(0);

                    // 创建连接
                    connection = usbManger.openDevice(device);

                    // Any null returns false here; fields already assigned stay set until
                    // disconnect.
                    if (usbInterface == null || inEndpoint == null || outEndpoint == null
                            || connection == null) {
                        return false;
                    }
                    // 使用USB设备
                    if (connection.claimInterface(usbInterface, true)) {
                        return true;
                    }
                    disconnect();
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean isConnected() {
        // Liveness is tested by claiming the interface again with force, so every call performs a
        // USB claim rather than reading a flag.
        return context != null && usbInterface != null && connection != null
                && connection != null && connection.claimInterface(usbInterface, true);
    }

    @Override
    public final void disconnect() {
        // The interface is released before the connection closes; all fields are cleared even when
        // connection was already null.
        if (connection != null) {
            // 释放接口
            connection.releaseInterface(usbInterface);
            // 关闭连接
            connection.close();
        }
        usbInterface = null;
        connection = null;
        outEndpoint = null;
        inEndpoint = null;
        // 恢复工作参数
        lastCommandTime = -1;
    }

    @Override
    public final void halt() {
        try {
            // Sends APDU_READ_ATR without waiting for a reply, then sleeps 80 ms; skipped when not
            // connected, and send errors are only printed.
            if (isConnected()) {
                transceive(IdCardParser.APDU_READ_ATR, false, 0);
                SystemClock.sleep(80);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
