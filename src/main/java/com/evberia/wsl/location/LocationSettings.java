/*
 * Reports whether location is available by asking the system LocationManager about its GPS and
 * network providers. It returns true when at least one of the two is enabled.
 */
package com.evberia.wsl.location;

import android.content.Context;
import android.location.LocationManager;

/**
 * 获取系统定位信息
 * 
 */
public class LocationSettings {

	// 判断是否开启了GPS或网络定位
	public static boolean isLocationEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// getting GPS status
		boolean isGPSEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// getting network status
		boolean isNetworkEnabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// Either provider is enough, so the result is false only when both are off.
		if (isGPSEnabled || isNetworkEnabled) {
			return true;
		}
		return false;
	}

}
