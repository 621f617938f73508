/*
 * A mutable host and port pair whose setters return this, so calls chain as ServerSelector uses
 * them; host starts null and port 0.
 */
package com.renletro.reader;

/** A decode server's host and port. */
public class ServerAddress {
    private String host;
    private int port;

    public String getHost() {
        return host;
    }

    public ServerAddress setHost(String host) {
        this.host = host;
        return this;
    }

    public int getPort() {
        return port;
    }

    public ServerAddress setPort(int port) {
        this.port = port;
        return this;
    }
}
