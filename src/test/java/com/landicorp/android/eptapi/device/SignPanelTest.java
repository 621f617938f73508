package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    private static byte[] pbm() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("P4\n10 2\n".getBytes(StandardCharsets.US_ASCII), 0, 8);
        out.write(ROWS, 0, ROWS.length);
        return out.toByteArray();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signsThenGivesTheSignatureInEachFormat() {
        SignPanel panel = SignPanel.getInstance("SIGNPAD");
        assertTrue(panel.openDevice());
        assertTrue(panel.setSignParam(SignPanel.SignCmd.SETPENTHICK, 3));
        IntegerBuffer value = new IntegerBuffer();
        assertTrue(panel.getSignParam(SignPanel.SignCmd.SETPENTHICK, value));
        assertEquals(3, value.getData());

        panel.startSign("Sign here", 1, listener);
        assertTrue(MasterController.getInstance().finishSign(SignPanel.EM_SUCCESS, pbm()));
        idle();
        assertEquals("[signed]", events.toString());
        panel.endSign();

        BytesBuffer bmp = new BytesBuffer();
        IntegerBuffer length = new IntegerBuffer();
        assertTrue(panel.getSignData(bmp, length));
        assertEquals(length.getData(), bmp.getData().length);
        assertEquals('B', bmp.getData()[0]);
        assertTrue(panel.setSignParam(SignPanel.SignCmd.DATAFORMAT, SignPanel.DATA_TYPE_PBM));
        BytesBuffer pbm = new BytesBuffer();
        assertTrue(panel.getSignData(pbm, length));
        assertArrayEquals(pbm(), pbm.getData());

        BytesBuffer jbig = new BytesBuffer();
        assertTrue(panel.jbigCompression(bmp.getData(), jbig, new IntegerBuffer()));
        BytesBuffer back = new BytesBuffer();
        assertTrue(panel.jbigDecompression(jbig.getData(), SignPanel.DATA_TYPE_PBM, back));
        assertArrayEquals(pbm(), back.getData());
        assertTrue(panel.jbigDecompression(jbig.getData(), SignPanel.DATA_TYPE_BMP, back));
        assertArrayEquals(bmp.getData(), back.getData());

        BytesBuffer raster = new BytesBuffer();
        assertTrue(panel.transBitmapToPrinter(pbm.getData(), raster));
        byte[] head = {0x1D, 0x76, 0x30, 0, 2, 0, 2, 0};
        assertArrayEquals(head, Arrays.copyOf(raster.getData(), 8));
        assertArrayEquals(ROWS, Arrays.copyOfRange(raster.getData(), 8, 12));
        assertTrue(panel.closeDevice());
    }

    @Test
    public void cancelTimeoutAndErrorsReachTheCaller() {
        SignPanel panel = SignPanel.getInstance("app", "SIGNPAD");
        panel.startSign("Sign here", 1, listener);
        idle();
        assertFalse(panel.getSignData(new BytesBuffer(), new IntegerBuffer()));

        assertTrue(panel.openDevice());
        assertFalse(panel.getSignData(new BytesBuffer(), new IntegerBuffer()));
        assertFalse(panel.setSignParam(SignPanel.SignCmd.LANGUAGE, 11));
        assertFalse(panel.jbigDecompression(new byte[]{1, 2, 3}, SignPanel.DATA_TYPE_BMP, new BytesBuffer()));
        panel.startSign("Sign here", 1, listener);
        MasterController.getInstance().finishSign(SignPanel.EM_CANCEL, null);
        idle();
        panel.startSign("Sign here", 1, listener);
        MasterController.getInstance().finishSign(SignPanel.EM_TIMEOUT, null);
        idle();
        assertEquals("[fail " + SignPanel.EM_DEVICE_DISABLE + ", cancel, timeout]", events.toString());

        panel.startSign("Sign here", 1, listener);
        assertTrue(panel.stopSign());
        assertFalse(MasterController.getInstance().finishSign(SignPanel.EM_SUCCESS, pbm()));
        assertTrue(panel.closeDevice());
    }
}
