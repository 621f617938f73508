/*
 * Declares card kernel steps: pretreatment, start, kernel and completion processing, plus online
 * response input. Each step is fed a byte array and reports through ICCardKernelMsgReport, and
 * separate debit-and-credit and offline-auth steps follow the same pattern.
 */
package com.dralero.mid.inf;

public interface ICCardFinancialKernelCmdInf {

    byte[] readKernelData(byte[] data);

    void resetKernel(byte type);

    void rfPretreatmentProcess(byte[] data, ICCardKernelMsgReport iccardKernelMsgReport);

    void rfStartProcInf(byte[] data, ICCardKernelMsgReport iccardKernelMsgReport);

    void rfKernelProcInf(byte[] data, ICCardKernelMsgReport iccardKernelMsgReport);

    void inputOnlineRespDataInf(byte[] data, ICCardKernelMsgReport iccardKernelMsgReport);

    void rfCompleteProcInf(byte[] data, ICCardKernelMsgReport iccardKernelMsgReport);

    /**
     * The card reads here take a report object in addition to returning a byte array.
     */
    byte[] readCardLoadLog(byte cardType, byte logChoose, ICCardKernelMsgReport iccardKernelMsgReport);

    byte[] readCardOfflineBalance(byte cardType, ICCardKernelMsgReport iccardKernelMsgReport);

    byte[] readCardOfflineDoubleBalance(byte cardType, ICCardKernelMsgReport iccardKernelMsgReport);

    byte[] readCardLog(byte readLogModel,ICCardKernelMsgReport iccardKernelMsgReport);

    void eWalletTransferOperation(byte operType, ICCardKernelMsgReport iccardKernelMsgReport);


    void standardDebitAndCreditKernelProcInf(byte[] data, ICCardKernelMsgReport iCCardKernelMsgReport);

    void offlineAuthStartProcInf(byte[] data,  ICCardKernelMsgReport iCCardKernelMsgReport);

    void standardDebitAndCreditCompleteProcInf(byte[] data,  ICCardKernelMsgReport iCCardKernelMsgReport);

    void standardDebitAndCreditStartProcInf(byte[] data,  ICCardKernelMsgReport iCCardKernelMsgReport);


    void release();

    /**
     * Same shape as ICCardAppMsgReport but a separate type, so one object serving both interfaces
     * must implement each.
     */
    interface ICCardKernelMsgReport {
        void handleMessage(int msgType,byte[] data);
    }
}
