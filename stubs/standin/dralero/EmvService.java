// Stand-in for the terminal's EMV service (hardware with its EMV kernel; binder dralero_device_emv).
// It keeps the AID and CA public key parameters it is given (BER-TLV; AID tag 9F06, key index 9F22),
// the settings, transaction logs and the offline batch; its kernel keeps the transaction's data
// (tag to value), talks to the contact card that the run gives it (SELECT of the chosen AID, READ
// RECORD 1 of SFI 1, GET DATA 9F79/DF79 for the e-cash balances, READ RECORD of SFI 11 and 12 for
// the logs) and asks for what it lacks, one message per step: the AID choice, the amount, the PAN
// confirmation, the PIN, then the online request; the online response code (8A "00") decides the
// result. A plain stand-in: no card risk management, cryptograms or certificate checks.
package standin.dralero;

import android.os.IBinder;
import android.os.RemoteException;

import com.dralero.dev.base.BinderRet;
import com.dralero.dev.emv.IEmvServer;
import com.dralero.dev.emv.IICCardAppMsgReport;
import com.dralero.dev.emv.IICCardFinancialAppCmd;
import com.dralero.dev.emv.IICCardFinancialKernelCmd;
import com.dralero.dev.emv.IICCardKernelMsgReport;
import com.dralero.dev.emv.IICCardLoadToKernelRequstCmd;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.ContactCard;

public class EmvService extends IEmvServer.Stub {

    /** Application messages. */
    public static final int MSG_CARD_INSERTED = 0x01;
    public static final int MSG_NO_CARD = 0x02;
    public static final int MSG_CHECK_CANCELLED = 0x03;
    public static final int MSG_KERNEL_ABORTED = 0x04;
    public static final int MSG_UPLOADED = 0x05;
    public static final int MSG_PRINTED = 0x06;
    public static final int MSG_PARAMS_DOWNLOADED = 0x07;
    /** Kernel messages. */
    public static final int MSG_SELECT_AID = 0x11;
    public static final int MSG_INPUT_AMOUNT = 0x12;
    public static final int MSG_CONFIRM_PAN = 0x13;
    public static final int MSG_INPUT_PIN = 0x14;
    public static final int MSG_GO_ONLINE = 0x15;
    public static final int MSG_APPROVED = 0x16;
    public static final int MSG_DECLINED = 0x17;
    public static final int MSG_OFFLINE_AUTH_OK = 0x18;
    public static final int MSG_OFFLINE_AUTH_FAILED = 0x19;
    public static final int MSG_CARD_ERROR = 0x1F;

    public static final int ERR_NOT_FOUND = -1;
    public static final int ERR_ARGS = -2;
    public static final int ERR_CARD = -3;

    private static final int STORAGE = 64 * 1024;

    private final ContactCard card;
    private final Map<String, byte[]> aids = new LinkedHashMap<>();
    private final Map<String, byte[]> capks = new LinkedHashMap<>();
    private final Map<Byte, Byte> settings = new HashMap<>();
    private final List<byte[]> txnLogs = new ArrayList<>();
    private final List<byte[]> batch = new ArrayList<>();
    private final Map<String, byte[]> kernel = new LinkedHashMap<>();
    private byte[] publicKey;
    private boolean selected;
    private boolean panConfirmed;

    private final App app = new App();
    private final Kernel kernelCmd = new Kernel();
    private final Answers answers = new Answers();

    /** card: the contact card in the reader, null for none. */
    public EmvService(ContactCard card) {
        this.card = card;
    }

    /** The transaction's data as the kernel holds it now (tag in hex to value). */
    public synchronized Map<String, byte[]> kernelData() {
        return new LinkedHashMap<>(kernel);
    }

    @Override
    public IBinder getICCardFinancialAppCmd() {
        return app;
    }

    @Override
    public IBinder getICCardFinancialKernelCmd() {
        return kernelCmd;
    }

    @Override
    public IBinder getICCardLoadToKernelRequstCmd() {
        return answers;
    }

    private class App extends IICCardFinancialAppCmd.Stub {
        /** source: 1 add or replace, 2 delete, 3 delete all. */
        @Override
        public int updateAIDParams(byte source, byte[] param) {
            return update(aids, source, param, false);
        }

        @Override
        public int updateCAPKParams(byte source, byte[] param) {
            return update(capks, source, param, true);
        }

        @Override
        public BinderRet aidParamRead(byte[] aid) {
            return read(aids, aid);
        }

        /** caData: RID and key index. */
        @Override
        public BinderRet caPublicKeyParamRead(byte[] caData) {
            return read(capks, caData);
        }

        @Override
        public int paramsGetting(byte paramType) {
            synchronized (EmvService.this) {
                Byte value = settings.get(paramType);
                return value == null ? ERR_NOT_FOUND : value & 0xff;
            }
        }

        /** Sets setting paramType to the value paramLen. */
        @Override
        public BinderRet paramsSettings(byte paramType, byte paramLen) {
            synchronized (EmvService.this) {
                settings.put(paramType, paramLen);
                return new BinderRet(0, new byte[] {paramType, paramLen});
            }
        }

        @Override
        public int updatePublicKey(byte[] key) {
            if (key == null || key.length == 0) {
                return ERR_ARGS;
            }
            publicKey = key;
            return 0;
        }

        @Override
        public int ymodemPramasDownload(IICCardAppMsgReport report) throws RemoteException {
            report.handleMessage(MSG_PARAMS_DOWNLOADED, new byte[] {(byte) aids.size(), (byte) capks.size()});
            return 0;
        }

        @Override
        public int checkCard(byte mode, byte subMode, IICCardAppMsgReport report) throws RemoteException {
            if (card == null) {
                report.handleMessage(MSG_NO_CARD, null);
            } else {
                report.handleMessage(MSG_CARD_INSERTED, card.atr());
            }
            return 0;
        }

        @Override
        public int cancelCheck(byte mode, IICCardAppMsgReport report) throws RemoteException {
            report.handleMessage(MSG_CHECK_CANCELLED, new byte[] {mode});
            return 0;
        }

        @Override
        public int cancelCheckCard() {
            return 0;
        }

        @Override
        public int abortKernel(byte source, IICCardAppMsgReport report) throws RemoteException {
            kernelCmd.resetKernel(source);
            report.handleMessage(MSG_KERNEL_ABORTED, new byte[] {source});
            return 0;
        }

        /** Uploads the saved transaction logs: they become the batch sent. */
        @Override
        public int online(byte transCode, byte cardMode, byte[] input, IICCardAppMsgReport report)
                throws RemoteException {
            byte[] sent;
            synchronized (EmvService.this) {
                batch.addAll(txnLogs);
                txnLogs.clear();
                sent = concat(batch);
            }
            report.handleMessage(MSG_UPLOADED, sent);
            return 0;
        }

        /** input followed by the transaction's data. */
        @Override
        public BinderRet onlinePackage(byte[] input) {
            synchronized (EmvService.this) {
                List<byte[]> parts = new ArrayList<>();
                parts.add(input == null ? new byte[0] : input);
                for (Map.Entry<String, byte[]> item : kernel.entrySet()) {
                    parts.add(tlv(item.getKey(), item.getValue()));
                }
                return new BinderRet(0, concat(parts));
            }
        }

        @Override
        public BinderRet collectBatchSent() {
            synchronized (EmvService.this) {
                return new BinderRet(0, concat(batch));
            }
        }

        @Override
        public int clearBatchSent() {
            synchronized (EmvService.this) {
                batch.clear();
            }
            return 0;
        }

        @Override
        public int saveTxnLog(byte[] executeCode) {
            if (executeCode == null) {
                return ERR_ARGS;
            }
            synchronized (EmvService.this) {
                txnLogs.add(executeCode);
            }
            return 0;
        }

        @Override
        public int clearTransData() {
            synchronized (EmvService.this) {
                txnLogs.clear();
            }
            return 0;
        }

        /** The receipt lines of the transaction (PAN masked), ASCII. */
        @Override
        public BinderRet buildPrinterData(byte[] functionCode) {
            synchronized (EmvService.this) {
                String pan = kernel.containsKey("5A") ? ContactCard.hex(kernel.get("5A")).replace("F", "") : "";
                String masked = pan.length() > 10 ? pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4) : pan;
                String amount = kernel.containsKey("9F02") ? ContactCard.hex(kernel.get("9F02")).replaceFirst("^0+(?=\\d{3})", "") : "0";
                String text = "CARD " + masked + "\nAID " + (kernel.containsKey("4F") ? ContactCard.hex(kernel.get("4F")) : "")
                        + "\nAMOUNT " + amount.substring(0, amount.length() - 2) + "." + amount.substring(amount.length() - 2) + "\n";
                return new BinderRet(0, text.getBytes(StandardCharsets.US_ASCII));
            }
        }

        @Override
        public int print(byte[] input, IICCardAppMsgReport report) throws RemoteException {
            report.handleMessage(MSG_PRINTED, input);
            return 0;
        }

        /** Free and total bytes of the parameter store, 4 bytes each. */
        @Override
        public BinderRet readStorageInfo() {
            synchronized (EmvService.this) {
                int used = concat(new ArrayList<>(aids.values())).length + concat(new ArrayList<>(capks.values())).length
                        + concat(txnLogs).length + concat(batch).length;
                return new BinderRet(0, new byte[] {(byte) ((STORAGE - used) >> 24), (byte) ((STORAGE - used) >> 16),
                        (byte) ((STORAGE - used) >> 8), (byte) (STORAGE - used), 0, 1, 0, 0});
            }
        }

        @Override
        public int comTest() {
            return 0;
        }

        @Override
        public int formartCoreSystem() {
            synchronized (EmvService.this) {
                aids.clear();
                capks.clear();
                settings.clear();
                txnLogs.clear();
                batch.clear();
                publicKey = null;
            }
            return 0;
        }
    }

    private class Kernel extends IICCardFinancialKernelCmd.Stub {
        @Override
        public int standardDebitAndCreditStartProcInf(byte[] data, IICCardKernelMsgReport report)
                throws RemoteException {
            return start(data, report);
        }

        @Override
        public int rfStartProcInf(byte[] data, IICCardKernelMsgReport report) throws RemoteException {
            return start(data, report);
        }

        @Override
        public int rfPretreatmentProcess(byte[] data, IICCardKernelMsgReport report) {
            return put(data);
        }

        @Override
        public int standardDebitAndCreditKernelProcInf(byte[] data, IICCardKernelMsgReport report)
                throws RemoteException {
            return step(data, report);
        }

        @Override
        public int rfKernelProcInf(byte[] data, IICCardKernelMsgReport report) throws RemoteException {
            return step(data, report);
        }

        @Override
        public int standardDebitAndCreditCompleteProcInf(byte[] data, IICCardKernelMsgReport report)
                throws RemoteException {
            return complete(data, report);
        }

        @Override
        public int rfCompleteProcInf(byte[] data, IICCardKernelMsgReport report) throws RemoteException {
            return complete(data, report);
        }

        /** Offline authentication needs the CA public key of the card's RID and index (8F). */
        @Override
        public int offlineAuthStartProcInf(byte[] data, IICCardKernelMsgReport report) throws RemoteException {
            boolean known;
            synchronized (EmvService.this) {
                put(data);
                byte[] aid = kernel.get("4F");
                byte[] index = kernel.get("8F");
                known = aid != null && index != null && aid.length >= 5
                        && capks.containsKey(ContactCard.hex(Arrays.copyOf(aid, 5)) + ContactCard.hex(index));
            }
            report.handleMessage(known ? MSG_OFFLINE_AUTH_OK : MSG_OFFLINE_AUTH_FAILED, null);
            return 0;
        }

        @Override
        public int inputOnlineRespDataInf(byte[] data, IICCardKernelMsgReport report) {
            return put(data);
        }

        @Override
        public int resetKernel(byte type) {
            synchronized (EmvService.this) {
                kernel.clear();
                selected = false;
                panConfirmed = false;
            }
            return 0;
        }

        /** tags: tag after tag; the answer holds those the kernel has, as TLV. */
        @Override
        public BinderRet readKernelData(byte[] tags) {
            synchronized (EmvService.this) {
                List<byte[]> found = new ArrayList<>();
                for (int i = 0; i < tags.length; ) {
                    int length = (tags[i] & 0x1f) == 0x1f ? 2 : 1;
                    String tag = ContactCard.hex(Arrays.copyOfRange(tags, i, i + length));
                    if (kernel.containsKey(tag)) {
                        found.add(tlv(tag, kernel.get(tag)));
                    }
                    i += length;
                }
                return new BinderRet(0, concat(found));
            }
        }

        @Override
        public BinderRet readCardOfflineBalance(byte type, IICCardKernelMsgReport report) {
            return cardData("80CA9F7900");
        }

        @Override
        public BinderRet readCardOfflineDoubleBalance(byte type, IICCardKernelMsgReport report) {
            BinderRet first = cardData("80CA9F7900");
            BinderRet second = cardData("80CADF7900");
            if (first.getRet() != 0 || second.getRet() != 0) {
                return first.getRet() != 0 ? first : second;
            }
            return new BinderRet(0, concat(Arrays.asList(first.getData(), second.getData())));
        }

        /** mode: the record number in the transaction log (SFI 11). */
        @Override
        public BinderRet readCardLog(byte mode, IICCardKernelMsgReport report) {
            return cardData(String.format("00B2%02X5C00", mode));
        }

        /** index: the record number in the load log (SFI 12). */
        @Override
        public BinderRet readCardLoadLog(byte type, byte index, IICCardKernelMsgReport report) {
            return cardData(String.format("00B2%02X6400", index));
        }
    }

    private class Answers extends IICCardLoadToKernelRequstCmd.Stub {
        @Override
        public int appConfigData(byte[] data) {
            return put(data);
        }

        @Override
        public int resultOfAIDSelect(byte[] data) {
            synchronized (EmvService.this) {
                selected = false;
            }
            return value("4F", data);
        }

        @Override
        public int amountByUser(byte[] data) {
            return value("9F02", data);
        }

        @Override
        public int accTypeSelectByUser(byte[] data) {
            return value("5F57", data);
        }

        @Override
        public int panInfoConfirm(byte bit) {
            synchronized (EmvService.this) {
                panConfirmed = bit == 1;
            }
            return 0;
        }

        @Override
        public int pinByUser(byte[] data) {
            return value("99", data);
        }

        @Override
        public int resultOfUserAuthentication(byte[] data) {
            return value("9F34", data);
        }

        @Override
        public int resultOfMessageExcute(byte bit) {
            return 0;
        }

        @Override
        public int resultOfElectricCashTip(byte[] bits) {
            return value("9F7A", bits);
        }

        @Override
        public int resultOfIssuerVoiceReference(byte[] bits) {
            return bits == null ? ERR_ARGS : 0;
        }
    }

    private int start(byte[] data, IICCardKernelMsgReport report) throws RemoteException {
        kernelCmd.resetKernel((byte) 0);
        int ret = put(data);
        if (ret == 0) {
            report.handleMessage(MSG_SELECT_AID, aidList());
        }
        return ret;
    }

    private int step(byte[] data, IICCardKernelMsgReport report) throws RemoteException {
        int ret = put(data);
        if (ret != 0) {
            return ret;
        }
        int message;
        byte[] payload = null;
        synchronized (this) {
            if (!kernel.containsKey("4F")) {
                message = MSG_SELECT_AID;
                payload = aidList();
            } else if (!selected && (payload = selectAndRead()) != null) {
                message = MSG_CARD_ERROR;
            } else if (!kernel.containsKey("9F02")) {
                message = MSG_INPUT_AMOUNT;
            } else if (!panConfirmed) {
                message = MSG_CONFIRM_PAN;
                payload = kernel.get("5A");
            } else if (!kernel.containsKey("99")) {
                // The PIN is asked for whenever the PAN is confirmed and 99 is still missing. An
                // EMV kernel instead picks the cardholder verification method from the card's CVM
                // list (tag 8E), which this stub neither reads nor applies.
                message = MSG_INPUT_PIN;
            } else {
                message = MSG_GO_ONLINE;
                payload = concat(Arrays.asList(tlv("4F", kernel.get("4F")), tlv("5A", kernel.get("5A")),
                        tlv("9F02", kernel.get("9F02")), tlv("99", kernel.get("99"))));
            }
        }
        report.handleMessage(message, payload);
        return message == MSG_CARD_ERROR ? ERR_CARD : 0;
    }

    private int complete(byte[] data, IICCardKernelMsgReport report) throws RemoteException {
        int ret = put(data);
        if (ret != 0) {
            return ret;
        }
        byte[] code;
        synchronized (this) {
            code = kernel.get("8A");
            if (code != null && Arrays.equals(code, "00".getBytes(StandardCharsets.US_ASCII))) {
                txnLogs.add(app.onlinePackage(null).getData());
            }
        }
        // Approval rests on the issuer's response code alone. In EMV the card has the last word
        // through a second GENERATE AC, which this stub never sends, so a decline by the card
        // cannot happen here.
        boolean approved = code != null && Arrays.equals(code, "00".getBytes(StandardCharsets.US_ASCII));
        report.handleMessage(approved ? MSG_APPROVED : MSG_DECLINED, code == null ? null : tlv("8A", code));
        return 0;
    }

    /** SELECTs the chosen AID and reads record 1 of SFI 1 into the kernel; the failing status word, else null. */
    private byte[] selectAndRead() {
        if (card == null) {
            return new byte[] {0x6A, (byte) 0x82};
        }
        byte[] aid = kernel.get("4F");
        byte[] select = new byte[aid.length + 6];
        System.arraycopy(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, (byte) aid.length}, 0, select, 0, 5);
        System.arraycopy(aid, 0, select, 5, aid.length);
        // Only these two commands go to the card. An EMV kernel sends GET PROCESSING OPTIONS after
        // SELECT and then reads every record its AFL lists, while this stub skips GPO and takes
        // whatever record 1 of SFI 1 holds. P2 0C is SFI 1 shifted left three bits, plus 4.
        for (byte[] command : Arrays.asList(select, ContactCard.bytes("00B2010C00"))) {
            byte[] response = card.transmit(command);
            int sw = response.length - 2;
            if (sw < 0 || response[sw] != (byte) 0x90 || response[sw + 1] != 0) {
                return Arrays.copyOfRange(response, Math.max(sw, 0), response.length);
            }
            if (command != select) {
                parse(Arrays.copyOf(response, sw), kernel);
            }
        }
        selected = true;
        return null;
    }

    /** The value of a GET DATA or the record of a READ RECORD, without the status word. */
    private BinderRet cardData(String command) {
        if (card == null) {
            return new BinderRet(ERR_CARD, null);
        }
        byte[] response = card.transmit(ContactCard.bytes(command));
        int sw = response.length - 2;
        if (sw < 0 || response[sw] != (byte) 0x90 || response[sw + 1] != 0) {
            return new BinderRet(ERR_CARD, response);
        }
        return new BinderRet(0, Arrays.copyOf(response, sw));
    }

    private synchronized byte[] aidList() {
        List<byte[]> list = new ArrayList<>();
        for (String aid : aids.keySet()) {
            list.add(tlv("4F", ContactCard.bytes(aid)));
        }
        return concat(list);
    }

    private synchronized int put(byte[] data) {
        if (data == null) {
            return 0;
        }
        return parse(data, kernel) ? 0 : ERR_ARGS;
    }

    private synchronized int value(String tag, byte[] data) {
        if (data == null || data.length == 0) {
            return ERR_ARGS;
        }
        kernel.put(tag, data);
        return 0;
    }

    private int update(Map<String, byte[]> table, byte source, byte[] param, boolean capk) {
        synchronized (this) {
            if (source == 3) {
                table.clear();
                return 0;
            }
            Map<String, byte[]> tags = new HashMap<>();
            if (param == null || !parse(param, tags) || !tags.containsKey("9F06")
                    || (capk && !tags.containsKey("9F22"))) {
                return ERR_ARGS;
            }
            String key = ContactCard.hex(tags.get("9F06")) + (capk ? ContactCard.hex(tags.get("9F22")) : "");
            if (source == 1) {
                table.put(key, param);
                return 0;
            }
            return source == 2 && table.remove(key) != null ? 0 : source == 2 ? ERR_NOT_FOUND : ERR_ARGS;
        }
    }

    private synchronized BinderRet read(Map<String, byte[]> table, byte[] key) {
        byte[] param = key == null ? null : table.get(ContactCard.hex(key));
        return new BinderRet(param == null ? ERR_NOT_FOUND : 0, param);
    }

    /** Reads BER-TLV into tag (hex) to value, opening constructed tags; false when malformed. */
    static boolean parse(byte[] data, Map<String, byte[]> into) {
        int i = 0;
        while (i < data.length) {
            int tagStart = i;
            if ((data[i++] & 0x1f) == 0x1f) {
                while (i < data.length && (data[i++] & 0x80) != 0) {
                    // more tag bytes
                }
            }
            int tagEnd = i;
            if (i >= data.length) {
                return false;
            }
            int length = data[i++] & 0xff;
            if (length > 0x80) {
                int count = length & 0x7f;
                length = 0;
                for (int k = 0; k < count && i < data.length; k++) {
                    length = length << 8 | (data[i++] & 0xff);
                }
            }
            if (i + length > data.length) {
                return false;
            }
            byte[] value = Arrays.copyOfRange(data, i, i + length);
            if ((data[tagStart] & 0x20) != 0) {
                if (!parse(value, into)) {
                    return false;
                }
            } else {
                into.put(ContactCard.hex(Arrays.copyOfRange(data, tagStart, tagEnd)), value);
            }
            i += length;
        }
        return true;
    }

    static byte[] tlv(String tag, byte[] value) {
        byte[] head = ContactCard.bytes(tag);
        byte[] length = value.length < 0x80 ? new byte[] {(byte) value.length}
                : new byte[] {(byte) 0x81, (byte) value.length};
        return concat(Arrays.asList(head, length, value));
    }

    static byte[] concat(List<byte[]> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
