/*
 * Forwards SIM writes, ICCID reads, synchronous card reads, server address and port settings,
 * device registration, initialisation and teardown to a BluetoothReader built from the caller's
 * Handler and Context, returning each result unchanged.
 */
package com.ai.ced.bluetooth.reader2;

import android.content.Context;
import android.os.Handler;

import cn.com.senter.mediator.BluetoothReader;

public class BluetoothSimReader {
    private Context context;
    private BluetoothReader reader;

    public BluetoothSimReader(Context context, Handler handler){
        this.context = context;
        // The reader is created once here and reused by every method, so onDestroy ends its use.
        reader=new BluetoothReader(handler,context);
    }

    /**sim卡写卡
     * @param imsi IMSI
     * @param smsCenter 短信中心号码
     * */
    public int writeSimCard(String imsi,String smsCenter)
    {
        return reader.writeSimCard(imsi,smsCenter);
    }

    /**
     * The ICCID is written into the caller's array; the int is the reader's status.
     */
    public int readSimIccid(byte[] value)
    {
        return  reader.readSimICCID(value);
    }

    /**同步读卡
     * */
    public String readCard()
    {
        return reader.readCard_Sync();
    }

    public void setServerPort(int port){
        reader.setServerPort(port);
    }


    public boolean registerBlueCard(String deviceId){
        return reader.registerBlueCard(deviceId);
    }


    public void onDestroy() {reader.OnDestroy();}

    public void setServerAddress(String address) { reader.setServerAddress(address); }

    public boolean simInit(){return reader.SimInit();}
}
