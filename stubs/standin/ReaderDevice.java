// Stand-in for the Bluetooth ID-card/SIM reader (hardware) at the far end of the RFCOMM socket,
// holding the card and SIM of an IdCardFile. It reads the app's frames from one stream and writes
// its answers to the other:
//   55 x8 | 04 | L lo | L hi | 00 | cmd | sub | data | CRC lo | CRC hi | 06
// with L = 5 + data length and CRC-16/XMODEM over L lo .. data. Commands (cmd sub): 0A 04 reads the
// ID card, 03 0F the ICCID, 0D 02 the device number, 03 0C writes the SMS centre, 03 0B the IMSIs;
// for a read through a server, 05 01 (param: the session's card id) starts a session, answered with
// status 00 and that id, and 05 02 (the session sealed) and 05 03 (closed) end it, unanswered.
// A frame whose CRC or end is wrong gets no answer; an unknown command gets status FF.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ReaderDevice {

    private final IdCardFile card;
    private final byte[] number;
    private byte[] smsc;
    private byte[][] imsi;

    /** address: the reader's Bluetooth address, whose six bytes are also its device number. */
    public ReaderDevice(IdCardFile card, String address) {
        this.card = card;
        number = new byte[6];
        String[] parts = address.split(":");
        for (int i = 0; i < number.length; i++) {
            number[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        smsc = card.get("smsc").getBytes(StandardCharsets.US_ASCII);
        imsi = new byte[][] {card.get("imsi").getBytes(StandardCharsets.US_ASCII), new byte[0]};
    }

    /** Serves the app on a daemon thread until it closes its side. */
    public void plugIn(InputStream fromApp, OutputStream toApp) {
        Thread thread = new Thread(() -> serve(fromApp, toApp), "reader-device");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized byte[] smsc() {
        return smsc;
    }

    /** The two IMSIs that 03 0B wrote (the card file's IMSI and none before). */
    public synchronized byte[][] imsi() {
        return imsi;
    }

    private void serve(InputStream in, OutputStream out) {
        try {
            byte[] frame;
            while ((frame = readFrame(in)) != null) {
                int len = (frame[0] & 0xFF) + (frame[1] & 0xFF) * 256;
                if (len < 5 || frame[len + 2] != 0x06
                        || crc(frame, 0, len) != ((frame[len] & 0xFF) | (frame[len + 1] & 0xFF) << 8)) {
                    continue;
                }
                byte[] data = new byte[len - 5];
                System.arraycopy(frame, 5, data, 0, data.length);
                byte[] answer = answer(frame[3], frame[4], data);
                if (answer != null) {
                    out.write(frame(frame[3], frame[4], answer));
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the app's side is gone
        }
    }

    /** The bytes after 0x04 (length .. 06), or null when the app closed its side. */
    private static byte[] readFrame(InputStream in) throws IOException {
        int b;
        do {
            b = read(in);
        } while (b != 0x04 && b >= 0);
        int lo = read(in), hi = read(in);
        if (b < 0 || lo < 0 || hi < 0) {
            return null;
        }
        byte[] frame = new byte[3 + (lo | hi << 8)];
        frame[0] = (byte) lo;
        frame[1] = (byte) hi;
        for (int i = 2; i < frame.length; i++) {
            if ((b = read(in)) < 0) {
                return null;
            }
            frame[i] = (byte) b;
        }
        return frame;
    }

    /** One byte; a pipe whose last writer thread ended reads again once another one writes. */
    private static int read(InputStream in) throws IOException {
        while (true) {
            try {
                return in.read();
            } catch (IOException e) {
                if (!"Pipe broken".equals(e.getMessage()) && !"Write end dead".equals(e.getMessage())) {
                    throw e;
                }
            }
        }
    }

    private synchronized byte[] answer(byte cmd, byte sub, byte[] data) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (cmd == 0x0A && sub == 0x04) {
            byte[] text = card.text(), wlt = card.wlt();
            // status, then the ID module's answer: AA AA AA 96 69, length (big-endian) from the
            // status word to the check byte, status word 00 00 90, text and photo lengths, text,
            // photo, and the XOR of everything from the length on
            ByteArrayOutputStream module = new ByteArrayOutputStream();
            int length = 3 + 4 + text.length + wlt.length + 1;
            module.write(new byte[] {(byte) (length >> 8), (byte) length, 0, 0, (byte) 0x90,
                    (byte) (text.length >> 8), (byte) text.length, (byte) (wlt.length >> 8), (byte) wlt.length});
            module.write(text);
            module.write(wlt);
            byte xor = 0;
            for (byte b : module.toByteArray()) {
                xor ^= b;
            }
            module.write(xor);
            reply.write(new byte[] {0, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69});
            reply.write(module.toByteArray());
        } else if (cmd == 0x03 && sub == 0x0F) {
            byte[] iccid = card.get("iccid").getBytes(StandardCharsets.US_ASCII);
            reply.write(new byte[] {0, (byte) iccid.length});
            reply.write(iccid);
        } else if (cmd == 0x0D && sub == 0x02) {
            reply.write(new byte[] {0, (byte) number.length, 0});
            reply.write(number);
        } else if (cmd == 0x03 && sub == 0x0C) {
            int n = data.length < 2 ? -1 : (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
            if (n != data.length - 2) {
                reply.write(1);
            } else {
                smsc = Arrays.copyOfRange(data, 2, data.length);
                reply.write(0);
            }
        } else if (cmd == 0x03 && sub == 0x0B) {
            int n1 = data.length < 1 ? data.length : data[0] & 0xFF;
            int n2 = 1 + n1 < data.length ? data[1 + n1] & 0xFF : -1;
            if (2 + n1 + n2 != data.length) {
                reply.write(1);
            } else {
                imsi = new byte[][] {Arrays.copyOfRange(data, 1, 1 + n1),
                        Arrays.copyOfRange(data, 2 + n1, data.length)};
                reply.write(0);
            }
        } else if (cmd == 0x05 && sub == 0x01) {
            reply.write(0);
            reply.write(data);
        } else if (cmd == 0x05 && (sub == 0x02 || sub == 0x03)) {
            return null;
        } else {
            reply.write(0xFF);
        }
        return reply.toByteArray();
    }

    private static byte[] frame(byte cmd, byte sub, byte[] data) {
        int len = data.length + 5;
        byte[] frame = new byte[12 + len];
        Arrays.fill(frame, 0, 8, (byte) 0x55);
        frame[8] = 0x04;
        frame[9] = (byte) len;
        frame[10] = (byte) (len >> 8);
        frame[12] = cmd;
        frame[13] = sub;
        System.arraycopy(data, 0, frame, 14, data.length);
        int crc = crc(frame, 9, len);
        frame[9 + len] = (byte) crc;
        frame[10 + len] = (byte) (crc >> 8);
        frame[11 + len] = 0x06;
        return frame;
    }

    /** CRC-16/XMODEM (polynomial 0x1021, start 0), bit by bit. */
    static int crc(byte[] bytes, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
