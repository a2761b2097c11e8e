/*
 * Stand-in for the third-party TTS player's listener (no registry serves the player): only what
 * TTSSolution calls.
 */
package com.sinovoice.ejttsplayer;

public interface TTSPlayerCompleteListener {
	/** A playback ended, by reaching its end or by stop(). */
	void onComplete();
}
