/*
 * Hosts MainActivity under Robolectric and plays the page's JavaScript side. The constructor sets
 * up device features, starts the activity and reaches into Cordova's web view for its
 * PluginManager and message queue. exec sends calls, and await drives the loopers in 20 ms steps
 * while draining queued PluginResults into Reply objects. Each step also opens a screen that
 * MainActivity started for result, and once that screen finishes it tears it down and delivers its
 * result back. find, draw and texts work on the open screen, and fix sets up location.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ai.wsl.js.MainActivity;
import com.evberia.wsl.location.baidu.LocationService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The page's side of the app under Robolectric, the Android host here: starts MyApplication and
 * MainActivity as Android does, runs each cordova.exec through MainActivity's own PluginManager and
 * collects the PluginResults that the plugins send back to the page. A screen that a plugin starts
 * for result is started too, and its result goes back to MainActivity when it finishes.
 */
public class Page {

    /**
     * Kept so home and step can move MainActivity through pause, stop, restart and resume.
     */
    public final ActivityController<MainActivity> main;
    public final MainActivity activity;
    private final PluginManager plugins;
    private final NativeToJsMessageQueue messageQueue;
    /**
     * The message queue's internal list. takeReplies reads and clears it while holding the queue's
     * monitor.
     */
    private final List<Object> pending;
    /**
     * A single counter for all features, incremented before use. The first call overall gets 1 and
     * the second gets 2, whatever their features.
     */
    private int nextCallbackId;
    /**
     * Non-null exactly while a screen started for result is open. AppConsole reads it to route
     * each command.
     */
    public ActivityController<? extends Activity> screen;
    /**
     * The intent that opened the screen, handed back with the result when the screen finishes.
     */
    private Intent screenRequest;

    public Page(Bundle nativeMenuBundle) {
        // A phone's external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // It has a back camera (id 0) and a front one (id 1).
        for (int facing = Camera.CameraInfo.CAMERA_FACING_BACK; facing <= Camera.CameraInfo.CAMERA_FACING_FRONT; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // It has NFC, switched off (as its Bluetooth is) until the user switches it on.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Without a bundle, MainActivity gets a plain ACTION_MAIN intent with no
        // NATIVE_MENU_BUNDLE extra.
        if (nativeMenuBundle != null) {
            intent.putExtra("NATIVE_MENU_BUNDLE", nativeMenuBundle);
        }
        // setup takes the activity through creation to resumed and visible, so appView exists by
        // the next line.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = main.get();
        // appView and the queue are private fields, reached by reflection.
        CordovaWebViewImpl appView = ReflectionHelpers.getField(activity, "appView");
        plugins = appView.getPluginManager();
        messageQueue = ReflectionHelpers.getField(appView, "nativeToJsMessageQueue");
        // Bridge mode 0 is the page polling for its messages, as this class does.
        messageQueue.setBridgeMode(0);
        // The list of queued native-to-JS messages that takeReplies drains.
        pending = ReflectionHelpers.getField(messageQueue, "queue");
    }

    /**
     * The home key: MainActivity goes to the background (paused and stopped) while the app's loopers run
     * for a second, then the user brings it back to the front.
     */
    public void home() {
        main.pause().stop();
        // idleFor advances the main looper's clock by one second and runs tasks that fall due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.restart().resume();
    }

    /** Sends the call as cordova.exec does and returns its callback id. */
    public String exec(String feature, String action, String jsonArgs) {
        // Example: the first exec of feature "Geo" returns "Geo1".
        String callbackId = feature + (++nextCallbackId);
        plugins.exec(feature, action, callbackId, jsonArgs);
        return callbackId;
    }

    /** Runs the app's loopers until a result arrives and things go quiet, a screen opens, or ms pass. */
    public List<Reply> await(long ms) {
        List<Reply> replies = new ArrayList<>();
        long quiet = 0;
        // Continues while time remains and either nothing has arrived yet or a reply came within
        // the last 300 ms. Example: with one reply at 40 ms and none after, quiet reaches 300 at
        // about 340 ms and the loop ends long before ms. With no reply at all it runs the full ms.
        for (long waited = 0; waited < ms && (replies.isEmpty() || quiet < 300); waited += 20) {
            int before = replies.size();
            step();
            takeReplies(replies);
            quiet = replies.size() > before ? 0 : quiet + 20;
            // With a screen open and still no reply after 300 ms, await returns so the user can
            // act on the screen. This also ends a wait that began with the screen already open.
            if (screen != null && replies.isEmpty() && waited > 300) {
                break;
            }
        }
        return replies;
    }

    /** Runs one call and waits up to five seconds for its first reply; null when none comes. */
    public Reply call(String feature, String action, String jsonArgs) {
        exec(feature, action, jsonArgs);
        // Replies beyond the first from the same wait are dropped.
        List<Reply> replies = await(5000);
        return replies.isEmpty() ? null : replies.get(0);
    }

    /** One turn of the main looper (20 ms of app time), then screen starts and finishes. */
    public void step() {
        // idleFor advances app time by 20 ms. The real 20 ms sleep lets threads outside the looper
        // progress in wall-clock time as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared.
            Thread.currentThread().interrupt();
        }
        ShadowActivity shadow = shadowOf(activity);
        if (screen == null) {
            // Only one screen at a time: a start requested while a screen is open stays queued in
            // the shadow until that screen closes.
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            if (started != null) {
                openScreen(started.intent);
            }
        } else if (screen.get().isFinishing()) {
            ShadowActivity finished = shadowOf(screen.get());
            surfaces(screen.get().getWindow().getDecorView(), false);
            screen.pause().stop().destroy();
            screen = null;
            shadow.receiveResult(screenRequest, finished.getResultCode(), finished.getResultIntent());
            main.resume();
        }
    }

    @SuppressWarnings("unchecked")
    private void openScreen(Intent intent) {
        screenRequest = intent;
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            // MainActivity is paused as when another activity comes to the front. step resumes it
            // after the screen finishes.
            main.pause();
            screen = Robolectric.buildActivity(type, intent).setup();
            // Runs after setup, so the screen's views exist and their SurfaceViews can get
            // surfaces.
            surfaces(screen.get().getWindow().getDecorView(), true);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Android gives each SurfaceView of a shown window a surface, and takes it when the window goes. */
    private static void surfaces(View view, boolean created) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // Iterates over a copy, so a callback that adds or removes holder callbacks does not
            // disturb the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (created) {
                    callback.surfaceCreated(holder);
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i), created);
            }
        }
    }

    private void takeReplies(List<Reply> replies) {
        // Reading and clearing happen as one step with respect to any other code that locks the
        // same queue object.
        synchronized (messageQueue) {
            for (Object message : pending) {
                PluginResult result = ReflectionHelpers.getField(message, "pluginResult");
                // Messages without a PluginResult are cleared without ever becoming replies.
                if (result != null) {
                    replies.add(new Reply((String) ReflectionHelpers.getField(message,
                            "jsPayloadOrCallbackId"), result));
                }
            }
            pending.clear();
        }
    }

    /**
     * The user's position: location on with permission granted, this GPS fix, and the address that
     * the geocoder of the location client (BaiduLocator's) finds for it.
     */
    public void fix(double latitude, double longitude, String province, String city, String line, String place) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        Address address = new Address(Locale.CHINA);
        address.setAdminArea(province);
        address.setLocality(city);
        address.setAddressLine(0, line);
        address.setFeatureName(place);
        // The new instance is discarded. It is created before the static client field is read, and
        // that client's geocoder then gets a shadow answer.
        new LocationService(activity.getApplicationContext());
        Geocoder geocoder = ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(LocationService.class, "client"), "geocoder");
        // The shadow geocoder answers any location lookup with this one address.
        shadowOf(geocoder).setFromLocation(List.of(address));
    }

    /** The view of the open screen whose id has this name, or null. */
    public View find(String idName) {
        View root = screen.get().getWindow().getDecorView();
        // The name is looked up first under the screen's package name, then under its class's Java
        // package. An id of 0 means neither knows the name.
        int id = root.getResources().getIdentifier(idName, "id", screen.get().getPackageName());
        if (id == 0) {
            id = root.getResources().getIdentifier(idName, "id", screen.get().getClass().getPackage().getName());
        }
        return id == 0 ? null : root.findViewById(id);
    }

    /**
     * Draws a gesture on the open screen as a finger does: down on the first point, through the
     * others, up on the last; the points (digits 1-9, row by row) are those of a 3x3 grid over the
     * view idName.
     */
    public void draw(String idName, String points) {
        View pad = find(idName);
        int[] at = new int[2];
        pad.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length(); i++) {
            // Digit '1' maps to point 0, with column point%3 and row point/3. Example: on a
            // 400x400 pad at (0,0), '6' is point 5, at column 2, row 1, which gives x = 2.5*400/3
            // ≈ 333.3 and y = 1.5*400/3 = 200.
            int point = points.charAt(i) - '1';
            float x = at[0] + (point % 3 + 0.5f) * pad.getWidth() / 3;
            float y = at[1] + (point / 3 + 0.5f) * pad.getHeight() / 3;
            // Every event shares the same down time, which ties them into one gesture.
            touch(down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            if (i == points.length() - 1) {
                // UP lands on the last point after its MOVE, or after the DOWN when the gesture
                // has a single point.
                touch(down, MotionEvent.ACTION_UP, x, y);
            }
        }
    }

    private void touch(long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        screen.get().dispatchTouchEvent(event);
        // The event is recycled only after dispatch returns.
        event.recycle();
    }

    /** Texts the open screen shows, one "[id] text" line each. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(screen.get().getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Views that are invisible or gone are skipped together with their whole subtrees.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Views without an id print empty brackets.
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            out.add("[" + name + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** A PluginResult as the page receives it. */
    public static class Reply {
        public final String callbackId;
        public final PluginResult result;

        Reply(String callbackId, PluginResult result) {
            this.callbackId = callbackId;
            this.result = result;
        }

        public String status() {
            // The int from getStatus indexes Status.values() and is shown as the constant's name,
            // for example OK.
            return PluginResult.Status.values()[result.getStatus()].name();
        }

        public org.json.JSONObject json() throws org.json.JSONException {
            // Throws JSONException when the message is not a JSON object, for example a plain
            // string result.
            return new org.json.JSONObject(result.getMessage());
        }

        @Override
        public String toString() {
            return callbackId + " " + status() + " " + result.getMessage();
        }
    }
}
