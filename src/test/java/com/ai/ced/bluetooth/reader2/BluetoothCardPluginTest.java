/*
 * Robolectric tests of BluetoothCardPlugin driven through a Page, with ReaderStandIns.run starting
 * the cardreader or nfctag helper on a card properties file. call returns a single JSON reply at
 * once. replies queues several exec calls and collects every answer within three seconds as
 * respCode and respDesc text. setUp clears CardSDK's controlMap, and card() appends lines to a
 * copy of the example file.
 */
package com.ai.ced.bluetooth.reader2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;

import com.ralvivan.readcard.openapi.CardSDK;

import examples.Page;
import examples.ReaderStandIns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import standin.BluetoothLink;
import standin.CardReaderDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCardPluginTest {

    /**
     * MAC is an unclosed JSON object prefix, so callers either close it with } or add fields
     * first.
     */
    private static final String MAC = "{\"mac\":\"" + ReaderStandIns.MAC + "\"";

    private Page page;

    @Before
    public void setUp() throws Exception {
        // controlMap is a static field, which Robolectric keeps between tests, so it is replaced
        // with an empty map.
        ReflectionHelpers.setStaticField(CardSDK.class, "controlMap", new HashMap<CardSDK.Mode, CardSDK>());
        page = new Page(null);
        reader("examples/card.properties");
    }

    private void reader(String cardFile) throws Exception {
        // run gets the helper name and the card file, and a false return fails the test.
        assertTrue(ReaderStandIns.run(page, new String[]{"cardreader", cardFile}));
    }

    /** The example card file with these lines changed. */
    private static String card(String... lines) throws Exception {
        File file = File.createTempFile("card", ".properties");
        // deleteOnExit removes the copy only when the JVM exits, not after each test.
        file.deleteOnExit();
        Files.write(file.toPath(), (new String(Files.readAllBytes(new File("examples/card.properties").toPath()),
                StandardCharsets.UTF_8) + "\n" + String.join("\n", lines)).getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private JSONObject call(String action, String args) throws Exception {
        return page.call("BluetoothCardPlugin", action, "[" + args + "]").json();
    }

    /** Every reply that the calls get, "respCode respDesc" each. */
    private List<String> replies(String... actionsAndArgs) throws Exception {
        for (int i = 0; i < actionsAndArgs.length; i += 2) {
            page.exec("BluetoothCardPlugin", actionsAndArgs[i], "[" + actionsAndArgs[i + 1] + "]");
        }
        List<String> out = new ArrayList<>();
        // await(3000) gathers the replies to every exec above, one line per reply.
        for (Page.Reply reply : page.await(3000)) {
            out.add(reply.json().getString("respCode") + " " + reply.json().getString("respDesc"));
        }
        return out;
    }

    @Test
    public void readIdCardAnswersTheCardOverBluetooth() throws Exception {
        JSONObject reply = call("readIdCard", MAC + "}");
        assertEquals("0000", reply.getString("respCode"));
        JSONObject data = reply.getJSONObject("data");
        assertEquals("张三", data.getString("name"));
        assertEquals("1", data.getString("sexCode"));
        assertEquals("汉", data.getString("nationName"));
        // On this path nationCode is expected to be empty.
        assertEquals("", data.getString("nationCode"));
        assertEquals("110101199001011234", data.getString("idNum"));
        assertEquals("20400101", data.getString("usefulEndDate"));
        assertFalse(data.getString("pic").isEmpty());
        // An empty mac string is answered 6004.
        assertEquals("6004", call("readIdCard", "{\"mac\":\"\"}").getString("respCode"));
    }

    @Test
    public void readIdCardAnswersExpiredAndForeignCards() throws Exception {
        // reader restarts the helper with the changed card before the read.
        reader(card("validEnd=20200102"));
        assertEquals("0100", call("readIdCard", MAC + "}").getString("respCode"));
        reader(card("type=I", "englishName=SMITH JOHN", "nation=CAN", "version=01", "issuer=1500"));
        assertEquals("9999", call("readIdCard", MAC + "}").getString("respCode"));
    }

    @Test
    public void readerFailuresAnswer6003And6005() throws Exception {
        // A CardReaderDevice built with null as its first argument is attached at the reader's
        // address, so the first read gets 6003.
        BluetoothLink.attach(ReaderStandIns.MAC, new CardReaderDevice(null, ReaderStandIns.MAC));
        // Three calls are made but only two replies are expected: 6003, then 6005 for the address
        // with no device.
        assertEquals(List.of("6003 请放置身份证!", "6005 66:55:44:33:22:11连接失败!"), replies(
                "readIdCard", MAC + "}", "setEncryption", "{}", "readIdCard", "{\"mac\":\"66:55:44:33:22:11\"}"));
    }

    @Test
    public void aServerOutOfReachAnswers6003And6005() throws Exception {
        // Port 1 under this preferences key leaves the server out of reach.
        PreferenceManager.getDefaultSharedPreferences(page.activity).edit().putString("CN.COM.SENTER.PORT_KEY1", "1").commit();
        assertEquals(List.of("6003 服务器连接失败!", "6005 服务器连接失败! 请检查网络。"),
                replies("setEncryption", "{}", "readIdCard", MAC + "}"));
    }

    @Test
    public void startReadingAnswersEachCardHeldToNfc() throws Exception {
        page.exec("BluetoothCardPlugin", "startReading", "[]");
        // startReading gives no answer until a card is presented.
        assertTrue(page.await(500).isEmpty());
        // nfctag presents the example card over NFC, which produces the first reply.
        assertTrue(ReaderStandIns.run(page, new String[]{"nfctag", "examples/card.properties"}));
        JSONObject reply = page.await(3000).get(0).json();
        assertEquals("110101199001011234", reply.getJSONObject("data").getString("idNum"));
        page.exec("BluetoothCardPlugin", "setEncryption", "[{}]");
        // A mock tag with no card data is dispatched after setEncryption, and the pair yields two
        // 6005 replies.
        shadowOf(NfcAdapter.getDefaultAdapter(page.activity)).dispatchTagDiscovered(ShadowNfcAdapter.createMockTag());
        assertEquals(List.of("6005 NFC连接失败!", "6005 无法读取信息请重试!"), replies());
    }

    @Test
    public void withoutBluetoothNfcStillReadsTheCard() throws Exception {
        // With Bluetooth unsupported, startReading must still listen on NFC.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        page.exec("BluetoothCardPlugin", "startReading", "[]");
        assertTrue(page.await(500).isEmpty());
        assertTrue(ReaderStandIns.run(page, new String[]{"nfctag", "examples/card.properties"}));
        JSONObject reply = page.await(3000).get(0).json();
        assertEquals("110101199001011234", reply.getJSONObject("data").getString("idNum"));
    }

    @Test
    public void writeCardAndReadIccidUseTheSim() throws Exception {
        // An empty imsi line makes the SIM report a distinct strcardtype before writing.
        reader(card("imsi="));
        assertEquals("白卡", call("readIccid", MAC + "}").getJSONObject("data").getString("strcardtype"));
        // A malformed centre gets 9999 and a missing one 6003. A plus-prefixed 13-digit number
        // with the IMSI gets 0000.
        assertEquals(List.of("9999 短信中心号码不对", "6003 请输入短信中心号码，再写卡!", "0000 写卡成功!"),
                replies("writeCard", MAC + ",\"imsi\":\"460019876543210\",\"smsc\":\"138-00\"}",
                        "writeCard", MAC + ",\"imsi\":\"460019876543210\"}",
                        "writeCard", MAC + ",\"imsi\":\"460019876543210\",\"smsc\":\"+8613800100500\"}"));
        // After the write, the card type changes and the ICCID can be read.
        JSONObject data = call("readIccid", MAC + "}").getJSONObject("data");
        assertEquals("成卡", data.getString("strcardtype"));
        assertEquals("89860112345678901234", data.getString("iccid"));
        // An empty ICCID makes readIccid answer 9999.
        reader(card("iccid="));
        assertEquals("9999", call("readIccid", MAC + "}").getString("respCode"));
    }

    @Test
    public void setEncryptionAddsEncryptedFieldsAndReleaseDisconnects() throws Exception {
        // setEncryption is sent by exec and never awaited, yet its key applies to the next read.
        page.exec("BluetoothCardPlugin", "setEncryption", "[{\"key\":\"k1\"}]");
        JSONObject data = call("readIdCard", MAC + "}").getJSONObject("data");
        assertFalse(data.getString("idNumEncript").isEmpty());
        assertFalse(data.getString("nameEncript").isEmpty());
        assertFalse(data.getString("idNumEncript").contains(data.getString("idNum")));
        // getVersion reads 1.0 while connected and null once release has disconnected.
        assertEquals("1.0", CardSDK.getInstance(CardSDK.Mode.BlueTooth).getVersion());
        page.exec("BluetoothCardPlugin", "release", "[]");
        // await(300) gives release time to finish before getVersion is checked again.
        page.await(300);
        assertNull(CardSDK.getInstance(CardSDK.Mode.BlueTooth).getVersion());
    }
}
