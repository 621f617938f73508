// Stand-in for the terminal SDK's start (com.pos.device, outside code, with the terminal's device
// service): the stand-in devices need no start, so it is finished at once.
package com.pos.device;

import android.content.Context;
import android.os.Bundle;

public final class SDKManager {

    private SDKManager() {
    }

    /** Starts the devices the bundle names; the callback hears when they are ready. */
    public static void init(Context context, Bundle devices, SDKManagerCallback callback) {
        callback.onFinish();
    }
}
