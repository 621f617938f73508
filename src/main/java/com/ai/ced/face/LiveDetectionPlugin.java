/*
 * Cordova plugin that opens one of three camera screens (liveness detection, a natural-light photo
 * or an ID card scan) and returns the captured images to JavaScript as Base64 JPEG strings.
 * execute dispatches on the action name. Each start method stores its CallbackContext in a
 * per-kind field and launches an activity with its own request code. onActivityResult then uses
 * that code to pick the image extras, encode them through CodeHelp, wrap them with ResponseBuilder
 * and send them to the matching callback. A second request of the same kind made before the first
 * returns replaces the stored callback.
 */
package com.ai.ced.face;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;

import com.ai.wsl.js.R;
import com.megvii.idcardlib.IDCardScanActivity;
import com.megvii.livenesslib.TakePhotoActivity;
import com.megvii.livenesslib.takephotozl.surfaceview.SurfaceCamera2Activity;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveDetectionPlugin extends CordovaPlugin {
	private Activity activity;
	public Context context;
	/**
	 * Each callback is read back in onActivityResult, so it must be set before its activity is
	 * started.
	 */
	public CallbackContext liveDetectionCallback;
	public CallbackContext idCardCallback;
	public CallbackContext photoCallback;
	/**
	 * Records which card side the last scan returned: front when the side extra is 0, back
	 * otherwise.
	 */
	com.megvii.idcardquality.a.a_2.a_3 idCardSide;
	boolean isVertical;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		Log.v("initialize", "初始化");
		activity = cordova.getActivity();
		context = activity.getApplicationContext();
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// args[0] is read as a JSON object before any action is matched, so every action,
		// coolMethod included, throws JSONException if its first argument is not an object.
		JSONObject params = args.getJSONObject(0);
		if (action.equals("coolMethod")) {
			String message = args.getString(0);
			this.returnStringResult(message, callbackContext);
			return true;
		} else if (action.equals("beginLiveDetection")) {
			this.startLiveDetection(params, callbackContext);
			return true;
		} else if (action.equals("beginPhoto")) {
			this.startPhoto(params, callbackContext);
			return true;
		} else if (action.equals("beginIDCardDetection")) {
			this.startIdCardDetection(params, callbackContext);
			return true;
		}
		return false;
	}

	/**
	 * 身份证识别
	 * 
	 * @param params
	 * @param callbackContext
	 * @throws JSONException
	 */
	private void startIdCardDetection(JSONObject params,
			CallbackContext callbackContext) throws JSONException {
		this.idCardCallback = callbackContext;
		String side = params.getString("IDCardSide");
		Intent intent = new Intent(cordova.getActivity(), IDCardScanActivity.class);
		// IDCardSide arrives as a string and is parsed here, so a non-numeric value throws
		// NumberFormatException out of execute.
		intent.putExtra("side", Integer.parseInt(side));
		intent.putExtra("isvertical", isVertical);
		// Request code 3 routes the result to the ID card branch of onActivityResult.
		cordova.startActivityForResult(this, intent, 3);
	}
	
	
	/**
	 * 自然光拍照人脸识别
	 * @param params
	 * @param callbackContext
	 */
	private void startPhoto(JSONObject params, CallbackContext callbackContext) {
		this.photoCallback = callbackContext;
		Intent intent = new Intent(cordova.getActivity(), SurfaceCamera2Activity.class);
		cordova.startActivityForResult(this, intent, 2);
	}

	/**
	 * 活体识别
	 * 
	 * @param params
	 * @param callbackContext
	 * @throws JSONException
	 */
	private void startLiveDetection(JSONObject params,
			CallbackContext callbackContext) throws JSONException {
		String devicePosition = params.getString("devicePosition");
		this.liveDetectionCallback = callbackContext;
		Intent intent = new Intent(cordova.getActivity(),TakePhotoActivity.class);
		// devicePosition is passed through unchanged, and request code 1 selects the crop-and-full
		// branch.
		intent.putExtra("devicePosition",devicePosition);
		cordova.startActivityForResult(this, intent, 1);
	}

	private void sendResult(JSONObject json, CallbackContext callbackContext) {
		String res = json.toString();
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
				json);
		// Keeping the callback lets the same JavaScript callback receive further results instead
		// of being released after this one.
		pluginResult.setKeepCallback(true);
		callbackContext.sendPluginResult(pluginResult);
	}

	private void returnStringResult(String message,
			CallbackContext callbackContext) {
		// Null and empty messages both go to the error callback.
		if (message != null && message.length() > 0) {
			callbackContext.success(message);
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		try {
			// Any result other than RESULT_OK sends nothing, leaving the stored callback without a
			// reply.
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == 1) {

					byte[] crop = intent.getByteArrayExtra("crop");
					byte[] full = intent.getByteArrayExtra("full");

					String cropImage = CodeHelp.encodeBitmap(CodeHelp
							.decodeBitmap(crop));
					String fullImage = CodeHelp.encodeBitmap(CodeHelp
							.decodeBitmap(full));
					// The full frame becomes image_best and the crop becomes image_env.
					JSONObject result = ResponseBuilder.buildBestEnvResponse(
							"0000", "活体检测成功", fullImage, cropImage);
					sendResult(result, liveDetectionCallback);
				} else if (requestCode ==2) {
					String cropPath = SurfaceCamera2Activity.getImagePath(intent);
					Bitmap cropBmp =null;
					if (!TextUtils.isEmpty(cropPath)) {
						cropBmp = BitmapFactory.decodeFile(cropPath);
					}
					// Scaling makes both sides of the photo at least 480 by 640 before encoding.
					cropBmp = scaleBitmap(cropBmp, 480f,640f);
					Log.i("", "1高"+cropBmp.getHeight()+"1宽"+cropBmp.getWidth());
					String cropImage = CodeHelp.encodeBitmap(cropBmp);
					// size is the Base64 text length in kilobytes, and it is only logged.
					int size = cropImage.getBytes().length/1024;
					System.out.println("cropssine"+size);
					JSONObject result = ResponseBuilder.buildImageResponse(
							"0000", "活体检测成功", cropImage);
					sendResult(result, photoCallback);
				} else if (requestCode ==3) {
					int side = intent.getIntExtra("side", 0);
					byte[] idCardImage = intent.getByteArrayExtra("idcardImg");
					byte[] portraitImage = null;
					// The portrait is read only for side 0, and the response carries just the card
					// image.
					if (side == 0) {
						portraitImage = intent.getByteArrayExtra("portraitImg");
					}
					idCardSide =side == 0 ? com.megvii.idcardquality.a.a_2.a_3.IDCARD_SIDE_FRONT
							: com.megvii.idcardquality.a.a_2.a_3.IDCARD_SIDE_BACK;
					String bIdCardImage = CodeHelp.encodeBitmap(BitmapFactory
							.decodeByteArray(idCardImage, 0,
									idCardImage.length));
					JSONObject result = ResponseBuilder.buildImageResponse(
							"0000", "活体检测成功", bIdCardImage);
					sendResult(result, idCardCallback);
				}else {
					// Other request codes carry a JSON result string whose resultcode holds a
					// string resource id, which is matched below against R.string ids to choose
					// the response code.
					String result = intent.getStringExtra("result");
					JSONObject json = null;
					try {
						json = new JSONObject(result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					int errorCode = 0;
					try {
						errorCode = Integer.parseInt(json
								.getString("resultcode"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (errorCode == R.string.verify_success) {
						// 验证成功的回调
						String delta = intent.getStringExtra("delta");
						Map<String, byte[]> images = (Map<String, byte[]>) intent
								.getSerializableExtra("images");
						com.megvii.livenessdetection.a.a_2 detection = new com.megvii.livenessdetection.a.a_2();
						detection.a = delta;
						// The delta and image map from the intent are copied into a new a_2 object
						// so parseResult can split the images into their five slots.
						detection.b.putAll(images);
						DetectionResult parseResult = detection != null ? new CodeHelp()
								.parseResult(detection) : null;
						JSONObject response = ResponseBuilder
								.buildActionResponse("0000", "活体检测成功",
										parseResult.getAction1(),
										parseResult.getAction2(),
										parseResult.getAction3(),
										parseResult.getImageBest(),
										parseResult.getImageEnv());
						sendResult(response, liveDetectionCallback);
					} else if (errorCode == R.string.liveness_detection_failed_not_video) {
						JSONObject resultError = ResponseBuilder
								.buildActionResponse("0051", "活体检测连续性检测失败",
										"", "", "", "", "");
						sendResult(resultError, liveDetectionCallback);
					} else if (errorCode == R.string.liveness_detection_failed_timeout) {
						JSONObject resultError = ResponseBuilder
								.buildActionResponse("0053", "活体检测超时失败", "",
										"", "", "", "");
						sendResult(resultError, liveDetectionCallback);
					} else if (errorCode == R.string.liveness_detection_failed) {
						JSONObject resultError = ResponseBuilder
								.buildActionResponse("0054", "活体检测失败", "", "",
										"", "", "");
						sendResult(resultError, liveDetectionCallback);
					} else {
						JSONObject resultError = ResponseBuilder
								.buildActionResponse("0055", "检测失败", "", "",
										"", "", "");
						sendResult(resultError, liveDetectionCallback);
					}
				}
			}
		} catch (Exception e) {
			// The error goes to the callback of the request whose result failed.
			JSONObject resultError = ResponseBuilder.buildActionResponse("0056",
					"检测异常", e.getMessage() + "", "", "", "", "");
			// Code 0056 carries the exception message in the image_action1 slot, and appending an
			// empty string turns a null message into the text null. Request codes other than 2 and
			// 3 fall back to the liveness callback.
			CallbackContext failed = requestCode == 2 ? photoCallback
					: requestCode == 3 ? idCardCallback : liveDetectionCallback;
			if (failed != null) {
				sendResult(resultError, failed);
			}
			e.printStackTrace();
		}
	}
	//缩放照片
	public static Bitmap scaleBitmap(Bitmap bitmap, float maxWidth, float maxHeight){
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidth = maxWidth/width;
		float scaleHeight = maxHeight/height;
		// The larger ratio is used, so the result covers the target box. For example, 1000x1000
		// gives ratios 0.48 and 0.64, so the scale is 0.64 and the output is 640x640.
		float scale = Math.max(scaleWidth, scaleHeight);
		matrix.postScale(scale, scale);
		// One scale on both axes keeps the aspect ratio, and filtering resamples the pixels
		// smoothly into a new bitmap.
		bitmap=Bitmap.createBitmap(bitmap, 0, 0,width, height, matrix, true);
		return bitmap;
		
	}

}
