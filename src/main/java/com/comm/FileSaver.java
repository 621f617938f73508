/*
 * Writes a slice of a byte array to a file in the app's private storage, either replacing the file
 * or appending to it.
 */
package com.comm;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class FileSaver {
    private Context context;

    public FileSaver(Context context) {
        super();
        this.context = context;
    }

    /**
     * Copies length bytes from srcPos into a new array and writes it in one call. MODE_PRIVATE
     * replaces an existing file, while MODE_APPEND adds to it. A failure to open the file
     * propagates as IOException, but a write failure is only logged.
     */
    public void saveFile(String fileName, byte[] buff, int srcPos, int length, boolean append) throws IOException {
        FileOutputStream fosfrom = this.context.openFileOutput(fileName,
                append ? Context.MODE_APPEND : Context.MODE_PRIVATE);
        byte[] desBuff = new byte[length];

        HexUtil.copyBytes(desBuff, 0, buff, srcPos, length);

        try {
            fosfrom.write(desBuff);
            fosfrom.close();
        } catch (IOException e) {
            Log.w("\ufffd\ufffd\u0434\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd", e.getMessage());
        } finally {
            fosfrom.close();
        }
    }
}
