/*
 * Drives one card link at a time. The connect methods open a Bluetooth, OTG or NFC CardConnection
 * and store it in connection, and every later call sends frames through it. readIdCard keeps reads
 * from overlapping with busy, checks for a card, then hands control to stnetcomm. stnetcomm calls
 * back into onSendData, readFile, getFileAll, onAesData and reportError, which store the outcome
 * in resultCode, resultText and resultPhoto, and read turns that into JSON. The SIM and
 * device-info methods send their commands directly over the same connection. Status goes out as
 * Handler messages when a handler is set, and as listener calls on the main thread.
 */
package com.ralvivan.readcard.reader;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Handler;
import android.os.Looper;

import cn.com.senter.model.IdentityCard;

import com.ralvivan.readcard.idcard.ByteUtils2;
import com.ralvivan.readcard.idcard.IdCardParser;
import com.ralvivan.readcard.ndk.stnetcomm;
import com.ralvivan.readcard.openapi.CardSDK.Error;
import com.ralvivan.readcard.openapi.CardSDK.DeviceInfo;
import com.ralvivan.readcard.openapi.CardSDK.IDCardResult;
import com.ralvivan.readcard.openapi.CardSDK.OnReadIDCardProgressListener;
import com.ralvivan.readcard.openapi.CardSDK.OnReadIDCardResultListener;
import com.ralvivan.readcard.transport.BluetoothConnection;
import com.ralvivan.readcard.transport.CardConnection;
import com.ralvivan.readcard.transport.NfcConnection;
import com.ralvivan.readcard.transport.OtgConnection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 读卡引擎: 管理与读卡器 (蓝牙、OTG) 或身份证 (NFC) 的连接, 经解码服务器 (stnetcomm) 读身份证, 并读写读卡器中的SIM卡。
 * 设备指令经 {@link IdCardParser#buildRequestPacket} 封装, 功能号见 CMD_*; SIM指令为 A0 类 GSM APDU。
 */
public class CardReader {

    public enum ConnectionType {
        BlueTooth, OTG, NFC
    }

    /**
     * Message payloads: connect and disconnect messages carry the link name, MSG_SERVER_LINKED
     * carries "address:port", MSG_PROGRESS carries an Integer level, and MSG_SERVER_CONNECT_FAIL
     * carries null.
     */
    public static final int MSG_CONNECT_SUCCESS = 112;
    public static final int MSG_CONNECT_FAIL = 113;
    public static final int MSG_DISCONNECT_SUCCESS = 128;
    public static final int MSG_DISCONNECT_FAIL = 129;
    public static final int MSG_SERVER_LINKED = 144;
    public static final int MSG_PROGRESS = 20000002;
    public static final int MSG_SERVER_CONNECT_FAIL = 90000001;

    /** stnetcomm 询问的读卡方式: 整卡一次读出 (NFC不支持), 其余为逐个文件读 */
    public static final int VERSION_WHOLE_CARD = 1;

    // 设备指令功能号
    static final int CMD_VERSION = 0x01, CMD_BATTERY = 0x02, CMD_SERIAL = 0x03, CMD_DEVICE_SERIAL = 0x04,
            CMD_SIM_FLAG = 0x05;

    /**
     * 20 × 1024 = 20480 bytes. A re-encoded photo larger than this fails the read with
     * err_decode_img.
     */
    private static final int MAX_AVATAR = 20 * 1024;

    /** 交给解码服务器的设备类型, 由 CardSDK.setCode 设置 */
    public int cardType;

    /**
     * Changed only by setConnectionType; the connect methods leave it alone. read and checkVersion
     * branch on it, so it must match the link actually opened.
     */
    private ConnectionType connectionType = ConnectionType.BlueTooth;
    private Context context;
    private Handler handler;
    private String deviceMac;
    private OnReadIDCardProgressListener progressListener;
    private OnReadIDCardResultListener resultListener;
    private String serverAddress;
    private int port;

    /**
     * Replaced only when a new connect succeeds, and cleared by disconnect.
     */
    private CardConnection connection;
    /**
     * The MAC, "OTG" or "NFC" given at connect time, reused for the disconnect message.
     */
    private String connectionName;
    /**
     * A second readIdCard is refused while this is set; it does not wait.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Listener calls always go through this handler, so they run on the main thread whatever
     * thread read.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 解码服务器经 stnetcomm 回调给出的结果
    private int resultCode;
    private byte[] resultText;
    private byte[] resultPhoto;

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** 连接解码服务器时交给它的设备密钥 (CardSDK.setKey) */
    public void setDeviceMac(String deviceMac) {
        // read sends its UTF-8 bytes as the key. With null, no key is sent and the key flag is
        // false.
        this.deviceMac = deviceMac;
    }

    public void setProgressListener(OnReadIDCardProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setResultListener(OnReadIDCardResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    // ---------------------------------------------------------------- 连接

    public boolean connectBluetooth(String mac) {
        BluetoothConnection bluetooth = new BluetoothConnection();
        bluetooth.setDevice(context, mac);
        return connected(bluetooth, mac, bluetooth.connect());
    }

    public boolean connectOtg() {
        OtgConnection otg = new OtgConnection();
        otg.setContext(context);
        return connected(otg, "OTG", otg.connect());
    }

    public boolean readNfcTag(Tag tag) {
        // NfcB.get returns null for a tag without NfcB support. The && then skips connect and
        // reports failure.
        NfcB nfcB = tag == null ? null : NfcB.get(tag);
        NfcConnection nfc = new NfcConnection();
        nfc.setTag(nfcB);
        return connected(nfc, "NFC", nfcB != null && nfc.connect());
    }

    public boolean readNfcIntent(Intent intent) {
        // A missing intent or EXTRA_TAG goes through readNfcTag(null), which posts
        // MSG_CONNECT_FAIL and returns false.
        return readNfcTag(intent == null ? null : (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
    }

    /**
     * The new link is connected before the old one is touched, so a failed attempt leaves the
     * current connection in place. Either way, one connect message carrying name is posted.
     */
    private boolean connected(CardConnection newConnection, String name, boolean ok) {
        if (ok) {
            // The identity check keeps the code from closing the object it is about to adopt.
            if (connection != null && connection != newConnection) {
                connection.disconnect();
            }
            connection = newConnection;
            connectionName = name;
        }
        post(ok ? MSG_CONNECT_SUCCESS : MSG_CONNECT_FAIL, name);
        return ok;
    }

    public boolean disconnect() {
        if (connection == null) {
            // Without a link there is no connectionName, so the configured type's name labels the
            // failure.
            post(MSG_DISCONNECT_FAIL, connectionType.name());
            return false;
        }
        connection.disconnect();
        // Clearing the field makes ready fail until the next successful connect.
        connection = null;
        post(MSG_DISCONNECT_SUCCESS, connectionName);
        return true;
    }

    /** check 为 true 时要求连接仍然有效 */
    private boolean ready(boolean check) {
        return connection != null && (!check || connection.isConnected());
    }

    /**
     * When no handler is set, messages are dropped.
     */
    private void post(int what, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    /**
     * Levels used: 20 after the card check, 30 + 10 × fileNum per file read, 60 for a whole-card
     * read, and 100 when the server reports success.
     */
    private void progress(final int level) {
        post(MSG_PROGRESS, level);
        // Copied to a local, so a concurrent setProgressListener(null) cannot change it between
        // the null check and the posted call.
        final OnReadIDCardProgressListener listener = progressListener;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReadProgress(level);
                }
            });
        }
    }

    // ---------------------------------------------------------------- 身份证

    /** 同步读卡; 同一时刻只有一个读卡任务 */
    public IDCardResult readIdCard() {
        // compareAndSet lets exactly one caller in. A concurrent caller gets err_read_busy at
        // once.
        if (!busy.compareAndSet(false, true)) {
            return failure(Error.err_read_busy);
        }
        try {
            return read();
        } finally {
            // Runs in finally, so an exception in read still frees the reader.
            busy.set(false);
        }
    }

    /** 后台读卡, 结果在主线程交给结果监听者 */
    public void readIdCardAsync() {
        // Each call starts a new thread. A call made during a read delivers err_read_busy to the
        // listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IDCardResult result = readIdCard();
                // Read after the card read finishes, so the listener set at that moment receives
                // the result. With none set, the result is dropped.
                final OnReadIDCardResultListener listener = resultListener;
                if (listener == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.getError() == Error.success) {
                            listener.onReadSuccess(result.getResult());
                        } else {
                            listener.onReadError(result.getError());
                        }
                    }
                });
            }
        }, "CardReader-read").start();
    }

    /**
     * The message text is taken from error.getMsg.
     */
    private static IDCardResult failure(Error error) {
        return new IDCardResult(error, error.getMsg());
    }

    private IDCardResult read() {
        if (!ready(true)) {
            return failure(Error.err_connect_device);
        }
        // Over NFC the card itself is the link, so there is no reader to ask whether a card is
        // present.
        if (connectionType != ConnectionType.NFC) {
            try {
                // 选卡: 读卡器上无卡时应答 03 00 F0
                if (IdCardParser.isNoCardResponse(connection.transceive(IdCardParser.APDU_SELECT_FILE_Q, true, 0))) {
                    return failure(Error.err_no_idcard);
                }
            } catch (IOException e) {
                return failure(Error.err_read_card_fail);
            }
        }
        progress(20);
        // Starts from err_no_result. If no callback reports anything during the exchange, read
        // fails with that code.
        resultCode = Error.err_no_result.getCode();
        resultText = null;
        resultPhoto = null;
        stnetcomm net = new stnetcomm();
        // A static call, so the registration is not tied to net. The reader that most recently
        // started a read is the one registered.
        stnetcomm.setCommonControl(this);
        net.setJNIEnv();
        // For example, deviceMac "ABC" gives the key bytes 41 42 43, and the following flag is
        // true.
        byte[] key = deviceMac == null ? null : deviceMac.getBytes(StandardCharsets.UTF_8);
        if (!net.Connect(0, serverAddress, port, "", "", "", cardType, key, key != null, 1)) {
            // The link to the server failed, so the card is never read; the handler gets null with
            // the message.
            post(MSG_SERVER_CONNECT_FAIL, null);
            return failure(Error.err_connect_server);
        }
        post(MSG_SERVER_LINKED, serverAddress + ":" + port);
        // Close runs in finally, so the server link is closed even if getFirst throws.
        try {
            net.getFirst();
        } finally {
            net.Close();
        }
        // resultCode is read only after getFirst returns, so the callbacks must have run by then.
        if (resultCode != Error.success.getCode()) {
            return failure(Error.Valueof(resultCode));
        }
        return cardJson(resultText, resultPhoto);
    }

    private static IDCardResult cardJson(byte[] text, byte[] photo) {
        IdentityCard card;
        try {
            // Any RuntimeException from parsing maps to err_idcard_parse.
            card = IdCardParser.parseCard(text, 0);
        } catch (RuntimeException e) {
            return failure(Error.err_idcard_parse);
        }
        // A card with no photo, or a photo that fails to decode or re-encode, fails the whole read
        // with err_decode_img.
        byte[] jpeg = photo == null ? null
                : IdCardParser.bitmapToJpegBytes(BitmapFactory.decodeByteArray(photo, 0, photo.length));
        if (jpeg == null || jpeg.length > MAX_AVATAR) {
            return failure(Error.err_decode_img);
        }
        JSONArray avatar = new JSONArray();
        // Bytes are stored unsigned, so 0xD8 (-40 as a byte) appears as 216 in the JSON array.
        for (byte b : jpeg) {
            avatar.put(b & 0xFF);
        }
        try {
            JSONObject json = new JSONObject();
            json.put("type", text(card.type));
            json.put("name", text(card.name));
            json.put("enname", text(card.enname));
            json.put("address", text(card.address));
            json.put("gender", text(card.gender));
            json.put("ethnicity", text(card.ehtnic));
            json.put("birth", text(card.birthday));
            json.put("cardNo", text(card.number));
            json.put("authority", text(card.signedBy));
            // Missing dates become empty strings, so two null dates give "-".
            json.put("period", text(card.startDate) + "-" + text(card.endDate));
            json.put("numberofissue", text(card.numberofissue));
            json.put("passnumber", text(card.passnumber));
            json.put("avatar", avatar);
            return new IDCardResult(Error.success, json.toString());
        } catch (JSONException e) {
            return failure(Error.err_idcard_parse);
        }
    }

    /**
     * Keeps null fields out of the JSON as empty strings.
     */
    private static String text(String field) {
        return field == null ? "" : field;
    }

    // ---------------------------------------------------------------- stnetcomm 回调

    /** 解码服务器要发给卡的指令; outlen 为 0 时不等应答 */
    public byte[] onSendData(byte[] data, int outlen) {
        try {
            // stnetcomm receives null both when there is no live link and when the exchange
            // throws.
            return ready(true) ? connection.transceive(data, outlen > 0, 0) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** 读身份证的第 fileNum 个文件 (IdCardParser.APDU_READ_BLOCKS), 失败为 null */
    public byte[] readFile(int fileNum) {
        // fileNum must index APDU_READ_BLOCKS. An out-of-range number or a dead link gives null
        // without sending anything.
        if (fileNum < 0 || fileNum >= IdCardParser.APDU_READ_BLOCKS.length || !ready(true)) {
            return null;
        }
        try {
            byte[] frame = connection.transceive(IdCardParser.APDU_READ_BLOCKS[fileNum], true, 0);
            int size = IdCardParser.BLOCK_SIZES[fileNum];
            // The frame is 2 length bytes, the data and 2 status bytes. A 100-byte block therefore
            // needs a total of 104, and any other length is rejected.
            if (!statusOk(frame) || IdCardParser.readPacketLength(frame) != size + 4) {
                return null;
            }
            // fileNum 0 reports 30, and fileNum 2 reports 50.
            progress(30 + 10 * fileNum);
            // Returns exactly size bytes, starting after the 2 length bytes.
            return Arrays.copyOfRange(frame, 2, 2 + size);
        } catch (IOException e) {
            return null;
        }
    }

    /** 一次读出身份证的全部文件, 失败为 null */
    public byte[] getFileAll() {
        if (!ready(true)) {
            return null;
        }
        try {
            // Progress 60 is posted only when extractDataField returns data.
            byte[] data = IdCardParser.extractDataField(connection.transceive(IdCardParser.APDU_READ_INFO, true, 1));
            if (data != null) {
                progress(60);
            }
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    public void onAesData(byte[] pUserData, int serverErrCode, byte[] info, byte[] extra) {
        // pUserData is the card text and info is the photo bytes. Both are stored even on failure,
        // but read uses them only when the code is success.
        resultCode = serverErrCode;
        resultText = pUserData;
        resultPhoto = info;
        if (serverErrCode == Error.success.getCode()) {
            progress(100);
        }
    }

    public void reportError(int procStep, int errorCode) {
        // Overrides any earlier code, including a success set by onAesData, so read then fails.
        resultCode = errorCode;
    }

    /** 整卡读 (VERSION_WHOLE_CARD) 仅蓝牙与OTG读卡器支持 */
    public boolean checkVersion(int versionType) {
        // NFC with VERSION_WHOLE_CARD gives false; every other combination gives true.
        return versionType != VERSION_WHOLE_CARD || connectionType != ConnectionType.NFC;
    }

    // ---------------------------------------------------------------- SIM卡

    private static byte[] select(int fileId) {
        // The file ID is sent high byte first, so 0x6F42 gives A0 A4 00 00 02 6F 42.
        return new byte[]{(byte) 0xA0, (byte) 0xA4, 0, 0, 2, (byte) (fileId >> 8), (byte) fileId};
    }

    /** 应答帧 (长度 + 数据 + 状态字) 的状态字为 90 00 或 9F xx */
    private static boolean statusOk(byte[] frame) {
        // len comes from the frame's own length field. It must leave room for 2 length bytes and 2
        // status bytes and must fit in the array.
        int len = IdCardParser.readPacketLength(frame);
        if (frame == null || len < 4 || len > frame.length) {
            return false;
        }
        // `&&` binds tighter than `||`, so the check passes on 90 00 exactly, or on 9F with any
        // second byte.
        return frame[len - 2] == (byte) 0x90 && frame[len - 1] == 0 || frame[len - 2] == (byte) 0x9F;
    }

    /** 依次发送, 返回最后一条的应答帧; 中途失败为 null */
    private byte[] run(byte[]... commands) throws IOException {
        // Stops at the first frame with a bad status. Called with no commands, it returns null,
        // which callers treat as failure.
        byte[] frame = null;
        for (byte[] command : commands) {
            frame = connection.transceive(command, true, 0);
            if (!statusOk(frame)) {
                return null;
            }
        }
        return frame;
    }

    private static byte[] data(byte[] frame) {
        // Drops the 2 length bytes and the 2 status bytes. A frame with len 13 yields the 9 bytes
        // at indices 2 through 10.
        return Arrays.copyOfRange(frame, 2, IdCardParser.readPacketLength(frame) - 2);
    }

    public boolean simInit() {
        try {
            // Passes when the select-MF sequence gets an OK status.
            return ready(true) && run(IdCardParser.APDU_SELECT_MF) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** ICCID 以 ASCII 写入 iccid; 0 白卡 (未写IMSI), 1 成卡, -1 失败 */
    public int readIccid(byte[] iccid) {
        try {
            byte[] frame = ready(true) ? run(IdCardParser.APDU_SET_A) : null;
            // A failed command sequence and an empty ICCID both end as "", which returns -1.
            String number = frame == null ? "" : IdCardParser.getCcidString(frame);
            if (number.isEmpty()) {
                return -1;
            }
            byte[] ascii = number.getBytes(StandardCharsets.US_ASCII);
            // A longer ICCID is cut to the caller's array. A shorter one leaves the array's
            // remaining bytes untouched.
            System.arraycopy(ascii, 0, iccid, 0, Math.min(ascii.length, iccid.length));
            String imsi = getImsi();
            // A failed IMSI read (null) is counted the same as an empty one, giving 0.
            return imsi == null || imsi.isEmpty() ? 0 : 1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** IMSI; 白卡为 "", 失败为 null */
    public String getImsi() {
        try {
            if (!ready(true)) {
                return null;
            }
            byte[] frame = run(IdCardParser.APDU_SET_B);
            if (frame == null) {
                // APDU_SET_C is tried only when some command in APDU_SET_B gets a bad status.
                frame = run(IdCardParser.APDU_SET_C);
            }
            return frame == null ? null : decodeImsi(data(frame));
        } catch (IOException e) {
            return null;
        }
    }

    /** EF_IMSI: 长度字节, 然后半字节互换的BCD, 第一个半字节为奇偶标志 */
    private static String decodeImsi(byte[] file) {
        // A zero length, or a length that does not fit after the length byte, gives "".
        int len = file.length == 0 ? 0 : file[0] & 0xFF;
        if (len == 0 || len >= file.length) {
            return "";
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 1; i <= len; i++) {
            digits.append(Character.forDigit(file[i] & 0x0F, 16)).append(Character.forDigit((file[i] >> 4) & 0x0F, 16));
        }
        // The digit after the length byte is the flag nibble and is dropped. forDigit writes
        // padding as lowercase 'f', which is then removed. For example, 11 32 54 F6 gives
        // "1123456f", which becomes "123456".
        return digits.substring(1).replace("f", "");
    }

    /** 数字串按半字节互换的BCD编码, 不足补 F */
    private static byte[] swappedBcd(String digits, int size) {
        // Starts as all FF, so unused nibbles stay F. Callers keep digits within 2 × size: up to
        // 16 digits for 8 bytes and 20 digits for 10.
        byte[] out = new byte[size];
        Arrays.fill(out, (byte) 0xFF);
        for (int i = 0; i < digits.length(); i++) {
            int nibble = Character.digit(digits.charAt(i), 16);
            // Even positions fill the low nibble and odd positions the high one, so "1123456"
            // gives 11 32 54 F6 FF FF FF FF.
            out[i / 2] = (byte) (i % 2 == 0 ? (out[i / 2] & 0xF0) | nibble : (out[i / 2] & 0x0F) | nibble << 4);
        }
        return out;
    }

    /** 写IMSI (6-15位数字); 1 成功, 0 失败 */
    public int writeImsi(boolean check, String imsi) {
        // With check false, a link object is enough. An IMSI outside 6–15 digits returns 0 without
        // touching the card.
        if (imsi == null || !imsi.matches("\\d{6,15}") || !ready(check)) {
            return 0;
        }
        // The flag digit is 9 for an odd length and 1 for an even one. "460001234567890" becomes
        // 16 digits, and "123456" becomes 7.
        String digits = (imsi.length() % 2 == 1 ? "9" : "1") + imsi;
        // The 9 data bytes are a length byte and 8 BCD bytes. The length is the number of digit
        // bytes rounded up: 16 digits give 8, and 7 digits give 4.
        byte[] update = ByteUtils2.concat(new byte[]{(byte) 0xA0, (byte) 0xD6, 0, 0, 9, (byte) ((digits.length() + 1) / 2)},
                swappedBcd(digits, 8));
        byte[][] set = IdCardParser.APDU_SET_B;
        try {
            // The update is sent after the first three commands of APDU_SET_B, and nothing is
            // written if any of them gets a bad status.
            return run(set[0], set[1], set[2], update) != null ? 1 : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /** 写短信中心号码到 EF_SMSP 第1条记录; -1 号码不对, 1 成功, 0 失败 */
    public int verifyCardNumber(boolean check, String smsCenter) {
        // A malformed number gives -1 before the link is checked. Only a missing link or a card
        // error gives 0.
        if (smsCenter == null || !smsCenter.matches("\\+?\\d{3,20}")) {
            return -1;
        }
        if (!ready(check)) {
            return 0;
        }
        boolean international = smsCenter.startsWith("+");
        String digits = international ? smsCenter.substring(1) : smsCenter;
        // All fields not set below stay FF.
        byte[] record = new byte[28];
        Arrays.fill(record, (byte) 0xFF);
        record[0] = (byte) 0xFD; // 只有服务中心地址
        // Counts the format byte plus the digit bytes. "+8613800138000" has 13 digits, giving 1 +
        // 7 = 8, and 0x91 because of the "+".
        record[13] = (byte) (1 + (digits.length() + 1) / 2);
        record[14] = (byte) (international ? 0x91 : 0x81);
        // Ten bytes hold up to 20 digits, the most the regex allows.
        System.arraycopy(swappedBcd(digits, 10), 0, record, 15, 10);
        // P1 is 1, selecting record 1, and the last header byte is the record length, 28.
        byte[] update = ByteUtils2.concat(new byte[]{(byte) 0xA0, (byte) 0xDC, 1, 4, (byte) record.length}, record);
        try {
            // Selects down from the MF through 7F10 to 6F42 before updating, stopping at the first
            // bad status.
            return run(IdCardParser.APDU_SELECT_MF, select(0x7F10), select(0x6F42), update) != null ? 1 : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /** 以密码校验SIM卡的 CHV1 (user 为用户名, 卡上只校验密码); 1 通过, 0 未通过, -1 失败 */
    public int authenticateSim(String user, String password) {
        // A password longer than 8 characters cannot fit the 8-byte field, so it returns -1.
        if (password == null || password.length() > 8 || !ready(true)) {
            return -1;
        }
        byte[] pin = new byte[8];
        Arrays.fill(pin, (byte) 0xFF);
        byte[] ascii = password.getBytes(StandardCharsets.US_ASCII);
        // US_ASCII turns non-ASCII characters into '?'. The rest of the 8 bytes stay FF.
        System.arraycopy(ascii, 0, pin, 0, ascii.length);
        try {
            byte[] frame = connection.transceive(ByteUtils2.concat(new byte[]{(byte) 0xA0, 0x20, 0, 1, 8}, pin), true, 0);
            // 1 on an OK status. 0 when the reply is a bare 4-byte frame, meaning a status word
            // only and not an OK one. -1 for anything else.
            return statusOk(frame) ? 1 : IdCardParser.readPacketLength(frame) == 4 ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** 透传APDU (十六进制), 返回应答的十六进制 (含状态字), 失败为 null */
    public String sendApdu(String commandApdu) {
        // Requires at least one byte and an even number of hex digits, in either case.
        if (commandApdu == null || !commandApdu.matches("([0-9A-Fa-f]{2})+") || !ready(true)) {
            return null;
        }
        byte[] command = new byte[commandApdu.length() / 2];
        for (int i = 0; i < command.length; i++) {
            // "A0A4" becomes {0xA0, 0xA4}.
            command[i] = (byte) Integer.parseInt(commandApdu.substring(2 * i, 2 * i + 2), 16);
        }
        try {
            byte[] frame = connection.transceive(command, true, 0);
            int len = IdCardParser.readPacketLength(frame);
            // The result keeps the status word: a frame with len 6 gives 2 data bytes plus 2
            // status bytes, so 8 hex characters.
            return len < 2 || len > frame.length ? null : ByteUtils2.toHexString(Arrays.copyOfRange(frame, 2, len));
        } catch (IOException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- 设备信息

    /** 设备指令的应答数据 (模块应答 AA AA AA 96 69 | 长度 | 00 00 90 | 数据 | 校验), 失败为 null */
    private byte[] command(boolean check, int function) {
        if (!ready(check)) {
            return null;
        }
        try {
            // The request is a single function byte, one of the CMD_* codes, wrapped by
            // buildRequestPacket.
            byte[] frame = connection.transceive(IdCardParser.buildRequestPacket(new byte[]{(byte) function}), true, 0);
            int len = IdCardParser.readPacketLength(frame);
            // len must be at least 13 so the data slice is valid, and bytes 9–11 must be 00 00 90.
            if (len < 13 || len > frame.length || frame[9] != 0 || frame[10] != 0 || frame[11] != (byte) 0x90) {
                return null;
            }
            // Data runs from index 12 up to the checksum at len - 1. A frame with len 15 yields
            // the 2 bytes at indices 12 and 13.
            return Arrays.copyOfRange(frame, 12, len - 1);
        } catch (IOException e) {
            return null;
        }
    }

    private String commandText(boolean check, int function) {
        byte[] data = command(check, function);
        // The reply data is read as ASCII text.
        return data == null ? null : new String(data, StandardCharsets.US_ASCII);
    }

    /** SAM卡的AID (设备型号-序列号) */
    public String getDeviceSerial() {
        return commandText(true, CMD_DEVICE_SERIAL);
    }

    public DeviceInfo getDeviceInfo() {
        String serial = getDeviceSerial();
        // A serial shorter than 14 characters gives null, and no other field is fetched.
        if (serial == null || serial.length() < 14) {
            return null;
        }
        // The serial command has just proved the link, so the other queries skip the liveness
        // check with check false.
        return new DeviceInfo(getBatteryLevel(false), getVersion(false), getCardFlag(false), serial,
                connection.isConnected() ? 1 : 0);
    }

    /** 模块序列号, 最多试 tries 次 */
    public String getSerialNumber(boolean check, int tries) {
        String serial = null;
        // Retries only while the result is null. tries of 0 or less returns null.
        for (int i = 0; i < tries && serial == null; i++) {
            serial = commandText(check, CMD_SERIAL);
        }
        return serial;
    }

    public String getVersion(boolean check) {
        return commandText(check, CMD_VERSION);
    }

    /** 电压 (伏), 失败为 -1 */
    public float getBatteryLevel(boolean check) {
        byte[] data = command(check, CMD_BATTERY);
        // Two bytes, high first, in millivolts: 0x0F 0xA0 = 4000, giving 4.0. Fewer than 2 bytes
        // gives -1.
        return data == null || data.length < 2 ? -1 : ((data[0] & 0xFF) << 8 | (data[1] & 0xFF)) / 1000f;
    }

    /** 模块卡座状态: 1 有SIM卡, 0 无, -1 失败 */
    public int getCardFlag(boolean check) {
        byte[] data = command(check, CMD_SIM_FLAG);
        // Returns the first data byte as a signed value.
        return data == null || data.length < 1 ? -1 : data[0];
    }
}
