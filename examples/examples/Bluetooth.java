package examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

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

    /** The stand-in device answers what the app writes to the socket. */
    public static void plugIn(BluetoothSocket socket, ReaderDevice device) {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        device.plugIn(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
    }
}
