/*
 * Static helpers that build the JSON replies sent to JavaScript. Every reply carries respCode and
 * respDesc, and the variants add a data entry holding a gesture string, a cached value or a plain
 * string. An exception while filling an object is printed, and the partly filled object is still
 * returned.
 */
package com.ai.ced.handlogin;

import org.json.JSONObject;

public class ResponseBuilder {

	public static JSONObject buildResponse(String code, String msg) {
		JSONObject respData = new JSONObject();
		try {
			respData.put("respCode", code);
			respData.put("respDesc", msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return respData;
	}

	public static JSONObject buildGestureResponse(String code, String msg, String gestureStr) {
		JSONObject respData = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			respData.put("respCode", code);
			respData.put("respDesc", msg);
			data.put("gestureStr", gestureStr);
			respData.put("data", data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return respData;
	}

	public static JSONObject buildCacheResponse(String code, String msg, String value, String key) {
		JSONObject respData = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			respData.put("respCode", code);
			respData.put("respDesc", msg);
			data.put("cacheValue", value);
			respData.put("data", data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return respData;
	}

	public static JSONObject buildDataResponse(String code, String msg, String data) {
		JSONObject respData = new JSONObject();
		try {
			respData.put("respCode", code);
			respData.put("respDesc", msg);
			// Here data is a plain string rather than a nested object as in the gesture and cache
			// variants.
			respData.put("data", data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return respData;
	}
}
