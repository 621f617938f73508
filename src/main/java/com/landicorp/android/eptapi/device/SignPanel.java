/*
 * Drives a remote signature pad by sending each operation to MasterController as a numbered
 * request whose Parcel starts with the GBK bytes of the device name, then reading an int status
 * and an optional payload. RemoteInvoker does the request and reply work for the synchronous
 * calls. startSign instead registers an OnSignListener in ServiceVariable and waits for an event.
 * While that registration exists, another startSign and endSign only log and return. The
 * registration is cleared by OnSignListener.onListened, by a refused request, by stopSign or by
 * closeDevice. Instances are cached per package and device key, so every caller with the same pair
 * shares one panel and its pending-listener id.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * Panel provide sign panel of terminals.This class can't instantiate directly,
 * use {@link getInstance} method.
 *
 */
public class SignPanel {
    /**
     * Static, so it is shared by SignPanel and its nested listener, which logs through it when an
     * event is malformed.
     */
    static final Logger logger = Logger.getLogger(SignPanel.class);
    /**
     * Package-private so OnSignListener.onListened can check that the device name carried by an
     * event matches this panel.
     */
    String deviceName;

    public static enum ESP_RES_CMD {
        /**
         * start
         */
        START,

        /**
         * handshake
         */
        HANDSHAKE,

        /**
         * Nums
         */
        NUMS
    };

    /**
     * Sign cmd.
     */
    public static enum SignCmd {
        /**
         * check whether is signed
         */
        CHECKSIGNED,
        /**
         * set language
         */
        LANGUAGE,

        /**
         * Data format
         */
        DATAFORMAT,

        /**
         * compress the data
         */
        DEJBIGDATAFMT,

        /**
         * Callbrate tolerance
         */
        CALLBRATE,

        /**
         * Store the image data
         */
        STORAGE,

        /**
         * Set the pen thickness.
         */
        SETPENTHICK
    }

    /**
     * Status values. invoke compares the reply status with EM_SUCCESS, onListened maps EM_SUCCESS,
     * EM_CANCEL and EM_TIMEOUT to callbacks, and EM_ERROR is what onFail receives for failures
     * found on this side.
     */
    public static final int EM_SUCCESS = 0;
    public static final int EM_ERROR = 1;
    public static final int EM_SIGN_COMMERR = 51;
    public static final int EM_RECONNECT = 64961;
    public static final int EM_DISCONNECT = 64962;

    public static final int EM_ABOLISH = 27;
    public static final int EM_CANCEL = 50;

    public static final int EM_DEVICE_USED = 137;
    public static final int EM_TIMEOUT = 138;
    public static final int EM_ERRPARAM = 139;
    public static final int EM_ERRHANDLE = 140;
    public static final int EM_DEVICE_DISABLE = 141;
    public static final int EM_ALLOCERR = 142;

    /**
     * The only two values jbigDecompression accepts for its data type argument; any other value
     * throws before a request is made.
     */
    public static final int DATA_TYPE_BMP = 0;
    public static final int DATA_TYPE_PBM = 1;

    /**
     * Key of this panel's listener in the ServiceVariable registry, replaced on each startSign and
     * not reset afterwards. The checks in startSign and endSign ask the registry whether the key
     * is still there; they do not test this value.
     */
    private int mOnSignListenerID = 0;

    private MasterController mMCtl = MasterController.getInstance();

    private String packageName;

    /**
     * Keyed by DeviceKeys.createKey(packageName, deviceName). Check-then-put is done under a lock
     * on the map, so the concurrent map alone does not decide which instance wins.
     */
    private static Map<String, SignPanel> sInstances = new ConcurrentHashMap<String, SignPanel>();

    /**
     * get a SignPanel instance with the default package name
     * 
     * @param deviceName
     *            device name
     * @return a SignPanel instance
     */
    public static SignPanel getInstance(String deviceName) {
        // Uses MasterController's default app name as the package name.
        return getInstance(MasterController.getInstance().getDefaultAppName(), deviceName);
    }

    /**
     * get a SignPanel instance with specified package name
     * 
     * @param packageName
     *            package name
     * @param deviceName
     *            device name
     * @return a SignPanel instance
     */
    public static SignPanel getInstance(String packageName, String deviceName) {
        Precondition.checkNotEmpty(packageName);
        Precondition.checkNotEmpty(deviceName);
        // Holding the lock makes lookup and insert one step, so two threads asking for the same
        // key get the same panel.
        synchronized (sInstances) {
            String key = DeviceKeys.createKey(packageName, deviceName);
            SignPanel instance = null;
            if (sInstances.containsKey(key)) {
                instance = sInstances.get(key);
            } else {
                instance = new SignPanel(deviceName);
                // Set while the lock is still held, before the instance is put in the map, so no
                // other caller can see it without its package name.
                instance.packageName = packageName;
                sInstances.put(key, instance);
            }
            return instance;
        }
    }

    private static void removeInstance(String packageName) {
        synchronized (sInstances) {
            // Removing entries while iterating keySet is allowed on a ConcurrentHashMap and does
            // not throw ConcurrentModificationException. Each removed panel also has its pending
            // sign listener unregistered from ServiceVariable and MasterController.
            for (String key : sInstances.keySet()) {
                if (DeviceKeys.matchPackageName(key, packageName)) {
                    SignPanel d = sInstances.remove(key);
                    if (d != null) {
                        Integer id = ServiceVariable.removeListener(d.packageName,
                                d.mOnSignListenerID);
                        if (id != null) {
                            MasterController.getInstance().uninstallListener(packageName, id);
                        }
                    }
                }
            }
        }
    }

    /**
     * Private; getInstance sets packageName right after construction.
     */
    private SignPanel(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Open device
     * 
     * @return boolean - true, if operation succeeded, or false if error.
     */
    public boolean openDevice() {
        // Sends request 4097 with only the device name and returns true only when the reply status
        // is 0.
        RemoteInvoker invoker = new RemoteInvoker() {

            @Override
            protected void writeParams(Parcel request) {
                request.writeByteArray(StringUtil.getGBK(deviceName));
            }

        };
        return invoker.invoke(4097);
    }

    /**
     * Close device.
     * 
     * @return boolean - true, if operation succeeded, or false if error.
     */
    public boolean closeDevice() {
        // Drops any pending sign listener first, so a later startSign on the same panel is not
        // refused as unfinished.
        stopSignLocal();
        RemoteInvoker invoker = new RemoteInvoker() {

            @Override
            protected void writeParams(Parcel request) {
                request.writeByteArray(StringUtil.getGBK(deviceName));
            }

        };
        return invoker.invoke(4098);
    }

    /**
     * Start sign.
     * 
     * @param prompt -
     *            sign prompt
     * @param total -
     *            total
     * @param listener -
     *            the OnSignListener receive the sign result.
     */
    public void startSign(String prompt, int total, final OnSignListener listener) {
        Precondition.checkNotNull(listener);
        Precondition.checkNotNull(prompt);
        // Only one sign session per panel: while a listener is still registered, the call logs and
        // returns without invoking any listener callback.
        if (ServiceVariable.getListener(packageName, mOnSignListenerID) != null) {
            logger.error("### startSign has not finished! ###");
            return;
        }
        // Locks the listener because OnSignListener.stopSignLocal and onDetached change isStarted
        // under the same lock. A listener still started on another panel throws; reusing it on
        // this same panel is allowed.
        synchronized (listener) {
            if (listener.isStarted() && listener.getSignPanel() != this) {
                throw new IllegalArgumentException("one listener cannot be "
                        + "used to listen two devices!");
            }
            listener.setSignPanel(this);
            listener.setStarted(true);
            listener.setPackageName(packageName);
        }
        // The saved id is what endSign and stopSignLocal look up. It stays saved until the result
        // event, a refused request or stopSign/closeDevice removes it.
        mOnSignListenerID = ServiceVariable.saveListener(packageName, listener);
        RemoteInvoker invoker = new RemoteInvoker() {
            @Override
            protected void writeParams(Parcel request) {
                request.writeByteArray(StringUtil.getGBK(deviceName));
                // The prompt is sent as GBK bytes after the device name, followed by total; the
                // service reads them in that order.
                request.writeByteArray(StringUtil.getGBK(prompt));
                request.writeInt(total);
            }
        };
        // Returns at once. The outcome arrives later through OnSignListener.onListened, or at once
        // as onFail(1) when the request is refused.
        invoker.invokeAsync(4099, listener);
    }

    /**
     * Removes this panel's entry from ServiceVariable and, only if one was there, uninstalls it
     * from MasterController. With no pending session it has nothing to remove.
     */
    private void stopSignLocal() {
        Integer id = ServiceVariable.removeListener(packageName, mOnSignListenerID);
        if (id != null) {
            mMCtl.uninstallListener(packageName, id);
        }
    }

    /**
     * Stop sign.
     * 
     * @return boolean - true, if send command ok, or false if error.
     * 
     */
    @Deprecated
    public boolean stopSign() {
        // Ends the session locally first, then sends request 4108 for the device.
        stopSignLocal();
        RemoteInvoker invoker = new RemoteInvoker() {
            @Override
            protected void writeParams(Parcel request) {
                request.writeByteArray(StringUtil.getGBK(deviceName));
            }
        };
        return invoker.invoke(4108);
    }

    /**
     * Set sign parameter.
     * 
     * @param cmd
     *            the parameter to set.
     * @param value
     *            int type value, between 0 and 10.
     * 
     * @return boolean - true, if setting ok, or false if error.
     */
    public boolean setSignParam(final SignCmd cmd, final int value) {
        // When Precondition reports value outside 0 to 10, the method returns false and no request
        // is sent; for example, 11 yields false at once.
        if (Precondition.checkNotInRange(value, 0L, 10L)) {
            return false;
        }
        RemoteInvoker invoker = new RemoteInvoker() {
            @Override
            protected void writeParams(Parcel request) {
                // The command goes on the wire as its enum ordinal (CHECKSIGNED is 0, SETPENTHICK
                // is 6), so reordering SignCmd constants changes what the service receives.
                request.writeInt(cmd.ordinal());
                request.writeInt(value);
                request.writeByteArray(StringUtil.getGBK(deviceName));
            }
        };
        return invoker.invoke(4101);
    }

    /**
     * Get parameters.
     * 
     * @param cmd
     *            the parameter to get.
     * @param rdata
     *            receives the parameter value.
     * @return boolean - true, if getting ok, or false if error.
     */
    public boolean getSignParam(final SignCmd cmd, final IntegerBuffer rdata) {
        Precondition.checkNotNull(cmd);
        Precondition.checkNotNull(rdata);
        RemoteInvoker invoker = new RemoteInvoker() {
            @Override
            protected void writeParams(Parcel request) {
                request.writeInt(cmd.ordinal());
                request.writeByteArray(StringUtil.getGBK(deviceName));
            }

            @Override
            protected void readReply(Parcel reply) {
                // Runs only when the status was 0 and more data follows, so on failure rdata keeps
                // its previous value.
                rdata.setData(reply.readInt());
            }
        };
        return invoker.invoke(4102);
    }

    /**
     * Get the image data
     * 
     * @param fRdata
     *            receives the image data.
     * @param outlen
     *            receives the output value.
     * @return boolean - true, if getting ok, or false if error.
     */
    public boolean getSignData(final BytesBuffer fRdata, final IntegerBuffer outlen) {
        Precondition.checkNotNull(fRdata);
        Precondition.checkNotNull(outlen);
        RemoteInvoker invoker = new RemoteInvoker() {
            @Override
            protected void writeParams(Parcel request) {
                request.writeByteArray(StringUtil.getGBK(deviceName));
            }

            @Override
            protected void readReply(Parcel reply) {
                // The reply carries the length int before the byte array, and they must be read in
                // that order; both buffers stay unchanged when the status is nonzero.
                outlen.setData(reply.readInt());
                fRdata.setData(reply.createByteArray());
            }
        };
        return invoker.invoke(4103);
    }

    /**
     * End sign.
     */
    public void endSign() {
        // A session must end through a result event, stopSign or closeDevice before endSign;
        // otherwise the call logs and returns without a request.
        if (ServiceVariable.getListener(packageName, mOnSignListenerID) != null) {
            logger.error("### sign panel should be confirmed "
                    + "or canelled before end sign! ###");
            return;
        }
        Parcel request = Parcel.obtain();
        try {
            request.writeByteArray(StringUtil.getGBK(deviceName));
            // Uses the request overload without a reply Parcel, so nothing is read back; a
            // RequestException is only printed.
            mMCtl.request(packageName, 4100, request);
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            request.recycle();
        }
    }

    /**
     * JBIG compression .
     * 
     * @param inData
     *            Uncompressed data
     * @param outData
     *            Compressed data.
     * @param outlen
     *            output result flag
     * 
     * @return boolean - true means success; false means failure.
     */
    public final boolean jbigCompression(final byte[] inData, final BytesBuffer outData,
            final IntegerBuffer outlen) {
        // Compression sends only the data and no device name.
        Precondition.checkNotNull(inData);
        Precondition.checkNotNull(outData);
        Precondition.checkNotNull(outlen);
        RemoteInvoker invoker = new RemoteInvoker() {
            @Override
            protected void writeParams(Parcel request) {
                request.writeByteArray(inData);
            }

            @Override
            protected void readReply(Parcel reply) {
                int result = reply.readInt();
                if (outlen != null) {
                    // Only a result of 0 or 1 is copied into outlen. For example, a result of 7
                    // leaves outlen at its previous value, while the byte array that follows is
                    // still stored.
                    switch (result) {
                    case 0:
                        outlen.setData(0);
                        break;
                    case 1:
                        outlen.setData(1);
                        break;
                    default:
                        break;
                    }
                }
                if (outData != null) {
                    outData.setData(reply.createByteArray());
                }
            }

        };
        return invoker.invoke(4104);
    }

    /**
     * JBIG decompression .
     * 
     * @param inData
     *            Compressed data
     * @param isBmp
     *            data type, DATA_TYPE_BMP or DATA_TYPE_PBM
     * @param outData
     *            Decompressed data.
     * @return boolean - true means success; false means failure.
     */
    public final boolean jbigDecompression(final byte[] inData, final int isBmp,
            final BytesBuffer outData) {
        Precondition.checkNotNull(inData);
        Precondition.checkNotNull(outData);

        // For example, passing 2 throws IllegalArgumentException before any Parcel is obtained.
        if (isBmp != DATA_TYPE_BMP && isBmp != DATA_TYPE_PBM) {
            throw new IllegalArgumentException("dataType illegal");
        }
        RemoteInvoker invoker = new RemoteInvoker() {
            @Override
            protected void writeParams(Parcel request) {
                request.writeByteArray(inData);
                request.writeInt(isBmp);
            }

            @Override
            protected void readReply(Parcel reply) {
                if (outData != null) {
                    outData.setData(reply.createByteArray());
                }
            }
        };
        return invoker.invoke(4105);
    }

    /**
     * Sends inData as request 4106 and, when the status is 0, stores the returned byte array in
     * outData.
     */
    public boolean transBitmapToPrinter(final byte[] inData, final BytesBuffer outData) {
        Precondition.checkNotNull(inData);
        Precondition.checkNotNull(outData);

        RemoteInvoker invoker = new RemoteInvoker() {
            @Override
            protected void writeParams(Parcel request) {
                request.writeByteArray(inData);
            }

            @Override
            protected void readReply(Parcel reply) {
                if (outData != null) {
                    outData.setData(reply.createByteArray());
                }
            }
        };

        return invoker.invoke(4106);
    }

    /**
     * Inner class, so each invoker uses the enclosing panel's mMCtl and packageName. Subclasses
     * override writeParams to add arguments and readReply to take the payload after the status
     * int.
     */
    abstract class RemoteInvoker {
        protected void writeParams(Parcel request) {
        }

        protected void readReply(Parcel reply) {
        }

        /**
         * An empty reply gives false. A nonzero status, for example 139, is logged and gives false
         * with readReply skipped. Status 0 with nothing after it gives true without calling
         * readReply. A RequestException is printed and gives false.
         */
        final boolean invoke(int requestCode) {
            boolean ret = false;
            Parcel request = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                writeParams(request);
                mMCtl.request(packageName, requestCode, request, reply);
                if (reply.dataAvail() == 0) {
                    logger.error("# RemoteInvoker | invoke[" + RequestCode.getDescription(requestCode)
                            + "]| reply data error!");
                    return ret;
                }
                int status = reply.readInt();
                if (status != 0) {
                    logger.warn("invoke[" + RequestCode.getDescription(requestCode)
                            + "] | error: " + status);
                    return ret;
                }
                if (reply.dataAvail() > 0) {
                    readReply(reply);
                }
                // status is 0 here, so this always yields true.
                ret = (status == EM_SUCCESS);
            } catch (RequestException e) {
                e.printStackTrace();
            } finally {
                // Both Parcels are recycled on every path, including the early returns above.
                request.recycle();
                reply.recycle();
            }
            return ret;
        }

        /**
         * The listener is installed with MasterController before the request is sent. The catch
         * block casts it to OnSignListener, so every listener passed here must be one; startSign
         * is the caller.
         */
        final void invokeAsync(int requestCode, RemoteListener listener) {
            Parcel request = Parcel.obtain();
            try {
                writeParams(request);
                mMCtl.installListener(packageName, listener);
                mMCtl.request(packageName, requestCode, request, listener);
            } catch (RequestException e) {
                e.printStackTrace();
                // The session ends as a failed event ends it.
                ((OnSignListener) listener).stopSignLocal();
                ((OnSignListener) listener).onFail(EM_ERROR);
            } finally {
                request.recycle();
            }
        }
    }

    /**
     * Binds to one SignPanel at a time through device, and isStarted stops startSign from using it
     * on a second panel while a session is live.
     */
    public static abstract class OnSignListener extends RemoteListener {
        /**
         * EventId_OnSignListener = 2305
         */
        public static final int ID = 2305;
        static final int RECONNECT = 64961;
        /**
         * Set by startSign. onListened and stopSignLocal dereference it, so a listener that never
         * went through startSign has no panel to use.
         */
        private SignPanel device;
        private boolean isStarted;

        @Override
        protected final void onListened(Parcel event) {
            stopSignLocal();
            if (event.dataAvail() == 0) {
                logger.error("# OnSignListener | onListened | reply data error!");
                onFail(EM_ERROR);
                return;
            }
            int error = event.readInt();
            String dev = event.readString();
            // equals returns false for a null name, so a missing name is also reported as
            // onFail(EM_ERROR).
            if (!device.deviceName.equals(dev)) {
                logger.error("# OnSignListener | onListened " + "| device name error: " + dev);
                onFail(EM_ERROR);
                return;
            }
            if (error != 0) {
                onFail(error);
                return;
            }
            int type = event.readInt();
            int data = event.readInt();
            switch (type) {
            case 1:
                if (data == SignPanel.EM_SUCCESS) {
                    onSigned();
                } else if (data == SignPanel.EM_CANCEL) {
                    onCancel();
                } else if (data == SignPanel.EM_TIMEOUT) {
                    onTimeout();
                }
                break;
            default:
                logger.error("# OnSignListener | onListened " + "| cmd error: " + type);
                onFail(EM_ERROR);
            }
        }

        public OnSignListener(PausableHandler handler) {
            super(handler);
        }

        public OnSignListener() {
        }

        @Override
        public final int getEventId() {
            return ID;
        }

        public abstract void onCancel();

        public abstract void onFail(int errorCode);

        public abstract void onSigned();

        public abstract void onTimeout();

        public SignPanel getSignPanel() {
            return device;
        }

        /**
         * Package-private; only startSign sets it, while holding the listener's lock.
         */
        void setSignPanel(SignPanel device) {
            this.device = device;
        }

        public void setStarted(boolean isStarted) {
            this.isStarted = isStarted;
        }

        public boolean isStarted() {
            return isStarted;
        }

        /**
         * Clears isStarted under the listener's lock, then removes the panel's registration
         * outside that lock; device is copied first so the panel used is the one bound at entry.
         */
        private void stopSignLocal() {
            final SignPanel device = this.device;
            synchronized (this) {
                setStarted(false);
            }
            device.stopSignLocal();
        }

        @Override
        public void onDetached() {
            synchronized (this) {
                setStarted(false);
            }
        }
    }
}
