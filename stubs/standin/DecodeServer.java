// Stand-in for the ID-card decode server that the reader SDKs reach over the network (a vendor server):
// listens on this machine (127.0.0.1) at the port it is given (0: any free one), takes the card's four
// files as STReadCard (and com.renletro's NfcIDCardReader) sends them (a 4-byte length, then the
// bytes), and answers a 4-byte code (0, or a CardSDK.Error code), then the 256-byte text block and the
// photo decoded with Wlt2bmp as a 24-bit BMP, each after its 4-byte length.
package standin;

import com.lzw.qlhs.Wlt2bmp;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public final class DecodeServer implements Closeable {

    private static final int TEXT_AT = 320, PHOTO_AT = 576, PHOTO_SIZE = 1024;
    private static final int ERR_READ_IDCARDFILE = 8, ERR_DECODE_IMG = 5;

    private final ServerSocket server;
    private final Thread accept;

    public DecodeServer(int port) throws IOException {
        server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        accept = new Thread(this::accept, "decode-server");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Returns once the port is shut: a thread still blocked in accept keeps it listening. */
    @Override
    public void close() throws IOException {
        server.close();
        try {
            accept.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread serve = new Thread(() -> serve(client), "decode-client");
                serve.setDaemon(true);
                serve.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] card = new byte[in.readInt()];
                in.readFully(card);
                decode(card, out);
                out.flush();
            }
        } catch (EOFException e) {
            // the client is done
        } catch (IOException e) {
            System.err.println("decode server: " + e);
        }
    }

    private static void decode(byte[] card, DataOutputStream out) throws IOException {
        byte[] rgb = new byte[Wlt2bmp.WIDTH * Wlt2bmp.HEIGHT * 3];
        if (card.length < PHOTO_AT + PHOTO_SIZE) {
            out.writeInt(ERR_READ_IDCARDFILE);
        } else if (Wlt2bmp.a(Arrays.copyOfRange(card, PHOTO_AT, PHOTO_AT + PHOTO_SIZE), rgb) != 1) {
            out.writeInt(ERR_DECODE_IMG);
        } else {
            byte[] bmp = bmp(rgb);
            out.writeInt(0);
            out.writeInt(PHOTO_AT - TEXT_AT);
            out.write(card, TEXT_AT, PHOTO_AT - TEXT_AT);
            out.writeInt(bmp.length);
            out.write(bmp);
        }
    }

    /** RGB rows bottom-up to a BMP file (BGR rows, each padded to 4 bytes). */
    private static byte[] bmp(byte[] rgb) {
        int row = (Wlt2bmp.WIDTH * 3 + 3) & ~3;
        int size = 54 + row * Wlt2bmp.HEIGHT;
        byte[] bmp = new byte[size];
        bmp[0] = 'B';
        bmp[1] = 'M';
        le(bmp, 2, size);
        le(bmp, 10, 54);
        le(bmp, 14, 40);
        le(bmp, 18, Wlt2bmp.WIDTH);
        le(bmp, 22, Wlt2bmp.HEIGHT);
        bmp[26] = 1;
        bmp[28] = 24;
        le(bmp, 34, row * Wlt2bmp.HEIGHT);
        for (int y = 0; y < Wlt2bmp.HEIGHT; y++) {
            for (int x = 0; x < Wlt2bmp.WIDTH; x++) {
                int from = (y * Wlt2bmp.WIDTH + x) * 3;
                int to = 54 + y * row + x * 3;
                bmp[to] = rgb[from + 2];
                bmp[to + 1] = rgb[from + 1];
                bmp[to + 2] = rgb[from];
            }
        }
        return bmp;
    }

    private static void le(byte[] bytes, int at, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[at + i] = (byte) (value >> (8 * i));
        }
    }
}
