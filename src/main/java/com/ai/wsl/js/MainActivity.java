/*
 * Hosts the Cordova web view and prepares the app around it. onCreate starts crash reporting and
 * saves the account and sub_version from the launching intent through TokenStore. It registers
 * CloseReceiver so a broadcast can finish this activity, shows a toast warning when a root-owned
 * su binary is found, and finally loads the start page. The system font-size setting is cancelled
 * by resetting the resource configuration whenever its fontScale is not 1. The base context is
 * wrapped by the Calligraphy context wrapper.
 */
package com.ai.wsl.js;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.evberia.wsl.woxingxiao.TokenStore;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends CordovaActivity {

    public static final String TAG = MainActivity.class.getName();
    private CloseReceiver closeReceiver;

    /**
     * Joins the command's standard output lines with no separator; a failure returns whatever was
     * read so far, or "" if nothing was read.
     */
    private static String runCommand(String[] command) {
        ProcessBuilder cmd;
        String result = "";
        try {
            cmd = new ProcessBuilder(command);
            Process process = cmd.start();
            // 获取返回内容
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String str;
            while ((str = in.readLine()) != null) {
                result += str;
            }
            process.getInputStream().close();
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean isRooted() {
        // The search stops at the first directory that contains su, and only that copy is
        // inspected.
        String[] searchPaths = {"/system/xbin/", "/system/bin/", "/system/sbin/", "/sbin/", "/vendor/bin/", "/su/bin/"};
        String su = "su";
        String locate = null;
        try {
            for (int i = 0; i < searchPaths.length; i++) {
                String suPath = searchPaths[i] + su;
                File file = new File(suPath);
                if (file.exists()) {
                    locate = suPath;
                    break;
                }
            }
            if (locate == null) {
                return false;
            } else {
                // 查看su文件的权限信息
                String result = runCommand(new String[]{"ls", "-l", locate});
                Log.d(TAG, "isRooted=" + result);
                // Counts as rooted when "root" occurs at least twice, e.g. owner and group in
                // "-rwsr-xr-x root root ... su"; with zero or one occurrence, indexOf equals
                // lastIndexOf and the result is false.
                if (!TextUtils.isEmpty(result) && result.indexOf("root") != result.lastIndexOf("root")) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // setToDefaults puts fontScale back to 1, and updateConfiguration applies it to these
        // Resources, so later calls see 1 and skip this block.
        if (resources.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();//设置默认
            resources.updateConfiguration(newConfig, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1) {
            // Reapplies the reset before the activity handles the new configuration.
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        Bundle bundle = getIntent().getExtras();
        // When the launch carries cdvStartInBackground, the task is sent behind other tasks right
        // after creation.
        if (bundle != null && bundle.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        Intent intent = getIntent();
        // Any failure, e.g. no NATIVE_MENU_BUNDLE extra or EXTRA_PARAMS that is not JSON with
        // sub_version, jumps to the catch, which saves an empty account and version instead.
        try {
            Bundle menuBundle = intent.getBundleExtra("NATIVE_MENU_BUNDLE");
            String ACCOUNT = menuBundle.getString("ACCOUNT");
            String TOKEN_ID = menuBundle.getString("TOKEN_ID");
            String EXTRA_PARAMS = menuBundle.getString("EXTRA_PARAMS");
            JSONObject jsonObject = new JSONObject(EXTRA_PARAMS);
            String sub_version = jsonObject.getString("sub_version");
            Log.i("ACCOUNT", ACCOUNT + "/***/" + sub_version);
            TokenStore.saveAccount(getApplication(), ACCOUNT, sub_version);
        } catch (Exception e) {
            TokenStore.saveAccount(getApplication(), "", "");
            Log.i("ACCOUNT", "//");
        }
        //注册广播
        closeReceiver = new CloseReceiver();
        // The receiver is unregistered in onDestroy, after super.onDestroy, which pairs with this
        // registration.
        IntentFilter filter = new IntentFilter("drc.xxx.yyy.baseActivity");
        registerReceiver(closeReceiver, filter);

        if (isRooted()) {
            Toast.makeText(getApplicationContext(), "当前手机已获取超级权限，请注意保护账号安全", Toast.LENGTH_SHORT).show();
        }

        loadUrl(launchUrl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //销毁接收器
        unregisterReceiver(closeReceiver);
    }


    //退出程序的广播接收器
    public class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, and any value other than 1 leaves the activity open.
            int closeAll = intent.getIntExtra("closeAll", 0);
            if (closeAll == 1) {
                finish(); //最终调用onDestroy()方法
            }
        }
    }
}
