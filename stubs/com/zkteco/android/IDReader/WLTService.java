// Stand-in for the closed native ID-card photo codec under its other vendor name: the same decoder
// as com.lzw.qlhs.Wlt2bmp.
package com.zkteco.android.IDReader;

import com.lzw.qlhs.Wlt2bmp;

public class WLTService {

    public static int wlt2Bmp(byte[] wlt, byte[] bmp) {
        return Wlt2bmp.a(wlt, bmp);
    }
}
