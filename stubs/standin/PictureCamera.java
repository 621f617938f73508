// Stand-in for the phone's camera (hardware): Robolectric's camera shadow with a picture the user made before
// its lens (show()).
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

/**
 * While a camera previews, its preview callback gets the picture as a frame every 33 ms, NV21 at
 * the preview size with the picture fitted in on white; takePicture hands the picture as a JPEG to
 * the picture callback. Use with @Config(shadows = {PictureCamera.class, PictureCamera.Jpeg.class})
 * and @GraphicsMode(NATIVE).
 */
@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {

    private static final int FRAME_MS = 33;
    private static Bitmap picture;

    @RealObject
    private Camera camera;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Puts the picture before the open camera. */
    public static void show(Bitmap bitmap) {
        picture = bitmap;
    }

    @Resetter
    public static void reset() {
        picture = null;
    }

    @Override
    @Implementation
    protected void startPreview() {
        boolean previewing = isPreviewing();
        super.startPreview();
        if (previewing) {
            return;
        }
        // Frames come every 33 ms and always as NV21, whatever fps range or preview format the
        // parameters set, unlike a real Camera, which follows them.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isPreviewing() || isReleased()) {
                    return;
                }
                if (picture != null) {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    invokePreviewCallback(nv21(picture, size.width, size.height));
                }
                handler.postDelayed(this, FRAME_MS);
            }
        }, FRAME_MS);
    }

    /**
     * The picture is taken away when the app closes a camera (its screen went, or it switched sides);
     * not when the garbage collector's thread finalizes an old camera, which releases it too.
     */
    @Override
    @Implementation
    protected void release() {
        super.release();
        if (Thread.currentThread() == handler.getLooper().getThread()) {
            picture = null;
        }
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        if (picture == null) {
            super.takePicture(shutter, raw, jpeg);
            return;
        }
        // Shutter and JPEG callbacks run at once on the caller's thread, the raw callback never
        // runs, and the preview goes on; Android's Camera calls all three later on its looper and
        // stops the preview.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    /** The picture fitted into a width x height frame on white, as NV21 (BT.601). */
    static byte[] nv21(Bitmap picture, int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.WHITE);
        float scale = Math.min((float) width / picture.getWidth(), (float) height / picture.getHeight());
        float w = picture.getWidth() * scale;
        float h = picture.getHeight() * scale;
        canvas.drawBitmap(picture, null, new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2,
                (height + h) / 2), new Paint(Paint.FILTER_BITMAP_FLAG));
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int at = width * height + (y / 2) * width + x;
                    yuv[at] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    yuv[at + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    /** YuvImage's JPEG encoder, which Robolectric lacks: NV21 to pixels, then Bitmap.compress. */
    @Implements(YuvImage.class)
    public static class Jpeg {

        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            // Rows are read with the image width as stride and always as NV21, and rect is never
            // checked; YuvImage uses the strides and format it was built with and throws
            // IllegalArgumentException for a rect outside the image.
            int width = image.getWidth();
            int frame = width * image.getHeight();
            byte[] yuv = image.getYuvData();
            int[] argb = new int[rect.width() * rect.height()];
            for (int y = rect.top; y < rect.bottom; y++) {
                for (int x = rect.left; x < rect.right; x++) {
                    int luma = 298 * ((yuv[y * width + x] & 0xff) - 16);
                    int at = frame + (y / 2) * width + (x & ~1);
                    int v = (yuv[at] & 0xff) - 128;
                    int u = (yuv[at + 1] & 0xff) - 128;
                    argb[(y - rect.top) * rect.width() + x - rect.left] = Color.rgb(
                            clamp((luma + 409 * v + 128) >> 8),
                            clamp((luma - 100 * u - 208 * v + 128) >> 8),
                            clamp((luma + 516 * u + 128) >> 8));
                }
            }
            return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        private static int clamp(int value) {
            return Math.max(0, Math.min(255, value));
        }
    }
}
