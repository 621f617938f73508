/*
 * Keeps the frame with the highest w value seen across faceQuality calls, then getBestImage pulls
 * two byte arrays from that frame.
 */
package com.megvii.livenesslib.util_takephoto;

import android.graphics.Rect;
import android.util.Log;

import com.megvii.livenessdetection.b_2;

public class FaceQualityUtil {

    /**
     * Starts at 0 by field default, but onDestory sets it to 30, so after a reset only frames
     * scoring at least 30 are kept.
     */
    private float quality;
    public b_2 mDetectionFrame;
    public byte[] dataFull;
    public byte[] dataCrop;

    public void faceQuality(b_2 frame) {
        if (frame == null) {
            return;
        }
        com.megvii.livenessdetection.a.b_2 info = frame.c();
        if (info == null) {
            return;
        }
        float score = info.w;
        Log.w("ceshi", "quality===" + quality + ", " + score);
        // 记录下得分最高的那一帧
        if (quality <= score) {
            quality = score;
            this.mDetectionFrame = frame;
        }
    }

    //获取最佳人脸的原图和切图
    public void getBestImage(int cropScale) {
        Rect faceRectOrigin = new Rect();
        Rect faceRectCrop = new Rect();
        // With no frame recorded, dataFull and dataCrop keep their previous values.
        if (mDetectionFrame != null) {
            dataFull = mDetectionFrame.a(faceRectOrigin, false, 75, cropScale, false, false, 0);
            dataCrop = mDetectionFrame.a(faceRectCrop, true, 75, cropScale, false, false, 0);
        }
    }

    /**
     * Clears the stored frame and both arrays so a new session starts empty.
     */
    public void onDestory() {
        dataFull = null;
        dataCrop = null;
        quality = 30;
        mDetectionFrame = null;
    }
}
