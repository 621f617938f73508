package com.tormerix.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.pos.service.PosCard;
import com.pos.service.PosTerminal;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renletro.callback.CardOperationCallback;
import com.renletro.callback.ResultListener;
import com.renletro.exception.ServiceException;
import com.renletro.scan.ScanActivity;
import com.renletro.scanzbar.ZbarScanActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import standin.BwVerify;

@RunWith(RobolectricTestRunner.class)
public class ServiceManager2Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private PosTerminal terminal;
    private ServiceManager2 bridge;

    @Before
    public void setUp() {
        terminal = PosTerminal.register();
        // If this static field were not cleared, getInstence would hand back the bridge an earlier
        // test had already initialized, and the init-gate test could never see a getter refuse.
        ReflectionHelpers.setStaticField(ServiceManager2.class, "instance", null);
        bridge = ServiceManager2.getInstence();
    }

    @Test
    public void everyGetterRefusesUntilInit() throws Exception {
        List<Callable<?>> getters = Arrays.asList(bridge::getBeeper, bridge::getCard, bridge::getDeviceinfo,
                bridge::getGPS, bridge::getLed, bridge::getPboc, bridge::getPinpad, bridge::getPrinter,
                bridge::getScan, bridge::getSerialPort);
        List<Boolean> done = new ArrayList<Boolean>();
        // forceinit builds every module but is no init
        bridge.forceinit(app, () -> done.add(true));
        // The callback has already run exactly once by the time forceinit returns, since no looper
        // is idled in between.
        assertEquals("[true]", done.toString());
        for (Callable<?> getter : getters) {
            try {
                getter.call();
                fail();
            } catch (ServiceException expected) {
                // Every getter must throw rather than return a half-built module. The word init in
                // the message tells this refusal apart from other ServiceExceptions.
                assertTrue(expected.getMessage().contains("init"));
            }
        }
        bridge.init(app);
        // the modules forceinit built keep its context
        assertEquals("1.0", bridge.getDeviceinfo().getVersion());
    }

    @Test
    public void beepsAndReports() throws Exception {
        // DataVerify found its library once per JVM and told the bridge of then, not this new one
        bridge.setVerifyEnabled(true);
        bridge.init(app);
        bridge.getBeeper().beep(120, 2400, 1);
        // The terminal records the second beep argument before the first, so beep(120, 2400, 1)
        // shows up as {2400, 120}; the third argument is not recorded.
        assertArrayEquals(new int[]{2400, 120}, terminal.accessory.beeps.get(0));
        bridge.reportStart("scan");
        bridge.reportStop("scan");
        // The record list is shared by the whole JVM and grows across tests, so only its last two
        // entries are compared: reportStart writes the 0 prefix and reportStop the 1 prefix.
        List<String> records = BwVerify.records();
        assertEquals(Arrays.asList("0##scan", "1##scan"), records.subList(records.size() - 2, records.size()));
    }

    /** Card's failure paths, which JBPosNFC's read (POSCardReaderTest) never takes. */
    @Test
    public void cardReportsAMissingIdCardAndRefusesAFailedApdu() throws Exception {
        bridge.init(app);
        List<String> results = new ArrayList<String>();
        Card card = bridge.getCard();
        card.openIDCardAndDetect(1000, new CardOperationCallback() {
            public void onSuccess(int cardType) {
                results.add("card " + cardType);
            }

            public void onError(int errCode, String msg) {
                results.add("error " + errCode);
            }
        });
        // The callback reaches results only through the main looper, so the looper is run before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        // No ID card was inserted into the terminal, so detection ends in onError with code 1 and
        // onSuccess never runs.
        assertEquals("[error 1]", results.toString());
        try {
            card.transmitApduToIdCard(PosCard.unhex("00B0000000"));
            fail();
        } catch (ServiceException expected) {
        }
    }

    @Test
    public void serialPortLoopsBack() throws Exception {
        bridge.init(app);
        SerialInterface port = bridge.getSerialPort();
        assertTrue(port.open());
        assertTrue(port.init(115200, (byte) 8, (byte) 0, (byte) 1, false));
        assertTrue(port.sendData("hello".getBytes()));
        // The port loops back: what sendData wrote is what readData returns within 500 ms.
        assertEquals("hello", new String(port.readData(500)));
        try {
            // Nothing is left to read, so this read runs out its 50 ms and throws; the message may
            // carry either wording.
            port.readData(50);
            fail();
        } catch (Exception timeout) {
            assertTrue(timeout.getMessage().contains("timeout") || timeout.getMessage().contains("超时"));
        }
        assertTrue(port.close());
        try {
            // Closing a port that is already closed throws rather than returning false.
            port.close();
            fail();
        } catch (Exception notOpen) {
        }
    }

    @Test
    public void scanScreensDeliverTheCodeRead() throws Exception {
        bridge.init(app);
        List<String> results = new ArrayList<String>();
        ResultListener listener = new ResultListener() {
            public void onMessage(String code) {
                results.add(code);
            }

            public void onSuccess() {
                results.add("none");
            }
        };
        bridge.getScan().startScan(5000, listener);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
        ScanActivity screen = Robolectric.buildActivity(ScanActivity.class, started).setup().get();
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(240, 240);
        camera.setParameters(parameters);
        // A blank frame goes first; the final results check shows that it delivered no code.
        screen.onPreviewFrame(new byte[240 * 360], camera);
        BitMatrix code = new QRCodeWriter().encode("WSL-0001", BarcodeFormat.QR_CODE, 240, 240);
        // Builds an NV21 preview frame of 240 x 240. The first 240 * 240 bytes are luma, with dark
        // modules at 16 and light ones at 235, and the remaining 240 * 120 bytes are neutral
        // chroma at 128, which is why the buffer holds 240 * 360 bytes. For example, i = 241 gives
        // column 241 % 240 = 1 and row 241 / 240 = 1 of the code.
        byte[] frame = new byte[240 * 360];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i >= 240 * 240 ? 128 : code.get(i % 240, i / 240) ? 16 : 235);
        }
        screen.onPreviewFrame(frame, camera);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[WSL-0001]", results.toString());

        bridge.getScan().startScanZbar(100, listener);
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(ZbarScanActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(ZbarScanActivity.class, started).setup();
        // The scan has a 100 ms timeout and sees no code, so advancing the clock by 100 ms ends
        // the ZBar scan and calls onSuccess, which the listener records as none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("[WSL-0001, none]", results.toString());

        // Once this property reads true, startScan no longer opens a screen but sends the
        // ZXING_SCAN broadcast, checked here as the last one sent.
        ShadowSystemProperties.override("ro.scan.ifscanservicesupport", "true");
        bridge.getScan().startScan(0, listener);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("android.intent.action.ZXING_SCAN", sent.get(sent.size() - 1).getAction());
    }
}
