/*
 * Wraps a remote PIN pad service in a lazily created singleton, so callers use plain methods
 * instead of the binder interface. The constructor hands the context to the inherited base.
 * onServiceStart turns the IBinder it receives into an IExternalPinPad and stores it in mService,
 * and every other method forwards its arguments to that field unchanged. mService stays null until
 * onServiceStart has run, so a call made earlier throws NullPointerException inside the wrapper's
 * try block. It then ends the same way as a remote failure: the stack trace is printed and the
 * method returns null, 0x03 or nothing. getVersion is the one method that reshapes the reply,
 * splitting a fixed 50-byte record into named fields; the two callback-based PIN entries report
 * failure through their listener instead.
 */
package com.dralero.dev.externalpinpad;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dralero.dev.base.AbstractDeviceManager;
import com.dralero.dev.base.DeviceName;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

@DeviceName(sName = "DeviceExternalPinPadService", bName = "dralero_device_externalpinpad_service")
public class ExternalPinPadManagerOld extends AbstractDeviceManager {

    /**
     * Four outcomes of a PIN read: success carrying the entered PIN as bytes, cancel, timeout, or
     * an error given as a one-byte code plus a text description. The PIN entry methods below take
     * IPinPadInputPinCallback as their listener type, not this interface.
     */
    public interface OnPinPadListener{
        void onReadPinSuccess(byte[] utf8Pin);
        void onReadPinCancel();
        void onReadPinTimeout();
        void onReadingPinError(byte errorCode, String des);
    }

    /**
     * The single shared instance, created by getManager. This class never clears it once
     * construction succeeds, and it stays null after a failed construction.
     */
    private static ExternalPinPadManagerOld mInstance = null;

    /**
     * Set only in onServiceStart and null before that, so every wrapper relies on its catch block
     * to absorb the NullPointerException of an early call.
     */
    private IExternalPinPad mService;

    /**
     * Bound to the main looper when the instance is built, so any Runnable posted through it runs
     * on the main thread, whichever thread the caller is on.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());


    /**
     * Private, so instances come only from getManager. Anything the base constructor throws goes
     * up to getManager, which prints it and returns null.
     */
    private ExternalPinPadManagerOld(Context context) throws Exception {
        super(context);
    }


    /**
     * The manager is created lazily on the first call that finds mInstance null. If construction
     * throws, the error goes to ThrowableExtension.printStackTrace and this call returns null. mInstance stays null, so the
     * next call tries again.
     */
    public static ExternalPinPadManagerOld getManager(Context context){
        if(mInstance==null){
            try{
                mInstance = new ExternalPinPadManagerOld(context);
            }catch (Exception e){
                ThrowableExtension.printStackTrace(e);
            }
        }
        return mInstance;
    }

    @Override
    protected void onServiceStart(IBinder service) {
        // Stub.asInterface gives a proxy for the remote binder, or the local object when the
        // service lives in the same process. Replacing mService here sends all later wrapper calls
        // to the newest binder.
        mService = IExternalPinPad.Stub.asInterface(service);
    }



    /////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	以下为底层旧版本接口
    //
    /////////////////////////////////////////////////////////////////////////////////////////////
    //TODO 底层旧版本接口――start
    /**
     * 设备初始化 复位
     *
     * */
    public void open() {
        // Every wrapper in this class follows the same rule. Any exception, remote or local, is
        // passed to ThrowableExtension.printStackTrace and never rethrown. A void method therefore gives the caller no sign
        // that it failed, and a method that returns a value gives its fallback instead. The PIN
        // entries tell their listener.
        try {
            mService.open();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 设备重置，清在线PIN密钥，磁盘格式化
     *
     * */
    public void reset(){
        try {
            // A failed reset is only printed, so the caller cannot tell whether the device was
            // reset.
            mService.reset();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 关闭设备 亮屏，屏幕留字
     *
     * */
    public void close() {
        try {
            // The method returns nothing, so the printed trace is the only sign that closing
            // failed.
            mService.close();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 屏幕显示
     *
     * @param bcDisplay
     *            是否清屏,false为显示,true为重置LOGO,显示OK ENTER否.
     * @param clrLine1
     *            是否清第一行.
     * @param clrLine2
     *            是否清第二行.
     * @param showLine
     *            是否闪烁指示灯.
     * @param text1
     *            第1~10屏字符的输入(第一屏居左,第10屏反显居中).
     * @param text2
     *            第11~22屏字符的输入(第11屏居左,第22屏反显居中).
     */
    public void display(boolean bcDisplay, boolean clrLine1, boolean clrLine2,
                        boolean showLine, byte[] text1, byte[] text2) {
        try {
            // All six arguments pass straight through. This layer checks neither the text lengths
            // nor the flag combinations listed above, so malformed text reaches the service as
            // given.
            mService.display(bcDisplay, clrLine1, clrLine2, showLine, text1,
                    text2);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 获取设备版本信息
     *
     * @return 版本信息,返回数据不是50字节或出错时为null
     */
    public ExternalPINpadUtil.ExternalPINPadVersion getVersion() {
        // Declared outside the try and filled in before the remote call. The new object is simply
        // dropped when the reply is rejected or the call throws.
        ExternalPINpadUtil.ExternalPINPadVersion version;

        try {
            version = new ExternalPINpadUtil.ExternalPINPadVersion();
            // If this throws, the catch below prints it and the final return yields null, the same
            // result a malformed reply gets.
            byte[] versionBytes = mService.getVersion();
            // Only an exact 50-byte reply is parsed, so null, 49 bytes and 51 bytes all return
            // null. A shorter array would make the copies below run past its end, and the offsets
            // assume exactly this layout.
            if (versionBytes != null && versionBytes.length == 50) {
                byte[] hardware = new byte[8];
                // The slices follow back to back with no gaps: hardware 0-7, sn 8-23, id 24-31, ax
                // 32-39, no 40-41, firm 42-49. 8+16+8+8+2+8 adds up to exactly 50.
                System.arraycopy(versionBytes, 0, hardware, 0, 8);
                version.setHardware(hardware);
                byte[] sn = new byte[16];
                System.arraycopy(versionBytes, 8, sn, 0, 16);
                version.setSn(sn);
                byte[] id = new byte[8];
                System.arraycopy(versionBytes, 24, id, 0, 8);
                version.setId(id);
                byte[] ax = new byte[8];
                System.arraycopy(versionBytes, 32, ax, 0, 8);
                version.setAx(ax);
                byte[] no = new byte[2];
                System.arraycopy(versionBytes, 40, no, 0, 2);
                // no is the only two-byte field, which is why firm starts at 42 rather than at a
                // multiple of eight.
                version.setNo(no);
                byte[] firm = new byte[8];
                System.arraycopy(versionBytes, 42, firm, 0, 8);
                version.setFirm(firm);
                // Each setter received a freshly allocated array, so later writes to versionBytes
                // do not reach the returned record.
                return version;
            } else {
                return null;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // Reached only after an exception, because a rejected reply has already returned null
        // above.
        return null;
    }



    /**
     * 直接发加密后的密钥(2次散列)
     *
     * @param param
     *            。 1字节密钥方案+1字节为密钥索引序号+1字节工作密钥用TMK加密后作密钥
     */
    public void downKEY(byte[] param) {
        try {
            // The packed parameter is forwarded whole. This wrapper neither splits nor checks the
            // scheme, index and key layout described above.
            mService.downKEY(param);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 向FLASH写入mk值,游禁用FlASH中mk区域
     *
     * @param tmkData
     *            8/16/24字节数据密钥密文
     * @param keySum
     *            8字节校验和CV
     * @param mainKeyIdx
     *            1字节保存密钥的序号(0-9)
     */
    public void downTMK(byte[] tmkData, byte[] keySum, byte mainKeyIdx) {
        try {
            // mainKeyIdx is passed as a raw byte. The 0-9 range in the Javadoc is not enforced
            // here, so an out-of-range index reaches the service unchanged.
            mService.downTMK(tmkData, keySum, mainKeyIdx);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 密码键盘进入设置状态
     *
     * @param mkPswLen
     *            1字节要设置的密码长度
     * @param mkPswData
     *            8字节要设置的密码
     * @param timeout
     *            1字节要设置的15S~255S超时值
     */
    public byte[] publishPINPad(byte[] mkPswLen, byte[] mkPswData, byte timeout,
                              byte[] length, byte[] time) {
        try {
            // Returns the service's reply as is. The null below comes only from an exception, so a
            // null result can mean either a failed call or a null reply.
            return mService.publishPINPad(mkPswLen, mkPswData, timeout, length, time);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * 7、关闭DUKPT功能
     */
    public byte[] restorePINPad(byte[] length, byte[] time) {
        try {
            return mService.restorePINPad(length, time);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // Null after an exception, as in publishPINPad.
        return null;
    }

    /**
     * 8、 解密数据 用DUKPT功能联机输入密码,不支持二次扩散的设备 T(0xB0)+E(0x00/0x01)(+0x55/00xAA）
     * t代表输入密码方式,e代表解密方式(DES or TDES)
     *
     * @param param
     *            2字节密码模式 一字节密钥索引 + 8字节密文
     */
    public void tranEncryptData(byte type, byte encrypt, byte[] param) {
        try {
            // type and encrypt travel as separate bytes alongside param. Nothing is returned, so a
            // failed call is visible only in the printed trace.
            mService.tranEncryptData(type, encrypt, param);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 9、获取mac 用DUKPT分散密钥加密数据2字节密码模式3字节长度及数据
     *
     * @param mode
     *            1字节加密模式 (00/01/02/03电子密码本模式 10/11循环密钥模式 04/05带反馈密码本模式 12/13带反馈循环密钥模式
     *            14带反馈循环密钥模式) 密钥索引两字节
     * @param keyIndex
     *            2字节密钥索引
     * @param initVector
     *            8字节BCD编码初始向量用于引导加密.
     * @param length
     *            变长L后接L0字节数据,不支持二次散列的设备.
     * @return 16/24/32字节的MAC数据
     */
    public byte[] encryptData(byte modeLen, byte modeType, byte[] keyIndex,
                              byte[] initVector) {
        try {
            // The four arguments reach the service in the same order. The returned MAC bytes are
            // not checked against the 16, 24 or 32 byte sizes in the Javadoc.
            return mService.encryptData(modeLen, modeType, keyIndex, initVector);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * 读取散列密钥加密数据
     *
     * */
    public byte[] encryptDataWithDisperse(byte modeLen, byte modeType, byte[] keyIndex,
                                          byte[] initVector){
        try {
            // Takes the same argument list as encryptData but calls encryptDataWithDisperse. The
            // two wrappers differ only in which remote method they reach.
            return mService.encryptDataWithDisperse(modeLen,modeType,keyIndex,initVector);
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }
    /**
     * 10、 获取mac 用PIN密钥加密数据2字节密码模式+BCD
     * 码数据(每8字节BCD码数据明文进行加密,取加密后的前4字节,最后不足8字节的扩展为8字节后加密)
     *
     * @return 固定4字节的mac数据
     */
    public byte[] getMac(byte type, byte encrypt, byte keyIndex,
                         byte[] initVector, byte[] data) {

        try {
            // The fixed 4-byte size in the Javadoc is not checked here, so a reply of any length
            // is returned unchanged.
            return mService.getMac(type, encrypt, keyIndex, initVector, data);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * 11、 读取随机数 返回8字节随机数
     *
     * @return 8字节随机数
     */
    public byte[] getRandom() {
        try {
            // Null on failure, so a caller that uses the random bytes must test for null first.
            return mService.getRandom();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * 12、 从密码键盘的实时始终模块中读取时间 返回结果为2222-12-12/12:12:12格式的20字节字符串
     */
    public byte[] getTime() {
        try {
            // The time text comes back as raw bytes, not parsed into fields.
            return mService.getTime();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * 13、 向密码键盘的实时始终模块中写入时间 设置密码键盘日期时间为2222-12-12/12:12:12格式的20字节字符串
     */
    public byte[] setTime(byte year, byte month, byte day, byte hour,
                          byte minute, byte second, byte mSec, byte type, byte[] length) {
        try {
            // The nine arguments are passed in order, from year down to mSec, then type and
            // length. This layer does no calendar checks, so an invalid date such as month 13
            // reaches the service.
            return mService.setTime(year, month, day, hour, minute, second,
                    mSec, type, length);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * 14、 从密码键盘的MKSK计算KEY值,把计算的结果发送给终端,终端用该key值解密加密的PIN 要求用TDES的租密/租密方式发送由主密钥加密的PIN密钥(自动同步随机数)
     *
     * @return
     */
    public byte[] updateMKey1(byte keyType, byte keyIndex, byte[] mainkeyPlain, byte[] length, byte[] time) {
        try {
            // mainkeyPlain is forwarded as given. The result is the service's reply, or null after
            // an exception.
            return mService.updateMKey1(keyType, keyIndex, mainkeyPlain, length, time);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * 15、 从密码键盘的MKSK计算KEY值,把计算的结果发送给终端,终端用该key值加密PIN 以租密/租密方式从终端发送由主密钥加密的PIN密钥
     */
    @Deprecated
    public void downloadMkey2(byte keyIndex, byte keyLen, byte[] key) {
        try {
            // Still forwards the call despite @Deprecated, which only makes the compiler warn
            // callers.
            mService.downloadMkey2(keyIndex, keyLen, key);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 16、 根据入参显示pin密码,pin长度,自动填充字符,调用getPinModeOne函数返回pin密文
     * 11~14为DUKPT分散模式新增接口
     */
    public byte[] getPinModeOne(byte type, int pinMinLen, int showLen,
                                byte[] autofill, byte[] panNO, int curTime) {
        try {
            // curTime goes over as an int with no range check. In this form of PIN entry the block
            // is the return value, unlike the callback-based methods further down.
            return mService.getPinModeOne(type, pinMinLen, showLen, autofill,
                    panNO, curTime);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * DUKPR分散密钥模式
     *
     * */
    public byte[] getPinModeOneWithDisperse(byte mode, byte key, int lPinLen,
                                            int rPinLen, byte[] autofill, byte[] panNO,
                                            byte[] type, int curTime ){
        try {
            // Adds mode, key and a type array to the plain form, and forwards all eight arguments
            // in declared order.
            return mService.getPinModeOneWithDisperse(mode,key,lPinLen,rPinLen,
                    autofill,panNO,type,curTime);
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * 根据入参显示pin密码,pin长度,自动填充字符,调用getPinModeTwo函数返回pin密文
     *
     */
    public byte[] getPinModeTwo(byte mode, int lPinLen, int rPinLen, byte[] autofill, byte[] panNO,  int curTime){
        try {
            // Nothing here compares lPinLen with rPinLen or checks either against zero. The six
            // arguments go to the service as given.
            return mService.getPinModeTwo(mode, lPinLen, rPinLen, autofill, panNO, curTime);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;

    }
    /**
     DUKPT加密散列模式（修改的方法）
     */
    public byte[] getPinModeTwoWithDisperse(byte mode, byte key, int lPinLen,
                                            int rPinLen, byte[] autofill, byte[] panNO,
                                            byte[] type, int curTime ){
        try {
            // Matches getPinModeOneWithDisperse argument for argument but calls the second-mode
            // remote method.
            return mService.getPinModeTwoWithDisperse(mode,key,lPinLen,rPinLen,
                    autofill,panNO,type,curTime);
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * 根据入参,输入pin密码,返回pin密文
     *
     * @return 第1字节0X01发密码键盘输入提示,以密文方式发送的PIN长度+8字节密码
     */
    public byte[] getPinBlockOne(byte type, byte encryption, int minLen,
                                 int showLen, byte[] keyIndex, int length, byte[] initVector,
                                 byte[] panNo, int curTime){
        try {
            // length is an int here, while many other wrappers pass lengths as byte arrays. All
            // nine arguments reach the service unchanged.
            return mService.getPinBlockOne(type, encryption, minLen, showLen,
                    keyIndex, length, initVector, panNo, curTime);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }
    /**
     DUKPT密钥分散
     */
    public byte[] getPinBlockTwo(byte mode, byte key, int lPinLen, int rPinLen,
                                 byte[] autofill, int length, byte[] panNO, byte[] type, int curTime){
        try {
            // Returns the block from the service, or null after an exception.
            return mService.getPinBlockTwo(mode, key, lPinLen, rPinLen, autofill,
                    length, panNO, type, curTime);

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }
    /**
     * 17、 读取日志 0x00表示实时数据 返回日志数量及日志内容
     */
    public byte[] readLog(byte startTime, byte endTime, byte lastSerial,
                          byte mode, byte[] length) {
        try {
            // startTime and endTime are each one signed Java byte, holding -128 to 127. A larger
            // value must be cast, for example (byte) 0xFF arrives as -1.
            return mService.readLog(startTime, endTime, lastSerial, mode,
                    length);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return null;
    }

    /**
     * 18、 设置UID
     */
    public void setUID(byte[] lengh) {
        try {
            // setUID returns nothing, so a failure leaves no trace but the printed stack.
            mService.setUID(lengh);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 19、 安装新LOGO
     */
    public byte[] factoryLogo() {
        try {

            // Returns the reply bytes, or null when the remote call throws.
            return mService.factoryLogo();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * 20、选择目录
     */
    public void selectDirectory(byte materType) {
        try {
            // Nothing is returned, so the caller cannot confirm the selection from this method.
            mService.selectDirectory(materType);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 21、 目录安全验证
     */
    public byte dirSecurityAuthenticate(byte keyIndex, byte[] length, byte[] lwkeyData) {
        try {
            // The service's byte result is returned directly.
            return mService.dirSecurityAuthenticate(keyIndex, length, lwkeyData);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // The fallback after an exception is 0x03, the same code the PIN entry methods hand their
        // listener on failure. A caller cannot tell this fallback from a 0x03 the service returned
        // itself.
        return 0x03;
    }

    /**
     * 22、 取消密码输入
     */
    public void cancelGetPin() {
        try {
            // A failed cancel is only printed. This method does not notify any PIN listener
            // itself.
            mService.cancelGetPin();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 24、 清除工作密钥
     */
    public void clearWKey(byte type, byte wkeyIndex, byte[] length) {
        try {
            // The three arguments are forwarded unchanged, and a failure is only printed.
            mService.clearWKey(type, wkeyIndex, length);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 25、 设置密码
     */
    public void setPSW(byte pswMinLen, byte[] pasData) {
        try {
            // pswMinLen is not compared with the length of pasData here.
            mService.setPSW(pswMinLen, pasData);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 26、 设置波特率
     */
    public byte[] setBps(byte wkeyIndex, byte benpsLen, byte[] blepsData) {
        try {
            // Returns the reply bytes, or null when the remote call throws.
            return mService.setBps(wkeyIndex, benpsLen, blepsData);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * 27、 以方式一输入密码,结果通过回调返回
     */
    public void getPinWithMethodOne(
            PinInfo pinInfo, IPinPadInputPinCallback listener) {
        try {
            // The result arrives only through the listener. If this call throws, the listener
            // hears of it as error 0x03.
            mService.getPinWithMethodOne(pinInfo, listener);
        } catch (Exception e) {
            try {
                // e.toString() gives the exception class and message, so the description names the
                // cause, for example NullPointerException when mService was not yet set.
                listener.onReadingPinError((byte) 0x03, e.toString());
            } catch (Exception e1) {
                // Reached when the listener itself throws while being told of the error. The trace
                // is printed, so no exception leaves this method.
                ThrowableExtension.printStackTrace(e1);
            }
        }
    }

    /**
     * 28、 以方式二输入密码,结果通过回调返回
     */
    public void getPinWithMethodTwo(
            PinInfo pinInfo, IPinPadInputPinCallback listener) {
        try {
            // This has the same rule as method one.
            mService.getPinWithMethodTwo(pinInfo, listener);
        } catch (Exception e) {
            try {
                listener.onReadingPinError((byte) 0x03, e.toString());
            } catch (Exception e1) {
                // As in method one, an exception thrown by the listener stops here.
                ThrowableExtension.printStackTrace(e1);
            }
        }
    }

    /**
     * 明文下载终端区主密钥(第一组)
     *
     * @param type
     *            密钥类型 00:TDEA(8字节K,更新密钥和数据密钥),01:TDEA(16字节K,更新密钥和数据密钥)
     *            02:TDEA(16字节K,更新密钥)03:TDEA(24字节K,更新密钥和数据密钥)
     *            10:AES(16字节K,更新密钥和数据密钥，ECB)
     *            11:AES(24字节K,更新密钥和数据密钥，ECB)
     *            12:AES(32字节K,更新密钥和数据密钥，ECB)
     * @param index(密钥索引)
     *            00:对密钥索引后得到的主密钥进行更新
     *            01:对密钥索引0+1得到的主密钥进行更新
     *            02:对密钥索引0+2得到的主密钥进行更新(适用于DUKPT密钥体系)
     *            03:对密钥索引0+3得到的主密钥进行更新
     *            04:对密钥索引0+4得到的主密钥进行更新(适用于DUKPT密钥体系)
     *            05:对密钥索引0+5得到的主密钥进行更新(适用于DUKPT密钥体系)
     *            06:对密钥索引0+6得到的主密钥进行更新(适用于DUKPT密钥体系)
     *            07:对密钥索引0+7得到的主密钥进行更新(适用于DUKPT密钥体系)
     *            08:对密钥索引0+8得到的主密钥进行更新(适用于DUKPT密钥体系)
     *            09:对密钥索引0+9得到的主密钥进行更新(适用于DUKPT密钥体系)
     *            FF:对密钥索引为1-F得到的主密钥进行更新(适用于DUKPT密钥体系
     * @param revisedKeyData
     *            主密钥密文（密钥用第一个区的主密钥更新密钥（又叫密钥密钥恢复密钥）加密）
     * @param mackey
     *            Mac运算结果(以更新密钥对密钥密文和索引运算)
     */
    public void downloadMkey1(byte type, byte index, byte keyLen, byte[] revisedKeyData,
                              byte[] kcv, byte[] mackey) {
        try {
            // All six arguments go through unchanged. Neither type nor index is checked against
            // the values listed above.
            mService.downloadMkey1(type, index, keyLen, revisedKeyData, kcv, mackey);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 终端本地区工作密钥下载
     *
     * @param type
     *            密钥类型 00:TDEA(8字节K,更新密钥和数据密钥),01:TDEA(16字节K,更新密钥和数据密钥)
     *            02:TDEA(16字节K,更新密钥)03:TDEA(24字节K,更新密钥和数据密钥)
     *            10:AES(16字节K,更新密钥和数据密钥，ECB)
     *            11:AES(24字节K,更新密钥和数据密钥，ECB)
     *            12:AES(32字节K,更新密钥和数据密钥，ECB)
     * @param mainKeyIndex
     *            主密钥索引 00--09:密钥索引0--9 FF:密钥索引为1-F
     * @param dataKeyIndex
     *            工作密钥索引 00--09:密钥索引0--9
     * @param keyData
     *            密钥密文（用个工作密钥加密） 注意必须是效验成功的工作密钥才有解密外部工作密钥的能力
     * @param mackeyIndex
     *            Mac密钥索引
     * @param mackey
     *            Mac运算结果（密文，以主密钥更新密钥和工作密钥密文和索引按照xor加密运算）
     */
    public void updateWKey(byte type, byte mainKeyIndex, byte dataKeyIndex,
                           byte[] keyData, byte[] mackeyIndex, byte[] mackey) {
        try {
            // mackeyIndex is a byte array here, unlike the single-byte index arguments, and it is
            // forwarded without change.
            mService.updateWKey(type, mainKeyIndex, dataKeyIndex, keyData,
                    mackeyIndex, mackey);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 分散工作密钥
     */
    public void disperseWkey(byte type, byte mainKeyIndex, byte dataKeyIndex,
                             byte[] keyData, byte[] disperseData, byte[] checkData) {
        try {
            // Takes the same first four arguments as updateWKey, with disperseData and checkData
            // in place of the MAC fields.
            mService.disperseWkey(type, mainKeyIndex, dataKeyIndex, keyData,
                    disperseData, checkData);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 终端本地区工作密钥下载
     *
     * @param mkType
     *            密钥类型 00:TDEA(8字节K,更新密钥和数据密钥),01:TDEA(16字节K,更新密钥和数据密钥)
     *            02:TDEA(16字节K,更新密钥)03:TDEA(24字节K,更新密钥和数据密钥)
     *            10:AES(16字节K,更新密钥和数据密钥，ECB)
     *            11:AES(24字节K,更新密钥和数据密钥，ECB)
     *            12:AES(32字节K,更新密钥和数据密钥，ECB)
     * @param mkIndex
     *            主密钥索引 00--09:密钥索引0--9 FF:密钥索引为1-F
     * @param wktype
     *            密钥类型 03（工作密钥类型）
     * @param wkKeyIndex
     *            工作密钥索引 00--09:密钥索引0--9
     * @param mkBlocks
     *            密钥密文（用主密钥更新密钥加密）
     * @param wkBlocks
     *            密钥密文（用个工作密钥加密） 注意必须是效验成功的工作密钥才有解密外部工作密钥的能力
     * @return Mac运算结果（密文，以主密钥更新密钥和工作密钥密文和索引按照ECB加密运算）
     */
    public byte[] updateMKey2(byte mkType, byte mkIndex,
                              byte[] mkBlocks,
                              byte[] wktype, byte wkKeyIndex,
                              byte[] wkBlocks,
                              byte[] wkInfo, byte entropyKeyIndex,
                              byte[] aMkBlocks,
                              byte[] handShakeBlocks,
                              byte[] version) {
        // Starts as null, so an exception leaves null as the result. A successful call can still
        // store a null reply.
        byte[] result = null;
        try {
            // The eleven arguments are forwarded in declared order.
            result = mService.updateMKey2(mkType, mkIndex, mkBlocks,
                    wktype, wkKeyIndex, wkBlocks, wkInfo, entropyKeyIndex, aMkBlocks,
                    handShakeBlocks, version);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 并行下发主密钥
     *
     * @param areaIndex
     *            HEX 1字节:要设置的主密钥所在的密钥区索引号：只能设置为密钥区0到A。 注意：密钥区B，为硬件使用区，不可更改
     * @param ckv
     *            HEX 8字节：10次0x04 用以存储AES密钥kcv校验值, 8字节十六进制编码，DES主密钥12字节
     * @param wTMK
     *            HEX 16字节：白盒技术密钥密文，116位密文和4字节随机数(均为十六进制编码数据)
     * @return
     */
    public byte[] termMkeyParallelDownload(byte areaIndex, byte[] ckv, byte[] wTMK) {
        byte[] result = null;
        try {
            // areaIndex is not limited to 0 through A here. The restriction in the Javadoc is not
            // checked in this wrapper.
            result = mService.termMkeyParallelDownload(areaIndex, ckv, wTMK);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 选择PIN密钥
     */
    public byte[] selectPIK(byte type, byte keyIndex, byte[] length, byte[] data) {
        byte[] result = null;
        try {
            // result holds the service's reply, or null if the call throws.
            result = mService.selectPIK(type, keyIndex, length, data);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }
    //TODO 底层旧版本接口――end
}
