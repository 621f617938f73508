/*
 * Builds the JSON reply for location requests: respCode and respDesc at the top level, plus a
 * nested data object with address, latitude, longitude, province and city. Both overloads produce
 * this same shape; one fills data with empty strings, the other with the given values.
 */
package com.evberia.wsl.location;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONObject;

public class ResponseBuilder {

	/**
	 * 初始化地址信息
	 */
	public static JSONObject buildResponse(String respCode, String respDesc) {
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			json.put("respCode", respCode);
			json.put("respDesc", respDesc);

			// Empty strings keep every data key present, so callers get the same shape whether or
			// not a location was found.
			data.put("address", "");
			data.put("latitude", "");
			data.put("longitude", "");
			data.put("province", "");
			data.put("city", "");

			json.put("data", data);
		} catch (Exception e) {
			// A failed put is only printed, and the method still returns whatever was added before
			// it.
			ThrowableExtension.printStackTrace(e);
		}

		return json;
	}

	/**
	 * 返回地址信息
	 */
	public static JSONObject buildResponse(String respCode, String respDesc,
			String address, String latitude, String longitude, String province,
			String city) {
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			json.put("respCode", respCode);
			json.put("respDesc", respDesc);

			data.put("address", address);
			data.put("latitude", latitude);
			data.put("longitude", longitude);
			data.put("province", province);
			data.put("city", city);

			json.put("data", data);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		return json;
	}

}
