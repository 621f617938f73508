/*
 * Checks the DeviceManagers factory methods against a TerminalServices registered in the test,
 * whose services record what they receive. The printer queues lines until submitPrint. The
 * magnetic reader returns the last swiped track. The other managers bind their services and pass
 * callbacks through. A manager whose service is missing logs under the DeviceHost tag instead of
 * binding.
 */
package com.renletro.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renletro.api.LatticePrinter;
import com.renletro.api.MagneticReader;
import com.renletro.service.TerminalServices;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagersTest {

    @Test
    public void printsQueuedLinesOnSubmit() {
        TerminalServices terminal = TerminalServices.register();
        LatticePrinter printer = DeviceManagers.latticePrinter();
        printer.printText("TOTAL 12.00", LatticePrinter.PrintAlignment.RIGHT, LatticePrinter.PrintFont.BOLD,
                LatticePrinter.PrintSize.LARGE);
        // A line with null text is queued too, but after submitPrint only the first line is on the
        // paper.
        printer.printText(null, LatticePrinter.PrintAlignment.LEFT, LatticePrinter.PrintFont.DEFAULT,
                LatticePrinter.PrintSize.SMALL);
        // Nothing reaches the paper until submitPrint, even after two printText calls.
        assertTrue(terminal.printer.paper.isEmpty());
        printer.submitPrint();
        // Each printed line is alignment, font, size and text, separated by spaces.
        assertEquals(Arrays.asList("RIGHT BOLD LARGE TOTAL 12.00"), terminal.printer.paper);
    }

    @Test
    public void readsTheSwipedTrack() {
        TerminalServices terminal = TerminalServices.register();
        MagneticReader reader = DeviceManagers.magneticReader();
        // Getting the reader binds its service with the application's package name as appId.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), terminal.magnetic.appId);
        // No track has been swiped yet, so the read gives null.
        assertNull(reader.readTrack());
        terminal.magnetic.swipe("6222021234567890123=49121010000012345");
        assertEquals("6222021234567890123=49121010000012345", reader.readTrack());
    }

    @Test
    public void managersBindTheirServices() throws Exception {
        TerminalServices terminal = TerminalServices.register();
        // With the beep service removed, beep() cannot bind and logs one DeviceHost message naming
        // BeepManager.
        terminal.services.remove("service_beep");
        DeviceManagers.beep();
        assertTrue(ShadowLog.getLogsForTag("DeviceHost").get(0).msg.contains("BeepManager"));
        // The other managers bind without logging, which the final count of one DeviceHost message
        // confirms.
        DeviceManagers.ledLight();
        DeviceManagers.authorization();
        assertNotNull(terminal.authorization.callback);
        DeviceManagers.bizServiceInvoker();
        DeviceManagers.bizServiceProvider();
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), terminal.biz.appId);
        List<String> heard = new ArrayList<>();
        DeviceManagers.dataChannel(heard::add);
        // The data channel passes bytes received by the service to the listener as a string, here
        // "hello".
        terminal.data.callback.onMessage("hello".getBytes(StandardCharsets.UTF_8));
        // The callback records the result and the image bytes.
        DeviceManagers.photograph((result, image, path) -> heard.add(result + " " + Arrays.toString(image)));
        File picture = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8});
        }
        // The two bytes written to the file come back as signed values, 0xFF as -1 and 0xD8 as
        // -40.
        terminal.photograph.take(picture.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        // After delivering the image, the photograph manager has deleted the picture file.
        assertFalse(picture.exists());
        assertEquals(Arrays.asList("hello", "1 [-1, -40]"), heard);
        assertEquals(1, ShadowLog.getLogsForTag("DeviceHost").size());
    }
}
