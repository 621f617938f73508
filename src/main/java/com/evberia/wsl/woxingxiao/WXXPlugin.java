/*
 * Cordova plugin offering three actions to the web page, each run on Cordova's thread pool.
 * startupWSL returns the account and version saved by TokenStore, backToWXX broadcasts a close-all
 * intent, and verification replies with an MD5 hash of the installed APK. initialize must run
 * first, because it sets the application context the handlers use. Each handler stores its
 * callback in one shared field, and every reply keeps that callback open.
 */
package com.evberia.wsl.woxingxiao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ai.wsl.js.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * 我行销插件: 首次启动、返回我行销及APK校验
 */
public class WXXPlugin extends CordovaPlugin {
	// 定义回调
	CallbackContext callbackContext;
	/**
	 * Application context set in initialize; it is null before then.
	 */
	public Context appContext;
	private Activity activity;

	/**
	 * Reply shape is respCode, respDesc, and data holding ACCOUNT and VERSION.
	 */
	public static JSONObject buildResponse(String respCode, String respDesc,
			String account, String version) {
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			json.put("respCode", respCode);
			json.put("respDesc", respDesc);
			data.put("ACCOUNT", account);
			data.put("VERSION", version);
			json.put("data", data);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		return json;
	}

	/**
	 * 首次启动我行销，返回手机号码与版本号信息
	 */
	private void handleStartup(JSONObject jsonObject,
			CallbackContext callbackContext) {
		LogUtil.logDebug("Plugin", "sendRespInfo......startupWSL");
		// 创建回调
		this.callbackContext = callbackContext;
		// 构造返回的json串
		// 1.先查询是否保存过登录信息
		String info[] = TokenStore.loadAccount(appContext);
		String telNo = "", version = "";

		// Both values must be non-empty, or both are sent as empty strings; for example, a saved
		// account with no version sends ACCOUNT "" and VERSION "".
		if ((!TextUtils.isEmpty(info[0])) && (!TextUtils.isEmpty(info[1]))) {
			telNo = info[0];
			version = info[1];
		}

		// 返回到前台
		JSONObject json = WXXPlugin.buildResponse("0000", "\u9996\u6b21\u542f\u52a8\u6210\u529f", telNo,
				version);
		sendResponse(json, this.callbackContext);
	}

	/**
	 * 通过发送广播,关闭所有activity,返回WSL
	 */
	private void broadcastCloseAll(JSONObject jsonObject,
			CallbackContext callbackContext) {
		// 创建回调
		this.callbackContext = callbackContext;

		// Sends the broadcast with extra closeAll=1, and receivers registered for this action
		// decide what closing means. No reply goes back to the page.
		Intent stopAppIntent = new Intent(
				"drc.xxx.yyy.baseActivity");
		stopAppIntent.putExtra("closeAll", 1);
		appContext.sendBroadcast(stopAppIntent);

	}

	/**
	 * 发送回调信息到插件
	 */
	private void sendResponse(JSONObject jsonObject,
			CallbackContext callbackContext) {
		LogUtil.logDebug("Plugin", "sendRespInfo......" + jsonObject.toString());
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
		pluginResult.setKeepCallback(true);
		// 发送自定义插件结果
		callbackContext.sendPluginResult(pluginResult);
	}

	/**
	 * 校验APK MD5
	 * 
	 * @param appContext
	 */
	public void verifyApk(Context appContext,
			CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
		String result = null;
		String sourceDir = appContext.getPackageCodePath();
		JSONObject jsonObject = new JSONObject();
		try {
			// Preset to 9999, so a failure while reading or hashing still sends a reply, with no
			// code field.
			jsonObject.put("respCode", "9999");
			MessageDigest digester = MessageDigest.getInstance("MD5");
			byte[] bytes = new byte[1024];
			int byteCount;
			FileInputStream fis = new FileInputStream(new File(sourceDir));
			// Reads the APK in 1 KB chunks so the whole file is never held in memory.
			while ((byteCount = fis.read(bytes)) != -1) {
				digester.update(bytes, 0, byteCount);
			}
			// Signum 1 keeps the digest positive; %032x keeps its leading zeros, 32 hex digits.
			BigInteger bi = new BigInteger(1, digester.digest());
			result = String.format("%032x", bi);
			LogUtil.logInfo("whtest", "apkVerifyWithMD5: " + result);
			fis.close();
			jsonObject.put("respCode", "0000");
			jsonObject.put("code", result);
		} catch (Exception e) {
			LogUtil.logError("whtest", "apkVerifyWithMD5: " + e);

		}
		// Sent in every case, success or failure.
		sendResponse(jsonObject, this.callbackContext);
	}

	/**
	 * 接收Webview
	 */
	@Override
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) {

		boolean isValidAction = true;

		if (action.equals("startupWSL")) {// 1. 首次启动
			// args is read inside the task, so a missing first argument is logged there instead of
			// being thrown from execute.
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						// 1. 获取前台保存的参数
						JSONObject jsonObject = args.getJSONObject(0);
						handleStartup(jsonObject, callbackContext);
					} catch (Exception e) {
						LogUtil.logError("BluetoothDevicePlugin", e.getMessage());
					}
				}
			});
		} else if (action.equals("backToWXX")) {// 2. 关闭
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						// 1. 获取前台保存的参数
						JSONObject jsonObject = args.getJSONObject(0);
						broadcastCloseAll(jsonObject, callbackContext);
					} catch (Exception e) {
						LogUtil.logError("BluetoothDevicePlugin", e.getMessage());
					}
				}
			});
		} else if (action.equals("verification")) {// 3. 验证
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					// The activity is passed as the context; verifyApk uses it only to get the
					// package code path.
					verifyApk(cordova.getActivity(),
							callbackContext);
				}
			});
		} else {
			isValidAction = false;
		}
		return isValidAction;
	}

	/**
	 * Cordova calls this before execute, so appContext is ready for the handlers.
	 */
	@Override
	public void initialize(CordovaInterface cordovaInterface, CordovaWebView webView) {
		super.initialize(cordovaInterface, webView);

		// 上下文对象
		activity = cordovaInterface.getActivity();
		appContext = activity.getApplicationContext();
	}

}
