/*
 * Turns raw image bytes into single-line Base64 JPEG strings, and sorts the images in an a_2
 * object's byte map into a DetectionResult by key. parseResult sends each known entry through
 * decodeBitmap and then encodeBitmap, so every image is re-encoded as JPEG whatever format it came
 * in.
 */
package com.ai.ced.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CodeHelp {

	public static Bitmap decodeBitmap(byte[] data) {

		// BitmapFactory returns null when the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static String encodeBitmap(Bitmap bit) {
		String str = null;
		if (bit != null) {
			ByteArrayOutputStream bos = null;
			try {
				bos = new ByteArrayOutputStream();
				// Quality 100 keeps the JPEG re-encoding as close to the source pixels as the
				// format allows.
				bit.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bos.close();
				str = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (bos != null) {
					try {
						bos.flush();
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
		// Base64.DEFAULT wraps its output into lines, so the line breaks are removed to give one
		// continuous string for JSON.
		str = str.replace("\n", "");
		str = str.replace("\r", "");
		return str;
	}

	public DetectionResult parseResult(com.megvii.livenessdetection.a.a_2 result) {
		DetectionResult detectionResult = new DetectionResult();
		try {
			String delta = result.a;
			HashMap<String, byte[]> images = (HashMap<String, byte[]>) result.b;
			Set<String> set = result.b.keySet();
			Iterator<String> iter = set.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				byte[] bytedata = result.b.get(key);
				// Keys other than the five named ones are ignored, and any slot whose key is
				// missing keeps the empty default from DetectionResult.
				if (key.equals("image_best")) {
					detectionResult
							.setImageBest(encodeBitmap(decodeBitmap(bytedata)));
				} else if (key.equals("image_env")) {
					detectionResult
							.setImageEnv(encodeBitmap(decodeBitmap(bytedata)));
				} else {
					if (key.equals("image_action1")) {
						detectionResult
								.setAction1(encodeBitmap(decodeBitmap(bytedata)));
					}
					if (key.equals("image_action2")) {
						detectionResult
								.setAction2(encodeBitmap(decodeBitmap(bytedata)));
					}
					if (key.equals("image_action3")) {
						detectionResult
								.setAction3(encodeBitmap(decodeBitmap(bytedata)));
					}
				}
			}
		} catch (Exception e) {
			// An exception stops the loop, and the object is returned holding only the slots
			// filled before it.
			e.printStackTrace();
		}

		return detectionResult;
	}
}
