package com.pos.sdk.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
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
            }

            public void onError(PosCardManager mgr, int cardType, int error) {
                events.add("error " + error);
            }

            public void onInfo(PosCardManager mgr, int type, int info) {
            }
        });
    }

    private void detect() {
        cards.detectCard(null, 1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String apdu(String command) {
        PosByteArray data = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        // a longer buffer: only the first bytes given by the length are sent
        byte[] cmd = PosCard.concat(PosCard.unhex(command), new byte[8]);
        cards.transmitApduToCard(cmd, command.length() / 2, data, sw);
        return PosCard.hex(data.buffer) + "/" + PosCard.hex(sw.buffer);
    }

    @Test
    public void detectsPowersAndReadsTheInsertedCard() {
        PosCard card = new PosCard(PosCard.ICC, PosCard.unhex("3B00"), 0);
        card.mf.add(new PosCard.Node("2FE2", null, PosCard.unhex("98681021436587092143")));
        card.mf.add(new PosCard.Node("7F20", null, null)).records(2, PosCard.unhex("0102"), PosCard.unhex("0304"));
        terminal.insert(card);
        assertEquals(0, cards.open(PosCardManager.POSCARD_READER_CATEGORY_ICC, null));
        detect();
        assertEquals("[detected 1]", events.toString());
        // a contact card answers only after its reset
        assertEquals("/", apdu("00A40000022FE2"));
        assertEquals(0, cards.resetCard());
        assertEquals("/6A82", apdu("00A40000020001"));
        apdu("00A40000022FE2");
        assertEquals("98681021436587092143/9000", apdu("00B0000000"));
        assertEquals("2143/9000", apdu("00B0000802"));
        apdu("00A40000027F20");
        assertEquals("0304/9000", apdu("00B20214"));
        assertEquals("/6A83", apdu("00B20314"));
        assertEquals(PosCard.ICC, cards.getCurrentOperation());
        Bundle remove = new Bundle();
        remove.putString("picccard-mode", "R");
        assertEquals(0, cards.removeCard(remove));
        assertEquals(-1, cards.resetCard());
        assertEquals(0, cards.close());
    }

    @Test
    public void detectionErrorsComeThroughTheListener() {
        detect();
        cards.open(PosCardManager.POSCARD_READER_CATEGORY_PICC, null);
        detect();
        terminal.insert(new PosCard(PosCard.ICC, new byte[2], 0));
        detect();
        assertEquals("[error 2, error 1, error 1]", events.toString());
        PosByteArray data = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        assertEquals(-1, cards.transmitApduToCard(PosCard.unhex("00B0000000"), 5, data, sw));
        assertArrayEquals(new byte[0], data.buffer);
        assertArrayEquals(new byte[0], sw.buffer);
    }

    @Test
    public void mifareBlocksNeedTheSectorKey() {
        byte[] uid = PosCard.unhex("01020304");
        terminal.insert(PosCard.mifare(uid));
        cards.open(PosCardManager.POSCARD_READER_CATEGORY_PICC, null);
        detect();
        PosByteArray block = new PosByteArray();
        assertEquals(-1, cards.M1CardReadBlock(4, block));
        assertEquals(-1, cards.M1CardKeyAuth(4, 0x0A, PosCard.unhex("000000000000"), uid));
        assertEquals(0, cards.M1CardKeyAuth(4, 0x0A, PosCard.unhex("FFFFFFFFFFFF"), uid));
        byte[] value = PosCard.unhex("64000000" + "9BFFFFFF" + "64000000" + "04FB04FB");
        assertEquals(0, cards.M1CardWriteBlock(4, value));
        assertEquals(0, cards.M1CardOperateBlock(5, 10, '-', 4));
        assertEquals(0, cards.M1CardReadBlock(5, block));
        assertEquals("5A000000A5FFFFFF5A00000005FA05FA", PosCard.hex(block.buffer));
        assertEquals(-1, cards.M1CardReadBlock(8, block));
    }

    @Test
    public void parametersTravelFlattened() {
        PosCardManager.Parameters parameters = cards.getParameters();
        assertEquals(-1, parameters.IccCardGetApduTimeout());
        parameters.IccCardSetApduTimeout(3000);
        parameters.PiccCardSetDetectOptimization(true);
        cards.setParameters(parameters);
        PosCardManager.Parameters back = cards.getParameters();
        assertEquals(3000, back.IccCardGetApduTimeout());
        assertEquals(true, back.PiccCardGetDetectOptimization());
    }
}
