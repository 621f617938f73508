/*
 * Declares speech output with a stop call and an init listener.
 */
package com.dralero.mid.inf;

public interface TextToSpeechInf {

	public static interface TTSInitListener{
		void onInitFail();
		void onInitSuccess();
	}

	public void speack(String text, int content_mode);

	void stopSpeack();
}
