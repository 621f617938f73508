/*
 * Checks CardManager's card search. searchCard reports through the callback either a found NFcB
 * or, when none turns up in time, null, which the callback stores as "none" in a queue the test
 * polls. tearDown releases the manager and removes the card so no search or card leaks into the
 * next test.
 */
package com.nordemex.sdk.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renletro.util.ByteArrays;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.IdCardFile;
import standin.PosTerminals;

@RunWith(RobolectricTestRunner.class)
public class CardManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** What the searches hand on (a found card, or the word "none"). */
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(4);
    private final ICallbackOnCard callback = nfcb -> results.add(nfcb == null ? "none" : nfcb);

    @After
    public void tearDown() throws Exception {
        CardManager.getInstance().release();
        PosTerminals.insert(null);
    }

    @Test
    public void findsTheIdCardAndPassesItApdus() throws Exception {
        PosTerminals.insert(IdCardFile.load("examples/card.properties"));
        CardManager.getInstance().searchCard(app, 5000, callback);
        // Waits up to 5 seconds for the search to hand on the card inserted above.
        NFcB card = (NFcB) results.poll(5, TimeUnit.SECONDS);
        card.connect();
        assertTrue(card.isconnect());
        // The card's answer to the command is compared in hex with 9000.
        assertEquals("9000", ByteArrays.toHexString(card.transceive(ByteArrays.hexToBytes("A0A40000023F00")), 0, 0, 2));
    }

    @Test
    public void aSearchWithoutACardEndsWithNoneAndReleaseDropsIt() throws Exception {
        CardManager.getInstance().searchCard(app, 100, callback);
        assertEquals("none", results.poll(5, TimeUnit.SECONDS));
        CardManager.getInstance().searchCard(app, 300, callback);
        // Released before its 300 ms run out, the search never calls back, so the 600 ms poll
        // finds nothing.
        CardManager.getInstance().release();
        assertNull(results.poll(600, TimeUnit.MILLISECONDS));
    }
}
