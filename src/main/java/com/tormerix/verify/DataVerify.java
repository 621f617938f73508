/*
 * Loads the bw_verify native library when the class is first initialised and records the outcome
 * in ServiceManager2. A lazily created singleton then routes verify and print requests to native
 * methods. init() copies the recorded outcome into libLoaded, which stays true until then, so
 * init() must run before verify or printVerify for the guard to reflect the load result.
 */
package com.tormerix.verify;

import android.util.Log;

import com.tormerix.bridge.ServiceManager2;

public class DataVerify {

    private static DataVerify instance = null;
    private boolean libLoaded = true;

    static {
        // Catching Throwable also catches UnsatisfiedLinkError when the library is absent, so
        // class initialisation still succeeds and verification is only flagged off.
        try {
            Log.e("VerifyService", "System.loadLibrary");
            System.loadLibrary("bw_verify");
            Log.e("VerifyService", "System.loadLibrary success");
            ServiceManager2.getInstence().setVerifyEnabled(true);
        } catch (Throwable e) {
            Log.e("VerifyService", "无verify库");
            ServiceManager2.getInstence().setVerifyEnabled(false);
        }
    }

    private DataVerify() {

    }

    private native void VerifyData(String s);
    private native void VerifyPrint(String s);

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static DataVerify getInstance() {
        if(instance == null) {
            instance = new DataVerify();
        }
        return instance;
    }

    /**
     * Passes s to the native VerifyData only while libLoaded is true; otherwise the call does
     * nothing.
     */
    public void verify(String s) {
        Log.e("VerifyService", "isLibExist:" + this.libLoaded);
        if (this.libLoaded) {
            VerifyData(s);
        }
    }

    public void init() {
        Log.e("VerifyService", "init");
        libLoaded = ServiceManager2.getInstence().isVerifyEnabled();
        Log.e("VerifyService", "isLibExist:" + libLoaded);
    }

    /**
     * Uses the same libLoaded guard as verify but routes to the native VerifyPrint.
     */
    public void printVerify(String s) {
        Log.e("VerifyService", "isLibExist:" + this.libLoaded);
        if (this.libLoaded) {
            VerifyPrint(s);
        }
    }
}
