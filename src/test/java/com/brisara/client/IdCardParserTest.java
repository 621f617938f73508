/*
 * Builds a legacy reader frame from a card file of type I. It checks that IdCardParser marks the
 * frame valid, reports format 1, takes the English name as headerText, and puts the card's fields
 * into the XML it holds encrypted in encodedXml.
 */
package com.brisara.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.comm.HexUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BrisaraReader;
import standin.IdCardFile;

@RunWith(RobolectricTestRunner.class)
public class IdCardParserTest {

    /** The card's fields, as the parser re-encrypts them with the frame's key. */
    private static String xml(IdCardParser parser, byte[] frame) {
        // This makes a 24-byte key from frame bytes 6 to 29. The next line overwrites key bytes 16
        // to 23 with key bytes 0 to 7, so the key is its first 16 bytes followed by its first 8
        // again.
        byte[] key = Arrays.copyOfRange(frame, 6, 30);
        System.arraycopy(frame, 6, key, 16, 8);
        return new String(CryptoUtil.decrypt(key, HexUtil.hexToBytes(parser.encodedXml)), StandardCharsets.UTF_8);
    }

    @Test
    public void decryptsAForeignersCard() throws Exception {
        File file = File.createTempFile("card", ".properties");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The card file gives no address field.
            out.write(("type=I\nenglishName=SMITH JOHN\nsex=1\nidNumber=USA110019900101\nnation=USA\n"
                    + "name=约翰\nbirth=19900101\nversion=01\nissuer=1100\n").getBytes(StandardCharsets.UTF_8));
        }
        byte[] frame = BrisaraReader.legacyFrame(IdCardFile.load(file.getPath()));
        IdCardParser foreigner = new IdCardParser(frame);
        assertTrue(foreigner.valid);
        assertEquals(1, foreigner.formatType);
        assertEquals("SMITH JOHN", foreigner.headerText);
        assertTrue(xml(foreigner, frame).contains("<idNum>USA110019900101</idNum>"));
        // The missing address still appears, as an empty element.
        assertTrue(xml(foreigner, frame).contains("<address/>"));
    }
}
