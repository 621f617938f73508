/*
 * Prepares captured camera bitmaps for storage. rotateBitmap builds one matrix holding the turn
 * and an optional mirror, then draws a new bitmap from it; save compresses a bitmap into a file.
 * With recycle set, the caller must not use the source afterwards.
 */
package com.megvii.livenesslib.takephotozl;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {

    /**
     * The bitmap turned clockwise by degree, then mirrored left to right when flipHorizontal (a front
     * camera's picture, as its preview showed it); recycle frees the source once copied. Null stays null.
     */
    public static Bitmap rotateBitmap(Bitmap source, int degree, boolean flipHorizontal, boolean recycle) {
        // With nothing to do, the source itself comes back, so recycle never frees it on this
        // path.
        if (source == null || (degree == 0 && !flipHorizontal)) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        if (flipHorizontal) {
            // postScale after postRotate mirrors the already turned image, so the flip is applied
            // to the upright picture.
            matrix.postScale(-1, 1);
        }
        Bitmap turned = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // createBitmap may return the source itself when the matrix changes nothing, and freeing
        // it then would free the result.
        if (recycle && turned != source) {
            source.recycle();
        }
        return turned;
    }

    /** Writes the bitmap to path in the format at full quality; false when it could not. */
    public static boolean save(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        try {
            OutputStream out = new FileOutputStream(path);
            try {
                // Quality 100 is the compressor's top setting; lossless formats such as PNG ignore
                // it.
                return bitmap.compress(format, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            return false;
        }
    }
}
