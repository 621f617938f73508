package sunrise.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renletro.icardreader.model.ICCardInfo;
import com.renletro.reader.Logger2;
import com.renletro.reader.ReaderCore;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import sunrise.bluetooth.BluetoothCardReaderTest;
import sunrise.manager.ReaderManager;

@RunWith(RobolectricTestRunner.class)
public class PosReaderHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() throws IOException {
        ReaderCore.insert(null);
    }

    /** The SIM calls of the XGD reader run in BluetoothCardReaderTest; these are their failures. */
    @Test
    public void simCallsFailBeforeTheSessionStarts() throws Exception {
        ReaderCore.insert(BluetoothCardReaderTest.card(folder, "iccid=89860112345678901234\nimsi=460011234567890\nsex=1\nnation=01\n"));
        PosReaderHelper helper = new PosReaderHelper(null, RuntimeEnvironment.getApplication());
        // Before startSession each call fails in its own way: RES_CARD_FAILED, -1, false and a
        // null reply to the APDU.
        assertEquals(ICCardInfo.RES_CARD_FAILED, helper.readCardInfo().retCode);
        assertEquals(-1, helper.readIccid(new byte[32]));
        assertFalse(helper.writeImsiAndSms("460029876543210", "13800100500"));
        assertNull(helper.transceive(new byte[]{(byte) 0xA0, (byte) 0xA4, 0, 0, 2, 0x3F, 0}));

        // After startSession the same helper reads the ICCID from the inserted card.
        helper.startSession();
        assertEquals("89860112345678901234", helper.readCardInfo().ICCID);
    }

    @Test
    public void stopsTheReaderOnceTheSecondsHavePassed() {
        PosReaderHelper helper = new PosReaderHelper(null, RuntimeEnvironment.getApplication());
        ReaderManager.getInstance().setDebugMode(true);
        helper.stopReaderAfter(5);
        // At 4 of the 5 seconds the reader is still running with debug on; one more second crosses
        // the deadline and the flag drops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(ReflectionHelpers.getStaticField(Logger2.class, "debug"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ReflectionHelpers.getStaticField(Logger2.class, "debug"));
    }
}
