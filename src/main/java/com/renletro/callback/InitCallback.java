/*
 * Single-method callback, called with no arguments when initialisation finishes.
 */
package com.renletro.callback;

/** Told when the bridge's modules are ready. */
public interface InitCallback {
    void onComplete();
}
