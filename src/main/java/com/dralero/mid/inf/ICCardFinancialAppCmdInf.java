/*
 * Declares a financial card application's commands. Long-running ones such as checkCard, online,
 * print and abortKernel take an ICCardAppMsgReport and return nothing, so their outcome reaches
 * the caller only through handleMessage. Parameter updates return an int and reads return byte
 * arrays.
 */
package com.dralero.mid.inf;

public interface ICCardFinancialAppCmdInf {

    void ymodemPramasDownload(ICCardAppMsgReport iccardAppMsgReport);

    int updateCAPKParams(byte type, byte[] data);

    int updateAIDParams(byte type, byte[] data);


    byte[] aidParamRead(byte[] data);

    byte[] caPublicKeyParamRead(byte[] data);


    void checkCard(byte checkCardType, byte checkCardMode, ICCardAppMsgReport iccardAppMsgReport);

    void cancelCheck(byte type, ICCardAppMsgReport iccardAppMsgReport);

    void cancelCheckCard();

    byte[] onlinePackage(byte[] data);

    void online(byte sedType, byte sendMode, byte[] data, ICCardAppMsgReport iccardAppMsgReport);

    void clearBatchSent();


    void print(byte[] data, ICCardAppMsgReport iccardAppMsgReport);


    void abortKernel(byte type, ICCardAppMsgReport iccardAppMsgReport);

    byte paramsGetting(byte code);

    byte[] buildPrinterData(byte[] data);

    void clearTransData();

    byte[] collectBatchSent();

    void saveTxnLog(byte[] data);

    byte[] paramsSettings(byte settingsMode,byte type);

    void updatePublicKey(byte[] keyData);

    void comTest();

    void formartCoreSystem();

    byte[] readStorageInfo();

    
    void release();

    /**
     * Single callback carrying a message type number with its byte payload; as a nested interface
     * it is implicitly static.
     */
    interface ICCardAppMsgReport {
        void handleMessage(int msgType,byte[] data);
    }
}
