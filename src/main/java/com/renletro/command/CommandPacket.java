/*
 * Mutable carrier for one command exchange. Each setter returns the packet so calls chain, as in
 * new CommandPacket().setCommand(c).setParam(p). Fields stay zero or null until set, and data is
 * stored as given, not copied.
 */
package com.renletro.command;

/** A command to the ID reader and its reply: command byte, parameter, status (0 is OK) and data. */
public class CommandPacket {
    private byte command;
    private byte param;
    private int status;
    private byte[] data;

    public byte getCommand() {
        return command;
    }

    public CommandPacket setCommand(byte command) {
        this.command = command;
        return this;
    }

    public CommandPacket setParam(byte param) {
        this.param = param;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public CommandPacket setStatus(int status) {
        this.status = status;
        return this;
    }

    public byte[] getData() {
        return data;
    }

    public CommandPacket setData(byte[] data) {
        this.data = data;
        return this;
    }
}
