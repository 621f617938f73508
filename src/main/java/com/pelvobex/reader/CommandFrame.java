/*
 * Mutable holder for one reader command, reused through reset between commands.
 */
package com.pelvobex.reader;

/**
 * A command for the reader: its type and tag, and a param of dataLength bytes that pack lays out.
 */
class CommandFrame {
	byte command, subCommand;
	/**
	 * length is only stored and read back; dataLength sizes data when pack runs.
	 */
	private int length, dataLength;
	byte[] data = new byte[0];

	void reset() {
		command = 0;
		subCommand = 0;
		length = 0;
		dataLength = 0;
		data = new byte[0];
	}

	void setCommand(byte command) {
		this.command = command;
	}

	void setSubCommand(byte subCommand) {
		this.subCommand = subCommand;
	}

	void setLength(int length) {
		this.length = length;
	}

	int getLength() {
		return length;
	}

	void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	void pack() {
		// Any earlier data is discarded for a zeroed array of dataLength bytes, which the caller
		// fills before encoding.
		data = new byte[dataLength];
	}
}
