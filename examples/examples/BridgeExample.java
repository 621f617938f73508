package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.pos.service.PosTerminal;
import com.renletro.api.LatticePrinter;
import com.renletro.callback.ResultListener;
import com.renletro.device.DeviceManagers;
import com.renletro.scan.ScanActivity;
import com.renletro.service.TerminalServices;
import com.tormerix.bridge.SerialInterface;
import com.tormerix.bridge.ServiceManager2;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The com.tormerix bridge and the com.renletro device managers on the terminal stand-ins: beeps,
 * reads the serial number, scans the barcode picture the user made, writes and reads the serial
 * port, prints a line and reads a swiped magnetic track.
 * examples/run examples.BridgeExample [barcode picture] [track 2]
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {

    @Test
    public void run() throws Exception {
        String[] args = Host.args();
        Application app = RuntimeEnvironment.getApplication();
        PosTerminal pos = PosTerminal.register();
        TerminalServices devices = TerminalServices.register();
        ServiceManager2 bridge = ServiceManager2.getInstence();
        bridge.init(app);

        bridge.getBeeper().beep(200, 2700, 1);
        System.out.println("beeps made: " + pos.accessory.beeps.size());
        System.out.println("serial number " + bridge.getDeviceinfo().getSN());

        bridge.getScan().startScan(10000, new ResultListener() {
            public void onMessage(String code) {
                System.out.println("scanned: " + code);
            }

            public void onSuccess() {
                System.out.println("scan ended without a code");
            }
        });
        // startScan only requests the activity. It is built here from the intent it started, and
        // getNextStartedActivity gives null if none was started.
        ScanActivity screen = Robolectric.buildActivity(ScanActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        showToCamera(screen, ImageIO.read(new File(args.length > 0 ? args[0] : "examples/barcode.png")));
        // Idling the main looper runs what the screen posted, so the listener's output appears
        // before the serial steps.
        shadowOf(Looper.getMainLooper()).idle();

        SerialInterface port = bridge.getSerialPort();
        port.open();
        port.init(9600, (byte) 8, (byte) 0, (byte) 1, false);
        port.sendData("ping".getBytes());
        System.out.println("serial port read back: " + new String(port.readData(1000)));
        port.close();

        LatticePrinter printer = DeviceManagers.latticePrinter();
        printer.printText("THANK YOU", LatticePrinter.PrintAlignment.CENTER, LatticePrinter.PrintFont.BOLD,
                LatticePrinter.PrintSize.MEDIUM);
        printer.submitPrint();
        System.out.println("printed: " + devices.printer.paper);

        devices.magnetic.swipe(args.length > 1 ? args[1] : "6222021234567890123=49121010000012345");
        System.out.println("magnetic track 2: " + DeviceManagers.magneticReader().readTrack());
    }

    /** The picture as a camera preview frame (NV21: its grey levels, then neutral colour). */
    private static void showToCamera(ScanActivity screen, BufferedImage picture) {
        // Width and height are rounded down to even numbers, because NV21 holds one chroma pair
        // per 2x2 block. Example: a 641x481 picture gives a 640x480 frame of 640*480*3/2 = 460800
        // bytes.
        int width = picture.getWidth() & ~1;
        int height = picture.getHeight() & ~1;
        byte[] frame = new byte[width * height * 3 / 2];
        // Filling with 128 leaves the chroma plane neutral. The luma bytes in the first
        // width*height positions are overwritten below.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = picture.getRGB(x, y);
                // Luma uses integer weights 77, 150 and 29, which sum to 256, so >>8 divides by
                // 256. White (255,255,255) gives 255*256>>8 = 255, and black gives 0.
                frame[y * width + x] = (byte) ((((rgb >> 16) & 0xFF) * 77 + ((rgb >> 8) & 0xFF) * 150 + (rgb & 0xFF) * 29) >> 8);
            }
        }
        // The camera passed with the frame carries a preview size matching the dimensions the
        // frame was built with.
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        camera.setParameters(parameters);
        screen.onPreviewFrame(frame, camera);
        camera.release();
    }
}
