/*
 * Shows how EMV device detection reports to its listener. A request with no card present ends in
 * an error, and a request after a card is inserted ends in a detection. Both outcomes are queued
 * and reach the listener in request order once the main looper is idled. The listener unregisters
 * itself after the first card it sees.
 */
package com.pos.sdk.emvcore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pos.service.PosCard;
import com.pos.service.PosTerminal;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PosEmvCoreManagerTest {

    @Test
    public void detectionReachesTheListenerAsACardOrAnError() {
        PosTerminal terminal = PosTerminal.register();
        PosEmvCoreManager emv = PosEmvCoreManager.getDefault();
        List<String> events = new ArrayList<String>();
        emv.registerListener(new PosEmvCoreManager.EventListener() {
            public void onCardDetected(PosEmvCoreManager manager, int cardType) {
                events.add("card " + cardType);
                // a card found: the listener leaves from its own callback
                manager.unregisterListener(this);
            }

            public void onError(PosEmvCoreManager manager, int what, int extra) {
                events.add("error " + what);
            }

            public void onInfo(PosEmvCoreManager manager, int what, int extra) {
            }
        });
        // No card is in the terminal yet, so this request on the contact device alone ends in
        // "error 1".
        emv.EmvDevDetect(PosEmvCoreManager.DEVICC, 30);
        terminal.insert(new PosCard(PosCard.ICC, PosCard.unhex("3B00"), 0));
        // The mask asks for contact and contactless devices together. The inserted card is found
        // and reported as type 1.
        emv.EmvDevDetect(PosEmvCoreManager.DEVICC | PosEmvCoreManager.DEVPICC, 30);
        // Both requests are still undelivered here; one idle runs them in the order they were
        // made.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[error 1, card 1]", events.toString());
    }
}
