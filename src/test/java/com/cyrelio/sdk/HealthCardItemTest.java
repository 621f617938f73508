/*
 * Fills a zeroed 264-byte buffer field by field at fixed offsets and checks that HealthCardItem
 * reads each field back. A 100-byte buffer is too short and gives retCode 51.
 */
package com.cyrelio.sdk;

import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HealthCardItemTest {

    private static void put(byte[] card, int at, byte[] value) {
        // Bytes not written stay zero, which fills the padding in text fields.
        System.arraycopy(value, 0, card, at, value.length);
    }

    @Test
    public void readsTheFixedLayout() {
        byte[] card = new byte[264];
        card[0] = 2;
        put(card, 1, "V1.0".getBytes(StandardCharsets.US_ASCII));
        // certOrg is GBK text starting at 5 and padded up to 226.
        put(card, 5, "北京市卫生健康委员会".getBytes(Charset.forName("GBK")));
        put(card, 226, new byte[]{0x20, 0x21, 0x05, 0x01});
        put(card, 230, "110101199001011234".getBytes(StandardCharsets.US_ASCII));
        put(card, 248, "A7C".getBytes(StandardCharsets.US_ASCII));
        put(card, 251, "0000012345".getBytes(StandardCharsets.US_ASCII));
        // The three bytes give the digits "110100" in the same way.
        put(card, 261, new byte[]{0x11, 0x01, 0x00});
        HealthCardItem item = new HealthCardItem(card);
        assertEquals(0, item.retCode);
        assertEquals(2, item.cardType);
        assertEquals("V1.0", item.version);
        // The field keeps its zero padding, so the check strips it first.
        assertEquals("北京市卫生健康委员会", item.certOrg.trim().replace("\0", ""));
        assertEquals("20210501", item.issuingTime);
        assertEquals("110101199001011234", item.cardNo);
        assertEquals("A7C", item.safeCode);
        assertEquals("0000012345", item.issuingSerial);
        assertEquals("110100", item.cityCode);
        assertEquals(51, new HealthCardItem(new byte[100]).retCode);
    }
}
