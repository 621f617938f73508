/*
 * onCreate sets up the camera, then each preview frame is scored until the count reaches
 * FACE_FRAMES, after which the result is set and the activity finishes; the cancel button finishes
 * it without a result.
 */
package com.megvii.livenesslib;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import com.megvii.livenessdetection.b_2;
import com.megvii.livenesslib.takephotozl.camera.CameraProxy11;
import com.megvii.livenesslib.takephotozl.surfaceview.CameraSurfaceView;
import com.megvii.livenesslib.util_takephoto.FaceQualityUtil;

/**
 * 活体拍照: the preview frames of the camera that the extra devicePosition names ("front", else the
 * back one) go through the detector; FaceQualityUtil keeps the best-scoring of the first FACE_FRAMES
 * frames with a face, and its whole frame and face crop go back as JPEGs, extras full and crop.
 */
public class TakePhotoActivity extends Activity implements Camera.PreviewCallback, View.OnClickListener {

    private static final int FACE_FRAMES = 5;
    private static final int CROP_SCALE = 1;

    private final FaceQualityUtil faceQualityUtil = new FaceQualityUtil();
    private int faceFrames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.liveness_takephoto);
        findViewById(R.id.btn_cancl).setOnClickListener(this);
        CameraProxy11 cameraProxy = ((CameraSurfaceView) findViewById(R.id.liveness_layout_textureview)).getCameraProxy();
        // Switches only when the wanted side differs from the current one: extra "front" with the
        // back camera active gives true != false, so it switches; a missing extra with the front
        // camera active also switches, to the back camera.
        if ("front".equals(getIntent().getStringExtra("devicePosition")) != cameraProxy.isFrontCamera()) {
            cameraProxy.switchCamera();
        }
        cameraProxy.setPreviewCallback(this);
    }

    @Override
    public void onClick(View v) {
        // Finishing without setResult leaves the result RESULT_CANCELED.
        finish();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        b_2 frame = new b_2(data, size.width, size.height);
        // Frames for which frame.c() is null are neither scored nor counted; isFinishing stops
        // work on frames that still arrive after finish.
        if (isFinishing() || frame.c() == null) {
            return;
        }
        faceQualityUtil.faceQuality(frame);
        // The count covers scored frames only, so the fifth scored frame ends the capture.
        if (++faceFrames == FACE_FRAMES) {
            faceQualityUtil.getBestImage(CROP_SCALE);
            setResult(RESULT_OK, new Intent().putExtra("crop", faceQualityUtil.dataCrop)
                    .putExtra("full", faceQualityUtil.dataFull));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, including when the activity ends through cancel.
        faceQualityUtil.onDestory();
        super.onDestroy();
    }
}
