/*
 * Declares the authorization service API and the listener that receives the user's answer.
 */
package com.renletro.api;

/** The terminal's authorization service: asks the user to authorise the app. */
public interface AuthorizationManager {
    interface AuthorizationListener {
        /** The user's answer, non-zero when accepted. */
        void onResult(int accept);
    }
}
