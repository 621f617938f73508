/*
 * Shows a non-cancelable alert whose only button finishes the activity given at construction.
 */
package com.megvii.livenesslib.util_takephoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogUtil {
    private Activity activity;

    public DialogUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * Clears the activity reference; showDialog and its button use that activity, so it belongs
     * after their last use.
     */
    public void onDestory() {
        activity = null;
    }

    public void showDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(msg);
        builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        // With cancel disabled, back and outside taps cannot dismiss it; only the button can, and
        // it finishes the activity.
        builder.setCancelable(false);
        builder.create().show();
    }
}
