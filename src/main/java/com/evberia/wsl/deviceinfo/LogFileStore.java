/*
 * Stores one string in a text file named log.txt inside a WSL folder at the root of external
 * storage, and reads it back. Both readLog and writeLog proceed only when isStorageMounted reports
 * MEDIA_MOUNTED, and each rebuilds the same directory path on its own, so the two agree only while
 * those path expressions match. writeLog replaces the whole file every time, so readLog returns
 * the last value written, not an accumulated history.
 */
package com.evberia.wsl.deviceinfo;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Holds no state besides the Activity passed in, so a new instance reads and writes the same file
 * as any other instance.
 */
public class LogFileStore {

    Activity activity;

    public LogFileStore(Activity activity){
        this.activity = activity;
    }

    /**
     * 读取存储再手机内存中的日志信息,如果存在的话则更新出日志内容
     */
    public String readLog(Context context) {
        // Returns null when storage is not mounted, when the WSL folder is absent, or when log.txt
        // is absent. An existing empty file yields an empty string instead.
        String logStr = null;
        if (isStorageMounted()) {
            File dir = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "WSL");
            Log.e("", "readStringFromFile: dir = " + dir.getAbsolutePath());
            if (!dir.exists()) {
                return logStr;
            }
            File file = new File(dir, "log.txt");
            if (file.exists()) {
                StringBuffer logFileBuffer = new StringBuffer();
                BufferedReader br = null;
                InputStreamReader in = null;
                FileInputStream f = null;
                try {
                    f = new FileInputStream(file);
                    in = new InputStreamReader(f);
                    br = new BufferedReader(in);
                    // The first line is appended with no separator and every later line gets a
                    // leading newline. A file holding "abc\r\ndef\n" comes back as "abc\ndef", so
                    // line endings are normalised and a trailing newline is dropped.
                    String line = br.readLine();
                    logFileBuffer.append(line == null ? "" : line);
                    while ((line = br.readLine()) != null) {
                        logFileBuffer.append("\n" + line);
                    }
                    br.close();
                    in.close();
                    f.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (br != null) {
                            br.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                        if (f != null) {
                            f.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached even after a read error, so a failed read returns the lines appended
                // before the failure, or an empty string, rather than null.
                logStr = logFileBuffer.toString();
            }
        }

        return logStr;
    }

    /**
     * 把String信息写入到手机内存中,以文本的形式存储下来
     *
     * @param str 需要写入的内容
     */
    public void writeLog(String str, Context context) {
        // 取得存放该文件的路径
        if (isStorageMounted()) {
            File dir = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "WSL");
            Log.e("", "writeStringToFile: dir = " + dir.getAbsolutePath());
            if (!dir.exists()) {
                // Creates WSL and any missing parent folders so that createNewFile below has a
                // directory to write into.
                dir.mkdirs();
            }
            File file = new File(dir, "log.txt");
            // Deleting and recreating the file guarantees that no earlier content survives a
            // successful write, even when the new string is shorter.
            if (file.exists()) {
                file.delete();
            }
            BufferedOutputStream bos = null;
            FileOutputStream fos = null;
            try {
                file.createNewFile();
                fos = new FileOutputStream(file);
                bos = new BufferedOutputStream(fos);
                // getBytes uses the platform default charset, and the InputStreamReader in readLog
                // also uses the default, so text round-trips on the same device. A null str throws
                // NullPointerException, which this catch does not handle.
                bos.write(str.getBytes());
                bos.close();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bos != null) {
                        bos.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 判断SD卡是否已挂载
     */
    public boolean isStorageMounted() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as usable. A read-only mount and every other state return
        // false and are logged, which disables both reading and writing.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else {
            Log.e("state=", "" + state);
        }
        return mExternalStorageAvailable;
    }

}
