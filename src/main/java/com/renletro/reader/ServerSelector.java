/*
 * One instance, created eagerly and shared by the process, holds the current choice; getServer
 * returns null until setServer is given a host.
 */
package com.renletro.reader;

/** The decode server chosen automatically; a null host means none is chosen. */
public final class ServerSelector {
    private static final ServerSelector INSTANCE = new ServerSelector();
    private ServerAddress server;

    private ServerSelector() {
    }

    public static ServerSelector getInstance() {
        return INSTANCE;
    }

    public void setServer(String host, int port) {
        // A null host clears the choice whatever the port; any other host builds a fresh object
        // that replaces the old one.
        server = host == null ? null : new ServerAddress().setHost(host).setPort(port);
    }

    public ServerAddress getServer() {
        return server;
    }
}
