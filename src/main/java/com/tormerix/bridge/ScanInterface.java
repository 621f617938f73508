/*
 * Exposes barcode scanning to JavaScript in a web view. Each start call validates its arguments,
 * stores the timeout in the shared ScanConfig, and registers a broadcast receiver for the
 * BarcodeResultAction action, which carries results to the caller's ResultListener. It then reads
 * system properties to choose between asking a system scan service by broadcast and launching an
 * in-app scan activity.
 */
package com.tormerix.bridge;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

import com.tormerix.api.base.BaseApi;
import com.renletro.callback.ResultListener;
import com.renletro.log.LogUtil;
import com.renletro.scan.ScanActivity;
import com.renletro.scanzbar.ZbarScanActivity;
import com.renletro.util.ScanConfig;
import com.renletro.util.SysPropUtil;

/**
 * 扫码
 *
 */
public class ScanInterface extends BaseApi {

    private ResultListener scanCallback = null;//扫码接口回调
    private BarcodeReceiver scanReceiver = null;

    /**
     * The context goes into the field inherited from BaseApi and is used to register receivers,
     * send broadcasts and start activities.
     */
    public ScanInterface(Context context) {
        super();
        LogUtil.debug(this.getClass(), "创建扫码句柄");

        this.context = context;
    }

    /**
     * 跳转到扫码界面
     *
     * @param timeout 超时时间
     * @param cb 扫码结果回调
     * @throws Exception
     */
    @JavascriptInterface
    public void startScan(long timeout, ResultListener cb) throws Exception {
        // The argument checks run before the callback, timeout or receiver are touched.
        LogUtil.debug(this.getClass(), "跳转到扫码界面");

        //验证参数
        checkMin(timeout, "timeout", 0l);
        checkNotNull(cb, "barcodeCallBack");

        scanCallback = cb;
        // The timeout goes into the process-wide ScanConfig singleton instead of the Intent, and
        // each call overwrites it.
        ScanConfig.getInstance().scanTimeout = timeout;

        //注册广播接受者
        scanReceiver = new BarcodeReceiver(scanCallback, context);
        IntentFilter filter = new IntentFilter("BarcodeResultAction");
        // These null checks only log. A null context still fails at registerReceiver.
        if (null == scanReceiver) {
            LogUtil.debug(this.getClass(), "receiver为空");
        }
        if (null == filter) {
            LogUtil.debug(this.getClass(), "filter为空");
        }
        if (null == context) {
            LogUtil.debug(this.getClass(), "mContext为空");
        }

        context.registerReceiver(scanReceiver, filter);
        // 初始化扫码
        String ifScanServiceSurpport = SysPropUtil.get("ro.scan.ifscanservicesupport", null);
        if (ifScanServiceSurpport != null && ifScanServiceSurpport.equals("true")) {
            LogUtil.debug(this.getClass(), "存在扫码服务，不使用本地资源");

            String ifUseSyscard = SysPropUtil.get("ro.scan.ifusespecialscan", null);
            // With the special-scan property set, the scan type from ro.scan.specialscantype,
            // default "1", travels in an extra of the same name on the SPECIAL_SCAN broadcast.
            // Otherwise a ZXING_SCAN broadcast is sent with no extras.
            if (ifUseSyscard != null && ifUseSyscard.equals("true")) {
                LogUtil.debug(this.getClass(), "系统配置使用特殊扫码！");

                String scanType = SysPropUtil.get("ro.scan.specialscantype", "1");
                LogUtil.debug(this.getClass(), "扫码编码" + scanType);
                Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
                intent.putExtra("ro.scan.specialscantype", scanType);
                context.sendBroadcast(intent);
            } else {
                Intent intent = new Intent("android.intent.action.ZXING_SCAN");
                context.sendBroadcast(intent);
            }
        } else {//使用本地资源
            Intent intent = new Intent();
            // 使用JS调用，必须添加 Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(context, ScanActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * 跳转到扫码界面
     *
     * @param timeout 超时时间
     * @param cb 扫码结果回调
     * @throws Exception
     */
    @JavascriptInterface
    public void startScanZbar(long timeout, ResultListener cb) throws Exception {
        // Same flow as startScan but without the special-scan branch: a system scan service gets
        // the ZXING_SCAN broadcast, and otherwise ZbarScanActivity is launched instead of
        // ScanActivity.
        LogUtil.debug(this.getClass(), "跳转到扫码界面");

        //验证参数
        checkMin(timeout, "timeout", 0l);
        checkNotNull(cb, "barcodeCallBack");

        scanCallback = cb;
        ScanConfig.getInstance().scanTimeout = timeout;

        //注册广播接受者
        scanReceiver = new BarcodeReceiver(scanCallback, context);
        IntentFilter filter = new IntentFilter("BarcodeResultAction");
        context.registerReceiver(scanReceiver, filter);
        // 初始化扫码
        String ifScanServiceSurpport = SysPropUtil.get("ro.scan.ifscanservicesupport", null);
        if (ifScanServiceSurpport != null && ifScanServiceSurpport.equals("true")) {
            LogUtil.debug(this.getClass(), "存在扫码服务，不使用本地资源");

            Intent intent = new Intent("android.intent.action.ZXING_SCAN");
            context.sendBroadcast(intent);

        } else {//使用本地资源
            Intent intent = new Intent();
            // 使用JS调用，必须添加 Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(context, ZbarScanActivity.class);
            context.startActivity(intent);
        }
    }
}
