/*
 * Receives each read outcome; silent failures arrive as all-null arguments.
 */
package com.ai.ced.bluetooth.reader;

import com.pelvobex.reader.IdentityCard2;

public interface BusinessCallback {
	void onResult(IdentityCard2 id, byte[]fingerPrint, short[] fingerPrintCharacter);
}
