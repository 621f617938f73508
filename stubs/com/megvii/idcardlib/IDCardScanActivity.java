// Stand-in for the closed ID-card scan screen of the vendor's SDK (no registry serves it): a plain
// screen with the back camera's preview that judges no card. It takes the first frame as the card
// image (extra idcardImg, JPEG) and, for the front side (extra side 0), the photo area at the card's
// right as portraitImg, and returns them with the side (RESULT_OK).
package com.megvii.idcardlib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;

import com.megvii.livenesslib.takephotozl.surfaceview.CameraSurfaceView;

import java.io.ByteArrayOutputStream;

public class IDCardScanActivity extends Activity implements Camera.PreviewCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CameraSurfaceView preview = new CameraSurfaceView(this, null);
        setContentView(preview);
        preview.getCameraProxy().setPreviewCallback(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (isFinishing()) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int side = getIntent().getIntExtra("side", 0);
        Intent result = new Intent().putExtra("side", side)
                .putExtra("idcardImg", jpeg(data, size, new Rect(0, 0, size.width, size.height)));
        if (side == 0) {
            result.putExtra("portraitImg", jpeg(data, size, new Rect(size.width * 5 / 8 & ~1,
                    size.height / 8 & ~1, size.width * 15 / 16 & ~1, size.height * 3 / 4 & ~1)));
        }
        setResult(RESULT_OK, result);
        finish();
    }

    private static byte[] jpeg(byte[] nv21, Camera.Size size, Rect rect) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new YuvImage(nv21, ImageFormat.NV21, size.width, size.height, null).compressToJpeg(rect, 90, out);
        return out.toByteArray();
    }
}
