package com.ai.ced.bluetooth.plugin;

import com.velsaren.encrylib.EncrylibInterface;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The page's way to BluetoothDevicePlugin (created at the app's start, on its main thread): each action calls
 * the public method of its name. initReader and connect answer here; the others through the callback that
 * BluetoothDevicePlugin keeps.
 */
public class BluetoothDeviceCordovaPlugin extends CordovaPlugin {

    private BluetoothDevicePlugin device;

    @Override
    protected void pluginInitialize() {
        device = new BluetoothDevicePlugin(cordova.getActivity());
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "initReader":
                device.initReader(args.getString(0), new EncrylibInterface(), callbackContext, args.getString(1),
                        args.getString(2), args.getString(3), args.getInt(4));
                callbackContext.success();
                return true;
            case "connect":
                boolean connected = device.connect(args.getString(0), callbackContext);
                callbackContext.sendPluginResult(new PluginResult(connected ? PluginResult.Status.OK
                        : PluginResult.Status.ERROR, connected));
                return true;
            case "readIdCard":
                device.readIdCard(callbackContext);
                return true;
            case "writeImsi":
                device.connectCallback = callbackContext;
                device.writeImsi(args.getString(0), args.getString(1));
                return true;
            case "writeSmsCenter":
                device.connectCallback = callbackContext;
                device.writeSmsCenter(args.getString(0));
                return true;
            case "readIccid":
                device.readIccid(callbackContext);
                return true;
            default:
                return false;
        }
    }
}
