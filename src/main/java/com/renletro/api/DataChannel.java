/*
 * Declares the data channel and two listeners, one for incoming messages and one for each send's
 * outcome.
 */
package com.renletro.api;

/** The terminal's business data channel. */
public interface DataChannel {
    /** Messages that arrive on the channel. */
    interface DataChannelListener {
        void onMessage(String message);
    }

    /** The outcome of data sent on the channel. */
    interface DataResultListener {
        void onSuccess(String result);

        void onFailure(String result);
    }
}
