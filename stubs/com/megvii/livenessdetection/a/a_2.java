// Stand-in for the closed liveness detector's result (decompiler name kept; no registry serves the
// SDK): a is the detector's delta text, b the images by name ("image_best", "image_env", ...).
package com.megvii.livenessdetection.a;

import java.util.HashMap;
import java.util.Map;

public class a_2 {

    public String a;
    public Map<String, byte[]> b = new HashMap<>();
}
