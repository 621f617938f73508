package examples;

import android.app.Application;

import com.pos.service.PosTerminal;
import com.renletro.api.LatticePrinter;
import com.renletro.device.DeviceManagers;
import com.renletro.service.TerminalServices;
import com.tormerix.bridge.SerialInterface;
import com.tormerix.bridge.ServiceManager2;

import org.junit.Test;
import org.junit.runner.RunWith;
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
}
