/*
 * Static registry keyed by the package name and an id joined with '#': saveListener adds an entry,
 * getListener looks it up, and removeListener drops it and gives back its event id.
 */
package com.landicorp.android.eptapi.service;

import com.landicorp.android.eptapi.listener.RemoteListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The listeners waiting for an event, saved per package under ids from 1 up.
 */
public final class ServiceVariable {
    /**
     * One counter shared by all packages, so two packages are never handed the same id.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final Map<String, RemoteListener> LISTENERS = new ConcurrentHashMap<String, RemoteListener>();

    private ServiceVariable() {
    }

    /** Saves the listener and returns its id (above 0). */
    public static int saveListener(String packageName, RemoteListener listener) {
        int id = NEXT_ID.incrementAndGet();
        // Saving the same listener twice gives two ids and two entries.
        LISTENERS.put(packageName + "#" + id, listener);
        return id;
    }

    public static RemoteListener getListener(String packageName, int id) {
        return LISTENERS.get(packageName + "#" + id);
    }

    /**
     * Removes the listener saved under id and returns its event id, under which it was installed
     * in MasterController; null when none is saved there.
     */
    public static Integer removeListener(String packageName, int id) {
        RemoteListener listener = LISTENERS.remove(packageName + "#" + id);
        // The event id is read from the removed listener; null also covers an id that was never
        // saved or was already removed.
        return listener == null ? null : listener.getEventId();
    }
}
