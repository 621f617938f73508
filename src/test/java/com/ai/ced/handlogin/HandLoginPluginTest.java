/*
 * Drives HandLoginPlugin through Page: setting a gesture, checking it against the stored login,
 * locking out after wrong gestures, refusing an old login, and a small string cache.
 * Util.save_login and Util.get_login hold the login data and its time on the Robolectric
 * application, so tests that need a login seed one first. A null from page.call means the plugin
 * opened a screen and will answer later; that answer arrives among the replies page.await collects
 * after a draw. The reply codes seen here are 0000 for success, 0001 after too many wrong
 * gestures, 0002 when no usable login is stored, and 0004 for the forgotten-gesture button.
 */
package com.ai.ced.handlogin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.star.lockpattern.util.Util;

import examples.Page;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HandLoginPluginTest {

    private static final String VERIFY_0125 = "[{\"gesture\":\"0125\"}]";

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String hoursAgo(int hours) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - hours * 3600_000L));
    }

    /** Draws the gesture on the open screen; the first reply that follows, or null. */
    private static JSONObject draw(Page page, String points) throws JSONException {
        // Only the first reply counts. A null means the draw drew no answer within the wait, as
        // happens for a rejected or not-yet-final gesture.
        page.draw("gesture_container", points);
        List<Page.Reply> replies = page.await(2000);
        return replies.isEmpty() ? null : replies.get(0).json();
    }

    @Test
    public void settingLockAnswersTheGestureDrawnTwiceAndSavesTheTime() throws Exception {
        Page page = new Page(null);
        // A null result shows the plugin opened the set-lock screen instead of answering at once.
        assertNull(page.call("HandLoginPlugin", "showSettingLockVC", "[{\"time\":\"2026-01-01 10:00:00\"}]"));
        // Three points draw no answer, and this attempt is not recorded.
        assertNull(draw(page, "123"));
        assertNull(draw(page, "1236"));
        // A different second gesture draws no answer. The fourth draw still matches the first, so
        // the mismatch did not discard the recorded gesture.
        assertNull(draw(page, "1239"));
        JSONObject reply = draw(page, "1236");
        assertEquals("0000", reply.getString("respCode"));
        assertEquals("0125", reply.getJSONObject("data").getString("gestureStr"));
        // The login data is saved empty, and the time is the one passed to showSettingLockVC. The
        // screen closes after the answer.
        assertArrayEquals(new String[] {"", "2026-01-01 10:00:00"}, Util.get_login(app()));
        assertNull(page.screen);
    }

    @Test
    public void verifyLockAnswersTheStoredLoginForTheRightGesture() throws Exception {
        // Saving the login one hour ago keeps it young enough to be accepted; compare the ten-hour
        // case below.
        Util.save_login(app(), "login-data", hoursAgo(1));
        Page page = new Page(null);
        assertNull(page.call("HandLoginPlugin", "showVerifyLockVC", VERIFY_0125));
        JSONObject reply = draw(page, "1236");
        assertEquals("0000", reply.getString("respCode"));
        assertEquals("login-data", reply.getString("data"));
    }

    @Test
    public void fourWrongGesturesAnswer0001AndTheClearedLoginThen0002() throws Exception {
        Util.save_login(app(), "login-data", hoursAgo(1));
        Page page = new Page(null);
        page.call("HandLoginPlugin", "showVerifyLockVC", VERIFY_0125);
        // Each of the first three wrong gestures draws no answer.
        for (int i = 0; i < 3; i++) {
            assertNull(draw(page, "1598"));
        }
        // The fourth wrong gesture answers 0001 and wipes both the stored login and its time.
        assertEquals("0001", draw(page, "1598").getString("respCode"));
        assertArrayEquals(new String[] {"", ""}, Util.get_login(app()));
        // With the login cleared, verify answers 0002 at once instead of opening a screen.
        assertEquals("0002", page.call("HandLoginPlugin", "showVerifyLockVC", VERIFY_0125).json().getString("respCode"));
        assertNull(page.screen);
    }

    @Test
    public void aLoginOlderThanEightHoursAnswers0002UntilTheTimeIsUpdated() throws Exception {
        Util.save_login(app(), "login-data", hoursAgo(10));
        Page page = new Page(null);
        // A login saved ten hours ago is refused at once, and no screen is opened.
        assertEquals("0002", page.call("HandLoginPlugin", "showVerifyLockVC", VERIFY_0125).json().getString("respCode"));
        assertNull(page.screen);
        // updateHandLoginSerTime keeps the login data but refreshes its time. The next verify call
        // therefore opens the screen and returns null.
        assertEquals("0000", page.call("HandLoginPlugin", "updateHandLoginSerTime", "[{}]").json().getString("respCode"));
        assertEquals("login-data", Util.get_login(app())[0]);
        assertNull(page.call("HandLoginPlugin", "showVerifyLockVC", VERIFY_0125));
        assertNotNull(page.screen);
    }

    @Test
    public void verifyLockWithoutGestureOpensWithNoLoginAndForgotAnswers0004() throws Exception {
        Page page = new Page(null);
        // showVerifyLockVC1 opens the screen even with no stored gesture or login. A draw then
        // gets no answer, and only the forget button answers.
        assertNull(page.call("HandLoginPlugin", "showVerifyLockVC1", "[{}]"));
        assertNull(draw(page, "1236"));
        page.find("forgetGestureBtn").performClick();
        assertEquals("0004", page.await(2000).get(0).json().getString("respCode"));
    }

    @Test
    public void cacheKeepsAStringUnderItsKey() throws Exception {
        Page page = new Page(null);
        // A key containing a slash and a non-ASCII value both round-trip unchanged.
        assertEquals("0000", page.call("HandLoginPlugin", "cacheStringToLocation",
                "[{\"cacheKey\":\"user/name\",\"cacheValue\":\"张三\"}]").json().getString("respCode"));
        JSONObject data = page.call("HandLoginPlugin", "getCacheStringFromLocation",
                "[{\"cacheKey\":\"user/name\"}]").json().getJSONObject("data");
        assertEquals("张三", data.getString("cacheValue"));
        // An unknown key still gets a data object, just without cacheValue.
        assertFalse(page.call("HandLoginPlugin", "getCacheStringFromLocation", "[{\"cacheKey\":\"other\"}]")
                .json().getJSONObject("data").has("cacheValue"));
    }

    @Test
    public void coolMethodEchoesTheFirstArgument() {
        // The echo is read straight from the raw result message, not parsed through json().
        assertEquals("{\"a\":1}", new Page(null).call("HandLoginPlugin", "coolMethod", "[{\"a\":1}]").result.getStrMessage());
    }
}
