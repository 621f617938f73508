/*
 * Holds the listener the gesture pad calls: edit mode passes the raw path, and verify mode reports
 * only success or error.
 */
package com.star.fund.widget;

/**
 * Events of the gesture pad (GestureView).
 */
public class GestureEvents {

    public interface GestureListener {

        /** Edit mode: the finger lifted; the path is the points drawn, digits 1-9 in order. */
        void onGestureComplete(String path);

        /** Verify mode: the path drawn equals the password. */
        void onGestureSuccess();

        /** Verify mode: the path drawn differs from the password. */
        void onGestureError();
    }
}
