/*
 * Makes sure a folder exists before files are written into it, creating any missing parent folders
 * along the way.
 */
package com.megvii.livenesslib.takephotozl;

import java.io.File;

public class FileUtils {

    /** True when the directory is there, made now if it was missing; false when a file has its name. */
    public static boolean createOrExistsDir(String dirPath) {
        File dir = new File(dirPath);
        return dir.exists() ? dir.isDirectory() : dir.mkdirs();
    }
}
