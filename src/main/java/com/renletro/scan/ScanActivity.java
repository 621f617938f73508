package com.renletro.scan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.renletro.util.ScanConfig;

/**
 * 扫码: the camera's preview frames are decoded with ZXing; the first code read is broadcast as
 * "BarcodeResultAction" with the extra "code". When ScanConfig's timeout (ms, 0 for none) passes,
 * or the camera cannot open, the scan ends with a broadcast without a code.
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Camera camera;
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
        long timeout = ScanConfig.getInstance().scanTimeout;
        if (timeout > 0) {
            handler.postDelayed(() -> deliver(null), timeout);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            deliver(null);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false))));
            deliver(result.getText());
        } catch (NotFoundException e) {
            // No code in this frame: the next one is tried.
        } finally {
            reader.reset();
        }
    }

    /** Ends the scan once: the code read, or null for none. */
    private void deliver(String code) {
        if (done) {
            return;
        }
        done = true;
        handler.removeCallbacksAndMessages(null);
        releaseCamera();
        sendBroadcast(new Intent("BarcodeResultAction").putExtra("code", code).setPackage(getPackageName()));
        finish();
    }
}
