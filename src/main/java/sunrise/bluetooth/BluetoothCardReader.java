/*
 * Wraps a card reader reached over Bluetooth and exposes it as a CardChannel for identity-card
 * reads and SIM-card commands. connect picks the backend: an ExternalCardReader when the device
 * name matches one of three prefixes (mode 1), otherwise the ReaderCore built in the constructor
 * (mode 0), and every later call branches on that mode. Identity reads fill the shared card object
 * through ReaderCore callbacks or through readIntegratedCard, and results reach the caller as
 * Handler messages. SIM operations check the connected flag, power the card on, then drive
 * SimCardCommands, which sends its APDUs back through transmitCard.
 */
package sunrise.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.renletro.card.CardChannel;
import com.renletro.card.CardDataFormatter;
import com.renletro.card.SimCardCommands;
import com.renletro.codec.ByteEncoder;
import com.renletro.command.CommandPacket;
import com.renletro.icardreader.model.ICCardInfo;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.DeviceHolder;
import com.renletro.reader.IDecodeIDServerListener;
import com.renletro.reader.LogHelper;
import com.renletro.reader.Logger2;
import com.renletro.reader.ReadCallback;
import com.renletro.reader.ReaderConfig;
import com.renletro.reader.ReaderCore;
import com.renletro.reader.ReaderUtils;
import com.renletro.reader.RetryPolicy;
import com.renletro.reader.StateListener;
import com.renletro.reader.TextHelper;
import com.renletro.util.ByteArrays;
import com.renletro.util.IdInfoParser;
import com.zkteco.android.IDReader.WLTService;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sunrise.external.ExternalCardReader;
import sunrise.manager.ReaderManager;

public class BluetoothCardReader implements CardChannel {
    private final String tag = "SRBluetoothCardReader";
    private Handler handler;
    private Context context;
    private ReaderCore reader;
    private byte[] buffer;
    private String deviceId;
    private Map<Integer, String> messages;
    /**
     * Highest state reported by ReaderCore's StateListener since the last reset in readIdCard.
     */
    private int maxState;
    private boolean connected;
    /**
     * Read timeout in milliseconds; readIdCard divides it by 1000 for the external reader, so the
     * default 30000 becomes 30.
     */
    private long timeout;
    /**
     * Current identity-card result; the ReadCallback methods write into whatever object this
     * holds, so it must be assigned before a read starts.
     */
    private IdentityCardZ card;
    private ReadCallback callback;
    private int lastResult;
    private ReaderConfig config;
    /**
     * 0 selects ReaderCore and 1 selects ExternalCardReader; connect resets it on every call.
     */
    private int mode;
    private ExternalCardReader externalReader;

    public BluetoothCardReader(Handler handler, Context context) {
        messages = null;
        maxState = 0;
        connected = false;
        timeout = 30000;
        buffer = new byte[16];
        deviceId = "";
        mode = 0;
        this.handler = handler;
        // DeviceHolder must be initialised before getInstance is asked for its config.
        DeviceHolder.init(context);
        config = DeviceHolder.getInstance().getConfig();
        if (config == null) {
            config = new ReaderConfig();
        }
        // context has to be set before getAppPackageName, which reads it, and before initReader,
        // which hands it to ReaderCore.
        this.context = context;
        config.setPackageName(getAppPackageName());
        deviceId = ReaderUtils.getDeviceId(context);
        config.setTerminalInfo(ReaderUtils.INSTANCE.getTerminalInfo(context));
        initReader(deviceId);

    }

    /**
     * Records the code in lastResult and posts it to the handler with arg1 and arg2 both set to
     * the code and the text from the message table as obj; if that table is null the lookup
     * throws, no message is posted, and the finally block still logs the code.
     */
    private void notifyResult(int resCode) {
        try {
            lastResult = resCode;
            String message = messages.get(resCode);
            if (handler != null) {
                handler.obtainMessage(resCode, resCode, resCode, message).sendToTarget();
            }
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            LogHelper.log("读身份证失败: " + resCode);
        }
    }

    private void sendMessage(int what, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, what, what, obj).sendToTarget();
        }
    }

    /**
     * In mode 1 the external reader is only told to stop after the timeout in seconds; in mode 0
     * it starts a new read, choosing the integrated path when the firmware allows it and
     * ReaderCore otherwise.
     */
    private void readIdCard(long timeout) {
        ReaderManager.getInstance().setDebugMode(false);

        try {
            if (mode == 1) {
                externalReader.stopReaderAfter((int) (timeout / 1000L));
            } else {
                config.setReadMode(3);
                maxState = 0;
                // A fresh card must exist before ReaderCore runs, because idImage and idInfoText
                // write straight into it.
                card = new IdentityCardZ();
                int result = 0;
                if (isIntegratedCard()) {
                    //读取一体卡
                    readIntegratedCard();
                } else {
                    result = reader.readIdCard(timeout);
                }
                // Only non-zero codes of ReaderCore are reported here. Success, and the result of
                // the integrated read, are reported through the idInfo callback.
                if ((result) != 0) {
                    notifyResult(result);
                    card.resCode = (result);
                }
            }
        } catch (Exception err) {
            Logger2.error(tag, "read id err", err);
            notifyResult(-99);
            card.resCode = (-99);
        }
    }


    /**
     * Builds the callback and the ReaderCore it is registered with; ReaderCore reports the image,
     * the raw text and the parsed record through the callback, and idInfo decides what the handler
     * receives.
     */
    private void initReader(String deviceId) {
        callback = new ReadCallback() {
            @Override
            public void idImage(byte[] image) {
                if (image != null) {
                    card.avatar = image;
                } else {
                    card.avatar = null;
                }
            }

            @Override
            public void idInfo(IdentityCardZ idCard) {
                try {
                    // The delivered record replaces the shared card, so fields set earlier by
                    // idImage or idInfoText are kept only if ReaderCore passes back the same
                    // object.
                    card = idCard;
                    if (card.resCode == 0) {
                        // With comparison switched on (startReading sets it) a successful read
                        // posts the device serial as what 0 instead of the card itself.
                        if (ReaderManager.getInstance().isEnabled()) {
                            sendMessage(0, getDeviceSerial());
                        } else {
                            sendMessage(0, card);
                        }
                    } else {
                        notifyResult(card.resCode);
                    }
                } catch (java.lang.Exception err) {
                    Logger2.error(tag, "initReader err", err);
                    notifyResult(-99);
                }
            }

            @Override
            public void idInfoText(byte[] originalData) {
                if (originalData != null) {
                    card.originalBytes = (originalData);
                    card.originalString = (CardDataFormatter.format(originalData));
                } else {
                    card.originalBytes = (null);
                    card.originalString = ("");
                }
            }

            @Override
            public void onNetDelayChange(long netDelay) {
            }
        };
        reader = new ReaderCore(context, deviceId, callback, new StateListener() {
            @Override
            public void stateChanged(int state) {
                // Only increases, so maxState keeps the furthest state reached during the current
                // read.
                if (state > maxState) {
                    maxState = state;
                }
            }
        }, new RetryPolicy() {
            @Override
            public boolean tryAgain(int tryCount) {
                // Asks ReaderCore to retry while the attempt count is 15 or less.
                if (tryCount <= 15) {
                    return true;
                }
                return false;
            }
        }, config);

        loadMessageTable();
    }

    /**
     * Writes an IMSI through SimCardCommands; SIM-level results are returned as they are, while a
     * thrown exception yields 0, which writeImsi counts as failure.
     */
    private int execCommand(String command) {
        try {
            if (!connected) {
                Logger2.warn(tag, "未连接写卡器");
                return Integer.parseInt(ICCardInfo.RES_CARD_NO_DERVICE);
            }
            if (!cardPowerOn()) {
                Logger2.warn(tag, "上电失败");
                return Integer.parseInt(ICCardInfo.RES_CARD_FAILED);
            }
            // Passing this makes SimCardCommands send its APDUs through transmitCard, which routes
            // them by mode.
            SimCardCommands helper = mode == 1 ? new SimCardCommands(externalReader) : new SimCardCommands(this);
            return helper.writeImsi(command);
        } catch (Exception err) {
            err.printStackTrace();
        }
        return 0;
    }

    private void sendData(String data) {
        reader.sendData(data);
    }

    private void loadMessageTable() {
        messages = ReaderUtils.getMessages();
    }

    /**
     * Reads a card in one request: command 0x93 returns the text record and the photo, command
     * 0x95 returns a further value stored in dn, and the finally block always echoes the result to
     * the reader and hands the card to callback.idInfo, which posts it to the handler.
     */
    private IdentityCardZ readIntegratedCard() {
        ReaderManager.getInstance().setDebugMode(false);

        CommandPacket response = reader.send(new CommandPacket().setCommand((byte) 0x93).setParam((byte) 0x00));
        card = new IdentityCardZ();
        try {
            // The three response checks run in this order, so a missing payload is reported as
            // -10131 even when the status would also be non-zero.
            if ((response == null) || (response.getData() == null)) {
                card.resCode = -10131;
                return card;
            }
            if ((response.getStatus()) != 0) {
                card.resCode = -10133;
                return card;
            }
            if (response.getCommand() != (byte) 0x93) {
                card.resCode = -10132;
                return card;
            }
            byte[] data = response.getData();
            byte[] rawResp = new byte[0x100];
            // The 256-byte text record starts at offset 14 of the payload, so the payload must
            // hold at least 270 bytes here and 1294 for the photo copy below; a shorter one throws
            // and the catch sets -99.
            System.arraycopy(data, 0x0E, rawResp, 0, 0x100);
            // Two characters at offset 0xF8 of the record pick the parser: "I" and "J" each have
            // their own, and any other value, null included, falls through to IdInfoParser.
            String cardType = IdentityCardZ.extract(rawResp, 0xF8, 2);

            try {
                // Kept separately so an encoding failure is only logged and does not stop the rest
                // of the parsing.
                card.originalString = ByteEncoder.encode(data);
            } catch (Exception ex) {
                Logger2.error("originalString e", ex);
            }

            if ((cardType == null) || (!cardType.equals("I"))) {
                if ((cardType != null) && (cardType.equals("J"))) {
                    Map info = IdentityCardZ.extractGATIDInfo(rawResp, null);
                    // For "J" cards the encoded string set above is replaced by the formatter's
                    // output; the other two branches keep it.
                    card.originalString = CardDataFormatter.format(data);
                    card.originalBytes = (rawResp);
                    card.idType = ("J");
                    card.CertType = ("J");
                    card.name = ((String) info.get("ID_NAME"));
                    card.address = ((String) info.get("ID_ADDRESS"));
                    card.authority = ((String) info.get("ID_ASSIGN_ORG"));
                    card.birth = ((String) info.get("ID_BIRTHDAY"));
                    card.birthPrim = (card.formatBirth((String) info.get("ID_BIRTHDAY")));
                    card.cardNo = ((String) info.get("ID_NUMBER"));
                    card.PassCardNo = ((String) info.get("ID_ACESSNUM"));
                    card.PassNu = ((String) info.get("ID_SIGNNUM"));
                    // Plain concatenation, so a missing date shows up as the text "null" on that
                    // side of the dash.
                    card.period = ((String) info.get("ID_VALID_FROM") + "-" + (String) info.get("ID_VALID_TO"));
                    card.periodPrim = (card.formatPeriod((String) info.get("ID_VALID_FROM"), (String) info.get("ID_VALID_TO")));
                    card.gender = ((String) info.get("ID_GENDER_NAME"));
                    card.periodStart = ((String) info.get("ID_VALID_FROM"));
                    card.periodEnd = ((String) info.get("ID_VALID_TO"));

                } else {

                    Map info = IdInfoParser.parse(rawResp, null);
                    card.originalBytes = (rawResp);
                    card.name = ((String) info.get("ID_NAME"));
                    card.address = ((String) info.get("ID_ADDRESS"));
                    card.authority = ((String) info.get("ID_ASSIGN_ORG"));
                    card.birth = ((String) info.get("ID_BIRTHDAY"));
                    card.birthPrim = (card.formatBirth((String) info.get("ID_BIRTHDAY")));
                    card.cardNo = ((String) info.get("ID_NUMBER"));
                    card.ethnicity = ((String) info.get("ID_NATION_NAME"));

                    card.period = ((String) info.get("ID_VALID_FROM") + "-" + (String) info.get("ID_VALID_TO"));
                    card.periodPrim = (card.formatPeriod((String) info.get("ID_VALID_FROM"), (String) info.get("ID_VALID_TO")));
                    card.gender = ((String) info.get("ID_GENDER_NAME"));
                    card.periodStart = ((String) info.get("ID_VALID_FROM"));
                    card.periodEnd = ((String) info.get("ID_VALID_TO"));
                }

            } else {
                Map info = IdentityCardZ.extractFPRIDInfo(rawResp, null);
                card.originalBytes = (rawResp);
                card.idType = ("I");
                card.chineseName = ((String) info.get("ID_CHINESE_NAME"));
                card.englishName = ((String) info.get("ID_NAME"));
                card.authorityCode = ((String) info.get("ID_ASSIGN_ORG"));
                card.birth = ((String) info.get("ID_BIRTHDAY"));
                card.birthPrim = (card.formatBirth((String) info.get("ID_BIRTHDAY")));
                card.cardNo = ((String) info.get("ID_NUMBER"));
                card.nationality = ((String) info.get("ID_NATION_NAME"));
                card.gender = ((String) info.get("ID_GENDER_NAME"));
                card.issuanceDate = ((String) info.get("ID_VALID_FROM"));
                card.expiryDate = ((String) info.get("ID_VALID_TO"));
            }

            // The photo block is the 1024 bytes that follow the text record, at 14 + 256 = 270,
            // and is decoded into a bitmap buffer of fixed size.
            byte[] photo_raw = new byte[1024];
            System.arraycopy(data, 270, photo_raw, 0, photo_raw.length);
            byte[] photo_bmp = new byte[38556];
            WLTService.wlt2Bmp(photo_raw, photo_bmp);
            card.avatar = (photo_bmp);

            // The photo is already on the card, so a failure of this second command only changes
            // resCode and leaves the parsed fields in place.
            CommandPacket dnResponse = reader.send(new CommandPacket().setCommand((byte) 0x95).setParam((byte) 0x00));
            if ((dnResponse == null) || (dnResponse.getData() == null)) {
                card.resCode = -10134;
            } else if ((dnResponse.getStatus()) != 0) {
                card.resCode = -10136;
            } else if (dnResponse.getCommand() != (byte) 0x95) {
                card.resCode = -10135;
            } else {
                String dn = ByteArrays.toHexString(dnResponse.getData(), 0, 0x00, dnResponse.getData().length);
                if (!TextHelper.isEmpty(dn)) {
                    // Drops the last four hex characters, the final two bytes of the response; for
                    // a 10-byte response 20 characters become 16.
                    dn = dn.substring(0, dn.length() - 4);
                    card.dn = (dn);
                }
                card.resCode = 0;
            }

        } catch (Exception ex) {
            Logger2.error(tag, "readIDByIntegrated e", ex);
            card.resCode = -99;
        } finally {
            // The return inside finally means the card is returned and idInfo is called even after
            // an exception, with resCode -99 in that case.
            if (card.resCode == 0) {
                sendData(CardDataFormatter.toJson(card));
            } else {
                try {
                    // On failure the reader receives only a JSON object whose "result" is the
                    // error code; a JSONException here is ignored.
                    sendData(new JSONObject().put("result", card.resCode).toString());
                } catch (JSONException err) {
                }

            }
            if (callback != null) {
                callback.idInfo(card);
            }
            return card;
        }
    }

    // 固件版本号中第4到7位为年份，不早于2019且倒数第5位不小于5时支持一体化读卡
    private boolean isIntegratedCard() {

        // Worked example: "XYZ2020060101" has 13 characters, gives year 2020, and its character at
        // index 8 is '6', so it returns true; a non-digit in either place, or a version of only 5
        // or 6 characters, throws and the catch returns false.
        try {
            String firmware = config.getFirmwareVersion();
            if (!TextHelper.isEmpty(firmware)) {
                if (firmware.length() >= 5) {
                    Logger2.info(firmware);
                    String yearText = firmware.substring(3, 7);
                    if (TextHelper.isEmpty(yearText)) {
                        return false;
                    } else {
                        int year = Integer.valueOf(yearText).intValue();
                        if ((year < 0x7E3)) {
                            return false;
                        }
                        int digit = Integer.valueOf(String.valueOf(firmware.toCharArray()[(firmware.length() - 5)])).intValue();
                        if (digit < 5) {
                            return false;
                        }

                    }
                    return true;
                }
            }

        } catch (Exception ex) {
            Logger2.error(tag, "isIntegrated err ", ex);
        }
        return false;
    }

    /**
     * Sends one APDU through SimCardCommands after the same connection and power checks as
     * execCommand; an exception yields 0.
     */
    public int runCommand(String sCmdAPDU, byte rspLen) {
        SimCardCommands cardCmd = null;
        try {
            if (!connected) {
                Logger2.warn(tag, "未连接写卡器");
                return Integer.parseInt(ICCardInfo.RES_CARD_NO_DERVICE);
            }
            if (!cardPowerOn()) {
                Logger2.warn(tag, "上电失败");
                return Integer.parseInt(ICCardInfo.RES_CARD_FAILED);
            }
            cardCmd = mode == 1 ? new SimCardCommands(externalReader) : new SimCardCommands(this);
            return cardCmd.runCommand(sCmdAPDU, rspLen);
        } catch (Exception err) {
            err.printStackTrace();
        }
        return 0;
    }

    /**
     * Copies the ICCID's default-charset bytes into iccid, which must be at least that long,
     * otherwise the copy throws and -1 is returned.
     */
    public int readCardId(byte[] iccid) {
        try {
            if (mode == 1) {
                return externalReader.readIccid(iccid);
            }
            ICCardInfo retInfo = getCardInfo();

            if (retInfo.retCode.equals("0")) {

                // Returns 1 when getCardInfo mapped the card type to "1" (the helper returned
                // "-1") and 0 for any other type; a failed read returns -1.
                if (retInfo.CARDTYPE.equals("1")) {

                    byte[] iccidBytes = retInfo.ICCID.getBytes();
                    System.arraycopy(iccidBytes, 0, iccid, 0, iccidBytes.length);
                    return 1;
                } else if (retInfo.CARDTYPE.equals("0")) {

                    byte[] iccidBytes = retInfo.ICCID.getBytes();
                    System.arraycopy(iccidBytes, 0, iccid, 0, iccidBytes.length);

                    return 0;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -1;

    }

    public void disconnect() {
        try {
            if (connected) {
                // Cleared before closing, so the object counts as disconnected even if closing
                // throws.
                connected = false;
                if (mode == 1) {
                    externalReader.disconnect();
                } else {
                    reader.disconnect();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setDecodeListener(IDecodeIDServerListener listener) {
        reader.setDecodeListener(listener);
    }

    /**
     * Returns false at once for an empty address; with no default adapter or no device, returnCode
     * stays -1 and the reader is marked disconnected.
     */
    public boolean connect(String bleAddress) {
        if (TextHelper.isEmpty(bleAddress))
            return false;
        mode = 0;
        int returnCode = -1;
        BluetoothAdapter adapter;
        if ((adapter = BluetoothAdapter.getDefaultAdapter()) != null) {
            BluetoothDevice bt = adapter.getRemoteDevice(bleAddress);
            if (bt != null) {

                String bluetoothName = bt.getName();
                // A device without a name always goes to ReaderCore; a matching one reuses the
                // ExternalCardReader created on an earlier connect.
                if (bluetoothName != null && (bluetoothName.startsWith("XGD") || bluetoothName.startsWith("DQ") || bluetoothName.startsWith("M2"))) {
                    if (externalReader == null) {
                        externalReader = new ExternalCardReader(handler, context);
                    }
                    mode = 1;
                    returnCode = externalReader.connect(bleAddress);
                } else {
                    returnCode = reader.connect(bleAddress);
                }
            }
        }
        if (returnCode != 0) {
            connected = false;
        } else {
            connected = true;
        }
        Logger2.info("连接阅读器结果:" + returnCode);
        return returnCode == 0;
    }

    public boolean writeImsi(String imsi, String smsNo) {
        Logger2.info("写入IMSI:" + imsi + ",smsNo:" + smsNo);
        if (mode == 1) {
            return externalReader.writeImsiAndSms(imsi, smsNo);
        }
        // Short-circuit: the SMS number is sent only after the IMSI write returned 1, and both
        // must return 1 for true.
        return execCommand(imsi) == 1 && runCommand(smsNo, (byte) 0) == 1;
    }

    public void readCard() {
        readIdCard(timeout);
    }

    /**
     * Reports a missing connection or failed power-on through retCode before touching the card,
     * then reads the card type and the ICCID in that order.
     */
    public ICCardInfo getCardInfo() {
        ICCardInfo retInfo = null;
        retInfo = new ICCardInfo();
        try {
            if (!connected) {
                retInfo.retCode = (ICCardInfo.RES_CARD_NO_DERVICE);
                return retInfo;
            }
            if (!cardPowerOn()) {
                retInfo.retCode = (ICCardInfo.RES_CARD_FAILED);
                return retInfo;
            }
            SimCardCommands helper = mode == 1 ? new SimCardCommands(externalReader) : new SimCardCommands(this);
            String cardType = helper.getCardType();
            String ICCIDInfo = helper.readIccid();
            // A card type of "-1" from the helper becomes CARDTYPE "1", and any other value
            // becomes "0".
            if ("-1".equalsIgnoreCase(cardType)) {
                retInfo.CARDTYPE = "1";
            } else {
                retInfo.CARDTYPE = "0";
            }
            if ("-1".equalsIgnoreCase(ICCIDInfo)) {
                retInfo.retCode = (ICCardInfo.RES_CARD_FAILED);
                retInfo.ICCID = "";
            } else {
                retInfo.retCode = (ICCardInfo.RES_CARD_SUCCESS);
                retInfo.ICCID = ICCIDInfo;
            }
        } catch (Exception err) {
            err.printStackTrace();
            retInfo.retCode = (ICCardInfo.RES_CARD_FAILED);
        }

        return retInfo;
    }


    @Override
    public void cardPowerOff() {
        try {
            if (mode == 1) {
                externalReader.cardPowerOff();
            } else {
                reader.powerOff();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }


    @Override
    public boolean cardPowerOn() {
        try {
            if (mode == 1) {
                return externalReader.cardPowerOn();
            }
            // In mode 0 any non-null reply to power-on counts as success.
            if (reader.powerOn() != null) {
                return true;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        return false;
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public String getAppPackageName() {
        String pkgName = context.getPackageName();
        String appInfo = "";
        try {
            appInfo = context.getPackageManager().getApplicationInfo(pkgName, 0).packageName;
        } catch (PackageManager.NameNotFoundException err) {
            err.printStackTrace();
        }
        return appInfo;
    }

    public String getDeviceSerial() {
        return reader.getDeviceSerial();
    }


    public void startReading() {
        // Turns comparison on before reading, so a successful idInfo will post the device serial
        // rather than the card.
        ReaderManager.getInstance().setEnabled(true);
        if (mode == 1) {
            externalReader.restartReader();
        } else {
            if (isIntegratedCard()) {
                // Calls the integrated read directly, so the read-mode setting and maxState reset
                // done by readIdCard are skipped on this path.
                readIntegratedCard();
            } else {
                readCard();
            }
        }
    }

    @Override
    public byte[] transmitCard(byte[] data) {
        try {
            // The APDU is logged as hex before it is routed, so a null data array throws here; an
            // IOException from either backend gives null.
            Logger2.debug("apdu:" + ByteArrays.toHexString(data, 0, 0, data.length));
            if (mode == 1) {
                return externalReader.transmitCard(data);
            }

            return reader.transmit(data);
        } catch (IOException err) {
            err.printStackTrace();
        }
        return null;
    }
}
