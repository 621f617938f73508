package com.tormerix.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        ReflectionHelpers.setStaticField(ServiceManager2.class, "instance", null);
        bridge = ServiceManager2.getInstence();
    }

    @Test
    public void everyGetterRefusesUntilInit() throws Exception {
        try {
            bridge.getBeeper();
            fail();
        } catch (ServiceException expected) {
            assertTrue(expected.getMessage().contains("init"));
        }
        List<Boolean> done = new ArrayList<Boolean>();
        bridge.forceinit(app, () -> done.add(true));
        assertEquals("[true]", done.toString());
        try {
            bridge.getSerialPort();
            fail();
        } catch (ServiceException expected) {
        }
        bridge.init(app);
        // the modules forceinit built keep its context
        assertEquals("1.0", bridge.getDeviceinfo().getVersion());
        assertNotNull(bridge.getLed());
        assertNotNull(bridge.getPboc());
        assertNotNull(bridge.getPinpad());
        assertNotNull(bridge.getPrinter());
        assertNotNull(bridge.getGPS());
    }

    @Test
    public void beepDeviceInfoAndReports() throws Exception {
        terminal.accessory.versions.put(7, "N86000123");
        // DataVerify found its library once per JVM and told the bridge of then, not this new one
        bridge.setVerifyEnabled(true);
        bridge.init(app);
        bridge.getBeeper().beep(120, 2400, 1);
        assertArrayEquals(new int[]{2400, 120}, terminal.accessory.beeps.get(0));
        DeviceInfo info = bridge.getDeviceinfo();
        assertEquals("N86000123", info.getSN());
        assertEquals(terminal.accessory.getVersion(8), info.getKSN());
        assertEquals(terminal.accessory.getVersion(3), info.getSystemVersion());
        assertEquals(terminal.accessory.getVersion(1), info.getSystemSpVersion());
        info.setSpTime(PosCard.unhex("20290704080910"));
        assertEquals("20290704080910", PosCard.hex(info.getSpTime()));
        assertEquals("1.0", info.getVersion());
        bridge.reportStart("scan");
        bridge.reportStop("scan");
        List<String> records = BwVerify.records();
        assertEquals(Arrays.asList("0##scan", "1##scan"), records.subList(records.size() - 2, records.size()));
    }

    @Test
    public void idCardSearchAndApdu() throws Exception {
        bridge.init(app);
        List<String> results = new ArrayList<String>();
        CardOperationCallback callback = new CardOperationCallback() {
            public void onSuccess(int cardType) {
                results.add("card " + cardType);
            }

            public void onError(int errCode, String msg) {
                results.add("error " + errCode);
            }
        };
        Card card = bridge.getCard();
        card.openIDCardAndDetect(1000, callback);
        PosCard idCard = new PosCard(PosCard.PICC, PosCard.unhex("01020304"), 0);
        idCard.mf.add(new PosCard.Node("2FE2", null, PosCard.unhex("A1A2")));
        terminal.insert(idCard);
        card.openIDCardAndDetect(1000, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[error 1, card 2]", results.toString());
        card.transmitApduToIdCard(PosCard.unhex("00A40000022FE2"));
        assertEquals("A1A29000", PosCard.hex(card.transmitApduToIdCard(PosCard.unhex("00B0000000")).buffer));
        card.removeCard();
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
        assertEquals("hello", new String(port.readData(500)));
        try {
            port.readData(50);
            fail();
        } catch (Exception timeout) {
            assertTrue(timeout.getMessage().contains("timeout") || timeout.getMessage().contains("超时"));
        }
        assertTrue(port.close());
        try {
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
        screen.onPreviewFrame(new byte[240 * 360], camera);
        BitMatrix code = new QRCodeWriter().encode("WSL-0001", BarcodeFormat.QR_CODE, 240, 240);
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("[WSL-0001, none]", results.toString());

        ShadowSystemProperties.override("ro.scan.ifscanservicesupport", "true");
        bridge.getScan().startScan(0, listener);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("android.intent.action.ZXING_SCAN", sent.get(sent.size() - 1).getAction());
    }
}
