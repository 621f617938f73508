// Stand-in for the closed native library ttyjni (libttyjni.so) behind com.cydaza.tty.TtyDevice: a
// Robolectric shadow of TtyDevice's natives. Each opened path is a serial line whose far end loops
// back what is written: a read returns the bytes written and not yet read (0 when there are none).
package standin;

import com.cydaza.tty.TtyDevice;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TtyDevice.class)
public class TtyJni {
    /** The open lines by file descriptor: the bytes waiting to be read. */
    private static final Map<Integer, ByteArrayOutputStream> LINES = new HashMap<Integer, ByteArrayOutputStream>();
    private static int nextDescriptor = 3;

    @Implementation
    protected static synchronized int nativeTtyOpen(String path, int flag) {
        // Any path opens here, with no device behind it, whereas a real open of a missing device
        // node fails.
        LINES.put(nextDescriptor, new ByteArrayOutputStream());
        return nextDescriptor++;
    }

    @Implementation
    protected static synchronized int nativeTtyClose(int fd) {
        return LINES.remove(fd) == null ? -1 : 0;
    }

    @Implementation
    protected static synchronized int nativeTtyInit(int fd, int baudrate, int databit, int stopbit, int parity,
            int vtime, int vmin, boolean hardwareFlowControl) {
        return LINES.containsKey(fd) ? 0 : -1;
    }

    @Implementation
    protected static synchronized int nativeTtyUsbInit(int fd, int vtime, int vmin) {
        return LINES.containsKey(fd) ? 0 : -1;
    }

    @Implementation
    protected static synchronized int nativeTtyReadBlock(int fd, boolean isBlocking, byte[] buffer, int offset,
            int length) {
        ByteArrayOutputStream line = LINES.get(fd);
        if (line == null) {
            return -1;
        }
        byte[] waiting = line.toByteArray();
        int count = Math.min(length, waiting.length);
        System.arraycopy(waiting, 0, buffer, offset, count);
        line.reset();
        line.write(waiting, count, waiting.length - count);
        return count;
    }

    @Implementation
    protected static synchronized int nativeTtyWrite(int fd, byte[] buffer, int offset, int length) {
        ByteArrayOutputStream line = LINES.get(fd);
        if (line == null) {
            return -1;
        }
        line.write(buffer, offset, length);
        return length;
    }
}
