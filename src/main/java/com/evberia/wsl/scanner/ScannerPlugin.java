/*
 * Cordova plugin that lets the web page start a code scan and get the result back as JSON. execute
 * accepts only getScannerInfo, stores its callback and launches ScanActivity for a result.
 * onActivityResult then reads the scanned string and replies through that stored callback with
 * respCode, respDesc and data.scannerInfo. Because one field holds the callback, a new scan
 * request replaces the one waiting before it.
 */
package com.evberia.wsl.scanner;

import android.app.Activity;
import android.content.Intent;

import com.ai.wsl.js.LogUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.scan.ScanActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerPlugin extends CordovaPlugin {

	// 定义回调
	CallbackContext callbackContext;

	/**
	 * Wraps the scan text as data.scannerInfo under the given response code and description.
	 */
	public static JSONObject buildResponse(String respCode, String respDesc,
			String scannerInfo) {
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			json.put("respCode", respCode);
			json.put("respDesc", respDesc);
			data.put("scannerInfo", scannerInfo);
			json.put("data", data);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		return json;
	}

	/**
	 * 开始扫描
	 */
	private void startScan(JSONObject jsonObject, CallbackContext callbackContext) {
		// 回调
		this.callbackContext = callbackContext;
		// 启动扫描
		Intent intent = new Intent(cordova.getActivity(), ScanActivity.class);
		// Passing this plugin routes the result to its onActivityResult, which does not look at
		// request code 2.
		cordova.startActivityForResult(this, intent, 2);
	}

	/**
	 * 发送回调信息到插件
	 */
	private void sendResponse(JSONObject jsonObject, CallbackContext callbackContext) {
		LogUtil.logDebug("Plugin", "sendRespInfo......" + jsonObject.toString());
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
		// Keeping the callback open lets the same JavaScript callback receive later results.
		pluginResult.setKeepCallback(true);
		// 发送自定义插件结果
		callbackContext.sendPluginResult(pluginResult);
	}

	/**
	 * 接收Webview
	 */
	@Override
	public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
		boolean isValidAction = true;

		// 1. 获取前台保存的参数
		JSONObject jsonObject = args.getJSONObject(0);

		// 2. 判断 action
		if (action.equals("getScannerInfo")) {
			startScan(jsonObject, callbackContext);
		} else {
			isValidAction = false;
		}
		// Returning false tells Cordova the action is unknown.
		return isValidAction;
	}

	/**
	 * Activity中可以实现回调方法 onActivityResult来接收扫描结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A scan with any other result code sends nothing back to the page.
		if (resultCode == Activity.RESULT_OK) {
			String scanResult = intent.getStringExtra("result_string");// 扫描结果
			System.out.println("result=" + scanResult);
			// 通过扫码信息,返回给前台
			String respCode = "0000";
			String respDesc = "\u83b7\u53d6\u626b\u7801\u4fe1\u606f\u6210\u529f";
			// An empty scan string still sends a reply, but with code 0002 and a different
			// description.
			if (scanResult.equals("")) {
				respCode = "0002";
				respDesc = "\u626b\u7801\u4fe1\u606f\u4e3a\u7a7a";
			}
			JSONObject json = buildResponse(respCode, respDesc, scanResult);
			sendResponse(json, callbackContext);
		}
	}

}
