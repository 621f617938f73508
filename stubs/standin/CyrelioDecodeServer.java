// Stand-in for the card-reader vendor's decode server (a server that can't be had), which
// com.cyrelio.sdk.KaerReadClient sends a card's raw text block and WLT photo, as the reader gives them, to be
// decoded: a websocket server on this machine, at the port of the SDK's settings (SharedConfig "port", 6890
// when unset), that answers each request with the card's fields and its photo's RGB. It answers in plain
// text, on no AES port.
package standin;

import android.content.Context;
import android.util.Base64;

import com.ai.ced.bluetooth.reader.IdcardUtils;
import com.cyrelio.sdk.utils.SharedConfig;
import com.lzw.qlhs.Wlt2bmp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public final class CyrelioDecodeServer extends WebSocketServer {

    private CyrelioDecodeServer(int port) {
        super(new InetSocketAddress("localhost", port));
    }

    /** Starts the server at the port of the app's settings and waits until it listens. */
    public static CyrelioDecodeServer start(Context context) throws InterruptedException {
        int port = SharedConfig.getInstance(context).readInt("port", 6890);
        CyrelioDecodeServer server = new CyrelioDecodeServer(port);
        server.start();
        for (int tries = 0; tries < 100; tries++) {
            try (Socket probe = new Socket("localhost", port)) {
                break;
            } catch (IOException notYet) {
                Thread.sleep(20);
            }
        }
        return server;
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(message);
            Properties card = IdCardFile.parse(Base64.decode(request.getString("text"), Base64.DEFAULT));
            byte[] rgb = new byte[Wlt2bmp.WIDTH * Wlt2bmp.HEIGHT * 3];
            if (Wlt2bmp.a(Base64.decode(request.getString("wlt"), Base64.DEFAULT), rgb) != 1) {
                conn.send(answer.put("retCode", 5).toString());
                return;
            }
            String type = card.getProperty("type", "");
            String nation = card.getProperty("nation", "");
            String sex = card.getProperty("sex", "");
            answer.put("retCode", 1).put("idCardType", type)
                    .put("partyName", card.getProperty("name", ""))
                    .put("englishName", card.getProperty("englishName", ""))
                    .put("gender", sex.equals("1") ? "男" : sex.equals("2") ? "女" : sex)
                    .put("nationCode", nation)
                    .put("nation", type.isEmpty() && nation.matches("\\d+") ? IdcardUtils.ethnicityName(Integer.parseInt(nation)) : nation)
                    .put("bornDay", card.getProperty("birth", ""))
                    .put("certAddress", card.getProperty("address", ""))
                    .put("certNumber", card.getProperty("idNumber", ""))
                    .put("certOrg", card.getProperty("issuer", ""))
                    .put("effDate", card.getProperty("validStart", ""))
                    .put("expDate", card.getProperty("validEnd", ""))
                    .put("passNumber", card.getProperty("passNumber", ""))
                    .put("numberOfIssues", card.getProperty("issueCount", ""))
                    .put("pic", Base64.encodeToString(rgb, Base64.NO_WRAP));
            conn.send(answer.toString());
        } catch (JSONException | IllegalArgumentException e) {
            conn.send("{\"retCode\":5}");
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}
