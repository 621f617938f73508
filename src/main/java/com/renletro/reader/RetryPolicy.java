/*
 * Lets the caller decide whether ReaderCore searches for a card again.
 */
package com.renletro.reader;

/** Asked by ReaderCore before each new try to find a card; tryCount counts from 1. */
public interface RetryPolicy {

    boolean tryAgain(int tryCount);
}
