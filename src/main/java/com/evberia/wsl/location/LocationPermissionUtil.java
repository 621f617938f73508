/*
 * Checks a single location permission for the calling process.
 */
package com.evberia.wsl.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * 定位权限: which 0 is ACCESS_FINE_LOCATION, 1 is ACCESS_COARSE_LOCATION.
 */
public class LocationPermissionUtil {

	public static boolean isGranted(Context context, int which) {
		// Any which other than 0, negative values and values above 1 included, falls to the coarse
		// permission.
		String permission = which == 0 ? Manifest.permission.ACCESS_FINE_LOCATION
				: Manifest.permission.ACCESS_COARSE_LOCATION;
		// Checks against this process's own pid and uid, so the answer is about this app.
		return context.checkPermission(permission, Process.myPid(), Process.myUid())
				== PackageManager.PERMISSION_GRANTED;
	}
}
