/*
 * Exercises the wake-up session, which the SDK keeps one per process: the first setUp creates it
 * and keeps its creation callbacks in init, and each test then gets the same session with a new
 * listener and stream input. tearDown stops listening so that no recording carries over into the
 * next test. Stream tests assert right after Audio.write returns, so they rely on the callbacks
 * arriving while writeAudio runs.
 */
package com.eltanix.sdk.api.sw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.eltanix.sdk.Audio;
import com.eltanix.sdk.common.SpeechConstant;
import com.eltanix.sdk.common.SpeechParameter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** SwSession is one per process: the first test's setUp creates it. */
@RunWith(RobolectricTestRunner.class)
public class SwSessionTest {
	private static final String DIR = Audio.folder();
	/** What the listener was told while SwSession was created. */
	private static RecordingSwListener init;

	private final Application app = RuntimeEnvironment.getApplication();
	private RecordingSwListener events = new RecordingSwListener();
	private SwSession session;

	@Before
	public void setUp() {
		if (init == null) {
			init = events;
			SwSession.getInstance(app, events, DIR, true);
			events = new RecordingSwListener();
		}
		session = SwSession.getInstance(app, events, DIR, true);
		// Stream input is the default here; microphone tests switch it themselves.
		session.setParameter(SpeechParameter.PARAM_AUDIO_SOURCE, SpeechParameter.VALUE_AUDIO_SOURCE_STREAM);
	}

	@After
	public void tearDown() {
		session.stopListening();
	}

	private void write(byte[] pcm) {
		Audio.write(pcm, session::writeAudio);
	}

	@Test
	public void initCopiesTheResourcesAndReportsSuccess() {
		assertEquals(Arrays.asList(SpeechConstant.STATE_SW_INIT_SUCCESS + " 初始化完成"), init.all());
		assertTrue(new File(DIR + "wakeup/wakeword.txt").isFile());
	}

	@Test
	public void wakesFromTheMicrophone() {
		session.setParameter(SpeechParameter.PARAM_AUDIO_SOURCE, SpeechParameter.VALUE_AUDIO_SOURCE_MIC);
		Audio.microphone(Audio.utterance());
		session.startListening();
		assertTrue(events.await(SpeechConstant.STATE_SW_WAKEUP_SUCCESS));
		// Audio and volume entries are left out because how many arrive depends on timing.
		assertEquals(Arrays.asList("102", "205", "wakeup", "302", "206"), events.codes("audio", "volume"));
		assertEquals(session.getWakeupWord(), events.message(302));
		assertTrue(events.has("audio"));
		assertTrue(events.has("volume"));
	}

	@Test
	public void startingAgainEndsTheOldRecording() {
		session.setParameter(SpeechParameter.PARAM_AUDIO_SOURCE, SpeechParameter.VALUE_AUDIO_SOURCE_MIC);
		Audio.microphone(Audio.silence(1000));
		session.startListening();
		assertTrue(events.await(102));
		session.startListening();
		session.stopListening();
		// Two 103 entries, one for each recording that the two starts opened.
		assertTrue(Audio.await(() -> events.codes().stream().filter("103"::equals).count() == 2));
	}

	@Test
	public void wakesFromAStreamButNotFromSilence() {
		session.startListening();
		write(Audio.silence(3000));
		// Silence produces nothing apart from volume levels.
		assertEquals(Arrays.asList(), events.codes("volume"));
		write(Audio.utterance());
		assertEquals(Arrays.asList("205", "wakeup", "302", "206"), events.codes("volume"));
	}

	@Test
	public void onlyTheFirstWakeupOfASessionIsReported() {
		session.startListening();
		write(Audio.concat(Audio.utterance(), Audio.utterance()));
		// The second utterance brings 205 and 206 but no second wake-up in the same session.
		assertEquals(Arrays.asList("205", "wakeup", "302", "206", "205", "206"), events.codes("volume"));
		session.stopListening();
		session.startListening();
		write(Audio.utterance());
		// After a restart the new session reports a wake-up again, making two in all.
		assertEquals(2, events.codes("volume").stream().filter("wakeup"::equals).count());
	}

	@Test
	public void updatedWordIsReportedOnWakeup() {
		assertEquals("hello eltanix", session.getWakeupWord());
		session.updateWakeupWord("xiao e");
		assertEquals("xiao e", session.getWakeupWord());
		session.startListening();
		write(Audio.utterance());
		assertEquals("xiao e", events.message(302));
	}

	@Test
	public void stopWithoutStartIsRefused() {
		assertEquals(SpeechConstant.STATE_ERROR_INVALID_PARAM, session.stopListening());
	}

	@Test
	public void thresholdDecidesOnTheSameUtterance() {
		session.setCurrentScene(SpeechParameter.Wakeup.WAKE_SCENE_MUSIC);
		// At 0.9 the utterance is detected as speech (206) but does not wake; at 0.15 the same
		// audio wakes.
		session.setThreshold(0.9f);
		session.startListening();
		write(Audio.utterance());
		assertTrue(events.has(206));
		assertFalse(events.has("wakeup"));
		session.stopListening();
		session.setThreshold(0.15f);
		session.startListening();
		write(Audio.utterance());
		assertTrue(events.has("wakeup"));
	}
}
