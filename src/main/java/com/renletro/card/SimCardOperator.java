/*
 * Builds class-A0 commands as hex text, sends them as bytes through the channel and turns the
 * replies back into digit strings. Every read and write first selects each file of its path in
 * turn and gives up at the first reply that isn't done. A read then demands exactly the bytes it
 * asked for, and a write sends one UPDATE. swap and pad encode digits for writing, and digits
 * undoes them for reading; the channel is the only state kept.
 */
package com.renletro.card;

import com.renletro.util.ByteArrays;
import com.renletro.util.HexConverter;

/**
 * Reads and writes a GSM SIM (GSM 11.11, class A0) through a card channel that is powered on:
 * the IMSI (3F00/7F20/6F07), the ICCID (3F00/2FE2) and the SMS centre number (3F00/7F10/6F42).
 */
public class SimCardOperator {
    private final ICardChannel channel;

    public SimCardOperator(ICardChannel channel) {
        this.channel = channel;
    }

    /** The IMSI, or "-1" when it can't be read or was never written (a blank card). */
    public String queryImsi() {
        // Nine bytes: a length byte and up to eight bytes of swapped digits.
        String hex = read(9, "3F00", "7F20", "6F07");
        int len = hex == null ? 0 : Integer.parseInt(hex.substring(0, 2), 16);
        // A failed read counts as length 0, and an FF length byte parses as 255; both give "-1".
        if (len < 1 || len > 8) {
            return "-1";
        }
        // writeImsi("123456789012345") stores 08 1932547698103254; here digits gives
        // 9123456789012345, and substring(1) drops the leading 9.
        return digits(hex.substring(2, 2 + 2 * len)).substring(1);
    }

    /** The ICCID's digits, or "-1" when it can't be read. */
    public String queryIccid() {
        String hex = read(10, "3F00", "2FE2");
        return hex == null ? "-1" : digits(hex);
    }

    /** Writes the IMSI (up to 15 digits); 1 when written, else 0. */
    public int writeImsi(String imsi) {
        // The leading 9 or 1 is the nibble that queryImsi drops; with 15 digits the count becomes
        // 16, which is even, so swap adds no F.
        String nibbles = (imsi.length() % 2 == 1 ? "9" : "1") + imsi;
        // The length byte counts bytes, rounded up: 15 nibbles give 8.
        String data = String.format("%02X", (nibbles.length() + 1) / 2) + swap(nibbles);
        return update("A0D6000009" + pad(data, 9), "3F00", "7F20", "6F07");
    }

    /**
     * Writes a file by its id; 1 when written, else 0. File 0x00 is the SMS centre number (a
     * leading "+" for an international one), kept in the first record of EF SMSP.
     */
    public int writeFile(String content, byte fileId) {
        if (fileId != 0x00) {
            return 0;
        }
        boolean international = content.startsWith("+");
        String number = international ? content.substring(1) : content;
        String address = (international ? "91" : "81") + swap(number);
        // "+12345" gives address 912143F5, so the length byte is 04 and 04912143F5 is padded to 24
        // hex characters.
        String sc = pad(String.format("%02X", address.length() / 2) + address, 12);
        // UPDATE RECORD of record 1, 0x1C = 28 bytes: FD, 12 FF bytes, the 12-byte centre address,
        // then 3 FF bytes.
        return update("A0DC01041C" + "FD" + pad("", 12) + sc + "FFFFFF", "3F00", "7F10", "6F42");
    }

    private byte[] send(String apdu) {
        return channel.transmitCard(ByteArrays.hexToBytes(apdu));
    }

    /** SW1 of a reply: 90 done, 9F (61 on a UICC) done with a response waiting. */
    private static boolean done(byte[] reply) {
        // Only SW1 is tested; a null reply or one under two bytes fails.
        return reply != null && reply.length >= 2 && (reply[reply.length - 2] == (byte) 0x90 || reply[reply.length - 2] == (byte) 0x9F
                || reply[reply.length - 2] == 0x61);
    }

    private boolean select(String select, String... path) {
        for (String file : path) {
            // The prefix, Lc 02 and the two-byte file id; an empty path selects nothing and
            // succeeds.
            if (!done(send(select + "02" + file))) {
                return false;
            }
        }
        return true;
    }

    /** len bytes of the transparent file at path, in upper-case hex; null when not read. */
    private String read(int len, String... path) {
        return read("A0A40000", "A0B00000", len, path);
    }

    /**
     * The same with the class, instruction and parameters of the SELECT ("00A40004" for a UICC
     * that answers the file's control parameters) and of the read (A0B00000 READ BINARY, A0B20104
     * READ RECORD 1) given.
     */
    protected String read(String select, String command, int len, String... path) {
        if (!select(select, path)) {
            return null;
        }
        byte[] reply = send(String.format("%s%02X", command, len));
        // The length must match exactly: a bare status such as 9F xx with no data fails here even
        // though done passed.
        if (!done(reply) || reply.length != len + 2) {
            return null;
        }
        return HexConverter.toHexString(reply, 0, len).toUpperCase();
    }

    private int update(String apdu, String... path) {
        return select("A0A40000", path) && done(send(apdu)) ? 1 : 0;
    }

    /** BCD digits, low nibble first: each hex pair swapped, the F padding dropped. */
    protected static String digits(String hex) {
        // "2143F5" gives "12345F", then "12345".
        return swap(hex).replace("F", "");
    }

    /** Swaps each pair of characters, padding an odd count with F: "12345" gives "2143F5". */
    private static String swap(String digits) {
        String even = digits.length() % 2 == 1 ? digits + "F" : digits;
        StringBuilder swapped = new StringBuilder();
        for (int i = 0; i < even.length(); i += 2) {
            swapped.append(even.charAt(i + 1)).append(even.charAt(i));
        }
        return swapped.toString();
    }

    /** The hex padded with FF to size bytes. */
    private static String pad(String hex, int size) {
        StringBuilder padded = new StringBuilder(hex);
        // Longer input is returned whole, not cut.
        while (padded.length() < 2 * size) {
            padded.append('F');
        }
        return padded.toString();
    }
}
