/*
 * Exposes a serial TTY device to JavaScript through a TtyDevice. open() picks the device node by
 * SDK level and opens it, and init() then applies either line settings or USB mode. readData and
 * sendData move bytes, and close() releases the port. Failing result codes from TtyDevice become
 * exceptions whose messages are chosen by LanguageUtil.
 */
package com.tormerix.bridge;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.tormerix.api.base.BaseApi;
import com.cydaza.tty.TtyDevice;
import com.renletro.i18n.LanguageUtil;
import com.renletro.log.LogUtil;
import com.renletro.util.HexConverter;

/**
 * 串口通信
 *
 */
public class SerialInterface extends BaseApi {

    /**
     * This is null until open(). Every other method reports the port as not opened until then.
     */
    private TtyDevice device = null;

    /**
     * The SDK level logged here is the one open() uses to choose the device node.
     */
    public SerialInterface(Context context) {
        super();
        this.context = context;

        LogUtil.info(this.getClass(), "安卓sdk版本 " + Build.VERSION.SDK_INT);
    }

    /**
     * 判断超时 [true:超时 false:未超时 不用放错了]
     */
    private boolean isTimeout(long beginTime, int allTime) {
        // A negative allTime never times out. Otherwise the deadline gets 20 ms of slack: allTime
        // 500 expires only once more than 520 ms have passed since beginTime.
        LogUtil.debug(this.getClass(), "isTimeout: beginTime = " + beginTime + " timeout = " + allTime);
        if (allTime < 0) { //永不超时
            return false;
        }

        return System.currentTimeMillis() - beginTime > (allTime + 20);
    }

    /**
     * 关闭串口
     *
     * @return true 成功，false 失败
     */
    @JavascriptInterface
    public boolean close() throws Exception {
        // Closing an unopened port throws rather than returning false, and any nonzero code from
        // device.close() also throws. The method therefore returns true whenever it returns at
        // all.
        LogUtil.debug(this.getClass(), "close");
        if (device == null || !device.isOpen()) {
            LogUtil.debug(this.getClass(), "not opened");
            throw new Exception(LanguageUtil.getInstance().select("串口未打开", "Unopened serial port"));
        }

        int rc = device.close();
        if (rc != 0) {
            LogUtil.debug(this.getClass(), "init error: " + rc);
            throw new Exception(LanguageUtil.getInstance().select("串口关闭失败", "Serial port closure failed"));
        }

        return true;
    }

    /**
     * 初始化串口参数 nBaudRate：波特率 nDataBits：数据位 nParity：校验位 nStopBits：停止位
     */
    @JavascriptInterface
    public boolean init(int nBaudRate, byte nDataBits, byte nParity, byte nStopBits, boolean bUsb) throws Exception {
        // Must follow open(). With bUsb false, the settings go to configure in the order baud,
        // data bits, stop bits, parity, which differs from this method's parameter order. With
        // bUsb true, those settings are ignored and USB mode is initialised instead.
        LogUtil.debug(this.getClass(), "init");

        if (device == null || !device.isOpen()) {
            LogUtil.debug(this.getClass(), "init error, not opened");
            throw new Exception(LanguageUtil.getInstance().select("init失败,串口未打开", "Init failed and the string is not opened"));
        }

        if (!bUsb) {
            int rc = device.configure(nBaudRate, nDataBits, nStopBits, nParity);
            if (rc != 0) {
                LogUtil.debug(this.getClass(), "init error: " + rc);
                throw new Exception(LanguageUtil.getInstance().select("ttyInit失败 " + rc, "ttyInit failure " + rc));
            }
        } else {
            int rc = device.initUsb(true);
            if (rc != 0) {
                LogUtil.debug(this.getClass(), "open2 error: " + rc);
                throw new Exception(LanguageUtil.getInstance().select("ttyUsbInit失败 " + rc, "ttyUsbInit failure " + rc));
            }
        }
        return true;
    }

    /**
     * 打开串口
     */
    @JavascriptInterface
    public boolean open() throws Exception {
        // Below SDK 22 the node is /dev/ttyGS1, otherwise /dev/ttyGS0. Each call creates a new
        // TtyDevice and replaces the field.
        if (Build.VERSION.SDK_INT < 22) {
            LogUtil.info(this.getClass(), "/dev/ttyGS1串口");
            device = new TtyDevice("/dev/ttyGS1");
        } else {
            LogUtil.info(this.getClass(), "/dev/ttyGS10串口");
            device = new TtyDevice("/dev/ttyGS0");
        }

        // Only a negative code counts as failure; zero and positive codes are accepted.
        int rc = device.open(1026);
        if (rc < 0) {
            LogUtil.debug(this.getClass(), "open1 error: " + rc);
            throw new Exception(LanguageUtil.getInstance().select("ttyOpen失败 " + rc, "ttyOpen failure " + rc));
        }
        return true;
    }

    /**
     * 从串口读取数据 nTimeout：读取串口的超时时间
     */
    @JavascriptInterface
    public byte[] readData(int nTimeout) throws Exception {
        // Polls device.read in a tight loop with no sleep until data arrives, read reports -1, or
        // isTimeout fires.
        LogUtil.debug(this.getClass(), "readData ");

        // 1.确认参数
        checkMin(nTimeout, "timeout", 0);

        if (device == null || !device.isOpen()) {
            LogUtil.debug(this.getClass(), "readData error, not opened");
            throw new Exception(LanguageUtil.getInstance().select("readData error,串口未打开", "readData error, the serial port is not opened"));
        }
        // The clock starts after validation, so the timeout covers only the polling loop.
        long beginTime = System.currentTimeMillis();
        byte[] buf = new byte[1024];
        LogUtil.debug(this.getClass(), "timeout:" + nTimeout);
        for (; ; ) { //暴力读取

            if (isTimeout(beginTime, nTimeout)) {
                throw new Exception(LanguageUtil.getInstance().select("串口超时", "A serial port timeout"));
            }

            // A positive count returns a copy trimmed to exactly those bytes, at most 1024 per
            // call. A result of 0, or any negative code other than -1, keeps polling, while -1
            // ends the loop with an error.
            int rc = device.read(buf);
            if (rc > 0) {
                LogUtil.debug(this.getClass(), "read ok:" + rc);
                byte[] recv = new byte[rc];
                System.arraycopy(buf, 0, recv, 0, rc);
                return recv;
            } else if (rc == -1) {
                break;
            }
        }

        throw new Exception(LanguageUtil.getInstance().select("ttyReadBlock出错 -1", "ttyReadBlock error " + -1));
    }

    /**
     * 向串口发送数据
     *
     * @param data 待发送的数据
     */
    @JavascriptInterface
    public boolean sendData(byte[] data) throws Exception {
        // Writes the whole array in one device.write call and treats any count other than
        // data.length as failure. The hex dump is logged only after a successful write.
        LogUtil.debug(this.getClass(), "sendData");

        // 1.确认参数
        checkNotNull(data, "data");

        if (device == null || !device.isOpen()) {
            LogUtil.debug(this.getClass(), "readData error, not opened");
            throw new Exception(LanguageUtil.getInstance().select("readData error,串口未打开", "readData error, the serial port is not opened"));
        }

        if (device.isOpen() && data != null) {
            int rc = device.write(data);
            if (rc != data.length) {
                LogUtil.debug(this.getClass(), "sendData error:" + rc);
                throw new Exception(LanguageUtil.getInstance().select("串口发送数据异常 " + rc,
                        "The serial port sends the data exception " + rc));
            }
        } else {
            LogUtil.debug(this.getClass(), "not opened or data null");
            throw new Exception(LanguageUtil.getInstance().select("串口发送数据异常 not opened or data null",
                    "The serial port sends the data exception not opened or data nul"));
        }

        LogUtil.debug(this.getClass(), "sendData:" + HexConverter.toHexString(data, 0, data.length));
        return true;
    }
}
