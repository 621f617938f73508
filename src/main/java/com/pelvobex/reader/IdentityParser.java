/*
 * Splits an identity module into eight text fields, the photo and any trailing bytes.
 */
package com.pelvobex.reader;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * An identity module from the server (see FrameParser): its data holds name, sex, nation,
 * birthday, address, idNumber, issuer and validity, each a length byte then GBK text, then the
 * 1024-byte photo; anything after the photo is extraData.
 */
class IdentityParser {
	String name, sex, nation, birthday, address, idNumber, issuer, validity;
	byte[] photo;
	byte[] extraData;

	static IdentityParser parse(byte[] module) {
		Charset gbk = Charset.forName("GBK");
		// end is the byte after the module's data, taken from its little-endian data length at
		// offsets 6 and 7.
		int end = 8 + (module[6] & 0xFF) + (module[7] & 0xFF) * 256;
		int at = 8;
		String[] fields = new String[8];
		for (int i = 0; i < fields.length; i++) {
			// Each length byte is read as 0 to 255; the text that follows is decoded as GBK and
			// the cursor moves past it.
			int n = module[at++] & 0xFF;
			fields[i] = new String(module, at, n, gbk);
			at += n;
		}
		IdentityParser parser = new IdentityParser();
		parser.name = fields[0];
		parser.sex = fields[1];
		parser.nation = fields[2];
		parser.birthday = fields[3];
		parser.address = fields[4];
		parser.idNumber = fields[5];
		parser.issuer = fields[6];
		parser.validity = fields[7];
		parser.photo = Arrays.copyOfRange(module, at, at + 1024);
		// With exactly 1024 bytes after the texts, extraData is null rather than empty.
		parser.extraData = end > at + 1024 ? Arrays.copyOfRange(module, at + 1024, end) : null;
		return parser;
	}
}
