/*
 * Runs CardReader against a simulated Bluetooth reader. setUp turns Bluetooth on, plugs a
 * ReaderDevice holding a card's data into the RFCOMM socket, and wires the reader to
 * BluetoothBusiness's handler, whose listener stores each identity read in results. Results and
 * errors travel as messages on the main looper, so awaitMessage idles it until either a result or
 * an alert dialog appears. The frame test at the end calls FrameBuilder and FrameParser directly
 * and needs none of this setup.
 */
package com.pelvobex.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.ai.ced.bluetooth.reader.BluetoothBusiness;
import com.ai.ced.bluetooth.reader.DialogUtils;
import com.pelvobex.frame.FrameBuilder;

import examples.Bluetooth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PelvobexDecodeServer;
import standin.IdCardFile;
import standin.ReaderDevice;
import standin.RealSleep;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleep.class)
public class CardReaderTest {

    private static final String MAC = "00:15:83:0C:BF:EB";

    private final List<IdentityCard2> results = new ArrayList<>();
    private BluetoothBusiness business;
    private CardReader reader;
    private BluetoothSocket socket;
    private IdCardFile card;
    private ReaderDevice device;

    @Before
    public void setUp() throws Exception {
        Bluetooth.on(MAC);
        BluetoothClient.adapter = BluetoothAdapter.getDefaultAdapter();
        socket = Bluetooth.rfcomm(MAC);
        card = IdCardFile.load("examples/card.properties");
        device = new ReaderDevice(card, MAC);
        Bluetooth.plugIn(socket, device);
        // Closes any dialog an earlier test left, so awaitMessage sees only this test's dialog.
        DialogUtils.dismiss();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        business = new BluetoothBusiness(activity);
        business.setListener((id, fingerPrint, fingerPrintCharacter) -> results.add(id));
        reader = new CardReader(business.handler, activity);
    }

    /** Waits for BluetoothBusiness to take a message; the dialog's text, if it showed one. */
    private String awaitMessage() throws InterruptedException {
        // Gives up after at most 250 rounds of 20 ms, about 5 seconds.
        for (int i = 0; i < 250 && results.isEmpty() && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void connectsAndDisconnects() {
        reader.setMode(1);
        assertTrue(reader.connect(MAC));
        assertTrue(socket.isConnected());
        reader.disconnect();
        assertFalse(socket.isConnected());
        // disconnect also drops the channel reference.
        assertNull(reader.bluetoothChannel);
    }

    @Test
    public void aConnectThatGetsThroughOnItsRetryIsConnected() throws Exception {
        // The first socket times out as Android reports it; the one on channel 1 gets through.
        shadowOf(socket).setConnectException(new IOException("read failed, socket might closed or timeout, read ret: -1"));
        socket.close();
        assertTrue(reader.connect(MAC));
        assertTrue(reader.bluetoothChannel.isConnected());
    }

    @Test
    public void aLostReaderIsShown() throws Exception {
        assertTrue(reader.connect(MAC));
        // Closing the feeder ends the socket's input. The reader reports the lost connection with
        // statusMessages[6] and closes the socket.
        shadowOf(socket).getInputStreamFeeder().close();
        assertEquals(ReaderConstants.statusMessages[6], awaitMessage());
        assertFalse(socket.isConnected());
    }

    @Test
    public void preOccupyReadsTheCardThroughTheServer() throws Exception {
        // Port 0 lets the server take a free port, which port() reads back.
        PelvobexDecodeServer server = new PelvobexDecodeServer(0);
        assertTrue(reader.connect(MAC));
        reader.setServerWithAuth("localhost", server.port(), "", 0);
        reader.preOccupy();
        // No dialog means the read succeeded and the identity is in results.
        assertNull(awaitMessage());
        IdentityCard2 id = results.get(0);
        assertEquals("张三", id.name);
        assertEquals("男", id.sex);
        assertEquals("01", id.nation);
        assertEquals("19900101", id.birthday);
        assertEquals("北京市东城区正义路2号", id.address);
        assertEquals("110101199001011234", id.idNumber);
        assertEquals("北京市公安局东城分局", id.issuer);
        assertEquals("20200101-20400101", id.validity);
        // The device number is the reader's MAC in lower-case hex with its colons removed.
        assertEquals("0015830cbfeb", id.deviceNumber);
        assertArrayEquals(card.wlt(), id.photo);
        // The reader disconnects once the card is read.
        assertFalse(socket.isConnected());
        server.close();
    }

    @Test
    public void anUnreachableServerIsReported() throws Exception {
        PelvobexDecodeServer server = new PelvobexDecodeServer(0);
        // The server is closed before use, so its port refuses the connection and preOccupy shows
        // statusMessages[11].
        server.close();
        assertTrue(reader.connect(MAC));
        reader.setServer("localhost", server.port());
        reader.preOccupy();
        assertEquals(ReaderConstants.statusMessages[11], awaitMessage());

        DialogUtils.dismiss();
        ShadowAlertDialog.reset();
        // With silent set, no dialog appears and the failure reaches the listener as a null
        // identity instead. It is the only entry, since the first failure added none.
        business.silent = true;
        reader.preOccupy();
        awaitMessage();
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void writesAndReadsTheSim() {
        assertTrue(reader.connect(MAC));
        byte[] imsi = "460019876543210".getBytes(StandardCharsets.US_ASCII);
        byte[] imsi2 = "460020000000001".getBytes(StandardCharsets.US_ASCII);
        // The write methods return 1 on success, and the ReaderDevice keeps what was written so it
        // can be compared.
        assertEquals(1, reader.writeImsi(imsi, imsi2));
        assertArrayEquals(imsi, device.imsi()[0]);
        assertArrayEquals(imsi2, device.imsi()[1]);
        byte[] smsc = "8613800100500".getBytes(StandardCharsets.US_ASCII);
        assertEquals(1, reader.writeSmscId(smsc));
        assertArrayEquals(smsc, device.smsc());
        byte[] size = new byte[1], iccid = new byte[32];
        assertEquals(1, reader.readIccid(size, iccid));
        // readIccid puts the ICCID's length into size[0].
        assertEquals("89860112345678901234", new String(iccid, 0, size[0], StandardCharsets.US_ASCII));
        assertEquals("0015830cbfeb", reader.readDeviceNumber());
        reader.disconnect();
    }

    /** The stand-in reader of the job tests sends only good frames. */
    @Test
    public void aFrameWithABadLengthCrcOrEndIsRefused() {
        byte[] sent = new byte[64], frame = new byte[64], param = new byte[64];
        int[] paramSize = new int[1];
        // The frame handed to FrameParser starts 8 bytes into what buildFrame wrote, so its size
        // is the returned length less 8.
        int size = FrameBuilder.buildFrame((byte) 3, (byte) 15, new byte[] {0, 2, '8', '9'}, 4, sent) - 8;
        System.arraycopy(sent, 8, frame, 0, size);
        assertEquals(0, FrameParser.parse(frame, size, param, paramSize));
        frame[1]++;
        assertEquals(-2, FrameParser.parse(frame, size, param, paramSize));
        frame[1]--;
        frame[7]++;
        assertEquals(-3, FrameParser.parse(frame, size, param, paramSize));
        // frame[7] is still altered here, yet the zeroed last byte makes parse return -1.
        frame[size - 1] = 0;
        assertEquals(-1, FrameParser.parse(frame, size, param, paramSize));
    }
}
