/*
 * Builds one folder path on the device's external storage when the class first loads, so a later
 * change of storage root is not seen.
 */
package com.megvii.livenesslib.takephotozl;

import android.os.Environment;

import java.io.File;

public class Constant {

    /** Where the photo screen saves its pictures; ends with a separator. */
    public static final String DIR_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "takephotozl" + File.separator;
}
