// Stand-in for the card-reader hardware (hardware): the reader's RF module with an ID card on it, and
// its SIM slot, as the Bluetooth (BluetoothLink) and USB (UsbLink) stand-ins put them behind their
// links; NfcBLink puts the card alone in front of the phone. The card and SIM come from a card file
// the user made (IdCardFile). It answers the frames the app sends: a 2-byte little-endian length
// (counting itself) before each request and answer; reader commands start AA AA AA 96 69, card
// commands 00 A4 (select and read one of the card's four files), SIM commands are GSM APDUs (class A0).
// Sent to the card alone (card()), class A0 selects its MF or DN file (6002) and reads the DN, the
// SHA-256 of the ID number.
package standin;

import com.ralvivan.readcard.idcard.IdCardParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CardReaderDevice implements BluetoothLink.Device {

    /** The whole card in one answer: 8-byte header, the four files, zeros up to 45 USB packets. */
    static final int WHOLE_CARD = 2880;

    private final byte[][] cardFiles;
    private final String serial;
    private final Map<Integer, byte[]> simFiles;
    private final String pin;
    private byte[] smsp = new byte[28];
    private final byte[] dn;
    /** EF_MSISDN's record: the card file's msisdn (a leading + for an international one). */
    private final byte[] msisdn = new byte[14];
    private int selected;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /**
     * card: the card on the reader and the SIM in its slot (null: neither; a SIM needs an iccid); address: the link's
     * address, from which the device's serial number is made.
     */
    public CardReaderDevice(IdCardFile card, String address) throws IOException {
        serial = String.format("%09d", Math.abs(address.hashCode()) % 1000000000);
        if (card == null) {
            cardFiles = null;
            simFiles = null;
            pin = "";
            dn = null;
            return;
        }
        try {
            dn = MessageDigest.getInstance("SHA-256").digest(card.get("idNumber").getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException err) {
            throw new IOException(err);
        }
        cardFiles = new byte[][]{new byte[IdCardParser.BLOCK_SIZES[0]], card.text(), card.wlt(),
                new byte[IdCardParser.BLOCK_SIZES[3]]};
        pin = card.get("pin");
        Arrays.fill(smsp, (byte) 0xFF);
        if (card.get("iccid").isEmpty()) {
            simFiles = null;
            return;
        }
        simFiles = new HashMap<>();
        simFiles.put(0x2FE2, bcd(card.get("iccid"), 10));
        byte[] imsi = new byte[9];
        Arrays.fill(imsi, (byte) 0xFF);
        String digits = card.get("imsi");
        if (!digits.isEmpty()) {
            digits = (digits.length() % 2 == 1 ? "9" : "1") + digits;
            imsi[0] = (byte) ((digits.length() + 1) / 2);
            System.arraycopy(bcd(digits, 8), 0, imsi, 1, 8);
        }
        simFiles.put(0x6F07, imsi);
        Arrays.fill(msisdn, (byte) 0xFF);
        String number = card.get("msisdn");
        if (!number.isEmpty()) {
            msisdn[0] = (byte) (1 + (number.replace("+", "").length() + 1) / 2);
            msisdn[1] = (byte) (number.startsWith("+") ? 0x91 : 0x81);
            System.arraycopy(bcd(number.replace("+", ""), 10), 0, msisdn, 2, 10);
        }
    }

    /** Digits as BCD with the nibbles of each byte swapped, padded with F. */
    private static byte[] bcd(String digits, int size) {
        byte[] out = new byte[size];
        Arrays.fill(out, (byte) 0xFF);
        for (int i = 0; i < digits.length() && i < size * 2; i++) {
            int nibble = Character.digit(digits.charAt(i), 16);
            out[i / 2] = (byte) (i % 2 == 0 ? (out[i / 2] & 0xF0) | nibble : (out[i / 2] & 0x0F) | nibble << 4);
        }
        return out;
    }

    /** Bytes from the phone; returns the answers to every frame they complete. */
    @Override
    public synchronized byte[] receive(byte[] bytes) {
        pending.write(bytes, 0, bytes.length);
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        byte[] buffer = pending.toByteArray();
        int at = 0;
        while (buffer.length - at >= 2) {
            int len = (buffer[at] & 0xFF) | (buffer[at + 1] & 0xFF) << 8;
            if (len < 3) {
                at = buffer.length; // padding of a USB packet
            } else if (buffer.length - at < len) {
                break;
            } else {
                byte[] answer = answer(Arrays.copyOfRange(buffer, at + 2, at + len));
                answers.write(answer, 0, answer.length);
                at += len;
            }
        }
        pending.reset();
        pending.write(buffer, at, buffer.length - at);
        return answers.toByteArray();
    }

    private byte[] answer(byte[] request) {
        if (startsWith(request, 0xAA, 0xAA, 0xAA, 0x96, 0x69)) {
            return reader(request);
        } else if (startsWith(request, 0xA0)) {
            return frame(simFiles == null ? sw(0x6F, 0) : sim(request));
        }
        return frame(card(request));
    }

    private static boolean startsWith(byte[] bytes, int... prefix) {
        for (int i = 0; i < prefix.length; i++) {
            if (i >= bytes.length || bytes[i] != (byte) prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(byte[] request, byte[] command) {
        return Arrays.equals(request, Arrays.copyOfRange(command, 2, command.length));
    }

    private static byte[] frame(byte[] payload) {
        byte[] out = new byte[payload.length + 2];
        out[0] = (byte) out.length;
        out[1] = (byte) (out.length >> 8);
        System.arraycopy(payload, 0, out, 2, payload.length);
        return out;
    }

    private static byte[] sw(int sw1, int sw2) {
        return new byte[]{(byte) sw1, (byte) sw2};
    }

    private static byte[] join(byte[] data, byte[] status) {
        byte[] out = Arrays.copyOf(data, data.length + status.length);
        System.arraycopy(status, 0, out, data.length, status.length);
        return out;
    }

    /** The reader's own commands. */
    private byte[] reader(byte[] request) {
        if (same(request, IdCardParser.APDU_SELECT_FILE_Q)) {
            return cardFiles == null ? new byte[]{3, 0, (byte) 0xF0}
                    : Arrays.copyOf(IdCardParser.APDU_SELECT_FILE_R, IdCardParser.APDU_SELECT_FILE_R.length);
        } else if (same(request, IdCardParser.APDU_READ_INFO)) {
            byte[] all = new byte[WHOLE_CARD];
            if (cardFiles != null) {
                all[0] = (byte) 0x90;
                int at = 8;
                for (byte[] file : cardFiles) {
                    System.arraycopy(file, 0, all, at, file.length);
                    at += file.length;
                }
                all[4] = (byte) (at - 8);
                all[5] = (byte) ((at - 8) >> 8);
            }
            return all;
        } else if (request.length > 10 && request[7] == 6 && request[8] == 0 && request[9] == (byte) 0xFF) {
            switch (request[10]) {
                case 1:
                    return module("1.0".getBytes(StandardCharsets.US_ASCII));
                case 2:
                    return module(new byte[]{0x10, 0x04}); // 4100 mV
                case 3:
                    return module(serial.getBytes(StandardCharsets.US_ASCII));
                case 4:
                    return module(("RDR1-" + serial).getBytes(StandardCharsets.US_ASCII));
                case 5:
                    return module(new byte[]{(byte) (simFiles == null ? 0 : 1)});
                default:
                    break;
            }
        }
        return frame(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0, 4, 0, 0, 0x21, 0x25});
    }

    /** A module answer: AA AA AA 96 69, length (big-endian), 00 00 90, data, XOR of length to data. */
    private static byte[] module(byte[] data) {
        byte[] payload = new byte[11 + data.length];
        System.arraycopy(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69}, 0, payload, 0, 5);
        payload[5] = (byte) ((data.length + 4) >> 8);
        payload[6] = (byte) (data.length + 4);
        payload[9] = (byte) 0x90;
        System.arraycopy(data, 0, payload, 10, data.length);
        for (int i = 5; i < payload.length - 1; i++) {
            payload[payload.length - 1] ^= payload[i];
        }
        return frame(payload);
    }

    /** The ID card's answer to an APDU: 00 A4 00 00 02 60 xx ... selects and reads one of its files. */
    public byte[] card(byte[] apdu) {
        if (apdu.length > 4 && apdu[0] == (byte) 0xA0 && cardFiles != null) {
            int file = apdu.length == 7 ? (apdu[5] & 0xFF) << 8 | (apdu[6] & 0xFF) : 0;
            if (apdu[1] == (byte) 0xA4) {
                return file == 0x3F00 || file == 0x6002 ? sw(0x90, 0) : sw(0x6A, 0x82);
            } else if (apdu[1] == (byte) 0xB0) {
                return join(Arrays.copyOf(dn, apdu[4] & 0xFF), sw(0x90, 0));
            }
        }
        for (int i = 0; i < IdCardParser.APDU_READ_BLOCKS.length; i++) {
            if (Arrays.equals(apdu, IdCardParser.APDU_READ_BLOCKS[i])) {
                return cardFiles == null ? sw(0x6A, 0x82) : join(cardFiles[i], sw(0x90, 0));
            }
        }
        return sw(0x6D, 0);
    }

    /**
     * The SIM: MF 3F00 with EF_ICCID 2FE2, DF_GSM 7F20 with EF_IMSI 6F07, DF_TELECOM 7F10 with EF_SMSP 6F42
     * and EF_MSISDN 6F40.
     */
    public byte[] sim(byte[] apdu) {
        int ins = apdu.length > 1 ? apdu[1] & 0xFF : 0;
        int length = apdu.length > 4 ? apdu[4] & 0xFF : 0;
        switch (ins) {
            case 0xA4: // SELECT
                int id = apdu.length >= 7 ? (apdu[5] & 0xFF) << 8 | (apdu[6] & 0xFF) : 0;
                if (id == 0x3F00 || id == 0x7F20 || id == 0x7F10 || id == 0x6F42 || id == 0x6F40 || simFiles.containsKey(id)) {
                    selected = id;
                    return sw(0x9F, 0x16);
                }
                return sw(0x94, 0x04);
            case 0xC0: // GET RESPONSE: the file's header, its id at bytes 4-5
            case 0xF2: // STATUS: the same of the file last selected
                byte[] header = new byte[length];
                header[4] = (byte) (selected >> 8);
                header[5] = (byte) selected;
                return join(header, sw(0x90, 0));
            case 0xB0: // READ BINARY
                byte[] file = simFiles.get(selected);
                return file == null ? sw(0x94, 0) : join(Arrays.copyOf(file, length), sw(0x90, 0));
            case 0xD6: // UPDATE BINARY
                if (!simFiles.containsKey(selected)) {
                    return sw(0x94, 0);
                }
                simFiles.put(selected, Arrays.copyOfRange(apdu, 5, 5 + length));
                return sw(0x90, 0);
            case 0xB2: // READ RECORD
                byte[] record = selected == 0x6F42 ? smsp : selected == 0x6F40 ? msisdn : null;
                return record == null ? sw(0x94, 0) : join(Arrays.copyOf(record, length), sw(0x90, 0));
            case 0xDC: // UPDATE RECORD
                if (selected != 0x6F42 || length != smsp.length) {
                    return sw(0x94, 0);
                }
                smsp = Arrays.copyOfRange(apdu, 5, 5 + length);
                return sw(0x90, 0);
            case 0x20: // VERIFY CHV1
                if (pin.isEmpty()) {
                    return sw(0x98, 0x08);
                }
                byte[] code = Arrays.copyOf(pin.getBytes(StandardCharsets.US_ASCII), 8);
                Arrays.fill(code, pin.length(), 8, (byte) 0xFF);
                return Arrays.equals(code, Arrays.copyOfRange(apdu, 5, apdu.length)) ? sw(0x90, 0) : sw(0x98, 0x04);
            default:
                return sw(0x6D, 0);
        }
    }
}
