// Stand-in for the closed ID-card quality SDK's side names (decompiler names kept; no registry
// serves the SDK).
package com.megvii.idcardquality.a;

public class a_2 {

    public enum a_3 {
        IDCARD_SIDE_FRONT, IDCARD_SIDE_BACK
    }
}
