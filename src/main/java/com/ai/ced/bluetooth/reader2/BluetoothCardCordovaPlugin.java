package com.ai.ced.bluetooth.reader2;

import com.velsaren.encrylib.EncrylibInterface;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The page's entry to BluetoothCardPlugin: each action calls the plugin's method of that name. */
public class BluetoothCardCordovaPlugin extends CordovaPlugin {

    private BluetoothCardPlugin plugin;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (plugin == null) {
            plugin = new BluetoothCardPlugin(cordova.getActivity());
        }
        JSONObject arg = args.optJSONObject(0) == null ? new JSONObject() : args.optJSONObject(0);
        switch (action) {
            case "readIdCard":
                plugin.readIdCard(arg.optString("mac"), callbackContext);
                return true;
            case "startReading":
                plugin.startReading(callbackContext);
                plugin.startNfcReader();
                return true;
            case "writeCard":
                plugin.writeCard(arg.optString("mac"), arg.optString("imsi"), arg.optString("smsc"), callbackContext);
                return true;
            case "readIccid":
                plugin.readIccid(arg.optString("mac"), arg.optString("mobileNo"), arg.optString("token"), callbackContext);
                return true;
            case "setEncryption":
                plugin.setEncryption(arg.optString("key"), new EncrylibInterface(), callbackContext);
                return true;
            case "release":
                plugin.release();
                return true;
            default:
                return false;
        }
    }
}
