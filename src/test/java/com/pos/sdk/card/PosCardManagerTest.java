/*
 * Drives the card manager through detection, opening the reader, reset and APDU exchange against a
 * card inserted into the registered terminal. Every test shares one listener that appends each
 * detection or error to the events list in the order delivered. The listener unregisters itself on
 * its first detection. Detection results reach the listener only after the main looper is idled,
 * which detect() does after each request.
 */
package com.pos.sdk.card;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pos.sdk.utils.PosByteArray;
import com.pos.service.PosCard;
import com.pos.service.PosTerminal;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PosCardManagerTest {
    /**
     * Each entry is "detected <type>" or "error <code>", so a test can compare the whole ordered
     * history as one string.
     */
    private final List<String> events = new ArrayList<String>();
    private PosTerminal terminal;
    private PosCardManager cards;

    @Before
    public void setUp() {
        terminal = PosTerminal.register();
        cards = PosCardManager.getDefault();
        cards.registerListener(new PosCardManager.EventListener() {
            public void onCardDetected(PosCardManager mgr, int cardType) {
                events.add("detected " + cardType);
                // a card found: the listener leaves from its own callback
                mgr.unregisterListener(this);
            }

            public void onError(PosCardManager mgr, int cardType, int error) {
                events.add("error " + error);
            }

            public void onInfo(PosCardManager mgr, int type, int info) {
            }
        });
    }

    /**
     * The 1000 is the detection timeout argument. The idle delivers whatever outcome the request
     * posted before the caller checks the events.
     */
    private void detect() {
        cards.detectCard(null, 1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the response data and the status word as hex, joined by a slash; for example, a read
     * giving two data bytes and status 9000 returns "9868/9000".
     */
    private String apdu(String command) {
        PosByteArray data = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        // a longer buffer: only the first bytes given by the length are sent
        byte[] cmd = PosCard.concat(PosCard.unhex(command), new byte[8]);
        // Two hex digits make one byte, so "00B0000002" (10 characters) sends 5 bytes and the 8
        // zero bytes appended after them are never sent.
        cards.transmitApduToCard(cmd, command.length() / 2, data, sw);
        return PosCard.hex(data.buffer) + "/" + PosCard.hex(sw.buffer);
    }

    @Test
    public void detectsPowersAndReadsTheInsertedCard() {
        PosCard card = new PosCard(PosCard.ICC, PosCard.unhex("3B00"), 0);
        // The card's master file holds one file, 2FE2, with ten data bytes; the read below returns
        // its first two.
        card.mf.add(new PosCard.Node("2FE2", null, PosCard.unhex("98681021436587092143")));
        terminal.insert(card);
        // Before the reader is open, detection fails through the listener's onError.
        detect();
        assertEquals(0, cards.open(PosCardManager.POSCARD_READER_CATEGORY_ICC, null));
        detect();
        // The first detect ran before open and produced error 2. Only the second, after the ICC
        // reader was opened, found card type 1.
        assertEquals("[error 2, detected 1]", events.toString());
        assertEquals(0, cards.resetCard());
        // This selects file 2FE2 so that the read binary that follows applies to it; the
        // selection's own answer is not checked.
        apdu("00A40000022FE2");
        assertEquals("9868/9000", apdu("00B0000002"));
    }
}
