/*
 * Subclasses supply the event id and onListened; each event is posted to the handler, so
 * onListened runs later, in dispatch order, on the handler's looper thread.
 */
package com.landicorp.android.eptapi.listener;

import android.os.Looper;
import android.os.Parcel;

import com.landicorp.android.eptapi.utils.PausableHandler;

/**
 * Receives the events that the device service sends for one request. The service hands each
 * event to dispatchEvent; onListened then runs on the listener's handler (the main looper's
 * unless one is given).
 */
public abstract class RemoteListener {
    private final PausableHandler handler;
    private String packageName;

    public RemoteListener() {
        this(new PausableHandler(Looper.getMainLooper()));
    }

    public RemoteListener(PausableHandler handler) {
        this.handler = handler;
    }

    /** The id of the event this listener answers to. */
    public abstract int getEventId();

    protected abstract void onListened(Parcel event);

    /** The service dropped this listener. */
    public void onDetached() {
    }

    /** The service died while this listener waited. */
    public void onCrash() {
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /** Called by the service side: copies the event and runs onListened with it on the handler. */
    public void dispatchEvent(Parcel event) {
        final Parcel copy = Parcel.obtain();
        // The event is copied first so it stays readable after dispatchEvent returns, even if the
        // caller reuses or recycles its own parcel.
        copy.appendFrom(event, 0, event.dataSize());
        copy.setDataPosition(0);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    onListened(copy);
                } finally {
                    // The copy is recycled as soon as onListened returns or throws, so onListened
                    // must not keep the Parcel for later use.
                    copy.recycle();
                }
            }
        });
    }
}
