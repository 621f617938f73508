/*
 * Handles the console's card-reader lines by setting up the Bluetooth, NFC and decode-server side
 * that the app talks to. run() returns false for any other line, so the console can try its other
 * handlers. One DecodeServer is kept in a static field and reused by every serve() call, so
 * repeated cardreader lines keep one port.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;

import java.io.IOException;

import standin.BluetoothLink;
import standin.CardReaderDevice;
import standin.DecodeServer;
import standin.IdCardFile;
import standin.NfcBLink;

/**
 * The console's lines for what the user does with the card readers (stand-ins, stubs/standin):
 * "cardreader CARDFILE [MAC]" switches Bluetooth and NFC on, puts the card and SIM of the card file in a
 * Bluetooth reader at MAC (default 00:11:22:33:44:55); "nfctag CARDFILE" holds the card to the phone (Page gives
 * the phone its NFC). The console starts the decode server (serve) before the app first reads its settings.
 */
public final class ReaderStandIns {

    public static final String MAC = "00:11:22:33:44:55";
    private static DecodeServer server;

    private ReaderStandIns() {
    }

    /** Starts the decode server on this machine and names it in the app's settings, which the app reads once. */
    public static void serve(Page page) throws IOException {
        if (server == null) {
            server = new DecodeServer(0);
        }
        // commit() writes synchronously, so the address and port are stored before this method
        // returns.
        PreferenceManager.getDefaultSharedPreferences(page.activity).edit()
                .putString("CN.COM.SENTER.SERVER_KEY1", "127.0.0.1")
                .putString("CN.COM.SENTER.PORT_KEY1", String.valueOf(server.port())).commit();
    }

    /** Runs such a line; false when the line is none of them. */
    public static boolean run(Page page, String[] parts) throws Exception {
        // && binds tighter than ||, so a line with fewer than two parts, or a first word that is
        // neither command, is refused.
        if (parts.length < 2 || !parts[0].equals("cardreader") && !parts[0].equals("nfctag")) {
            return false;
        }
        IdCardFile card = IdCardFile.load(parts[1]);
        if (parts[0].equals("nfctag")) {
            // An nfctag line only dispatches the tag. It neither enables NFC nor starts the
            // server; an earlier cardreader line or serve() does that.
            shadowOf(NfcAdapter.getDefaultAdapter(page.activity)).dispatchTagDiscovered(NfcBLink.tag(card));
            return true;
        }
        String mac = parts.length > 2 ? parts[2] : MAC;
        // Grants the permission and switches on Bluetooth and NFC before the device is attached at
        // the MAC and the server is named.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(NfcAdapter.getDefaultAdapter(page.activity)).setEnabled(true);
        BluetoothLink.attach(mac, new CardReaderDevice(card, mac));
        serve(page);
        System.out.println("cardreader " + mac + " holds " + parts[1] + "; decode server 127.0.0.1:" + server.port());
        return true;
    }
}
