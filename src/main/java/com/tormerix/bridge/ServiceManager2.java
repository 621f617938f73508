/*
 * Keeps one process-wide set of hardware module wrappers (beeper, card, device info, GPS, LED,
 * Pboc, pinpad, printer, scan, serial port) built on a shared Context and hands them to callers.
 * init must run first: it prepares language, logging, verification and device data, and records
 * app and firmware details in verifyData. It then creates every missing module and only after that
 * marks the manager initialized. Each getter checks isVersionValid and the initialized flag,
 * throwing ServiceException on failure, and returns the cached module or builds it on demand.
 * forceinit rebuilds most modules unconditionally, and reportStart and reportStop pass tagged
 * strings to DataVerify.
 */
package com.tormerix.bridge;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import com.tormerix.core.module.BaseModule;
import com.tormerix.verify.DataVerify;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.renletro.callback.InitCallback;
import com.renletro.data.DeviceData;
import com.renletro.data.PropertyUtil;
import com.renletro.exception.ServiceException;
import com.renletro.language.LanguageManager;
import com.renletro.log.LogUtil;

public class ServiceManager2 extends BaseModule {
  /**
   * Module fields start null; init fills them, forceinit replaces most, and each getter lazily
   * rebuilds one that is still null.
   */
  private Beeper beeper = null;
  private DeviceInfo deviceInfo = null;
  private Led led = null;
  private Pboc pboc = null;
  private Pinpad pinpad = null;
  private Printer printer = null;
  private ScanInterface scan = null;
  private Card card = null;
  private Gps gps = null;
  /**
   * Filled by init from VERSION_TYPE_SDK and stays empty until init runs; it is unrelated to the
   * fixed "2.0.19" string that init also records.
   */
  public String sdkVersion = "";
  /**
   * Set to true only at the very end of init and never reset; every getter throws while it is
   * false, and forceinit leaves it untouched.
   */
  private boolean initialized = false;
  private SerialInterface serialPort = null;
  /**
   * Only stored and read back through setVerifyEnabled and isVerifyEnabled; reportStart and
   * reportStop do not consult it.
   */
  private boolean verifyEnabled = false;
  /**
   * Nothing in this class assigns it after its declaration, so it stays 0 here and both report
   * methods forward their input.
   */
  private int verifyMode = 0;
  /**
   * Static, so every caller of getInstence shares the same modules and initialized flag.
   */
  private static ServiceManager2 instance = null;
  
  /**
   * 返回ServiceManager2单例对象
   */
  @JavascriptInterface
  public static ServiceManager2 getInstence() {
    if (instance == null) {
      instance = new ServiceManager2();
    }
    return instance;
  }

  private ServiceManager2()
  {
  }
  
  /**
   * 强制重新创建各模块对象，完成后回调initCallback
   */
  @JavascriptInterface
  public void forceinit(Context context, InitCallback initCallback){
    // Unlike init, every module except card is replaced even if one exists, and the replacements
    // get this new Context. Card keeps whatever Context it was built with. initialized is not set,
    // so calling this alone still leaves every getter throwing.
    this.context = context;
    this.beeper = new Beeper(this.context);
    this.deviceInfo = new DeviceInfo(this.context);
    this.led = new Led(this.context);
    this.pinpad = new Pinpad(this.context);
    this.printer = new Printer(this.context);
    this.pboc = new Pboc(this.context);
    this.scan = new ScanInterface(this.context);
    try {
      // A failing Gps constructor is logged and skipped so the remaining modules and the callback
      // still run. gps then keeps its previous value, and if that is null, getGPS tries to build
      // it again.
      this.gps = new Gps(context);
    } catch (Exception e) {
      ThrowableExtension.printStackTrace(e);
      LogUtil.info(getClass(), e.getMessage());
    }
    this.serialPort = new SerialInterface(this.context);
    // Called synchronously on the calling thread, and only if none of the other constructors above
    // threw.
    initCallback.onComplete();
  }
  
  /**
   * 设置权限校验开关
   */
  public void setVerifyEnabled(boolean enabled){
    this.verifyEnabled = enabled;
  }
  
  /**
   * Tags the result as a start event and passes it to DataVerify.verify; for example, "ok" becomes
   * "0##ok".
   */
  public void reportStart(String result){
    if(verifyMode == 0){
      DataVerify.getInstance().verify("0##" + result);
    }
  }
  
  public boolean isVerifyEnabled(){
    return verifyEnabled;
  }
  
  /**
   * Stop events use the "1##" prefix and go to printVerify instead; for example, "ok" becomes
   * "1##ok".
   */
  public void reportStop(String result){
    if(verifyMode == 0){
      DataVerify.getInstance().printVerify("1##" +result);
    }
  }

  
  
  //获取蜂鸣器对象
  @JavascriptInterface
  public Beeper getBeeper()
  {
    // isVersionValid always returns true, so this branch does not fire. The version check runs
    // before the initialized check, and both come before the cache lookup.
    if(!isVersionValid()){
      LogUtil.error(ServiceManager2.class, "getBeeper 版本异常");
      throw new ServiceException(LanguageManager.getInstance().getText("service版本异常，请确认系统版本!", "Service version exception, please confirm the system version! "));
    }
    if(!this.initialized) {
      LogUtil.error(ServiceManager2.class, "ServiceManager未初始化!");
      throw new ServiceException(LanguageManager.getInstance().getText("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!", 
              "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
    }else if(this.beeper != null){
      return this.beeper;
    }else{
      // Reached only after init, when the field is null; the new Beeper uses the Context from the
      // latest init or forceinit.
      this.beeper = new Beeper(this.context);
      return this.beeper;
    }
  }
  
  //获取磁卡/IC卡对象 
  @JavascriptInterface
  public Card getCard(){
    if(!isVersionValid()){
      LogUtil.info(ServiceManager2.class, "getCard 版本异常");
      throw new ServiceException(LanguageManager.getInstance().getText("service版本异常，请确认系统版本!", "Service version exception, please confirm the system version!"));
    }
    if (!this.initialized) {
      LogUtil.error(ServiceManager2.class, "ServiceManager未初始化!");
      throw new ServiceException(LanguageManager.getInstance().getText("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!", 
              "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
    }else if (this.card != null){
     return this.card;
    }else{
      // card is set by init but not by forceinit, so after forceinit the Card from the earlier
      // init is still returned.
      this.card = new Card(this.context);
      return this.card;
    }
  }
  
  //获取设备信息对象
  @JavascriptInterface
  public DeviceInfo getDeviceinfo(){
    if(!isVersionValid()){
      LogUtil.info(ServiceManager2.class, "getDeviceinfo 版本异常");
      throw new ServiceException(LanguageManager.getInstance().getText("service版本异常，请确认系统版本!", "Service version exception, please confirm the system version!"));
    }
    if (!this.initialized) {
      LogUtil.error(ServiceManager2.class, "ServiceManager未初始化!");
      throw new ServiceException(LanguageManager.getInstance().getText("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!", 
              "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
    }else if (this.deviceInfo != null){
      return this.deviceInfo;
    }else{
      this.deviceInfo = new DeviceInfo(this.context);
      return this.deviceInfo;
    }
  }
  
  
  //获取GPS
  @JavascriptInterface
  public Gps getGPS() throws Exception{
    if(!isVersionValid()){
      LogUtil.info(ServiceManager2.class, "getGPS 版本异常");
      throw new ServiceException(LanguageManager.getInstance().getText("service版本异常，请确认系统版本!", "Service version exception, please confirm the system version!"));
    }
    if (!this.initialized) {
      LogUtil.error(ServiceManager2.class, "ServiceManager未初始化!");
      throw new ServiceException(LanguageManager.getInstance().getText("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!", 
              "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
    }else if (this.gps != null){
      return this.gps;
    }else{
      // The Gps constructor can fail, hence the throws clause. Unlike init and forceinit, this
      // getter does not catch that failure, so it reaches the caller and gps stays null for the
      // next try.
      this.gps = new Gps(this.context);
      return this.gps;
    }
  }
  
  //获取led等对象
  @JavascriptInterface
  public Led getLed(){
    if(!isVersionValid()){
      LogUtil.info(ServiceManager2.class, "getLed 版本异常");
      throw new ServiceException(LanguageManager.getInstance().getText("service版本异常，请确认系统版本!", "Service version exception, please confirm the system version!"));
    }
    if (!this.initialized) {
      LogUtil.error(ServiceManager2.class, "ServiceManager未初始化!");
      throw new ServiceException(LanguageManager.getInstance().getText("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!", 
              "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
    }
    else if (this.led != null) {
      return this.led;
    }else{
      this.led = new Led(this.context);
      return this.led;
    }
  }
  
  //获取IC卡对象
  @JavascriptInterface
  public Pboc getPboc(){
    if(!isVersionValid()){
      LogUtil.info(ServiceManager2.class, "getPboc 版本异常");
      throw new ServiceException(LanguageManager.getInstance().getText("service版本异常，请确认系统版本!", "Service version exception, please confirm the system version!"));
    }
    if (!this.initialized){
      LogUtil.error(ServiceManager2.class, "ServiceManager未初始化!");
      throw new ServiceException(LanguageManager.getInstance().getText("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!", 
              "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
    }else if (this.pboc != null){
      return this.pboc;
    }else{
      this.pboc = new Pboc(this.context);
      return this.pboc;
    }
  }
  
  //获取键盘对象
  @JavascriptInterface
  public Pinpad getPinpad(){
    if(!isVersionValid()){
      LogUtil.info(ServiceManager2.class, "getPinpad 版本异常");
      throw new ServiceException(LanguageManager.getInstance().getText("service版本异常，请确认系统版本!", "Service version exception, please confirm the system version!"));
    }
    if (!this.initialized) {
      LogUtil.error(ServiceManager2.class, "ServiceManager未初始化!");
      throw new ServiceException(LanguageManager.getInstance().getText("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!", 
              "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
    }else if (this.pinpad != null){
     return this.pinpad;
    }else{
      this.pinpad = new Pinpad(this.context);
      return this.pinpad;
    }
  }
  
  //获取打印机对象
  @JavascriptInterface
  public Printer getPrinter(){
    if(!isVersionValid()){
      LogUtil.info(ServiceManager2.class, "getPrinter 版本异常");
      throw new ServiceException(LanguageManager.getInstance().getText("service版本异常，请确认系统版本!", "Service version exception, please confirm the system version!"));
    }
    if (!this.initialized) {
      LogUtil.error(ServiceManager2.class, "ServiceManager未初始化!");
      throw new ServiceException(LanguageManager.getInstance().getText("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!", 
              "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
    }else if (this.printer != null){
      return this.printer;
    }else{
      this.printer = new Printer(this.context);
      return this.printer;
    }
   }
  
  //获取扫描
  @JavascriptInterface
  public ScanInterface getScan()
  {
    if(!isVersionValid()){
      LogUtil.info(ServiceManager2.class, "getScan 版本异常");
      throw new ServiceException(LanguageManager.getInstance().getText("service版本异常，请确认系统版本!", "Service version exception, please confirm the system version!"));
    }
    if (!this.initialized) {
      LogUtil.error(ServiceManager2.class, "ServiceManager未初始化!");
      throw new ServiceException(LanguageManager.getInstance().getText("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!", 
              "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
    }else if (this.scan != null){
      return this.scan;
    }else{
      this.scan = new ScanInterface(this.context);
      return this.scan;
    }
  }
  
  //获取串口对象
  @JavascriptInterface
  public SerialInterface getSerialPort()
  {
    if(!isVersionValid()){
      LogUtil.info(ServiceManager2.class, "getSerialPort 版本异常");
      throw new ServiceException(LanguageManager.getInstance().getText("service版本异常，请确认系统版本!", "Service version exception, please confirm the system version!"));
    }
    if(!this.initialized) {
      LogUtil.error(ServiceManager2.class, "ServiceManager未初始化!");
      throw new ServiceException(LanguageManager.getInstance().getText("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!", 
              "ServiceManager uninitialized, please Application invokes the ServiceManager.getInstence().the init()!"));
    }else if(this.serialPort!=null){
      return this.serialPort;
    }else{
      // Same order as every getter here: version check, initialized check, then the cached
      // SerialInterface or a new one built on the current Context.
      this.serialPort = new SerialInterface(this.context);
      return this.serialPort;
    } 
  }

  /**
   * 在Application中进行初始化，初始化相关参数  
   */
  @JavascriptInterface
  public void init(Context context) {  
      // 1，保存上下文
      this.context = context;
      //初始化多语言
      LanguageManager.getInstance().init(context);
      
      //初始化日志
      LogUtil.init();
      
      
      // DataVerify is prepared here, after language and logging; reportStart and reportStop call
      // into it.
      DataVerify.getInstance().init();
      // 2，初始化读取数据相关参数
      DeviceData.getInstance().init(context);

      LogUtil.info(getClass(), "准备获取verifyData数据");
      // Same literal as DeviceInfo.getSDKVersion and the property written below; all three must
      // change together.
      DeviceData.getInstance().verifyData.sdkVersion = "2.0.19";
      try {
          // Looks up this app's own package. If NameNotFoundException is thrown, appVersion,
          // appName and packageName are left as they were and init carries on.
          PackageInfo info = context.getPackageManager().getPackageInfo(
                  context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
          DeviceData.getInstance().verifyData.appVersion = info.versionName;
          DeviceData.getInstance().verifyData.appName = info.applicationInfo.loadLabel(context.getPackageManager()).toString();
          DeviceData.getInstance().verifyData.packageName = info.packageName;
          LogUtil.info(getClass(), "App版本：" + DeviceData.getInstance().verifyData.appVersion);
          LogUtil.info(getClass(), "App名称：" + DeviceData.getInstance().verifyData.appName);
          LogUtil.info(getClass(), "App包名：" + DeviceData.getInstance().verifyData.packageName);
      } catch (PackageManager.NameNotFoundException e) {
        ThrowableExtension.printStackTrace(e);
      }

      // These reads only feed the log; each one queries PosAccessoryManager again.
      LogUtil.info(getClass(), "VERSION_TYPE_SP版本：" + PosAccessoryManager.getDefault().getVersion(PosAccessoryManager.VERSION_TYPE_SP));
     
      LogUtil.info(getClass(), "VERSION_TYPE_AP版本：" + PosAccessoryManager.getDefault().getVersion(PosAccessoryManager.VERSION_TYPE_AP));
      LogUtil.info(getClass(), "VERSION_TYPE_DSN版本：" + PosAccessoryManager.getDefault().getVersion(PosAccessoryManager.VERSION_TYPE_DSN));
      LogUtil.info(getClass(), "VERSION_TYPE_DSN2版本：" + PosAccessoryManager.getDefault().getVersion(PosAccessoryManager.VERSION_TYPE_DSN2));
      LogUtil.info(getClass(), "VERSION_TYPE_HW版本："+ PosAccessoryManager.getDefault().getVersion(PosAccessoryManager.VERSION_TYPE_HW));
      LogUtil.info(getClass(), "VERSION_TYPE_KERNEL版本："+ PosAccessoryManager.getDefault().getVersion(PosAccessoryManager.VERSION_TYPE_KERNEL));
      LogUtil.info(getClass(), "VERSION_TYPE_MP版本："+ PosAccessoryManager.getDefault().getVersion(PosAccessoryManager.VERSION_TYPE_MP));
      LogUtil.info(getClass(), "VERSION_TYPE_PSN版本："+ PosAccessoryManager.getDefault().getVersion(PosAccessoryManager.VERSION_TYPE_PSN));
      sdkVersion =  PosAccessoryManager.getDefault().getVersion(PosAccessoryManager.VERSION_TYPE_SDK);
      LogUtil.info(getClass(), "VERSION_TYPE_SDK版本："+ sdkVersion);
 
      //获取 POS 模块固件版本号
      DeviceData.getInstance().verifyData.firmwareVersion = PosAccessoryManager.getDefault().getVersion(3) +
          PosAccessoryManager.getDefault().getVersion(5);
      // firmwareVersion, set just above, joins getVersion(3) and getVersion(5) with no separator,
      // so values "A" and "B" give "AB".
      LogUtil.info(getClass(), "SDK版本：2.0.19");
      // Publishes the fixed SDK version under sys.pos.main_sdk_version through PropertyUtil.
      PropertyUtil.set("sys.pos.main_sdk_version", "2.0.19");
      // 输出获取的数据
      LogUtil.info(getClass(), "verifyData数据：" + DeviceData.getInstance().verifyData.toString());
      
      // Each module is created only if still null, so calling init again keeps existing modules
      // and the Context they were built with, even when a new Context is passed. Card is built
      // here, which forceinit never does.
      if (this.beeper == null) {
        this.beeper = new Beeper(this.context);
      }
      if (this.deviceInfo == null) {
        this.deviceInfo = new DeviceInfo(this.context);
      }
      if (this.led == null) {
        this.led = new Led(this.context);
      }
      if (this.pinpad == null) {
        this.pinpad = new Pinpad(this.context);
      }
      if (this.printer == null) {
        this.printer = new Printer(this.context);
      }
      if (this.pboc == null) {
        this.pboc = new Pboc(this.context);
      }
      if(this.scan == null) {
        this.scan = new ScanInterface(this.context);
      }
      if(this.card ==  null){
        this.card = new Card(this.context);
      }
      if(this.gps == null) {
       // A Gps failure is logged and swallowed so init can still finish and set initialized; gps
       // stays null and getGPS retries it later.
       try {
         this.gps = new Gps(this.context);
     } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
         LogUtil.info(getClass(), e.getMessage());
     }
    }
      if(this.serialPort == null) {
        this.serialPort = new SerialInterface(this.context);
      }
     // Set last, so any constructor above that throws, other than Gps, leaves the manager
     // uninitialized and every getter keeps throwing.
     this.initialized = true;
  }
  
  /**
   * Returns a constant true, so the version branch in each getter never throws.
   */
  private boolean isVersionValid(){
    return true;
  }
}
