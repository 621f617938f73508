/*
 * Declares a serial port opened in three forms, each taking a SerialReceiver, with an optional
 * baud rate and optional byte data bits, parity and stop bits.
 */
package com.dralero.mid.inf;

import com.dralero.dev.serial.SerialPortManager;

public interface UsbSerialPortInf {

    void open(SerialPortManager.SerialReceiver serialReceiver);

    void open(int baudRate,SerialPortManager.SerialReceiver serialReceiver);

    void open(int baudRate, byte dataBits, byte parity, byte stopBits, SerialPortManager.SerialReceiver serialReceiver);

    void send(byte[] data);

    void close();

}
