/*
 * Adds no behaviour of its own: it has one INSTANCE, a private constructor that stops other
 * instances, and getMessages, which passes on DeviceUtils' error map.
 */
package com.renletro.reader;

import java.util.Map;

/** DeviceUtils under the name the Bluetooth reader uses; its error texts are getMessages(). */
public final class ReaderUtils extends DeviceUtils {
    public static final ReaderUtils INSTANCE = new ReaderUtils();

    private ReaderUtils() {
    }

    public static Map<Integer, String> getMessages() {
        return getErrorMap();
    }
}
