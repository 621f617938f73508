/*
 * Opens the camera once the preview surface exists, feeds each preview frame to ZXing, and ends on
 * the first text decoded. The camera is released on every way out: the surface being destroyed, a
 * pause, or a result. releaseCamera may run several times because it nulls the field. Subclasses
 * override onScanned to learn how the scan ended.
 */
package com.scan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.ai.wsl.js.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * 扫码: the camera's preview frames are decoded with ZXing (QR codes, EAN-13 and the other formats
 * it reads); the first text found goes back with RESULT_OK in the extra result_string.
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private final MultiFormatReader reader = new MultiFormatReader();
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open opens the first back-facing camera; any exception in these steps shows a
			// toast and ends the scan with no result.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			onScanned(null);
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

	/** Ends the scan with the text read, or null when the camera could not open. */
	protected void onScanned(String text) {
		releaseCamera();
		if (text != null) {
			// With null text no result is set, so the caller sees the default RESULT_CANCELED.
			setResult(RESULT_OK, new Intent().putExtra("result_string", text));
		}
		finish();
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is cleared before the camera stops, so no further frame reaches
			// onPreviewFrame after release.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			// The whole frame is read as luminance from its Y plane, with no crop, scaling or
			// mirroring.
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, 0, 0, size.width, size.height, false))));
			onScanned(result.getText());
		} catch (NotFoundException e) {
			// No code in this frame: the next one is tried.
		} finally {
			// Clears the reader's state after every frame, found or not, because decodeWithState
			// keeps state between calls.
			reader.reset();
		}
	}
}
