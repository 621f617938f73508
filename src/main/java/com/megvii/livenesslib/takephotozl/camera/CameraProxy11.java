/*
 * Wraps the android.hardware.Camera API for one photo screen. openCamera picks the first camera on
 * the current side, records its sensor rotation and sets the preview's turn; startPreview must
 * follow with a surface, and releaseCamera must come before another open. switchCamera flips the
 * side and reopens only if a camera was open. The preview callback is kept in a field so that each
 * camera opened later is given it again.
 */
package com.megvii.livenesslib.takephotozl.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;

/**
 * Drives one camera (android.hardware.Camera) facing back or front: open, preview on a surface,
 * switch sides, take a picture. The rotation that turns its pictures upright is the sensor's.
 */
public class CameraProxy11 {

    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private Camera camera;
    /**
     * Sensor orientation in degrees of the camera opened last; it is kept after release.
     */
    private int latestRotation;
    private Camera.PreviewCallback previewCallback;

    /** Opens the first camera facing this proxy's side; none stays closed. */
    public void openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The camera == null test ends the search at the first match, so a second camera on the
        // same side is never opened.
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                camera = Camera.open(id);
                latestRotation = info.orientation;
                // The front preview is mirrored, so its turn is reversed: orientation 270 gives
                // (360 - 270) % 360 = 90, while a back camera at 90 stays 90.
                camera.setDisplayOrientation(isFrontCamera() ? (360 - info.orientation) % 360 : info.orientation);
                camera.setPreviewCallback(previewCallback);
            }
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame is delivered to it while the
            // camera is being freed.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Turns to the other side; the camera there is opened when one was open. */
    public void switchCamera() {
        boolean open = camera != null;
        releaseCamera();
        // Only front turns into back; any other value, back included, becomes front.
        facing = isFrontCamera() ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (open) {
            openCamera();
        }
    }

    public void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        // A failed surface binding is only logged, and startPreview is still called afterwards.
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        camera.startPreview();
    }

    /** Frames of the preview go to callback, from now and on every camera opened later. */
    public void setPreviewCallback(Camera.PreviewCallback callback) {
        previewCallback = callback;
        if (camera != null) {
            camera.setPreviewCallback(callback);
        }
    }

    public void takePicture(Camera.PictureCallback callback) {
        if (camera != null) {
            // Shutter and raw callbacks are null, so only the JPEG data reaches callback; the
            // camera stops its preview after the shot.
            camera.takePicture(null, null, callback);
        }
    }

    public int getLatestRotation() {
        return latestRotation;
    }

    public boolean isFrontCamera() {
        return facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
}
