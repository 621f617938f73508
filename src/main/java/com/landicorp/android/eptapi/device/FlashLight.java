/*
 * Controls the flash light through MasterController requests, with one cached instance per caller
 * package name. open and close send the same request code with a status argument of 1 or 2.
 * setBrightness sends the level under another code. Each returns the int the service puts first in
 * the reply, and a RequestException is printed and turned into ERROR_ERROR.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 闪光灯设备。
 */
public class FlashLight {
    /** 正确 */
    public static final int ERROR_NONE = 0;
    /** 错误 */
    public static final int ERROR_ERROR = 1;
    /** 参数错误 */
    public static final int ERROR_PARAM = 139;
    /** 设备不可用 */
    public static final int ERROR_DEVICE_DISABLE = 141;

    /**
     * These are the only argument of request 5377, choosing between turning the light on (1) and
     * off (2).
     */
    private static final int STATUS_OPEN_LIGHT = 1;
    private static final int STATUS_CLOSE_LIGHT = 2;

    /**
     * Keyed by package name alone, so each package gets a single shared instance.
     */
    private static Map<String, FlashLight> INSTANCES = new ConcurrentHashMap<String, FlashLight>();
    private String packageName;

    private MasterController mMctl = MasterController.getInstance();

    private FlashLight() {
    }

    /**
     * 获取FlashLight实例，使用默认用户名（系统分配）。
     * 
     * @return 返回FlashLight实例。
     */
    public static FlashLight getInstance() {
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    /**
     * 获得FlashLight实例，使用自定义的用户名。不同用户名使用实例不能共享，即使是同一个设备。
     * 
     * @param packageName
     *            自定义的用户名。
     * @return FlashLight实例。
     */
    public static FlashLight getInstance(String packageName) {
        Precondition.checkNotEmpty(packageName);
        synchronized (INSTANCES) {
            FlashLight instance;
            if (INSTANCES.containsKey(packageName)) {
                instance = INSTANCES.get(packageName);
            } else {
                instance = new FlashLight();
                instance.packageName = packageName;
                INSTANCES.put(packageName, instance);
            }
            return instance;
        }
    }

    /**
     * Removes the one instance cached for packageName, so the next getInstance creates a new one.
     */
    private static void removeInstance(String packageName) {
        synchronized (INSTANCES) {
            INSTANCES.remove(packageName);
        }
    }

    /**
     * 开启闪光灯。
     * 
     * @return 0 or ERROR（具体见错误代码）。
     */
    public int open() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInt(STATUS_OPEN_LIGHT);
            mMctl.request(packageName, 5377,
                    data, reply);
            // The status is read before the finally block recycles the reply, so the returned int
            // does not depend on the recycled parcel.
            return reply.readInt();
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
            reply.recycle();
        }
        // Reached only when request threw; otherwise the try block has already returned.
        return ERROR_ERROR;
    }

    /**
     * 闪光灯立即关闭。<br />
     * 
     * @return 错误代码，0 or ERROR_xxx
     */
    public int close() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInt(STATUS_CLOSE_LIGHT);
            mMctl.request(packageName, 5377,
                    data, reply);
            // The reply is read the same way as in open; only the status argument differs.
            return reply.readInt();
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
            reply.recycle();
        }
        return ERROR_ERROR;
    }

    /**
     * 设置亮度。
     * 
     * @param level
     *            亮度值。
     * @return 错误代码，0 or ERROR_xxx
     */
    public int setBrightness(int level) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The level is sent as given, without a range check here, and becomes the whole
            // argument of request 5378.
            data.writeInt(level);
            mMctl.request(packageName,
                    5378, data, reply);
            return reply.readInt();
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
            reply.recycle();
        }
        return ERROR_ERROR;

    }
}
