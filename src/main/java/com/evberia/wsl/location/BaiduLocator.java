/*
 * Wraps a LocationService so that each start call yields one location fix, reported as JSON to a
 * Cordova callback. The constructor builds the service, initialises the map SDK with BD09LL
 * coordinates and registers locationListener. start begins locating and records the callback. The
 * listener turns results into ResponseBuilder objects and stops the service after answering. The
 * callbackContext field is shared state that each start replaces, so results always go to the
 * latest caller.
 */
package com.evberia.wsl.location;

import android.app.Activity;
import android.app.Service;
import android.os.Vibrator;
import android.text.TextUtils;

import com.ai.wsl.js.LogUtil;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.evberia.wsl.location.baidu.LocationService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class BaiduLocator {
	
	public LocationService locationClient;
	public Vibrator vibrator;
	CallbackContext callbackContext;

	public BaiduLocator(Activity activity) {
		// 初始化定位服务
		locationClient = new LocationService(activity.getApplicationContext());
		vibrator =(Vibrator)activity.getApplicationContext().getSystemService(Service.VIBRATOR_SERVICE);
		
		SDKInitializer.initialize(activity.getApplicationContext());
		// Coordinates are requested in the BD09LL system, so the longitude and latitude reported
		// below are in that system.
		SDKInitializer.setCoordType(CoordType.BD09LL);
		
		// 注册监听函数
		locationClient.registerListener(locationListener);
	}
	
	private void sendResponse(JSONObject json, CallbackContext callbackContext) {
		LogUtil.logDebug("Plugin", "sendRespInfo......" + json.toString());
		PluginResult result = new PluginResult(PluginResult.Status.OK, json);
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);    
    }

	/**
	 *  接受异步返回的定位结果，参数是BDLocation类型参数
	 */
	private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null location sends nothing and leaves the service running.
			if (location != null) {
				// 取出经度、纬度、地点信息
				String[] locations = {
						String.valueOf(location.getLongitude()),
						String.valueOf(location.getLatitude()),
						location.getAddrStr() + "-" + location.getLocationDescribe(),
						location.getProvince(),
						location.getCity(),
				};
				// Both coordinates exactly 0, or an empty address, count as no location. For
				// example, longitude 116.4 and latitude 39.9 with a null address still give 0002.
				if ((location.getLongitude() == 0 && location.getLatitude() == 0) || TextUtils.isEmpty(location.getAddrStr())) {
					JSONObject jsonObject = ResponseBuilder.buildResponse("0002", "没有位置信息");
					sendResponse(jsonObject, callbackContext);
				} else {
					// The arguments are passed as address, latitude, longitude, province, city,
					// which is the same order LocationPlugin uses.
					JSONObject jsonObject = ResponseBuilder.buildResponse("0000", "获取当前位置成功",
							locations[2], locations[1], locations[0],
							locations[3], locations[4]);
					sendResponse(jsonObject, callbackContext);
				}
				// Stopping after the first answer limits each start call to a single fix.
				locationClient.stop();

				// This chain runs after a response has already been sent. For server, network and
				// criteria errors it sends a second 0002 response, which arrives on the same open
				// callback.
				if (location.getLocType() == BDLocation.TypeGpsLocation) {
					LOG.i("", "gps定位成功");
				} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
					LOG.i("", "网络定位成功");
				} else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
					LOG.i("", "离线定位成功，离线定位结果也是有效的");
				} else if (location.getLocType() == BDLocation.TypeServerError) {
					LOG.i("", "服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
					JSONObject jsonObject = ResponseBuilder.buildResponse("0002", "没有位置信息,服务端网络定位失败");
					sendResponse(jsonObject, callbackContext);
					locationClient.stop();
				} else if (location.getLocType() == BDLocation.TypeNetWorkException) {
					LOG.i("", "网络不同导致定位失败，请检查网络是否通畅");
					JSONObject jsonObject = ResponseBuilder.buildResponse("0002", "没有位置信息,网络不同导致定位失败");
					sendResponse(jsonObject, callbackContext);
					locationClient.stop();
				} else if (location.getLocType() == BDLocation.TypeCriteriaException) {
					LOG.i("", "无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
					JSONObject jsonObject = ResponseBuilder.buildResponse("0002", "没有位置信息,无法获取有效定位依据导致定位失败");
					sendResponse(jsonObject, callbackContext);
					locationClient.stop();
				}
			}
		}

		@Override
		public void onLocDiagnosticMessage(int locType, int diagnosticType,
				String diagnosticMessage) {
			super.onLocDiagnosticMessage(locType, diagnosticType,
					diagnosticMessage);

			StringBuffer sb = new StringBuffer(256);
			sb.append("诊断结果: ");
			// For a network result with diagnosticType 1 or 2, the text is only built in sb and
			// nothing is sent. Any other locType sends 0002 with the diagnostic message appended
			// and stops locating.
			if (locType == BDLocation.TypeNetWorkLocation) {// 网络定位结果
				if (diagnosticType == 1) {
					sb.append("网络定位成功，没有开启GPS，建议打开GPS会更好");
					sb.append("\n" + diagnosticMessage);
				} else if (diagnosticType == 2) {
					sb.append("网络定位成功，没有开启Wi-Fi，建议打开Wi-Fi会更好");
					sb.append("\n" + diagnosticMessage);
				}
			}else {
				JSONObject jsonObject = ResponseBuilder.buildResponse("0002", "没有位置信息"+ diagnosticMessage);
		    	sendResponse(jsonObject, callbackContext);
				locationClient.stop();
			}
		}

		@Override
		public void onConnectHotSpotMessage(String connectWifiBssid,
				int connectHotSpotMessage) {
			super.onConnectHotSpotMessage(connectWifiBssid,
					connectHotSpotMessage);
		}
	};
	
	
	/**
	 * Unregisters the listener before stopping, so no further results reach this object.
	 */
	public void stop() {
		locationClient.unregisterListener(locationListener);
		locationClient.stop();
	}

	public void start(CallbackContext callbackContext) {

		// Locating begins before the callback is recorded, and the listener reads the
		// callbackContext field when a result arrives.
		locationClient.start();
        this.callbackContext = callbackContext;
	}
}
