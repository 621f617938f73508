/*
 * Gives each package one shared WIFI docker and, under it, one cached DockPort and DockEthernet
 * per port name. All of these are held in static concurrent maps, and lookups are synchronized on
 * the map so that concurrent callers never create duplicates. Simple commands, such as adding a
 * network or opening the pair screen, go through DockRequest and return its result code. Pairing
 * is asynchronous: pair registers an OnPairResultListener with ServiceVariable and
 * MasterController and sends command 3 with the listener as the reply target. onListened later
 * unregisters the listener and reports onPaired or onError.
 */
package com.landicorp.android.eptapi.dock;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WifiDocker
        extends Docker
{
    private static final Logger logger = Logger.getLogger(WifiDocker.class);
    private static final int DOCKER_PAIR = 3;

    private static Map<String, WifiDocker> DOCKERS = new ConcurrentHashMap<String, WifiDocker>();

    private static Map<String, DockPort> SERIAL_PORTS = new ConcurrentHashMap<String, DockPort>();
    private static Map<String, DockEthernet> ETHERNET_PORTS = new ConcurrentHashMap<String, DockEthernet>();

    private MasterController mMCtrl = MasterController.getInstance();
    private WifiDocker(String packageName, String dockerName) {
        super(packageName, dockerName);
    }

    public static WifiDocker getInstance() {
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    public static WifiDocker getInstance(String packageName) {
        Precondition.checkNotEmpty(packageName);
        // The containsKey check and the put happen under the map lock, so concurrent first calls
        // still get the same instance.
        synchronized (DOCKERS) {
            String key = DeviceKeys.createKey(packageName, "WIFI");
            WifiDocker wifi;
            if (DOCKERS.containsKey(key)) {
                wifi = DOCKERS.get(key);
            } else {
                wifi = new WifiDocker(packageName, "WIFI");
                DOCKERS.put(key, wifi);
            }
            return wifi;
        }
    }

    /**
     * Holds the id returned by ServiceVariable.saveListener for the pending pair; pair and
     * stopLocal look the listener up by this id.
     */
    private int mOnPairListenerID;
    /**
     * Returns false when no listener is stored under the id. Otherwise it removes the listener and
     * uninstalls it from MasterController.
     */
    private synchronized boolean stopLocal() {
        Integer listenerID = ServiceVariable.removeListener(packageName, mOnPairListenerID);
        if (listenerID == null) {
            return false;
        }
        mMCtrl.uninstallListener(packageName, listenerID);
        return true;
    }

    public int addNetwork(final String psw) {
        // Sends command 4 with the password as GBK bytes after the docker name.
        return new DockRequest(packageName, dockerName) {
            @Override
            void writeRequest(Parcel request) {
                request.writeByteArray(StringUtil.getGBK(psw));
            }
        }.interact(DOCKER_ADD_NETWORK);
    }

    public int callPairActivity() {
        // The empty subclass keeps the default hooks, so only the type and the docker name are
        // sent.
        return new DockRequest(packageName, dockerName) {
        }.interact(DOCKER_CALL_PAIR_ACTIVITY);
    }
    private static final int DOCKER_ADD_NETWORK = 4;
    private static final int DOCKER_CALL_PAIR_ACTIVITY = 5;

    public DockEthernet getDockEthernet(String portName) {
        Precondition.checkNotEmpty(portName);
        synchronized (ETHERNET_PORTS) {
            // The key combines package, docker and port name, so each port object, and any state
            // it keeps, is shared by every caller asking for the same port.
            String key = DeviceKeys.createKey(packageName, dockerName, portName);
            DockEthernet ethe;
            if (ETHERNET_PORTS.containsKey(key)) {
                ethe = ETHERNET_PORTS.get(key);
            } else {
                ethe = new DockEthernet(packageName, dockerName, portName);
                ETHERNET_PORTS.put(key, ethe);
            }
            return ethe;
        }
    }

    public DockPort getDockPort(String portName) {
        Precondition.checkNotEmpty(portName);
        synchronized (SERIAL_PORTS) {
            String key = DeviceKeys.createKey(packageName, dockerName, portName);
            DockPort port;
            if (SERIAL_PORTS.containsKey(key)) {
                port = SERIAL_PORTS.get(key);
            } else {
                port = new DockPort(packageName, dockerName, portName);
                SERIAL_PORTS.put(key, port);
            }
            return port;
        }
    }

    public synchronized void pair(OnPairResultListener listener)
    {
        Precondition.checkNotNull(listener);
        // A listener still stored under the last id means an earlier pair has had no reply yet.
        // The new listener gets onError(1) and nothing is sent.
        if (ServiceVariable.getListener(packageName, mOnPairListenerID) != null)
        {
            logger.error("### pair has not finished! ###");
            listener.onError(1);
            return;
        }
        synchronized (listener)
        {
            // A started listener may be reused for this same docker but not for another one.
            if ((listener.isStarted()) && (listener.getDevice() != this)) {
                throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
            }
            listener.setDevice(this);
            listener.setStarted(true);
            listener.setPackageName(packageName);
        }
        // The listener is saved before the request goes out, so the check above rejects a second
        // pair until onListened or the catch below calls stopLocal.
        mOnPairListenerID = ServiceVariable.saveListener(packageName, listener);
        Parcel request = Parcel.obtain();
        try
        {
            request.writeInt(DOCKER_PAIR);
            request.writeByteArray(StringUtil.getGBK(dockerName));
            mMCtrl.installListener(packageName, listener);
            // Unlike DockRequest, this passes the listener as the reply target, so the result
            // arrives later in onListened instead of in a reply parcel.
            mMCtrl.request(packageName, 5120, request, listener);
        }
        catch (RequestException e)
        {
            e.printStackTrace();
            // Request failure is reported through the listener, not thrown, once the pairing
            // state is cleared as onListened clears it.
            listener.stopLocal();
            listener.onError(1);
        }
        finally
        {
            request.recycle();
        }
    }

    public static abstract class OnPairResultListener
    extends RemoteListener {
        static final int ID = 2849;
        private WifiDocker device;

        private boolean isStarted;
        /**
         * Clears the started flag under the listener's lock, then removes the registration from
         * the docker this listener was bound to in pair.
         */
        private void stopLocal() {
            WifiDocker device = this.device;
            synchronized (this) {
                setStarted(false);
            }
            device.stopLocal();
        }

        WifiDocker getDevice() {
            return this.device;
        }

        public final int getEventId() {
            return ID;
        }

        public boolean isStarted() {
            return isStarted;
        }

        /**
         * A crash is reported with error code 1, the same code used for local failures in pair.
         */
        public void onCrash() {
            onError(1);
        }

        /**
         * Only the started flag is cleared here; the registration made in pair is left in place.
         */
        public void onDetached() {
            synchronized (this) {
                setStarted(false);
            }
        }

        public abstract void onError(int errorCode);

        protected final void onListened(Parcel reply) {
                // The registration is cleared before any callback runs, so onPaired or onError may
                // start a new pair.
                stopLocal();
                // An empty reply becomes error 1. Otherwise the first int decides: 0 calls
                // onPaired, and any other value goes to onError unchanged.
                if (reply.dataAvail() == 0) {
                    WifiDocker.logger.error("# OnPairResultListener | onListened | reply data error!");
                    onError(1);
                    return;
                }
                int resultCode = reply.readInt();
                if (resultCode == 0) {
                    onPaired();
                } else {
                    onError(resultCode);
                }
            }

        public abstract void onPaired();

        void setDevice(WifiDocker device) {
            this.device = device;
        }

        public void setStarted(boolean isStarted) {
            this.isStarted = isStarted;
        }
    }
}
