package com.ai.ced.bluetooth.reader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * One message dialog at a time: showMessage closes the one before, dismiss closes it.
 */
public class DialogUtils {
	private static Dialog dialog;

	public static void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	public static void showMessage(Context context, String title, String msg) {
		dismiss();
		dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
