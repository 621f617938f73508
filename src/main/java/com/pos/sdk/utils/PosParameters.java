/*
 * Key-value store flattened to and parsed from a "k=v;k=v" string.
 */
package com.pos.sdk.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named settings that travel to and from a service flattened into one string, "k=v;k=v". */
public class PosParameters {
    /**
     * A LinkedHashMap keeps insertion order, so flatten writes keys in the order they were first
     * set.
     */
    private final LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

    public PosParameters() {
    }

    public void set(String key, boolean value) {
        map.put(key, String.valueOf(value));
    }

    public void set(String key, int value) {
        map.put(key, String.valueOf(value));
    }

    public boolean getBoolean(String key) {
        // An absent key gives parseBoolean(null), which is false.
        return Boolean.parseBoolean(map.get(key));
    }

    /** The value, or -1 when the key is absent or not a number. */
    public int getInt(String key) {
        try {
            // parseInt(null) throws NumberFormatException, so an absent key also lands in the -1
            // branch.
            return Integer.parseInt(map.get(key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String flatten() {
        StringBuilder flat = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (flat.length() > 0) {
                flat.append(';');
            }
            flat.append(e.getKey()).append('=').append(e.getValue());
        }
        return flat.toString();
    }

    /** Adds the pairs of a flattened string; null adds nothing. */
    public void unflatten(String flattened) {
        if (flattened == null) {
            return;
        }
        // Only the first '=' splits, so "a=1;b=x=y" gives b = "x=y". A pair with no '=' or an
        // empty key is skipped, and a value containing ';' cannot survive the round trip.
        for (String pair : flattened.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
    }
}
