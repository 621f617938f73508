/*
 * Cordova plugin that answers the "getLocation" action. execute passes the first argument to
 * getLocation. getLocation checks location services and permission through hasLocationPermission,
 * then either hands the callback to BaiduLocator, which answers asynchronously, or replies 0001 at
 * once. initialize sets context, the ReverseGeocoder and the BaiduLocator, and must run before any
 * action. onDestroy stops the LocationManager listener if one is registered, and stops the
 * BaiduLocator.
 */
package com.evberia.wsl.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.ai.wsl.js.LogUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationPlugin extends CordovaPlugin {

	private Activity activity;
    public Context context;
	private LocationManager locationManager = null;
    ReverseGeocoder locator;
	/**
	 * Handles LocationManager updates and answers through the callbackContext field.
	 */
	LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d("listener----->", "----->onStatusChanged");
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			Log.d("listener----->", "----->onProviderEnabled");
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			Log.d("listener----->", "----->onProviderDisabled");
		}
		
		@Override
		public void onLocationChanged(Location location) {
			Log.d("listener----->", "----->onLocationChanged");
			if (location.getLongitude() == 0 && location.getLatitude() == 0) {
				JSONObject jsonObject = ResponseBuilder.buildResponse("0002", "没有位置信息");
				sendResponse(jsonObject, callbackContext);
			} else {
				// Each coordinate is rounded to 8 decimals before reverse geocoding. For example,
				// 116.404123456 becomes 116.40412346, and the same formatting is used in the
				// response strings.
				double longitude = Double.parseDouble(String.format("%.8f", location.getLongitude()));
				double latitude = Double.parseDouble(String.format("%.8f", location.getLatitude()));
				String[] addressInfo = locator.reverseGeocode(longitude, latitude);
				// addressInfo[2] fills the address slot, [0] the province slot and [1] the city
				// slot, matching the order BaiduLocator passes.
				JSONObject jsonObject = ResponseBuilder.buildResponse("0000", "获取当前位置成功", addressInfo[2],
						String.format("%.8f", latitude),
						String.format("%.8f", longitude), addressInfo[0], addressInfo[1]);
				sendResponse(jsonObject, callbackContext);

				// Updates are removed after the first non-zero fix. Nulling the field makes a
				// repeat removal here or in onDestroy a no-op.
				if (locationManager != null) {
					locationManager.removeUpdates(locationListener);    //获取定位成功后记得移除定位监听
					locationManager = null;
				}
			}
		}
	};

    /**
     * Shared with the listeners and replaced on every getLocation call.
     */
    public CallbackContext callbackContext;
	public BaiduLocator baiduLocator;

	private void getLocation(JSONObject args, CallbackContext callbackContext) {
        boolean isLocationEnabled = hasLocationPermission();
        // Assigned before the branch so that both outcomes reply to this caller.
        this.callbackContext = callbackContext;
        if (isLocationEnabled) {
            baiduLocator.start(this.callbackContext);
        } else {
            JSONObject jsonObject = ResponseBuilder.buildResponse("0001", "没有定位权限");
            sendResponse(jsonObject, this.callbackContext);
        }
	}

    /**
     * 返回给js端的信息
     */
    private void sendResponse(JSONObject json, CallbackContext callbackContext) {
        LogUtil.logDebug("Plugin", "sendRespInfo......" + json.toString());
        PluginResult result = new PluginResult(PluginResult.Status.OK, json);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * 检测是否有定位权限
     */
    public boolean hasLocationPermission() {
        // Location services must be on, and at least one of the two LocationPermissionUtil checks
        // must pass.
        return LocationSettings.isLocationEnabled(context) &&
                (LocationPermissionUtil.isGranted(context, 1)
                        || LocationPermissionUtil.isGranted(context, 0));
    }

	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean ret = false;

        // Throws JSONException when args is empty, before the action name is checked.
        JSONObject jsonObject = args.getJSONObject(0);
		if (action.equals("getLocation")) {
			getLocation(jsonObject, callbackContext);
			ret = true;
		}
		return ret;
	}
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
        activity = cordova.getActivity();
        context = activity.getApplicationContext();
        locator = new ReverseGeocoder(context);
		// Built only once, because the BaiduLocator constructor initialises the SDK and registers
		// its listener.
		if (baiduLocator == null) {
			baiduLocator = new BaiduLocator(activity);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// 如果程序退出了，定位就取消了
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}
		// Unregisters the BaiduLocator listener and stops locating, so no result arrives after the
		// plugin is destroyed.
		if (baiduLocator != null) {
			baiduLocator.stop();
		}
	}
}
