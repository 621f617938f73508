/*
 * Robolectric tests of LiveDetectionPlugin with native graphics and the PictureCamera shadows.
 * shoot starts an action, draws a simple face picture for PictureCamera to show and clicks a
 * shutter when one is named. It then requires 0000 and returns the reply's data, whose Base64
 * JPEGs image() decodes so their sizes can be checked.
 */
package com.ai.ced.face;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import examples.Page;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import standin.PictureCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PictureCamera.class, PictureCamera.Jpeg.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveDetectionPluginTest {

    private final Page page = new Page(null);

    /** Starts the action, puts a 400x300 picture of a face (two eyes) before its screen's camera, and returns the answer. */
    private JSONObject shoot(String action, String args, String shutter) throws Exception {
        page.exec("LiveDetectionPlugin", action, args);
        // await(1000) gives the action time to open its screen before the picture is shown.
        page.await(1000);
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.LTGRAY);
        Paint skin = new Paint();
        skin.setColor(Color.rgb(232, 176, 144));
        canvas.drawOval(120, 50, 280, 250, skin);
        canvas.drawCircle(170, 130, 8, new Paint());
        canvas.drawCircle(230, 130, 8, new Paint());
        PictureCamera.show(picture);
        if (shutter != null) {
            // Only beginPhoto needs a click, because the other actions answer from the camera
            // frame alone.
            page.find(shutter).performClick();
        }
        JSONObject reply = page.await(3000).get(0).json();
        assertEquals("0000", reply.getString("respCode"));
        return reply.getJSONObject("data");
    }

    private static Bitmap image(JSONObject data, String key) throws Exception {
        // A null bitmap here would mean the Base64 text did not decode to an image.
        byte[] jpeg = Base64.decode(data.getString(key), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void beginLiveDetectionAnswersTheFrontCamerasBestFrameAndFaceCrop() throws Exception {
        JSONObject data = shoot("beginLiveDetection", "[{\"devicePosition\":\"front\"}]", null);
        // devicePosition front makes the plugin open camera 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Bitmap best = image(data, "image_best");
        assertEquals(640, best.getWidth());
        assertEquals(480, best.getHeight());
        Bitmap face = image(data, "image_env");
        assertEquals(240, face.getWidth());
    }

    @Test
    public void beginPhotoAnswersThePictureScaledToCover480x640() throws Exception {
        Bitmap photo = image(shoot("beginPhoto", "[{}]", "btn_takephoto"), "image");
        // Covering 480x640 from 400x300 scales by 640 / 300, about 2.133, giving 400 * 640 / 300 =
        // 853 wide by 640 high.
        assertEquals(853, photo.getWidth());
        assertEquals(640, photo.getHeight());
    }

    @Test
    public void beginIDCardDetectionAnswersTheCameraFrame() throws Exception {
        Bitmap card = image(shoot("beginIDCardDetection", "[{\"IDCardSide\":\"0\"}]", null), "image");
        assertEquals(640, card.getWidth());
    }

    @Test
    public void coolMethodEchoesItsArgument() {
        // The first argument comes back as its JSON text in getStrMessage.
        assertEquals("{\"say\":\"hi\"}", page.call("LiveDetectionPlugin", "coolMethod", "[{\"say\":\"hi\"}]").result.getStrMessage());
    }

    @Test
    public void aFailedIdCardResultAnswers0056ToTheIdCardCaller() throws Exception {
        String callbackId = page.exec("LiveDetectionPlugin", "beginIDCardDetection", "[{\"IDCardSide\":\"1\"}]");
        page.await(1000);
        // Finishing the screen with RESULT_OK and an empty Intent makes the ID card result fail.
        page.screen.get().setResult(Activity.RESULT_OK, new Intent());
        page.screen.get().finish();
        List<Page.Reply> replies = page.await(2000);
        // The reply goes to the callback id that exec returned for beginIDCardDetection.
        assertEquals(callbackId, replies.get(0).callbackId);
        assertEquals("0056", replies.get(0).json().getString("respCode"));
    }
}
