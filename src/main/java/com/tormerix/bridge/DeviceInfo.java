/*
 * Answers device and app identity queries from JavaScript. Most version and serial values are read
 * from PosAccessoryManager on every call, with nothing cached. The app version comes from the
 * PackageManager entry for this app's own package. Every isSupport method returns a fixed true
 * whatever the hardware.
 */
package com.tormerix.bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.tormerix.core.module.BaseModule;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.renletro.log.LogUtil;

public class DeviceInfo extends BaseModule
{
  public DeviceInfo(Context context)
  {
    this.context = context;
  }
  
  @JavascriptInterface
  public String getKSN()
  {
    // Reads the VERSION_TYPE_DSN2 value, while getSN reads VERSION_TYPE_DSN.
    return PosAccessoryManager.getDefault().getVersion(PosAccessoryManager.VERSION_TYPE_DSN2);
  }
  
  @JavascriptInterface
  public String getSDKVersion(){
    // Fixed literal; ServiceManager2.init writes the same string into verifyData and a system
    // property, so change them together.
    return "2.0.19";
  }
  
  @JavascriptInterface
  @SuppressLint("NewApi")
  public String getSN()
  {
    // The manager is queried twice, once for the log and once for the return value.
    LogUtil.info(getClass(), "getSN :" + PosAccessoryManager.getDefault().getVersion(PosAccessoryManager.VERSION_TYPE_DSN));
    return PosAccessoryManager.getDefault().getVersion(PosAccessoryManager.VERSION_TYPE_DSN);
  }
  
  @JavascriptInterface
  public byte[] getSpTime(){
    // Returns the byte array from getDateTime as is, without converting it to a string or date.
    return PosAccessoryManager.getDefault().getDateTime();
  }
  
  @JavascriptInterface
  public String getSystemSpVersion(){
    return PosAccessoryManager.getDefault().getVersion(PosAccessoryManager.VERSION_TYPE_SP);
  }
  
  @JavascriptInterface
  public String getSystemVersion()
  {
    return PosAccessoryManager.getDefault().getVersion(PosAccessoryManager.VERSION_TYPE_AP);
  }
  
  @JavascriptInterface
  public String getVID()
  {
    return null;
  }
  
  @JavascriptInterface
  public String getVName()
  {
    return Build.MANUFACTURER;
  }
  
  @JavascriptInterface
  public String getVersion()
  {
    String version = null;
    try {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        version = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
     ThrowableExtension.printStackTrace(e);
    }
    // Stays null when NameNotFoundException is caught, so JavaScript gets null rather than an
    // error.
    return version;
  }
  
  @JavascriptInterface
  public boolean isSupportBeep()
  {
    return true;
  }
  
  @JavascriptInterface
  public boolean isSupportIcCard()
  {
    return true;
  }
  
  @JavascriptInterface
  public boolean isSupportLed()
  {
    return true;
  }
  
  @JavascriptInterface
  public boolean isSupportMagCard()
  {
    return true;
  }
  
  @JavascriptInterface
  public boolean isSupportOffLine()
  {
    return true;
  }
  
  @JavascriptInterface
  public boolean isSupportPrint()
  {
    return true;
  }
  
  @JavascriptInterface
  public boolean isSupportRFCard()
  {
    return true;
  }
  
  @JavascriptInterface
  public void setSpTime(byte[] dateTime){
    PosAccessoryManager.getDefault().setDateTime(dateTime);
  }
}
