// Stand-in for the PAX terminal's device service client (pax.util, outside code): one connection that
// the com.pax.device managers share while they live (they register), with the lock they hold around
// the native calls. Without the terminal's hardware (com.pax.idcard.IdCardReader not installed) it
// answers that the device is not supported.
package pax.util;

import com.pax.device.ServiceException;
import com.pax.idcard.IdCardReader;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class DeviceService {
    private static DeviceService instance;
    private static final Set<Object> managers = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

    public final Object lock = new Object();

    private DeviceService() {
    }

    public static synchronized DeviceService getInstance() throws ServiceException {
        if (!IdCardReader.a().b()) {
            throw new ServiceException("RPC NoSupport: no PAX device service");
        }
        if (instance == null) {
            instance = new DeviceService();
        }
        return instance;
    }

    /** A manager starts (add) or stops using the service. */
    public static synchronized void register(Object manager, boolean add) {
        if (add) {
            managers.add(manager);
        } else {
            managers.remove(manager);
        }
    }

    /** Closes the connection once no manager uses it. */
    @Override
    public void finalize() {
        synchronized (DeviceService.class) {
            if (managers.isEmpty() && instance == this) {
                instance = null;
            }
        }
    }
}
