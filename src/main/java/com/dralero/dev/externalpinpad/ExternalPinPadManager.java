/*
 * Exposes the external PIN pad's remote service as a process-wide singleton. getManager creates
 * the one instance, AbstractDeviceManager hands it a binder through onServiceStart, and every
 * other public method forwards its arguments unchanged to mService. No wrapper lets an exception
 * escape: byte[] methods and getVersion fall back to null, dirSecurityAuthenticate falls back to
 * 0x03, and the two callback-based PIN methods report to their callback. Until onServiceStart has
 * run, mService is null, so calls made earlier take that fallback path instead of reaching the
 * device.
 */
package com.dralero.dev.externalpinpad;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.dralero.dev.base.AbstractDeviceManager;
import com.dralero.dev.base.DeviceName;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * 描述: 外置键盘管理类
 */
@DeviceName(sName = "DeviceExternalPinPadService",
        bName = "dralero_device_externalpinpad_service")
public class ExternalPinPadManager extends AbstractDeviceManager {
    public static final String TAG="ExternalPinPadManager";
    /**
     * Set once by getManager and never reset in this class, so later getManager calls return it
     * whatever context they pass.
     */
    private static ExternalPinPadManager mInstance;
    /**
     * Binder interface assigned in onServiceStart. While it is null, each wrapper's call throws
     * inside its try and takes the fallback path.
     */
    private IExternalPinPad mService;
    private Handler mHandler=new Handler(Looper.getMainLooper());

    /**
     * Private so that instances come only from getManager, which catches the Exception this
     * constructor declares.
     */
    private ExternalPinPadManager(Context context) throws Exception {
        super(context);
    }

    public static ExternalPinPadManager getManager(Context context) {
        // Only the context from the call that creates the instance reaches the constructor. If
        // construction throws, the exception is printed, null is returned and the next call tries
        // again.
        if (mInstance == null) {
            try {
                mInstance = new ExternalPinPadManager(context);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return mInstance;
    }

    /**
     * 取消读PIN过程
     */
    public void cancelGetPin(){
        // All wrappers in this class share one rule. Any exception, remote or local, is only
        // printed and never rethrown, so a void method gives its caller no sign of failure (the
        // PIN entries tell their callback instead).
        try {
            mService.cancelGetPin();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 清除指定类型的密钥
     */
    public void clearWKey(byte KT, byte KI, byte[] CV){
        try {
            // KT, KI and CV pass through untouched; this layer does no range or null check.
            mService.clearWKey(KT,KI,CV);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 关闭
     */
    public void close(){
        try {
            mService.close();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 认证目录密钥
     * @return 失败时返回0x03
     */
    public byte dirSecurityAuthenticate(byte DIR, byte[] data1, byte[] data2){
        // A failed call or a null mService also yields 0x03, so callers cannot tell those cases
        // from the service itself answering 0x03.
        byte result = 0x03;
        try {
            result = mService.dirSecurityAuthenticate(DIR,data1,data2);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 进行密钥分散
     */
    public void disperseWkey(byte SRC_KT, byte SRC_KI, byte DST_KT, byte[] DST_KI1, byte[] DST_KI2, byte[] DST_KI3){
        try {
            // Source and destination key parameters are forwarded in declaration order; the three
            // DST_KI arrays are not checked for length or null here.
            mService.disperseWkey(SRC_KT,SRC_KI,DST_KT,DST_KI1,DST_KI2,DST_KI3);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 显示字符串
     * @param flag1 是否显示第1行数据
     * @param flag2 是否显示第2行数据
     * @param flag3 是否显示第3行数据
     * @param flag4 是否显示第4行数据
     * @param line1 第1行数据
     * @param line2 第2行数据
     */
    public void display(boolean flag1, boolean flag2, boolean flag3, boolean flag4, byte[] line1, byte[] line2){
        try {
            // The four flags and two lines go to the service as given; this layer neither encodes
            // nor pads line1 and line2.
            mService.display(flag1,flag2,flag3,flag4,line1,line2);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 下载主密钥加密储存的密钥
     */
    @Deprecated
    public void downKEY(byte[] data){
        try {
            mService.downKEY(data);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 下载主密钥加密传输的主密钥
     * @param data1 主密钥密植
     */
    @Deprecated
    public void downTMK(byte[] CK, byte[] data1,byte MKI){
        try {
            // CK, data1 and MKI are forwarded as given; like downKEY, this deprecated call is
            // still routed to the service.
            mService.downTMK(CK,data1,MKI);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 下载主密钥
     * @param KI 密钥索引
     * @param DIR 目录
     */
    public void downloadMkey1(byte KT, byte KI, byte DIR, byte[] pdata1, byte[] pdata2, byte[] pdata3){
        try {
            // The six arguments are forwarded by position. pdata1 to pdata3 share a type, so
            // passing them in the wrong order still compiles but sends different data.
            mService.downloadMkey1(KT, KI, DIR, pdata1, pdata2, pdata3);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 下载主密钥（使用摘要方式校验）
     */
    @Deprecated
    public void downloadMkey2(byte KT, byte KI, byte[] pdata1){
        try {
            mService.downloadMkey2(KT, KI,pdata1);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 加密数据
     */
    public byte[] encryptData(byte KT, byte KI, byte[] pdata1, byte[] pdata2){
        // A null return means either that the service returned null or that the call failed;
        // nothing here tells the two apart.
        byte[] result = null;
        try {
            result = mService.encryptData(KT, KI, pdata1, pdata2);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 加密数据并分散
     */
    public byte[] encryptDataWithDisperse(byte KT, byte KI, byte[] pdata1, byte[] pdata2){
        byte[] result = null;
        try {
            // Same null fallback as encryptData; only the remote method differs.
            result = mService.encryptDataWithDisperse(KT, KI, pdata1, pdata2);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 恢复厂商logo
     */
    public byte[] factoryLogo(){
        byte[] result = null;
        try {
            // Returns the service's byte[] reply, or null if the call failed.
            result = mService.factoryLogo();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 获取MAC
     */
    public byte[] getMac(byte KT, byte KI, byte ALG, byte[] pdata1, byte[] pdata2){
        byte[] result = null;
        try {
            // No MAC is computed in this class; ALG is only forwarded together with the key
            // selectors and data.
            result = mService.getMac(KT, KI, ALG, pdata1, pdata2);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 使用密文分量输入密码
     */
    @Deprecated
    public byte[] getPinBlockOne(byte KT, byte KI, int controlFlag, int pWaitTime,
                                 byte[] pdata1, int MKI, byte[] pdata2, byte[] pdata3, int cardType){
        byte[] result = null;
        try {
            // Like the other deprecated PIN methods below, this returns the PIN result directly
            // instead of through a callback, with null on failure.
            result = mService.getPinBlockOne(KT, KI,controlFlag,pWaitTime, pdata1, MKI, pdata2,pdata3,cardType);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 使用单倍密钥输入密码
     */
    @Deprecated
    public byte[] getPinBlockTwo(byte KT, byte KI, int controlFlag, int pWaitTime,
                                 byte[] pdata1, int MKI, byte[] pdata2, byte[] pdata3, int cardType){
        byte[] result = null;
        try {
            result = mService.getPinBlockTwo(KT, KI,controlFlag,pWaitTime, pdata1, MKI, pdata2,pdata3,cardType);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 明文主钥密码输入
     */
    @Deprecated
    public byte[] getPinModeOne(byte KI, int controlFlag, int pWaitTime,
                                   byte[] pdata1, byte[] pdata2, int MKI){
        byte[] result = null;
        try {
            result =mService.getPinModeOne(KI, controlFlag, pWaitTime, pdata1, pdata2, MKI);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 使用密钥分散功能获取密码
     */
    @Deprecated
    public byte[] getPinModeOneWithDisperse(byte SRC_KT, byte SRC_KI, int controlFlag, int pWaitTime,
                                                byte[] data1, byte[] data2, byte[] data3, int DST_KI){
        byte[] result = null;
        try {
            // DST_KI is forwarded as a single int, unlike disperseWkey, where the destination
            // indexes are byte arrays.
            result = mService.getPinModeOneWithDisperse(SRC_KT, SRC_KI, controlFlag, pWaitTime, data1, data2, data3, DST_KI);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 使用明文主钥密码输入模式
     */
    @Deprecated
    public byte[] getPinModeTwo(byte KI, int controlFlag, int pWaitTime,
                                   byte[] data1, byte[] data2, int DST_KI){
        byte[] result = null;
        try {
            result = mService.getPinModeTwo(KI, controlFlag, pWaitTime, data1, data2, DST_KI);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 使用密钥分散功能获取密码
     */
    @Deprecated
    public byte[] getPinModeTwoWithDisperse(byte SRC_KT, byte SRC_KI, int controlFlag, int pWaitTime,
                                                 byte[] data1, byte[] data2, byte[] data3, int DST_KI){
        byte[] result = null;
        try {
            result = mService.getPinModeTwoWithDisperse(SRC_KT, SRC_KI, controlFlag, pWaitTime, data1, data2, data3, DST_KI);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 获取密码
     */
    public void getPinWithMethodOne(PinInfo pinInfo, IPinPadInputPinCallback callback){
        try {
            // The outcome is expected through callback. If this call throws, callback hears of it
            // as error 0x03.
            mService.getPinWithMethodOne(pinInfo,callback);
        } catch (Exception e) {
            // The callback call is wrapped as well because reporting can throw too. That second
            // failure is only printed, so the caller then gets no signal at all.
            try {
                callback.onReadingPinError((byte) 0x03, e.toString());
            } catch (Exception e1) {
                ThrowableExtension.printStackTrace(e1);
            }
        }
    }

    /**
     * Same contract as getPinWithMethodOne: the outcome arrives through callback, and a failed
     * call is reported as 0x03 with the exception text.
     */
    public void getPinWithMethodTwo(PinInfo pinInfo, IPinPadInputPinCallback callback){
        try {
            mService.getPinWithMethodTwo(pinInfo,callback);
        } catch (Exception e) {
            try {
                callback.onReadingPinError((byte) 0x03, e.toString());
            } catch (Exception e1) {
                ThrowableExtension.printStackTrace(e1);
            }
        }
    }

    /**
     * 获取随机数
     */
    public byte[] getRandom(){
        byte[] result =null;
        try {
            // Logs at error level on every call and before the request, so the line appears even
            // when the request then fails.
            Log.e(TAG, "获取随机数");
            result = mService.getRandom();

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 获取键盘当前时间
     */
    public byte[] getTime(){
        byte[] result =null;
        try {
            // Returns the raw time bytes from the pad without parsing them; null means failure.
            result = mService.getTime();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 读取固件信息 50个字节
     */
    public ExternalPINpadUtil.ExternalPINPadVersion getVersion(){
        ExternalPINpadUtil.ExternalPINPadVersion versionInfo = null;
        try {
            // The object is created before the remote call so that the else branch can fill it.
            // Every failure path below resets the variable to null, so a half-filled object is
            // never returned.
            versionInfo = new ExternalPINpadUtil.ExternalPINPadVersion();
            byte[] versionBytes = mService.getVersion();
            // Only a reply of exactly 50 bytes is parsed; a null reply or one of any other size
            // yields null rather than a partial record.
            if (versionBytes == null || versionBytes.length != 50) {
                versionInfo = null;
            } else {
                // Offsets: hardware 0-7, sn 8-23, id 24-31, ax 32-39, no 40-41 and firm 42-49,
                // covering all 50 bytes with no gaps. Each slice is a fresh array, so later
                // changes to versionBytes do not reach versionInfo.
                byte[] hardware = new byte[8];
                System.arraycopy(versionBytes, 0, hardware, 0, 8);
                versionInfo.setHardware(hardware);

                byte[] sn = new byte[16];
                System.arraycopy(versionBytes, 8, sn, 0, 16);
                versionInfo.setSn(sn);

                byte[] id = new byte[8];
                System.arraycopy(versionBytes, 24, id, 0, 8);
                versionInfo.setId(id);

                byte[] ax = new byte[8];
                System.arraycopy(versionBytes, 32, ax, 0, 8);
                versionInfo.setAx(ax);

                byte[] no = new byte[2];
                System.arraycopy(versionBytes, 40, no, 0, 2);
                versionInfo.setNo(no);

                byte[] firm = new byte[8];
                System.arraycopy(versionBytes, 42, firm, 0, 8);
                versionInfo.setFirm(firm);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            versionInfo = null;
        }
        return versionInfo;
    }

    @Override
    protected void onServiceStart(IBinder service) {
        // asInterface wraps the binder in a proxy, or returns the local object when the service
        // runs in this process. Before this runs, mService stays null.
        mService=IExternalPinPad.Stub.asInterface(service);
        Log.d(TAG,"外置密码键盘服务启动: "+mService);
    }


    /**
     * Forwards open without touching local state; this class keeps no record of whether the pad is
     * open.
     */
    public void open(){
        try {
            mService.open();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 公钥的导出
     */
    public byte[] publishPINPad(byte[] RANDOM, byte[] LDA, byte MKI, byte[] SIGN, byte[] HASH){
        byte[] result = null;
        try {
            // The five inputs are forwarded in order, and the byte[] reply, or null on failure, is
            // returned.
            result = mService.publishPINPad(RANDOM,LDA,MKI,SIGN,HASH);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 读取操作日志
     */
    public byte[] readLog(byte KT, byte KI, byte LOGTYP1, byte LOGTYP2, byte[] RANDOM){
        byte[] result = null;
        try {
            // LOGTYP1 and LOGTYP2 are forwarded as separate bytes together with RANDOM; null means
            // the read failed or the service returned nothing.
            result = mService.readLog(KT,KI,LOGTYP1,LOGTYP2,RANDOM);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 复位键盘
     */
    public void reset(){
        try {
            // Resets only the device side; mService and mInstance stay as they are.
            mService.reset();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public byte[] restorePINPad(byte[] CERA, byte[] RANDOM){
        byte[] result = null;
        try {
            // Same null fallback as the other byte[] wrappers.
            result = mService.restorePINPad(CERA,RANDOM);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    public void selectDirectory(byte DIR){
        try {
            // DIR is forwarded alone, and this class does not remember the selected directory.
            // Nothing here links it to dirSecurityAuthenticate or downloadMkey1, which take their
            // own DIR.
            mService.selectDirectory(DIR);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 工作密钥下载
     */
    public byte[] selectPIK(byte SRC_KT, byte SRC_KI, byte[] LDA, byte[] KVC){
        byte[] result = null;
        try {
            result = mService.selectPIK(SRC_KT, SRC_KI, LDA, KVC);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 设置端口
     */
    public byte[] setBps(byte KI, byte control, byte[] PSW){
        byte[] result = null;
        try {
            // Returns the service's reply bytes or null; control is forwarded without being
            // interpreted.
            result = mService.setBps(KI, control, PSW);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 设置索引对应的密码
     */
    public void setPSW(byte KI, byte[] PSW){
        try {
            mService.setPSW(KI, PSW);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 调整时间
     */
    public byte[] setTime(byte MON, byte DATA, byte HOUR, byte MIN, byte SEC,
                          byte HUN, byte year1, byte year2, byte[] LDA){
        byte[] result = null;
        try {
            // Each time component is a separate byte, and the year is split into year1 and year2.
            // All nine arguments pass through in order with no range checks.
            result = mService.setTime(MON, DATA, HOUR, MIN, SEC, HUN, year1, year2, LDA);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 设置厂商代码
     */
    public void setUID(byte[] UID){
        try {
            // UID goes to the service unchanged, with no length check here.
            mService.setUID(UID);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 终端主密钥加密传送的FRMK
     */
    public byte[] termMkeyParallelDownload(byte KI, byte[] KVC, byte[] LDA){
        byte[] result = null;
        try {
            result = mService.termMkeyParallelDownload(KI, KVC, LDA);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 主密钥加密数据传输
     */
    public void tranEncryptData(byte KEYSET, byte MKI, byte[] LDA){
        try {
            // KEYSET, MKI and LDA are forwarded in that order, and nothing is returned.
            mService.tranEncryptData(KEYSET, MKI, LDA);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 使用单主密码下载密钥（没有下载完成标志）
     */
    public byte[] updateMKey1(byte KT, byte KI, byte[] CV, byte[] CV1, byte[] LDA){
        byte[] result = null;
        try {
            // CV and CV1 have the same type, so their order must match the service's declaration.
            result = mService.updateMKey1(KT, KI, CV, CV1, LDA);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 使用双主密钥下载密钥
     */
    public byte[] updateMKey2(byte KT, byte KI, byte[] CV, byte[] CV1, byte KEYSET, byte[] pdata1,
                              byte[] pdata2, byte MKI, byte[] CV2, byte[] CV3, byte[] LDA){
        byte[] result = null;
        try {
            // Eleven arguments are passed by position. Several are byte[] with similar roles (CV
            // to CV3, pdata1, pdata2), so swapping two still compiles silently.
            result = mService.updateMKey2(KT, KI, CV, CV1, KEYSET, pdata1, pdata2, MKI, CV2, CV3, LDA);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 更新双倍密钥
     */
    public void updateWKey(byte KT, byte KI, byte MKSC, byte[] CK, byte[] CV, byte[] LDA){
        try {
            // MKSC is forwarded between KI and CK; the void signature gives the caller no result
            // to check.
            mService.updateWKey(KT, KI, MKSC, CK, CV, LDA);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Declares four callbacks for a PIN read: ciphertext on success, cancel, timeout, and error
     * with a code and a description.
     */
    public interface OnPinPadListener {
        /**
         * 返回密码键盘输入的密码密文数据
         */
        void onReadPinSuccess(byte[] password);

        /**
         * 密码输入取消
         */
        void onReadPinCancel();

        /**
         * 读取密码超时
         */
        void onReadPinTimeout();

        /**
         * 读取数据失败.
         * @param code 错误码
         * @param des 错误信息描述
         */
        void onReadingPinError(byte code, String des);
    }
}
