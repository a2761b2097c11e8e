/*
 * Speaks with no voices available: creation over an empty folder without the copy flag must report
 * init failure, and a later request is accepted but only yields state 4.
 */
package com.eltanix.sdk.api.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltanix.sdk.Audio;
import com.eltanix.sdk.common.SpeechConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Its own class, so its own JVM: the player is initialised once per process. */
@RunWith(RobolectricTestRunner.class)
public class TtsInitFailureTest {

	@Test
	public void missingVoicesFailInitAndPlayback() {
		RecordingTtsListener events = new RecordingTtsListener();
		TtsSession session = new TtsSession(RuntimeEnvironment.getApplication(), events, Audio.folder(), false);
		assertTrue(events.await(SpeechConstant.STATE_TTS_INIT_FAILED));
		// The request is still accepted with 0; the failure shows up as state 4 and no begin.
		assertEquals(0, session.startSpeak("hello"));
		assertTrue(events.await(4));
		assertTrue(!events.has("begin"));
	}
}
