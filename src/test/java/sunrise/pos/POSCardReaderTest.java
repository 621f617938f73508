package sunrise.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pax.idcard.IdCardReader;
import com.pos.service.PosCard;
import com.pos.service.PosTerminal;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.DeviceHolder;
import com.renletro.reader.ServerSelector;
import com.tormerix.bridge.ServiceManager2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import standin.DecodeServer;
import standin.IdCardFile;
import standin.PosTerminals;
import sunrise.manager.ReaderManager;

@RunWith(RobolectricTestRunner.class)
public class POSCardReaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    };
    private IdCardFile file;
    private DecodeServer server;

    @Before
    public void setUp() throws Exception {
        // the SDK's shared state as a new process has it
        ReflectionHelpers.setField(DeviceHolder.getInstance(), "config", null);
        ReflectionHelpers.setStaticField(ReaderManager.class, "instance", null);
        // Clears any server a previous test chose, so the reader uses only what this test sets.
        ServerSelector.getInstance().setServer(null, 0);
        file = IdCardFile.load("examples/card.properties");
        PosTerminals.insert(file);
        // The server is constructed with 0, and the port it actually listens on is read back with
        // port().
        server = new DecodeServer(0);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        PosTerminals.insert(null);
        IdCardReader.install(false);
    }

    private POSCardReader reader(String model) {
        // The model is set before construction because the constructor chooses its path from it;
        // idling then runs whatever the constructor posted.
        ShadowBuild.setModel(model);
        POSCardReader reader = new POSCardReader(handler, app);
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    /** The first message the reader posts (within 10 s). */
    private Message result() throws InterruptedException {
        // The read runs off the test thread, so this loop keeps running the main looper until a
        // message arrives or 10 s pass, and get(0) throws if none came. Once a message is present
        // the method returns at once, so a second call gives back the same first message.
        for (long end = System.currentTimeMillis() + 10000; messages.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return messages.get(0);
    }

    private static void assertCard(IdentityCardZ card) {
        assertEquals("张三", card.name);
        assertEquals("110101199001011234", card.cardNo);
        assertEquals("2020.01.01-2040.01.01", card.periodPrim);
        // The DN here is 64 characters long, unlike the 16 of the Bluetooth integrated read.
        assertEquals(64, card.dn.length());
        assertEquals('B', card.avatar[0]);
    }

    @Test
    public void jbPosReadsTheIdCardAndPassesApdusToTheSim() throws Exception {
        // P2000 reads through the ServiceManager2 bridge, so the terminal and an initialized
        // bridge must exist before the reader is built.
        PosTerminal terminal = PosTerminal.register();
        ReflectionHelpers.setStaticField(ServiceManager2.class, "instance", null);
        ServiceManager2.getInstence().init(app);
        terminal.insert(PosCard.idCard(file));
        POSCardReader reader = reader("P2000");
        reader.setTheServer("127.0.0.1", server.port());
        reader.readCardWithIntent();
        assertCard((IdentityCardZ) result().obj);

        // The SIM replaces the ID card in the terminal. The replies to the two selects are not
        // checked, only the final read of the selected file.
        terminal.insert(PosCard.sim(file));
        assertTrue(reader.cardPowerOn());
        reader.transmitAPDUtoString("A0A4000002 3F00");
        reader.transmitAPDUtoString("A0A40000022FE2");
        assertEquals("986810214365870921439000", reader.transmitAPDUtoString("A0B000000A"));
    }

    @Test
    public void baifuReadsTheIdCard() throws Exception {
        // The A920 path needs the IdCardReader installed; tearDown uninstalls it.
        IdCardReader.install(true);
        POSCardReader reader = reader("A920");
        reader.setTheServer("127.0.0.1", server.port());
        reader.readCardWithIntent();
        assertCard((IdentityCardZ) result().obj);
    }

    @Test
    public void yifengReadsTheIdCardAsJson() throws Exception {
        // The YF-F133 path binds to a service, which this call makes available.
        PosTerminals.services();
        POSCardReader reader = reader("YF-F133");
        reader.setTheServer("127.0.0.1", server.port());
        reader.readIDCardByJson();
        JSONObject card = new JSONObject((String) result().obj);
        assertEquals("110101199001011234", card.getString("cardNo"));
        // getMsgIDInfo returns the same JSON string that was posted.
        assertEquals(reader.getMsgIDInfo(), result().obj);
    }

    @Test
    public void yifengStopsWhileItsServiceIsNotBound() {
        // With no services available, closing the unbound reader must simply not throw.
        reader("YF-F133").closeReader();
    }

    @Test
    public void aFailedSyncReadDoesNotGiveTheCardReadBefore() throws Exception {
        POSCardReader reader = reader("E5_FNT02");
        reader.setTheServer("127.0.0.1", server.port());
        assertCard(reader.readCardSync());
        // Once the server is closed, the second read fails with -8 rather than returning the card
        // read before.
        server.close();
        assertEquals(-8, reader.readCardSync().resCode);
    }

    @Test
    public void esaposReadsSyncWithoutWaitingOutTheTime() throws Exception {
        POSCardReader reader = reader("E5_FNT02");
        // Two servers are given: the first on port 1, the second the decode server. The read still
        // finishes well within 10 s and yields the card.
        reader.setTheServer("127.0.0.1", 1, "127.0.0.1", server.port());
        long start = System.currentTimeMillis();
        IdentityCardZ card = reader.readCardSync();
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertCard(card);
    }

    @Test
    public void huazhirongRefusesOnceItsLicenceHasExpired() throws Exception {
        POSCardReader reader = reader("NEW9220");
        long start = System.currentTimeMillis();
        // NEW9220 refuses at once with -1 and posts this message, rather than waiting out its
        // timeout.
        assertEquals(-1, reader.readCardSync().resCode);
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals("连接阅读器失败", result().obj);
    }

    @Test
    public void theAutomaticServerIsTheOneTheSettingsName() throws Exception {
        POSCardReader reader = reader("E5_FNT02");
        // With the automatic server on, the reader uses the address set in ReaderManager; after
        // that server closes, a fresh reader gets -8.
        reader.enableAutoServer(true);
        ReaderManager.getInstance().setServer("127.0.0.1:" + server.port());
        assertCard(reader.readCardSync());
        server.close();
        assertEquals(-8, reader(("E5_FNT02")).readCardSync().resCode);
    }
}
