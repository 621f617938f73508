/*
 * Turns a CommandFrame into the bytes sent to the reader.
 */
package com.pelvobex.reader;

import com.pelvobex.frame.FrameBuilder;

/**
 * Encodes a command into the reader's frame; with session 1 the session's card id (2 bytes)
 * follows its param.
 */
class CommandEncoder {

	static int encode(CommandFrame frame, byte[] out, int session, String cardId) {
		// With any other session nothing is added, so the param is the frame's data alone; with
		// session 1, 3 data bytes become 5.
		byte[] id = session == 1 ? HexUtil.hexToBytes(cardId) : new byte[0];
		byte[] param = new byte[frame.data.length + id.length];
		System.arraycopy(frame.data, 0, param, 0, frame.data.length);
		System.arraycopy(id, 0, param, frame.data.length, id.length);
		return FrameBuilder.buildFrame(frame.command, frame.subCommand, param, param.length, out);
	}
}
