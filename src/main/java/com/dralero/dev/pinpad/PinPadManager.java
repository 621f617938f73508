/*
 * Wraps a bound PIN pad service as a single shared manager that applications call for key loading,
 * encryption, MAC and PIN entry. The base class is given the context, and the binder it later
 * hands to onServiceStart becomes the IPinPad proxy that every method here forwards to. Most calls
 * get back either a BinderRet or an int status and pass that code to DeviceErrorHandler before
 * reading any data. A RemoteException is only logged, and the method then returns null, -1 or
 * nothing. PIN entry events are re-posted to the main thread, while production test callbacks run
 * on whatever thread delivers them.
 */
package com.dralero.dev.pinpad;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.dralero.dev.base.AbstractDeviceManager;
import com.dralero.dev.base.BinderRet;
import com.dralero.dev.base.DeviceName;
import com.dralero.dev.error.DeviceArgsException;
import com.dralero.dev.error.DeviceBaseException;
import com.dralero.dev.error.DeviceErrorHandler;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.ByteArrayOutputStream;

/**
 * PINPAD管理类
 */
@DeviceName(bName = "dralero_device_pinpad", sName = "DevicePinPadService")
public class PinPadManager extends AbstractDeviceManager {

  /**
   * PIN密钥
   */
  public static final int WKEY_TYPE_PIK = 1;
  /**
   * 网络密钥
   */
  public static final int WKEY_TYPE_MAK = 2;
  /**
   * 磁道密钥
   */
  public static final int WKEY_TYPE_TDK = 3;
  /**
   * SM4 的PIN密钥
   */
  public static final int WKEY_TYPE_SM4_PIK = 9;
  /**
   * SM4 的网络密钥
   */
  public static final int WKEY_TYPE_SM4_MAK = 10;
  /**
   * SM4 的磁道密钥
   */
  public static final int WKEY_TYPE_SM4_TDK = 11;
  /**
   * SM4 的PIN主密钥
   */
  public static final int MAINKEY_TYPE_SM4_PIK = 6;
  /**
   * SM4 的网络主密钥
   */
  public static final int MAINKEY_TYPE_SM4_MAK = 7;
  /**
   * SM4 的磁道主密钥
   */
  public static final int MAINKEY_TYPE_SM4_TDK = 8;
  /**
   * TSK加解密模式
   */
  public static final int TSK_ENCRYPT_ECB = 0;
  /**
   * These mode values are sent as the first byte of the buffer built by encryptByTsk and
   * decryptByTsk; only the low 8 bits of the int are kept.
   */
  public static final int TSK_DECRYPT_ECB = 1;
  public static final int TSK_ENCRYPT_CBC = 2;
  public static final int TSK_DECRYPT_CBC = 3;

  /**
   * Created lazily by getManager and shared by every caller after that; the context of any later
   * call is ignored.
   */
  private static PinPadManager mInstance;

  /**
   * Assigned only in onServiceStart, so every forwarding method needs the service to have been
   * bound first.
   */
  private IPinPad mService;

  /**
   * Bound to the main looper so that getPin listener events reach the caller on the UI thread, in
   * the order the service sent them.
   */
  private Handler mHandler = new Handler(Looper.getMainLooper());

  private PinPadManager(Context context) throws Exception {
    super(context);
  }

  /**
   * If the constructor throws, the exception is logged, null is returned and mInstance stays null,
   * so the next call tries again.
   */
  public static PinPadManager getManager(Context context) {
    if (mInstance == null) {
      try {
        mInstance = new PinPadManager(context);
      } catch (Exception e) {
        ThrowableExtension.printStackTrace(e);
      }
    }
    return mInstance;
  }

  /**
   * 取消输入
   */
  public void cancelGetPin() {
    try {
      // Cancelling or confirming affects a PIN entry started by getPin; the outcome arrives
      // through that call's listener, not here.
      mService.cancelGetPin();
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
  }

  /**
   * 确认输入
   */
  public void confirmGetPin() {
    try {
      mService.confirmGetPin();
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
  }

  /**
   * 使用tsk解密数据
   * @param mode
   * @param input
   * @return
   */
  public byte[] decryptByTsk(int mode, byte[] input) {
    // Stays null if framing, the service call or the status check fails, because every Exception
    // is caught below.
    byte[] out = null;
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // The frame is one mode byte followed by the input, e.g. TSK_DECRYPT_CBC with {0x11,0x22}
      // gives {0x03,0x11,0x22}; the mode byte, not the method name, chooses the direction.
      stream.write(mode);
      stream.write(input);
      // Both TSK methods send their frame through the same encrypt call as the deprecated raw
      // method.
      BinderRet ret = mService.encrypt(stream.toByteArray());
      DeviceErrorHandler.throwException(ret.getRet());
      out = ret.getData();
    } catch (Exception e) {
      ThrowableExtension.printStackTrace(e);
    }
    return out;
  }

  /**
   * 数据加解密
   *
   * @param src
   * @return
   */
  @Deprecated
  public byte[] encrypt(byte[] src) throws DeviceBaseException {
    byte[] out = null;
    try {
      // src is passed on unframed, so the caller must build the whole request bytes itself.
      BinderRet ret = mService.encrypt(src);
      // Only RemoteException is caught here, so an exception from the status check reaches the
      // caller and no data is returned.
      DeviceErrorHandler.throwException(ret.getRet());
      out = ret.getData();
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
    return out;

  }

  /**
   * 加解密及保存
   *
   * @param cmd
   * @return
   */
  public byte[] encryptAndDecryptAndStorage(EDSCmd cmd) throws DeviceBaseException {
    byte[] out = null;
    try {
      // Same pattern as encrypt: a status failure propagates, and a binder failure gives null.
      BinderRet ret = mService.encryptAndDecryptAndStorage(cmd);
      DeviceErrorHandler.throwException(ret.getRet());
      out = ret.getData();
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
    return out;
  }

  /**
   * RSA数据加解密
   *
   * @param cmd
   * @return
   */
  public byte[] encryptAndDecryptRSA(EDRSACmd cmd) throws DeviceBaseException {
    byte[] out = null;
    try {
      // The RSA request object is sent as given, with no checks on this side.
      BinderRet ret = mService.encryptAndDecryptRSA(cmd);
      DeviceErrorHandler.throwException(ret.getRet());
      out = ret.getData();
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
    return out;
  }

  /**
   * 使用tsk加密数据
   * @param mode
   * @param input
   * @return
   */
  public byte[] encryptByTsk(int mode, byte[] input) {
    byte[] out = null;
    try {
      // Built the same way as decryptByTsk; the two methods differ only in the mode values a
      // caller is expected to pass.
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      stream.write(mode);
      stream.write(input);
      BinderRet ret = mService.encrypt(stream.toByteArray());
      DeviceErrorHandler.throwException(ret.getRet());
      out = ret.getData();
    } catch (Exception e) {
      ThrowableExtension.printStackTrace(e);
    }
    return out;
  }

  /**
   * 数据加密
   *
   * @param dataType
   * @param mkSKIndex
   * @param sInfo
   * @param in
   * @return
   */
  public byte[] encryptData(byte dataType, byte mkSKIndex, byte[] sInfo, byte[] in) throws DeviceBaseException {
    byte[] out = null;
    try {
      // The frame is dataType, mkSKIndex, then sInfo and in, with a null array simply left out;
      // e.g. type 1, index 2, sInfo {0xAA}, in {0x10} gives {1,2,0xAA,0x10}.
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      stream.write(dataType);
      stream.write(mkSKIndex);
      if (sInfo != null) {
        stream.write(sInfo, 0, sInfo.length);
      }
      if (in != null) {
        stream.write(in, 0, in.length);
      }
      BinderRet ret = mService.encryptData(stream.toByteArray());
      DeviceErrorHandler.throwException(ret.getRet());
      out = ret.getData();
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
    return out;
  }

  /**
   * 使用SM4加密数据
   *
   * @param mkSKIndex 密钥索引
   * @param in        数据
   * @return 加密后的数据
   * @throws DeviceBaseException
   */
  public byte[] encryptDataUseSM4(byte mkSKIndex, byte[] in) throws DeviceBaseException {
    // Passes -128, written as the byte 0x80, as the data type and no sInfo, so the frame is {0x80,
    // mkSKIndex, in...}.
    return encryptData((byte) -128, mkSKIndex, null, in);
  }

  /**
   * 获取认证码
   *
   * @param info
   * @return
   * @throws DeviceBaseException
   */
  public byte[] getAuthCode(byte[] info) throws DeviceBaseException {
    byte[] out = null;
    try {
      // On RemoteException null is returned, as in the other calls.
      BinderRet ret = mService.getAuthCode(info);
      DeviceErrorHandler.throwException(ret.getRet());
      out = ret.getData();
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
    return out;
  }

  /**
   * 获取MAC
   *
   * @param info
   * @return
   * @throws DeviceBaseException
   */
  public byte[] getMac(GetMacCmd info) throws DeviceBaseException {
    byte[] out = null;
    try {
      // The MAC request object goes to the service unchanged, and the MAC bytes come back in the
      // result's data field.
      BinderRet ret = mService.getMac(info);
      DeviceErrorHandler.throwException(ret.getRet());
      out = ret.getData();
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
    return out;
  }

  /**
   * 获取密码输入
   *
   * @param info
   */
  public void getPin(GetPinCmd info, final GetPinListener listener) {
    try {
      // Returns as soon as the request is sent; the result arrives later through the stub, whose
      // four methods each post to mHandler so listener calls never run on the binder thread.
      mService.getPin(info, new IGetPinListener.Stub() {

        @Override
        public void onCancel() {
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              listener.onCancel();
            }
          });
        }

        @Override
        public void onFailed(final int code, final String msg) {
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              listener.onFailed(code, msg);
            }
          });
        }

        @Override
        public void onInputChanged(final int count) {
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              listener.onInputChanged(count);
            }
          });
        }

        @Override
        public void onSuccess(final byte[] pinBlock) {
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              // pinBlock为null时回调空数组
              if (pinBlock == null) {
                listener.onSuccess(new byte[0]);
              } else {
                listener.onSuccess(pinBlock);
              }
            }
          });
        }
      });
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
  }

  /**
   * 获取pinpad版本
   *
   * @return
   */
  public PINPadVersion getPinVersion() throws DeviceBaseException {
    PINPadVersion out = null;
    try {
      BinderRet ret = mService.getPinVersion();
      DeviceErrorHandler.throwException(ret.getRet());
      // The version comes back as the result's object field and is cast here, so a different
      // object type would raise ClassCastException.
      out = (PINPadVersion) ret.getObj();
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
    return out;
  }

  public long getRTCTime() throws DeviceBaseException {
    // -1 is returned when the binder call fails.
    long out = -1;
    try {
      out = mService.getRTCTime();
      // The service reports errors as negative values, which are narrowed to int and treated as
      // error codes; zero and above count as a time.
      if (out < 0) {
        DeviceErrorHandler.throwException((int) out);
      }
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
    return out;
  }

  /**
   * 获取随机数
   *
   * @return
   * @throws DeviceBaseException
   */
  public byte[] getRandom() throws DeviceBaseException {
    byte[] out = null;
    try {
      BinderRet ret = mService.getRandom();
      DeviceErrorHandler.throwException(ret.getRet());
      out = ret.getData();
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
    return out;
  }

  /**
   * TMK下载时的主密钥下载
   *
   * @param type
   * @param plainMK
   * @param plainMKK
   */
  public void loadEncryptedMainkey(int type, byte[] plainMK, byte[] plainMKK) throws DeviceBaseException {
    try {
      // This method and the other key loaders return nothing, and report failure only through the
      // exception thrown for the status code.
      int ret = mService.loadEncryptedMainkey(type, plainMK, plainMKK);
      DeviceErrorHandler.throwException(ret);
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
  }

  /**
   * KEK加密的主密钥下载
   *
   * @param certificateType
   * @param algorithmType
   * @param enCapKeyIndex
   * @param enCapData
   * @param verify
   * @throws DeviceBaseException
   */
  public void loadKekEncryptedMainkey(byte certificateType, byte algorithmType, byte enCapKeyIndex, byte[] enCapData, byte[] verify) throws DeviceBaseException {
    try {
      int ret = mService.loadKekEncryptedMainKey(certificateType, algorithmType, enCapKeyIndex, enCapData, verify);
      DeviceErrorHandler.throwException(ret);
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
  }

  /**
   * 主密钥下载
   *
   * @param type
   * @param plainMMK
   * @param checkBK
   */
  public void loadMainkey(int type, byte[] plainMMK, byte[] checkBK) throws DeviceBaseException {
    try {
      int ret = mService.loadMainkey(type, plainMMK, checkBK);
      DeviceErrorHandler.throwException(ret);
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
  }

  /**
   * SM4 主密钥下载
   *
   * @param keyType
   * @param keyIndex
   * @param plainMMK
   * @param checkBK
   * @throws DeviceBaseException
   */
  public void loadSm4Mainkey(int keyType, int keyIndex, byte[] plainMMK, byte[] checkBK) throws DeviceBaseException {
    try {
      // Accepts only main key types 6 to 8, so passing a work key type such as 9 fails before the
      // service is called.
      if(keyType < MAINKEY_TYPE_SM4_PIK || keyType > MAINKEY_TYPE_SM4_TDK){
        throw new DeviceArgsException("SM4 MainKey type must be MAINKEY_TYPE_SM4_MAK,MAINKEY_TYPE_SM4_TDK or MAINKEY_TYPE_SM4_PIK");
      }
      int ret = mService.loadSm4Mainkey(keyType, keyIndex, plainMMK, checkBK);
      DeviceErrorHandler.throwException(ret);
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }

  }

  /**
   * SM4 工作密钥下载
   *
   * @param keyType
   * @param mkSKIndex
   * @param keyIndex
   * @param plainWK
   * @param checkWK
   */
  public void loadSm4WorkKey(int keyType, int mkSKIndex, int keyIndex, byte[] plainWK, byte[] checkWK) throws DeviceBaseException {
    // The check uses the SM4 work key range 9 to 11, e.g. WKEY_TYPE_SM4_MAK (10) passes and
    // MAINKEY_TYPE_SM4_MAK (7) is rejected.
    if(keyType < WKEY_TYPE_SM4_PIK || keyType > WKEY_TYPE_SM4_TDK){
      throw new DeviceArgsException("SM4 MainKey type must be MAINKEY_TYPE_SM4_MAK,MAINKEY_TYPE_SM4_TDK or MAINKEY_TYPE_SM4_PIK");
    }
    try {
      int ret = mService.loadSm4WorkKey(keyType, mkSKIndex, keyIndex, plainWK, checkWK);
      DeviceErrorHandler.throwException(ret);
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }

  }

  /**
   * 下载工作密钥
   *
   * @param type
   * @param mkSKIndex
   * @param keyIndex
   * @param keyData
   * @param checkValue
   */
  public void loadWorkKey(int type, int mkSKIndex, int keyIndex, byte[] keyData, byte[] checkValue) throws DeviceBaseException {
    // Only the non-SM4 work key types 1 to 3 are accepted here; SM4 work keys go through
    // loadSm4WorkKey.
    if (type < WKEY_TYPE_PIK || type > WKEY_TYPE_TDK) {
      throw new DeviceArgsException();
    }
    try {
      int ret = mService.loadWorkKey(type, mkSKIndex, keyIndex, keyData, checkValue);
      DeviceErrorHandler.throwException(ret);
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
  }

  @Override
  protected void onServiceStart(IBinder iBinder) {
    mService = IPinPad.Stub.asInterface(iBinder);
  }

  /**
   * 产测
   * @param index 产测项的索引
   * @param callBack 产测Callback
   */
  public void produceTest(byte index, final ProduceTestCallBack callBack) {
    try {
      // The stub passes each event straight to callBack without going through mHandler, so
      // production test callbacks run on the thread that delivers the binder call.
      mService.produceTest(index, new IProduceTestCallBack.Stub() {
        @Override
        public void excute(String result) {
          callBack.excute(result);
        }

        @Override
        public void onFailed(int errCode, String result) {
          callBack.onFailed(errCode, result);
        }

        @Override
        public void onSuccess() {
          callBack.onSuccess();
        }
      });
    } catch(RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
  }

  /**
   * pinpad透传指令
   *
   * @param cmd
   * @return
   */
  public byte[] sendCmd(byte[] cmd) throws DeviceBaseException {
    byte[] out = null;
    try {
      // The command bytes are passed through without framing, and the reply's data field is
      // returned as is.
      BinderRet ret = mService.sendCmd(cmd);
      DeviceErrorHandler.throwException(ret.getRet());
      out = ret.getData();
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
    return out;
  }

  /**
   * 软键盘高度设置
   *
   * @param height 虚拟键盘的高度
   */
  public void setPinpadHeight(int height) throws DeviceBaseException {
    try {
      // The service returns an int status, which goes straight to the error handler.
      DeviceErrorHandler.throwException(mService.setSoftPinPadHeight(height));
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
  }

  /**
   * The time value is passed through unchanged, and the service returns an int status.
   */
  public void setRTCTime(long time) throws DeviceBaseException {
    try {
      DeviceErrorHandler.throwException(mService.setRTCTime(time));
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
  }

  public void signed(PINSignCmd cmd) throws DeviceBaseException {
    try {
      // Forwards the signing command to the service's firmware sign check and only reports failure
      // through the status code.
      DeviceErrorHandler.throwException(mService.firmwareSignAuth(cmd));
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
  }

  /**
   * TEK下载密钥
   *
   * @param irkKeyIndex
   * @param masterKeyIndex
   * @param encTEK
   * @param parityTEK
   */
  public void tekDownload(byte irkKeyIndex, byte masterKeyIndex, byte[] encTEK, byte[] parityTEK) throws DeviceBaseException {
    try {
      // The key indexes and both arrays are forwarded unchanged; a nonzero status is left to
      // DeviceErrorHandler.
      DeviceErrorHandler.throwException(mService.tekDownload(irkKeyIndex, masterKeyIndex, encTEK, parityTEK));
    } catch (RemoteException e) {
      ThrowableExtension.printStackTrace(e);
    }
  }

  /**
   * Every method is called on the main thread through mHandler; onSuccess gets an empty array
   * instead of null, and onInputChanged reports the service's count of keys entered.
   */
  public interface GetPinListener {
    void onSuccess(byte[] pinBlock);

    void onFailed(int code, String msg);

    void onCancel();

    void onInputChanged(int count);
  }

  /**
   * Called directly from the binder stub, so code in these methods must not assume it runs on the
   * main thread.
   */
  public interface ProduceTestCallBack {
    void excute(String result);

    void onSuccess();

    void onFailed(int errCode, String result);
  }

}
