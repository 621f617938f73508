// Stand-in for the far end of a Bluetooth RFCOMM link (hardware): a Robolectric shadow of
// BluetoothSocket. connect() reaches the device stand-in attached at the remote address (and fails as a
// real link does when none is there); what the app writes goes to that device at once, and its answers
// wait in the socket's input stream, so an app that polls available() always gets them. A stand-in that
// answers through Robolectric's piped socket streams instead is put in reach with streams(address).
// Robolectric hands one socket, with no remote device, to every createRfcommSocketToServiceRecord call:
// RemoteDevice (a shadow of BluetoothDevice) notes the address that call was made for, and connect() reaches
// only what is in reach there.
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class BluetoothLink extends ShadowBluetoothSocket {

    /** A device at the far end: takes the bytes the app wrote and returns its answer (may be empty). */
    public interface Device {
        byte[] receive(byte[] bytes);
    }

    private static final Map<String, Device> devices = new ConcurrentHashMap<>();
    private static final java.util.Set<String> streamed = ConcurrentHashMap.newKeySet();
    /** The address that each socket without a remote device was last made for. */
    private static final Map<BluetoothSocket, String> madeFor = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothSocket socket;
    private Device device;
    private volatile boolean closed;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private int readAt;

    /** Puts a device in reach at this Bluetooth address. */
    public static void attach(String address, Device device) {
        devices.put(address.toUpperCase(), device);
    }

    /** Puts a stand-in in reach at this address that answers through Robolectric's socket streams. */
    public static void streams(String address) {
        streamed.add(address.toUpperCase());
    }

    @Resetter
    public static void reset() {
        devices.clear();
        streamed.clear();
        madeFor.clear();
    }

    @Implementation
    protected void connect() throws IOException {
        BluetoothDevice remote = socket.getRemoteDevice();
        String address = remote == null ? madeFor.get(socket) : remote.getAddress().toUpperCase();
        device = closed || address == null ? null : devices.get(address);
        if (device == null && address != null && !streamed.contains(address)) {
            throw new IOException("no device answers at " + address);
        } else if (device == null) {
            super.connect();
        }
    }

    @Implementation
    protected boolean isConnected() {
        return device == null ? super.isConnected() : !closed;
    }

    @Implementation
    protected void close() throws IOException {
        closed = true;
        if (device == null) {
            super.close();
        }
    }

    @Implementation
    protected OutputStream getOutputStream() {
        if (device == null) {
            return super.getOutputStream();
        }
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int off, int len) throws IOException {
                if (!isConnected()) {
                    throw new IOException("socket closed");
                }
                byte[] answer = device.receive(java.util.Arrays.copyOfRange(bytes, off, off + len));
                synchronized (incoming) {
                    incoming.write(answer, 0, answer.length);
                }
            }
        };
    }

    @Implementation
    protected InputStream getInputStream() {
        if (device == null) {
            return super.getInputStream();
        }
        // Each call makes a new stream, unlike BluetoothSocket, which hands back the same one; all
        // of them share the shadow's buffer and read position.
        return new InputStream() {
            @Override
            public int available() {
                synchronized (incoming) {
                    return incoming.size() - readAt;
                }
            }

            // A single-byte read with nothing waiting gives -1 here even while the link is open,
            // because the buffer read below gives 0; the real stream blocks instead.
            @Override
            public int read() {
                byte[] one = new byte[1];
                return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
            }

            // With nothing waiting and the socket open this gives 0 at once, where a real
            // BluetoothSocket stream blocks until a byte arrives; once closed and drained it gives
            // -1.
            @Override
            public int read(byte[] buffer, int off, int len) {
                synchronized (incoming) {
                    int n = Math.min(len, incoming.size() - readAt);
                    if (n <= 0) {
                        return closed ? -1 : 0;
                    }
                    System.arraycopy(incoming.toByteArray(), readAt, buffer, off, n);
                    readAt += n;
                    return n;
                }
            }
        };
    }

    /** Robolectric's BluetoothDevice; it notes the address that its (shared) RFCOMM socket is made for. */
    @Implements(BluetoothDevice.class)
    public static class RemoteDevice extends ShadowBluetoothDevice {

        @RealObject
        private BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            madeFor.put(socket, device.getAddress().toUpperCase());
            return socket;
        }
    }
}
