package com.pelvobex.protocol;

/**
 * The name the reader's task parses server packets under; com.pelvobex.packet.PacketParser does it.
 */
public class PacketParser extends com.pelvobex.packet.PacketParser {
}
