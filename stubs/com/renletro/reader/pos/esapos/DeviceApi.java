// Stand-in for the ESAPOS (E5_FNT) terminal SDK (outside code, with its hardware): the device's serial
// number (the phone's) and its contactless reader, with the ID card standin.PosTerminals holds to it.
// APDUs and answers travel as hex text.
package com.renletro.reader.pos.esapos;

import android.os.Build;

import com.renletro.util.ByteArrays;

import standin.PosTerminals;

public final class DeviceApi {
    private static volatile boolean ready;

    private DeviceApi() {
    }

    public static class DeviceException extends Exception {
        public DeviceException(String message) {
            super(message);
        }
    }

    public static class OperationException extends Exception {
        public OperationException(String message) {
            super(message);
        }
    }

    public static void initDevice() throws DeviceException {
        ready = true;
    }

    @SuppressWarnings("deprecation")
    public static String getDeviceSn() throws DeviceException {
        check();
        return Build.SERIAL;
    }

    /** Opens the reader in the given mode; the callback hears a card that is there, else it fails. */
    public static void openCardReader(int mode, IOpenCardReader callback) throws OperationException, DeviceException {
        check();
        if (!PosTerminals.hasCard()) {
            throw new OperationException("no card");
        }
        callback.onOpenCardReader(mode);
    }

    /** The card's answer (data, then SW1 SW2) to the APDU, both in hex. */
    public static String rfSendRecvApdu(String apdu) throws OperationException, DeviceException {
        check();
        byte[] answer = PosTerminals.idCard(ByteArrays.hexToBytes(apdu));
        if (answer == null) {
            throw new OperationException("no card");
        }
        return ByteArrays.toHexString(answer, 0, 0, answer.length);
    }

    private static void check() throws DeviceException {
        if (!ready) {
            throw new DeviceException("device not initialised");
        }
    }
}
