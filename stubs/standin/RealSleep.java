// Stand-in for Android's SystemClock.sleep (the host's clock): a Robolectric shadow that really waits.
package standin;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's SystemClock.sleep moves its clock on at once; with this shadow it also waits that
 * long, so that timeouts counted in sleeps give the stand-in devices and servers, which run on
 * threads of their own, real time to answer. Use with @Config(shadows = RealSleep.class).
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleep extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt cuts this wait short, while Android's SystemClock.sleep waits the full
            // time regardless.
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
