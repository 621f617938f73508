/*
 * At process start, creates the foreground tracker and registers a listener that logs each switch
 * and shows a warning toast on every move to the background. init must run before getInstance,
 * which throws otherwise.
 */
package com.ai.wsl.js;

import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.widget.Toast;

public class MyApplication extends MultiDexApplication {

    public static final String TAG = MyApplication.class.getName();

    @Override
    public void onCreate() {
        super.onCreate();

        ForegroundTracker.init(this);
        ForegroundTracker.getInstance().addListener(new ForegroundTracker.ForegroundListener() {
            @Override
            public void onBecameForeground() {
                Log.d(TAG, "当前程序切换到前台");
            }

            @Override
            public void onBecameBackground() {
                Log.d(TAG, "当前程序切换到后台");
                Toast.makeText(getApplicationContext(), "沃受理app已进入后台运行，请注意信息安全", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
