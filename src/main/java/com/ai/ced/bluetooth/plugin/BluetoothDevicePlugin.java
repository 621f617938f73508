/*
 * Connects a Bluetooth ID-card and SIM-card reader client to Cordova callbacks. The constructor
 * registers this object as the client's callback and loads the saved protocol type. initReader
 * stores the encryption key and library, then connect, readIdCard, readIccid and writeImsi drive
 * the device. An ID-card read runs on an AsyncTask, and its result flows through fillCardInfo into
 * an IdCardInfo, then through sendCardInfo into a JSON reply. Two stored callbacks are shared
 * state: readCallback receives card data, while connectCallback receives init, write and ICCID
 * replies.
 */
package com.ai.ced.bluetooth.plugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ai.ced.bluetooth.reader.IdcardUtils;
import com.ai.ced.bluetooth.reader2.IdCardInfo;
import com.ai.wsl.js.LogUtil;
import com.velsaren.encrylib.EncrylibInterface;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.OnClientCallback;
import com.cyrelio.sdk.bt.BtReadClient;
import com.cyrelio.sdk.bt.OnBluetoothListener;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;
import com.cyrelio.sdk.utils.SharedConfig;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothDevicePlugin implements OnClientCallback, OnBluetoothListener {

    public Activity activity;
    private BtReadClient btClient;
    private EncrylibInterface encrylib;
    private String encryptKey;//加密密钥
    /**
     * Passed to readCert on every read. The constructor replaces this initial 1 with the saved
     * "protocolType" setting, or with 0 if none is saved.
     */
    private int protocolType=1;
    /**
     * Set in ReadCardTask.onPreExecute and read by onIdCardRead to log the elapsed read time.
     */
    private long startTime;
    /**
     * Formats today's date in the same digit-only form that sendCardInfo gives the card's end
     * date, so isNotExpired can compare the two.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");


    public BluetoothDevicePlugin(Activity activity) {
        this.activity = activity;
        btClient=BtReadClient.getInstance();
        btClient.setClientCallback(this);
        //默认移动协议
        protocolType = SharedConfig.getInstance(activity).readInt("protocolType", 0);
        log(protocolType == 0 ? "移动协议" : "联通协议");

    }

    /**
     * byte数组转String
     *
     * @param bytes
     * @return String
     */
    public static String bytesToChars(byte[] bytes) {
        // Casts each byte straight to a char, so a negative byte sign-extends into a char at or
        // above U+FF80. Returns null for a null or empty array.
        if (bytes != null && bytes.length > 0) {
            int len = bytes.length;
            char[] chars = new char[len];
            for (int i = 0; i < len; i++) {
                chars[i] = (char) bytes[i];
            }
            return String.valueOf(chars);
        }
        return null;
    }

    /**
     * Reached only through handler message 200. A retCode of 1 means success; any other code is
     * reported in hex on connectCallback, so 0x41 becomes "...41".
     */
    private void onIdCardRead(final IDCardItem value) {
        if (value.retCode == 0x01) {
            fillCardInfo(value);
            log("读取共耗时:" + (System.currentTimeMillis() - startTime) + "毫秒");
        } else {
            String msg = "身份证读取失败"
                    + Integer.toHexString(value.retCode);
            sendResult("0001", msg, connectCallback);
        }
    }

    /**
     * Called on the main thread from ReadCardTask. A failure is reported with CardCode's text
     * description, on the callback that was captured when the task was created.
     */
    private void onIdCardReadResult(final IDCardItem value, CallbackContext callback) {
        if (value.retCode == 0x01) {
            fillCardInfo(value);
        } else {
            log(CardCode.errorCodeDescription(value.retCode));
            String msg = "身份证读取失败"
                    + Integer.toHexString(value.retCode);
            log(msg);
            String descriptionMsg = "身份证读取失败"
                    + CardCode.errorCodeDescription(value.retCode);
            sendResult("0001", descriptionMsg, callback);
        }
    }

    private void sendResponse(JSONObject ret, CallbackContext callback) {
        LogUtil.logDebug("BluetoothDevicePlugin", "sendRespInfo......" + ret.toString());
        PluginResult result = new PluginResult(PluginResult.Status.OK, ret);
        // Keeping the callback means the JavaScript side stays registered, so one callback can
        // receive several replies.
        result.setKeepCallback(true);
        callback.sendPluginResult(result);

    }

    /**
     * Maps card type "I" to "k" and "J" to "5", both with the English name, and every other type
     * to "0". Type "J" also skips nation data and adds the pass number and issue count. The start
     * and end dates are joined with "-" so that sendCardInfo can split them again.
     */
    private void fillCardInfo(IDCardItem myCert) {
        StringBuilder sb = new StringBuilder();
        IdCardInfo idCardInfo = new IdCardInfo();
        idCardInfo.setName(myCert.partyName);
        if ("I".equals(myCert.idCardType)) {
            idCardInfo.setEnglishName(myCert.englishName);
            idCardInfo.setCardType("k");
        } else if ("J".equals(myCert.idCardType)) {
            idCardInfo.setEnglishName(myCert.englishName);
            idCardInfo.setCardType("5");
        } else {
            idCardInfo.setCardType("0");
        }
        idCardInfo.setSex(myCert.gender);
        if (!"J".equals(myCert.idCardType)) {
            idCardInfo.setNationLabel(myCert.nation);
            idCardInfo.setExtra(myCert.nationCode);
        }
        idCardInfo.setBirth(myCert.bornDay);
        idCardInfo.setAddress(myCert.certAddress);
        idCardInfo.setCardNo(myCert.certNumber);
        idCardInfo.setAuthority(myCert.certOrg);
        idCardInfo.setValidPeriod(myCert.effDate + "-" + myCert.expDate);
        //港澳台户口本独有字段
        if ("J".equals(myCert.idCardType)) {
            idCardInfo.setPassNo(myCert.passNumber);
            idCardInfo.setIssueNo(myCert.numberOfIssues);
        }
        LogUtils.i("item.fingerprint == null " + (null == myCert.fingerprint));
        if (null != myCert.fingerprint) {
            sb.append("指纹特征:" + ByteUtils.byteToHexString(myCert.fingerprint) + "");
        }
        // The fingerprint hex is only printed to stdout and is never placed in the reply.
        System.out.println(sb.toString());

        if (null != myCert.picBitmap) {
            idCardInfo.setPhoto(IdcardUtils.bitmapToBase64(scaleBitmap(myCert.picBitmap)));
        } else {
            LogUtils.e("item.picBitmap = null");
        }
        sendCardInfo(idCardInfo);
    }

    /**
     * Holds only the most recent task. A new readIdCard call replaces it without cancelling the
     * earlier one.
     */
    private ReadCardTask readTask;

    /**
     * 读卡异步任务
     *
     */
    class ReadCardTask extends AsyncTask {

        private CallbackContext callback;

        public ReadCardTask(CallbackContext callbackContext) {
            this.callback = callbackContext;
        }

        /**
         * Runs on the worker thread, where the blocking readCert call happens.
         */
        protected IDCardItem readCardInBackground(Intent... params) {
            return btClient.readCert(protocolType);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return readCardInBackground((Intent[]) params);
        }

        protected void deliverResult(IDCardItem item) {
            super.onPostExecute(item);
            // Runs on the main thread.
            onIdCardReadResult(item, callback);
        }

        @Override
        protected void onPostExecute(Object data) {
            deliverResult((IDCardItem) data);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background read starts, so the logged time
            // includes the whole read.
            startTime = System.currentTimeMillis();
        }

    }

    /**
     * 读取身份证
     */
    public void readIdCard(CallbackContext callbackContext) {
        // Set before the task starts, because sendCardInfo replies on readCallback rather than on
        // the task's callback.
        this.readCallback = callbackContext;

        //异步读卡
        readTask = new ReadCardTask(callbackContext);
        // The array is empty because readCardInBackground ignores its parameters.
        readTask.execute(new Intent[0]);
    }

    public boolean connect(String deviceNo, CallbackContext callbackContext) {
        this.connectCallback = callbackContext;
        // connectBt runs on the caller's thread, and its boolean result is returned directly.
        return connectDevice(deviceNo, connectCallback);
    }

    CallbackContext connectCallback;
    CallbackContext readCallback;

    private boolean connectDevice(String deviceNo, CallbackContext callbackContext) {
        this.connectCallback = callbackContext;
        log("开始连接设备...");
        boolean connected = btClient.connectBt(deviceNo);
        log(connected ? "蓝牙连接成功" : "蓝牙连接失败");
        return connected;
    }

    /**
     * 对图片进行缩放
     *
     * @param origin 图片数据
     * @return 缩放后的图片
     */
    protected Bitmap scaleBitmap(Bitmap origin) {
        // The scale is the screen width divided by six times the photo width, which makes the
        // photo one sixth of the screen wide with its aspect ratio kept. For example, a 1080 px
        // screen and a 102 px photo give 1080/612 ≈ 1.76, so the result is about 180 px wide.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;

        // 创建操作图片用的矩阵对象
        Matrix matrix = new Matrix();
        // 缩放处理图片
        float scaleWidth = width / (6.0F * origin.getWidth());
        matrix.postScale(scaleWidth, scaleWidth);

        return Bitmap.createBitmap(origin, 0, 0, origin.getWidth(),
                origin.getHeight(), matrix, true);
    }

    /**
     * 获取读卡函数调用的失败原因
     *
     * @param cardCode 调用读卡函数获取到的返回码
     * @return 返回调用读卡函数失败时的详细描述
     */
    protected String getErrorDescription(int cardCode) {
        return (CardCode.errorCodeDescription(cardCode));
    }

    public void log(String msg) {
        System.out.println(msg);
    }

    @Override
    public void preExcute(long totalLength) {

    }

    @Override
    public void updateProgress(int progress) {
        // These client events are posted as numbered messages, and uiHandler's switch handles them
        // on its Looper thread.
        uiHandler.obtainMessage(100, progress, progress).sendToTarget();
    }

    @Override
    public void connectionLost() {

    }

    @Override
    public void connectResult(boolean isConnected) {
        // arg1 is 1 for connected and 0 otherwise, which is what case 700 tests.
        uiHandler.obtainMessage(700, isConnected ? 1 : 0, isConnected ? 1 : 0)
                .sendToTarget();
    }

    @Override
    public void onConnectChange(int connectState) {
        uiHandler.obtainMessage(400, connectState, connectState)
                .sendToTarget();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the plugin. Cases
     * 100, 300, 400, 500 and 600 do nothing. Case 200 expects an IDCardItem in obj, and case 900
     * logs the description of the init status.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 100:// 读卡进度更新
                    break;
                case 200:
                    onIdCardRead((IDCardItem) msg.obj);
                    break;
                case 300:
                    break;
                case 400:// 连接状态发生变化
                    break;
                case 500:
                    break;
                case 600:
                    if (msg.arg1 == 100 || msg.arg1 == 101 || msg.arg1 == 102) {
                    }
                    break;
                case 700:// 连接蓝牙设备
                    if (msg.arg1 == 1) {
                        log("断开");
                        log("蓝牙连接成功!");
                        ByteBuffer shared = ByteBuffer.allocate(10);
                        shared.put((byte) 1);
                    } else {
                        log("连接");
                        log("蓝牙断开!");
                    }
                    break;
                case 800:
                    System.out.println(msg.obj.toString());
                    break;
                case 900:// 初始化结果
                    log(getErrorDescription(msg.arg1));
                    break;
                case 1000:
                    System.out.println(msg.obj.toString());
                    break;
            }
        }
    };

    /**
     * An empty card type gets reply code 9999. Any exception, including a missing field, is only
     * printed, so no reply is sent.
     */
    public void sendCardInfo(IdCardInfo idCardInfo) {
        try {
            if (!idCardInfo.getCardType().equals("")) {

                JSONObject idcardJson = new JSONObject();
                JSONObject jsonObj = new JSONObject();
                idcardJson.put("respCode", "0000");
                idcardJson.put("respDesc", "8003" + "读取身份证成功");
                jsonObj.put("name", idCardInfo.getName());
                // "男" maps to "1"; any other sex text maps to "0".
                jsonObj.put("sexCode", idCardInfo.getSex().equals("男") ? "1" : "0");
                jsonObj.put("sexName", idCardInfo.getSex());
                // Strips the year, month and day characters and the spaces, leaving only the
                // digits of the birth date.
                jsonObj.put("birth", idCardInfo.getBirth().replace("年", "").replace("月", "").replace("日", "").replace(" ", ""));
                jsonObj.put("nationCode", idCardInfo.getExtra());
                jsonObj.put("nationName", idCardInfo.getNationLabel());
                jsonObj.put("address", idCardInfo.getAddress());
                jsonObj.put("idNum", idCardInfo.getCardNo());
                jsonObj.put("signOffice", idCardInfo.getAuthority());
                // A period string without "-" makes time[1] throw, and the catch below then sends
                // no reply.
                String[] time = idCardInfo.getValidPeriod().split("-");
                String st = time[0];
                String st_end = time[1];
                jsonObj.put("usefulStartDate", st.replace(".", ""));
                jsonObj.put("usefulEndDate", st_end.replace(".", ""));
                String nowDate = dateFormat.format(new Date());
                boolean isNotExpied = IdcardUtils.isNotExpired(st_end.replace(".", ""), nowDate);
                //扩展字段
                jsonObj.put("cardType", idCardInfo.getCardType());
                jsonObj.put("passNo", idCardInfo.getPassNo());
                jsonObj.put("issueNo", idCardInfo.getIssueNo());
                jsonObj.put("pic", idCardInfo.getPhoto());
                // The encrypted fields are added only when a non-empty key was given to
                // initReader. Spaces are removed from the name and address before they are
                // encrypted.
                if (!TextUtils.isEmpty(encryptKey)) {
                    Log.d("BluetoothDevicePlugin", "encryptKey is set");
                    //客户名加密
                    String idCardNameEncrypt = encrylib.encryptData(encryptKey, idCardInfo.getName().replaceAll(" ", ""));
                    String idCardNoEncrypt = encrylib.encryptData(encryptKey, idCardInfo.getCardNo());
                    String idCardAddressEncrypt = encrylib.encryptData(encryptKey, idCardInfo.getAddress().replaceAll(" ", ""));
                    jsonObj.put("nameEncript", idCardNameEncrypt);
                    jsonObj.put("idNumEncript", idCardNoEncrypt);
                    jsonObj.put("addressEncript", idCardAddressEncrypt);
                }
                // An expired card still returns the full data, wrapped under respCode "0100"
                // instead of "0000".
                if (!isNotExpied) {
                    JSONObject expiredJson = new JSONObject();
                    expiredJson.put("data", jsonObj);
                    expiredJson.put("respCode", "0100");
                    expiredJson.put("respDesc", "身份证已过期，不允许办理此业务!");
                    sendResponse(expiredJson, readCallback);
                } else {
                    idcardJson.put("data", jsonObj);
                    sendResponse(idcardJson, readCallback);
                }
            } else {
                JSONObject unsupportedJson = new JSONObject();
                unsupportedJson.put("respCode", "9999");
                unsupportedJson.put("respDesc", "读取身份证失败外国人身份证不支持");
                sendResponse(unsupportedJson, readCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 写短信中心号
     *
     * @param smsc 短信中心号码
     */
    public void writeSmsCenter(String smsc) {
        // The number must be exactly 11 characters long. WriteSMSC returns 1 on success; any other
        // code is translated through CardCode.
        if (smsc.length() != 11) {
            String descStr = "请输入正确的短信中心号码";
            sendResult("9999", descStr, connectCallback);
            return;
        }
        int smscCode = btClient.WriteSMSC(smsc, (byte) 1);
        if (smscCode != 1) {
            String errorMsg = CardCode.errorCodeDescription(smscCode);
            sendResult("9999", errorMsg, connectCallback);
        } else {
            sendResult("0000", "  卡尔写imsi成功, 写smsc成功", connectCallback);
            log("写入smsc：" + smsc);
        }
    }

    /**
     * The key and library stored here are used later by sendCardInfo. The init status is posted as
     * message 900, so it is only logged and no callback reply is sent.
     */
    public void initReader(String encryptKey, EncrylibInterface encrylib, CallbackContext callbackContext, String appId, String appKey, String appSecret, int babyType) {
        this.encryptKey = encryptKey;
        this.encrylib = encrylib;
        this.connectCallback = callbackContext;
        // The last argument defaults to true when no "wss" preference is stored.
        int status = btClient.init(activity.getApplicationContext(), appId, babyType, appKey, appSecret, PluginUtils.isWssEnabled(activity.getApplicationContext()));
        uiHandler.obtainMessage(900, status, status).sendToTarget();
    }

    /**
     * The callback parameter shadows the field, so the reply goes to whichever callback the caller
     * passes in.
     */
    public void sendResult(String respCode, String errorMsg, CallbackContext connectCallback) {
        try {
            LogUtil.logDebug("BluetoothDevicePlugin", "sendRespInfo......" + errorMsg + "-" + respCode);
            JSONObject error = new JSONObject();
            error.put("respCode", respCode);
            error.put("respDesc", errorMsg);
            sendResponse(error, connectCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 写卡尔卡
     *
     * @param imsi2g  2g卡号
     * @param smscStr 短信中心号码
     */
    public void writeImsi(String imsi2g, String smscStr) {
        //check input params
        byte imsi[] = new byte[15];
        byte smsc[] = new byte[15];

        // Stores each digit as its ASCII code, e.g. '7' becomes 0x37. A non-digit throws
        // NumberFormatException; past 15 characters the arrays are full, and the length check fails.
        for (int i = 0; i < imsi2g.length() && i < imsi.length; i++) {
            int k = Integer.parseInt(imsi2g.substring(i, i + 1)) % 10;
            imsi[i] = (byte) (k + 0x30);
        }
        for (int i = 0; i < imsi2g.length() && i < smsc.length; i++) {
            int k = Integer.parseInt(imsi2g.substring(i, i + 1)) % 10;
            smsc[i] = (byte) (k + 0x30);
        }
        // The input must be exactly 15 characters long. On success, the only reply comes from
        // writeSmsCenter, called below.
        if (imsi == null || imsi2g.length() != 15) {
            sendResult("0003", "2G 请输入正确的2G imsi", connectCallback);
        } else if (smsc != null && smsc.length != 15) {
            sendResult("0003", "2G 请输入正确的2G imsi", connectCallback);
        } else {
            int err = btClient.WriteIMSI(imsi2g.getBytes(), imsi2g.getBytes());
            if (err != 1) {
                // Return code 65 gets its own message, telling the user to check the blank card;
                // other codes are translated through CardCode.
                if (err == 65) {

                    sendResult("0003", "请检查是否是白卡或白卡是否插好", connectCallback);
                } else {
                    sendResult("0003", CardCode.errorCodeDescription(err), connectCallback);
                }
            } else {
                log("写入 2g：" + bytesToChars(imsi) + "    3g：" + bytesToChars(smsc));
                writeSmsCenter(smscStr);
            }
        }
    }

    /**
     * 读卡尔卡
     */
    public void readIccid(CallbackContext cb) throws JSONException {

        this.connectCallback = cb;

        String iccidStr = btClient.readICCID();
        // A reply that is empty or shorter than 10 characters is treated as an error code, not an
        // ICCID; an empty one as no reply (0).
        if (TextUtils.isEmpty(iccidStr) || iccidStr.length() < 10) {
            // A short reply that is not numeric makes parseInt throw a NumberFormatException,
            // which propagates to the caller.
            sendResult("0002", CardCode.errorCodeDescription(TextUtils.isEmpty(iccidStr) ? 0 : Integer.parseInt(iccidStr)), connectCallback);
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("respCode", "0000");
        jsonObject.put("respDesc", "卡尔8003读取iccid成功");
        JSONObject dataObject = new JSONObject();
        dataObject.put("iccid", iccidStr);
        // Always sent as an empty string.
        dataObject.put("strcardtype", "");
        jsonObject.put("data", dataObject);
        sendResponse(jsonObject, connectCallback);
    }
}
