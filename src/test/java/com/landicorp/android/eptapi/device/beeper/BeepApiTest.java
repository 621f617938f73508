package com.landicorp.android.eptapi.device.beeper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
                Thread.yield();
            }
        };
        beeper.beep(880, 60000);
        Thread.sleep(50);
        assertTrue(plays.get() > 0);
        beeper.distory();
        Thread.sleep(50);
        int stopped = plays.get();
        Thread.sleep(100);
        assertFalse(beeper.isPlaySound);
        assertTrue("the tone went on after distory", plays.get() == stopped);
    }
}
