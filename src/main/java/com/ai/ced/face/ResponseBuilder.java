/*
 * Wraps a response code, a description and Base64 image strings into the JSON envelope sent back
 * to JavaScript, with respCode and respDesc at the top level and the images under data. The three
 * builders differ only in which image keys data holds.
 */
package com.ai.ced.face;

import org.json.JSONObject;

public class ResponseBuilder {

    /**
     * Serves the photo and ID card results, which carry a single image under data.image.
     */
    public static JSONObject buildImageResponse(String respCode, String respDesc, String imagebin) {
        JSONObject jo = new JSONObject();
        JSONObject dataJson = new JSONObject();
        try {
            jo.put("respCode", respCode);
            jo.put("respDesc", respDesc);
            dataJson.put("image", imagebin);
            jo.put("data", dataJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo;
    }

    public static JSONObject buildBestEnvResponse(String respCode, String respDesc, String imagebest, String imageEnv) {
        JSONObject jo = new JSONObject();
        JSONObject dataJson = new JSONObject();
        try {
            jo.put("respCode", respCode);
            jo.put("respDesc", respDesc);
            // Android's JSONObject.put drops a key whose value is null, so a null image leaves the
            // key out rather than writing null.
            dataJson.put("image_best", imagebest);
            dataJson.put("image_env", imageEnv);
            jo.put("data", dataJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo;
    }

    public static JSONObject buildActionResponse(String respCode, String respDesc, String action1, String action2,
                                                 String action3, String imagebest, String imageEnv) {
        JSONObject jo = new JSONObject();
        JSONObject dataJson = new JSONObject();
        try {
            jo.put("respCode", respCode);
            jo.put("respDesc", respDesc);
            dataJson.put("image_action1", action1);
            dataJson.put("image_action2", action2);
            dataJson.put("image_action3", action3);
            dataJson.put("image_best", imagebest);
            dataJson.put("image_env", imageEnv);
            jo.put("data", dataJson);
        } catch (Exception e) {
            // A failed put is printed, and the partly built object is still returned.
            e.printStackTrace();
        }
        return jo;
    }

}
