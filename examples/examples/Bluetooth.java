package examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import standin.ReaderDevice;

/** Bluetooth under Robolectric for the reader stand-ins: switched on, and a device on a socket's far end. */
public final class Bluetooth {

    private Bluetooth() {
    }

    /** Bluetooth on, and the app allowed to connect. */
    public static void on() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** The socket that Robolectric gives every createRfcommSocketToServiceRecord call of a test. */
    public static BluetoothSocket rfcomm(String mac) throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** The stand-in device answers what the app writes to the socket. */
    public static void plugIn(BluetoothSocket socket, ReaderDevice device) {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        device.plugIn(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
    }
}
