/*
 * Lists every call the SDK can make into the EMV core service: key and application tables,
 * terminal and transaction parameters, card detection, the Emv* transaction steps, and a separate
 * Picc/QPboc group. Most calls report through an int return value. Some return byte[], strings or
 * holder objects such as PosEmvParam, and a few fill PosByteArray out parameters. Stub is the base
 * the service extends. asInterface turns a binder into this interface only when the service object
 * lives in the same process.
 */
package com.pos.sdk.emvcore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.pos.sdk.utils.PosByteArray;

/**
 * The SDK's side of the binder contract with the terminal's EMV core service
 * ("com.pos.service.emvcore"): the calls PosEmvCoreManager makes.
 */
public interface IPosEmvCoreService extends IInterface {
    /**
     * CAPK, SM CAPK, revocation and exception-file entries are added as whole objects or byte
     * arrays. Only the CAPK, SM CAPK and application adds return a status; the revocation and
     * exception-file adds return nothing.
     */
    int EmvAddCapk(PosEmvCapk capk) throws RemoteException;
    void EmvAddCapkRevoc(PosEmvRevocList revocList) throws RemoteException;
    void EmvAddExceptionFile(byte[] data) throws RemoteException;
    int EmvAddSmCapk(PosEmvSmCapk capk) throws RemoteException;
    int EmvAddTermSptApp(PosEmvAppList appList) throws RemoteException;
    int EmvCardAuth() throws RemoteException;
    int EmvCheckException() throws RemoteException;
    int EmvCheckPinCnt() throws RemoteException;
    int EmvCheckTermSuptPrint() throws RemoteException;
    void EmvClearMagData(int track) throws RemoteException;
    int EmvCreateAppList(int slot) throws RemoteException;
    void EmvDelAllCapk() throws RemoteException;
    void EmvDelAllExceptionFile() throws RemoteException;
    int EmvDelAllTermSptApp() throws RemoteException;
    /**
     * Single CAPK and revocation entries are removed by key index plus RID. Exception-file entries
     * are removed by the same data bytes that added them.
     */
    void EmvDelCapk(byte keyIndex, byte[] rid) throws RemoteException;
    void EmvDelCapkRevoc(byte keyIndex, byte[] rid) throws RemoteException;
    void EmvDelExceptionFile(byte[] data) throws RemoteException;
    /**
     * The AID travels with an explicit aidLength, so the service is told how many bytes of aid
     * count.
     */
    int EmvDelTermSptApp(byte[] aid, int aidLength) throws RemoteException;
    int EmvDevDetect(int mode, int timeout) throws RemoteException;
    /**
     * Same as EmvDevDetect, with one extra string passed alongside mode and timeout.
     */
    int EmvDevDetectExt(int mode, int timeout, String extra) throws RemoteException;
    void EmvDevRelease() throws RemoteException;
    int EmvDoHolderVerify() throws RemoteException;
    /**
     * EmvEnvInit and EmvEnvRelease each carry a caller-supplied IBinder token across the call.
     */
    void EmvEnvInit(IBinder token) throws RemoteException;
    void EmvEnvRelease(IBinder token) throws RemoteException;
    int EmvGetAppListNum() throws RemoteException;
    String EmvGetAppName(int index) throws RemoteException;
    int EmvGetAppSelFlag() throws RemoteException;
    int EmvGetBatchCapture() throws RemoteException;
    String EmvGetCheckSum() throws RemoteException;
    /**
     * Takes a caller-supplied buffer rather than returning an array the way the DDOL, TDOL and TAC
     * getters do.
     */
    int EmvGetCvmList(byte[] buffer) throws RemoteException;
    int EmvGetDefaultDdol() throws RemoteException;
    byte[] EmvGetDefaultDdolValue() throws RemoteException;
    int EmvGetDefaultTdol() throws RemoteException;
    byte[] EmvGetDefaultTdolValue() throws RemoteException;
    int EmvGetEcBalance() throws RemoteException;
    int EmvGetEcBalanceLimit() throws RemoteException;
    PosEmvTmecParam EmvGetEcPara() throws RemoteException;
    int EmvGetExceptionFileCount() throws RemoteException;
    /**
     * The floor limit comes back as a long, but EmvSetFloorLimit takes an int.
     */
    long EmvGetFloorLimit() throws RemoteException;
    int EmvGetForceOnline() throws RemoteException;
    int EmvGetForcePrint() throws RemoteException;
    int EmvGetLanguage() throws RemoteException;
    int EmvGetMaxTargetPer() throws RemoteException;
    String EmvGetMerchantID() throws RemoteException;
    long EmvGetParamFileSize(int fileType) throws RemoteException;
    int EmvGetProcOpt() throws RemoteException;
    PosEmvQPbocParam EmvGetQPbocParam() throws RemoteException;
    PosEmvAppList[] EmvGetReadyAppList() throws RemoteException;
    byte[] EmvGetScriptResult() throws RemoteException;
    String EmvGetServerIp() throws RemoteException;
    String EmvGetServerPort() throws RemoteException;
    byte[] EmvGetSysTime() throws RemoteException;
    byte[] EmvGetTacDefault() throws RemoteException;
    byte[] EmvGetTacDenial() throws RemoteException;
    byte[] EmvGetTacOnline() throws RemoteException;
    int EmvGetTargetPer() throws RemoteException;
    PosTermInfo EmvGetTermInfo() throws RemoteException;
    PosEmvParam EmvGetTermPara() throws RemoteException;
    int EmvGetTermPinPassStatus() throws RemoteException;
    int EmvGetTermTransType() throws RemoteException;
    String EmvGetTerminalID() throws RemoteException;
    int EmvGetThreshold() throws RemoteException;
    /**
     * Tags are passed as int here, while loadRecordToTlv takes its tag as a String.
     */
    byte[] EmvGetTlvData(int tag) throws RemoteException;
    int EmvGetTransChannel() throws RemoteException;
    int EmvIfAdviceNeed() throws RemoteException;
    /**
     * Both amounts are passed as strings.
     */
    int EmvInputAmt(String amount, String otherAmount) throws RemoteException;
    /**
     * Each byte array travels with its own length, so the service uses only that many bytes of
     * respCode, authCode, issuerData and scriptData.
     */
    int EmvOnlineTrans(int onlineResult, byte[] respCode, byte[] authCode, int authCodeLength, byte[] issuerData, int issuerDataLength, byte[] scriptData, int scriptDataLength) throws RemoteException;
    int EmvPiccTermProc() throws RemoteException;
    int EmvPreProc(String param) throws RemoteException;
    int EmvProcRestric() throws RemoteException;
    String EmvReadCardLog(int index) throws RemoteException;
    int EmvReadEcBalance() throws RemoteException;
    byte[] EmvReadMagData(int track) throws RemoteException;
    int EmvReadRecordData() throws RemoteException;
    void EmvRiskManagement() throws RemoteException;
    int EmvSelectApp(int slot, int index) throws RemoteException;
    int EmvSelectAppForLog(int slot, int index, int logType) throws RemoteException;
    int EmvSetAppSelFlag(int value) throws RemoteException;
    int EmvSetBatchCapture(int value) throws RemoteException;
    void EmvSetCertVerifyResult(int value) throws RemoteException;
    int EmvSetDefaultDdol(int value) throws RemoteException;
    /**
     * The DDOL, TDOL and TAC setters take strings, while their getters return byte[].
     */
    int EmvSetDefaultDdolValue(String value) throws RemoteException;
    int EmvSetDefaultTdol(int value) throws RemoteException;
    int EmvSetDefaultTdolValue(String value) throws RemoteException;
    void EmvSetEcBalanceLimit(int value) throws RemoteException;
    void EmvSetEcPara(PosEmvTmecParam param) throws RemoteException;
    void EmvSetEncryPinResult(int value) throws RemoteException;
    void EmvSetFingerResult(int value) throws RemoteException;
    int EmvSetFloorLimit(int value) throws RemoteException;
    int EmvSetForceOnline(int value) throws RemoteException;
    void EmvSetForcePrint(int value) throws RemoteException;
    int EmvSetLanguage(int value) throws RemoteException;
    int EmvSetMaxTargetPer(int value) throws RemoteException;
    int EmvSetMerchantID(String merchantId) throws RemoteException;
    /**
     * The online PIN block is passed as raw bytes. The other verification outcomes are passed as
     * int values.
     */
    void EmvSetOnlinePinBlk(byte[] pinBlock) throws RemoteException;
    void EmvSetOnlinePinResult(int value) throws RemoteException;
    void EmvSetPlainVerifyResult(int value) throws RemoteException;
    int EmvSetQPbocParam(PosEmvQPbocParam param) throws RemoteException;
    void EmvSetServerIp(String serverIp) throws RemoteException;
    void EmvSetServerPort(String serverPort) throws RemoteException;
    int EmvSetSysTime(String time) throws RemoteException;
    int EmvSetTacDefault(String value) throws RemoteException;
    int EmvSetTacDenial(String value) throws RemoteException;
    int EmvSetTacOnline(String value) throws RemoteException;
    int EmvSetTargetPer(int value) throws RemoteException;
    void EmvSetTermFunc(int value) throws RemoteException;
    void EmvSetTermInfo(PosTermInfo termInfo) throws RemoteException;
    int EmvSetTermPara(PosEmvParam param) throws RemoteException;
    int EmvSetTermTransType(int value) throws RemoteException;
    int EmvSetTerminalID(String terminalId) throws RemoteException;
    int EmvSetThreshold(int value) throws RemoteException;
    void EmvSetTransChannel(int value) throws RemoteException;
    int EmvTermActAnalyse() throws RemoteException;
    int EmvTransProc() throws RemoteException;
    /**
     * Besides the int result, the service can hand back bytes in the buffer fields of both
     * PosByteArray arguments.
     */
    int EmvVerifyFinger(byte[] data, int length, PosByteArray firstOutput, PosByteArray secondOutput) throws RemoteException;
    int PiccDoGPOAfterFlashCard() throws RemoteException;
    int PiccSelectAppNoGPO(int index) throws RemoteException;
    int QPbocDoCvm() throws RemoteException;
    int QPbocFdda() throws RemoteException;
    int QPbocFlashCardReadLastRecord() throws RemoteException;
    int QPbocFlashCardReadPan() throws RemoteException;
    /**
     * The available offline spend amount comes back as a long.
     */
    long QPbocGetAvailableOffSpdAmt() throws RemoteException;
    byte[] QPbocGetTerminalTransAttr() throws RemoteException;
    int QPbocIfOffToOnline() throws RemoteException;
    String QPbocReadCardLog(int index) throws RemoteException;
    int QPbocReadPanByReadRecord() throws RemoteException;
    int QPbocReadRecordData() throws RemoteException;
    /**
     * The terminal transaction attributes are set and read back as raw bytes.
     */
    void QPbocSetTerminalTransAttr(byte[] attr) throws RemoteException;
    int QPbocTerminalProcess() throws RemoteException;
    int QPbocTrans() throws RemoteException;
    int loadRecordToTlv(byte[] record, int length, String tag) throws RemoteException;
    /**
     * Takes one listener. PosServiceManager reports no multi-user callback support for it.
     */
    void registerListener(IPosEmvCoreListener listener) throws RemoteException;

    /** Implemented by the terminal's service; DESCRIPTOR is the name the service is attached under. */
    abstract class Stub extends Binder implements IPosEmvCoreService {
        /**
         * The same string is used for attachInterface and queryLocalInterface, so the service and
         * asInterface must agree on it.
         */
        public static final String DESCRIPTOR = "com.pos.sdk.emvcore.IPosEmvCoreService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object registered in this process, null when there is none. */
        public static IPosEmvCoreService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            // A missing local interface, or an object of another type attached under DESCRIPTOR,
            // gives null instead of a ClassCastException. A binder from another process has no
            // local interface, so it also gives null.
            return iface instanceof IPosEmvCoreService ? (IPosEmvCoreService) iface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
