/*
 * Checks the shell around the Cordova web view. Covered here are the launch bundle saved by
 * TokenStore and reported by WXXPlugin.startupWSL, the closeAll broadcast, backToWXX, the
 * background toast raised through ForegroundTracker, the package MD5 answered by verification, and
 * deviceInfoPlugin's uuid and first-start flag. Page builds the activity from the given extras, or
 * none for null, and routes plugin calls to it. Robolectric keeps static fields between tests, so
 * the toast test clears the tracker singleton before it starts.
 */
package com.ai.wsl.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.evberia.wsl.woxingxiao.TokenStore;

import examples.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    private static Bundle menu(String account, String extraParams) {
        Bundle bundle = new Bundle();
        bundle.putString("ACCOUNT", account);
        bundle.putString("TOKEN_ID", "t");
        bundle.putString("EXTRA_PARAMS", extraParams);
        return bundle;
    }

    @Test
    public void startSavesTheAccountAndLoadsTheLaunchPage() throws Exception {
        Page page = new Page(menu("13800000000", "{\"sub_version\":\"2.1\"}"));
        // loadAccount returns the account first and the version second.
        String[] account = TokenStore.loadAccount(page.activity);
        assertEquals("13800000000", account[0]);
        assertEquals("2.1", account[1]);
        // appView is read by reflection because no accessor is used here; the shell loads the
        // bundled index page into it.
        CordovaWebView appView = ReflectionHelpers.getField(page.activity, "appView");
        assertEquals("file:///android_asset/www/index.html", appView.getUrl());
        // startupWSL answers ACCOUNT and VERSION from the values TokenStore saved.
        JSONObject data = page.call("WXXPlugin", "startupWSL", "[{}]").json().getJSONObject("data");
        assertEquals("13800000000", data.getString("ACCOUNT"));
        assertEquals("2.1", data.getString("VERSION"));
    }

    @Test
    public void aBadBundleSavesEmptyStrings() throws Exception {
        // Unparsable EXTRA_PARAMS makes the whole save fall back to empty strings, including the
        // account, even though the account itself was well formed.
        Page page = new Page(menu("13800000000", "not json"));
        assertEquals("", TokenStore.loadAccount(page.activity)[0]);
        JSONObject reply = page.call("WXXPlugin", "startupWSL", "[{}]").json();
        // startupWSL still answers 0000 and simply reports the empty account.
        assertEquals("0000", reply.getString("respCode"));
        assertEquals("", reply.getJSONObject("data").getString("ACCOUNT"));
    }

    @Test
    public void onlyCloseAllOneFinishes() {
        Page page = new Page(null);
        // A closeAll of 2 leaves the activity running. The short await lets the broadcast be
        // delivered before the check.
        page.activity.sendBroadcast(new Intent("drc.xxx.yyy.baseActivity").putExtra("closeAll", 2));
        page.await(100);
        assertFalse(page.activity.isFinishing());
        page.activity.sendBroadcast(new Intent("drc.xxx.yyy.baseActivity").putExtra("closeAll", 1));
        page.await(100);
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void backToWXXClosesTheApp() {
        Page page = new Page(null);
        // exec is used rather than call because backToWXX sends no reply. The empty await confirms
        // this, and the activity is finishing.
        page.exec("WXXPlugin", "backToWXX", "[{}]");
        assertTrue(page.await(500).isEmpty());
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void goingToTheBackgroundShowsTheToast() {
        // Robolectric keeps statics between tests: let this test's Application own the tracker.
        ReflectionHelpers.setStaticField(ForegroundTracker.class, "instance", null);
        // Re-running onCreate lets this test's Application register a new tracker.
        RuntimeEnvironment.getApplication().onCreate();
        Page page = new Page(null);
        page.main.pause();
        // No toast has appeared 400 ms after the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // By 600 ms the toast is shown, so its delay lies between 400 and 600 ms.
        assertEquals("沃受理app已进入后台运行，请注意信息安全", ShadowToast.getTextOfLatestToast());
        page.main.resume();
        page.main.pause();
        // The second pause is followed by a resume within the delay, which cancels its toast. The
        // count therefore stays at one after 600 ms more.
        page.main.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void verificationAnswersTheMd5OfThePackage() throws Exception {
        Page page = new Page(null);
        // a package whose MD5 starts with a zero digit, as one in sixteen does
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // The loop tries "apk0", "apk1" and so on until the digest's first byte has a zero high
        // nibble, so the hex form begins with '0'.
        byte[] apk;
        int i = 0;
        do {
            apk = ("apk" + i++).getBytes();
        } while ((md5.digest(apk)[0] & 0xF0) != 0);
        File file = File.createTempFile("app", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), apk);
        // Pointing the loaded package's mAppDir at the temp file makes verification hash exactly
        // these bytes.
        ReflectionHelpers.setField(ReflectionHelpers.getField(page.activity.getApplication().getBaseContext(), "mPackageInfo"),
                "mAppDir", file.getPath());
        JSONObject reply = page.call("WXXPlugin", "verification", "[]").json();
        assertEquals("0000", reply.getString("respCode"));
        // BigInteger(1, …) reads the digest as positive, and %032x pads it to 32 hex digits, so
        // the leading zero chosen above must appear in the answer.
        assertEquals(String.format("%032x", new BigInteger(1, md5.digest(apk))), reply.getString("code"));
    }

    @Test
    public void deviceInfoKeepsTheStoredUuidAndTheFirstStart() throws Exception {
        Page page = new Page(null);
        // The first call reports isfirst true and stores abc-1.
        JSONObject first = page.call("deviceInfoPlugin", "getDeviceInfo", "[{\"uuid\":\"abc-1\"}]").json();
        // The second call reports isfirst false and still answers abc-1, not the xyz-2 it was
        // given.
        JSONObject second = page.call("deviceInfoPlugin", "getDeviceInfo", "[{\"uuid\":\"xyz-2\"}]").json();
        assertTrue(first.getJSONObject("data").getBoolean("isfirst"));
        assertFalse(second.getJSONObject("data").getBoolean("isfirst"));
        assertEquals("abc-1", second.getJSONObject("data").getString("uuid"));
    }

    @Test
    public void deviceInfoWithoutAUuidStoresAnEmptyOneThatTheNextUuidReplaces() throws Exception {
        Page page = new Page(null);
        // With no uuid given, an empty one is stored and reported. The next call's uuid replaces
        // it instead of being ignored.
        JSONObject first = page.call("deviceInfoPlugin", "getDeviceInfo", "[{}]").json();
        JSONObject second = page.call("deviceInfoPlugin", "getDeviceInfo", "[{\"uuid\":\"abc-1\"}]").json();
        assertEquals("", first.getJSONObject("data").getString("uuid"));
        assertEquals("abc-1", second.getJSONObject("data").getString("uuid"));
    }

    @Test
    public void deviceInfoPrefersTheUuidInTheLogFile() throws Exception {
        // A uuid in WSL/log.txt on external storage wins over the one passed in the call.
        File dir = new File(Environment.getExternalStorageDirectory(), "WSL");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "log.txt"))) {
            out.write("kept-uuid".getBytes());
        }
        Page page = new Page(null);
        JSONObject reply = page.call("deviceInfoPlugin", "getDeviceInfo", "[{\"uuid\":\"abc-1\"}]").json();
        assertEquals("kept-uuid", reply.getJSONObject("data").getString("uuid"));
    }
}
