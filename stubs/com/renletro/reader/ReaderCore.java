// Stand-in for the closed Bluetooth ID-card reader SDK and its reader (hardware). It holds the card
// and SIM the run gives it (insert, from a card file the user made: standin.IdCardFile; the SIM,
// there when the file has an iccid, is the one of standin.CardReaderDevice), reports
// firmware SRB2021V50101 (the system property standin.reader.firmware changes it), reads the card
// from the ID module's text block and photo (the Wlt2bmp stand-in decodes it), answers commands
// 0x93 (text and photo: a 14-byte header with their lengths, then both) and 0x95 (DN, then 9000),
// and passes APDUs to the SIM.
package com.renletro.reader;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import com.renletro.card.NfcIDCardReader;
import com.renletro.command.CommandPacket;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.util.ByteArrays;
import com.zkteco.android.IDReader.WLTService;

import java.io.IOException;

import standin.CardReaderDevice;
import standin.IdCardFile;

public class ReaderCore {
    private static final String TAG = "ReaderCore";
    /** An answer to reset of a GSM SIM. */
    private static final byte[] ATR = {0x3B, 0x02, 0x14, 0x50};
    private static IdCardFile card;
    private static CardReaderDevice sim;

    private final ReadCallback callback;
    private final StateListener listener;
    private final RetryPolicy retry;
    private String address;
    private boolean powered;
    private IDecodeIDServerListener decodeListener;

    public ReaderCore(Context context, String deviceId, ReadCallback callback, StateListener listener, RetryPolicy retry,
            ReaderConfig config) {
        this.callback = callback;
        this.listener = listener;
        this.retry = retry;
    }

    /** Puts a card and its SIM on the readers (null takes them off). */
    public static void insert(IdCardFile file) throws IOException {
        card = file;
        sim = file == null || file.get("iccid").isEmpty() ? null : new CardReaderDevice(file, "ReaderCore");
    }

    public static IdCardFile card() {
        return card;
    }

    /** The SIM on the readers, null when none is on. */
    public static CardReaderDevice sim() {
        return sim;
    }

    /** The card as the SDK gives it, with the photo decoded; null when no card is on. */
    public static IdentityCardZ readCard() throws IOException {
        if (card == null) {
            return null;
        }
        byte[] text = card.text();
        byte[] photo = new byte[38556];
        WLTService.wlt2Bmp(card.wlt(), photo);
        return NfcIDCardReader.decoded(text, photo);
    }

    /** 0 when connected; -1 when Bluetooth is off or the address is none. */
    public int connect(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return -1;
        }
        address = mac;
        // The SDK keeps what the reader reports in the shared state.
        ReaderConfig shared = DeviceHolder.getInstance().getConfig();
        if (shared != null) {
            shared.setFirmwareVersion(System.getProperty("standin.reader.firmware", "SRB2021V50101"));
        }
        DeviceHolder.getInstance().getDeviceInfo().setSerialNumber(getDeviceSerial());
        listener.stateChanged(1);
        return 0;
    }

    public void disconnect() {
        address = null;
        powered = false;
    }

    public String getDeviceSerial() {
        return address == null ? "" : "SR" + address.replace(":", "");
    }

    public void setDecodeListener(IDecodeIDServerListener listener) {
        decodeListener = listener;
    }

    /**
     * Reads the card through the callback (text, photo, then the card) and gives 0; else -2 when
     * not connected, -3 when no card came within the tries the retry policy allows (20 ms apart),
     * -99 when the card's photo can't be read.
     */
    public int readIdCard(long timeout) {
        if (address == null) {
            return -2;
        }
        listener.stateChanged(2);
        for (int tries = 1; card == null && tries * 20L < timeout && retry.tryAgain(tries); tries++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException err) {
                return -3;
            }
        }
        if (card == null) {
            return -3;
        }
        listener.stateChanged(3);
        try {
            IdentityCardZ read = readCard();
            callback.idInfoText(read.originalBytes);
            callback.idImage(read.avatar);
            callback.idInfo(read);
        } catch (IOException err) {
            Log.e(TAG, "photo", err);
            return -99;
        }
        listener.stateChanged(4);
        return 0;
    }

    /** The reader's reply, null when not connected; status 1 when no card is on. */
    public CommandPacket send(CommandPacket command) {
        if (address == null) {
            return null;
        }
        CommandPacket reply = new CommandPacket().setCommand(command.getCommand()).setData(new byte[0]);
        if (card == null) {
            return reply.setStatus(1);
        }
        if (command.getCommand() == (byte) 0x95) {
            String dn = DeviceUtils.hash(card.get("idNumber")).substring(0, 16);
            return reply.setData(ByteArrays.hexToBytes(dn + "9000"));
        }
        if (command.getCommand() != (byte) 0x93) {
            return reply.setStatus(2);
        }
        byte[] data = new byte[14 + 256 + 1024];
        data[10] = 0x01;
        data[12] = 0x04;
        System.arraycopy(card.text(), 0, data, 14, 256);
        try {
            System.arraycopy(card.wlt(), 0, data, 270, 1024);
        } catch (IOException err) {
            return reply.setStatus(3);
        }
        return reply.setData(data);
    }

    /** Data for the reader's display and log. */
    public void sendData(String data) {
        Log.i(TAG, "to " + address + ": " + data);
    }

    /** The SIM's answer to reset, or null when not connected or no SIM is on. */
    public byte[] powerOn() {
        powered = address != null && sim != null;
        return powered ? ATR : null;
    }

    public void powerOff() {
        powered = false;
    }

    public byte[] transmit(byte[] apdu) throws IOException {
        if (!powered || sim == null) {
            throw new IOException("SIM not powered");
        }
        return sim.sim(apdu);
    }
}
