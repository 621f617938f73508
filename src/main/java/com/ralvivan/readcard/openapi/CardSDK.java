/*
 * Public facade over CardReader with one instance per connection mode. getInstance caches one
 * CardSDK per Mode in a static map, and each instance owns a CardReader set to the matching
 * connection type. Configuration setters, register methods and read methods all act on that same
 * reader. Device-query and SIM methods reject NFC mode through Preconditions.checkArgument before
 * reaching it. Nested types carry device info, read results, error codes and listener callbacks.
 */
package com.ralvivan.readcard.openapi;

import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Handler;

import com.ralvivan.readcard.reader.CardReader;
import com.ralvivan.readcard.idcard.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * controlMap存储了CardSDK对象，每一种通信模式只创建一个对象，依次存取
 */
public class CardSDK {

     /**
      * Keyed by Mode, and entries are never removed, so an instance and its reader stay for the
      * life of the process.
      */
     private static Map<Mode, CardSDK> controlMap = new HashMap<Mode, CardSDK>();

     private Mode currentMode;
     private CardReader commonControl;
     /**
      * Each instance creates its own CardReader. The switch maps each of the three Mode constants
      * to the ConnectionType of the same name.
      */
     private CardSDK(Mode mode) {
          currentMode = mode;
          commonControl = new CardReader();

          // 设置连接方式
          switch (mode) {
          case BlueTooth:
               commonControl.setConnectionType(CardReader.ConnectionType.BlueTooth);
               break;
          case OTG:
               commonControl.setConnectionType(CardReader.ConnectionType.OTG);
               break;
          case NFC:
               commonControl.setConnectionType(CardReader.ConnectionType.NFC);
               break;
          }

     }

     /**
      * 以单例形式创建CardSDK控制器
      * 
      * @param mode
      *            连接设备的方式
      */
     public static CardSDK getInstance(CardSDK.Mode mode) {
          // A null mode is rejected before the map lookup.
          Preconditions.checkArgument(mode != null, "Mode类型不能为空");
          // Only the first call for a mode creates the instance; later calls return the same
          // object. Settings made by one caller are therefore seen by every caller of that mode.
          CardSDK instance = controlMap.get(mode);
          if (instance == null) {
               instance = new CardSDK(mode);
               controlMap.put(mode, instance);
          }
          return instance;
     }

     /**
      * 获取SAM卡的AID
      * 
      * @return 返回SAM卡的AID
      */
     public String getCardAID() {
          // This guard recurs in every device and SIM method: in NFC mode the call fails in
          // checkArgument and never reaches the reader.
          Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
          return commonControl.getDeviceSerial();
     }

     /**
      * 获取连接设备的信息
      * 
      * @return 返回DeviceInfo类型
      */
     public DeviceInfo getDeviceInfo() {
          Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
         return commonControl.getDeviceInfo();
     }

     /**
      * 获取模块的序列号
      */
     public String getSerialNumber(){
    	 Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
    	 return commonControl.getSerialNumber(true, 3);
     }
     
     /**
      * 获取连接服务器的IP
      * 
      * @return 返回服务器的IP
      */
     public String getServerAddress() {
          return commonControl.getServerAddress();
     }

     /**
      * 获取连接服务器的端口号
      * 
      * @return 返回服务器的端口号
      */
     public int getServerPort() {
          return commonControl.getPort();
     }

     /**
      * 读取模块卡的状态
      * 
      * @return 模块卡的状态
      */
     public int getSimState() {
          Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
          return commonControl.getCardFlag(true);
     }

     public String getVersion() {
          Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
          return commonControl.getVersion(true);
     }

     /**
      * 读取设备的电压信息
      * 
      * @return 当前电压
      */
     public float getVoltage() {
          Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
          return commonControl.getBatteryLevel(true);
     }

     /**
      * 异步读卡
      */
     public synchronized void readCard_Async() {
          // Synchronized on this CardSDK, so this call and readCard_Sync on the same instance do
          // not overlap here. Instances of different modes are not serialized against each other.
          commonControl.readIdCardAsync();
     }

     /**
      * 同步读卡，读卡结果做为返回值返回
      * 
      * @return 读卡结果
      */
     public synchronized IDCardResult readCard_Sync() {
          // Holds this instance's lock for the whole blocking read, so another read through the
          // same mode waits for it.
          return commonControl.readIdCard();
     }

     /**
      * 读取SIM卡的IMSI
      * 
      * @return 返回SIM的IMSI号
      */
     public String readIMSI() {
          Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
          return commonControl.getImsi();
     }

     /**
      * 读取模块SIM卡的ICCID
      * 
      * @param ICCID
      *            用于存放读取到的ICCID
      * 
      * @return 读取ICCID的状态
      */
     public int readSimICCID(byte[] ICCID) {
          Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
         // The reader writes the ICCID into the caller's array; the int returned is only a status.
         return commonControl.readIccid(ICCID);
     }

     /**
      * 注册身份证阅读蓝牙连接,传入当前蓝牙连接的硬件地址
      * 
      * @param mac
      *            MAC地址
      * @return 注册状态,true：注册成功,false：注册失败
      */
     public boolean registerBTCard(String mac) {
         return commonControl.connectBluetooth(mac);
     }

     /**
      * 注册身份证阅读NFC连接
      * 
      * @param intent
      * @return 注册状态,true：注册成功,false：注册失败
      */
     public boolean registerNFCCard(Intent intent) {
         return commonControl.readNfcIntent(intent);
     }

     /**
      * 注册身份证阅读NFC连接
      * 
      * @param tag
      * @return 注册状态,true：注册成功,false：注册失败
      */
     public boolean registerNFCCard(Tag tag) {
         return commonControl.readNfcTag(tag);
     }

     /**
      * 注册身份证阅读OTG阅读器
      * 
      * @return 注册状态true:注册成功,false:注册失败
      */
     public boolean registerOTGCard() {
         return commonControl.connectOtg();
     }

     /**
      * 手动设置
      * 
      * @param cardType
      */
     public void setCode(int cardType) {
    	 // Assigns the reader's public cardType field directly, with no validation here.
    	 commonControl.cardType = cardType;
     }

     /**
      * 设置上下文对象
      * 
      * @param context
      */
     public void setContext(Context context) {
          commonControl.setContext(context);
     }

     /**
      * 设置Handler
      * 
      * @param handler
      */
     public void setHandler(Handler handler) {
          commonControl.setHandler(handler);
     }

     /**
      * 设置连接设备的Key
      * 
      * @param key
      */
     public void setKey(String key) {
          // The key is handed to the reader as its device MAC through setDeviceMac.
          commonControl.setDeviceMac(key);
     }

     /**
      * 设置进度监听者
      * 
      * @param progressListener
      *            进度监听者实例
      */
     public void setOnReadIDCardProgressListener(OnReadIDCardProgressListener progressListener) {
    	 commonControl.setProgressListener(progressListener);
     }

     /**
      * 设置结果监听者
      * 
      * @param resultListener
      *            结果监听者实例
      */
     public void setOnReadIDCardResultListener(OnReadIDCardResultListener resultListener) {
          commonControl.setResultListener(resultListener);
     }

     /**
      * 设置服务器地址
      * 
      * @param address
      *            需要设置的服务器地址
      */
     public void setServerAddress(String address) {
          commonControl.setServerAddress(address);
     }

     /**
      * 设置服务器的端口号
      * 
      * @param port
      *            当前服务器的端口号
      */
     public void setServerPort(int port) {
          commonControl.setPort(port);
     }

     public boolean simInit() {
          Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
         return commonControl.simInit();
     }

     /**
      * 发送接收指令
      * @param commandApdu	APDU指令
      * @return	返回APDU指令
      */
     public String transmitCard(String commandApdu) {
    	 Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
    	 return commonControl.sendApdu(commandApdu);
     }

     /**
      * 解注册当前通信方式
      * 
      * @return 是否成功解注册,如果成功返回true,失败返回false
      */
     public boolean unRegisterCard() {
         // Only the reader disconnects; the CardSDK stays cached, so the same instance can
         // register again later.
         return commonControl.disconnect();
     }

     /**
      * 向SIM中写入用户名和密码
      * 
      * @param mac
      *            智能模块的用户名
      * @param password
      *            智能模块的密码
      * @return 写入状态
      */
     public int writeSimCard(String mac, String password) {
          Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
         return commonControl.authenticateSim(mac, password);
     }

     /**
      * 向SIM卡中写入IMSI号
      * 
      * @param imsi
      *            需要写入的IMSI号
      * @return 写入IMSI的状态
      */
     public int writeSimImsi(String imsi) {
          Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
         return commonControl.writeImsi(true, imsi);
     }

     /**
      * 向SIM中写入SIM卡对应的手机号
      * 
      * @param simcard
      *            需要写入的手机号
      * @return 写入状态
      */
     public int writeSimSmsNo(String simcard) {
          Preconditions.checkArgument(currentMode != Mode.NFC, "当前通信方式不支持此方法");
         return commonControl.verifyCardNumber(true, simcard);
     }

     /**
      * Snapshot of device state built from values the reader supplies.
      */
     public static class DeviceInfo {
          private float voltage;
         private String version;
         private int simstate;
         private String model;
         private String SN;
         private int devicestate;

          public DeviceInfo(float voltage, String version, int simstate, String deviceinfo,int devicestate) {
               this.voltage = voltage;
               this.version = version;
               this.simstate = simstate;
              // deviceinfo must hold at least 14 characters. The model is characters 0 to 3,
              // character 4 is skipped, and the SN is characters 5 to 13. For example,
              // "ABCD-123456789" gives model "ABCD" and SN "123456789". A shorter string throws
              // StringIndexOutOfBoundsException, and null throws NullPointerException.
              this.model = deviceinfo.substring(0, 4);
              this.SN = deviceinfo.substring(5, 14);
              this.devicestate = devicestate;
               
          }
          public int getDevicestate() {
			return devicestate;
		}

          /**
           * Returns the model parsed from the first four characters of deviceinfo.
           */
          public String getModule() {
               return model;
          }
          public String getSN() {
               return SN;
          }
          public int getSimState() {
               return simstate;
          }

          public String getVersion() {
               return version;
          }

          public float getVoltage() {
               return voltage;
          }

     }

     /**
      * Pairs an Error with the result string of a synchronous read.
      */
     public static class IDCardResult {
          private Error error;

          private String result;

          public IDCardResult(Error error, String result) {
               super();
               this.error = error;
               this.result = result;
          }

          public Error getError() {
               return error;
          }

          public String getResult() {
               return result;
          }

     }

     public static enum Mode {
          BlueTooth, OTG, NFC
     }

     /**
      * Each code is unique, but several codes share the same user message. For example, err_sam,
      * err_server_busy and err_server_die all show the same network-error text.
      */
     public static enum Error {
          success(0, "成功"),
          err_no_idcard(1, "未放置身份证"),
          err_read_card_fail(2, "读卡失败"),
          err_network_timeout(3, "网络超时"),
          err_auth_fail(4, "认证失败"),
          err_decode_img(5, "照片解析失败"),
          err_network_exception(6, "网络异常"),
          err_sam(7, "网络异常"),
          err_read_idcardfile(8, "读卡失败"),
          err_idcard_parse(9, "读卡失败"),
          err_network_bad(10, "网络较差,建议更换网络"),
          err_server_busy(11, "网络异常"),
          err_server_die(12, "网络异常"),
          err_connect_device(13, "检查与设备连接状态"),
          err_rf_return_data(14, "读卡失败"),
          err_rf_get_data(15, "读卡失败"),
          err_version_consult(16, "读卡失败"),
          err_connect_server(-1, "连接服务器失败"),
          err_no_result(-2, "无返回结果"),
          err_read_busy(99, "读卡任务忙碌"),
          err_read_break(98, "读卡中断"),
          err_702_find_card_error(100,"读卡失败"),
          err_702_select_card_error(101,"读卡失败"),
          err_702_read_card_error(102,"读卡失败"),
          err_unknown(-3, "未知错误");

          private int code;
          private String msg;

          private Error(int code, String msg) {
               this.code = code;
               this.msg = msg;
          }

          /**
           * 通过CODE 获取对应的 错误名称，找不到时返回err_unknown
           * 
           * @param code
           */
          public static Error Valueof(int code) {
               // Scans the constants in declaration order and returns the first with a matching
               // code. Since codes are unique, at most one matches. For example, Valueof(7) gives
               // err_sam, and Valueof(50) matches nothing, so it falls through to err_unknown.
               // Valueof(-3) also returns err_unknown by its own code.
               for (Error tempError : Error.values()) {
                    if (tempError.code == code) {
                         return tempError;
                    }
               }
               return err_unknown;
          }

          public final int getCode() {
               return code;
          }

          public final String getMsg() {
               return msg;
          }
     }

     /**
      * An abstract class rather than an interface, so implementations must extend it.
      */
     public static abstract class OnReadIDCardProgressListener {
          public abstract void onReadProgress(int level);
     }

     /**
      * One of onReadError or onReadSuccess is expected per read; success carries the card data as
      * a JSON string.
      */
     public static abstract class OnReadIDCardResultListener {
          public abstract void onReadError(Error error);

          public abstract void onReadSuccess(String jsonString);
     }
}
