/*
 * Shows a camera preview, lets the user cancel, switch camera or take a photo, and returns the
 * saved photo's file path as the activity result. Both the view and the proxy drive the same
 * camera, because the proxy is taken from the surface view. A shutter click leads to
 * mPictureCallback, which restarts the preview and passes the JPEG bytes to ImageSaveTask. That
 * task decodes and rotates the bitmap off the UI thread, then saves it and sets RESULT_OK with the
 * path. Callers read the path back with getImagePath.
 */
package com.megvii.livenesslib.takephotozl.surfaceview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.megvii.livenesslib.R;
import com.megvii.livenesslib.takephotozl.Constant;
import com.megvii.livenesslib.takephotozl.FileUtils;
import com.megvii.livenesslib.takephotozl.ImageUtils;
import com.megvii.livenesslib.takephotozl.camera.CameraProxy11;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SurfaceCamera2Activity extends Activity implements View.OnClickListener {

    /**
     * Extra key that onPostExecute writes the saved path under and getImagePath reads it from.
     */
    private final static String IMAGE_PATH = "image_path";
    private static final String TAG = "SurfaceCamera2Activity";

    private CameraSurfaceView mCameraView;
	private CameraProxy11 mCameraProxy;
	
	private ImageView mPictureIv;      // 拍照图片
	private ImageView mCloseIv;        // 关闭界面
	private ImageView mSwitchCameraIv; // 切换摄像头
	private ImageView mTakePictureIv;  // 拍照图片

    Button btn_cancl;
    Button btn_takephoto;
    ToggleButton btn_fanzhuan;

    /**
     * Returns an empty string for a null intent, and null if the intent lacks the extra, as
     * getStringExtra does.
     */
    public static String getImagePath(Intent data) {
        return data != null ? data.getStringExtra(IMAGE_PATH) : "";
    }

    private void initView() {
        btn_takephoto = (Button) findViewById(R.id.btn_takephoto);
        btn_takephoto.setOnClickListener(this);

        btn_cancl = (Button) findViewById(R.id.btn_cancl);
        btn_cancl.setOnClickListener(this);

        btn_fanzhuan = (ToggleButton) findViewById(R.id.switchCamera);
        btn_fanzhuan.setOnClickListener(this);

        mCameraView = (CameraSurfaceView) findViewById(R.id.liveness_layout_textureview);
        // The proxy comes from the surface view, so onClick and the picture callback depend on
        // initView having run first.
        mCameraProxy = mCameraView.getCameraProxy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancl) {
            finish();
        } else if (id == R.id.switchCamera) {
            // The preview is restarted on the same surface holder so the newly chosen camera shows
            // at once.
            mCameraProxy.switchCamera();
            mCameraProxy.startPreview(mCameraView.getHolder());
        } else if (id == R.id.btn_takephoto) {
            // The JPEG bytes arrive later in mPictureCallback, not in this call.
            mCameraProxy.takePicture( mPictureCallback );
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.takephotolayout2222222111);
        initView();
        // Runs after initView. Each reflective block has its own try, so a failure in the first
        // still lets the second run; failures are only logged.
        closeAndroidPDialog();
    }

    /**
     * 关闭 Android P 隐藏 API 警告弹窗
     */
    private void closeAndroidPDialog(){
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            // The method is static, so it is invoked with a null receiver.
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            // Marks the warning as already shown on the current ActivityThread instance.
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

	private final Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Android's Camera stops its preview after taking a picture, so the preview is
			// restarted before the bytes are handed off.
			mCameraProxy.startPreview(mCameraView.getHolder());
			
			// Decoding and rotating a full-size JPEG can be slow, so the work runs on an AsyncTask
			// thread.
			new ImageSaveTask().execute(data);
		}
		
	};


	private class ImageSaveTask extends AsyncTask<byte[], Void, Bitmap> {
    	
		@Override
		protected Bitmap doInBackground(byte[]... params) {
    		long lastTime = System.currentTimeMillis();		
    		Bitmap bitmap = BitmapFactory.decodeByteArray(params[0], 0, params[0].length);
    		Log.d(TAG, "BitmapFactory.decodeByteArray time: " + (System.currentTimeMillis() - lastTime));
    		// The rotation and front-camera flag are read from the proxy here, on the background
    		// thread, when the save runs.
    		int rotation = mCameraProxy.getLatestRotation();
    		
    		lastTime = System.currentTimeMillis();		
    		bitmap = com.megvii.livenesslib.takephotozl.ImageUtils.rotateBitmap(bitmap, rotation, mCameraProxy.isFrontCamera(), true);
    		Log.d(TAG, "rotateBitmap time: " + (System.currentTimeMillis() - lastTime));
			
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
            // With no bitmap, the activity shows a failure toast and finishes without calling
            // setResult, so the caller gets RESULT_CANCELED.
            if (bitmap == null) {
                Toast.makeText(getApplicationContext(), "拍照失败", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            Log.i("", "高" + bitmap.getHeight() + "宽" + bitmap.getWidth());

            // The result is set and the activity closed only when the directory exists and the
            // JPEG is saved; otherwise the activity stays open.
            if (FileUtils.createOrExistsDir(Constant.DIR_ROOT)) { // 创建保存目录
                // The file name is fixed, so each new photo replaces the previous file at this
                // path.
                String imagePath = Constant.DIR_ROOT + "WildmaIDCardCamera" +
                        "." + "idCardBackCrop.jpg";
                if (ImageUtils.save(bitmap, imagePath, Bitmap.CompressFormat.JPEG)) {
                    Intent data = new Intent();
                    data.putExtra(IMAGE_PATH, imagePath);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }
    }
}
