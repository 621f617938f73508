package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ai.ced.bluetooth.reader.BluetoothBusiness;
import com.pelvobex.reader.CardReader;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.PelvobexDecodeServer;
import standin.IdCardFile;
import standin.ReaderDevice;
import standin.RealSleep;

/**
 * com.pelvobex's CardReader joined to BluetoothBusiness as a caller joins them: writes an IMSI and
 * an SMS centre to the stand-in reader, reads its ICCID and number, then reads the card through
 * the reader and the stand-in decode server and prints what BluetoothBusiness's callback receives
 * (arguments: the card file, examples/card.properties by default, and the server's port, any free
 * one by default).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleep.class)
public class CardReaderExample {

    /**
     * The same address goes to the device, to Bluetooth.on, to rfcomm and to connect, so the app's
     * socket is the one the device is plugged into.
     */
    private static final String MAC = "00:15:83:0C:BF:EB";

    @Test
    public void run() throws Exception {
        String[] args = Host.args();
        IdCardFile card = IdCardFile.load(args.length > 0 ? args[0] : "examples/card.properties");
        // Port 0 lets the system pick a free port. server.port() reports the one actually bound,
        // which setServer hands to the reader.
        PelvobexDecodeServer server = new PelvobexDecodeServer(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        ReaderDevice device = new ReaderDevice(card, MAC);
        Bluetooth.on(MAC);
        // Plugged in before connect, so the device can answer from the app's first write.
        Bluetooth.plugIn(Bluetooth.rfcomm(MAC), device);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothBusiness business = new BluetoothBusiness(activity);
        // A one-element array, because the lambda cannot assign a captured local. The callback
        // writes it and the loop below polls it.
        boolean[] answered = new boolean[1];
        business.setListener((id, fingerPrint, fingerPrintCharacter) -> {
            answered[0] = true;
            System.out.println("callback: " + (id == null ? "no card" : id.name + ", " + id.sex + ", nation "
                    + id.nation + ", born " + id.birthday + ", " + id.address + ", " + id.idNumber + ", "
                    + id.issuer + ", valid " + id.validity + ", reader " + id.deviceNumber + ", photo "
                    + id.photo.length + " bytes"));
        });
        CardReader reader = new CardReader(business.handler, activity);
        reader.setServer("localhost", server.port());
        System.out.println("connect " + reader.connect(MAC));

        byte[] imsi = "460019876543210".getBytes(StandardCharsets.US_ASCII);
        System.out.println("writeImsi " + reader.writeImsi(imsi, new byte[0]) + ": the reader holds "
                + new String(device.imsi()[0], StandardCharsets.US_ASCII));
        byte[] smsc = "8613800100500".getBytes(StandardCharsets.US_ASCII);
        System.out.println("writeSmscId " + reader.writeSmscId(smsc) + ": the reader holds "
                + new String(device.smsc(), StandardCharsets.US_ASCII));
        // readIccid fills these out-parameters: size[0] is the count of valid bytes in iccid, used
        // as the string length.
        byte[] size = new byte[1], iccid = new byte[32];
        reader.readIccid(size, iccid);
        System.out.println("ICCID " + new String(iccid, 0, size[0], StandardCharsets.US_ASCII));
        System.out.println("reader number " + reader.readDeviceNumber());

        // preOccupy starts the card read, and its outcome arrives only through the listener.
        reader.preOccupy();
        // 250 turns of 20 ms allow about five seconds. Each idle delivers messages posted to the
        // main-thread handler, which is where the callback can run.
        for (int i = 0; i < 250 && !answered[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.close();
    }
}
