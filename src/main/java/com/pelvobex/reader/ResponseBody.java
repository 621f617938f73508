/*
 * Map from unit tag to value bytes, filled by PacketParser.parse.
 */
package com.pelvobex.reader;

import java.util.HashMap;

/**
 * The units of a server packet by their tag in hex ("0201", "0101", "0102").
 */
public class ResponseBody extends HashMap<String, byte[]> {

	public boolean has(String tag) {
		return containsKey(tag);
	}
}
