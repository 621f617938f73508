/*
 * Runs WebSocket events on the client's looper and updates the client from them. An open event
 * sets STATE to 2, reports connection code 1, resets retryCount and releases the client's latch; a
 * close event sets STATE to 0, reports code 2 and shuts down the client's handler thread. Errors
 * return an IDCardItem with code 3, and text messages are decrypted when the port is 6891 before
 * being returned.
 */
package com.cyrelio.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.cyrelio.sdk.utils.AESSecurity;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.IOException;

class WebSocketHandler extends Handler {
    final KaerReadClient client;

    public WebSocketHandler(KaerReadClient kaerReadClient, Looper looper) {
        super(looper);
        this.client = kaerReadClient;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        int what = message.what;
        if (what == ClientWebSocket.ONOPEN) {
            LogUtils.i("websocket open");
            this.client.STATE = 2;
            if (this.client.clientCallback != null) {
                this.client.clientCallback.onConnectChange(1);
            }
            this.client.retryCount = 0;
            // Called after the state and retry count are set, so anything released by the latch
            // sees the open connection.
            this.client.cancelLatch();
        } else if (what == ClientWebSocket.ONERROR) {
            this.client.returnData(new IDCardItem(3));
        } else if (what != ClientWebSocket.ONMESSAGE) {
            if (what != ClientWebSocket.ONCLOSE) {
                return;
            }
            this.client.STATE = 0;
            LogUtils.i("websocket close");
            if (this.client.clientCallback != null) {
                this.client.clientCallback.onConnectChange(2);
            }
            if (this.client.handlerThread != null) {
                // quitSafely lets messages already queued be handled before the thread stops;
                // nulling the field lets a later connection create a fresh thread.
                this.client.handlerThread.quitSafely();
                this.client.handlerThread = null;
            }
        } else {
            try {
                String data = message.obj.toString();
                // 端口为6891时数据经过AES加密
                if (this.client.port == 6891) {
                    data = AESSecurity.decrypt(data, this.client.aesKey);
                }
                LogUtils.i("收到数据");
                this.client.returnData(data);
            } catch (IOException e) {
                // On a decryption failure nothing is returned to the client for this message.
                ThrowableExtension.printStackTrace(e);
            }
        }
    }
}
