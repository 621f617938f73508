package com.ralvivan.readcard.transport;

import java.io.IOException;

/**
 * 卡连接
 */
public abstract class CardConnection {
    /**
     * 有数据接收
     */
    public abstract void onDataReceived(byte[] byteArray);

    /**
     * 收发数据
     *
     * @param byteArray 请求指令
     * @param isReceive 是否响应数据
     * @param isAll     是否全部接收
     * @return 响应数据, 不接收响应时返回null
     * @throws IOException 异常
     */
    public abstract byte[] transceive(byte[] byteArray, boolean isReceive, int isAll)
            throws IOException;

    /**
     * 连接
     */
    public abstract boolean connect();

    /**
     * 是否已连接
     */
    public abstract boolean isConnected();

    /**
     * 断开
     */
    public abstract void disconnect();

    /**
     * 卡停处理
     */
    public abstract void halt();

}
