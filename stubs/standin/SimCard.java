// Part of the card-reader stand-ins (hardware): the SIM on a reader, made from the card file's iccid,
// imsi (empty for a blank card, which is what gets written) and smsc. It answers GSM 11.11 APDUs of
// class A0: SELECT by file id, READ/UPDATE BINARY and READ/UPDATE RECORD, with SW 9000 when done.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class SimCard {

    /** An answer to reset of a GSM SIM. */
    public static final byte[] ATR = {0x3B, 0x02, 0x14, 0x50};

    /** The files by path; EF SMSP (6F42) holds one record of 28 bytes. */
    private final Map<String, byte[]> files = new HashMap<>();
    private String df = "3F00";
    private String selected;

    public SimCard(IdCardFile file) {
        files.put("3F00", new byte[0]);
        files.put("3F00/7F20", new byte[0]);
        files.put("3F00/7F10", new byte[0]);
        files.put("3F00/2FE2", bytes(swapped(file.get("iccid")), 10));
        String imsi = file.get("imsi");
        String nibbles = (imsi.length() % 2 == 1 ? "9" : "1") + imsi;
        files.put("3F00/7F20/6F07", bytes(imsi.isEmpty() ? "" : String.format("%02X", (nibbles.length() + 1) / 2) + swapped(nibbles), 9));
        String smsc = file.get("smsc");
        String address = (smsc.startsWith("+") ? "91" : "81") + swapped(smsc.replace("+", ""));
        String sc = smsc.isEmpty() ? "" : String.format("%02X", address.length() / 2) + address;
        files.put("3F00/7F10/6F42", bytes("FD" + hex(bytes("", 12)) + hex(bytes(sc, 12)), 28));
    }

    /** The reply to one APDU: data, then SW1 SW2. */
    public synchronized byte[] process(byte[] apdu) {
        if (apdu.length < 5 || apdu[0] != (byte) 0xA0) {
            return sw(0x6E00);
        }
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF, len = apdu[4] & 0xFF;
        if (ins == 0xA4) {
            return select(apdu.length == 7 ? hex(Arrays.copyOfRange(apdu, 5, 7)) : "");
        }
        byte[] data = selected == null ? null : files.get(selected);
        if (data == null || data.length == 0) {
            return sw(0x9400);
        }
        boolean record = ins == 0xB2 || ins == 0xDC;
        int off = record ? (p1 - 1) * len : (p1 << 8) | p2;
        if (off < 0 || off + len > data.length || (record && p2 != 4)) {
            return sw(0x6B00);
        }
        if (ins == 0xB0 || ins == 0xB2) {
            byte[] reply = Arrays.copyOfRange(data, off, off + len + 2);
            reply[len] = (byte) 0x90;
            reply[len + 1] = 0;
            return reply;
        }
        if ((ins == 0xD6 || ins == 0xDC) && apdu.length == 5 + len) {
            System.arraycopy(apdu, 5, data, off, len);
            return sw(0x9000);
        }
        return sw(0x6D00);
    }

    private byte[] select(String fid) {
        String path = fid.equals("3F00") ? "3F00" : files.containsKey(df + "/" + fid) ? df + "/" + fid : null;
        if (path == null) {
            return sw(0x9404);
        }
        if (fid.startsWith("3F") || fid.startsWith("7F")) {
            df = path;
        }
        selected = path;
        return sw(0x9000);
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    /** BCD digits, two a byte, low nibble first; an odd count is padded with F. */
    private static String swapped(String digits) {
        String even = digits.length() % 2 == 1 ? digits + "F" : digits;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < even.length(); i += 2) {
            out.append(even.charAt(i + 1)).append(even.charAt(i));
        }
        return out.toString();
    }

    /** The hex as size bytes, padded with FF. */
    private static byte[] bytes(String hex, int size) {
        byte[] out = new byte[size];
        Arrays.fill(out, (byte) 0xFF);
        for (int i = 0; i < hex.length() / 2 && i < size; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            out.append(String.format("%02X", b));
        }
        return out.toString();
    }
}
