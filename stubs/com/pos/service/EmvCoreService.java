// Stand-in for the terminal's EMV core service ("com.pos.service.emvcore"), the EMV kernel of the
// POS terminal stand-in. It is no certified kernel: it keeps the terminal parameters it is given
// (getters return what was set; the SDK's parameter holders carry no fields here, so CAPKs and
// terminal applications are only counted) and runs a plain transaction on the card the run inserted
// (PosTerminal): the PSE/PPSE directory gives the application list, SELECT and READ RECORD (SFI 1
// to 10) fill the TLV data, then restrictions (expiry, effective date), cardholder verification
// (online PIN when a PIN block was set, else no CVM), risk (floor limit, exception file, forced
// online) and action analysis (TVR against the TACs: 2 decline, 1 online, 0 approve) set TVR 95,
// CVM results 9F34 and CID 9F27. Offline data authentication is not performed (TVR bit set).
// Detection answers at once through the listener: the card, or an error when none fits.
package com.pos.service;

import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.emvcore.IPosEmvCoreListener;
import com.pos.sdk.emvcore.IPosEmvCoreService;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosEmvQPbocParam;
import com.pos.sdk.emvcore.PosEmvRevocList;
import com.pos.sdk.emvcore.PosEmvSmCapk;
import com.pos.sdk.emvcore.PosEmvTmecParam;
import com.pos.sdk.emvcore.PosTermInfo;
import com.pos.sdk.utils.PosByteArray;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps every terminal setting in one name-keyed map and the current transaction's card and
 * terminal data in a TLV map keyed by tag. The TLV map is emptied by EmvEnvInit, EmvEnvRelease and
 * EmvPreProc, so callers run EmvPreProc and EmvInputAmt before the card steps: building the
 * application list, selecting an application, reading records, then restrictions, verification,
 * risk and action analysis. EmvTransProc and QPbocTrans run that chain themselves, and QPbocTrans
 * skips restrictions and cardholder verification. Each step reads the tags left by the earlier
 * ones, for example the PAN 5A for the exception-file check and the amount 9F02 for the floor
 * limit.
 */
public class EmvCoreService extends IPosEmvCoreService.Stub {
    private static final int DEVICC = 1, DEVMAG = 2, DEVPICC = 4;
    private static final int APPROVE = 0, ONLINE = 1, DECLINE = 2;

    private final PosTerminal terminal;
    private final Map<String, Object> params = new HashMap<String, Object>();
    private final Set<String> exceptionFile = new LinkedHashSet<String>();
    private final Map<Integer, byte[]> tlv = new HashMap<Integer, byte[]>();
    /** Candidate applications from the card's directory: {AID, label}. */
    private final List<byte[][]> apps = new ArrayList<byte[][]>();
    private int capks, termApps;
    private IPosEmvCoreListener listener;

    EmvCoreService(PosTerminal terminal) {
        this.terminal = terminal;
    }

    @Override
    public void registerListener(IPosEmvCoreListener listener) {
        this.listener = listener;
    }

    // Parameters

    private int set(String name, Object value) {
        params.put(name, value);
        return 0;
    }

    private int geti(String name) {
        Object value = params.get(name);
        return value instanceof Integer ? (Integer) value : 0;
    }

    private String gets(String name) {
        return (String) params.get(name);
    }

    private byte[] getb(String name) {
        String value = gets(name);
        return value == null ? null : PosCard.unhex(value);
    }

    @Override public int EmvAddCapk(PosEmvCapk capk) { capks++; return 0; }
    @Override public void EmvAddCapkRevoc(PosEmvRevocList revocList) { }
    @Override public int EmvAddSmCapk(PosEmvSmCapk capk) { capks++; return 0; }
    @Override public void EmvDelAllCapk() { capks = 0; }
    @Override public void EmvDelCapk(byte keyIndex, byte[] rid) { }
    @Override public void EmvDelCapkRevoc(byte keyIndex, byte[] rid) { }
    @Override public int EmvAddTermSptApp(PosEmvAppList appList) { termApps++; return 0; }
    @Override public int EmvDelAllTermSptApp() { termApps = 0; return 0; }
    @Override public int EmvDelTermSptApp(byte[] aid, int aidLength) { return -1; }

    /** An exception-file entry is a PAN (BCD, as tag 5A). */
    @Override public void EmvAddExceptionFile(byte[] data) { exceptionFile.add(PosCard.hex(data)); }
    @Override public void EmvDelExceptionFile(byte[] data) { exceptionFile.remove(PosCard.hex(data)); }
    @Override public void EmvDelAllExceptionFile() { exceptionFile.clear(); }
    @Override public int EmvGetExceptionFileCount() { return exceptionFile.size(); }

    @Override
    public int EmvCheckException() {
        byte[] pan = tlv.get(0x5A);
        return pan != null && exceptionFile.contains(PosCard.hex(pan)) ? 1 : 0;
    }

    @Override public int EmvSetAppSelFlag(int value) { return set("appSelFlag", value); }
    @Override public int EmvGetAppSelFlag() { return geti("appSelFlag"); }
    @Override public int EmvSetBatchCapture(int value) { return set("batchCapture", value); }
    @Override public int EmvGetBatchCapture() { return geti("batchCapture"); }
    @Override public int EmvSetDefaultDdol(int value) { return set("ddol", value); }
    @Override public int EmvGetDefaultDdol() { return geti("ddol"); }
    @Override public int EmvSetDefaultDdolValue(String value) { return set("ddolValue", value); }
    @Override public byte[] EmvGetDefaultDdolValue() { return getb("ddolValue"); }
    @Override public int EmvSetDefaultTdol(int value) { return set("tdol", value); }
    @Override public int EmvGetDefaultTdol() { return geti("tdol"); }
    @Override public int EmvSetDefaultTdolValue(String value) { return set("tdolValue", value); }
    @Override public byte[] EmvGetDefaultTdolValue() { return getb("tdolValue"); }
    @Override public void EmvSetEcBalanceLimit(int value) { set("ecBalanceLimit", value); }
    @Override public int EmvGetEcBalanceLimit() { return geti("ecBalanceLimit"); }
    @Override public void EmvSetEcPara(PosEmvTmecParam param) { set("ecPara", param); }
    @Override public PosEmvTmecParam EmvGetEcPara() { return (PosEmvTmecParam) params.get("ecPara"); }
    @Override public int EmvSetFloorLimit(int value) { return set("floorLimit", value); }
    @Override public long EmvGetFloorLimit() { return geti("floorLimit"); }
    @Override public int EmvSetForceOnline(int value) { return set("forceOnline", value); }
    @Override public int EmvGetForceOnline() { return geti("forceOnline"); }
    @Override public void EmvSetForcePrint(int value) { set("forcePrint", value); }
    @Override public int EmvGetForcePrint() { return geti("forcePrint"); }
    @Override public int EmvCheckTermSuptPrint() { return geti("forcePrint"); }
    @Override public int EmvSetLanguage(int value) { return set("language", value); }
    @Override public int EmvGetLanguage() { return geti("language"); }
    @Override public int EmvSetMaxTargetPer(int value) { return set("maxTargetPer", value); }
    @Override public int EmvGetMaxTargetPer() { return geti("maxTargetPer"); }
    @Override public int EmvSetTargetPer(int value) { return set("targetPer", value); }
    @Override public int EmvGetTargetPer() { return geti("targetPer"); }
    @Override public int EmvSetThreshold(int value) { return set("threshold", value); }
    @Override public int EmvGetThreshold() { return geti("threshold"); }
    @Override public int EmvSetMerchantID(String merchantId) { return set("merchantId", merchantId); }
    @Override public String EmvGetMerchantID() { return gets("merchantId"); }
    @Override public int EmvSetTerminalID(String terminalId) { return set("terminalId", terminalId); }
    @Override public String EmvGetTerminalID() { return gets("terminalId"); }
    @Override public void EmvSetServerIp(String serverIp) { set("serverIp", serverIp); }
    @Override public String EmvGetServerIp() { return gets("serverIp"); }
    @Override public void EmvSetServerPort(String serverPort) { set("serverPort", serverPort); }
    @Override public String EmvGetServerPort() { return gets("serverPort"); }
    @Override public int EmvSetSysTime(String time) { return set("sysTime", time); }
    @Override public int EmvSetTacDefault(String value) { return set("tacDefault", value); }
    @Override public byte[] EmvGetTacDefault() { return getb("tacDefault"); }
    @Override public int EmvSetTacDenial(String value) { return set("tacDenial", value); }
    @Override public byte[] EmvGetTacDenial() { return getb("tacDenial"); }
    @Override public int EmvSetTacOnline(String value) { return set("tacOnline", value); }
    @Override public byte[] EmvGetTacOnline() { return getb("tacOnline"); }
    @Override public void EmvSetTermFunc(int value) { set("termFunc", value); }
    @Override public void EmvSetTermInfo(PosTermInfo termInfo) { set("termInfo", termInfo); }
    @Override public PosTermInfo EmvGetTermInfo() { return (PosTermInfo) params.get("termInfo"); }
    @Override public int EmvSetTermPara(PosEmvParam param) { return set("termPara", param); }
    @Override public PosEmvParam EmvGetTermPara() { return (PosEmvParam) params.get("termPara"); }
    @Override public int EmvSetQPbocParam(PosEmvQPbocParam param) { return set("qpbocParam", param); }
    @Override public PosEmvQPbocParam EmvGetQPbocParam() { return (PosEmvQPbocParam) params.get("qpbocParam"); }
    @Override public int EmvSetTermTransType(int value) { return set("transType", value); }
    @Override public int EmvGetTermTransType() { return geti("transType"); }
    @Override public void EmvSetTransChannel(int value) { set("transChannel", value); }
    @Override public int EmvGetTransChannel() { return geti("transChannel"); }
    @Override public void QPbocSetTerminalTransAttr(byte[] attr) { set("ttq", PosCard.hex(attr)); }
    @Override public byte[] QPbocGetTerminalTransAttr() { return getb("ttq"); }
    @Override public void EmvSetCertVerifyResult(int value) { set("certVerifyResult", value); }
    @Override public void EmvSetEncryPinResult(int value) { set("encryPinResult", value); }
    @Override public void EmvSetFingerResult(int value) { set("fingerResult", value); }
    @Override public void EmvSetOnlinePinResult(int value) { set("onlinePinResult", value); }
    @Override public void EmvSetPlainVerifyResult(int value) { set("plainVerifyResult", value); }
    @Override public void EmvSetOnlinePinBlk(byte[] pinBlock) { set("onlinePinBlock", PosCard.hex(pinBlock)); }
    @Override public int EmvGetTermPinPassStatus() { return geti("onlinePinResult"); }
    @Override public int EmvGetProcOpt() { return tlv.containsKey(0x82) ? 0 : -1; }
    @Override public int EmvIfAdviceNeed() { return 0; }
    @Override public long EmvGetParamFileSize(int fileType) { return params.toString().length(); }
    @Override public String EmvGetCheckSum() { return Integer.toHexString(params.toString().hashCode()); }

    @Override
    public byte[] EmvGetSysTime() {
        String time = gets("sysTime");
        return time != null ? time.getBytes(StandardCharsets.US_ASCII)
                : new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()).getBytes(StandardCharsets.US_ASCII);
    }

    // Detection

    @Override
    public int EmvDevDetect(int mode, int timeout) throws RemoteException {
        PosCard card = terminal.inserted;
        int device = card == null ? 0
                : card.category == PosCard.ICC ? DEVICC : card.category == PosCard.PICC ? DEVPICC
                : card.category == PosCard.MAG ? DEVMAG : 0;
        if (listener == null) {
            return -1;
        }
        if ((device & mode) == 0) {
            listener.onError(mode, 1);
        } else {
            card.reset();
            listener.onCardDetected(device);
        }
        return 0;
    }

    @Override
    public int EmvDevDetectExt(int mode, int timeout, String extra) throws RemoteException {
        return EmvDevDetect(mode, timeout);
    }

    @Override
    public void EmvDevRelease() {
        if (terminal.inserted != null) {
            terminal.inserted.reset();
        }
    }

    @Override
    public byte[] EmvReadMagData(int track) {
        PosCard card = terminal.inserted;
        String data = card == null || track < 1 || track > 3 ? null : card.tracks[track - 1];
        return data == null ? null : data.getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public void EmvClearMagData(int track) {
        if (terminal.inserted != null && track >= 1 && track <= 3) {
            terminal.inserted.tracks[track - 1] = null;
        }
    }

    // The transaction

    @Override
    public void EmvEnvInit(IBinder token) {
        tlv.clear();
        apps.clear();
    }

    @Override
    public void EmvEnvRelease(IBinder token) {
        EmvEnvInit(token);
    }

    /** Starts a transaction: today's date and time, the transaction type, a new unpredictable number. */
    @Override
    public int EmvPreProc(String param) {
        tlv.clear();
        String now = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
        tlv.put(0x9A, PosCard.unhex(now.substring(0, 6)));
        tlv.put(0x9F21, PosCard.unhex(now.substring(6)));
        tlv.put(0x9C, new byte[]{(byte) geti("transType")});
        tlv.put(0x9F37, PosCard.unhex(String.format("%08X", new java.util.Random().nextInt())));
        tlv.put(0x95, new byte[5]);
        tlv.put(0x9B, new byte[2]);
        return 0;
    }

    /** Amounts in minor units, as digits. */
    @Override
    public int EmvInputAmt(String amount, String otherAmount) {
        if (amount == null || !amount.matches("\\d{1,12}")
                || (otherAmount != null && !otherAmount.isEmpty() && !otherAmount.matches("\\d{1,12}"))) {
            return -1;
        }
        tlv.put(0x9F02, PosCard.unhex(String.format("%12s", amount).replace(' ', '0')));
        String other = otherAmount == null || otherAmount.isEmpty() ? "0" : otherAmount;
        tlv.put(0x9F03, PosCard.unhex(String.format("%12s", other).replace(' ', '0')));
        return 0;
    }

    private byte[] transmit(String apdu) {
        PosCard card = terminal.inserted;
        return card == null ? PosCard.unhex("6F00") : card.transmit(PosCard.unhex(apdu));
    }

    private static boolean ok(byte[] answer) {
        return answer.length >= 2 && answer[answer.length - 2] == (byte) 0x90 && answer[answer.length - 1] == 0;
    }

    private static byte[] data(byte[] answer) {
        return java.util.Arrays.copyOf(answer, answer.length - 2);
    }

    private static String select(byte[] name) {
        return String.format("00A40400%02X", name.length) + PosCard.hex(name) + "00";
    }

    /** Reads the card's directory: PSE records for a contact card, the PPSE FCI for a contactless one. */
    @Override
    public int EmvCreateAppList(int slot) {
        apps.clear();
        PosCard card = terminal.inserted;
        boolean contactless = card != null && card.category == PosCard.PICC;
        byte[] fci = transmit(select((contactless ? "2PAY.SYS.DDF01" : "1PAY.SYS.DDF01").getBytes(StandardCharsets.US_ASCII)));
        if (!ok(fci)) {
            return -1;
        }
        List<byte[]> entries = new ArrayList<byte[]>();
        if (contactless) {
            entries.add(data(fci));
        } else {
            byte[] sfi = PosCard.parse(data(fci), new HashMap<Integer, byte[]>()).get(0x88);
            for (int record = 1; sfi != null; record++) {
                byte[] answer = transmit(String.format("00B2%02X%02X00", record, sfi[0] << 3 | 4));
                if (!ok(answer)) {
                    break;
                }
                entries.add(data(answer));
            }
        }
        for (byte[] entry : entries) {
            collectApps(entry);
        }
        return apps.isEmpty() ? -1 : 0;
    }

    /** Adds the application templates (61) found in constructed objects of data. */
    private void collectApps(byte[] data) {
        PosCard.walk(data, (tag, value) -> {
            if (tag == 0x61) {
                Map<Integer, byte[]> app = PosCard.parse(value, new HashMap<Integer, byte[]>());
                if (app.get(0x4F) != null) {
                    apps.add(new byte[][]{app.get(0x4F), app.containsKey(0x50) ? app.get(0x50) : app.get(0x4F)});
                }
            } else if (((tag >> 8 == 0 ? tag : tag >> 8) & 0x20) != 0) {
                collectApps(value);
            }
        });
    }

    @Override public int EmvGetAppListNum() { return apps.size(); }

    @Override
    public String EmvGetAppName(int index) {
        return index >= 0 && index < apps.size() ? new String(apps.get(index)[1], StandardCharsets.UTF_8) : null;
    }

    @Override
    public PosEmvAppList[] EmvGetReadyAppList() {
        PosEmvAppList[] list = new PosEmvAppList[apps.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = new PosEmvAppList();
        }
        return list;
    }

    @Override
    public int EmvSelectApp(int slot, int index) {
        if (index < 0 || index >= apps.size()) {
            return -1;
        }
        byte[] answer = transmit(select(apps.get(index)[0]));
        if (!ok(answer)) {
            return -1;
        }
        PosCard.parse(data(answer), tlv);
        tlv.put(0x4F, apps.get(index)[0]);
        tlv.put(0x9F06, apps.get(index)[0]);
        return 0;
    }

    @Override
    public int EmvSelectAppForLog(int slot, int index, int logType) {
        return EmvSelectApp(slot, index);
    }

    /** Reads every record of SFI 1 to 10 of the selected application into the TLV data. */
    @Override
    public int EmvReadRecordData() {
        int read = 0;
        for (int sfi = 1; sfi <= 10; sfi++) {
            for (int record = 1; ; record++) {
                byte[] answer = transmit(String.format("00B2%02X%02X00", record, sfi << 3 | 4));
                if (!ok(answer)) {
                    break;
                }
                PosCard.parse(data(answer), tlv);
                read++;
            }
        }
        return read > 0 && tlv.containsKey(0x5A) ? 0 : -1;
    }

    private void tvr(int index, int bit) {
        tvr()[index] |= bit;
    }

    private byte[] tvr() {
        return tlv.computeIfAbsent(0x95, tag -> new byte[5]);
    }

    @Override
    public int EmvCardAuth() {
        tvr(0, 0x80);
        return 0;
    }

    @Override
    public int EmvProcRestric() {
        String today = new SimpleDateFormat("yyMMdd", Locale.US).format(new Date());
        byte[] expiry = tlv.get(0x5F24);
        byte[] effective = tlv.get(0x5F25);
        if (expiry != null && PosCard.hex(expiry).compareTo(today) < 0) {
            tvr(1, 0x40);
        }
        if (effective != null && PosCard.hex(effective).compareTo(today) > 0) {
            tvr(1, 0x20);
        }
        return 0;
    }

    @Override
    public int EmvDoHolderVerify() {
        tlv.put(0x9F34, PosCard.unhex(params.containsKey("onlinePinBlock") ? "020000" : "1F0302"));
        return 0;
    }

    @Override
    public int EmvCheckPinCnt() {
        byte[] answer = transmit("80CA9F1700");
        byte[] count = ok(answer) ? PosCard.parse(data(answer), new HashMap<Integer, byte[]>()).get(0x9F17) : null;
        return count == null ? -1 : count[0] & 0xFF;
    }

    @Override
    public void EmvRiskManagement() {
        byte[] amount = tlv.get(0x9F02);
        if (amount != null && Long.parseLong(PosCard.hex(amount)) >= geti("floorLimit")) {
            tvr(3, 0x80);
        }
        if (EmvCheckException() == 1) {
            tvr(0, 0x10);
        }
        if (geti("forceOnline") != 0) {
            tvr(3, 0x08);
        }
    }

    /** 2 decline (AAC), 1 go online (ARQC), 0 approve offline (TC). */
    @Override
    public int EmvTermActAnalyse() {
        // Only the terminal action codes are compared with the TVR, and the default code is never
        // read. An EMV kernel also combines the card's issuer action codes (9F0D to 9F0F) with the
        // terminal codes, and uses the default codes when it cannot go online.
        int decision = matches("tacDenial") ? DECLINE : matches("tacOnline") ? ONLINE : APPROVE;
        tlv.put(0x9F27, new byte[]{(byte) (decision == DECLINE ? 0x00 : decision == ONLINE ? 0x80 : 0x40)});
        return decision;
    }

    private boolean matches(String tac) {
        byte[] action = getb(tac);
        byte[] tvr = tvr();
        for (int i = 0; action != null && i < Math.min(action.length, tvr.length); i++) {
            if ((action[i] & tvr[i]) != 0) {
                return true;
            }
        }
        return false;
    }

    /** The host's answer: approved (0) when the link worked (onlineResult 0) and the code is "00". */
    @Override
    public int EmvOnlineTrans(int onlineResult, byte[] respCode, byte[] authCode, int authCodeLength, byte[] issuerData,
            int issuerDataLength, byte[] scriptData, int scriptDataLength) {
        // The card is never called here: no second GENERATE AC and no EXTERNAL AUTHENTICATE is
        // sent, scriptData is ignored, and the outcome rests only on onlineResult and the response
        // code. In an EMV kernel the card's second cryptogram decides the outcome, and issuer
        // scripts are sent to the card.
        if (respCode != null) {
            tlv.put(0x8A, respCode.clone());
        }
        if (authCode != null && authCodeLength > 0) {
            tlv.put(0x89, java.util.Arrays.copyOf(authCode, authCodeLength));
        }
        if (issuerData != null && issuerDataLength > 0) {
            tlv.put(0x91, java.util.Arrays.copyOf(issuerData, issuerDataLength));
        }
        boolean approved = onlineResult == 0 && respCode != null && new String(respCode, StandardCharsets.US_ASCII).equals("00");
        tlv.put(0x9F27, new byte[]{(byte) (approved ? 0x40 : 0x00)});
        return approved ? 0 : DECLINE;
    }

    @Override
    public byte[] EmvGetScriptResult() {
        return tlv.get(0xDF31);
    }

    @Override
    public byte[] EmvGetTlvData(int tag) {
        return tlv.get(tag);
    }

    @Override
    public int loadRecordToTlv(byte[] record, int length, String tag) {
        PosCard.parse(java.util.Arrays.copyOf(record, length), tlv);
        return tag == null || tlv.containsKey(Integer.parseInt(tag, 16)) ? 0 : -1;
    }

    @Override
    public int EmvGetCvmList(byte[] buffer) {
        byte[] cvm = tlv.get(0x8E);
        if (cvm == null) {
            return -1;
        }
        System.arraycopy(cvm, 0, buffer, 0, Math.min(cvm.length, buffer.length));
        return cvm.length;
    }

    /** The whole flow on the first application; returns the action analysis' decision. */
    @Override
    public int EmvTransProc() {
        if (EmvCreateAppList(0) != 0 || EmvSelectApp(0, 0) != 0 || EmvReadRecordData() != 0) {
            return -1;
        }
        EmvCardAuth();
        EmvProcRestric();
        EmvDoHolderVerify();
        EmvRiskManagement();
        return EmvTermActAnalyse();
    }

    @Override
    public int EmvReadEcBalance() {
        byte[] answer = transmit("80CA9F7900");
        byte[] balance = ok(answer) ? PosCard.parse(data(answer), new HashMap<Integer, byte[]>()).get(0x9F79) : null;
        if (balance == null) {
            return -1;
        }
        tlv.put(0x9F79, balance);
        return 0;
    }

    @Override
    public int EmvGetEcBalance() {
        byte[] balance = tlv.get(0x9F79);
        return balance == null ? -1 : Integer.parseInt(PosCard.hex(balance));
    }

    @Override
    public String EmvReadCardLog(int index) {
        return null;
    }

    @Override
    public int EmvVerifyFinger(byte[] data, int length, PosByteArray firstOutput, PosByteArray secondOutput) {
        return -1;
    }

    // qPBOC (contactless): the same steps on the PPSE's first application.

    @Override public int EmvPiccTermProc() { return QPbocTrans(); }
    @Override public int PiccDoGPOAfterFlashCard() { return EmvReadRecordData(); }
    @Override public int PiccSelectAppNoGPO(int index) { return EmvSelectApp(0, index); }
    @Override public int QPbocReadRecordData() { return EmvReadRecordData(); }
    @Override public int QPbocReadPanByReadRecord() { return EmvReadRecordData(); }
    @Override public int QPbocFlashCardReadPan() { return EmvReadRecordData(); }
    @Override public int QPbocFlashCardReadLastRecord() { return EmvReadRecordData(); }
    @Override public int QPbocDoCvm() { return EmvDoHolderVerify(); }
    @Override public int QPbocFdda() { return EmvCardAuth(); }
    @Override public int QPbocTerminalProcess() { EmvRiskManagement(); return 0; }
    @Override public int QPbocIfOffToOnline() { return EmvTermActAnalyse() == ONLINE ? 1 : 0; }
    @Override public String QPbocReadCardLog(int index) { return null; }

    @Override
    public long QPbocGetAvailableOffSpdAmt() {
        return EmvReadEcBalance() == 0 ? EmvGetEcBalance() : -1;
    }

    @Override
    public int QPbocTrans() {
        if (EmvCreateAppList(0) != 0 || EmvSelectApp(0, 0) != 0 || EmvReadRecordData() != 0) {
            return -1;
        }
        EmvCardAuth();
        EmvRiskManagement();
        return EmvTermActAnalyse();
    }
}
