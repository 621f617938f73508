/*
 * Gives cached handles to a fiscal device and forwards each operation as a request through the
 * shared MasterController. There is one handle per caller package and device name. Each public
 * operation builds an anonymous RemoteInvoker: its writeParams adds the arguments and its
 * readResult copies reply data into a caller-supplied buffer, while invoke does the common
 * framing. Every request parcel starts with the GBK bytes of deviceName, and the reply starts with
 * an int status, which the public methods return. Instances come only from getInstance, which also
 * sets packageName, the caller identity passed with every request.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fiscal设备。
 */
public class Fiscal {
    static final Logger logger = Logger.getLogger(Fiscal.class);

    public static final int ERROR_NONE = 0; /* 正确 */
    public static final int ERROR_FAIL = 1; /* 失败 */
    public static final int ERROR_MEMORY_OUT = 12; /* 内存不足 */
    public static final int ERROR_CONNECT_FAILED = 107; /* 连接失败 */
    public static final int ERROR_NOTPERMIT = 134; /* 操作不允许 */
    public static final int ERROR_ERRPARAM = 139; /* 参数非法 */
    public static final int ERROR_ERRHANDLE = 140; /* 句柄非法 */
    public static final int ERROR_DEVICE_DISABLE = 141; /* 设备不可用 */
    public static final int ERROR_CONNECT_TIMEOUT = 110; /* 连接超时 */
    public static final int ERROR_POWER_FAILED = 144; /* 硬件操作失败 */
    public static final int ERROR_NO_POWER = 145;/* 无效电源 */

    private static final String DEFAULT_DEVICE_NAME = "fiscal";
    /**
     * Written as GBK bytes at the head of every request parcel, so the service can tell which
     * fiscal device is meant; it stays fixed per instance because instances are cached by it.
     */
    private String deviceName = DEFAULT_DEVICE_NAME;

    /**
     * Keyed by DeviceKeys.createKey(packageName, deviceName), so repeated getInstance calls with
     * the same pair return the same object.
     */
    private static Map<String, Fiscal> sInstances = new ConcurrentHashMap<String, Fiscal>();
    private MasterController mMCtl = MasterController.getInstance();
    /**
     * Assigned only in getInstance, right after construction, and sent with every request as the
     * caller identity.
     */
    private String packageName;

    private Fiscal() {
        this(DEFAULT_DEVICE_NAME);
    }

    private Fiscal(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * 获取Fiscal实例，使用默认用户名（系统分配）。
     *
     * @return 返回Fiscal实例。
     */
    public static Fiscal getInstance() {
        // Falls back to the MasterController default app name and then to the default device name
        // "fiscal".
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    /**
     * 获得Fiscal实例，使用自定义的用户名。
     *
     * @param packageName
     *            自定义的用户名。
     * @return Fiscal实例。
     */
    public static Fiscal getInstance(String packageName) {
        return getInstance(packageName, DEFAULT_DEVICE_NAME);
    }

    /**
     * 获得Fiscal实例，使用自定义的用户名
     *
     * @param packageName
     *            自定义的用户名。
     * @param deviceName
     *            fiscal设备名。默认是”fiscal”
     * @return Fiscal实例。
     */
    public static Fiscal getInstance(String packageName, String deviceName) {
        Precondition.checkNotEmpty(packageName);
        Precondition.checkNotEmpty(deviceName);
        // Locking the map makes the containsKey, get and put sequence atomic, so two threads
        // asking for the same pair cannot each create an instance.
        synchronized (sInstances) {
            Fiscal instance;
            String key = DeviceKeys.createKey(packageName, deviceName);
            if (sInstances.containsKey(key)) {
                instance = sInstances.get(key);
            } else {
                instance = new Fiscal(deviceName);
                instance.packageName = packageName;
                sInstances.put(key, instance);
            }
            return instance;
        }
    }

    /**
     * Drops every cached instance whose key belongs to packageName, whatever its device name, so a
     * later getInstance builds a fresh object.
     */
    private static void removeInstance(String packageName) {
        synchronized (sInstances) {
            for (String key : sInstances.keySet()) {
                if (DeviceKeys.matchPackageName(key, packageName)) {
                    sInstances.remove(key);
                }
            }
        }
    }

    /**
     * 初始化fiscal设备
     *
     * @param openParam
     *            打开参数
     * @return 0 正确，否则见错误代码。
     */
    public int openDevice(int openParam) {
        return new RemoteInvoker() {

            @Override
            protected void writeParams(Parcel p) {
                // The open parameter is the single int that follows the device name written by
                // invoke.
                p.writeInt(openParam);
            }

            @Override
            protected void readResult(Parcel p) {
            }

        }.invoke(4609);
    }

    /**
     * 关闭fiscal设备
     *
     * @return 0 or ERROR_XXX
     */
    public int closeDevice() {
        return new RemoteInvoker() {

            @Override
            protected void writeParams(Parcel p) {

            }

            @Override
            protected void readResult(Parcel p) {

            }

        }.invoke(4610);
    }

    /**
     * 读取数据
     *
     * @param length
     *            读取的数据长度
     * @param out
     *            读取到的数据
     * @return 0 or ERROR_XXX
     */
    public int readData(final int length, final BytesBuffer out) {
        Precondition.checkNotNull(out);
        return new RemoteInvoker() {
            @Override
            protected void writeParams(Parcel p) {
                p.writeInt(length);
            }

            @Override
            protected void readResult(Parcel p) {
                // If the service wrote no array, createByteArray yields null and out keeps its
                // earlier contents, so callers should rely on the return code rather than the
                // buffer.
                byte[] data = p.createByteArray();
                if (data != null) {
                    out.setData(data);
                }
            }

        }.invoke(4611);
    }

    /**
     * 写数据
     *
     * @param data
     *            写入的数据
     * @return 0 or ERROR_XXX
     */
    public int writeData(final byte[] data) {
        Precondition.checkNotNull(data);
        return new RemoteInvoker() {

            @Override
            protected void writeParams(Parcel p) {
                p.writeByteArray(data);
            }

            @Override
            protected void readResult(Parcel p) {

            }

        }.invoke(4612);
    }

    /**
     * 写数据，并等待返回一定长度的数据
     *
     * @param data
     *            写入的数据
     * @param expectLength
     *            期待长度
     * @param out
     *            返回读到的数据
     * @return 0 or ERROR_XXX
     */
    public int writeRead(final byte[] data, final int expectLength,
            final BytesBuffer out) {
        Precondition.checkNotNull(data);
        Precondition.checkNotNull(out);
        return new RemoteInvoker() {

            @Override
            protected void writeParams(Parcel p) {
                p.writeByteArray(data);
                // The expected length goes after the data array; this field order is the layout
                // the request is read in.
                p.writeInt(expectLength);
            }

            @Override
            protected void readResult(Parcel p) {
                byte[] received = p.createByteArray();
                if (received != null) {
                    out.setData(received);
                }
            }

        }.invoke(4613);
    }

    /**
     * 上电操作
     *
     * @return 0 or ERROR_XXX
     */
    public int powerOn() {
        return new RemoteInvoker() {

            @Override
            protected void writeParams(Parcel p) {

            }

            @Override
            protected void readResult(Parcel p) {

            }

        }.invoke(4615);
    }

    /**
     * 断电操作
     *
     * @return 0 or ERROR_XXX
     */
    public int powerOff() {
        return new RemoteInvoker() {

            @Override
            protected void writeParams(Parcel p) {

            }

            @Override
            protected void readResult(Parcel p) {

            }

        }.invoke(4616);
    }

    /**
     * 获取当前电源状态
     *
     * @param state
     *            电源状态
     * @return 0 or ERROR_XXX
     */
    public int getPowerState(final IntegerBuffer state) {
        return new RemoteInvoker() {

            @Override
            protected void writeParams(Parcel p) {

            }

            @Override
            protected void readResult(Parcel p) {
                // The power state int directly follows the status; readResult is called whatever
                // the status, so the value is stored in either case.
                state.setValue(p.readInt());
            }

        }.invoke(4617);
    }

    abstract class RemoteInvoker {
        /**
         * The request is the device name bytes followed by the writeParams output. The reply is an
         * int status followed by whatever readResult consumes. An empty reply or a
         * RequestException gives ERROR_FAIL; otherwise the status is returned.
         */
        public final int invoke(int requestCode) {

            Parcel p = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            int res;
            try {
                p.writeByteArray(StringUtil.getGBK(deviceName));
                writeParams(p);
                mMCtl.request(packageName, requestCode, p, reply);

                // An empty reply carries no status at all, so the call reports ERROR_FAIL instead
                // of reading one.
                if (reply.dataAvail() == 0) {
                    logger.error("RemoteInvoker | reply data error!");
                    return ERROR_FAIL;
                }

                res = reply.readInt();
                // readResult runs after the status whatever its value, and it must copy data out,
                // because both parcels are recycled in finally.
                readResult(reply);
            } catch (RequestException e) {
                e.printStackTrace();
                return ERROR_FAIL;
            } finally {
                // The finally block also runs on the early returns, so both parcels are released
                // on every path and must not be used after invoke returns.
                p.recycle();
                reply.recycle();
            }
            return res;
        }

        /**
         * The default hooks write and read nothing; operations without arguments or reply data use
         * them unchanged.
         */
        protected void writeParams(Parcel p) {
        }

        protected void readResult(Parcel p) {
        }

    }
}
