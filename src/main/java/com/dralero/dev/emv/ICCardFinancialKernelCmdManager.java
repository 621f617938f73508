/*
 * Wraps a kernel-command binder so an EMV card transaction can be driven through plain Java calls.
 * Each method forwards its arguments over IICCardFinancialKernelCmd and passes the returned status
 * to DeviceErrorHandler.throwException, either directly or taken from a BinderRet. Any
 * RemoteException is rewrapped as a DeviceBaseException that carries only the exception's text.
 * Most commands also take an ICCardKernelMsgReport, which is wrapped in a fresh
 * ICCardKernelMsgReportProxy so the service can call back into the caller. Read commands return
 * their payload only when the status is 0.
 */
package com.dralero.dev.emv;

import android.os.IBinder;
import android.os.RemoteException;

import com.dralero.dev.base.BinderRet;
import com.dralero.dev.error.DeviceBaseException;
import com.dralero.dev.error.DeviceErrorHandler;

public class ICCardFinancialKernelCmdManager {

    /**
     * Set only in the constructor and shared by every command method; nothing in this class
     * replaces it later.
     */
    private IICCardFinancialKernelCmd mService;

    public ICCardFinancialKernelCmdManager(IBinder binder) {
        mService = IICCardFinancialKernelCmd.Stub.asInterface(binder);
    }

    /**
     * 传入联机授权响应数据
     *
     * @param data 联机授权响应数据
     */
    public void inputOnlineRespDataInf(byte[] data, ICCardKernelMsgReport msgReport) throws DeviceBaseException {
        try {
            // A new callback proxy is built on every call, so the service receives a distinct
            // binder per command even when the same listener is passed each time.
            int resp = mService.inputOnlineRespDataInf(data, new ICCardKernelMsgReportProxy(msgReport));
            // The int result is the service's status code, and DeviceErrorHandler decides from it
            // whether to raise a DeviceBaseException. That is why this method has no return value
            // to check.
            DeviceErrorHandler.throwException(resp);
        } catch (RemoteException e) {
            // Binder transport failures surface as the same exception type as status errors. Only
            // the toString() text is kept, not the original exception or its stack trace.
            throw new DeviceBaseException(e.toString());
        }
    }

    /**
     * 脱机认证开始指令
     */
    public void offlineAuthStartProcInf(byte[] data, ICCardKernelMsgReport msgReport) throws DeviceBaseException {
        try {
            int resp = mService.offlineAuthStartProcInf(data, new ICCardKernelMsgReportProxy(msgReport));
            DeviceErrorHandler.throwException(resp);
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
    }

    /**
     * 读取卡片圈存日志
     */
    public byte[] readCardLoadLog(byte type, byte index, ICCardKernelMsgReport msgReport)
            throws DeviceBaseException {
        // This stays null unless the service answers with code 0.
        byte[] data = null;
        try {
            // Unlike the void commands, read commands receive a BinderRet that holds both a status
            // and the card data.
            BinderRet ret = mService.readCardLoadLog(type, index, new ICCardKernelMsgReportProxy(msgReport));
            // Status 0 counts as success here and any other value goes to the error handler. For
            // example, a status of 5 never reaches getData.
            if (ret.getRet() == 0) {
                data = ret.getData();
            } else {
                // If throwException returns without throwing for this status, data is still null,
                // and null is what the caller receives.
                DeviceErrorHandler.throwException(ret.getRet());
            }
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
        return data;
    }

    /**
     * Uses the same status-then-data pattern as readCardLoadLog, with the log chosen by a single
     * byte argument.
     */
    public byte[] readCardLog(byte bit, ICCardKernelMsgReport msgReport) throws DeviceBaseException {
        byte[] data = null;
        try {
            BinderRet ret = mService.readCardLog(bit, new ICCardKernelMsgReportProxy(msgReport));
            if (ret.getRet() == 0) {
                data = ret.getData();
            } else {
                DeviceErrorHandler.throwException(ret.getRet());
            }
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
        return data;
    }

    /**
     * 读取电子现金余额
     */
    public byte[] readCardOfflineBalance(byte bit, ICCardKernelMsgReport msgReport) throws DeviceBaseException {
        byte[] data = null;
        try {
            BinderRet ret = mService.readCardOfflineBalance(bit, new ICCardKernelMsgReportProxy(msgReport));
            if (ret.getRet() == 0) {
                data = ret.getData();
            } else {
                DeviceErrorHandler.throwException(ret.getRet());
            }
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
        return data;
    }

    /**
     * 读取电子现金的双余额
     */
    public byte[] readCardOfflineDoubleBalance(byte type, ICCardKernelMsgReport msgReport) throws DeviceBaseException {
        byte[] data = null;
        try {
            BinderRet ret = mService.readCardOfflineDoubleBalance(type, new ICCardKernelMsgReportProxy(msgReport));
            if (ret.getRet() == 0) {
                data = ret.getData();
            } else {
                DeviceErrorHandler.throwException(ret.getRet());
            }
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
        return data;
    }

    /**
     * 读取内核数据
     */
    public byte[] readKernelData(byte[] bit) throws DeviceBaseException {
        byte[] data = null;
        try {
            // Kernel data reads register no callback; the byte array is sent unchanged, and data
            // comes back only on status 0.
            BinderRet ret = mService.readKernelData(bit);
            if (ret.getRet() == 0) {
                data = ret.getData();
            } else {
                DeviceErrorHandler.throwException(ret.getRet());
            }
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
        return data;
    }

    /**
     * 按类型复位内核
     */
    public void resetKernel(byte type) throws DeviceBaseException {
        try {
            // No listener is passed for a reset, so this call cannot receive kernel messages
            // through a report proxy.
            int resp = mService.resetKernel(type);
            DeviceErrorHandler.throwException(resp);
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
    }

    /**
     * 闪付最终处理信息
     */
    public void rfCompleteProcInf(byte[] data, ICCardKernelMsgReport msgReport) throws DeviceBaseException {
        try {
            int resp = mService.rfCompleteProcInf(data, new ICCardKernelMsgReportProxy(msgReport));
            DeviceErrorHandler.throwException(resp);
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
    }

    /**
     * 闪付内核执行信息
     */
    public void rfKernelProcInf(byte[] data, ICCardKernelMsgReport msgReport) throws DeviceBaseException {
        try {
            int resp = mService.rfKernelProcInf(data, new ICCardKernelMsgReportProxy(msgReport));
            DeviceErrorHandler.throwException(resp);
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
    }

    /**
     * 传入闪付预处理信息
     */
    public void rfPretreatmentProcess(byte[] data, ICCardKernelMsgReport msgReport) throws DeviceBaseException {
        try {
            // The contactless flow is split across pretreatment, start, kernel-execution and
            // completion calls. This wrapper enforces no order between them, leaving the
            // sequencing to the caller and the service.
            int resp = mService.rfPretreatmentProcess(data, new ICCardKernelMsgReportProxy(msgReport));
            DeviceErrorHandler.throwException(resp);
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
    }

    /**
     * 闪付启动指令
     */
    public void rfStartProcInf(byte[] data, ICCardKernelMsgReport msgReport) throws DeviceBaseException {
        try {
            int resp = mService.rfStartProcInf(data, new ICCardKernelMsgReportProxy(msgReport));
            DeviceErrorHandler.throwException(resp);
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
    }

    /**
     * 接触式标准借记/贷记最终处理信息
     */
    public void standardDebitAndCreditCompleteProcInf(byte[] data, ICCardKernelMsgReport msgReport) throws DeviceBaseException {
        try {
            // The contact debit/credit flow likewise has separate start, execution and completion
            // calls, and no order between them is checked here.
            int resp = mService.standardDebitAndCreditCompleteProcInf(data, new ICCardKernelMsgReportProxy(msgReport));
            DeviceErrorHandler.throwException(resp);
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
    }

    /**
     * 标准借记/贷记执行信息
     */
    public void standardDebitAndCreditKernelProcInf(byte[] data, ICCardKernelMsgReport msgReport) throws DeviceBaseException {
        try {
            int resp = mService.standardDebitAndCreditKernelProcInf(data, new ICCardKernelMsgReportProxy(msgReport));
            DeviceErrorHandler.throwException(resp);
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
    }

    /**
     * 标准借记/贷记启动指令
     */
    public void standardDebitAndCreditStartProcInf(byte[] data, ICCardKernelMsgReport msgReport) throws DeviceBaseException {
        try {
            int resp = mService.standardDebitAndCreditStartProcInf(data, new ICCardKernelMsgReportProxy(msgReport));
            DeviceErrorHandler.throwException(resp);
        } catch (RemoteException e) {
            throw new DeviceBaseException(e.toString());
        }
    }

    /**
     * Binder stub that receives handleMessage calls from the kernel service and forwards them
     * unchanged to the plain Java listener. Callers can therefore implement ICCardKernelMsgReport
     * without touching binder types.
     */
    public static class ICCardKernelMsgReportProxy extends IICCardKernelMsgReport.Stub {

        /**
         * Fixed at construction; every incoming message for this proxy goes to this one listener.
         */
        private ICCardKernelMsgReport mReport;

        public ICCardKernelMsgReportProxy(ICCardKernelMsgReport report) {
            this.mReport = report;
        }

        @Override
        public void handleMessage(int type, byte[] data) {
            // When the service is in another process, this runs on a binder thread rather than the
            // thread that issued the command, so the listener must tolerate being called from
            // there.
            mReport.handleMessage(type, data);
        }

    }

    /**
     * 内核回调处理
     */
    public interface ICCardKernelMsgReport {
        /**
         * Implemented by callers; it receives each message type and raw payload exactly as the
         * proxy was given them.
         */
        void handleMessage(int type, byte[] data);
    }
}
