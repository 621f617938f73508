package sunrise.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pos.service.PosCard;
import com.pos.service.PosTerminal;
import com.renletro.icardreader.model.ICCardInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.IdCardFile;
import standin.PosTerminals;
import sunrise.wangpos.ReaderCallback;

/** The SIM jobs of the terminals' contact readers, on the SIM of examples/card.properties. */
@RunWith(RobolectricTestRunner.class)
public class SimPosReadersTest {
    private static final String ICCID = "89860112345678901234";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> ready = new ArrayList<>();
    private final ReaderCallback callback = () -> ready.add("ready");
    private IdCardFile file;

    @Before
    public void setUp() throws Exception {
        file = IdCardFile.load("examples/card.properties");
        PosTerminals.insert(file);
    }

    @After
    public void tearDown() throws Exception {
        PosTerminals.insert(null);
    }

    /** Waits (up to 5 s, running the main looper) until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // await never fails on a timeout by itself; callers assert on the outcome afterwards.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits until the reader said it is ready. */
    private void awaitReady() throws InterruptedException {
        await(() -> !ready.isEmpty());
        // Exactly one ready is expected; a reader that signalled twice fails here.
        assertEquals("[ready]", ready.toString());
    }

    private static String iccid(int cardType, byte[] buffer) {
        // The return code must be 0, and the first 20 bytes, the ICCID's length, are then read as
        // ASCII.
        assertEquals(0, cardType);
        return new String(buffer, 0, 20, StandardCharsets.US_ASCII);
    }

    @Test
    public void shengbenReadsAndWritesTheSim() throws Exception {
        PosTerminal terminal = PosTerminal.register();
        // Shengben reads through the registered terminal, so the SIM is inserted there.
        terminal.insert(PosCard.sim(file));
        ShengbenPosReader reader = new ShengbenPosReader();
        reader.setCallback(callback);
        assertTrue(reader.startCardDetect());
        awaitReady();
        byte[] buffer = new byte[32];
        assertEquals(ICCID, iccid(reader.readCardIccid(buffer), buffer));
        assertEquals("13912345678", reader.readPhoneNumber());
        assertEquals(ICCardInfo.RES_CARD_SUCCESS, reader.readCardStatus());
        assertTrue(reader.writeImsiAndSms("460019876543210", "+8613800100500"));
        assertEquals("460019876543210", reader.readImsi());

        // With the card removed, readImsi returns the string -2 and readCardIccid returns -1.
        terminal.remove();
        assertEquals("-2", reader.readImsi());
        assertEquals(-1, reader.readCardIccid(buffer));
    }

    @Test
    public void shidaReadsAndWritesTheSimThroughItsService() throws Exception {
        // Shida works through a bound service, which this call makes available.
        PosTerminals.services();
        ShidaPosReader reader = new ShidaPosReader(app);
        reader.setCallback(callback);
        assertTrue(reader.connect());
        awaitReady();
        ICCardInfo info = reader.readCardInfo();
        // This SIM has an IMSI, and the reader reports CARDTYPE 0 for it.
        assertEquals("0", info.CARDTYPE);
        assertEquals(ICCID, info.ICCID);
        assertTrue(reader.writeImsiAndSms("460019876543210", "13800100500"));
        assertEquals("460019876543210", reader.readFieldByKey("imsi"));
    }

    @Test
    public void tpsReadsTheSimAndItsStatus() throws Exception {
        TpsPosReader reader = new TpsPosReader(app);
        reader.setCallback(callback);
        assertTrue(reader.openReader());
        awaitReady();
        // A 20-byte buffer is exactly the ICCID's length.
        byte[] buffer = new byte[20];
        assertEquals(ICCID, iccid(reader.readCardIccid(buffer), buffer));
        assertEquals(ICCardInfo.RES_CARD_SUCCESS, reader.readCardStatus());
        assertEquals(ICCID, reader.readCardNumber());
        assertTrue(reader.writeImsiAndSms("460019876543210", "13800100500"));
        assertEquals("460019876543210", reader.readImsi());
        assertEquals("13912345678", reader.readPhoneNumber());

        PosTerminals.insert(null);
        assertEquals(ICCardInfo.RES_CARD_FAILED, reader.readCardStatus());
    }

    @Test
    public void tpsClosedBeforeItHasOpened() throws Exception {
        TpsPosReader reader = new TpsPosReader(app);
        reader.setCallback(callback);
        reader.openReader();
        // The reader is closed right after opening: it still logs tps ready, but the callback must
        // not fire once the reader is closed.
        reader.closeReader();
        await(() -> !ShadowLog.getLogsForTag("TPSPOSReader").isEmpty());
        assertEquals("tps ready", ShadowLog.getLogsForTag("TPSPOSReader").get(0).msg);
        assertTrue(ready.isEmpty());
    }
}
