/*
 * Callback pair reporting how a card search ended, one method per outcome.
 */
package com.renletro.callback;

/** The result of a card search: the card type found, or the error. */
public interface CardOperationCallback {
    void onSuccess(int cardType);

    void onError(int errCode, String msg);
}
