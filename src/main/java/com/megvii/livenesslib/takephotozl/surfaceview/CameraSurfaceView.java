/*
 * Ties the camera's lifetime to the view's surface: surfaceCreated opens the camera and starts the
 * preview on the holder, and surfaceDestroyed releases it. Callers reach the camera through
 * getCameraProxy to switch sides or take pictures while the surface lives.
 */
package com.megvii.livenesslib.takephotozl.surfaceview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.megvii.livenesslib.takephotozl.camera.CameraProxy11;

/** The camera's preview: its camera opens and previews while the view has a surface. */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private final CameraProxy11 cameraProxy = new CameraProxy11();

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers this view for its own surface events; without it the camera would never open.
        getHolder().addCallback(this);
    }

    public CameraProxy11 getCameraProxy() {
        return cameraProxy;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        cameraProxy.openCamera();
        cameraProxy.startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cameraProxy.releaseCamera();
    }
}
