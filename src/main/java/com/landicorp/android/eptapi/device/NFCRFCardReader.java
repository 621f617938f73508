/*
 * Drives a contactless card reader through MasterController: opening, closing, LED control, UID
 * reads, raw command exchange and asynchronous card polling. Synchronous calls go through
 * RemoteInvoker.invoke, where each writeParams override writes the GBK device name first, and the
 * reply starts with an int status. Polling saves an OnPollCardListener in ServiceVariable,
 * installs it with MasterController and sends the request with the listener as the reply target.
 * The listener's onListened ends the poll and reports onCardPass or onFail. mOnPollListenerID ties
 * the saved listener to this reader, so stopPollCard, onListened and removeInstance can unregister
 * it.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;
import android.text.TextUtils;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * RF卡读取相关device类。
 */
public class NFCRFCardReader {
    static final Logger logger = Logger.getLogger(NFCRFCardReader.class);
    /** 无错误 */
    public static final int ERROR_NONE = 0;/* 无错误 */
    /** 一般性错误 */
    public static final int ERROR_FAIL = 1;/* 一般性错误 */
    /** 并天行错误 */
    public static final int ERROR_COLLERR = 20;/* 并天行错误 */
    /** 终止天行错误 */
    public static final int ERROR_ABOLISH = 24;/* 终止天行错误 */
    /** 天行命令错误 */
    public static final int ERROR_ERRTYPE = 25;/* 天行命令错误 */
    /** 非接卡非激活错误 */
    public static final int ERROR_NOTAGERR = 2;/* 非接卡非激活错误 */
    /** 传送过错误 */
    public static final int ERROR_TRANSERR = 162;/* 传送过错误 */
    /** 多卡错误 */
    public static final int ERROR_MULTIERR = 164;/* 多卡错误 */
    /** 无卡（距离过大） */
    public static final int ERROR_NOCARD = 165;/* 无卡（距离过大） */
    /** 卡存在错误 */
    public static final int ERROR_CARDEXIST = 166;/* 卡存在错误 */
    /** 卡超时错误 */
    public static final int ERROR_CARD_TIMEOUT = 167;/* 卡超时错误 */
    /** 卡未激活 */
    public static final int ERROR_CARDNOACT = 179;
    /** 参数非法 */
    public static final int ERROR_PARAM = 139;/* 参数非法 */
    /** 设备不可用 */
    public static final int ERROR_DEVICE_DISABLE = 141;/* 设备不可用 */
    /**
     * 天行指示灯.
     * 
     */
    public enum LEDID {
        /** 黄灯 */
        YELLOW,
        /** 蓝灯 */
        BLUE,
        /** 绿灯 */
        GREEN,
        /** 红灯 */
        RED
    }

    /**
     * Mode value sent with the open request, right after the device name.
     */
    private static final int OPEN_MODE = 8;

    /* 即使在其它包中不可见，但在同包下的内部类中可以访问 */
    String deviceName = "USERCARD";

    /**
     * Keyed by DeviceKeys.createKey(packageName, deviceName), so the same pair always yields the
     * same reader and the same poll state.
     */
    private static Map<String, NFCRFCardReader> sInstances = new ConcurrentHashMap<String, NFCRFCardReader>();

    private MasterController mMCtl = MasterController.getInstance();

    private String packageName;

    private NFCRFCardReader() {
        this("USERCARD");
    }

    private NFCRFCardReader(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * 获取一个默认包名的NFCRFCardReader。
     * 
     * @param deviceName
     *            USERCARD：RF设备名
     * @return 返回一个NFCRFCardReader实例。
     */
    public static NFCRFCardReader getInstance(String deviceName) {
        // Uses the MasterController default app name as the package.
        return getInstance(MasterController.getInstance().getDefaultAppName(),
                deviceName);
    }

    /**
     * 获取一个指定包名的NFCRFCardReader。
     * 
     * @param packageName
     *            包名。
     * @param deviceName
     *            USERCARD:RF设备名
     * @return 返回一个NFCRFCardReader实例。
     */
    public static NFCRFCardReader getInstance(String packageName,
            String deviceName) {
        Precondition.checkNotEmpty(packageName);
        Precondition.checkNotEmpty(deviceName);
        // The lock keeps lookup and insertion together, so concurrent callers with the same pair
        // share one instance.
        synchronized (sInstances) {
            NFCRFCardReader instance;
            String key = DeviceKeys.createKey(packageName, deviceName);
            if (sInstances.containsKey(key)) {
                instance = sInstances.get(key);
            } else {
                instance = new NFCRFCardReader(deviceName);
                instance.packageName = packageName;
                sInstances.put(key, instance);
            }
            return instance;
        }
    }

    /* 用包名作为域，包名相同的就删除使用包名获取的实例 */
    private static void removeInstance(String packageName) {
        // For every instance of this package, whatever its device, the cached object is dropped.
        // Any poll listener it still has saved is removed from ServiceVariable and uninstalled
        // from MasterController, so a running poll does not outlive the instance.
        synchronized (sInstances) {
            for (String key : sInstances.keySet()) {
                if (DeviceKeys.matchPackageName(key, packageName)) {
                    NFCRFCardReader reader = sInstances.remove(key);
                    if (reader != null) {
                        Integer eventId = ServiceVariable.removeListener(
                                reader.packageName, reader.mOnPollListenerID);
                        if (eventId != null) {
                            MasterController.getInstance().uninstallListener(
                                    reader.packageName, eventId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Id returned by ServiceVariable.saveListener for the current poll, and 0 until the first
     * startPollCard. stopPollLocal and removeInstance use it to find the listener to remove.
     */
    private int mOnPollListenerID = 0;

    /**
     * 开启设备。
     * 
     * @return 操作成功返回true，否则返回false。
     * */
    public boolean openDevice() {
        return new RemoteInvoker() {

            @Override
            protected void writeParams(Parcel p) {
                p.writeByteArray(StringUtil.getGBK(deviceName));
                // OPEN_MODE (8) follows the device name; openDevice reports true only when the
                // status is 0.
                p.writeInt(OPEN_MODE);
            }

        }.invoke(3841) == 0;
    }

    /* 停止本地监听 */
    private void stopPollLocal() {
        // removeListener yields an event id only when a listener is saved under this id, so the
        // uninstall happens once and a repeated stop does nothing locally.
        Integer eventId = ServiceVariable
                .removeListener(packageName, mOnPollListenerID);
        if (eventId != null) {
            mMCtl.uninstallListener(packageName, eventId);
        }
    }

    /**
     * 关闭设备电源。
     */
    public void closeDevice() {

        // The status is discarded; a non-zero result shows up only as a warning logged by invoke.
        new RemoteInvoker() {
            @Override
            protected void writeParams(Parcel p) {
                p.writeByteArray(StringUtil.getGBK(deviceName));
            }
        }.invoke(3842);
    }

    /**
     * 设置LED指示灯<br>
     * 
     * @param id
     * @param onOrOff
     * @return 操作成功返回true，否则返回false。
     */
    public boolean setLed(final LEDID id, final boolean onOrOff) {
        Precondition.checkNotNull(id);
        return new RemoteInvoker() {
            @Override
            protected void writeParams(Parcel p) {
                p.writeByteArray(StringUtil.getGBK(deviceName));
                // The LED goes out as its enum ordinal (YELLOW 0, BLUE 1, GREEN 2, RED 3), so
                // reordering LEDID changes the value sent. The on or off state goes out as 1 or 0.
                p.writeInt(id.ordinal());
                p.writeInt(onOrOff ? 1 : 0);
            }
        }.invoke(3848) == 0;
    }

    /**
     * 开始检测非接卡。
     * 不需继续检测时请调用 {@link #stopPollCard() stopPollCard}</br>
     *
     * 
     * @param listener
     *            {OnPollCardListener} 检测结果回调
     */
    public void startPollCard(OnPollCardListener listener) {
        Precondition.checkNotNull(listener);
        /* 判断是否已存在未结束的检测 */
        RemoteListener tmpListener = ServiceVariable.getListener(packageName,
                mOnPollListenerID);
        // A listener still saved under mOnPollListenerID means a poll is running; a second start
        // is logged and ignored rather than replacing it.
        if (tmpListener != null) {
            logger.error("### startPollCard has not finished! ###");
            return;
        }
        // A listener may be reused on the same reader, but binding it to a second reader while it
        // is started throws. The lock on the listener keeps this check and the binding consistent
        // with the started-flag changes in stopSearchLocal and onDetached.
        synchronized (listener) {
            if (listener.isStarted() && listener.getReader() != this) {
                throw new IllegalArgumentException(
                        "one listener cannot be used to listen two devices!");
            }
            listener.setReader(this);
            listener.setStarted(true);
            listener.setPackageName(packageName);
        }
        // The id is stored before the request is sent, because onListened and stopPollCard remove
        // the listener by this id.
        mOnPollListenerID = ServiceVariable
                .saveListener(packageName, listener);
        new RemoteInvoker() {
            @Override
            protected void writeParams(Parcel p) {
                p.writeByteArray(StringUtil.getGBK(deviceName));
            }
        }.invokeWithListener(3844, listener);
    }

    /**
     * 停止检测卡
     */
    public void stopPollCard() {
        // The listener is removed locally and from MasterController before the stop request is
        // sent; the status of the stop request is ignored.
        stopPollLocal();
        new RemoteInvoker() {
            @Override
            protected void writeParams(Parcel p) {
                p.writeByteArray(StringUtil.getGBK(deviceName));
            }
        }.invoke(3845);
    }

    /**
     * 获取卡的物理id
     * 
     * @param cardUid
     *            储存返回的卡UID值
     * @return 请查看ERROR_XXXX{@link #ERROR_NONE}
     */
    public int getCardUid(final BytesBuffer cardUid) {
        Precondition.checkNotNull(cardUid);
        return new RemoteInvoker() {
            @Override
            protected void writeParams(Parcel p) {
                p.writeByteArray(StringUtil.getGBK(deviceName));
            }

            @Override
            protected void readResult(Parcel p) {
                // Left unchanged when no array comes back; invoke calls readResult only for status
                // 0 with bytes remaining.
                byte[] data = p.createByteArray();
                if (data != null) {
                    cardUid.setData(data);
                }
            }
        }.invoke(3847);
    }

    /**
     * 透传数据
     * 
     * @param command
     *            传送的数据
     * @param response
     *            返回的数据
     * @return 请查看ERROR_XXXX{@link #ERROR_NONE}
     */
    public int transparent(final byte[] command, final BytesBuffer response) {
        Precondition.checkNotNull(command);
        Precondition.checkNotNull(response);
        return new RemoteInvoker() {
            @Override
            protected void writeParams(Parcel p) {
                p.writeByteArray(StringUtil.getGBK(deviceName));
                // The command bytes follow the device name, and the returned bytes are copied into
                // response.
                p.writeByteArray(command);
            }

            @Override
            protected void readResult(Parcel p) {
                byte[] res = p.createByteArray();
                if (res != null) {
                    response.setData(res);
                }
            }
        }.invoke(3846);
    }

    /**
     * 控制器监听类
     */
    public static abstract class OnPollCardListener extends RemoteListener {
        /**
         * Returned by getEventId; because getEventId is final, every subclass reports this id.
         */
        public static final int ID = 2049;
        private NFCRFCardReader reader;
        private boolean isStarted;

        public OnPollCardListener() {
        }

        public OnPollCardListener(PausableHandler pausableHandler) {
            super(pausableHandler);
        }

        @Override
        public final int getEventId() {
            return ID;
        }

        /**
         * 当监测到一张卡后,触发此回调. <br>
         * 
         */
        public abstract void onCardPass();

        @Override
        protected final void onListened(Parcel p) {
            // The poll is torn down before any callback, success or failure, so startPollCard must
            // be called again to detect the next card.
            stopSearchLocal();
            if (p.dataAvail() == 0) {
                logger.error("# OnPollCardListener | onListened | reply data error!");
                onFail(ERROR_FAIL);
                return;
            }


            // Status 0 with an empty name, or one equal to reader.deviceName, calls onCardPass.
            // For example, a reader "USERCARD" receiving "USERCARD" passes, while any other
            // non-empty name gives onFail(ERROR_FAIL). A non-zero status such as 165
            // (ERROR_NOCARD) goes to onFail unchanged.
            int res = p.readInt();
            // success
            if (res == 0) {
                String deviceName = p.readString();
                if (!TextUtils.isEmpty(deviceName)
                        && !reader.deviceName.equals(deviceName)) {
                    logger.error("# OnPollCardListener | onListened | device name error: "
                            + deviceName);
                    onFail(ERROR_FAIL);
                    return;
                }
                onCardPass();
            } else {
                onFail(res);
            }
        }

        /**
         * 当卡检测遇到错误时,触发此回调.
         * 
         * @param error
         *            错误码
         */
        public abstract void onFail(int error);

        private void stopSearchLocal() {
            // The reader is taken into a local first, and stopPollLocal runs outside the lock on
            // the listener, which unregisters it from ServiceVariable and MasterController.
            NFCRFCardReader reader = this.reader;
            synchronized (this) {
                setStarted(false);
            }
            reader.stopPollLocal();
        }

        /**
         * Package-private, and set by startPollCard before the listener is saved.
         */
        void setReader(NFCRFCardReader reader) {
            this.reader = reader;
        }

        public boolean isStarted() {
            return isStarted;
        }

        public void setStarted(boolean isStarted) {
            this.isStarted = isStarted;
        }

        public NFCRFCardReader getReader() {
            return reader;
        }

        /**
         * Only clears the started flag, so the listener can later be bound to another reader; the
         * saved registration is not touched here.
         */
        @Override
        public void onDetached() {
            synchronized (this) {
                setStarted(false);
            }
        }
    }

    abstract class RemoteInvoker {
        /**
         * No device name is written here, so each writeParams writes it. A non-zero status is
         * logged and returned without calling readResult, and readResult runs only if bytes remain
         * after the status. An empty reply or a RequestException gives ERROR_FAIL.
         */
        public final int invoke(int requestCode) {
            int res = ERROR_NONE;

            Parcel p = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                writeParams(p);

                mMCtl.request(packageName, requestCode, p, reply);

                if (reply.dataAvail() == 0) {
                    logger.error("# RemoteInvoker | invoke["
                            + RequestCode.getDescription(requestCode)
                            + "]| reply data error!");
                    return ERROR_FAIL;
                }
                res = reply.readInt();
                if (res != 0) {
                    logger.warn("invoke[" + RequestCode.getDescription(requestCode)
                            + "] | error: " + res);
                    return res;
                }
                if (reply.dataAvail() > 0) {
                    readResult(reply);
                }
            } catch (RequestException e) {
                e.printStackTrace();
                return ERROR_FAIL;
            } finally {
                p.recycle();
                reply.recycle();
            }
            return res;
        }

        /**
         * The listener is installed before the request so that it is registered when the service
         * answers, and there is no synchronous status to return. On RequestException,
         * stopPollLocal removes the saved listener so that a later startPollCard is not refused.
         */
        final void invokeWithListener(int requestCode, RemoteListener listener) {
            Parcel p = Parcel.obtain();
            try {
                writeParams(p);
                mMCtl.installListener(packageName, listener);
                mMCtl.request(packageName, requestCode, p, listener);
            } catch (RequestException e) {
                e.printStackTrace();
                stopPollLocal();
                return;
            } finally {
                // Only the request parcel is obtained here, because the reply is delivered to the
                // listener.
                p.recycle();
            }
        }

        /**
         * The default hooks do nothing, so every override that calls the service must write the
         * device name itself.
         */
        protected void writeParams(Parcel p) {
        }

        protected void readResult(Parcel p) {
        }

    }
}
