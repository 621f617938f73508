/*
 * Reports the outcome of runtime permission requests with a toast and a console line. Request code
 * 1 judges only the first result, while request code 2 walks every result and, for each denied
 * permission, shows a notice only when the system says a rationale should be offered.
 */
package com.ai.ced.bluetooth.reader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequester extends Activity {
	String[] permissions = new String[]{Manifest.permission.BLUETOOTH,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.INTERNET, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	List<String> pendingPermissions = new ArrayList<>();

	/**
	 * Toasts use context, while the rationale check needs activity.
	 */
	public Context context;
	public Activity activity;

	public PermissionRequester(Context c, Activity a) {
		this.context = c;
		activity = a;
	}
	private void showMessage(String msg){
		System.out.println("权限申请情况-"+msg);
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request 1 reads only the first result, 0 meaning granted; an interrupted request has no
		// results and shows nothing.
		if (requestCode == 1 && grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showMessage("权限已申请");
			} else {
				showMessage("权限已拒绝");
			}
		} else if (requestCode == 2) {
			// permissions here is the callback parameter, which shadows the field, so names come
			// from the request itself, index-matched to grantResults.
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])){
						showMessage("权限未申请");
					}
				}
			}
		}
		// Passed on so the base Activity handling still runs after the messages.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
