/*
 * Declares open, start and close for an update whose listener reports start, int progress, finish
 * or a Throwable.
 */
package com.dralero.mid.inf;

public interface UpdateM3Inf {

    public interface OnUpdateM3Listener {
        public void onStart();

        public void onUpdate(int progress);

        public void onFinished();

        public void onError(Throwable err);
    }

    public void open();

    public void start(OnUpdateM3Listener listener);

    public void close();
}
