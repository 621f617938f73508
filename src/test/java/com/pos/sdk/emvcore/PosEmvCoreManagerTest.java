package com.pos.sdk.emvcore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pos.service.PosCard;
import com.pos.service.PosTerminal;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PosEmvCoreManagerTest {
    private final List<String> events = new ArrayList<String>();
    private PosTerminal terminal;
    private PosEmvCoreManager emv;

    @Before
    public void setUp() {
        terminal = PosTerminal.register();
        emv = PosEmvCoreManager.getDefault();
        emv.registerListener(new PosEmvCoreManager.EventListener() {
            public void onCardDetected(PosEmvCoreManager manager, int cardType) {
                events.add("card " + cardType);
            }

            public void onError(PosEmvCoreManager manager, int what, int extra) {
                events.add("error " + what);
            }

            public void onInfo(PosEmvCoreManager manager, int what, int extra) {
            }
        });
        emv.EmvSetFloorLimit(500);
        emv.EmvSetTacDenial("0000000000");
        emv.EmvSetTacOnline("0000008000");
    }

    /** A debit card: its PSE lists one application, whose records hold the PAN and dates. */
    private static PosCard debitCard(String expiry) {
        PosCard card = new PosCard(PosCard.ICC, PosCard.unhex("3B00"), 0);
        PosCard.Node pse = card.mf.add(new PosCard.Node("1000", "1PAY.SYS.DDF01".getBytes(), null));
        pse.fci = PosCard.tlv(0xA5, PosCard.unhex("880101"));
        pse.records(1, PosCard.tlv(0x70, PosCard.tlv(0x61, PosCard.concat(
                PosCard.tlv(0x4F, PosCard.unhex("A0000003330101")), PosCard.tlv(0x50, "PBOC DEBIT".getBytes())))));
        PosCard.Node app = card.mf.add(new PosCard.Node("2000", PosCard.unhex("A0000003330101"), null));
        app.records(1, PosCard.tlv(0x70, PosCard.concat(PosCard.tlv(0x5A, PosCard.unhex("6222021234567890123F")),
                PosCard.concat(PosCard.tlv(0x5F24, PosCard.unhex(expiry)), PosCard.tlv(0x5F25, PosCard.unhex("200101"))))));
        return card;
    }

    @Test
    public void parametersAreKept() {
        emv.EmvSetTerminalID("12345678");
        emv.EmvSetDefaultDdolValue("9F3704");
        emv.EmvSetTermTransType(PosEmvCoreManager.EMV_GOODS);
        assertEquals(500, emv.EmvGetFloorLimit());
        assertEquals("0000008000", PosCard.hex(emv.EmvGetTacOnline()));
        assertEquals("12345678", emv.EmvGetTerminalID());
        assertEquals("9F3704", PosCard.hex(emv.EmvGetDefaultDdolValue()));
        assertEquals(PosEmvCoreManager.EMV_GOODS, emv.EmvGetTermTransType());
        emv.EmvAddExceptionFile(PosCard.unhex("6222021234567890123F"));
        assertEquals(1, emv.EmvGetExceptionFileCount());
    }

    @Test
    public void aTransactionOverTheFloorLimitGoesOnline() {
        terminal.insert(debitCard("491231"));
        emv.EmvEnvInit();
        emv.EmvDevDetect(PosEmvCoreManager.DEVICC | PosEmvCoreManager.DEVPICC, 30);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[card 1]", events.toString());
        assertEquals(0, emv.EmvPreProc(""));
        assertEquals(-1, emv.EmvInputAmt("10.00", null));
        assertEquals(0, emv.EmvInputAmt("1000", null));
        assertEquals(0, emv.EmvCreateAppList(0));
        assertEquals(1, emv.EmvGetAppListNum());
        assertEquals("PBOC DEBIT", emv.EmvGetAppName(0));
        assertEquals(0, emv.EmvSelectApp(0, 0));
        assertEquals(0, emv.EmvReadRecordData());
        assertEquals("6222021234567890123F", PosCard.hex(emv.EmvGetTlvData(0x5A)));
        assertEquals(0, emv.EmvCardAuth());
        assertEquals(0, emv.EmvProcRestric());
        assertEquals(0, emv.EmvDoHolderVerify());
        emv.EmvRiskManagement();
        assertEquals(1, emv.EmvTermActAnalyse());
        assertEquals("8000008000", PosCard.hex(emv.EmvGetTlvData(0x95)));
        assertEquals(0, emv.EmvOnlineTrans(0, "00".getBytes(), "123456".getBytes(), 6, null, 0, null, 0));
        assertEquals("40", PosCard.hex(emv.EmvGetTlvData(0x9F27)));
        emv.EmvEnvRelease();
    }

    @Test
    public void anExpiredCardIsDeclinedAndNoCardIsAnError() {
        emv.EmvDevDetect(PosEmvCoreManager.DEVICC, 30);
        terminal.insert(debitCard("200101"));
        emv.EmvSetTacDenial("0040000000");
        emv.EmvPreProc("");
        emv.EmvInputAmt("100", "");
        assertEquals(2, emv.EmvTransProc());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[error 1]", events.toString());
        terminal.insert(new PosCard(PosCard.ICC, new byte[2], 0));
        assertEquals(-1, emv.EmvCreateAppList(0));
    }
}
