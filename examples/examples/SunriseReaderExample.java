/*
 * Loads the card file into ReaderCore, then runs the same connect, read, write and disconnect
 * sequence on two Bluetooth devices, SR-BT and XGD-01. Each name is set on the shadow device at
 * its own address before a fresh BluetoothCardReader connects to it. ID card results arrive
 * through the Handler on the main looper, which idle() drains after readCard. The SIM is printed
 * before and after writeImsi, so any change shows.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renletro.card.SimCardOperator;
import com.renletro.icardreader.model.ICCardInfo;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.ReaderCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.IdCardFile;
import sunrise.bluetooth.BluetoothCardReader;

/**
 * The sunrise Bluetooth reader on the stand-in readers: reads the ID card and SIM of a card file,
 * writes an IMSI and SMS centre, and does the same on an XGD reader.
 * examples/run examples.SunriseReaderExample [card file] [IMSI] [SMS centre]
 */
@RunWith(RobolectricTestRunner.class)
public class SunriseReaderExample {

    @Test
    public void run() throws Exception {
        String[] args = Host.args();
        ReaderCore.insert(IdCardFile.load(args.length > 0 ? args[0] : "examples/card.properties"));
        String imsi = args.length > 1 ? args[1] : "460029876543210";
        String smsc = args.length > 2 ? args[2] : "+8613800100500";
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Any message whose obj is not an IdentityCardZ, such as an error, is printed as
                // its what and obj.
                if (msg.obj instanceof IdentityCardZ) {
                    IdentityCardZ card = (IdentityCardZ) msg.obj;
                    System.out.println("card: " + card.name + " " + card.gender + " " + card.cardNo + " born "
                            + card.birthPrim + " valid " + card.periodPrim + " type " + card.idType + " DN " + card.dn);
                } else {
                    System.out.println("message " + msg.what + ": " + msg.obj);
                }
            }
        };
        for (String name : new String[]{"SR-BT", "XGD-01"}) {
            String mac = name.startsWith("XGD") ? "00:11:22:33:44:66" : "00:11:22:33:44:55";
            shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setName(name);
            BluetoothCardReader reader = new BluetoothCardReader(handler, RuntimeEnvironment.getApplication());
            System.out.println(name + " connect: " + reader.connect(mac));
            reader.readCard();
            // readCard posts its result to the handler, and idle() runs it so the card line prints
            // before the SIM lines.
            shadowOf(Looper.getMainLooper()).idle();
            printSim(reader);
            System.out.println("write IMSI " + imsi + ", SMS centre " + smsc + ": " + reader.writeImsi(imsi, smsc));
            printSim(reader);
            reader.disconnect();
        }
    }

    /**
     * Reads the ICCID from getCardInfo and the IMSI through SimCardOperator. After the write, the
     * IMSI shows whether writeImsi reached the SIM.
     */
    private static void printSim(BluetoothCardReader reader) {
        ICCardInfo info = reader.getCardInfo();
        System.out.println("SIM: retCode " + info.retCode + ", CARDTYPE " + info.CARDTYPE + " (1 blank), ICCID "
                + info.ICCID + ", IMSI " + new SimCardOperator(reader).queryImsi());
    }
}
