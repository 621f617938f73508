/*
 * Cordova plugin that answers the "getDeviceInfo" action with a JSON description of the device.
 * execute passes the first argument object to getDeviceInfo. That method takes a persistent id
 * from LogFileStore, seeding it from the caller's uuid on first use, and adds OS version, brand
 * and model, TelephonyManager details and a first-start flag from SharedPreferences. buildResponse
 * packs the result and sendResponse delivers it. initialize must run before any action because it
 * sets context and logStore, which getDeviceInfo dereferences.
 */
package com.evberia.wsl.deviceinfo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.ai.wsl.js.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class deviceInfoPlugin extends CordovaPlugin {
	
	private static final String TAG = deviceInfoPlugin.class.getName();
	
	private Activity activity;
	public Context context;
	
	/**
	 * Overwritten on every getDeviceInfo call, so it always refers to the most recent caller.
	 */
	CallbackContext callbackContext;
	LogFileStore logStore;
	
	String logDir = "/sdcard/Test/";
	String logFileName = "log.txt";

    //获取操作系统版本
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Produces {respCode, respDesc, data:{uuid, platform, version, model, userPhoneName,
     * isfirst}}. The userPhoneName key receives whatever is passed as userPhoneNum, and
     * getDeviceInfo passes the IMEI there. With the platform JSONObject, putting a null value
     * leaves that key out.
     */
    public static JSONObject buildResponse(String respCode, String respDesc, String deviceID, String phoneSystem, String phoneSystemVersion, String equipmentModel, String userPhoneNum, boolean isfirst) {
        JSONObject responseJson = new JSONObject();
        JSONObject dataJson = new JSONObject();
        try {
            responseJson.put("respCode", respCode);
            responseJson.put("respDesc", respDesc);
            dataJson.put("uuid", deviceID);
            dataJson.put("platform", phoneSystem);
            dataJson.put("version", phoneSystemVersion);
            dataJson.put("model", equipmentModel);
            dataJson.put("userPhoneName",userPhoneNum);
            dataJson.put("isfirst",isfirst);
            responseJson.put("data", dataJson);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return responseJson;
    }
	
	private void getDeviceInfo(JSONObject args, CallbackContext callbackContext) {
		String uuid = "";
        try {
        	// When args has no string "uuid", getString throws. The exception is only printed and
        	// uuid stays empty.
        	uuid = args.getString("uuid"); 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
        this.callbackContext = callbackContext;
        
        // 优先从本地读取uuid
        String deviceID = logStore.readLog(context);
        // An id already on storage takes precedence over the caller's uuid, so the reported uuid
        // stays fixed across calls. The caller's value is written and used only when the file is
        // missing or empty. With storage unmounted, readLog always returns null, so every call
        // reports the caller's uuid.
        if(TextUtils.isEmpty(deviceID)){
        	logStore.writeLog(uuid, context);
        	deviceID = uuid;
        }
		String model = Build.MODEL;
        String brand = Build.BRAND;
        // Without READ_PHONE_STATE the map comes back empty, so imei and phoneNum are null.
        Map<String, String> phoneMap = getPhoneInfo(context);
        String imei = phoneMap.get("imei");
        String phoneNum = phoneMap.get("phoneNum");
        Log.i(TAG, "getDeviceInfo: "+phoneNum);

        String osVersion = getOsVersion();  //获取操作系统版本
        // Has a side effect: only the very first call on this install returns true.
        boolean isfirst = isFirstStart(context); //判断app是否是首次启动

        // The model string joins brand and model with a hyphen, so brand "acme" and model "X1"
        // give "acme-X1".
        JSONObject jsonObject = buildResponse("0000", "获取设备信息成功", deviceID, "Android", osVersion, brand + "-" + model, imei,isfirst);
        sendResponse(jsonObject, callbackContext);
	}

    public static Map<String, String> getPhoneInfo(Context context) {
        Map<String, String>phoneinfo = null;
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null){
            phoneinfo = new HashMap<>();
            int result = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
            // The IMEI and line number are read only when READ_PHONE_STATE is granted, because
            // these TelephonyManager calls require that permission.
            if(result== PackageManager.PERMISSION_GRANTED){
                String imei = tm.getDeviceId();
                phoneinfo.put("imei",imei);
                String userPhoneNum = tm.getLine1Number();
                phoneinfo.put("phoneNum", userPhoneNum);
            }

        }
        return  phoneinfo;
    }

	private void sendResponse(JSONObject json, CallbackContext callbackContext) {
		LogUtil.logDebug("Plugin", "sendRespInfo......" + json.toString());
		PluginResult result = new PluginResult(PluginResult.Status.OK, json);
		// Keeping the callback open lets later results reach the same JavaScript callback.
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
    }

    public boolean isFirstStart(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("SHARE_APP_TAG",Context.MODE_PRIVATE);
        // A missing key defaults to true. The first call then writes false with commit, which is
        // synchronous, so every later call reads false, in this process and in later ones.
        boolean isFirst = sharedPreferences.getBoolean("FIRSTStart",true);
        if(isFirst){
            sharedPreferences.edit().putBoolean("FIRSTStart", false).commit();
        } else {
            isFirst =  false;
        }
        return isFirst;
    }
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean ret = false;

        // Throws JSONException when args is empty or its first element is not an object, before
        // the action name is checked.
        JSONObject jsonObject = args.getJSONObject(0);
        if (action.equals("getDeviceInfo")) {
            getDeviceInfo(jsonObject, callbackContext);
            ret = true;
        }
		// Returning false tells Cordova that the action is not handled here.
		return ret;
	}
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		activity = cordova.getActivity();
        context = activity.getApplicationContext();
        // Created only once per plugin instance, even if initialize runs again.
        if (logStore == null) {
        	logStore = new LogFileStore(activity);
        	Log.i("", "STATE-" + logStore.isStorageMounted());
		}
	}
}
