/*
 * Turns every speech-output callback into an Events entry, so that tests can compare the whole
 * sequence of playback events.
 */
package com.eltanix.sdk.api.tts;

import com.eltanix.sdk.Events;

/** Records each callback into events: "begin", "progress", "completed", "interrupted", or the state. */
class RecordingTtsListener extends Events implements ITtsListener {
	public void onPlayBegin() {
		add("begin", "");
	}

	public void onPlayCompleted() {
		add("completed", "");
	}

	public void onPlayInterrupted() {
		add("interrupted", "");
	}

	public void onProgressReturn(int length, int progress) {
		// For example "progress 1/5" while speaking a five-character text.
		add("progress", progress + "/" + length);
	}

	public void onTtsState(int state, String message) {
		add(state, message);
	}

	public void onAudioData(int length, short[] data) {
		// Only the length is kept.
		add("audio", length);
	}
}
