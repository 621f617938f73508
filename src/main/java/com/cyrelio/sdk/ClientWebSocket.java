/*
 * Adapts WebSocket callbacks into Android messages: each of the four events posts a message with
 * its own code to the supplied Handler, so the socket's own thread never runs caller logic
 * directly. Error and text events carry their payload in the message object, while open and close
 * send only the code. setTrustManagers replaces the socket factory with a TLS one and must be
 * called before connecting for it to affect the handshake.
 */
package com.cyrelio.sdk;

import android.os.Handler;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.net.URI;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * @see WebSocketClient
 */
public class ClientWebSocket extends WebSocketClient {

    //连接关闭
    public final static int ONCLOSE = 33;
    //error;
    public final static int ONERROR = 34;
    //收到消息
    public final static int ONMESSAGE = 35;
    //连接打开
    public final static int ONOPEN = 32;
    //交互结果
    private Handler handler = null;

    /**
     * handler must be non-null; each callback dereferences it without a check.
     */
    public ClientWebSocket(URI serverUri, Handler handler) {
        super(serverUri);
        this.handler = handler;
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Close code, reason and remote flag are dropped; the receiver only learns that the
        // connection closed.
        handler.obtainMessage(ClientWebSocket.ONCLOSE).sendToTarget();
    }

    @Override
    public void onError(Exception ex) {
        // The exception travels as the message object, so the receiver can inspect it on the
        // handler's thread.
        handler.obtainMessage(ClientWebSocket.ONERROR, ex).sendToTarget();
    }

    @Override
    public void onMessage(String message) {
        // The raw text is forwarded as-is; any decryption is left to the receiving handler.
        handler.obtainMessage(ClientWebSocket.ONMESSAGE, message).sendToTarget();
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        handler.obtainMessage(ClientWebSocket.ONOPEN).sendToTarget();
    }

    public void setTrustManagers(TrustManager[] trustManagers) {
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // A null key manager array means no client certificate is offered; only the supplied
            // trust managers decide whether the server is accepted.
            sslContext.init(null, trustManagers, new SecureRandom());
            setWebSocketFactory(new DefaultSSLWebSocketClientFactory(sslContext));
        } catch (Exception e) {
            // On failure the socket keeps its previous factory and the error is only logged.
            ThrowableExtension.printStackTrace(e);
        }
    }
}
