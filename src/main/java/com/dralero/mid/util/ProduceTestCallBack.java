package com.dralero.mid.util;

import com.dralero.dev.pinpad.PinPadManager;

/**
 * The PIN pad's production test callback, under the name PINPadDevInf uses.
 */
public interface ProduceTestCallBack extends PinPadManager.ProduceTestCallBack {
}
