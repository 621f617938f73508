/*
 * Adds a connect and disconnect pair, exposed through CardChannel, around the session logic
 * inherited from PosReaderHelper.
 */
package sunrise.external;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

import com.renletro.card.CardChannel;

import sunrise.helper.PosReaderHelper;

/**
 * The XGD Bluetooth reader (names starting XGD, DQ or M2): PosReaderHelper's SIM and ID-card
 * session on its SimReaderDevice, with the connection added.
 */
public class ExternalCardReader extends PosReaderHelper implements CardChannel {

    public ExternalCardReader(Handler handler, Context context) {
        super(handler, context);
    }

    /** Starts the reader's session; 0 when started, -1 for a text that is no Bluetooth address. */
    public int connect(String mac) {
        // A malformed address returns -1 before any session starts; any well-formed address always
        // gives 0.
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            return -1;
        }
        startSession();
        return 0;
    }

    public void disconnect() {
        // The session is closed before the reader is stopped.
        closeSession();
        stopReader();
    }
}
