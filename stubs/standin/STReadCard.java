// Stand-in for the closed native library STReadCard (libSTReadCard.so), the client of the ID-card decode
// server behind com.ralvivan.readcard.ndk.stnetcomm: a Robolectric shadow of stnetcomm's natives (its
// package must be instrumented). getFirst() pulls the card's files through stnetcomm's callbacks, sends
// them to the decode server stand-in (DecodeServer) and hands its answer back through OnReceiveResult or
// OnReceiveError.
package standin;

import com.ralvivan.readcard.ndk.stnetcomm;
import com.ralvivan.readcard.reader.CardReader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(stnetcomm.class)
public class STReadCard {

    private static final int FILES = 4;
    // CardSDK.Error codes that the library reports
    private static final int READ_CARD_FAIL = 2, NETWORK_TIMEOUT = 3, NETWORK_EXCEPTION = 6;

    private Socket socket;

    @Implementation
    protected static void __staticInitializer__() {
        // the stand-in has no library to load
    }

    @Implementation
    protected void setJNIEnv() {
    }

    @Implementation
    protected boolean Connect(int serverType, String host, int port, String user, String pass, String token,
            int hestDeviceType, byte[] key, boolean encrypt, int operateType) {
        Close();
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 3000);
            socket.setSoTimeout(10000);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Close();
            return false;
        }
    }

    @Implementation
    protected void Close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        socket = null;
    }

    @Implementation
    protected void getFirst() {
        byte[] card = stnetcomm.OnSetVersion(CardReader.VERSION_WHOLE_CARD) ? stnetcomm.OnGetFileCallBackAll() : null;
        if (card == null) {
            ByteArrayOutputStream files = new ByteArrayOutputStream();
            for (int i = 0; i < FILES && files != null; i++) {
                byte[] file = stnetcomm.OnGetFileCallBack(i);
                if (file == null) {
                    files = null;
                } else {
                    files.write(file, 0, file.length);
                }
            }
            card = files == null ? null : files.toByteArray();
        }
        if (card == null || socket == null) {
            stnetcomm.OnReceiveError(1, READ_CARD_FAIL);
            return;
        }
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(card.length);
            out.write(card);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int code = in.readInt();
            if (code != 0) {
                stnetcomm.OnReceiveError(2, code);
                return;
            }
            byte[] text = new byte[in.readInt()];
            in.readFully(text);
            byte[] photo = new byte[in.readInt()];
            in.readFully(photo);
            stnetcomm.OnReceiveResult(text, 0, photo, null);
        } catch (SocketTimeoutException e) {
            stnetcomm.OnReceiveError(2, NETWORK_TIMEOUT);
        } catch (IOException e) {
            stnetcomm.OnReceiveError(2, NETWORK_EXCEPTION);
        }
    }
}
