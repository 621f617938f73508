/*
 * Robolectric tests for BluetoothIdReader over BluetoothShell's socket, with a ReaderDevice loaded
 * from the example card answering on the other end. They cover connecting and ACL broadcasts,
 * reading the ID card and the ICCID, writing the SMS centre and the IMSI, the foreign-card check,
 * photo unpacking and sendCommand's reply-frame checks. setUp builds a new Activity, reader and
 * device for each test.
 */
package com.ai.ced.bluetooth.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.comm.BluetoothShell;
import com.comm.Crc16;
import com.comm.ScanResult;
import com.lzw.qlhs.Wlt2bmp;

import examples.Bluetooth;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import standin.IdCardFile;
import standin.ReaderDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothIdReaderTest {

    private static final String MAC = "00:15:83:0C:BF:EB";

    private Activity activity;
    private BluetoothIdReader reader;
    private ReaderDevice device;

    @Before
    public void setUp() throws Exception {
        Bluetooth.on(MAC);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        reader = new BluetoothIdReader(activity);
        device = new ReaderDevice(IdCardFile.load("examples/card.properties"), MAC);
    }

    private void connect(String name) {
        reader.connectBt(MAC, name);
        // connectBt creates BluetoothShell.socket, which plugIn then attaches to the device, so
        // these two steps cannot be swapped.
        Bluetooth.plugIn(BluetoothShell.socket, device);
    }

    @Test
    public void connectsListensAndDisconnects() {
        List<Integer> events = new ArrayList<>();
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)); // before any listener
        shadowOf(Looper.getMainLooper()).idle();
        reader.setListener((what, st, act) -> events.add(what));
        connect("IDR-01");
        assertTrue(reader.connected);
        // With the name IDR-01, b100WS stays false and readIccid answers ST -9. readsTheIccid
        // connects as IDR-ws and gets 0.
        assertFalse(reader.b100WS);
        assertEquals(-9, reader.readIccid().get("ST"));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the two broadcasts sent after setListener are counted, giving 7 then 8.
        assertEquals(List.of(7, 8), events);
        reader.disconnect();
        assertNull(reader.readIdCard());
        reader.release();
    }

    @Test
    public void readsTheCard() {
        connect("IDR-ws");
        ScanResult card = reader.readIdCard();
        assertEquals("张三", card.text1.trim());
        assertEquals("男", card.text2);
        assertEquals("01", card.text3);
        assertEquals("19900101", card.text4);
        assertEquals("北京市东城区正义路2号", card.text5.trim());
        assertEquals("110101199001011234", card.text6);
        assertEquals("北京市公安局东城分局", card.text7.trim());
        assertEquals("20200101", card.text8);
        assertEquals("20400101", card.text9);
        assertEquals(102, card.image.getWidth());
        assertEquals(126, card.image.getHeight());
    }

    @Test
    public void readsTheIccid() {
        connect("IDR-ws");
        HashMap<String, Object> iccid = reader.readIccid();
        assertEquals(0, iccid.get("ST"));
        assertEquals(20, iccid.get("ICCID_LEN"));
        assertEquals("89860112345678901234", iccid.get("ICCID"));
    }

    @Test
    public void writesTheSim() {
        connect("IDR-WS");
        byte[] smsc = "8613800100500".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0, reader.sendData(smsc, smsc.length));
        assertArrayEquals(smsc, device.smsc());
        // A 300-byte centre, longer than 255, is still written and read back whole.
        byte[] longer = new byte[300];
        assertEquals(0, reader.sendData(longer, longer.length));
        assertArrayEquals(longer, device.smsc());
        byte[] imsi = "460019876543210".getBytes(StandardCharsets.US_ASCII);
        byte[] header = {0x08, 0x49};
        // The data and the two-byte header reach the device separately, as imsi()[0] and
        // imsi()[1].
        assertEquals(0, reader.sendDataWithHeader(imsi, imsi.length, header, header.length));
        assertArrayEquals(imsi, device.imsi()[0]);
        assertArrayEquals(header, device.imsi()[1]);
    }

    @Test
    public void tellsForeignersCardsAndUnpacksThePhoto() throws Exception {
        byte[] text = new byte[256];
        assertEquals(0, reader.checkDeviceModel(text));
        text[248] = 'I';
        assertEquals(1, reader.checkDeviceModel(text));
        assertEquals(-1, reader.checkDeviceModel(new byte[250]));

        int[] greys = new int[Wlt2bmp.COLS * Wlt2bmp.ROWS];
        greys[0] = 255; // top left cell white, the rest black
        // 38862 bytes is a 54-byte header plus 126 rows of 308 bytes each: 102 pixels times 3
        // bytes is 306, padded to a multiple of 4.
        byte[] bmp = new byte[38862];
        assertEquals(1, reader.unpackPicture(Wlt2bmp.encode(greys), bmp));
        // The bytes are BM followed by the low bytes of the little-endian file size, 0x97CE =
        // 38862.
        assertEquals("424DCE97", BluetoothIdReader.bytesToHex(bmp, 4));
        // Rows are stored bottom-up, so the image's top row is the last of the 126 and starts at
        // 54 + 125 * 308 = 38554.
        int topRow = 54 + 125 * 308;
        // The first byte of that row lies in the white cell. Byte 9, the fourth pixel, and the
        // first byte of the bottom row at offset 54 are both black.
        assertEquals((byte) 255, bmp[topRow]);
        assertEquals(0, bmp[topRow + 9]);
        assertEquals(0, bmp[54]);
    }

    @Test
    public void anInterruptedPermissionRequestShowsNothing() {
        new PermissionRequester(activity, activity).onRequestPermissionsResult(1, new String[0], new int[0]);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Sends a command to a device that answers it with the given bytes; what sendCommand gives. */
    private int command(byte[] reply, int waitMs) throws Exception {
        reader.connectBt(MAC, "IDR-ws");
        ShadowBluetoothSocket socket = shadowOf(BluetoothShell.socket);
        // The sink yields what the reader wrote and the feeder supplies what it reads, so the
        // thread plays the device.
        InputStream in = socket.getOutputStreamSink();
        OutputStream out = socket.getInputStreamFeeder();
        FutureTask<Void> device = new FutureTask<>(() -> {
            // Reading up to 17 bytes of the command first makes the reply follow sendCommand's
            // write.
            in.read(new byte[17]);
            out.write(reply);
            out.flush();
            return null;
        });
        new Thread(device).start();
        int result = reader.sendCommand((byte) 0, (byte) 3, (byte) 0x0C, 0, new byte[0], waitMs);
        device.get(1, TimeUnit.SECONDS); // the device did answer
        return result;
    }

    private static byte[] frame(int payloadLength) {
        // len is the payload plus 5, and the frame is 12 bytes longer than len. The CRC covers the
        // len bytes that start at the length field. For example, a payload of 0x7B gives len 0x80
        // and a 140-byte frame.
        int len = payloadLength + 5;
        byte[] frame = new byte[12 + len];
        java.util.Arrays.fill(frame, 0, 8, (byte) 0x55);
        frame[8] = 0x04;
        frame[9] = (byte) len;
        frame[10] = (byte) (len >> 8);
        byte[] body = new byte[len];
        System.arraycopy(frame, 9, body, 0, len);
        short crc = Crc16.crc16(body, len);
        frame[9 + len] = (byte) crc;
        frame[10 + len] = (byte) (crc >> 8);
        frame[11 + len] = 0x06;
        return frame;
    }

    @Test
    public void checksTheFrames() throws Exception {
        // len 0x80 sets the low length byte to 0x80, which has the sign bit set as a Java byte.
        // sendCommand still answers 0.
        byte[] good = frame(0x80 - 5);
        assertEquals(0, command(good, 1000));

        byte[] badStart = good.clone();
        badStart[0] = 0x54;
        assertEquals(-1, command(badStart, 1000));

        byte[] badCrc = good.clone();
        // Flipping a bit in the CRC's low byte, three from the end, gives -3.
        badCrc[good.length - 3] ^= 1;
        assertEquals(-3, command(badCrc, 1000));

        byte[] longer = good.clone();
        // A length one larger makes sendCommand wait for a byte that never comes. The shorter 200
        // ms wait ends with -2.
        longer[9]++;
        assertEquals(-2, command(longer, 200));
    }
}
