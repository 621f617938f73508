/*
 * Holds the parsed header fields and unit map of one server packet; the fields are set only in the
 * constructor.
 */
package com.pelvobex.reader;

/**
 * A packet from the server (see com.pelvobex.packet.PacketParser): A and B, the card id in hex,
 * and its units.
 */
public class ResponseFrame {
	private final String resultA, resultB, cardId;
	private final ResponseBody body;

	public ResponseFrame(String resultA, String resultB, String cardId, ResponseBody body) {
		this.resultA = resultA;
		this.resultB = resultB;
		this.cardId = cardId;
		this.body = body;
	}

	public ResponseBody getBody() {
		return body;
	}

	public String getResultA() {
		return resultA;
	}

	public String getResultB() {
		return resultB;
	}

	public String getCardId() {
		return cardId;
	}
}
