// Stand-in for the Baidu map SDK's start (no registry serves the SDK): there is no map engine to
// load, and the location stand-in reports Android's own coordinates whatever type is asked for.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
    }

    public static void setCoordType(CoordType type) {
    }
}
