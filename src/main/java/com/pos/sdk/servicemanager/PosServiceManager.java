/*
 * Process-wide singleton that the managers ask about the services' capabilities.
 */
package com.pos.sdk.servicemanager;

/** What the terminal's services support, as the managers ask it. */
public class PosServiceManager {
    /**
     * Created eagerly when the class loads, so getDefault never returns null.
     */
    private static final PosServiceManager INSTANCE = new PosServiceManager();

    public static PosServiceManager getDefault() {
        return INSTANCE;
    }

    /** The services keep one callback per manager, so each manager keeps only its newest listener. */
    public boolean isSupportMultiUsersCallback() {
        return false;
    }
}
