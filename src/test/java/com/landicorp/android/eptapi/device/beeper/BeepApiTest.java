/*
 * Checks BeepApi's playing thread by putting a counting AudioBeeper into its audio field before
 * beep, so each call of play is seen. The tests wait with real sleeps and compare counts taken
 * some time apart. A count that no longer grows shows the playing stopped.
 */
package com.landicorp.android.eptapi.device.beeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeepApiTest {

    @Test
    public void beepsUntilDestroyed() throws InterruptedException {
        final AtomicInteger plays = new AtomicInteger();
        BeepApi beeper = new BeepApi();
        beeper.audio = new AudioBeeper() {
            @Override
            public void play() {
                super.play();
                plays.incrementAndGet();
                // Yields so the test thread gets to run between plays of a long tone.
                Thread.yield();
            }
        };
        beeper.beep(880, 60000);
        Thread.sleep(50);
        assertTrue(plays.get() > 0);
        beeper.distory();
        Thread.sleep(50);
        // The count is sampled 50 ms after distory and compared 100 ms later; any play in between
        // would mean a thread is still playing.
        int stopped = plays.get();
        Thread.sleep(100);
        assertFalse(beeper.isPlaySound);
        assertTrue("the tone went on after distory", plays.get() == stopped);
    }

    @Test
    public void aNewBeepEndsThePreviousOne() throws InterruptedException {
        final Set<Thread> players = ConcurrentHashMap.newKeySet();
        BeepApi beeper = new BeepApi();
        beeper.audio = new AudioBeeper() {
            @Override
            public void play() {
                super.play();
                players.add(Thread.currentThread());
                Thread.yield();
            }
        };
        beeper.beep(880, 60000);
        Thread.sleep(50);
        beeper.beep(440, 60000);
        Thread.sleep(50);
        // After the second beep, the set is cleared and then refilled by whatever threads are
        // still playing. Exactly one entry means the first tone's thread stopped.
        players.clear();
        Thread.sleep(50);
        assertEquals("threads playing the second tone", 1, players.size());
        // 0 ms: the tone stops now
        beeper.beep(440, 0);
        Thread.sleep(50);
        players.clear();
        Thread.sleep(50);
        assertTrue(players.isEmpty());
        beeper.distory();
    }
}
