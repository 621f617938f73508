package examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.ralvivan.readcard.openapi.CardSDK;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BluetoothLink;
import standin.CardReaderDevice;
import standin.DecodeServer;
import standin.IdCardFile;

/**
 * com.ralvivan CardSDK: reads the ID card and the SIM's ICCID from a Bluetooth reader (stand-in) holding
 * the card file given as argument (default examples/card.properties), decoding through the decode server
 * stand-in on this machine. Run: examples/run examples.CardSdkExample [card file]
 */
@RunWith(RobolectricTestRunner.class)
public class CardSdkExample {

    @Test
    public void run() throws Exception {
        String file = Host.args().length > 0 ? Host.args()[0] : "examples/card.properties";
        String mac = "00:11:22:33:44:55";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothLink.attach(mac, new CardReaderDevice(IdCardFile.load(file), mac));
        // Port 0 picks a free port, and server.port() gives the SDK the one actually bound.
        try (DecodeServer server = new DecodeServer(0)) {
            CardSDK sdk = CardSDK.getInstance(CardSDK.Mode.BlueTooth);
            sdk.setContext(app);
            sdk.setServerAddress("127.0.0.1");
            sdk.setServerPort(server.port());
            System.out.println("registerBTCard " + mac + ": " + sdk.registerBTCard(mac));
            CardSDK.IDCardResult card = sdk.readCard_Sync();
            System.out.println("readCard_Sync: " + card.getError());
            JSONObject json = new JSONObject(card.getResult());
            // The avatar is removed from the JSON so the rest prints whole. The size shown is the
            // number of comma-separated items in the avatar's string form.
            System.out.println("  avatar: a JPEG of " + json.remove("avatar").toString().split(",").length + " bytes");
            System.out.println("  " + json);
            // A 128-byte buffer. trim() removes characters at or below a space, including NUL
            // padding after the ICCID.
            byte[] iccid = new byte[128];
            System.out.println("simInit: " + sdk.simInit());
            int state = sdk.readSimICCID(iccid);
            System.out.println("readSimICCID: " + state + " (0 blank, 1 issued, -1 failed) "
                    + new String(iccid, StandardCharsets.US_ASCII).trim());
            sdk.unRegisterCard();
        }
    }
}
