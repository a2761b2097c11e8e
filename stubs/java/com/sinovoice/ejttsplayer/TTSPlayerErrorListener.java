/*
 * Stand-in for the third-party TTS player's listener (no registry serves the player): only what
 * TTSSolution calls.
 */
package com.sinovoice.ejttsplayer;

public interface TTSPlayerErrorListener {
	/** 4: the call does not fit the player's state; 5: a voice file is missing. */
	void onError(int error);
}
