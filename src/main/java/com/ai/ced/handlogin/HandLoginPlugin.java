/*
 * Bridges JavaScript calls to native gesture-lock screens and a small local key-value store.
 * execute dispatches by action name. Some helpers reply at once through sendResponse. Others start
 * GestureEditActivity (request 1) or GestureVerifyActivity (request 0), and that outcome comes
 * back through onActivityResult. Every helper stores its callback in the shared callbackContext
 * field, so activity results go to the most recent caller. The login pair from Util.get_login
 * holds an account in slot 0 and a yyyy-MM-dd HH:mm:ss timestamp in slot 1; showVerifyLock refuses
 * verification once that timestamp is more than 8 hours old.
 */
package com.ai.ced.handlogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ai.wsl.js.LogUtil;
import com.star.fund.GestureEditActivity;
import com.star.fund.GestureVerifyActivity;
import com.star.lockpattern.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandLoginPlugin extends CordovaPlugin {

    public static final String TAG = HandLoginPlugin.class.getName();
    /**
     * Overwritten by every action helper; onActivityResult replies through whichever callback was
     * stored last, so a call made while a gesture screen is open takes over the pending result.
     */
    public CallbackContext callbackContext;
    private boolean flag = false;
    private Activity activity;
    public LoginCache loginCache;
    public Context context;
    /**
     * Used to stamp the default setup time in showSettingLock; it has the same pattern as
     * parseTime and updateLoginTime, which keeps stored times parseable.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Returns null instead of throwing when the text does not match the pattern; showVerifyLock
     * treats null as an unknown login time.
     */
    public static Date parseTime(String time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = formatter.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.v(TAG, "初始化");
        // The application context outlives this activity and backs both LoginCache and the Util
        // login store.
        activity = cordova.getActivity();
        context = activity.getApplicationContext();
        loginCache = new LoginCache(context);
    }

    /**
     * Executes the request.
     *
     * @param action          The action to execute.
     * @param args            JSONArray of arguments for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return True if the action was valid, or false if not.
     * @throws JSONException if an argument cannot be read
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean handled = true;
        // The first argument is read as a JSON object before dispatch, so an action whose first
        // argument is not an object makes execute throw JSONException without answering the
        // callback.
        JSONObject json = args.getJSONObject(0);
        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.echo(message, callbackContext);
        } else if (action.equals("showSettingLockVC")) {
            this.showSettingLock(json, callbackContext);
        } else if (action.equals("showVerifyLockVC")) {
            this.showVerifyLock(json, callbackContext);
        } else if (action.equals("showVerifyLockVC1")) {
            this.openVerifyLock(json, callbackContext);
        } else if (action.equals("updateHandLoginSerTime")) {
            this.updateLoginTime(json, callbackContext);
        } else if (action.equals("cacheStringToLocation")) {
            this.cacheString(json, callbackContext);
        } else if (action.equals("getCacheStringFromLocation")) {
            this.getCachedString(json, callbackContext);
        } else {
            // Returning false lets Cordova report the action to JavaScript as unknown.
            handled = false;
        }
        return handled;
    }

    private void echo(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    // 设置手势登录
    private void showSettingLock(JSONObject json, CallbackContext callbackContext) throws JSONException {
        // With no "time" field, the current device time is sent instead; after a successful setup,
        // onActivityResult stores the "time" field of the activity's result as the login time.
        Log.i(TAG, "2、showSettingLockVC: start" + callbackContext);
        this.callbackContext = callbackContext;
        String time;
        if (json.has("time")) {
            time = json.getString("time");
        } else {
            time = dateFormat.format(new Date());
        }
        Intent intent = new Intent(cordova.getActivity(), GestureEditActivity.class);
        intent.putExtra("time", time);
        // Request code 1 sends the outcome to the setup branch of onActivityResult.
        this.cordova.startActivityForResult(HandLoginPlugin.this, intent, 1);
    }

    // 校验手势登录
    private void showVerifyLock(JSONObject json, CallbackContext callbackContext) throws JSONException {
        Log.i(TAG, "4、showVerifyLockVC: start" + callbackContext);
        this.callbackContext = callbackContext;
        // 把接收的手势转成插件中的手势
        String gesture = json.getString("gesture");
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < gesture.length(); i++) {
            char temp = gesture.charAt(i);
            // Shifts each digit up by one, e.g. "012" becomes "123"; onActivityResult applies the
            // reverse shift to a newly set gesture, so JavaScript and the gesture screens use
            // numberings one apart.
            int shifted = temp - '0' + 1;
            buffer.append(shifted);
        }
        String[] login = Util.get_login(context);
        // login[1] must match "yyyy-MM-dd HH:mm:ss". updateLoginTime and a successful gesture
        // setup write it in that format. With none (never stored, or cleared by a lock-out) the
        // login counts as older than 8 hours.
        Date dateBegin = parseTime(login[1]);
        long beginTime = dateBegin == null ? 0 : dateBegin.getTime();
        Date dateEnd = new Date();
        long endTime = dateEnd.getTime();
        // Integer division truncates to whole hours, e.g. 8 h 59 min gives 8 and passes the check
        // below, so the elapsed time must reach 9 full hours before the 0002 reply. With beginTime
        // 0 the count is far above 8.
        long hour = (endTime - beginTime) / (1000 * 60 * 60); // getTime() 返回的是毫秒
        if (hour > 8) {
            JSONObject respJson = new JSONObject();
            respJson.put("respCode", "0002");
            respJson.put("respDesc", "登陆超过8小时");
            // This reply goes straight back without opening the verify screen.
            sendResponse(respJson, callbackContext);
        } else {
            Intent intent = new Intent(cordova.getActivity(), GestureVerifyActivity.class);
            intent.putExtra("gesture", buffer.toString());
            // Request code 0 sends the outcome to the verify branch of onActivityResult.
            this.cordova.startActivityForResult(HandLoginPlugin.this, intent, 0);
        }
    }

    // 校验手势登录
    private void openVerifyLock(JSONObject json, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        // Unlike showVerifyLock, this skips the gesture conversion and the 8-hour check and passes
        // no extras.
        Intent intent = new Intent(cordova.getActivity(), GestureVerifyActivity.class);
        this.cordova.startActivityForResult(HandLoginPlugin.this, intent, 0);
    }

    // 更新登陆时间
    private void updateLoginTime(JSONObject json, CallbackContext callbackContext) {
        Log.i(TAG, "5、updateHandLoginSerTime: start" + callbackContext);
        this.callbackContext = callbackContext;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String[] login = Util.get_login(context);
        // Keeps the stored account in slot 0 and replaces only the timestamp, which restarts the
        // 8-hour window checked by showVerifyLock.
        Util.save_login(context, login[0], formatter.format(new Date()));
        JSONObject respJson = ResponseBuilder.buildResponse("0000", "更新当前时间成功");
        sendResponse(respJson, this.callbackContext);
    }

    // 缓存信息到本地
    private void cacheString(JSONObject json, CallbackContext callbackContext) throws JSONException {
        Log.i(TAG, "3、cacheStringToLocation: start" + callbackContext);
        this.callbackContext = callbackContext;
        String cacheKey = json.getString("cacheKey");
        String cacheValue = json.getString("cacheValue");
        // A later getCacheStringFromLocation with the same key reads this value back through
        // LoginCache.
        loginCache.putCached(cacheKey, cacheValue);
        JSONObject respJson = ResponseBuilder.buildResponse("0000", "缓存信息到本地成功");
        sendResponse(respJson, this.callbackContext);
    }

    // 获取本地缓存信息
    private void getCachedString(JSONObject json, CallbackContext callbackContext) throws JSONException {
        Log.i(TAG, "1、getCacheStringFromLocation: start" + callbackContext);
        this.callbackContext = callbackContext;
        String cacheKey = json.getString("cacheKey");
        JSONObject respJson = ResponseBuilder.buildCacheResponse("0000", "获取本地缓存信息成功", loginCache.getCached(cacheKey),
                cacheKey);
        sendResponse(respJson, this.callbackContext);
    }

    private void sendResponse(JSONObject respInfo, CallbackContext callbackContext) {
        // With no stored callback, the response is only logged and then dropped.
        if (callbackContext != null) {
            String jsonpStr = respInfo.toString();
            // This line produces no output because the LogUtil methods have empty bodies.
            LogUtil.logDebug(TAG, "sendRespInfo......" + jsonpStr);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, respInfo);
            pluginResult.setKeepCallback(true); // Keep this callback
            callbackContext.sendPluginResult(pluginResult);
        } else {
            Log.e(TAG, "sendRespInfo: callbackContext is null");
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled or unsuccessful activity returns here without any reply to JavaScript.
        if (resultCode == Activity.RESULT_OK) {
            // 获取返回的数据
            String result = intent.getStringExtra("result");
            System.out.println("result=" + result);
            JSONObject respData = null;
            try {
                respData = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject logoutJson;
            int resultcode = 0;
            String respCode = "";
            String respDesc = "";
            try {
                // resultcode is parsed as an integer to choose the branch, while respCode keeps
                // the text for the reply. If the field is missing, the defaults stay 0 and empty
                // strings, and those defaults take the success branches.
                resultcode = Integer.parseInt(respData.getString("resultcode"));
                respCode = respData.getString("resultcode");
                respDesc = respData.getString("respDesc");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // 手势校验结果
            if (requestCode == 0) {
                if (resultcode == 0) {
                    // On a successful verify, the reply's data is the stored account from slot 0
                    // of the login pair.
                    String[] login = Util.get_login(cordova.getActivity());
                    JSONObject json = ResponseBuilder.buildDataResponse(respCode, respDesc, login[0]);
                    sendResponse(json, callbackContext);
                } else {
                    logoutJson = ResponseBuilder.buildResponse(respCode, respDesc);
                    sendResponse(logoutJson, callbackContext);
                }
            } else if (requestCode == 1) {
                // 新建手势结果
                String time = "";
                String gestureStr;
                StringBuffer buffer = new StringBuffer();
                try {
                    time = respData.getString("time");
                    gestureStr = respData.getString("gestureStr");
                    for (int i = 0; i < gestureStr.length(); i++) {
                        char temp = gestureStr.charAt(i);
                        // Reverses the shift from showVerifyLock, e.g. "123" becomes "012", before
                        // the new gesture goes back to JavaScript.
                        int shifted = temp - '0' - 1;
                        buffer.append(shifted);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                System.out.println("---------->" + buffer.toString());

                // Only a successful setup is answered; a non-zero code in this branch sends
                // nothing.
                if (resultcode == 0) {
                    Util.get_login(cordova.getActivity());
                    JSONObject json = ResponseBuilder.buildGestureResponse(respCode, respDesc, buffer.toString());
                    // Stores an empty account with the returned time, so the 8-hour window checked
                    // by showVerifyLock starts from this setup.
                    Util.save_login(context, "", time);
                    sendResponse(json, callbackContext);
                }
            }
        }
    }
}
