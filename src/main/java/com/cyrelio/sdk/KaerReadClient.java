package com.cyrelio.sdk;

import android.os.HandlerThread;
import android.util.Base64;

import com.brisara.util.BitmapDecoder;
import com.cyrelio.sdk.utils.LogUtils;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The SDK's link to its decode server, which turns a card's raw text block and photo into its fields: a
 * websocket (ClientWebSocket, its callbacks handled by WebSocketHandler on a thread of its own), opened when
 * first needed. On port 6891 the server's answers are AES-encrypted with the app's secret.
 */
public class KaerReadClient {

    /** 0 closed, 1 opening, 2 open. */
    volatile int STATE;
    protected OnClientCallback clientCallback;
    int retryCount;
    HandlerThread handlerThread;
    int port;
    String aesKey;
    private String url;
    private boolean secure;
    private ClientWebSocket socket;
    private CountDownLatch openLatch = new CountDownLatch(0);
    private CountDownLatch replyLatch = new CountDownLatch(0);
    private IDCardItem reply;

    public void setClientCallback(OnClientCallback clientCallback) {
        this.clientCallback = clientCallback;
    }

    /** Where the decode server is; wss for TLS. */
    protected void setServer(String host, int port, boolean wss, String aesKey) {
        this.port = port;
        this.aesKey = aesKey;
        this.secure = wss;
        this.url = (wss ? "wss://" : "ws://") + host + ":" + port;
    }

    /** Sends a request to the decode server, opening the link first when it is closed, and waits for the card. */
    protected synchronized IDCardItem decode(String request) {
        try {
            if (STATE != 2) {
                if (handlerThread == null) {
                    handlerThread = new HandlerThread("cyrelio-websocket");
                    handlerThread.start();
                }
                openLatch = new CountDownLatch(1);
                STATE = 1;
                new Thread(new ClientCallRunnable(this, url, ++retryCount, secure)).start();
                openLatch.await(5, TimeUnit.SECONDS);
                if (STATE != 2) {
                    return new IDCardItem(3);
                }
            }
            reply = null;
            replyLatch = new CountDownLatch(1);
            socket.send(request);
            return replyLatch.await(10, TimeUnit.SECONDS) ? reply : new IDCardItem(4);
        } catch (InterruptedException | RuntimeException e) {
            LogUtils.e("decode: " + e);
            return new IDCardItem(3);
        }
    }

    void callOnThread(String url, int attempt, boolean secure) {
        LogUtils.i("websocket " + url + ", attempt " + attempt);
        socket = new ClientWebSocket(URI.create(url), new WebSocketHandler(this, handlerThread.getLooper()));
        if (secure) {
            socket.setTrustManagers(null);
        }
        socket.connect();
    }

    void cancelLatch() {
        openLatch.countDown();
    }

    void returnData(IDCardItem item) {
        reply = item;
        replyLatch.countDown();
        openLatch.countDown();
    }

    /** The server's answer: retCode, the card's fields under IDCardItem's names, pic the photo's RGB in Base64. */
    void returnData(String data) {
        IDCardItem item;
        try {
            JSONObject answer = new JSONObject(data);
            item = new IDCardItem(answer.getInt("retCode"));
            for (Field field : IDCardItem.class.getFields()) {
                if (field.getType() == String.class) {
                    field.set(item, answer.optString(field.getName(), null));
                }
            }
            if (answer.has("pic")) {
                item.picBitmap = BitmapDecoder.toBitmap(Base64.decode(answer.getString("pic"), Base64.DEFAULT), 102, 126);
            }
        } catch (Exception e) {
            LogUtils.e("answer: " + e);
            item = new IDCardItem(5);
        }
        returnData(item);
    }
}
