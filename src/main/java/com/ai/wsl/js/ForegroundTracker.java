/*
 * Tracks whether the app as a whole is in the foreground by watching every activity's lifecycle,
 * and notifies registered listeners when that state changes. init must run once with the
 * Application to create the singleton and register it; getInstance throws until then. A resume
 * marks the app as foreground at once and fires onBecameForeground only on a change. A pause posts
 * a check 500 ms later that declares background only if no resume came in between, so moving
 * between the app's own activities raises no events.
 */
package com.ai.wsl.js;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = ForegroundTracker.class.getName();
    private static ForegroundTracker instance;
    /**
     * Counted on create and destroy rather than start and stop, so it counts live activities; zero
     * at the delayed check means the app exited rather than went to the background.
     */
    private int activityCount = 0;
    /**
     * paused records that the latest event was a pause; foreground is the state last reported to
     * listeners, and it starts false so the first resume counts as a switch.
     */
    private boolean foreground = false, paused = true;
    /**
     * Created with no looper argument, so it posts to the thread that builds the singleton, which
     * is the main thread when init runs from Application.onCreate.
     */
    private Handler handler = new Handler();
    /**
     * The copy-on-write list lets a listener be added while a notification loop is iterating it.
     */
    private List<ForegroundListener> listeners = new CopyOnWriteArrayList<ForegroundListener>();
    private Runnable pendingCheck;

    public static ForegroundTracker getInstance() {
        if (instance == null) {
            throw new IllegalStateException(
                    "Foreground is not initialised - invoke "
                            + "at least once with parameterised init/get");
        }
        return instance;
    }

    public static ForegroundTracker init(Application app) {
        if (instance == null) {
            instance = new ForegroundTracker();
            app.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityCount++;
        Log.d(TAG, activity + "onActivityCreated");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityCount--;
        Log.d(TAG, activity + "onActivityDestroyed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, activity + "onActivityPaused");
        Log.d(TAG, activity + "isFinishing-" + activity.isFinishing());
        paused = true;
        // Cancelling the previous check means a quick second pause replaces the earlier check
        // instead of adding another.
        if (pendingCheck != null) {
            handler.removeCallbacks(pendingCheck);
        }
        // Example: activity A pauses and activity B resumes within 500 ms; that resume removes
        // this runnable, so no background event fires.
        handler.postDelayed(pendingCheck = new Runnable() {
            @Override
            public void run() {
                if (activityCount == 0) {
                    Log.d(TAG, "already exit");
                } else {
                    if (foreground && paused) {
                        foreground = false;
                        Log.d(TAG, "went background");
                        for (ForegroundListener l : listeners) {
                            // Each call is wrapped so that one listener throwing does not stop the
                            // rest from being notified.
                            try {
                                l.onBecameBackground();
                            } catch (Exception exc) {
                                Log.d(TAG, "Listener threw exception!:" + exc.toString());
                            }
                        }
                    } else {
                        Log.d(TAG, "still foreground");
                    }
                }
            }
        }, 500);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, activity + "onActivityResumed");
        paused = false;
        // Captured before foreground is set, so listeners fire only on a background-to-foreground
        // change.
        boolean wasBackground = !foreground;
        foreground = true;
        if (pendingCheck != null) {
            handler.removeCallbacks(pendingCheck);
        }
        if (wasBackground) {
            Log.d(TAG, "went foreground");
            for (ForegroundListener l : listeners) {
                try {
                    l.onBecameForeground();
                } catch (Exception exc) {
                    Log.d(TAG, "Listener threw exception!:" + exc.toString());
                }
            }
        } else {
            Log.d(TAG, "still foreground");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d(TAG, activity + "onActivitySaveInstanceState");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, activity + "onActivityStarted");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, activity + "onActivityStopped");
    }

    public interface ForegroundListener {
        void onBecameForeground();

        void onBecameBackground();
    }
}
