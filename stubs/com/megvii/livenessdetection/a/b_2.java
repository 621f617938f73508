// Stand-in for the closed liveness detector's face info (decompiler name kept; no registry serves
// the SDK): w is the face's quality score, higher is better.
package com.megvii.livenessdetection.a;

public class b_2 {

    public float w;
}
