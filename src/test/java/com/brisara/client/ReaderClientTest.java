/*
 * Runs ReaderClient against a BrisaraReader started on MAC, which answers from the card in
 * examples/card.properties in either current or legacy mode. The tests cover connecting, the
 * handshake, reading a plain or encrypted card, writing SIM data, reading the serial, and what
 * each call returns with no link. Other tests feed frames straight into BtListenerAdapter to see
 * what reaches the ReaderListener. setUp clears the BtTransport singleton so each test links
 * afresh, and tearDown closes any reader a test started.
 */
package com.brisara.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brisara.bluetooth.BtTransport;
import com.brisara.util.Logger2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.BrisaraReader;
import standin.IdCardFile;

@RunWith(RobolectricTestRunner.class)
public class ReaderClientTest {

    private static final String MAC = "00:15:83:00:00:01";
    private static final String CARD = "examples/card.properties";
    /**
     * Collects every onCardInfo item, so a test can compare a returned item with the one the
     * listener got.
     */
    private final List<IdCardItem> told = new ArrayList<>();
    private BrisaraReader reader;
    private ReaderClient client;

    @Before
    public void setUp() {
        // Robolectric keeps statics between tests: each test gets a new link.
        ReflectionHelpers.setStaticField(BtTransport.class, "instance", null);
        client = new ReaderClient(RuntimeEnvironment.getApplication());
        client.setListener(new ReaderListener() {
            @Override
            public void onStateChanged(boolean connected) {
            }

            @Override
            public void onCardInfo(IdCardItem item) {
                told.add(item);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // reader is set only by connect, so tests without a reader skip the close.
        if (reader != null) {
            reader.close();
        }
    }

    private void connect(boolean legacy) throws Exception {
        // The reader must be listening before connectDevice, which returns true only once the link
        // is up.
        reader = BrisaraReader.start(MAC, CARD, legacy);
        assertTrue(client.connectDevice(MAC));
    }

    @Test
    public void readsTheCardTheReaderHolds() throws Exception {
        connect(false);
        assertTrue(client.handshake());
        IdCardItem item = client.readIdCard();
        assertTrue(item.decoded);
        // The text begins with the name followed by a space.
        assertTrue(item.text.startsWith("张三 "));
        assertTrue(item.text.contains("110101199001011234"));
        assertArrayEquals(IdCardFile.load(CARD).wlt(), item.photoBytes);
        // readIdCard returns the same instance it passes to the listener.
        assertSame(item, told.get(0));
    }

    @Test
    public void aLegacyReadersEncryptedCardIsReadToo() throws Exception {
        // No handshake is made here, and the legacy encrypted card still decodes to the file's own
        // text and photo bytes.
        connect(true);
        IdCardItem item = client.readIdCard();
        assertTrue(item.decoded);
        assertArrayEquals(IdCardFile.load(CARD).text(), item.textBytes);
        assertArrayEquals(IdCardFile.load(CARD).wlt(), item.photoBytes);
    }

    @Test
    public void writesTheSimAndReadsItsSerialNumber() throws Exception {
        connect(false);
        // writeData returns 1 when the reader accepts the IMSI, which the reader then holds.
        assertEquals(1, client.writeData("460019876543210".getBytes(), null));
        assertEquals("460019876543210", reader.imsi);
        // With type 1 the string lands in the reader's smsc.
        assertEquals(1, client.setDeviceString("13912345678", (byte) 1));
        assertEquals("13912345678", reader.smsc);
        assertEquals("89860112345678901234", client.readReaderSerial());
    }

    @Test
    public void aCallAfterAnUnansweredHandshakeWaitsItsWholeTime() throws Exception {
        // A linked reader that does not answer the handshake, then answers the IMSI write after 4 s.
        client.btConnected = true;
        client.transport = BtTransport.getInstance();
        assertFalse(client.handshake());
        new Thread(() -> {
            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                return;
            }
            // After 4 s, a frame with command 98 and payload {1} arrives as if the reader
            // answered. writeData must still be waiting, so the failed handshake did not cut its
            // wait short.
            new BtListenerAdapter(client).onPacket(FrameCodec.buildFrame((byte) 98, new byte[]{1}));
        }).start();
        assertEquals(1, client.writeData("460019876543210".getBytes(), null));
    }

    @Test
    public void theSdkLogReachesItsFile() throws Exception {
        // The path comes from Logger2's static logPath.
        File log = new File((String) ReflectionHelpers.getStaticField(Logger2.class, "logPath"));
        // Robolectric gives each test a new storage folder; a phone keeps its Download folder.
        log.getParentFile().mkdirs();
        Logger2.info("reader log line");
        // Each line ends with a colon, the message and a newline.
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).endsWith(":reader log line\n"));
    }

    @Test
    public void withoutALinkNothingIsSent() {
        // With no reader listening, the link fails, and every call below answers at once without
        // sending anything.
        assertFalse(client.connectDevice(MAC));
        assertFalse(client.handshake());
        // readIdCard still returns an item, with errorCode 3, rather than null.
        assertEquals(3, client.readIdCard().errorCode);
        // Both write calls return -2 with no link.
        assertEquals(-2, client.writeData("460019876543210".getBytes(), null));
        assertEquals(-2, client.setDeviceString("13912345678", (byte) 1));
        assertEquals("", client.readReaderSerial());
    }

    @Test
    public void cardsInA5FramesAndTheNoCardStatusReachTheListener() throws Exception {
        IdCardFile card = IdCardFile.load(CARD);
        // The payload is 1280 bytes: 256 text bytes, then 1024 photo bytes.
        byte[] payload = new byte[1280];
        System.arraycopy(card.text(), 0, payload, 0, 256);
        System.arraycopy(card.wlt(), 0, payload, 256, 1024);
        BtListenerAdapter adapter = new BtListenerAdapter(client);
        // Frames with command 48 and with command 0x10 each carry a card, and each yields a
        // listener item.
        adapter.onPacket(FrameCodec.buildFrame((byte) 48, payload));
        adapter.onPacket(FrameCodec.buildFrame((byte) 0x10, payload));
        // A status of 1 reaches the listener as an undecoded item with errorCode 1.
        adapter.onMessage(CommandEncoder.encode((byte) 4, new byte[]{1}));
        assertEquals(3, told.size());
        assertArrayEquals(card.text(), told.get(0).textBytes);
        assertArrayEquals(card.wlt(), told.get(1).photoBytes);
        assertEquals(1, told.get(2).errorCode);
        assertFalse(told.get(2).decoded);
        // A frame that claims a card but stops short of it is no card.
        byte[] cut = CommandEncoder.encode((byte) 4, new byte[1000]);
        // These two bytes are set as in a card frame, but the 1000-byte payload is shorter than
        // the 1280 a card takes.
        cut[9] = (byte) 0x20;
        cut[10] = (byte) 0x05;
        adapter.onMessage(cut);
        // No item reaches the listener, and an IdCardItem built from the frame has null text.
        assertEquals(3, told.size());
        assertNull(new IdCardItem(cut).text);
    }
}
