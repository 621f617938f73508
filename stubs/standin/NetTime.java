// Stand-in for the web site whose answer's Date header HuazhirongPosReader checks its licence
// against (a server that can't be had here): an HTTP server on this machine that answers every
// request with the current date (the JDK's server sets the Date header), and the reader's setting
// (HuazhirongPosReader.TIME_URL) pointed at it.
package standin;

import com.renletro.reader.pos.HuazhirongPosReader;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public final class NetTime {
    private final HttpServer server;
    private final AtomicInteger asked = new AtomicInteger();

    private NetTime() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    public static NetTime start() throws IOException {
        NetTime time = new NetTime();
        System.setProperty(HuazhirongPosReader.TIME_URL, "http://127.0.0.1:" + time.server.getAddress().getPort() + "/");
        return time;
    }

    /** How many times the date was asked for. */
    public int asked() {
        return asked.get();
    }

    public void stop() {
        System.clearProperty(HuazhirongPosReader.TIME_URL);
        server.stop(0);
    }
}
