package sunrise.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renletro.command.CommandPacket;
import com.renletro.icardreader.model.ICCardInfo;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.DeviceHolder;
import com.renletro.reader.ReaderCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.IdCardFile;
import sunrise.manager.ReaderManager;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCardReaderTest {
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Resident ID card fields plus the SIM fields iccid, imsi and smsc that the SIM tests read and
     * change; tests derive variants from this with replace.
     */
    private static final String RESIDENT = "name=张三\nsex=1\nnation=01\nbirth=19900101\naddress=北京市东城区正义路2号\n"
            + "idNumber=110101199001011234\nissuer=北京市公安局东城分局\nvalidStart=20200101\nvalidEnd=20400101\n"
            + "iccid=89860112345678901234\nimsi=460011234567890\nsmsc=13800100500\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The Looper recycles a Message once handleMessage returns, so a copy is kept rather
            // than msg itself.
            messages.add(Message.obtain(msg));
        }
    };
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Bluetooth is switched on so that connect can reach the device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The SDK's shared state and the comparison flag as a new process has them.
        ReflectionHelpers.setField(DeviceHolder.getInstance(), "config", null);
        ReflectionHelpers.setStaticField(ReaderManager.class, "instance", null);
    }

    @After
    public void tearDown() throws IOException {
        // Removes the card so that a later test which inserts none really has none. The firmware
        // property is cleared as well, or the older-firmware path would carry over into the next
        // test.
        ReaderCore.insert(null);
        System.clearProperty("standin.reader.firmware");
    }

    /** A card file with these lines, in the folder. */
    public static IdCardFile card(TemporaryFolder folder, String fields) throws IOException {
        // Writes the fields as UTF-8, which the Chinese values need, and loads the file back. The
        // method is public and static so that PosReaderHelperTest builds its cards the same way.
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(fields.getBytes(StandardCharsets.UTF_8));
        }
        return IdCardFile.load(file.getPath());
    }

    private BluetoothCardReader connected(String fields, String name) throws IOException {
        // A null fields argument leaves no card inserted, which the error tests rely on.
        ReaderCore.insert(fields == null ? null : card(folder, fields));
        // The name set here is what the reader sees for MAC, and it decides which reading path the
        // reader takes; null leaves the device unnamed.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setName(name);
        BluetoothCardReader reader = new BluetoothCardReader(handler, context);
        assertTrue(reader.connect(MAC));
        return reader;
    }

    private List<Message> posted() {
        // Delivers the posted messages to the handler. The list keeps growing across calls, so
        // tests that read twice either clear it in between or count the total.
        shadowOf(Looper.getMainLooper()).idle();
        return messages;
    }

    @Test
    public void readsAResidentCardThroughTheIntegratedRead() throws Exception {
        connected(RESIDENT, "SR-BT").readCard();

        assertEquals(1, posted().size());
        // what 0 marks success, and obj then holds the card.
        assertEquals(0, messages.get(0).what);
        IdentityCardZ card = (IdentityCardZ) messages.get(0).obj;
        assertEquals("张三", card.name);
        // sex=1 in the file comes back as this gender text, and the dates are reformatted. Birth
        // 19900101 becomes 1990年01月01日, and validStart 20200101 with validEnd 20400101 become the
        // dotted period 2020.01.01-2040.01.01.
        assertEquals("男", card.gender);
        assertEquals("110101199001011234", card.cardNo);
        assertEquals("北京市东城区正义路2号", card.address);
        assertEquals("1990年01月01日", card.birthPrim);
        assertEquals("2020.01.01-2040.01.01", card.periodPrim);
        assertEquals(38556, card.avatar.length);
        // Only the integrated read (chosen by the firmware the reader reported) gets the DN.
        assertEquals(16, card.dn.length());
    }

    @Test
    public void readsJAndICardsByTheirType() throws Exception {
        connected("type=J\nname=陈大文\nsex=1\nbirth=19800202\naddress=香港\nidNumber=810000198002020011\n"
                + "issuer=公安部出入境管理局\nvalidStart=20190101\nvalidEnd=20240101\npassNumber=H01234567\nissueCount=01\n",
                "SR-BT").readCard();
        // A type=J file fills CertType, PassCardNo and PassNu; passNumber maps to PassCardNo and
        // issueCount to PassNu.
        IdentityCardZ j = (IdentityCardZ) posted().get(0).obj;
        assertEquals("J", j.CertType);
        assertEquals("陈大文", j.name);
        assertEquals("H01234567", j.PassCardNo);
        assertEquals("01", j.PassNu);
        assertEquals("810000198002020011", j.cardNo);

        // Messages accumulate, so the list is cleared to make get(0) the second card.
        messages.clear();
        ReaderCore.insert(card(folder, "type=I\nenglishName=SMITH JOHN\nsex=1\nidNumber=CAN110080010118\nnation=CAN\n"
                + "name=史密斯\nvalidStart=20200101\nvalidEnd=20300101\nbirth=19800101\nversion=01\nissuer=1500\n"));
        // A fresh reader connects to the same device, now with the I-type card inserted.
        BluetoothCardReader reader = new BluetoothCardReader(handler, context);
        reader.connect(MAC);
        reader.readCard();
        IdentityCardZ i = (IdentityCardZ) posted().get(0).obj;
        assertEquals("I", i.idType);
        assertEquals("SMITH JOHN", i.englishName);
        assertEquals("史密斯", i.chineseName);
        assertEquals("CAN110080010118", i.cardNo);
        assertEquals("1500", i.authorityCode);
        assertEquals("20300101", i.expiryDate);
        // Only the start of nationality is fixed; the reader may add to the nation code.
        assertTrue(i.nationality.startsWith("CAN"));
    }

    @Test
    public void olderFirmwareReadsThroughTheCallbacksAndEnabledReportsTheSerial() throws Exception {
        // This firmware string sends the reader down the older callback read instead of the
        // integrated read.
        System.setProperty("standin.reader.firmware", "SRB2018V30101");
        BluetoothCardReader reader = connected(RESIDENT, null);
        reader.readCard();
        IdentityCardZ card = (IdentityCardZ) posted().get(0).obj;
        assertEquals("张三", card.name);
        // The older read fills in the card but leaves dn null, since only the integrated read
        // fetches the DN.
        assertNull(card.dn);

        reader.startReading();
        assertEquals(2, posted().size());
        // startReading posts a second success message whose object is SR followed by the MAC
        // without its colons: 00:11:22:33:44:55 gives SR001122334455.
        assertEquals(0, messages.get(1).what);
        assertEquals("SR001122334455", messages.get(1).obj);
    }

    @Test
    public void errorsArePostedOnceWithTheirCode() throws Exception {
        connected(null, "SR-BT").readCard();
        assertEquals(1, posted().size());
        // With no card inserted, the integrated read posts a single failure with code -10133 and
        // this text, and no success message alongside it.
        assertEquals(-10133, messages.get(0).what);
        assertEquals("读取身份证信息失败", messages.get(0).obj);

        messages.clear();
        System.setProperty("standin.reader.firmware", "SRB2018V30101");
        BluetoothCardReader older = connected(null, "SR-BT");
        older.readCard();
        assertEquals(1, posted().size());
        // The older firmware reports the same missing card as -3, again as a single message.
        assertEquals(-3, messages.get(0).what);
    }

    @Test
    public void aFailedDnReadIsReported() throws Exception {
        BluetoothCardReader reader = connected(RESIDENT, "SR-BT");
        // A ReaderCore whose send drops the reply to command 0x95 and passes every other command
        // through, so the card read succeeds while the DN read gets null.
        ReaderCore noDn = new ReaderCore(context, "", null, state -> { }, tries -> false, null) {
            @Override
            public CommandPacket send(CommandPacket command) {
                return command.getCommand() == (byte) 0x95 ? null : super.send(command);
            }
        };
        noDn.connect(MAC);
        // Swaps this ReaderCore in for the reader's private one. It was connected first, so only
        // the DN step differs.
        ReflectionHelpers.setField(reader, "reader", noDn);
        reader.readCard();
        assertEquals(1, posted().size());
        // The failed DN read is posted as -10134 instead of a card.
        assertEquals(-10134, messages.get(0).what);
    }

    private static String hex(byte[] data) {
        return com.renletro.util.HexConverter.toHexString(data, 0, data.length).toUpperCase();
    }

    /** The replies to the APDUs, in hex, one after the other. */
    private static String apdus(BluetoothCardReader reader, String... apdus) {
        // Sends each APDU through transmitCard in order, so later APDUs act on files the earlier
        // ones selected, and joins the uppercase hex replies with single spaces.
        StringBuilder replies = new StringBuilder();
        for (String apdu : apdus) {
            replies.append(hex(reader.transmitCard(com.renletro.util.ByteArrays.hexToBytes(apdu)))).append(' ');
        }
        return replies.toString().trim();
    }

    @Test
    public void readsABlankSimAndWritesItsImsiAndSmsCentre() throws Exception {
        // Emptying the imsi line makes the SIM a blank one.
        BluetoothCardReader reader = connected(RESIDENT.replace("imsi=460011234567890", "imsi="), "SR-BT");
        ICCardInfo info = reader.getCardInfo();
        assertEquals(ICCardInfo.RES_CARD_SUCCESS, info.retCode);
        // A blank SIM reports CARDTYPE 1 and readCardId returns 1. After writeImsi the SIM reports
        // CARDTYPE 0 and readCardId returns 0, so the return value follows the card type, while
        // the ICCID is copied as 20 ASCII bytes in both cases.
        assertEquals("1", info.CARDTYPE);
        assertEquals("89860112345678901234", info.ICCID);
        byte[] iccid = new byte[32];
        assertEquals(1, reader.readCardId(iccid));
        assertEquals("89860112345678901234", new String(iccid, 0, 20, StandardCharsets.US_ASCII));

        assertTrue(reader.writeImsi("460029876543210", "+8613800100500"));
        assertEquals("0", reader.getCardInfo().CARDTYPE);
        assertEquals(0, reader.readCardId(iccid));
        // The three selects each answer 9F16, and the read of the finally selected file returns
        // its new contents, ending in 9000.
        assertEquals("9F16 9F16 9F16 0849062089674523019000",
                apdus(reader, "A0A40000023F00", "A0A40000027F20", "A0A40000026F07", "A0B0000009"));
        // The record read under 7F10 ends with the SMS centre bytes that writeImsi stored, set
        // between FF padding; only this end of the reply is compared.
        assertTrue(apdus(reader, "A0A40000023F00", "A0A40000027F10", "A0A40000026F42", "A0B201041C")
                .endsWith(" FD" + "FF".repeat(12) + "0891683108100005F0" + "FF".repeat(6) + "9000"));
    }

    @Test
    public void simCallsNeedAConnectedReader() throws Exception {
        // The card is present but connect is never called, so each SIM call reports its own
        // not-connected value: RES_CARD_NO_DERVICE, -1, false and -2.
        ReaderCore.insert(card(folder, RESIDENT));
        BluetoothCardReader reader = new BluetoothCardReader(handler, context);
        assertEquals(ICCardInfo.RES_CARD_NO_DERVICE, reader.getCardInfo().retCode);
        assertEquals(-1, reader.readCardId(new byte[32]));
        assertFalse(reader.writeImsi("460029876543210", "13800100500"));
        assertEquals(-2, reader.runCommand("13800100500", (byte) 0));
    }

    @Test
    public void xgdReadersGoThroughTheExternalReader() throws Exception {
        BluetoothCardReader reader = connected(RESIDENT, "XGD-01");
        // The XGD path reads the ID card while connecting, so a card message is posted without any
        // readCard call.
        assertEquals("张三", ((IdentityCardZ) posted().get(0).obj).name);
        assertEquals("89860112345678901234", reader.getCardInfo().ICCID);
        byte[] iccid = new byte[32];
        // Unlike the blank SIM on the SR path, this SIM has an IMSI, so readCardId returns 0 and
        // the buffer holds the ICCID digits.
        assertEquals(0, reader.readCardId(iccid));
        assertEquals('8', iccid[0]);
        assertTrue(reader.writeImsi("460029876543210", "13800100500"));
        assertEquals("9F16 9F16 9F16 0849062089674523019000",
                apdus(reader, "A0A40000023F00", "A0A40000027F20", "A0A40000026F07", "A0B0000009"));

        // On this path startReading posts the card a second time, as a JSON string.
        reader.startReading();
        assertEquals(2, posted().size());
        assertEquals("110101199001011234", new JSONObject((String) messages.get(1).obj).getString("cardNo"));
    }
}
