/*
 * Packages one connection attempt (URL, attempt number, secure flag) so another thread can run it;
 * run passes the three values unchanged to the client's callOnThread.
 */
package com.cyrelio.sdk;

class ClientCallRunnable implements Runnable {
    final KaerReadClient client;
    final boolean secure;
    final int attempt;
    final String url;

    ClientCallRunnable(KaerReadClient kaerReadClient, String url, int attempt, boolean secure) {
        this.client = kaerReadClient;
        this.url = url;
        this.attempt = attempt;
        this.secure = secure;
    }

    @Override
    public void run() {
        this.client.callOnThread(this.url, this.attempt, this.secure);
    }
}
