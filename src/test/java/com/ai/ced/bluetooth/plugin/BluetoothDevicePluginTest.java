/*
 * Robolectric tests that drive BluetoothDevicePlugin through a Page against a CyrelioDecodeServer
 * and a BrisaraReader at a fixed Bluetooth address. setUp resets the SDK singletons, points the
 * SDK at a free local port, starts the server and calls initReader. The connect helper then writes
 * a card file and starts the reader. Replies carry a respCode: 0000 on success, while other codes
 * cover an expired card, no reader, no connection and bad input.
 */
package com.ai.ced.bluetooth.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.brisara.bluetooth.BtTransport;
import com.cyrelio.sdk.bt.BtReadClient;

import examples.Page;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.BrisaraReader;
import standin.CyrelioDecodeServer;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDevicePluginTest {

    private static final String MAC = "00:15:83:00:00:01";
    private static final String PLUGIN = "BluetoothDevicePlugin";
    private CyrelioDecodeServer server;
    private BrisaraReader reader;
    private Page page;

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps statics between tests: each test gets a new SDK client and link.
        ReflectionHelpers.setStaticField(BtReadClient.class, "instance", null);
        ReflectionHelpers.setStaticField(BtTransport.class, "instance", null);
        Context app = RuntimeEnvironment.getApplication();
        int port;
        // Binding port 0 lets the OS pick a free port. The socket closes at once so that the
        // decode server can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // commit is synchronous, so the port is stored before CyrelioDecodeServer.start runs.
        app.getSharedPreferences("cyrelio_sdk", Context.MODE_PRIVATE).edit().putInt("port", port).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("wss", false).commit();
        server = CyrelioDecodeServer.start(app);
        page = new Page(null);
        // initReader gets four strings and an int. A status other than OK fails every test during
        // setup.
        assertEquals("OK", page.call(PLUGIN, "initReader", "[\"k3y\",\"app1\",\"key1\",\"secret1\",1]").status());
    }

    @After
    public void tearDown() throws Exception {
        // reader stays null in tests that never start one, such as those that read before
        // connecting.
        if (reader != null) {
            reader.close();
        }
        server.stop();
    }

    /** The stand-in reader with the example card, changed as given, and the app connected to it. */
    private void connect(String... changes) throws Exception {
        Properties card = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("examples/card.properties"),
                StandardCharsets.UTF_8)) {
            card.load(in);
        }
        // changes is read as key, value pairs. For example, connect("validEnd", "20200101") sets
        // validEnd to 20200101. An odd count would index past the end of the array.
        for (int i = 0; i < changes.length; i += 2) {
            card.setProperty(changes[i], changes[i + 1]);
        }
        // The changed properties go to a new temp file, so examples/card.properties itself is
        // never modified.
        File file = File.createTempFile("card", ".properties");
        try (FileOutputStream out = new FileOutputStream(file)) {
            card.store(out, null);
        }
        // The reader must be running at MAC before the plugin's connect is called. It is kept in
        // the field so that tearDown closes it.
        reader = BrisaraReader.start(MAC, file.getPath(), false);
        Page.Reply connected = page.call(PLUGIN, "connect", "[\"" + MAC + "\"]");
        assertEquals("OK", connected.status());
        // A successful connect puts the text true in the result message.
        assertEquals("true", connected.result.getMessage());
    }

    @Test
    public void readIdCardAnswersTheCardsFieldsAndPhoto() throws Exception {
        connect();
        JSONObject reply = page.call(PLUGIN, "readIdCard", "[]").json();
        assertEquals("0000", reply.getString("respCode"));
        JSONObject data = reply.getJSONObject("data");
        assertEquals("张三", data.getString("name"));
        assertEquals("1", data.getString("sexCode"));
        assertEquals("汉族", data.getString("nationName"));
        assertEquals("01", data.getString("nationCode"));
        assertEquals("19900101", data.getString("birth"));
        assertEquals("北京市东城区正义路2号", data.getString("address"));
        assertEquals("110101199001011234", data.getString("idNum"));
        assertEquals("北京市公安局东城分局", data.getString("signOffice"));
        assertEquals("20400101", data.getString("usefulEndDate"));
        assertEquals("0", data.getString("cardType"));
        assertFalse(data.getString("pic").isEmpty());
        // With a key from initReader, the encrypted fields come along.
        assertFalse(data.getString("idNumEncript").trim().isEmpty());
        assertFalse(data.getString("nameEncript").trim().isEmpty());
        assertNotEquals("110101199001011234", data.getString("idNumEncript"));
    }

    @Test
    public void anExpiredCardAnswers0100() throws Exception {
        // With validEnd in the past the reply is 0100, yet the card's fields still arrive in data.
        connect("validEnd", "20200101");
        JSONObject reply = page.call(PLUGIN, "readIdCard", "[]").json();
        assertEquals("0100", reply.getString("respCode"));
        assertEquals("张三", reply.getJSONObject("data").getString("name"));
    }

    @Test
    public void aReadWithoutTheReaderAnswers0001() throws Exception {
        // No connect has run, so readIdCard answers 0001 with this fixed respDesc.
        JSONObject reply = page.call(PLUGIN, "readIdCard", "[]").json();
        assertEquals("0001", reply.getString("respCode"));
        assertEquals("身份证读取失败连接失败", reply.getString("respDesc"));
    }

    @Test
    public void aConnectToAnAddressWithNoReaderAnswersFalse() throws Exception {
        // The reader listens only at MAC, so connecting to another address gives ERROR with the
        // message false.
        reader = BrisaraReader.start(MAC, "examples/card.properties", false);
        Page.Reply reply = page.call(PLUGIN, "connect", "[\"00:15:83:00:00:09\"]");
        assertEquals("ERROR", reply.status());
        assertEquals("false", reply.result.getMessage());
    }

    @Test
    public void writeImsiWritesTheImsiAndTheSmsCentre() throws Exception {
        connect();
        // A 15-digit IMSI and an 11-digit centre are written, then read back from the reader's
        // fields.
        JSONObject reply = page.call(PLUGIN, "writeImsi", "[\"460019876543210\",\"13912345678\"]").json();
        assertEquals("0000", reply.getString("respCode"));
        assertEquals("460019876543210", reader.imsi);
        assertEquals("13912345678", reader.smsc);
        // A 16-digit IMSI is refused with 0003.
        reply = page.call(PLUGIN, "writeImsi", "[\"4600198765432101\",\"13912345678\"]").json();
        assertEquals("0003", reply.getString("respCode"));
        // A 10-digit centre is refused with 9999, and the stored centre stays as it was.
        reply = page.call(PLUGIN, "writeSmsCenter", "[\"1391234567\"]").json();
        assertEquals("9999", reply.getString("respCode"));
        assertEquals("13912345678", reader.smsc);
    }

    @Test
    public void readIccidAnswersTheSimsIccid() throws Exception {
        // Before connect, readIccid answers 0002, whereas readIdCard answers 0001.
        JSONObject reply = page.call(PLUGIN, "readIccid", "[]").json();
        assertEquals("0002", reply.getString("respCode"));
        connect();
        reply = page.call(PLUGIN, "readIccid", "[]").json();
        assertEquals("0000", reply.getString("respCode"));
        assertEquals("89860112345678901234", reply.getJSONObject("data").getString("iccid"));
    }
}
