// Stand-in for the Bluetooth ID-card/SIM reader that com.brisara.client.ReaderClient drives (hardware): it sits
// on the other end of Robolectric's Bluetooth socket and answers the frames the app sends, from the card and
// SIM of a card file the user made (IdCardFile). Message frames: handshake (1), read card (4). A5 frames: SIM
// serial number, the ICCID (0x52); write IMSI (0x62); write SMS centre (0x63). A legacy reader answers the
// card read with its 3DES-encrypted form (A5 0x59).
package standin;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.brisara.bluetooth.BtListener;
import com.brisara.bluetooth.BtTransport;
import com.brisara.client.CommandEncoder;
import com.brisara.client.CryptoUtil;
import com.brisara.client.FrameCodec;
import com.comm.HexUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;

public final class BrisaraReader implements BtListener, Runnable {

    private final IdCardFile card;
    private final boolean legacy;
    private final InputStream fromApp;
    private final OutputStream toApp;
    private volatile boolean closed;
    /** The SIM: its ICCID from the card file, and what the app wrote to it. */
    public String iccid;
    public String imsi;
    public String smsc;

    private BrisaraReader(IdCardFile card, boolean legacy, BluetoothSocket socket) {
        this.card = card;
        this.legacy = legacy;
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        this.fromApp = shadow.getOutputStreamSink();
        this.toApp = shadow.getInputStreamFeeder();
        this.iccid = card.get("iccid");
        this.imsi = card.get("imsi");
        this.smsc = card.get("smsc");
    }

    /** Turns the phone's Bluetooth on for the app and puts the reader at this address, holding the card file's card. */
    public static BrisaraReader start(String address, String cardFile, boolean legacy) throws IOException {
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(BtTransport.SPP);
        BrisaraReader reader = new BrisaraReader(IdCardFile.load(cardFile), legacy, socket);
        Thread thread = new Thread(reader, "BrisaraReader " + address);
        thread.setDaemon(true);
        thread.start();
        return reader;
    }

    public void close() throws IOException {
        closed = true;
        fromApp.close();
        toApp.close();
    }

    @Override
    public void run() {
        while (!closed) {
            try {
                BtTransport.pump(fromApp, this);
                return;
            } catch (IOException e) {
                // The pipe reports a finished writer thread between frames: wait for the next one.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }

    @Override
    public void onMessage(byte[] message) {
        try {
            if (message[13] == 1) {
                answer(CommandEncoder.encode((byte) 1, new byte[]{0}));
            } else if (message[13] == 4 && legacy) {
                answer(legacyFrame(card));
            } else if (message[13] == 4) {
                answer(CommandEncoder.encode((byte) 4, join(new byte[]{0}, card.text(), card.wlt())));
            }
        } catch (IOException e) {
            closed = true;
        }
    }

    @Override
    public void onPacket(byte[] packet) {
        byte[] payload = Arrays.copyOfRange(packet, 6, packet.length - 1);
        byte status = (byte) (iccid.isEmpty() ? 0x41 : 1);
        try {
            if (packet[3] == 0x52) {
                answer(FrameCodec.buildFrame(packet[3], HexUtil.hexToBytes(iccid)));
            } else if (packet[3] == 0x62) {
                if (status == 1) {
                    imsi = digits(payload, 0, 9).substring(3);
                }
                answer(FrameCodec.buildFrame(packet[3], new byte[]{status}));
            } else if (packet[3] == 0x63) {
                if (status == 1) {
                    smsc = digits(payload, 4, 6);
                }
                answer(FrameCodec.buildFrame(packet[3], new byte[]{status}));
            }
        } catch (IOException e) {
            closed = true;
        }
    }

    @Override
    public void onStateChanged(boolean connected) {
    }

    @Override
    public void onReset() {
    }

    /** A legacy reader's card: A5 0x59 | a random 16-byte key | the text block in 3DES with it | the photo. */
    public static byte[] legacyFrame(IdCardFile card) throws IOException {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        byte[] key24 = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, key24, 16, 8);
        return FrameCodec.buildFrame((byte) 0x59, join(key, CryptoUtil.encrypt(key24, card.text()), card.wlt()));
    }

    /** Digits packed two a byte, low nibble first, up to a nibble 0xF. */
    private static String digits(byte[] bytes, int from, int count) {
        StringBuilder out = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            for (int nibble : new int[]{bytes[i] & 0x0F, (bytes[i] >> 4) & 0x0F}) {
                if (nibble == 0x0F) {
                    return out.toString();
                }
                out.append(nibble);
            }
        }
        return out.toString();
    }

    private static byte[] join(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }

    private synchronized void answer(byte[] frame) throws IOException {
        toApp.write(frame);
        toApp.flush();
    }
}
