/*
 * Single-method callback that a reader calls once card commands may be sent.
 */
package sunrise.wangpos;

/** Hears that a terminal's card reader is ready for card commands. */
public interface ReaderCallback {
    void onReady();
}
