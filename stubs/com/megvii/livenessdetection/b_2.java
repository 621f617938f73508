// Stand-in for the closed liveness detector's detection frame (decompiler name kept; no registry
// serves the SDK). A plain stand-in that recognises no faces: the centre square of the NV21 preview
// frame, where the screen's guide puts the face, counts as the face when it holds any contrast (a
// luma range of 32 or more), and its sharpness (the mean luma step between neighbours) is the
// quality. The JPEGs are made with android.graphics.YuvImage.
package com.megvii.livenessdetection;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

public class b_2 {

    private final byte[] yuv;
    private final int width;
    private final int height;

    public b_2(byte[] yuv, int width, int height) {
        this.yuv = yuv;
        this.width = width;
        this.height = height;
    }

    /** The face in the frame, or null when there is none. */
    public com.megvii.livenessdetection.a.b_2 c() {
        Rect face = square(1);
        int min = 255;
        int max = 0;
        long steps = 0;
        for (int y = face.top; y < face.bottom; y++) {
            for (int x = face.left; x < face.right; x++) {
                int luma = yuv[y * width + x] & 0xff;
                min = Math.min(min, luma);
                max = Math.max(max, luma);
                steps += x > face.left ? Math.abs(luma - (yuv[y * width + x - 1] & 0xff)) : 0;
            }
        }
        if (max - min < 32) {
            return null;
        }
        com.megvii.livenessdetection.a.b_2 info = new com.megvii.livenessdetection.a.b_2();
        info.w = (float) steps / (face.height() * (face.width() - 1));
        return info;
    }

    /**
     * JPEG of the whole frame, or with crop of the face square grown cropScale times (within the
     * frame); rect gets the region. The last three arguments (false, false, 0 from the callers) ask
     * for no turning or mirroring, which the stand-in does not do.
     */
    public byte[] a(Rect rect, boolean crop, int quality, int cropScale, boolean rotate, boolean mirror, int angle) {
        rect.set(crop ? square(cropScale) : new Rect(0, 0, width, height));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new YuvImage(yuv, ImageFormat.NV21, width, height, null).compressToJpeg(rect, quality, out);
        return out.toByteArray();
    }

    /** The centre square of half the frame's short side, grown scale times; even edges (NV21). */
    private Rect square(int scale) {
        int side = Math.min(Math.min(width, height), Math.min(width, height) / 2 * scale) & ~1;
        int left = (width - side) / 2 & ~1;
        int top = (height - side) / 2 & ~1;
        return new Rect(left, top, left + side, top + side);
    }
}
