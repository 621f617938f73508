/*
 * Drives a Bluetooth card reader through the BtTransport singleton. Each blocking request clears a
 * response field, sends a frame built by FrameCodec or CommandEncoder, then sleeps in short steps
 * until the field is filled or a step count runs out. waitCounter is shared by these loops and
 * reset to 0 after each. connectDevice must succeed first: the public requests check btConnected,
 * which sendForward updates, and otherwise return -2, an empty string, false or an error item.
 */
package com.brisara.client;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.brisara.bluetooth.BtListener;
import com.brisara.bluetooth.BtTransport;

import java.io.UnsupportedEncodingException;

public class ReaderClient {

    /**
     * The handler runs on the main looper, the transport stays null until connectDevice creates
     * it, and the default adapter is null on a device without Bluetooth.
     */
    public ReaderClient(Context context) {
        this.transport = null;
        this.btConnected = false;
        this.rssi = 0;
        this.hardVersion = "";
        this.softVersion = "";
        this.listener = null;
        this.rawResponse = null;
        this.readerSerial = null;
        this.waitCounter = 0;
        this.writeResponse = null;
        this.setResponse = null;
        this.auxData1 = null;
        this.frameIndex = 0;
        this.frameFlags = 0;
        this.auxData2 = null;
        this.auxData3 = null;
        this.legacyCardInfo = null;
        this.uiHandler = new ReaderHandler(this, Looper.getMainLooper());
        this.state = 0;
        this.transportCallback = new BtListenerAdapter(this);
        this.context = context;
        this.deviceAddress = null;
        this.lastAddress = null;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Acts only on a real change, so repeated reports of the same state are dropped; the listener
     * runs before btConnected is updated, so during the callback the field still holds the old
     * state.
     */
    void sendForward(boolean isConnected) {
        log("is_bt_connect:" + this.btConnected + ",is_connect:" + isConnected);
        if (this.btConnected != isConnected) {
            if (this.listener != null) {
                this.listener.onStateChanged(isConnected);
            }
            this.btConnected = isConnected;
            log("onBtStateChange is_connect=" + isConnected);
        }
    }

    final void parseCardInfo(byte[] cardInfo, boolean isBluetooth) {
        // Length is big-endian in bytes 4 and 5, as buildFrame writes it; 0x05 and 0x00 give 1280,
        // the smallest length handled, and shorter frames are ignored.
        int len = ((cardInfo[4] & 255) << 8) + (cardInfo[5] & 255);
        if (len >= 1280) {
            log("BT formatIdcardInfo len = " + len);
            IdCardItem tmpCardItem;
            if (isBluetooth) {
                IdCardParser tmpCardInfo = new IdCardParser(cardInfo);
                // An invalid card returns with cardItem unchanged, so a waiting readIdCard keeps
                // waiting.
                if (!tmpCardInfo.valid) {
                    return;
                }
                this.legacyCardInfo = tmpCardInfo;
                // Handed on as any card is, so that readIdCard returns it too.
                tmpCardItem = new IdCardItem(tmpCardInfo.textBlock, tmpCardInfo.photoData);
            } else {
                tmpCardItem = new IdCardItem(cardInfo);
            }
            if (tmpCardItem.decoded) {
                log("BT formatIdcardInfo is_valid!");
                this.cardItem = tmpCardItem;
                if (this.listener != null) {
                    this.listener.onCardInfo(this.cardItem);
                }
            }
        }
    }

    final void parseMessageFrame(byte[] cardInfo, boolean isBluetooth) {
        // Here the length is little-endian in bytes 9 and 10: byte 9 = 0x10 and byte 10 = 0x05
        // give 0x0510 = 1296, the smallest length decoded as a card.
        int len = ((cardInfo[10] & 255) << 8) + (cardInfo[9] & 255);
        byte errorCode = cardInfo[14];
        if (len >= 1296) {
            IdCardItem tmpCardItem = new IdCardItem(cardInfo);
            if (tmpCardItem.decoded) {
                this.cardItem = tmpCardItem;
                if (this.listener != null) {
                    this.listener.onCardInfo(this.cardItem);
                }
            }
        } else if (errorCode == 1) {
            this.cardItem = new IdCardItem(errorCode);
            if (this.listener != null) {
                this.listener.onCardInfo(this.cardItem);
            }
        }
    }


    /** A5 command 0x10: a card in plain form, as command 48 sends it. */
    final void processCardData(byte[] packet) {
        parseCardInfo(packet, false);
    }

    private byte[] digitsToBytes(byte[] digits) {
        byte[] res = new byte[digits.length];
        for (int i = 0; i < digits.length; i++) {
            // Subtracting 48 turns ASCII digits into values, so '7' (55) becomes 7; no range check
            // is made.
            res[i] = (byte) (digits[i] - 48);
        }
        return res;
    }

    void log(String s) {
        if (isLogEnable) {
            Log.d(logTag, s);
        }
    }

    private byte[] packToBcd(byte[] input) {
        byte[] values = digitsToBytes(input);
        byte[] padded = new byte[18];
        padded[0] = 8;
        padded[1] = 0;
        padded[2] = 9;
        // The fixed digits 8, 0, 9 come first, then the first 15 input digits; a shorter input
        // makes arraycopy throw and digits past the 15th are dropped.
        System.arraycopy(values, 0, padded, 3, 15);
        input = new byte[9];

        for (int i = 0; i < input.length; i++) {
            // Packs 18 digits into 9 bytes with the second digit of each pair in the high nibble:
            // the first byte is 0*16+8 = 0x08, the second d0*16+9.
            input[i] = (byte) (padded[(i * 2) + 1] * 16 + padded[i * 2]);
        }

        return input;
    }

    /**
     * Packs 12 ASCII digits into 6 bytes, first digit of each pair in the high nibble; the last
     * byte uses only digit 11 and sets its high nibble to F, so '1' becomes 0xF1 and digit 10 is
     * ignored.
     */
    private static byte[] packMac(byte[] digits) {
        byte[] mac = new byte[6];
        for (int i = 0; i < mac.length; i++) {
            if (i != 5) {
                mac[i] = (byte) (((digits[i * 2] - 48) * 16) + (digits[(i * 2) + 1] - 48));
            } else {
                mac[i] = (byte) (((digits[(i * 2) + 1] + 240) - 48));
            }
        }
        return mac;
    }

    private void requestReaderVersion() {

        byte[] bytesArray = CommandEncoder.encode((byte) 1, new byte[]{83});
        this.transport.send(bytesArray);
    }

    /**
     * Byte 6 is the length of a skipped field starting at index 7, followed by a length-prefixed
     * soft version, a length-prefixed hard version and one RSSI byte. With frame[6] = 2 the soft
     * length sits at index 9, its text at 10..9+L, the hard length at 10+L. Each check returns
     * unless at least one byte follows the field, so a truncated frame leaves the later values
     * unchanged.
     */
    final void parseReaderVersion(byte[] frame) {
        if (frame == null || frame.length < 7) {
            return;
        }
        int index = 7;
        int headerlen = frame[6] & 255;
        byte[] buf;
        int i;
        if (index + headerlen >= frame.length) {
            return;
        }
        if (headerlen != 0) {
            buf = new byte[headerlen];
            for (i = 0; i < headerlen; i++) {
                buf[i] = frame[index + i];
            }
        }
        index += headerlen;
        headerlen = frame[index] & 255;
        if (index + 1 + headerlen >= frame.length) {
            return;
        }
        if (headerlen != 0) {
            buf = new byte[headerlen];
            for (i = 0; i < headerlen; i++) {
                buf[i] = frame[(index + 1) + i];
            }
            this.softVersion = FrameCodec.bytesToString(buf);
        }
        index = (headerlen + index) + 1;
        headerlen = frame[index] & 255;
        if (index + 1 + headerlen >= frame.length) {
            return;
        }
        if (headerlen != 0) {
            buf = new byte[headerlen];
            for (i = 0; i < headerlen; i++) {
                buf[i] = frame[(index + 1) + i];
            }
            this.hardVersion = FrameCodec.bytesToString(buf);
        }
        this.rssi = frame[(index + 1) + headerlen] & 255;
        log("getReaderVersion mSoftVer=" + this.softVersion + "  mHardVer=" + this.hardVersion + "  rssi=" + this.rssi);
    }

    public int setDeviceString(String mac, byte type) {
        int result = 0;
        if (!this.btConnected) {
            return -2;
        }
        // The appended "f" makes the length even, as the pair swap below needs; "12345678901"
        // becomes "12345678901f".
        String deviceMAC = mac + "f";
        try {
            byte[] macBytes = deviceMAC.getBytes("UTF-8");
            byte[] swapped = new byte[macBytes.length];
            // Swapping each pair gives "2143658709f1", which packMac turns into 0x21 0x43 0x65
            // 0x87 0x09 0xF1, dropping the 'f'.
            for (int i = 0; i < macBytes.length; i += 2) {
                swapped[i] = macBytes[i + 1];
                swapped[i + 1] = macBytes[i];
            }
            byte[] macData = packMac(swapped);
            byte[] payload = new byte[]{type, 8, -111, 104, 16, 50,
                    84, 118, -104, -8, -1, -1, -1};
            // The six packed bytes overwrite payload indexes 4 to 9; byte 0 is the caller's type
            // and the rest stay fixed.
            System.arraycopy(macData, 0, payload, 4, 6);
            // Cleared before sending so only a newly stored reply ends the wait.
            this.setResponse = null;
            byte[] ret = FrameCodec.buildFrame((byte) 99, payload);
            this.transport.send(ret);
        } catch (UnsupportedEncodingException e) {
            ThrowableExtension.printStackTrace(e);
        }
        try {
            // Starting from 0, the loop sleeps up to 41 times, about 8.2 s.
            do {
                Thread.currentThread().sleep(200);
                if (this.setResponse != null) {
                    break;
                }
                this.waitCounter++;
            } while (this.waitCounter <= 40);
        } catch (InterruptedException e2) {
            ThrowableExtension.printStackTrace(e2);
        }
        this.waitCounter = 0;
        // 0 means no reply arrived; otherwise the signed value of reply byte 6 is returned.
        if (this.setResponse != null) {
            this.waitCounter = 0;
            if (this.setResponse == null || this.setResponse[6] != 1) {
                result = this.setResponse[6];
            } else {
                result = 1;
            }
        }
        return result;
    }

    public int writeData(byte[] data, byte[] password) {
        int result = 0;
        if (!this.btConnected) {
            return -2;
        }
        // Data and password each become 9 packed bytes, so command 98 carries 9 or 18 payload
        // bytes with the password last.
        byte[] newData = packToBcd(data);
        if (password != null) {
            byte[] bPassWord = packToBcd(password);
            byte[] passWordAndData = new byte[(newData.length + bPassWord.length)];
            System.arraycopy(newData, 0, passWordAndData, 0, newData.length);
            System.arraycopy(bPassWord, 0, passWordAndData, newData.length, bPassWord.length);
            newData = passWordAndData;
        } else {
            byte[] nd = new byte[newData.length];
            System.arraycopy(newData, 0, nd, 0, newData.length);
            newData = nd;
        }
        this.writeResponse = null;
        newData = FrameCodec.buildFrame((byte) 98, newData);
        this.transport.send(newData);
        try {
            // Up to 31 sleeps of 200 ms, about 6.2 s.
            do {
                Thread.currentThread().sleep(200);
                if (this.writeResponse != null) {
                    break;
                }
                this.waitCounter++;
            } while (this.waitCounter <= 30);
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
        this.waitCounter = 0;
        if (this.writeResponse == null) {
            return 0;
        }
        this.waitCounter = 0;
        if (this.writeResponse == null || this.writeResponse[6] != 1) {
            result = this.writeResponse[6];
        } else {
            result = 1;
        }
        return result;
    }

    public String readReaderSerial() {
        if (!this.btConnected) {
            return "";
        }
        this.readerSerial = null;
        byte[] bytesData = FrameCodec.buildFrame((byte) 82, null);
        this.transport.send(bytesData);
        try {
            do {
                Thread.currentThread().sleep(200);
                if (this.readerSerial != null) {
                    break;
                }
                this.waitCounter++;
            } while (this.waitCounter <= 30);
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
        this.waitCounter = 0;
        // readerSerial is still null on timeout, so callers get null then but "" when not
        // connected.
        if (this.readerSerial == null) {
            return this.readerSerial;
        }
        return this.readerSerial;
    }

    public void setListener(ReaderListener readerListener) {
        this.listener = readerListener;
    }

    /**
     * Connecting is asynchronous: after connect is started, this polls btConnected for up to 41
     * steps of 200 ms. A null address or a missing or disabled adapter returns false without
     * waiting.
     */
    public boolean connectDevice(String address) {
        boolean isBtConnected;
        try {
            isBtConnected = false;
            if (this.btConnected) {
                log("connectBt is_bt_connect is true,return directly");
                isBtConnected = true;
            } else {
                // Created and wired once; later calls reuse the same transport, handler and
                // callback.
                if (this.transport == null) {
                    this.transport = BtTransport.getInstance();
                    this.transport.setContext(this.context);
                    this.transport.setHandler(this.uiHandler);
                    this.transport.setListener(this.transportCallback);
                }
                this.deviceAddress = address;
                if (this.deviceAddress != null && this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()) {
                    if (!(this.deviceAddress == null || this.btConnected)) {
                        try {
                            this.transport
                                    .connect(this.bluetoothAdapter
                                            .getRemoteDevice(this.deviceAddress));
                        } catch (Exception e) {
                            // A failed connect is only logged; the wait below still runs and the
                            // result is whatever btConnected ends as.
                            log("MESSAGE_CONNECT_BT bt connect Exception!!!");
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                    int attempts = 0;
                    try {
                        do {
                            Thread.currentThread().sleep(200);
                            if (this.btConnected) {
                                break;
                            }
                            attempts++;
                        } while (attempts <= 40);
                    } catch (InterruptedException e2) {
                        ThrowableExtension.printStackTrace(e2);
                    }
                    isBtConnected = this.btConnected;
                }
            }
        } catch (Exception e3) {
            ThrowableExtension.printStackTrace(e3);
            Log.e("connectBt exception ", e3.getMessage());
            isBtConnected = this.btConnected;
        }
        return isBtConnected;
    }

    public boolean handshake() {
        boolean verifyResult = false;
        if (this.btConnected) {
            // 255 marks no answer yet: the wait ends on any other value, within 16 steps of 100
            // ms, about 1.6 s, and succeeds only for 0.
            this.verifyResult = 255;
            this.waitCounter = 0;
            requestReaderVersion();
            try {
                do {
                    Thread.currentThread().sleep(100);
                    if (this.verifyResult != 255) {
                        break;
                    }
                    this.waitCounter++;
                } while (this.waitCounter <= 15);
            } catch (InterruptedException e1) {
                ThrowableExtension.printStackTrace(e1);
            }
            this.waitCounter = 0;
            if (this.verifyResult == 0) {
                verifyResult = true;
            }
        }
        return verifyResult;
    }

    public IdCardItem readIdCard() {
        // The static handshaking flag stays true for the whole call and is cleared on every return
        // path.
        handshaking = true;
        IdCardItem item;
        if (this.btConnected) {
            if (!handshake()) {
                Log.i("check_woshou", "wo shou shi bai");
                item = new IdCardItem(2);
                handshaking = false;
            } else {
                this.waitCounter = 0;
                // Clearing cardItem first keeps an earlier card from ending the wait, which lasts
                // up to 51 steps of 200 ms, about 10.2 s.
                this.cardItem = null;
                lastCardData = null;
                byte[] dataBuffer = CommandEncoder.encode((byte) 4, null);
                this.transport.send(dataBuffer);
                try {
                    do {
                        Thread.currentThread().sleep(200);
                        if (this.cardItem != null) {
                            break;
                        }
                        this.waitCounter++;
                    } while (this.waitCounter <= 50);
                } catch (InterruptedException e2) {
                    ThrowableExtension.printStackTrace(e2);
                }
                this.waitCounter = 0;
                if (this.cardItem == null) {
                    item = new IdCardItem(2);
                    handshaking = false;
                } else {
                    // lastCardData is static, so it keeps the photo bytes of the last card read by
                    // any instance.
                    lastCardData = this.cardItem.photoBytes;
                    item = this.cardItem;
                    handshaking = false;
                }
            }
        } else {
            // An item built from 3 means not connected; one built from 2 means a failed handshake
            // or no card in time.
            item = new IdCardItem(3);
            handshaking = false;
        }
        return item;
    }

    private boolean connectPending = false;
    private Context context = null;
    String deviceAddress = null;
    private int state;
    private int rssi;
    private IdCardParser legacyCardInfo;
    private IdCardItem cardItem;
    private String hardVersion;
    private String softVersion;
    private BluetoothAdapter bluetoothAdapter;
    private BtListener transportCallback;
    private String lastAddress;
    public boolean btConnected;
    private final String logTag = "ReaderClient";
    private boolean isLogEnable = true;
    BtTransport transport;
    public ReaderListener listener;

    public static byte[] lastCardData;

    byte[] rawResponse;
    public String readerSerial;
    /**
     * Step counter shared by the request wait loops; each expects it to start at 0 and resets it
     * afterwards.
     */
    int waitCounter;
    byte[] writeResponse;
    byte[] setResponse;
    public byte[] auxData1;

    int frameIndex;
    int frameFlags;
    int deviceMode;
    public byte[] auxData2;
    public byte[] auxData3;
    String pendingText;

    int lastError;
    int lastStatus;
    int lastCode;
    int verifyResult;
    byte[] scratchBuffer;
    int scratchLength;
    String scratchText;
    Handler uiHandler;
    public static boolean handshaking;

    static {
        // Loads the native library named iskaer once, when the class is initialised.
        System.loadLibrary("iskaer");
        handshaking = false;

    }

    private final String downloadPath =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    private final String macSpKey = "btmac";
    private final String getMacAction = "com.brisara.client.GET_MAC";
    private final String rcvMacAction = "com.brisara.client.RCV_MAC";
}
