/*
 * Stand-in for the third-party TTS player's listener (no registry serves the player): only what
 * TTSSolution calls.
 */
package com.sinovoice.ejttsplayer;

public interface TTSPlayerProgressListener {
	/** The character at textIndex of a text of textlen characters is being spoken. */
	void onProgressChange(int textIndex, int textlen);
}
