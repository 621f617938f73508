package com.dralero.mid.inf;

/**
 * A device that DeviceFactory hands out; none of its members is used here.
 */
public interface ICCard2DevInf {
}
