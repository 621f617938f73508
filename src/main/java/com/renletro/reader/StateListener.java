/*
 * Receives ReaderCore's state codes as each one changes during a read.
 */
package com.renletro.reader;

/** ReaderCore's progress: 1 connected, 2 searching, 3 card found, 4 read. */
public interface StateListener {

    void stateChanged(int state);
}
