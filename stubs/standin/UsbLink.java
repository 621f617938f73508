// Stand-in for a USB card reader plugged into the phone (hardware): a Robolectric shadow of
// UsbDeviceConnection doing bulk transfers, which Robolectric's own shadow cannot read. attach() plugs
// the device in (vendor 10C4, product 8A1B, one interface: endpoint 0 bulk IN, endpoint 1 bulk OUT) with
// the user's permission; each OUT packet goes to the device, whose answers come back as 64-byte packets.
package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(UsbDeviceConnection.class)
public class UsbLink {

    private static final int PACKET = 64;
    private static BluetoothLink.Device device;
    private static final Deque<byte[]> packets = new ArrayDeque<>();

    /** Plugs the device in and grants the app access to it. */
    public static UsbDevice attach(Context context, BluetoothLink.Device reader) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x10C4, 0x8A1B, 0, 0, 0, "standin",
                "card reader", "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false,
                false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, true);
        synchronized (packets) {
            device = reader;
            packets.clear();
        }
        return usbDevice;
    }

    @Resetter
    public static void reset() {
        synchronized (packets) {
            device = null;
            packets.clear();
        }
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        // Claiming succeeds whenever a device is attached, whatever interface or force flag is
        // passed, while Android claims just the interface given.
        return device != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected String getSerial() {
        return "0001";
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        synchronized (packets) {
            if (device == null) {
                return -1;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                byte[] answer = device.receive(Arrays.copyOfRange(buffer, offset, offset + length));
                for (int at = 0; at < answer.length; at += PACKET) {
                    packets.add(Arrays.copyOfRange(answer, at, at + PACKET));
                }
                return length;
            }
            byte[] packet = packets.poll();
            if (packet == null) {
                // The timeout is ignored: an empty queue gives -1 at once, where Android's
                // bulkTransfer first waits up to timeout milliseconds.
                return -1; // nothing to send: the host times out
            }
            int n = Math.min(length, packet.length);
            System.arraycopy(packet, 0, buffer, offset, n);
            return n;
        }
    }
}
