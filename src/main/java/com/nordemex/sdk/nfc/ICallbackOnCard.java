/*
 * Single-method callback through which a card search hands back its result.
 */
package com.nordemex.sdk.nfc;

/** Hears the end of a card search: the ID card found, or null when none came in time. */
public interface ICallbackOnCard {
    void result(NFcB nfcb);
}
