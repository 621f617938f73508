package com.cyrelio.sdk;

class ClientCallRunnable implements Runnable {
    final KaerReadClient c;
    final boolean s;
    final int sn;
    final String url;

    /**
     * Captures the arguments so callOnThread runs later on whichever thread executes this
     * runnable.
     */
    ClientCallRunnable(KaerReadClient kaerReadClient, String str, int i, boolean z) {
        this.c = kaerReadClient;
        this.url = str;
        this.sn = i;
        this.s = z;
    }

    @Override
    public void run() {
        this.c.callOnThread(this.url, this.sn, this.s);
    }
}
