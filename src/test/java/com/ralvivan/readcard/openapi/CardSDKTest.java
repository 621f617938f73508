/*
 * Runs CardSDK end to end against in-process devices from the standin package. These devices are
 * reached over Bluetooth, OTG and NFC. A local DecodeServer answers the SDK's network requests.
 * sdk() sets up one SDK per mode with the application context, a main-looper Handler that records
 * every message code, and the server's address and port. Device-backed tests first attach a
 * CardReaderDevice holding an IdCardFile (or none), then register the SDK with it. Only after that
 * do they read, query or write. Handler messages, and asynchronous results, appear only after the
 * main looper is idled.
 */
package com.ralvivan.readcard.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralvivan.readcard.openapi.CardSDK.Error;
import com.ralvivan.readcard.openapi.CardSDK.Mode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.BluetoothLink;
import standin.CardReaderDevice;
import standin.DecodeServer;
import standin.IdCardFile;
import standin.NfcBLink;
import standin.UsbLink;

@RunWith(RobolectricTestRunner.class)
public class CardSDKTest {

    private static final String MAC = "00:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The what code of every message the SDK sends to its handler, in arrival order.
     */
    private final List<Integer> messages = new ArrayList<>();
    private DecodeServer server;

    @Before
    public void setUp() throws Exception {
        // one CardSDK per mode lives in a static map: each test starts with fresh ones
        ReflectionHelpers.setStaticField(CardSDK.class, "controlMap", new HashMap<Mode, CardSDK>());
        // The permission and an enabled adapter let registerBTCard succeed;
        // connectsAndDisconnectsOverBluetooth switches the adapter off to see it fail.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Port 0 leaves the port choice to the system; sdk() reads the chosen port back with
        // port().
        server = new DecodeServer(0);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Writes the lines, joined by newlines, to a temporary properties file in UTF-8 so that the
     * Chinese values keep their characters, then loads it. IdCardParserTest uses it too.
     */
    public static IdCardFile card(String... lines) throws Exception {
        File file = File.createTempFile("card", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return IdCardFile.load(file.getPath());
    }

    /**
     * getInstance keeps one SDK per mode, so each call here configures that mode's shared instance
     * again.
     */
    private CardSDK sdk(Mode mode) {
        CardSDK sdk = CardSDK.getInstance(mode);
        sdk.setContext(app);
        sdk.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });
        sdk.setServerAddress("127.0.0.1");
        sdk.setServerPort(server.port());
        return sdk;
    }

    /**
     * Attaches a reader holding the given card at MAC (null gives a reader with no card) and
     * asserts that the SDK connects to it.
     */
    private CardSDK bluetooth(IdCardFile card) throws Exception {
        BluetoothLink.attach(MAC, new CardReaderDevice(card, MAC));
        CardSDK sdk = sdk(Mode.BlueTooth);
        assertTrue(sdk.registerBTCard(MAC));
        return sdk;
    }

    private List<Integer> messages() {
        shadowOf(Looper.getMainLooper()).idle();
        return messages;
    }

    /**
     * The raw result text is the assertion message, so a failed read shows what came back.
     */
    private static JSONObject success(CardSDK.IDCardResult result) throws Exception {
        assertEquals(result.getResult(), Error.success, result.getError());
        return new JSONObject(result.getResult());
    }

    @Test
    public void readsAResidentCardOverBluetoothWithItsPhoto() throws Exception {
        JSONObject card = success(bluetooth(IdCardFile.load("examples/card.properties")).readCard_Sync());
        assertEquals("", card.getString("type"));
        assertEquals("张三", card.getString("name"));
        assertEquals("男", card.getString("gender"));
        assertEquals("汉", card.getString("ethnicity"));
        assertEquals("北京市东城区正义路2号", card.getString("address"));
        assertEquals("110101199001011234", card.getString("cardNo"));
        assertEquals("20200101-20400101", card.getString("period"));
        JSONArray avatar = card.getJSONArray("avatar");
        // The photo comes as a JSON array of at most 20480 numbers; each is narrowed to a byte and
        // the bytes decode as a 102 by 126 image.
        assertTrue(avatar.length() <= 20480);
        byte[] jpeg = new byte[avatar.length()];
        for (int i = 0; i < jpeg.length; i++) {
            jpeg[i] = (byte) avatar.getInt(i);
        }
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(102, photo.getWidth());
        assertEquals(126, photo.getHeight());
        assertTrue(messages().containsAll(List.of(112, 144, 20000002)));
    }

    @Test
    public void readsAsynchronouslyWithProgress() throws Exception {
        CardSDK sdk = bluetooth(IdCardFile.load("examples/card.properties"));
        List<Integer> levels = new ArrayList<>();
        String[] json = new String[1];
        sdk.setOnReadIDCardProgressListener(new CardSDK.OnReadIDCardProgressListener() {
            @Override
            public void onReadProgress(int level) {
                levels.add(level);
            }
        });
        sdk.setOnReadIDCardResultListener(new CardSDK.OnReadIDCardResultListener() {
            @Override
            public void onReadError(Error error) {
                fail(error.getMsg());
            }

            @Override
            public void onReadSuccess(String jsonString) {
                json[0] = jsonString;
            }
        });
        sdk.readCard_Async();
        // The result arrives asynchronously, so the loop polls up to 500 times with 10 ms sleeps
        // (about five seconds), idling the looper on each pass until the result listener sets
        // json[0].
        for (int i = 0; i < 500 && json[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("张三", new JSONObject(json[0]).getString("name"));
        assertEquals(100, (int) levels.get(levels.size() - 1));
    }

    @Test
    public void readFailuresGiveTheirErrorCodes() throws Exception {
        CardSDK empty = bluetooth(null);
        // The reader has no card, so the read fails with err_no_idcard.
        assertEquals(Error.err_no_idcard, empty.readCard_Sync().getError());
        // Nothing listens on port 1. After the reader is attached again with a card, the read
        // fails at the server step with err_connect_server and sends message 90000001.
        empty.setServerPort(1);
        BluetoothLink.attach(MAC, new CardReaderDevice(IdCardFile.load("examples/card.properties"), MAC));
        assertTrue(empty.registerBTCard(MAC));
        assertEquals(Error.err_connect_server, empty.readCard_Sync().getError());
        assertTrue(messages().contains(90000001));
        // With the device unregistered, the next read fails before reaching the device, with
        // err_connect_device.
        empty.unRegisterCard();
        assertEquals(Error.err_connect_device, empty.readCard_Sync().getError());
    }

    @Test
    public void connectsAndDisconnectsOverBluetooth() throws Exception {
        CardSDK sdk = sdk(Mode.BlueTooth);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, registration fails and only message 113 is sent.
        assertFalse(sdk.registerBTCard(MAC));
        assertTrue(messages().contains(113));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothLink.attach(MAC, new CardReaderDevice(null, MAC));
        assertTrue(sdk.registerBTCard(MAC));
        assertTrue(sdk.unRegisterCard());
        // Nothing is registered any longer, so a second unregister returns false.
        assertFalse(sdk.unRegisterCard());
        // Four codes in order: the failed attempt, then the successful registration and the two
        // codes that follow it.
        assertEquals(List.of(113, 112, 128, 129), messages());
    }

    @Test
    public void readsOverOtg() throws Exception {
        UsbLink.attach(app, new CardReaderDevice(IdCardFile.load("examples/card.properties"), "OTG"));
        CardSDK sdk = sdk(Mode.OTG);
        assertTrue(sdk.registerOTGCard());
        assertEquals("张三", success(sdk.readCard_Sync()).getString("name"));
        // This reader holds the example card, and its SIM state is 1, whereas tellsTheDeviceInfo's
        // empty reader reports 0.
        assertEquals(1, sdk.getSimState());
    }

    @Test
    public void readsACardHeldToNfc() throws Exception {
        CardSDK sdk = sdk(Mode.NFC);
        // NFC accepts the tag object itself, or an intent carrying it under EXTRA_TAG as below;
        // both are read with readCard_Sync.
        assertTrue(sdk.registerNFCCard(NfcBLink.tag(IdCardFile.load("examples/card.properties"))));
        assertEquals("110101199001011234", success(sdk.readCard_Sync()).getString("cardNo"));
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, NfcBLink.tag(card("type=J", "name=陈大文", "sex=1", "passNumber=H12345678")));
        assertTrue(sdk.registerNFCCard(intent));
        assertEquals("H12345678", success(sdk.readCard_Sync()).getString("passnumber"));
        // Device queries such as getVersion throw IllegalArgumentException in NFC mode.
        try {
            sdk.getVersion();
            fail("device queries are not for NFC");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void readsTheSim() throws Exception {
        CardSDK sdk = bluetooth(IdCardFile.load("examples/card.properties"));
        assertTrue(sdk.simInit());
        byte[] iccid = new byte[128];
        // The ICCID is written into the caller's 128-byte buffer as ASCII, so the trim removes the
        // unused tail before comparing.
        assertEquals(1, sdk.readSimICCID(iccid));
        assertEquals("89860112345678901234", new String(iccid, StandardCharsets.US_ASCII).trim());
        assertEquals("460011234567890", sdk.readIMSI());
        assertEquals(1, sdk.getSimState());
        assertEquals(-1, bluetooth(card("name=x")).readSimICCID(iccid)); // no SIM in the slot
    }

    @Test
    public void writesABlankSim() throws Exception {
        // A card whose SIM has only a short ICCID and a PIN. Its ICCID read returns 0 until an
        // IMSI is written.
        CardSDK sdk = bluetooth(card("iccid=8986001", "pin=1234"));
        assertEquals(0, sdk.readSimICCID(new byte[128]));
        // The number with a dash is refused with -1, and the one with a plus sign and only digits
        // is accepted.
        assertEquals(-1, sdk.writeSimSmsNo("13800-100500"));
        assertEquals(1, sdk.writeSimSmsNo("+8613800100500"));
        // An IMSI with a letter is refused with 0; the all-digit one is written and read back
        // unchanged.
        assertEquals(0, sdk.writeSimImsi("46001x"));
        assertEquals(1, sdk.writeSimImsi("46001987654321"));
        assertEquals("46001987654321", sdk.readIMSI());
        // After the IMSI write, the ICCID read succeeds with 1.
        assertEquals(1, sdk.readSimICCID(new byte[128]));
        // Writing with the wrong PIN 0000 gives 0, and with the card's PIN 1234 gives 1.
        assertEquals(0, sdk.writeSimCard("user", "0000"));
        assertEquals(1, sdk.writeSimCard("user", "1234"));
    }

    @Test
    public void transmitsAnApdu() throws Exception {
        CardSDK sdk = bluetooth(IdCardFile.load("examples/card.properties"));
        // The command is sent as hex and only the status word comes back. Lowercase hex is
        // accepted, selecting a file the card lacks gives a different status, and malformed hex
        // gives null.
        assertEquals("9F16", sdk.transmitCard("A0A40000022FE2"));
        assertEquals("9404", sdk.transmitCard("a0a40000021234"));
        assertNull(sdk.transmitCard("A0A4x"));
    }

    @Test
    public void tellsTheDeviceInfo() throws Exception {
        CardSDK sdk = bluetooth(null);
        // The reader is attached with no card, which is why the SIM state below is 0.
        CardSDK.DeviceInfo info = sdk.getDeviceInfo();
        assertEquals("RDR1", info.getModule());
        assertEquals(sdk.getSerialNumber(), info.getSN());
        // The card AID is the module name, a dash and the serial number, for example "RDR1-"
        // followed by the SN.
        assertEquals("RDR1-" + info.getSN(), sdk.getCardAID());
        assertEquals(4.1f, sdk.getVoltage(), 0.001f);
        assertEquals("1.0", sdk.getVersion());
        assertEquals(0, info.getSimState());
        assertEquals(1, info.getDevicestate());
    }
}
