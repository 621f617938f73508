package examples;

import android.app.Activity;

import com.ai.ced.bluetooth.reader.BluetoothIdReader;
import com.comm.BluetoothShell;
import com.comm.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.IdCardFile;
import standin.ReaderDevice;

/**
 * BluetoothIdReader: connects to the stand-in reader holding a card the user made (argument: the
 * card file, examples/card.properties by default), reads the card and the SIM's ICCID.
 */
@RunWith(RobolectricTestRunner.class)
public class IdReaderExample {

    private static final String MAC = "00:15:83:0C:BF:EB";

    @Test
    public void run() throws Exception {
        String[] args = Host.args();
        IdCardFile card = IdCardFile.load(args.length > 0 ? args[0] : "examples/card.properties");
        // Called before connectBt, so the adapter is already on and the permission granted when
        // the reader connects.
        Bluetooth.on(MAC);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothIdReader reader = new BluetoothIdReader(activity);
        reader.connectBt(MAC, "IDR-ws");
        Bluetooth.plugIn(BluetoothShell.socket, new ReaderDevice(card, MAC));
        System.out.println("connected " + reader.connected);

        ScanResult id = reader.readIdCard();
        // Only some fields are trimmed; sex, nation, birthday and the validity dates print as
        // read.
        System.out.println("name " + id.text1.trim() + ", sex " + id.text2 + ", nation " + id.text3
                + ", born " + id.text4);
        System.out.println("address " + id.text5.trim() + ", ID number " + id.text6.trim());
        System.out.println("issued by " + id.text7.trim() + ", valid " + id.text8 + " - " + id.text9);
        System.out.println("photo " + id.image.getWidth() + "x" + id.image.getHeight());
        System.out.println("ICCID " + reader.readIccid());
        reader.disconnect();
    }
}
