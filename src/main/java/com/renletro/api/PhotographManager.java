/*
 * Declares the camera service and a listener told of each photo: its bytes, or a failure code.
 */
package com.renletro.api;

/** The terminal's camera service. */
public interface PhotographManager {
    interface PhotographListener {
        /** result 1 with the picture's bytes, or another code with the service's text in path. */
        void onPhotoResult(int result, byte[] image, String path);
    }
}
