/*
 * Runs an ID card read off the caller's thread. read drives the host through openId and readInfo
 * and joins each file, cut to its expected size. decode sends the joined files to the servers from
 * servers() until one answers. decoded maps the returned text block onto an IdentityCardZ. A
 * successful read is stored in card for getIDInfoJson and passed to host.readIDSuccess, and every
 * failure path calls host.handlerError.
 */
package com.renletro.card;

import com.ralvivan.readcard.idcard.IdCardParser;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.DeviceHolder;
import com.renletro.reader.IDecodeIDServerListener;
import com.renletro.reader.Logger2;
import com.renletro.reader.ReaderConfig;
import com.renletro.reader.ServerAddress;
import com.renletro.reader.ServerSelector;
import com.renletro.util.IdInfoParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads an ID card through its host's NFC reader on a thread of its own: the host finds the card
 * and passes it the commands that read its four files; those go to the decode server (a 4-byte
 * length, then the files), which answers a 4-byte code (0 when decoded), then the 256-byte text
 * block and the photo as a BMP, each after its 4-byte length. The host hears the decoded card or
 * the error.
 */
public class NfcIDCardReader {
    private static final String TAG = "NfcIDCardReader";
    /**
     * Used for the connect and for each blocking read, so a silent server costs at most 10 s per
     * step before the next server is tried.
     */
    private static final int TIMEOUT_MS = 10 * 1000;

    private final IDCardReaderHost host;
    private IDecodeIDServerListener decodeListener;
    /**
     * Volatile because the reader thread writes it and getIDInfoJson reads it from any thread.
     * Only a successful read replaces it, so a failed read keeps the previous card.
     */
    private volatile IdentityCardZ card;

    public NfcIDCardReader(IDCardReaderHost host) {
        this.host = host;
    }

    public void setDecodeServerListener(IDecodeIDServerListener listener) {
        decodeListener = listener;
    }

    /**
     * Returns at once; the outcome reaches the host later, on the new thread.
     */
    public void startRead() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, TAG).start();
    }

    /** The card last read, as JSON (CardDataFormatter.toJson); "" before any. */
    public String getIDInfoJson() {
        IdentityCardZ read = card;
        return read == null ? "" : CardDataFormatter.toJson(read);
    }

    private void read() {
        try {
            // Only null is checked here, and the answer's content is not used; the host supplies
            // the reason code.
            if (host.openId() == null) {
                host.handlerError(host.getFailCode());
                return;
            }
            ByteArrayOutputStream files = new ByteArrayOutputStream();
            for (int i = 0; i < IdCardParser.APDU_READ_BLOCKS.length; i++) {
                byte[] file = host.readInfo(IdCardParser.APDU_READ_BLOCKS[i]);
                // A missing or short reply fails the whole read with -8. A longer reply is cut to
                // the expected size, so a file followed by 90 00 keeps just its data bytes.
                if (file == null || file.length < IdCardParser.BLOCK_SIZES[i]) {
                    host.handlerError(-8);
                    return;
                }
                files.write(file, 0, IdCardParser.BLOCK_SIZES[i]);
            }
            IdentityCardZ read = decode(files.toByteArray());
            if (read == null) {
                host.handlerError(-8);
                return;
            }
            card = read;
            host.readIDSuccess(read);
        } catch (Exception err) {
            Logger2.error(TAG, "read", err);
            host.handlerError(-99);
        }
    }

    /**
     * The servers set on the manager info in turn, else the one chosen automatically; on that
     * one, the reader settings' server ("host" or "host:port", ReaderManager.setServer) stands
     * for its host (and port).
     */
    private List<ServerAddress> servers() {
        // A copy, so adding the fallback server never changes the manager info's list.
        List<ServerAddress> servers = new ArrayList<ServerAddress>(host.getManagerInfo().getServers());
        ServerAddress auto = ServerSelector.getInstance().getServer();
        if (servers.isEmpty() && auto != null) {
            ReaderConfig config = DeviceHolder.getInstance().getConfig();
            String domain = config == null ? null : config.getServer();
            if (domain == null || domain.isEmpty()) {
                servers.add(auto);
            } else {
                // "srv:9000" gives host srv and port 9000, while "srv" keeps auto's port.
                String[] hostPort = domain.split(":");
                servers.add(new ServerAddress().setHost(hostPort[0])
                        .setPort(hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : auto.getPort()));
            }
        }
        return servers;
    }

    /** The card the first server that answers decodes; null when none does. */
    private IdentityCardZ decode(byte[] files) {
        for (ServerAddress server : servers()) {
            try {
                // Created before the inner try, so the finally closes it whether connect, write or
                // read fails.
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(server.getHost(), server.getPort()), TIMEOUT_MS);
                    socket.setSoTimeout(TIMEOUT_MS);
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    out.writeInt(files.length);
                    out.write(files);
                    out.flush();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    int code = in.readInt();
                    // A non-zero code ends the search at once; later servers are tried only after
                    // an I/O failure.
                    if (code != 0) {
                        Logger2.error(TAG, "decode server " + server.getHost() + ": " + code);
                        return null;
                    }
                    // readFully throws EOFException if the stream ends early, and the next server
                    // is then tried. A negative length throws NegativeArraySizeException, which is
                    // not an IOException, so it reaches read's catch as -99.
                    byte[] text = new byte[in.readInt()];
                    in.readFully(text);
                    byte[] photo = new byte[in.readInt()];
                    in.readFully(photo);
                    return decoded(text, photo);
                } finally {
                    socket.close();
                }
            } catch (IOException err) {
                Logger2.error(TAG, "decode server " + server.getHost() + ":" + server.getPort(), err);
            }
        }
        return null;
    }

    /** The card of a text block (a resident, "J" or "I" card's) and its decoded photo. */
    public static IdentityCardZ decoded(byte[] text, byte[] photo) {
        // Keys the parser did not fill come back null, so the matching fields stay null.
        Map<String, String> info = IdInfoParser.parse(text, null);
        IdentityCardZ read = new IdentityCardZ();
        // Read straight from the raw block rather than from the parsed map; an empty result is
        // stored as null.
        String type = IdentityCardZ.extract(text, 0xF8, 2);
        read.idType = type.isEmpty() ? null : type;
        read.name = info.get("ID_NAME");
        read.chineseName = info.get("ID_CHINESE_NAME");
        read.gender = info.get("ID_GENDER_NAME");
        read.ethnicity = info.get("ID_NATION_NAME");
        read.birth = info.get("ID_BIRTHDAY");
        // Derived from birth after it is set, so these assignments must keep this order; the same
        // holds for periodPrim.
        read.birthPrim = read.formatBirth(read.birth);
        read.address = info.get("ID_ADDRESS");
        read.cardNo = info.get("ID_NUMBER");
        read.authority = info.get("ID_ASSIGN_ORG");
        read.periodStart = info.get("ID_VALID_FROM");
        read.periodEnd = info.get("ID_VALID_TO");
        read.periodPrim = read.formatPeriod(read.periodStart, read.periodEnd);
        read.PassCardNo = info.get("ID_ACESSNUM");
        read.PassNu = info.get("ID_SIGNNUM");
        // Both byte arrays are public fields, so toJson emits them encoded alongside the parsed
        // text.
        read.originalBytes = text;
        read.avatar = photo;
        return read;
    }
}
