/*
 * Runs ScannerPlugin.getScannerInfo through a Page with the PictureCamera shadows, which let the
 * test hand the camera a picture. The call must first open ScanActivity. The test then draws a 200
 * by 200 QR code with ZXing and shows it to the camera. It waits for the plugin's reply, which
 * carries the decoded text.
 */
package com.evberia.wsl.scanner;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.scan.ScanActivity;

import examples.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.PictureCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PictureCamera.class, PictureCamera.Jpeg.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerPluginTest {

    @Test
    public void getScannerInfoAnswersTheTextOfTheCodeBeforeTheCamera() throws Exception {
        Page page = new Page(null);
        page.exec("ScannerPlugin", "getScannerInfo", "[{}]");
        page.await(1000);
        assertEquals(ScanActivity.class, page.screen.get().getClass());
        BitMatrix code = new QRCodeWriter().encode("HELLO-42", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap picture = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888);
        // Each set module of the matrix becomes a black pixel and every other one white, giving
        // the decoder a clean code.
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        PictureCamera.show(picture);
        // Waits up to two seconds; the first reply received is the plugin's answer.
        JSONObject reply = page.await(2000).get(0).json();
        assertEquals("0000", reply.getString("respCode"));
        assertEquals("HELLO-42", reply.getJSONObject("data").getString("scannerInfo"));
    }
}
