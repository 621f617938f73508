/*
 * Wraps one process-wide Baidu LocationClient: the first constructor creates it with the cached
 * option from getOption, listeners are registered on it, and start and stop switch it on and off.
 * Because client and clientOption are static, every instance drives the same client, and listeners
 * registered through one instance receive results started through another.
 */
package com.evberia.wsl.location.baidu;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 百度定位
 * 
 */
public class LocationService {

	/**
	 * Static, so every instance shares one client, created with the context passed to the first
	 * constructor.
	 */
	private static LocationClient client = null;
	private static LocationClientOption clientOption;

	/**
	 * One lock object per instance while client is static, so calls made through different
	 * instances use different locks.
	 */
	private Object lock = new Object();

	public LocationService(Context context) {
		synchronized (lock) {
			if (client == null) {
				// Only the first constructor's context reaches the client; the context arguments
				// of later constructors are ignored.
				client = new LocationClient(context);
				// getOption builds the option here before the client exists, and returns that same
				// object on later calls.
				client.setLocOption(getOption());
			}
		}
	}

	/**
	 * Returns the one static option; setLocOption is called with it only in the constructor that
	 * creates the client.
	 */
	public LocationClientOption getOption() {

		// 可选，设置定位参数
		if (clientOption == null) {
			// Built once and cached. Changes here affect the shared client. A 3000 ms scan span
			// repeats updates every 3 s until stop(), with address, description and POI results
			// requested.
			clientOption = new LocationClientOption();

			// 设置定位模式，默认高精度
			// LocationClientOption.LocationMode.Hight_Accuracy：
			// 高精度；
			// LocationClientOption.LocationMode. Battery_Saving：低功耗；
			// LocationClientOption.LocationMode. Device_Sensors：仅使用设备；
			clientOption
					.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);

			// 设置返回经纬度坐标类型，默认gcj02
			// gcj02：国测局坐标；
			// bd09ll：百度经纬度坐标；
			// bd09：百度墨卡托坐标；
			// 海外地区定位，无需设置坐标类型，统一返回wgs84类型坐标
			clientOption.setCoorType("bd09ll");

			// 设置发起定位请求的间隔，int类型，单位ms
			// 如果设置为0，则代表单次定位，即仅定位一次，默认为0
			// 如果设置非0，需设置1000ms以上才有效
			clientOption.setScanSpan(3000);

			// 设置是否需要地址信息，默认为无地址
			clientOption.setIsNeedAddress(true);

			// 设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”
			clientOption.setIsNeedLocationDescribe(true);

			// 设置是否需要设备方向结果
			clientOption.setNeedDeviceDirect(false);

			// 设置是否当GPS有效时按照1S/1次频率输出GPS结果，默认false
			clientOption.setLocationNotify(false);

			// 设置stop时是否不杀死定位进程
			clientOption.setIgnoreKillProcess(true);

			// 设置是否需要位置语义化结果
			clientOption.setIsNeedLocationDescribe(true);

			// 设置是否需要POI结果，可以在BDLocation.getPoiList里得到
			clientOption.setIsNeedLocationPoiList(true);

			// 设置是否收集CRASH信息，默认收集，即参数为false
			clientOption.SetIgnoreCacheException(false);

			// 设置是否开启gps定位
			clientOption.setOpenGps(true);

			// 设置是否需要海拔高度信息，默认不需要，即参数为false
			clientOption.setIsNeedAltitude(false);
		}
		return clientOption;
	}

	/**
	 * Only a null callback returns false. An instance must have been constructed first, since
	 * client is set only in the constructor.
	 */
	public boolean registerListener(BDAbstractLocationListener callback) {
		boolean isSuccess = false;
		if (callback != null) {
			client.registerLocationListener(callback);
			isSuccess = true;
		}
		// true means the callback was handed to the shared client, not that any location has
		// arrived.
		return isSuccess;
	}

	public void unregisterListener(BDAbstractLocationListener callback) {
		// A null callback is ignored silently, matching registerListener returning false for it.
		if (callback != null) {
			client.unRegisterLocationListener(callback);
		}
	}

	/**
	 * Start and stop do nothing when the client is already in that state, so repeated calls are
	 * harmless.
	 */
	public void start() {
		synchronized (lock) {
			if (client != null && !client.isStarted()) {
				client.start();
			}
		}
	}

	public void stop() {
		synchronized (lock) {
			if (client != null && client.isStarted()) {
				client.stop();
			}
		}
	}

}
