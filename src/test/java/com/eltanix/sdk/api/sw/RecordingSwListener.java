/*
 * Turns every wake-up callback into an Events entry, so that tests can assert the order of status
 * codes, wake-ups and events in one list.
 */
package com.eltanix.sdk.api.sw;

import com.eltanix.sdk.Events;

/** Records each callback as "code text": the status codes, "wakeup", "event", "volume", "audio". */
class RecordingSwListener extends Events implements ISwListener {
	public void onSwStatus(int state, String message) {
		add(state, message);
	}

	public void onWakeup() {
		add("wakeup", "");
	}

	public void onWakeupEvent(String event) {
		add("event", event);
	}

	public void onVolumeLevel(int volume) {
		add("volume", volume);
	}

	public void onAudioRecord(byte[] data, int length) {
		// Only the length is kept; the audio bytes themselves are dropped.
		add("audio", length);
	}
}
