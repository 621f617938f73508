/*
 * Sends cardholder responses and configuration data into the EMV kernel over
 * IICCardLoadToKernelRequstCmd. Every method makes exactly one service call and passes the int
 * status to DeviceErrorHandler.throwException. A RemoteException is converted into a
 * DeviceBaseException holding the exception text. None of these calls registers a callback or
 * returns data, so the status is the only thing that comes back from them.
 */
package com.dralero.dev.emv;

import android.os.IBinder;
import android.os.RemoteException;

import com.dralero.dev.error.DeviceBaseException;
import com.dralero.dev.error.DeviceErrorHandler;

public class ICCardLoadToKernelRequstCmdManager {
    /**
     * Set once in the constructor and used by every method; the class holds no other state.
     */
    private IICCardLoadToKernelRequstCmd mService;

    public ICCardLoadToKernelRequstCmdManager(IBinder binder) {
        mService = IICCardLoadToKernelRequstCmd.Stub.asInterface(binder);
    }

    /**
     * 持卡人选择交易账户类型
     */
    public void accTypeSelectByUser(byte[] data) throws DeviceBaseException {
        try {
            // The status check is left entirely to DeviceErrorHandler; this wrapper never inspects
            // the code itself, unlike the read methods of ICCardFinancialKernelCmdManager, which
            // test for 0.
            int resp = mService.accTypeSelectByUser(data);
            DeviceErrorHandler.throwException(resp);
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
    }

    /**
     * 持卡人输入金额
     */
    public void amountByUser(byte[] data) throws DeviceBaseException {
        try {
            int resp = mService.amountByUser(data);
            DeviceErrorHandler.throwException(resp);
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
    }

    /**
     * 加载EMV 应用配置参数数据
     */
    public void appConfigData(byte[] data) throws DeviceBaseException {
        try {
            int resp = mService.appConfigData(data);
            DeviceErrorHandler.throwException(resp);
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
    }

    /**
     * 用户确认主账号
     */
    public void panInfoConfirm(byte bit) throws DeviceBaseException {
        // The confirmation is a single byte passed through unchanged; this class puts no rule on
        // its value.
        try {
            int resp = mService.panInfoConfirm(bit);
            DeviceErrorHandler.throwException(resp);
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
    }

    /**
     * 密码输入信息通知
     */
    public void pinByUser(byte[] data) throws DeviceBaseException {
        try {
            int resp = mService.pinByUser(data);
            DeviceErrorHandler.throwException(resp);
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
    }

    /**
     * EMV 应用选择结果处理
     */
    public void resultOfAIDSelect(byte[] data) throws DeviceBaseException {
        try {
            int resp = mService.resultOfAIDSelect(data);
            DeviceErrorHandler.throwException(resp);
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
    }

    /**
     * 电子现金提示信息发送
     */
    public void resultOfElectricCashTip(byte... bits) throws DeviceBaseException {
        try {
            // Varargs lets callers pass individual bytes, so resultOfElectricCashTip((byte) 1)
            // sends a one-byte array. Calling it with no arguments sends an empty array.
            int resp = mService.resultOfElectricCashTip(bits);
            DeviceErrorHandler.throwException(resp);
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
    }

    /**
     * 应用请求发卡行声音提示
     */
    public void resultOfIssuerVoiceReference(byte... bits) throws DeviceBaseException {
        try {
            // Same varargs handling as resultOfElectricCashTip: the bytes given are sent as one
            // array.
            int resp = mService.resultOfIssuerVoiceReference(bits);
            DeviceErrorHandler.throwException(resp);
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
    }

    /**
     * 信息读取情况判断
     */
    public void resultOfMessageExcute(byte bit) throws DeviceBaseException {
        try {
            int resp = mService.resultOfMessageExcute(bit);
            DeviceErrorHandler.throwException(resp);
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
    }

    /**
     * 持卡人认证结果
     */
    public void resultOfUserAuthentication(byte[] data) throws DeviceBaseException {
        try {
            int resp = mService.resultOfUserAuthentication(data);
            DeviceErrorHandler.throwException(resp);
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
    }

}
