/*
 * Controls an ethernet port on a dock. open and close are synchronous DockRequest calls with codes
 * 512 and 513. Setting and reading the ethernet info is asynchronous: the listener is saved in
 * ServiceVariable and installed on the MasterController. Request 5120 is then sent with
 * sub-command 516 or 517, and the answer arrives in the listener's onListened. That method first
 * unregisters the listener through the device, then calls onSuccess or onError. The stored
 * listener ids allow one pending set and one pending get per object, and close drops both
 * registrations.
 */
package com.landicorp.android.eptapi.dock;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class DockEthernet {
    public static final int ERROR_COMM = 193;
    public static final int ERROR_DEVICE_DISABLE = 141;
    public static final int ERROR_DEVICE_USED = 137;
    public static final int ERROR_FAIL = 1;
    public static final int ERROR_NONE = 0;
    public static final int ERROR_PARAM = 139;
    public static final int ERROR_RECONNECT_TIMEOUT = 194;
    public static final int ERROR_SERVER_NOT_EXIST = 165;
    public static final int ERROR_STATUS_ERROR = 167;
    public static final int ERROR_TIMEOUT = 138;
    static final Logger logger = Logger.getLogger(DockEthernet.class);
    /**
     * These ids are returned by ServiceVariable.saveListener. They are used to find out whether a
     * call is still pending and to remove its registration.
     */
    private int mOnGetListenerId;
    private int mOnSetListenerId;
    private MasterController mMCtl = MasterController.getInstance();
    private String packageName;
    private String portName;
    private String dockerName;

    public static abstract class GetEthernetInfoListener extends RemoteListener {
        /**
         * This is the event id returned by getEventId, distinct from the set listener's 2817.
         */
        static final int ID = 2818;
        private DockEthernet device;
        private boolean isStarted;

        public abstract void onError(int errorCode);

        public abstract void onSuccess(EthernetInfo ethernetInfo);

        void setDevice(DockEthernet device) {
            this.device = device;
        }

        DockEthernet getDevice() {
            return this.device;
        }

        public final int getEventId() {
            return ID;
        }

        /**
         * The listener is unregistered before any callback, so a new getEthernetInfo can be
         * started from inside onSuccess or onError. An empty reply gives ERROR_FAIL, status 0
         * gives a parsed EthernetInfo, and any other status goes to onError.
         */
        protected final void onListened(Parcel data) {
            stopLocal();
            if (data.dataAvail() == 0) {
                DockEthernet.logger.error("# GetEthernetInfoListener | onListened | reply data error!");
                onError(ERROR_FAIL);
                return;
            }
            int errorCode = data.readInt();
            if (errorCode == 0) {
                byte[] buffer = data.createByteArray();
                EthernetInfo info = new EthernetInfo();
                // A null array still yields onSuccess, with an EthernetInfo that has not been
                // filled in from binary.
                if (buffer != null) {
                    info.fromBinary(buffer);
                }
                onSuccess(info);
                return;
            }
            onError(errorCode);
        }

        private void stopLocal() {
            // isStarted is changed under the listener's lock, the same lock getEthernetInfo takes
            // to bind the listener. The device registration is then removed outside that lock.
            synchronized (this) {
                setStarted(false);
            }
            this.device.stopGetInfoLocal();
        }

        public boolean isStarted() {
            return this.isStarted;
        }

        public void setStarted(boolean started) {
            this.isStarted = started;
        }

        /**
         * Detaching only clears the started flag; no error callback is made.
         */
        public void onDetached() {
            synchronized (this) {
                setStarted(false);
            }
        }

        public void onCrash() {
            // A crash is reported as ERROR_FAIL through onError.
            onError(ERROR_FAIL);
        }
    }

    public static abstract class SetEthernetInfoListener extends RemoteListener {
        static final int ID = 2817;
        private DockEthernet device;
        private boolean isStarted;

        public abstract void onError(int errorCode);

        public abstract void onSuccess();

        void setDevice(DockEthernet device) {
            this.device = device;
        }

        DockEthernet getDevice() {
            return this.device;
        }

        public final int getEventId() {
            return ID;
        }

        /**
         * This follows the get listener's order, but a 0 status carries no payload.
         */
        protected final void onListened(Parcel data) {
            stopLocal();
            if (data.dataAvail() == 0) {
                DockEthernet.logger.error("# SetEthernetInfoListener | onListened | reply data error!");
                onError(ERROR_FAIL);
                return;
            }
            int errorCode = data.readInt();
            if (errorCode == 0) {
                onSuccess();
            } else {
                onError(errorCode);
            }
        }

        private void stopLocal() {
            synchronized (this) {
                setStarted(false);
            }
            this.device.stopSetInfoLocal();
        }

        public boolean isStarted() {
            return this.isStarted;
        }

        public void setStarted(boolean started) {
            this.isStarted = started;
        }

        public void onDetached() {
            synchronized (this) {
                setStarted(false);
            }
        }

        public void onCrash() {
            onError(ERROR_FAIL);
        }
    }

    DockEthernet(String packageName, String dockerName, String portName) {
        this.packageName = packageName;
        this.dockerName = dockerName;
        this.portName = portName;
    }

    public int open() {
        return new DockRequest(this.packageName, this.dockerName) {
            protected void writeRequest(Parcel data) {
                // The port name is sent as GBK bytes, and DockRequest adds the app and dock names
                // it was built with.
                data.writeByteArray(StringUtil.getGBK(DockEthernet.this.portName));
            }
        }.interact(512);
    }

    public int close() {
        // Any pending set or get registration is dropped before the close request is sent.
        stopLocal();
        return new DockRequest(this.packageName, this.dockerName) {
            protected void writeRequest(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(DockEthernet.this.portName));
            }
        }.interact(513);
    }

    public void setEthernetInfo(EthernetInfo info, SetEthernetInfoListener listener) {
        Precondition.checkNotNull(info);
        Precondition.checkNotNull(listener);
        // While an earlier set is still registered, the new listener gets ERROR_FAIL at once and
        // no request is sent.
        if (ServiceVariable.getListener(this.packageName, this.mOnSetListenerId) != null) {
            logger.error("### setEthernetInfo has not finished! ###");
            listener.onError(ERROR_FAIL);
            return;
        }
        synchronized (listener) {
            // A started listener may be reused only on this same device; one bound to another
            // device raises IllegalArgumentException.
            if (listener.isStarted()) {
                if (listener.getDevice() != this) {
                    throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
                }
            }
            listener.setDevice(this);
            listener.setStarted(true);
            listener.setPackageName(this.packageName);
        }
        // The id is stored before the request, so stopSetInfoLocal can find the registration if
        // the request fails.
        this.mOnSetListenerId = ServiceVariable.saveListener(this.packageName, listener);
        Parcel parcel = Parcel.obtain();
        try {
            // The parcel holds sub-command 516, the dock name, the port name and the info bytes.
            // It goes out as request 5120 with the listener as the reply target.
            parcel.writeInt(516);
            parcel.writeByteArray(StringUtil.getGBK(this.dockerName));
            parcel.writeByteArray(StringUtil.getGBK(this.portName));
            parcel.writeByteArray(info.toBinary());
            // The listener is installed before the request is made, so it is in place when the
            // service answers.
            this.mMCtl.installListener(this.packageName, listener);
            this.mMCtl.request(this.packageName, 5120, parcel, listener);
        } catch (RequestException e) {
            ThrowableExtension.printStackTrace(e);
            // A failed request is reported to the listener as error 1, once it is unregistered.
            listener.stopLocal();
            listener.onError(ERROR_FAIL);
        } finally {
            parcel.recycle();
        }
    }

    public void getEthernetInfo(GetEthernetInfoListener listener) {
        Precondition.checkNotNull(listener);
        if (ServiceVariable.getListener(this.packageName, this.mOnGetListenerId) != null) {
            logger.error("### getEthernetInfo has not finished! ###");
            listener.onError(ERROR_FAIL);
            return;
        }
        synchronized (listener) {
            if (listener.isStarted()) {
                if (listener.getDevice() != this) {
                    throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
                }
            }
            listener.setDevice(this);
            listener.setStarted(true);
            listener.setPackageName(this.packageName);
        }
        this.mOnGetListenerId = ServiceVariable.saveListener(this.packageName, listener);
        Parcel parcel = Parcel.obtain();
        try {
            // Sub-command 517 carries only the two names.
            parcel.writeInt(517);
            parcel.writeByteArray(StringUtil.getGBK(this.dockerName));
            parcel.writeByteArray(StringUtil.getGBK(this.portName));
            this.mMCtl.installListener(this.packageName, listener);
            this.mMCtl.request(this.packageName, 5120, parcel, listener);
        } catch (RequestException e) {
            ThrowableExtension.printStackTrace(e);
            // As in setEthernetInfo, the listener is unregistered before it is told about the
            // failure.
            listener.stopLocal();
            listener.onError(ERROR_FAIL);
        } finally {
            parcel.recycle();
        }
    }

    private void stopSetInfoLocal() {
        // removeListener returns an event id only for a registration that exists; the
        // MasterController listener is uninstalled only in that case.
        Integer eventId = ServiceVariable.removeListener(this.packageName, this.mOnSetListenerId);
        if (eventId != null) {
            this.mMCtl.uninstallListener(this.packageName, eventId);
        }
    }

    private void stopGetInfoLocal() {
        Integer eventId = ServiceVariable.removeListener(this.packageName, this.mOnGetListenerId);
        if (eventId != null) {
            this.mMCtl.uninstallListener(this.packageName, eventId);
        }
    }

    private void stopLocal() {
        stopSetInfoLocal();
        stopGetInfoLocal();
    }
}
