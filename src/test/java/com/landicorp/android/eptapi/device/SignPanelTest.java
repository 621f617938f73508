/*
 * Drives SignPanel's signing session against the MasterController singleton, which each test
 * resets first because it outlives a test. A session starts with startSign, and the test ends it
 * from the service side with finishSign, whose result code picks the listener call. The callbacks
 * arrive only after the main looper is idled, so every check of events follows idle(). The
 * listener records each callback as a word in events, so a test reads the whole order of callbacks
 * as one string.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.landicorp.android.eptapi.dock.DockerTest.RefusingService;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SignPanelTest {
    /** A 10x2 signature: the first row all ink, the second only its first pixel. */
    private static final byte[] ROWS = {(byte) 0xFF, (byte) 0xC0, (byte) 0x80, 0};

    private final List<String> events = new ArrayList<String>();
    private final SignPanel.OnSignListener listener = new SignPanel.OnSignListener() {
        @Override
        public void onSigned() {
            events.add("signed");
        }

        @Override
        public void onCancel() {
            events.add("cancel");
        }

        @Override
        public void onTimeout() {
            events.add("timeout");
        }

        @Override
        public void onFail(int errorCode) {
            events.add("fail " + errorCode);
        }
    };

    @Before
    public void setUp() {
        MasterController.getInstance().reset();
    }

    /**
     * Builds a binary PBM image. The 8-byte ASCII header gives width 10 and height 2, and each row
     * is packed into ceil(10/8) = 2 bytes, so ROWS supplies 2 rows × 2 bytes = 4 bytes.
     */
    private static byte[] pbm() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("P4\n10 2\n".getBytes(StandardCharsets.US_ASCII), 0, 8);
        out.write(ROWS, 0, ROWS.length);
        return out.toByteArray();
    }

    /**
     * Runs the messages posted to the main looper, which is where SignPanel's listener calls are
     * delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signsThenGivesTheSignature() {
        SignPanel panel = SignPanel.getInstance("SIGNPAD");
        assertTrue(panel.openDevice());
        panel.startSign("Sign here", 1, listener);
        // finishSign returns true here because the session started above is still waiting for its
        // result.
        assertTrue(MasterController.getInstance().finishSign(SignPanel.EM_SUCCESS, pbm()));
        idle();
        assertEquals("[signed]", events.toString());
        panel.endSign();

        BytesBuffer bmp = new BytesBuffer();
        IntegerBuffer length = new IntegerBuffer();
        // The signature is read only after endSign, and the returned length must match the byte
        // array's size.
        assertTrue(panel.getSignData(bmp, length));
        assertEquals(length.getData(), bmp.getData().length);
        assertTrue(panel.closeDevice());
    }

    @Test
    public void cancelTimeoutAndErrorsReachTheCaller() {
        SignPanel panel = SignPanel.getInstance("app", "SIGNPAD");
        // The device isn't open yet, so the start fails with EM_DEVICE_DISABLE through onFail
        // instead of starting a session.
        panel.startSign("Sign here", 1, listener);
        idle();
        assertFalse(panel.getSignData(new BytesBuffer(), new IntegerBuffer()));

        assertTrue(panel.openDevice());
        // The device is open but nothing was signed, so there is no signature to hand back.
        assertFalse(panel.getSignData(new BytesBuffer(), new IntegerBuffer()));
        assertFalse(panel.setSignParam(SignPanel.SignCmd.LANGUAGE, 11));
        panel.startSign("Sign here", 1, listener);
        MasterController.getInstance().finishSign(SignPanel.EM_CANCEL, null);
        idle();
        panel.startSign("Sign here", 1, listener);
        MasterController.getInstance().finishSign(SignPanel.EM_TIMEOUT, null);
        idle();
        assertEquals("[fail " + SignPanel.EM_DEVICE_DISABLE + ", cancel, timeout]", events.toString());

        panel.startSign("Sign here", 1, listener);
        // stopSign ends the waiting session, so the later finishSign finds nothing to finish and
        // returns false.
        assertTrue(panel.stopSign());
        assertFalse(MasterController.getInstance().finishSign(SignPanel.EM_SUCCESS, pbm()));
        assertTrue(panel.closeDevice());
    }

    @Test
    @Config(shadows = RefusingService.class)
    public void aRefusedStartEndsTheSession() {
        SignPanel panel = SignPanel.getInstance("REFUSED");
        assertTrue(panel.openDevice());
        // Only this first start meets the refused request, and the listener gets onFail with code
        // 1. The second start still succeeds, which shows the refused one left no session open.
        RefusingService.refuse = true;
        panel.startSign("Sign here", 1, listener);
        RefusingService.refuse = false;
        panel.startSign("Sign here", 1, listener);
        assertTrue(MasterController.getInstance().finishSign(SignPanel.EM_SUCCESS, pbm()));
        idle();
        assertEquals("[fail 1, signed]", events.toString());
    }
}
