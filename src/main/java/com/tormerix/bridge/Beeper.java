/*
 * Exposes the POS buzzer to JavaScript through PosAccessoryManager. Constructing it also stores
 * the accessory manager's getSpVersion result in the shared DeviceData singleton and logs it.
 */
package com.tormerix.bridge;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.tormerix.core.module.BaseModule;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.renletro.data.DeviceData;
import com.renletro.log.LogUtil;

public class Beeper extends BaseModule
{
  private PosAccessoryManager accessoryManager;
  
  public Beeper(Context context)
  {
    LogUtil.info(getClass(), "获取BeeperBinder");
    this.context = context;
    this.accessoryManager = PosAccessoryManager.getDefault();
    DeviceData.getInstance().spVersion = PosAccessoryManager.getDefault().getSpVersion();
    LogUtil.info(getClass(), "spVersion = " + DeviceData.getInstance().spVersion);
  }

  @JavascriptInterface
  public void beep(int time, int frequency, int voice) throws Exception
  {
    LogUtil.info(getClass(), "beep");
    checkParam(time, "time", 0);
    checkParam(frequency, "frequency", 0);
    checkParam(voice, "voice", 0);
    // Each argument goes through checkParam with 0 first. Voice is only checked, and setBeep takes
    // frequency before time, the reverse of beep's parameter order.
    this.accessoryManager.setBeep(true, frequency, time);
  }
}
