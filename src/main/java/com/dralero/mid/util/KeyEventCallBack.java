package com.dralero.mid.util;

/**
 * Key events of a PIN pad while the PIN or a setting is entered (PINPadDevInf).
 */
public interface KeyEventCallBack {
}
