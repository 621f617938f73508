// Stand-in for the decode server that the com.pelvobex reader relays a card read to (outside, it
// can't be had). It listens on this machine (127.0.0.1) at the port it is given (0: any free one)
// and speaks the packets of com.pelvobex.packet.PacketParser. A login (A 01, its key in unit 0101,
// the key's first byte its length, 8) opens a session under a new card id (A B 01 01). A frame of
// the reader in that session (A 02, unit 0102) is answered step by step: the reader's 05 01 (the
// session started) with a module for the reader, 0A 04 (read the ID card); the reader's answer to
// 0A 04 is decoded (the ID module's framing, status and check byte, then the text block of a
// resident or J card into its fields) and sent back as an identity module (A B 02 04), or as one
// with status 01 when it does not decode. Anything else gets result 1 and a message.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class PelvobexDecodeServer {

    private static final Charset GBK = Charset.forName("GBK");
    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();
    private final Thread accept;

    public PelvobexDecodeServer(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        accept = daemon(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                }
            } catch (IOException e) {
                // closed
            }
        });
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Returns once the port is shut: a thread still blocked in accept keeps it listening. */
    public void close() throws IOException {
        server.close();
        try {
            accept.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Thread daemon(Runnable run) {
        Thread thread = new Thread(run, "decode-server");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void serve(Socket socket) {
        int session = -1;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int start;
            while ((start = in.read()) >= 0) {
                if (start != 0x5A) {
                    continue;
                }
                byte[] packet = new byte[(in.readUnsignedByte() | in.readUnsignedByte() << 8) + 1];
                in.readFully(packet);
                int cardId = (packet[2] & 0xFF) << 8 | packet[3] & 0xFF;
                Map<Integer, byte[]> units = new HashMap<>();
                for (int at = 20; at + 4 <= packet.length - 1;) {
                    int n = (packet[at + 2] & 0xFF) | (packet[at + 3] & 0xFF) << 8;
                    units.put((packet[at] & 0xFF) << 8 | packet[at + 1] & 0xFF, Arrays.copyOfRange(packet, at + 4, at + 4 + n));
                    at += 4 + n;
                }
                byte[] key = units.get(0x0101), frame = units.get(0x0102);
                byte[] device = Arrays.copyOfRange(packet, 4, 20);
                if (packet[0] == 1 && key != null && key.length == 8 && key[0] == 8) {
                    session = random.nextInt(0xFFFF);
                    out.write(packet(1, 1, session, device, result(0, null), null));
                } else if (packet[0] == 2 && cardId == session && frame != null) {
                    out.write(step(session, device, frame));
                } else {
                    out.write(packet(0, 0, cardId, device, result(1, "会话无效"), null));
                }
                out.flush();
            }
        } catch (IOException e) {
            // the app closed the link
        }
    }

    /** The answer to a frame of the reader: 04 | L lo | L hi | 00 | type | tag | param | CRC | 06. */
    private byte[] step(int session, byte[] device, byte[] frame) throws IOException {
        int len = frame.length < 9 ? -1 : (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8;
        boolean whole = len + 4 == frame.length && frame[0] == 0x04 && frame[len + 3] == 0x06
                && ReaderDevice.crc(frame, 1, len) == ((frame[len + 1] & 0xFF) | (frame[len + 2] & 0xFF) << 8);
        if (whole && frame[4] == 0x05 && frame[5] == 0x01 && frame[6] == 0) {
            return packet(2, 2, session, device, result(0, null), module(2, new byte[0]));
        }
        if (whole && frame[4] == 0x0A && frame[5] == 0x04) {
            byte[] identity = decode(Arrays.copyOfRange(frame, 6, len + 1));
            return packet(2, 4, session, device, result(0, null), module(4, identity));
        }
        return packet(0, 0, session, device, result(1, "无法识别的阅读器应答"), null);
    }

    /** The identity from the reader's answer to 0A 04, or null when it does not decode. */
    private static byte[] decode(byte[] answer) throws IOException {
        if (answer.length < 16 || answer[0] != 0 || answer[1] != (byte) 0xAA || answer[2] != (byte) 0xAA
                || answer[3] != (byte) 0xAA || answer[4] != (byte) 0x96 || answer[5] != 0x69
                || ((answer[6] & 0xFF) << 8 | answer[7] & 0xFF) != answer.length - 8
                || answer[8] != 0 || answer[9] != 0 || answer[10] != (byte) 0x90) {
            return null;
        }
        byte xor = 0;
        for (int i = 6; i < answer.length - 1; i++) {
            xor ^= answer[i];
        }
        int textLength = (answer[11] & 0xFF) << 8 | answer[12] & 0xFF;
        int photoLength = (answer[13] & 0xFF) << 8 | answer[14] & 0xFF;
        if (xor != answer[answer.length - 1] || textLength != 256 || photoLength != 1024
                || 15 + textLength + photoLength + 1 != answer.length) {
            return null;
        }
        String text = new String(answer, 15, textLength, StandardCharsets.UTF_16LE);
        if (text.charAt(124) == 'I') {
            return null; // a foreigner's card: another layout
        }
        String sex = text.charAt(15) == '1' ? "男" : text.charAt(15) == '2' ? "女" : "未知";
        ByteArrayOutputStream identity = new ByteArrayOutputStream();
        for (String field : new String[] {text.substring(0, 15).trim(), sex, text.substring(16, 18),
                text.substring(18, 26), text.substring(26, 61).trim(), text.substring(61, 79).trim(),
                text.substring(79, 94).trim(), text.substring(94, 102) + "-" + text.substring(102, 110).trim()}) {
            byte[] bytes = field.getBytes(GBK);
            identity.write(bytes.length);
            identity.write(bytes);
        }
        identity.write(answer, 15 + textLength, photoLength);
        return identity.toByteArray();
    }

    /** A module: 00 | kind | type | tag | 00 | status | data length | data (kind 2: read the card). */
    private static byte[] module(int kind, byte[] data) {
        byte[] module = new byte[8 + (data == null ? 0 : data.length)];
        module[1] = (byte) kind;
        module[2] = 0x0A;
        module[3] = 0x04;
        module[5] = (byte) (data == null ? 1 : 0);
        if (data != null) {
            module[6] = (byte) data.length;
            module[7] = (byte) (data.length >> 8);
            System.arraycopy(data, 0, module, 8, data.length);
        }
        return module;
    }

    private static byte[] result(int status, String message) {
        byte[] text = message == null ? new byte[0] : message.getBytes(GBK);
        byte[] result = new byte[message == null ? 4 : 5 + text.length];
        result[0] = (byte) status;
        if (message != null) {
            result[4] = (byte) text.length;
            System.arraycopy(text, 0, result, 5, text.length);
        }
        return result;
    }

    private static byte[] packet(int a, int b, int cardId, byte[] device, byte[] result, byte[] module) {
        ByteArrayOutputStream units = new ByteArrayOutputStream();
        unit(units, 0x0201, result);
        if (module != null) {
            unit(units, 0x0102, module);
        }
        int len = 20 + units.size();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(0x5A);
        packet.write(len);
        packet.write(len >> 8);
        packet.write(a);
        packet.write(b);
        packet.write(cardId >> 8);
        packet.write(cardId);
        packet.write(device, 0, device.length);
        packet.write(units.toByteArray(), 0, units.size());
        packet.write(0x5B);
        return packet.toByteArray();
    }

    private static void unit(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag >> 8);
        out.write(tag);
        out.write(value.length);
        out.write(value.length >> 8);
        out.write(value, 0, value.length);
    }
}
